/*
 * Lazily created singleton around the native "stethoscope_processor" library. Callers configure it
 * for mono input, then pass 256-sample blocks to process and get the native output array back. The
 * mode, volume and gain setters validate their argument in Java before forwarding it, so rejected
 * values never reach native code.
 */
package com.evnovio.stethoscope.ndk;

import com.evnovio.stethoscope.utils.APIKt;

public class StethoscopeNdk implements IStethoscopeProcessor {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed object
     * to other threads.
     */
    private static volatile StethoscopeNdk INSTANCE;

    public static StethoscopeNdk getInstance() {
        if (INSTANCE == null) {
            synchronized (StethoscopeNdk.class) {
                // Re-checked under the lock so that two threads racing past the first check still
                // create only one instance.
                if (INSTANCE == null) {
                    INSTANCE = new StethoscopeNdk();
                }
            }
        }
        return INSTANCE;
    }

    @Override
    public void configure(int sampleRate, int channelsCount) {
        // Only one channel is accepted, and the sample rate is passed on unchecked; e.g.
        // configure(44100, 2) throws.
        if (channelsCount != 1) throw new IllegalStateException("SampleRate " + sampleRate + ", channels " + channelsCount);
        nativeConfigureProcessor(sampleRate, channelsCount);
    }

    @Override
    public short[] process(short[] inBuffer) {
        // Only blocks of exactly 256 samples are processed; a null buffer fails here with
        // NullPointerException.
        if (inBuffer.length != 256) throw new IllegalStateException("Buffer must be 256");
        return nativeStethoscopeProcess(inBuffer);
    }

    @Override
    public void setMode(int mode) {
        // Same rule as the effect interface: only modes 0 and 1 are forwarded.
        if (mode != 0 && mode != 1) {
            throw new IllegalArgumentException("Mode must be 0 or 1");
        }
        nativeSetMode(mode);
    }

    @Override
    public void setSysVol(double value) {
        // Values must lie in 0 to 1 for both volume and gain.
        APIKt.checkBoundsOrThrowError(0, 1, value);
        nativeSetSysVol(value);
    }

    @Override
    public void setOutGain(double value) {
        APIKt.checkBoundsOrThrowError(0, 1, value);
        nativeSetOutGain(value);
    }

    private native boolean nativeConfigureProcessor(int sampleRate, int channels);

    private native short[] nativeStethoscopeProcess(short[] inBuffer);

    private native boolean nativeSetMode(int mode);

    private native boolean nativeSetSysVol(double value);

    private native boolean nativeSetOutGain(double value);

    // native lib part

    static {
        // Runs when the class is first initialised, for example by the first getInstance call,
        // before any native method is used.
        System.loadLibrary("stethoscope_processor");
    }
}
