/*
 * Mutable snapshot of playback or recording position, filled in by native code through update and
 * read through the getters. Before the first update it holds a 44100 sample rate and zero
 * timestamp, stick and duration.
 */
package com.evnovio.stethoscope.ndk;

import com.evnovio.stethoscope.utils.APIKt;

public class Tick {

    private int mSampleRate = 44100;
    private double mTimestamp = 0;
    private float mStick = 0;
    private double mDuration = 0;

    public int getSampleRate() {
        return mSampleRate;
    }

    public double getTimestamp() {
        return mTimestamp;
    }

    public double getDuration() {
        return mDuration;
    }

    public float getStick() {
        return mStick;
    }

    @UsedByNative
    public void update(int sampleRate, double timestamp, float stick, double duration) {
        // All bound checks run before any field is assigned, so a rejected stick outside -1 to 1,
        // or a negative duration, leaves the previous values intact.
        APIKt.checkBoundsOrThrowError(-1, 1, stick);
        APIKt.checkBoundsOrThrowError(0, Double.MAX_VALUE, duration);
        mSampleRate = sampleRate;
        mTimestamp = timestamp;
        mStick = stick;
        mDuration = duration;
    }

    @Override
    public String toString() {
        return "Tick{" +
                "mSampleRate=" + mSampleRate +
                ", mTimestamp=" + mTimestamp +
                ", stick=" + mStick +
                '}';
    }
}
