/*
 * Adapts WebrtcSpeaker to ASpeakerViewModel. onStart creates a fresh speaker and wires sendEvent
 * and the inherited mRecListener into it. onStop deInits it, and connectTo turns a room token into
 * a room address. pause and resume act locally and then tell the remote peer. onStart must run
 * before any other method, since mSpeaker is set only there.
 */
package com.evnovio.stethoscope.micnsd;

import com.evnovio.stethoscope.apprtc.singnaling.CommandMessage;
import com.evnovio.stethoscope.apprtc.util.AppRTCUtils;
import com.evnovio.stethoscope.micnsd.interfaces.Result;

public class WebrtcSpeakerViewModel extends ASpeakerViewModel {
    private WebrtcSpeaker mSpeaker;

    @Override
    public void onStart(Result initResult) {
        mSpeaker = new WebrtcSpeaker();
        mSpeaker.init(this::sendEvent, mRecListener, initResult);
    }

    @Override
    public void onStop() {
        mSpeaker.deInit();
    }

    @Override
    public void connectTo(String roomToken, Result result) {
        mSpeaker.connect(AppRTCUtils.roomAddress(roomToken), result);
    }

    public void saveRecord() {
        mSpeaker.saveRecord();
    }
    public void saveRecord(String recordName) {
        mSpeaker.saveRecord(recordName);
    }

    public void pause() {
        // Local recording changes first, then the same command is signalled to the transmitter
        // side.
        mSpeaker.pause();
        mSpeaker.sendCommand(CommandMessage.Command.pause);
    }

    public void resume() {
        mSpeaker.resume();
        mSpeaker.sendCommand(CommandMessage.Command.resume);
    }
}
