package com.evnovio.stethoscope.apprtc.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.evnovio.stethoscope.gui.extended.ExtApplication;

import java.util.UUID;

/**
 * Room addresses on the signalling server. The server's host and port come from the system
 * properties "stethoscope.signalling.host" (default 127.0.0.1) and "stethoscope.signalling.port"
 * (default 8089).
 */
public class AppRTCUtils {
    public static final String PROP_HOST = "stethoscope.signalling.host";
    public static final String PROP_PORT = "stethoscope.signalling.port";
    private static final String DEFAULT_HOST = "127.0.0.1";
    private static final String DEFAULT_PORT = "8089";
    private static final String PREFS = "apprtc";
    private static final String KEY_ROOM_ID = "room_id";

    /**
     * This device's own room: the id is made on first use and kept in shared preferences.
     */
    public static RoomAddress roomAddress() {
        SharedPreferences prefs = ExtApplication.Companion.getContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String roomId = prefs.getString(KEY_ROOM_ID, null);
        if (roomId == null) {
            roomId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_ROOM_ID, roomId).apply();
        }
        return roomAddress(roomId);
    }

    public static RoomAddress roomAddress(String roomId) {
        String url = "ws://" + System.getProperty(PROP_HOST, DEFAULT_HOST) + ":"
                + System.getProperty(PROP_PORT, DEFAULT_PORT);
        return new RoomAddress.Builder()
                .setRoomUrl(url)
                .setRoomId(roomId)
                .build();
    }
}
