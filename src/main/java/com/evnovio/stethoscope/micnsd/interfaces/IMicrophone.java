/*
 * Microphone side of a stream: it creates a RoomAddress for a client to join and takes event,
 * result and recorder listeners at init. It can be paused and resumed, and it reports its local
 * port.
 */
package com.evnovio.stethoscope.micnsd.interfaces;

import com.evnovio.stethoscope.apprtc.util.RoomAddress;
import com.evnovio.stethoscope.micnsd.MicEvent;
import com.evnovio.stethoscope.ndk.recorder.interfaces.IDectoneRecorder;

public interface IMicrophone extends IRecorder {
    void pause();
    void resume();

    RoomAddress generateRoomAddress();
    void connect(RoomAddress address, Result result);

    boolean deInit();

    void init(IEventListener<MicEvent> eventListener, Result success, IDectoneRecorder.Listener recordListener);

    int getLocalPort();
}
