/*
 * Drives a native recorder through a small state machine with four states: idle, recording to
 * buffer, recording to file and paused. Each public call is forwarded to the current state object.
 * The defaults in ABaseState refuse the action (false, no-op or empty array) unless that state
 * overrides it. Transitions go through setNewState, which swaps the state object and posts the new
 * State to LiveData. While recording, a Timer task sends scaled amplitudes and the record length
 * to the listener every 25 ms. Saving stops that task, stores the amplitude history on the
 * MicRecord and hands the record to the repository asynchronously, which returns the recorder to
 * idle on success or failure.
 */
package com.evnovio.stethoscope.ndk.recorder;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.evnovio.stethoscope.ndk.INdkRecorder;
import com.evnovio.stethoscope.ndk.MediaManager;
import com.evnovio.stethoscope.ndk.Tick;
import com.evnovio.stethoscope.ndk.recorder.interfaces.IDectoneRecorder;
import com.evnovio.stethoscope.ndk.recorder.interfaces.IRecordsRepository;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class DectoneRecorder implements IDectoneRecorder {

    private static final String TAG = DectoneRecorder.class.getSimpleName();
    private INdkRecorder mRecorder;
    private IRecordsRepository mRecordsRepository;
    private MicRecord mCurrentRecord;
    /**
     * Shared by all state objects through state(), so observers see every transition posted by
     * setNewState whichever state is current.
     */
    private MutableLiveData<State> mStateLive = new MutableLiveData<>();
    private IState mStateCurrent;
    private HashMap<State, IState> mHashStates;
    private Listener mListener;
    /**
     * One Timer is reused for every recording. The task is replaced each time because a cancelled
     * TimerTask cannot be scheduled again.
     */
    private Timer mProgressTimer = new Timer();
    private TimerTask mUpdateTask = new UiUpdaterTask();

    /**
     * Registers one instance of each state, keyed by the State it reports, so setNewState can look
     * it up. The recorder starts idle, but nothing is posted to mStateLive here, so observers get
     * no value until the first transition.
     */
    public DectoneRecorder(INdkRecorder recorder, IRecordsRepository recordsRepository) {
        mRecorder = recorder;
        mRecordsRepository = recordsRepository;

        mHashStates = new HashMap<>();
        IState state = new StateIdle();
        mHashStates.put(state.getState(), state);
        state = new StateRecordingToBuffer();
        mHashStates.put(state.getState(), state);
        state = new StateRecordingToFile();
        mHashStates.put(state.getState(), state);
        state = new StatePaused();
        mHashStates.put(state.getState(), state);

        mStateCurrent = mHashStates.get(State.IDLE);
    }

    @Override
    public long getProgress() {
        return mStateCurrent.getProgress();
    }

    @Override
    public byte[] getHeadRegistry() {
        return mStateCurrent.getHeadRegistry();
    }

    @Override
    public boolean routeRecordToFile() {
        return mStateCurrent.routeRecordToFile();
    }

    @Override
    public boolean stopRecorder() {
        return mStateCurrent.stopRecorder();
    }

    @Override
    public void saveRecord() {
        mStateCurrent.saveRecord();
    }

    @Override
    public void saveRecord(String title) {
        mStateCurrent.saveRecord(title);
    }

    @Override
    public long addMarker() {
        return mStateCurrent.addMarker();
    }

    @Override
    public State getState() {
        return mStateCurrent.getState();
    }

    @Override
    public void setListener(Listener listener) {
        mStateCurrent.setListener(listener);
    }

    @Override
    public Listener getListener() {
        return mStateCurrent.getListener();
    }

    @Override
    public LiveData<State> state() {
        return mStateCurrent.state();
    }

    @Override
    public boolean startRecordToBuffer() {
        return mStateCurrent.startRecordToBuffer();
    }

    @Override
    public boolean pauseRecorder() {
        return mStateCurrent.pauseRecorder();
    }

    @Override
    public boolean resumeRecorder() {
        return mStateCurrent.resumeRecorder();
    }

    /**
     * postValue hands the value to the main thread, so observers may see it after this returns
     * and, after several quick posts, only the last one. mStateCurrent itself changes at once.
     */
    private void setNewState(State newState) {
        mStateCurrent = mHashStates.get(newState);
        mStateLive.postValue(newState);
    }

    /**
     * Each new recording gets a fresh MicRecord. Its path is the temporary path from the
     * repository held by MediaManager.INSTANCE, not mRecordsRepository. Returns the native start
     * result.
     */
    private boolean startRecordToBufferInternal() {
        mCurrentRecord = new MicRecord();
        mCurrentRecord.setPath(MediaManager.INSTANCE.getRecordsRepository().getTempPath());
        return mRecorder.startRecordToBuffer();
    }

    /**
     * Counts timer ticks for UiUpdaterTask. Because it is static, there is one count for the class
     * rather than one per recorder.
     */
    private static int counter = 0;

    /**
     * When resuming, the old task is cancelled first, which also calls the listener's onStopped.
     * Ticks begin after 500 ms and repeat every 25 ms.
     */
    private void startProgressUpdater(boolean resume){
        if(resume) {
            stopProgressUpdater();
        }
        mUpdateTask = new UiUpdaterTask();
        mProgressTimer.scheduleAtFixedRate(mUpdateTask, 500, 25);
    }

    /**
     * Cancel stops further runs of the task, but a run already in progress still finishes.
     */
    private void stopProgressUpdater(){
        mUpdateTask.cancel();
        if(mListener != null){
            mListener.onStopped();
        }
    }

    /**
     * Replaces the record's amplitudes with the whole history from the native recorder, one scaled
     * byte per raw value.
     */
    private void saveAmplitudes(){
        float[] amplitudes = mRecorder.getAllAmplitudes();
        byte[] byteAmplitudes = new byte[amplitudes.length];
        for (int i = 0; i < amplitudes.length; i++) {
            byteAmplitudes[i] = scaleAmplitude(amplitudes[i]);
        }
        mCurrentRecord.setAmplitudes(byteAmplitudes);
    }

    /**
     * The updater is stopped first, so no tick changes the record's length or triggers
     * checkBoundsOrFinish while it is being saved. The state stays unchanged until the repository
     * answers.
     */
    private void saveRecordInternal(){
        stopProgressUpdater();
        saveAmplitudes();
        mRecorder.saveRecord();

        handleSaveRecordAsync(mCurrentRecord);
    }

    /**
     * Both outcomes switch to IDLE before the listener is told, so a listener that reads
     * getState() sees IDLE. The same record instance is passed back to it.
     */
    private void handleSaveRecordAsync(final MicRecord record){
        if (mListener != null) {
            mListener.onSaveStarted();
        }
        mRecordsRepository.saveRecordAsync(record, new IRecordsRepository.Result() {
            @Override
            public void onSuccess() {
                setNewState(State.IDLE);
                if(mListener != null){
                    mListener.onSaved(record);
                }
            }

            @Override
            public void onFail() {
                setNewState(State.IDLE);
                if (mListener != null) {
                    mListener.onSaveFail(record);
                }
            }
        });
    }

    /**
     * Set by addMarker and consumed by the next sampling tick. A marker added between samples
     * shows on the next sample, at most four ticks (100 ms) later.
     */
    private boolean mIsMarked = false;
    private class UiUpdaterTask extends TimerTask {

        @Override
        public void run() {
            // A new amplitude value is taken on every fourth tick; -1 marks a marker position
            counter++;
            byte scaleAmp = 0;
            // At 25 ms per tick this samples every 100 ms. The other three ticks report 0 to the
            // listener.
            if(counter == 4){
                counter = 0;
                Tick tick = mRecorder.getCurrentTick();
                scaleAmp = scaleAmplitude(tick.getStick());
                mCurrentRecord.setLength((long) tick.getDuration());
                if(mIsMarked){
                    scaleAmp = -1;
                }else {
                    // scaleAmplitude returns -1 for negative input. That is turned into 1 here so
                    // that -1 reaches the listener only for a marker.
                    if (scaleAmp < 0) {
                        scaleAmp = 1;
                    }
                }
                mIsMarked = false;
            }
            // Runs on the timer thread on every tick, not only sampling ticks. Only
            // StateRecordingToFile acts on it.
            mStateCurrent.checkBoundsOrFinish();
            if(mListener != null) {
                mListener.onProgressChanged(scaleAmp, mCurrentRecord.getLength());
            }
        }
    }

    /**
     * Used by getHeadRegistry in the recording and paused states.
     */
    private  byte[] scaleAllAmplitudes(float[] rawAmplitudes){
        byte[] registry = new byte[rawAmplitudes.length];
        for (int i = 0; i < rawAmplitudes.length; i++) {
            registry[i] = scaleAmplitude(rawAmplitudes[i]);
        }
        return registry;
    }


    /**
     * Maps negative input to -1 and scales the rest by 127, raising 0 to 1 so that 0 is never
     * returned. For example, 0.5 gives 63 (63.5 truncated). 0.004 gives 0.508, which truncates to
     * 0 and so becomes 1.
     */
    private  byte scaleAmplitude(float rawAmplitude){
        byte scaled;
        if(rawAmplitude < 0){
            scaled = -1;
        }else{
            scaled = (byte) (rawAmplitude * 127);
            if(scaled == 0){
                scaled = 1;
            }
        }
        return scaled;
    }

    /**
     * Each state implements the whole recorder interface plus a per-tick hook.
     */
    private interface IState extends IDectoneRecorder{
        void checkBoundsOrFinish();

        void setState(IState newState);
    }

    /**
     * The defaults refuse every action. The listener, LiveData and markers are handled only here,
     * so they behave the same in every state, including IDLE.
     */
    private abstract class ABaseState implements IState{

        @Override
        public boolean startRecordToBuffer() {
            return false;
        }

        @Override
        public boolean routeRecordToFile() {
            return false;
        }

        @Override
        public byte[] getHeadRegistry() {
            return new byte[0];
        }

        @Override
        public boolean stopRecorder() {
            return false;
        }

        @Override
        public void saveRecord() {

        }

        @Override
        public void saveRecord(String title) {

        }

        @Override
        public long addMarker() {
            // Sets the flag read by UiUpdaterTask. The mark id itself comes from the native
            // recorder.
            mIsMarked = true;
            return (long) mRecorder.addMark();
        }

        @Override
        public void setListener(Listener listener) {
            mListener = listener;
        }

        @Override
        public void setState(IState newState) {
            mStateCurrent = newState;
        }

        @Override
        public Listener getListener() {
            return mListener;
        }

        @Override
        public LiveData<State> state() {
            return mStateLive;
        }

        @Override
        public void checkBoundsOrFinish() {

        }

        @Override
        public long getProgress() {
            return 0;
        }

        @Override
        public boolean pauseRecorder() {
            return false;
        }

        @Override
        public boolean resumeRecorder() {
            return false;
        }
    }

    private class StateIdle extends ABaseState{

        @Override
        public boolean startRecordToBuffer() {
            // Unlike the other transitions, a failure here throws instead of returning false.
            if(startRecordToBufferInternal()) {
                setNewState(State.RECORDING_TO_BUFFER);
                startProgressUpdater(false);
                return true;
            }else {
                throw new IllegalStateException("Cannot start record to buffer");
            }
        }

        @Override
        public boolean routeRecordToFile(){
            // Starts a new record and buffer, then routes it to file. If either step fails, the
            // native recorder is stopped and the state stays IDLE; routing is not attempted when
            // the buffer start fails.
            if(startRecordToBufferInternal() && mRecorder.routeRecordToFile()) {
                startProgressUpdater(false);
                setNewState(State.RECORDING_TO_FILE);
                return true;
            }
            mRecorder.stopRecorder();
            return false;
        }

        @Override
        public State getState() {
            return State.IDLE;
        }
    }

    private class StateRecordingToBuffer extends ABaseState {

        @Override
        public boolean routeRecordToFile() {
            // Keeps the current MicRecord and the running updater; only the native output changes.
            if(mRecorder.routeRecordToFile()) {
                setNewState(State.RECORDING_TO_FILE);
                return true;
            }else {
                return false;
            }
        }

        @Override
        public byte[] getHeadRegistry() {
            // Scales the last 200 amplitudes. IDLE returns an empty array instead.
            return scaleAllAmplitudes(mRecorder.getLastAmplitudes(200));
        }

        @Override
        public boolean stopRecorder() {
            mRecorder.stopRecorder();
            setNewState(State.IDLE);
            stopProgressUpdater();
            return true;
        }

        @Override
        public void saveRecord() {
            saveRecordInternal();
        }

        @Override
        public void saveRecord(String title) {
            // The title is set before saving so the record carries it to the repository.
            mCurrentRecord.setTitle(title);
            saveRecord();
        }

        @Override
        public State getState() {
            return State.RECORDING_TO_BUFFER;
        }
    }

    private class StateRecordingToFile extends ABaseState{

        @Override
        public byte[] getHeadRegistry() {
            return scaleAllAmplitudes(mRecorder.getLastAmplitudes(200));
        }

        @Override
        public boolean stopRecorder() {
            mRecorder.stopRecorder();
            setNewState(State.IDLE);
            stopProgressUpdater();
            return true;
        }

        @Override
        public boolean pauseRecorder() {
            mRecorder.pauseRecorder();
            setNewState(State.PAUSED);
            stopProgressUpdater();
            return true;
        }

        @Override
        public void saveRecord() {
            saveRecordInternal();
        }

        @Override
        public void saveRecord(String title) {
            mCurrentRecord.setTitle(title);
            saveRecord();
        }

        @Override
        public void checkBoundsOrFinish() {
            // When the length reaches 90 minutes, the record is saved, and that also stops the
            // updater.
            if(mCurrentRecord.getLength() >= IRecordsRepository.LENGTH_90_IN_MILLIS){
                mStateCurrent.saveRecord();
            }
        }

        @Override
        public State getState() {
            return State.RECORDING_TO_FILE;
        }
    }

    private class StatePaused extends ABaseState{

        @Override
        public byte[] getHeadRegistry() {
            return scaleAllAmplitudes(mRecorder.getLastAmplitudes(200));
        }

        @Override
        public boolean stopRecorder() {
            // There is no updater to stop here. PAUSED is entered only through
            // StateRecordingToFile.pauseRecorder, which already stopped it.
            mRecorder.stopRecorder();
            setNewState(State.IDLE);
            return true;
        }

        @Override
        public boolean resumeRecorder() {
            // Returns to RECORDING_TO_FILE with a new timer task. The MicRecord keeps its length
            // until the next sample overwrites it with the native duration.
            if(mRecorder.resumeRecorder()) {
                setNewState(State.RECORDING_TO_FILE);
                startProgressUpdater(true);
                return true;
            }else {
                return false;
            }
        }

        @Override
        public void saveRecord() {
            saveRecordInternal();
        }

        @Override
        public void saveRecord(String title) {
            mCurrentRecord.setTitle(title);
            saveRecord();
        }

        @Override
        public State getState() {
            return State.PAUSED;
        }
    }
}
