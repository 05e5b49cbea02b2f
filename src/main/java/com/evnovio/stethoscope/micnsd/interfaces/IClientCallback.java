/*
 * Events a client connection reports: the server's mic format, connect, close and error, and
 * server pause and resume requests.
 */
package com.evnovio.stethoscope.micnsd.interfaces;

import com.evnovio.stethoscope.models.MicFormat;

public interface IClientCallback  {

    void onMicServer(MicFormat message);

    void onServerConnected();
    void onServerClosed();

    void onConnectionError();

    void onServerPaused();
    void onServerResumed();

}
