/*
 * Plays PCM through an AudioTrack in streaming mode. The rate, channel mask and encoding are kept
 * from the constructor, so init can rebuild the track with the same settings. Callers run init
 * before playAudioTrack and run release when they are done.
 */
package com.evnovio.stethoscope.apprtc.aacCoder.testing;

import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class PlayerForTest {
    private AudioTrack mAudioTrack;
    private int mFrequency, mChannelConfig, mEncoding;

    public PlayerForTest(int frequency, int channelConfig, int encoding) {
        mFrequency = frequency;
        mChannelConfig = channelConfig;
        mEncoding = encoding;
    }

    public void init() {
        // An existing track is released first, so repeated init calls never leave an earlier track
        // playing.
        if (mAudioTrack != null) {
            release();
        }

        int audioBufSize = getMinBufferSize();
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mFrequency, mChannelConfig, mEncoding, audioBufSize, AudioTrack.MODE_STREAM);
        // The track starts playing at once, so written samples are output as they arrive.
        mAudioTrack.play();//开始播放
    }

    public void release() {
        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack.release();//释放资源
            mAudioTrack = null;
        }
    }

    public int getMinBufferSize() {
        return AudioTrack.getMinBufferSize(mFrequency, mChannelConfig, mEncoding);
    }

    public void playAudioTrack(short[] data) {
        try {
            // Any exception from the write is logged and the samples are dropped.
            mAudioTrack.write(data, 0, data.length);
        }
        catch (Exception e) {
            Log.e("MyAudioTrack", "AudioTrack Exception : " + e.toString());
        }
    }

}
