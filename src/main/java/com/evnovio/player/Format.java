/*
 * Holds the sample rate and channel count read once from a MediaFormat; PlaybackTrack uses the two
 * values to build its AudioTrack.
 */
package com.evnovio.player;

import android.media.MediaFormat;

public class Format {
    private int mSampleRate;
    private int mChannelCount;

    /**
     * Both keys must be present in the given format; later changes to it are not seen.
     */
    public Format(MediaFormat mediaFormat) {
        mSampleRate =
                mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        mChannelCount =
                mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.mSampleRate = sampleRate;
    }

    public int getChannelCount() {
        return mChannelCount;
    }

    public void setChannelCount(int channelCount) {
        this.mChannelCount = channelCount;
    }

    @Override
    public String toString() {
        return "Audio Format{" +
                "Sample Rate=" + mSampleRate +
                ", Channel Count=" + mChannelCount +
                '}';
    }
}
