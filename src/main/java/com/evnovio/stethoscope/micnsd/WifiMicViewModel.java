/*
 * Exposes a WifiMicrophone to the UI through two LiveData streams, one for recorder progress and
 * one for microphone events. onStart initialises the microphone and then joins a signaling room.
 * The other public methods forward pause, resume, save and stop to the microphone, and onCleared
 * releases it when the ViewModel is destroyed. Events from both the microphone and the recorder
 * listener go through sendEvent, so they all reach observers on the Handler's thread.
 */
package com.evnovio.stethoscope.micnsd;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.evnovio.stethoscope.apprtc.util.AppRTCUtils;
import com.evnovio.stethoscope.gui.extended.ExtApplication;
import com.evnovio.stethoscope.micnsd.interfaces.IMicrophone;
import com.evnovio.stethoscope.micnsd.interfaces.Result;
import com.evnovio.stethoscope.models.Progress;
import com.evnovio.stethoscope.ndk.recorder.MicRecord;
import com.evnovio.stethoscope.ndk.recorder.interfaces.IDectoneRecorder;

public class WifiMicViewModel extends ViewModel {

    private final static String TAG = WifiMicViewModel.class.getSimpleName();
    /**
     * Turns recorder callbacks into UI updates: each save stage becomes a MicEvent and each
     * progress tick becomes a new Progress value, while onStopped is ignored.
     */
    private IDectoneRecorder.Listener mRecListener = new IDectoneRecorder.Listener() {
        @Override
        public void onStopped() {
        }

        @Override
        public void onSaveStarted() {
            sendEvent(MicEvent.RECORD_SAVE_STARTED);
        }

        @Override
        public void onSaved(MicRecord record) {
            sendEvent(MicEvent.RECORD_SAVED);
        }

        @Override
        public void onSaveFail(MicRecord record) {
            sendEvent(MicEvent.RECORD_SAVING_FAIL);
        }

        @Override
        public void onProgressChanged(byte amplitude, long totalRecordingTime) {
            mProgress.postValue(new Progress(amplitude, totalRecordingTime));
        }
    };
    /**
     * new Handler() binds to the Looper of the thread that constructs this ViewModel, and
     * sendEvent delivers every event on that thread.
     */
    private Handler mHandler = new Handler();
    private MutableLiveData<Progress> mProgress = new MutableLiveData<>();
    private MutableLiveData<MicEvent> mEvents = new MutableLiveData<>();
    private IMicrophone mMicrophone = new WifiMicrophone();

    /**
     * LiveData.setValue must run on the main thread, so events arriving from recorder, NSD or
     * network threads are posted through mHandler; progress uses postValue instead, which any
     * thread may call.
     */
    private void sendEvent(MicEvent event) {
        mHandler.post(() -> mEvents.setValue(event));
    }

    public LiveData<Progress> getProgress() {
        return mProgress;
    }

    public LiveData<MicEvent> getEvents() {
        return mEvents;
    }

    /**
     * Both microphone states are initialised first. The room connection starts only after that
     * succeeds, and result then reports either the connection outcome or the init failure. The
     * room is the inviting one when roomId is given, otherwise this device's own.
     */
    public void onStart(String roomId, Result result) {
        Result toServerCallback = new Result() {
            @Override
            public void onSuccess() {
                mMicrophone.connect(roomId != null ? AppRTCUtils.roomAddress(roomId) : AppRTCUtils.roomAddress(), result);

            }

            @Override
            public void onFail(String reason) {
                result.onFail(reason);
            }
        };
        // Microphone events also pass through sendEvent, so they reach observers on the same
        // thread as recorder events.
        mMicrophone.init(event -> sendEvent(event), toServerCallback, mRecListener);
    }

    @Override
    protected void onCleared() {
        // onStop may already have called deInit; each state nulls its fields as it releases them,
        // so this second pass skips the work already done.
        mMicrophone.deInit();
        super.onCleared();
    }

    public void onStop() {
        // WifiMicrophone.deInit returns true in every case, so with that implementation this
        // always reports STOPPED.
        sendEvent(mMicrophone.deInit() ? MicEvent.STOPPED : MicEvent.ERROR);
    }

    public void resume() {
        mMicrophone.resume();
    }

    public void pause() {
        mMicrophone.pause();
    }

    public void saveRecord() {
        mMicrophone.saveRecord();
    }

    public void saveRecord(String fileName) {
        mMicrophone.saveRecord(fileName);
    }

    public String getWifiName() {
        WifiManager manager = (WifiManager) ExtApplication.Companion.getContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // getSystemService can return null, so this fails with an explicit message instead of
        // failing later at getConnectionInfo.
        if (manager == null) throw new NullPointerException("Cannot get WiFiManager!");
        return manager.getConnectionInfo().getSSID();
    }


}
