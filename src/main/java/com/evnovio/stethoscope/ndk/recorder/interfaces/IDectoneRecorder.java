package com.evnovio.stethoscope.ndk.recorder.interfaces;

import androidx.lifecycle.LiveData;

import com.evnovio.stethoscope.ndk.recorder.MicRecord;

/**
 * Recorder control contract. State can be observed through state() or read once with getState().
 */
public interface IDectoneRecorder {

    enum State {IDLE, RECORDING_TO_BUFFER, RECORDING_TO_FILE, PAUSED }

    /**
     *  SERVICE INITIALIZATION
     */
    void setListener(Listener listener);
    Listener getListener();
    LiveData<State> state();
    State getState();

    /**
     *  START RECORDING
     */
    boolean routeRecordToFile();
    boolean startRecordToBuffer();

    /**
     *  PAUSE/RESUME
     */
    boolean pauseRecorder();
    boolean resumeRecorder();

    /**
     *  FEATURES
     */
    byte[] getHeadRegistry();
    long addMarker();
    long getProgress();

    /**
     *  STOP RECORDING
     */
    void saveRecord(String trackName);
    void saveRecord();
    boolean stopRecorder();

    /**
     *  RECORDER NOTIFICATIONS LISTENER
     */
    interface Listener {
        void onSaveStarted();
        void onSaved(final MicRecord record);
        void onSaveFail(final MicRecord record);
        void onStopped();
        /**
         * Reports the last tick's amplitude scaled to a byte (1 to 127, -1 at a marker, 0 on the runs
         * between samples) together with the record length in ms.
         */
        void onProgressChanged(byte amplitude, long progress);
    }
}
