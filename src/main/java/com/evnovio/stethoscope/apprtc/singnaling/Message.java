/*
 * Generic signaling message: a Type tag telling how to read the payload, plus the payload itself.
 */
package com.evnovio.stethoscope.apprtc.singnaling;

public class Message<T> {
    public enum Type{
        IceCandidate,
        SessionDescription,
        IceRemove,
        Command
    }

    public final Type type;
    public final T payload;


    public Message(Type type, T payload) {
        this.type = type;
        this.payload = payload;
    }

}
