/*
 * Base ViewModel that turns recorder callbacks into LiveData for the UI and leaves connection and
 * recording control to subclasses. The shared listener posts each amplitude and time as a Progress
 * and maps the three save callbacks to ClientEvent values, while onStopped does nothing.
 */
package com.evnovio.stethoscope.micnsd;

import android.os.Handler;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.evnovio.stethoscope.micnsd.interfaces.Result;
import com.evnovio.stethoscope.models.Progress;
import com.evnovio.stethoscope.ndk.recorder.MicRecord;
import com.evnovio.stethoscope.ndk.recorder.interfaces.IDectoneRecorder;

public abstract class ASpeakerViewModel extends ViewModel {

    protected Handler mHandler;
    protected MutableLiveData<Progress> mProgress;
    protected MutableLiveData<ClientEvent> mEvents;

    protected IDectoneRecorder.Listener mRecListener = new IDectoneRecorder.Listener() {
        @Override
        public void onSaveStarted() {
            sendEvent(ClientEvent.RECORD_SAVE_STARTED);
        }

        @Override
        public void onSaved(MicRecord record) {
            sendEvent(ClientEvent.RECORD_SAVED);
        }

        @Override
        public void onSaveFail(MicRecord record) {
            sendEvent(ClientEvent.RECORD_SAVING_FAIL);
        }

        @Override
        public void onProgressChanged(byte amplitude, long time) {
            // postValue can be called from any thread, but values posted faster than the main
            // thread takes them collapse into the latest one.
            mProgress.postValue(new Progress(amplitude, time));
        }

        @Override
        public void onStopped() {

        }
    };

    protected ASpeakerViewModel() {
        // The Handler binds to the looper of the constructing thread. setValue in sendEvent must
        // run on the main thread, so this ViewModel has to be built there.
        mHandler = new Handler();
        mProgress = new MutableLiveData<>();
        mEvents = new MutableLiveData<>();
    }

    protected void sendEvent(final ClientEvent action) {
        // Posting each event separately with setValue, rather than postValue, keeps consecutive
        // events from replacing one another before they are dispatched.
        mHandler.post(() -> mEvents.setValue(action));
    }

    public LiveData<ClientEvent> getEvents() {
        return mEvents;
    }

    public LiveData<Progress> getProgress() {
        return mProgress;
    }

    public abstract void onStart(Result callback);
    public abstract void onStop();
    public abstract void pause();
    public abstract void resume();
    public abstract void saveRecord(String name);
    public abstract void saveRecord();
    public abstract void connectTo(String address, Result callback);
}
