/*
 * Wraps a typed Message together with the room string it belongs to.
 */
package com.evnovio.stethoscope.apprtc.singnaling;

public class Envelope<T> {
    public final String room;
    public final Message<T> msg;

    public Envelope(String room, Message<T> msg) {
        this.room = room;
        this.msg = msg;
    }
}
