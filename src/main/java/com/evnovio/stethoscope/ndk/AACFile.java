/*
 * Wraps one native audio file object that is reached through a long handle; every native call
 * receives that handle as its last argument. create must succeed before the recorder or write
 * methods are used, because checkObjIsValid throws while the handle is zero. close frees the
 * native object and zeroes the handle, so later calls throw until create succeeds again. The
 * static refCount is shared by all instances and limits newInstance. getCurrentTick refills a
 * single cached Tick.
 */
package com.evnovio.stethoscope.ndk;

public class AACFile implements INdkRecorder, IAACFile {

    /**
     * The count of open native handles: a successful create increments it and close decrements it.
     */
    private static int refCount = 0;
    /**
     * Zero means no native object exists; only create sets a nonzero value and only close resets
     * it to zero.
     */
    private long mPtrToNativeFile;
    private String mTempRecordPath;
    /**
     * The same object is refilled and returned on every getCurrentTick call, so callers that keep
     * it will see it change.
     */
    private final Tick mLastTick = new Tick();

    static {
        // Runs on class initialisation, so the native methods resolve before any instance can call
        // them.
        System.loadLibrary("aac_file");
    }


    /**
     * Used by every native-calling method except create and close, which manage the handle
     * themselves.
     */
    void checkObjIsValid() {
        if (mPtrToNativeFile == 0) {
            throw new IllegalStateException("Native AACFile is null");
        }
    }

    private AACFile() {
    }

    public static AACFile newInstance() {
        // refCount counts successful create calls that have not been closed, not constructed
        // objects. For example, after two creates with no close the next call throws, while
        // objects that were never created natively do not count.
        if (refCount >= 2) {
            throw new IllegalStateException("Cannot create more then 2 instances of AACFile");
        }
        synchronized (AACFile.class) {
            return new AACFile();
        }
    }

    @Override
    public void setPath(String path) {

    }

    @Override
    public boolean startRecordToBuffer() {
        checkObjIsValid();
        return nativeRecordToCircularBuffer(mPtrToNativeFile);
    }

    @Override
    public boolean routeRecordToFile() {
        checkObjIsValid();
        return nativeRouteRecordToFile(mPtrToNativeFile);
    }

    @Override
    public boolean pauseRecorder() {
        checkObjIsValid();
        return nativePauseRecord(mPtrToNativeFile);
    }

    @Override
    public boolean resumeRecorder() {
        checkObjIsValid();
        return nativeResumeRecord(mPtrToNativeFile);
    }

    @Override
    public boolean stopRecorder() {
        checkObjIsValid();
        return nativeStopRecord(mPtrToNativeFile);
    }

    @Override
    public String saveRecord() {
        checkObjIsValid();
        String savedPath = nativeSaveRecord(mPtrToNativeFile);
        // The path is returned only if the native save reports the same temp path given to create
        // and the following stop succeeds; any other outcome returns an empty string.
        if (savedPath.equals(mTempRecordPath)) {
            // stop background write
            if (nativeStopRecord(mPtrToNativeFile)) {
                return savedPath;
            }
        }
        return "";
    }

    @Override
    public Tick getCurrentTick() {
        checkObjIsValid();
        nativeUpdateTick(mLastTick, mPtrToNativeFile);
        return mLastTick;
    }

    @Override
    public float[] getAllAmplitudes() {
        checkObjIsValid();
        float[] amplitudes = nativeAllAmplitudes(mPtrToNativeFile);
        // A null native result becomes an empty array, so callers never need a null check.
        return amplitudes != null ? amplitudes : new float[0];
    }

    @Override
    public float[] getLastAmplitudes(int maxLength) {
        checkObjIsValid();
        float[] amplitudes = nativeLastAmplitudes(maxLength, mPtrToNativeFile);
        return amplitudes != null ? amplitudes : new float[0];
    }

    @Override
    public double addMark() {
        checkObjIsValid();
        return nativeAddMark(mPtrToNativeFile);
    }

    @Override
    public boolean create(int sampleRate, int channelsCount, int bitsPerSecond, String tempPath) {

        // A second create without close throws, so the first handle is never overwritten.
        if (mPtrToNativeFile != 0) {
            throw new IllegalStateException("Native AACFile already created!");
        }

        this.mPtrToNativeFile = nativeCreate(sampleRate, channelsCount, bitsPerSecond, tempPath);
        // The path is stored even when native creation fails, so getPath still reports it.
        this.mTempRecordPath = tempPath;
        // The counter is only incremented on success, which matches the single decrement in close.
        if (mPtrToNativeFile != 0) {
            refCount++;
        }
        return mPtrToNativeFile != 0;
    }

    @Override
    public boolean close() {
        // A repeat close skips the native call and leaves refCount unchanged, and it still returns
        // true.
        if (mPtrToNativeFile != 0) {
            nativeClose(mPtrToNativeFile);
            mPtrToNativeFile = 0;
            refCount--;
        }
        return true;
    }

    @Override
    public int write(short[] buffer) {
        checkObjIsValid();
        // The return value is whatever the native write reports for the given buffer.
        return nativeWrite(buffer, mPtrToNativeFile);
    }

    @Override
    public String getPath() {
        return mTempRecordPath;
    }

    // native part

    private native boolean nativeRecordToCircularBuffer(long objPtr);

    private native boolean nativeRouteRecordToFile(long objPtr);

    private native boolean nativePauseRecord(long objPtr);

    private native boolean nativeResumeRecord(long objPtr);

    private native boolean nativeStopRecord(long objPtr);

    private native String nativeSaveRecord(long objPtr);

    private native float[] nativeLastAmplitudes(int maxLength, long objPtr);

    private native float[] nativeAllAmplitudes(long objPtr);

    private native boolean nativeUpdateTick(Tick tick, long objPtr);

    private native double nativeAddMark(long objPtr);

    private native long nativeCreate(int sampleRate, int channels, int bitRate, String path);

    private native boolean nativeClose(long objPtr);

    private native int nativeWrite(short[] buffer, long objPtr);
}
