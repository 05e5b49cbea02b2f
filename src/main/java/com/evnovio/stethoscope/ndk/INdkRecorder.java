package com.evnovio.stethoscope.ndk;

/**
 * Recording lifecycle shared by the native engines: start to the buffer, route to a file, then
 * save.
 */
public interface INdkRecorder {

    void setPath(String path);

    boolean startRecordToBuffer();

    boolean routeRecordToFile();

    boolean pauseRecorder();

    boolean resumeRecorder();

    boolean stopRecorder();

    /**
     * Both implementations return an empty string rather than null when saving fails.
     */
    String saveRecord();

    Tick getCurrentTick();

    /**
     * Retrieve amplitudes (average amplitudes per tick) values for all recorded track.
     */
    float[] getAllAmplitudes();

    /**
     * Retrieve the last {@code maxLength} tick amplitudes.
     *
     * @param maxLength number of last ticks to return
     */
    float[] getLastAmplitudes(int maxLength);

    double addMark();
}
