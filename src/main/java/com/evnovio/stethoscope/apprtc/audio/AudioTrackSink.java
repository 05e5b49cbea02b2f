/*
 * Plays short PCM blocks through a streaming AudioTrack that is created from the format given to
 * init. Init and release are synchronized and guarded by isInitialized. Write is not synchronized
 * and does nothing while no track exists.
 */
package com.evnovio.stethoscope.apprtc.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class AudioTrackSink implements IAudioSink {
    private static final String TAG = AudioTrackSink.class.getSimpleName();
    private PcmFormat mFormat;
    private AudioTrack mAudioTrack;
    private boolean isInitialized;

    private AudioTrack createAudioTrack() {
        int bufferSize = AudioTrack.getMinBufferSize(mFormat.sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        // A format with channels equal to 2 gets a stereo mask, and any other count plays as mono.
        int channels = mFormat.channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        return new AudioTrack(AudioManager.STREAM_MUSIC, mFormat.sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
    }

    @Override
    public void write(short[] frames) {
        // Reading the field once into a local means a release that sets the field to null cannot
        // affect this call between the check and the write.
        AudioTrack track = mAudioTrack;
        if (track != null) {
            track.write(frames, 0, frames.length);
        }
    }

    @Override
    public synchronized boolean init(PcmFormat format) {
        // Once initialized, later calls return true and ignore their format until release runs.
        if (isInitialized) {
            return true;
        }

        mFormat = format;
        mAudioTrack = createAudioTrack();
        mAudioTrack.play();
        isInitialized = true;
        return true;
    }

    @Override
    public synchronized void release() {
        // Release only runs when initialized, so repeated calls do nothing.
        if (mAudioTrack != null && isInitialized) {
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
            isInitialized = false;
        }
    }

    @Override
    public synchronized boolean isInitialized() {
        return isInitialized;
    }
}
