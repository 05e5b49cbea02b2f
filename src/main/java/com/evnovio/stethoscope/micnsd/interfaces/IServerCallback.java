/*
 * Server lifecycle: started and stopped, plus each client UDP address with its mic format as it is
 * added or removed.
 */
package com.evnovio.stethoscope.micnsd.interfaces;

import com.evnovio.stethoscope.micnsd.SocketAddress;
import com.evnovio.stethoscope.models.MicFormat;

public interface IServerCallback {

    void onStarted();

    void onClientUdp(SocketAddress socketAddress, MicFormat micFormat);

    void onRemovedClientUdp(SocketAddress addr);

    void onStopped();
}
