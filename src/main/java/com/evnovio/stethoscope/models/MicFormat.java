/*
 * Immutable pair of an audio sample rate and buffer size, both fixed at construction; toString
 * prints both values.
 */
package com.evnovio.stethoscope.models;

public class MicFormat {
    public final int sampleRate;
    public final int bufferSize;

    public MicFormat(int sampleRate, int bufferSize) {
        this.sampleRate = sampleRate;
        this.bufferSize = bufferSize;
    }

    @Override
    public String toString() {
        return "MicFormat{" +
                "sampleRate=" + sampleRate +
                ", bufferSize=" + bufferSize +
                '}';
    }
}
