/*
 * Process-wide singleton that drives the native "dectone" engine for a live effect and for
 * recording. Preparation is lazy: the first start, startRecordToBuffer or routeRecordToFile call
 * reads the output sample rate and frames per buffer from AudioManager, looks up the built-in mic
 * id, configures the native side with the temp path and starts its streams. mIsPrepared records
 * whether that succeeded. setPath must come first, or preparation throws IllegalStateException.
 * The pause, resume, stop, save, tick and amplitude methods never prepare; when the engine is not
 * up they return false, "" or empty data.
 */
package com.evnovio.stethoscope.ndk;

import android.content.Context;
import android.media.AudioManager;

import com.evnovio.stethoscope.gui.extended.ExtApplication;
import com.evnovio.stethoscope.utils.APIKt;

public class DectoneNdk implements IDectoneEffect, INdkRecorder {
    /**
     * Default sampling rate
     */
    private static final int DEFAULT_SAMPLE_RATE = 44100;

    /**
     * Default audio buffer size
     */
    private static final int DEFAULT_OUT_FRAMES_PER_BUFFER = 512;

    // native lib part

    static {
        System.loadLibrary("dectone");
    }

    /**
     * Created eagerly. The static block above runs first in textual order, so the library is
     * loaded before this constructor runs.
     */
    private static DectoneNdk sDectoneNdk = new DectoneNdk();

    /**
     * Set to true only by a successful configureNativeAndStart, and set back to false when
     * nativeRelease reports success.
     */
    private boolean mIsPrepared = false;

    private int mSampleRate;
    private int mFramesPerBuffer;
    private String mTempRecordPath;
    /**
     * Reused for every getCurrentTick result; if the engine is unprepared it keeps its last
     * values, or Tick's defaults.
     */
    private final Tick mLastTick = new Tick();

    private DectoneNdk() {
    }

    public static DectoneNdk getInstance() {
        return sDectoneNdk;
    }

    boolean init() {
        return prepareIfNeeded();
    }

    boolean release() {
        if (isPrepared()) {
            // nativeRelease returning true clears the flag, so this method returns false after a
            // successful release and true if the engine is still up.
            mIsPrepared = !nativeRelease();
            routeIoDevicesToDefault();
        }
        return isPrepared();
    }

    boolean isPrepared() {
        return mIsPrepared;
    }


    // IDectoneEffect

    @Override
    public boolean start() {
        // The preparation result is ignored, so the processor switch is attempted even when
        // preparation failed.
        prepareIfNeeded();
        if (nativeSetProcessorOn(true)) {
            // Input routing is changed only after the native processor confirms it is on.
            routeIoDevices();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean stop() {
        boolean result = false;
        if (!nativeSetProcessorOn(false)) {
            routeIoDevicesToDefault();
            result = true;
        }
        return result;
    }

    @Override
    public void setMode(int mode) {
        // Only 0 and 1 reach the native side; e.g. 2 throws before any native call.
        if (mode != 0 && mode != 1) {
            throw new IllegalArgumentException("Mode must be 0 or 1");
        }
        nativeSetMode(mode);
    }

    @Override
    public void setSysVol(double value) {
        // Both volume and gain setters reject values outside 0 to 1 before calling native code.
        APIKt.checkBoundsOrThrowError(0, 1, value);
        nativeSetSysVol(value);
    }

    @Override
    public void setOutGain(double value) {
        APIKt.checkBoundsOrThrowError(0, 1, value);
        nativeSetOutGain(value);
    }

    // INdkRecorder

    @Override
    public void setPath(String path) {
        // The path is passed to native code once, during preparation. A later change only affects
        // the path comparison in saveRecord.
        mTempRecordPath = path;
    }

    @Override
    public boolean startRecordToBuffer() {
        // Short-circuit: the native recording call is skipped when preparation fails, and false is
        // returned.
        return prepareIfNeeded() && nativeRecordToCircularBuffer();
    }

    @Override
    public boolean routeRecordToFile() {
        return prepareIfNeeded() && nativeRouteRecordToFile();
    }

    @Override
    public boolean pauseRecorder() {
        // Unlike the start methods, pause, resume and stop do not prepare the engine; they just
        // return false when it is down.
        if (isPrepared()) {
            return nativePauseRecord();
        }
        return false;
    }

    @Override
    public boolean resumeRecorder() {
        if (isPrepared()) {
            return nativeResumeRecord();
        }
        return false;
    }

    @Override
    public boolean stopRecorder() {
        if (isPrepared()) {
            return nativeStopRecord();
        }
        return false;
    }

    @Override
    public String saveRecord() {
        if (isPrepared()) {
            String record = nativeSaveRecord();
            // As with the file recorder, the saved path is returned only if it matches the temp
            // path and the background write then stops.
            if (record.equals(mTempRecordPath)) {
                // stop background write
                if (nativeStopRecord()) {
                    return record;
                }
            }
        }
        return "";
    }

    @Override
    public Tick getCurrentTick() {
        // When unprepared, no native update happens and the previously filled Tick is returned
        // unchanged.
        if (isPrepared()) {
            nativeUpdateTick(mLastTick);
        }
        return mLastTick;
    }

    @Override
    public float[] getAllAmplitudes() {
        float[] amplitudes = null;
        if (isPrepared()) {
            amplitudes = nativeAllAmplitudes();
        }
        return amplitudes != null ? amplitudes : new float[0];
    }

    @Override
    public float[] getLastAmplitudes(int maxLength) {
        float[] amplitudes = null;
        if (isPrepared()) {
            amplitudes = nativeLastAmplitudes(maxLength);
        }
        return amplitudes != null ? amplitudes : new float[0];
    }

    @Override
    public double addMark() {
        return nativeAddMark();
    }

    private void routeIoDevices() {
        // manual input device switching when the native side cannot choose devices
        if (!nativeCanChooseIODevices()) {
            ExtApplication.Companion.getAudioSystem().routeBuiltInMic();
        }
    }

    private void routeIoDevicesToDefault() {
    }

    private boolean prepareIfNeeded() {
        // Configuration runs only while unprepared, so a failed attempt is retried on the next
        // call that prepares.
        if (!isPrepared()) {
            mIsPrepared = configureNativeAndStart();
        }
        return isPrepared();
    }

    private boolean configureNativeAndStart() {
        // The stream parameters are re-read from the system on every preparation attempt, before
        // the path check.
        updateStreamDefaults();
        int builtInMicId = ExtApplication.Companion.getAudioSystem().getBuiltInMicID();
        if (mTempRecordPath == null) {
            throw new IllegalStateException("Temporary path for record not provided!");
        }
        // The mode and amplitude capacity are passed as 0. Streams start only if configuration
        // returns true, thanks to the short-circuiting &&.
        return nativeConfigureWith(0, mSampleRate, mFramesPerBuffer,
                builtInMicId, 0, mTempRecordPath)
                && nativeStartStreams();
    }

    /**
     * Read and cache audio parameters from the AudioManager,
     * falling back to defaults when they are unavailable.
     */
    private void updateStreamDefaults() {
        int sampleRate, framesPerBuffer;
        AudioManager am = (AudioManager) ExtApplication.Companion.getContext().getSystemService(Context.AUDIO_SERVICE);
        // With no AudioManager, both values fall back to 44100 and 512.
        if (null != am) {
            try {
                // getProperty can return null, and Integer.parseInt(null) throws
                // NumberFormatException, so a missing property also takes the default. For
                // example, "48000" gives 48000 and null gives 44100.
                sampleRate = Integer.parseInt(am.getProperty(
                        AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
            } catch (NumberFormatException e) {
                sampleRate = DEFAULT_SAMPLE_RATE;
            }
            try {
                framesPerBuffer = Integer.parseInt(am.getProperty(
                        AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
            } catch (NumberFormatException e) {
                framesPerBuffer = DEFAULT_OUT_FRAMES_PER_BUFFER;
            }
        } else {
            sampleRate = DEFAULT_SAMPLE_RATE;
            framesPerBuffer = DEFAULT_OUT_FRAMES_PER_BUFFER;
        }
        mSampleRate = sampleRate; // save them for future dectone creation
        mFramesPerBuffer = framesPerBuffer;
    }

    private boolean restartEngine() {
        // release returns false when the engine ended up released (or was never prepared), and
        // only then is init run again. If release leaves it prepared, this returns false without
        // reinitialising.
        if ( !release() ) {
            return init();
        }
        return false;
    }

    // native part

    private native boolean nativeConfigureWith(int mode, int sampleRate, int framesPerBuffer,
                                               int deviceID, int maxAmplitudeCapacity, String path);

    private native boolean nativeRecordToCircularBuffer();

    private native boolean nativeRouteRecordToFile();

    private native boolean nativePauseRecord();

    private native boolean nativeResumeRecord();

    private native boolean nativeStopRecord();

    private native String nativeSaveRecord();

    private native boolean nativeRelease();

    private native float[] nativeLastAmplitudes(int maxLength);

    private native float[] nativeAllAmplitudes();

    private native boolean nativeStartStreams();

    private native boolean nativeRestartStreams(int sampleRate, int framesPerBuffer);

    private native boolean nativeSetProcessorOn(boolean on);

    private native boolean nativeSetMode(int mode);

    private native boolean nativeSetSysVol(double value);

    private native boolean nativeSetOutGain(double value);

    private native boolean nativeProcessorIsOn();

    private native boolean nativeUpdateTick(Tick tick);

    private native double nativeAddMark();

    protected native boolean nativeCanChooseIODevices();

}
