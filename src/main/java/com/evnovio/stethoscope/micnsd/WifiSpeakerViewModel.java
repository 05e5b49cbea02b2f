/*
 * Connects a WifiSpeaker to the view model: onStart creates and initializes it, and speaker events
 * go to sendEvent. Resolved service names are posted to mListOfTransmitters with postValue, which
 * may be called from any thread.
 */
package com.evnovio.stethoscope.micnsd;

import androidx.lifecycle.MutableLiveData;

import com.evnovio.stethoscope.micnsd.interfaces.Result;

import java.util.Collection;

public class WifiSpeakerViewModel extends ASpeakerViewModel {

    private static final String TAG = WifiSpeakerViewModel.class.getSimpleName();

    private WifiSpeaker mSpeaker;

    public MutableLiveData<Collection<String>> mListOfTransmitters = new MutableLiveData<>();



    @Override
    public void onStart(Result result) {
        mSpeaker = new WifiSpeaker();
        mSpeaker.init(this::sendEvent,
                collection -> mListOfTransmitters.postValue(collection),
                mRecListener,
                result);
    }

    @Override
    public void onStop() {
        mSpeaker.deInit();
    }
    
    @Override
    public void connectTo(String id, Result result) {
        mSpeaker.connect(id);
        // Success is reported once the connect request is made, not when the server answers; an
        // unknown name also reports success.
        if (result != null) result.onSuccess();
    }

    @Override
    public void resume() {
        mSpeaker.resume();
    }

    @Override
    public void pause() {
        mSpeaker.pause();
    }

    @Override
    protected void onCleared() {
        mSpeaker.deInit();
        super.onCleared();
    }

    @Override
    public void saveRecord() {
        mSpeaker.saveRecord();
    }

    @Override
    public void saveRecord(String recordName) {
        mSpeaker.saveRecord(recordName);
    }
}
