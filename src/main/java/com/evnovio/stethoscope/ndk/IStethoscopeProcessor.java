/*
 * Contract for a sample processor: configure it with a rate and channel count, transform sample
 * buffers, and adjust mode and levels.
 */
package com.evnovio.stethoscope.ndk;

public interface IStethoscopeProcessor {

    /**
     * Configures the native processor
     */
    void configure(int sampleRate, int channelsCount);

    short[] process(short[] inBuffer);

    void setMode(int mode);

    void setSysVol(double value);

    void setOutGain(double value);
}
