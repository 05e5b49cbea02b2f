/*
 * Wraps one AudioTrack in streaming mode for 16-bit PCM. setMediaFormat must come first: it
 * discards any earlier track and creates one that is already playing, after which playbackBuffer
 * writes samples to it and release frees it.
 */
package com.evnovio.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

final class PlaybackTrack {

    private AudioTrack mAudioTrack;

    void setMediaFormat(Format format) {
        setMediaFormatTask(format);
    }

    /**
     * Returns the number of shorts written or a negative AudioTrack error code; needs a track made
     * by setMediaFormat.
     */
    int playbackBuffer(short[] shortBuffer) {
        return mAudioTrack.write(shortBuffer, 0, shortBuffer.length);
    }

    /**
     * Stops and releases the track; setMediaFormat makes a new one.
     */
    void release() {
        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    int getAudioSession(){
        return mAudioTrack != null ? mAudioTrack.getAudioSessionId() : -1;
    }

    private void createAudioTrack(Format format) {
        int sampleRate = format.getSampleRate();
        int channelCount = format.getChannelCount();
        int channelConfig;

        // Only 1, 2 or 4 channels map to an output layout; any other count throws
        // IllegalArgumentException before a track is made.
        switch (channelCount) {
            case 1:
                channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                break;
            case 2:
                channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
                break;
            case 4:
                channelConfig = AudioFormat.CHANNEL_OUT_SURROUND;
                break;
            default:
                throw new IllegalArgumentException("Invalid channel count: " + channelCount);
        }
        try {
            // The buffer is the minimum size for this rate and layout, and play() runs at once, so
            // written samples start playing without a further call; constructor or play failures
            // become IllegalStateException.
            mAudioTrack = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    sampleRate,
                    channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT,
                    AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT),
                    AudioTrack.MODE_STREAM);
            mAudioTrack.play();
        } catch (Exception e){
            throw new IllegalStateException("!!!!!", e);
        }
    }

    private void setMediaFormatTask(Format format) {

        if (mAudioTrack != null) {
            // Flush drops data not yet played from the old track before it is released, since the
            // new format may differ.
            mAudioTrack.flush();
            mAudioTrack.release();
            mAudioTrack = null;
        }
        createAudioTrack(format);
    }
}
