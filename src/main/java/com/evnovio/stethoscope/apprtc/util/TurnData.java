package com.evnovio.stethoscope.apprtc.util;

/**
 * A TURN server of a room: its url and the credentials to use it.
 */
public class TurnData {
    public final String url;
    public final String username;
    public final String password;

    public TurnData(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }
}
