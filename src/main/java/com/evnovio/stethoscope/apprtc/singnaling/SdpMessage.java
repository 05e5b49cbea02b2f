/*
 * Holds a session description as a type string plus SDP text, converting to and from WebRTC's
 * SessionDescription in both directions.
 */
package com.evnovio.stethoscope.apprtc.singnaling;

import org.webrtc.SessionDescription;

public class SdpMessage implements IMessage {
    public final String type;
    public final String sdp;

    public SdpMessage(String type, String sdp) {
        // Lowercased to match the canonical form that the other constructor stores; a null type
        // throws here.
        this.type = type.toLowerCase();
        this.sdp = sdp;
    }

    public SdpMessage(SessionDescription description){
        type = description.type.canonicalForm();
        sdp = description.description;
    }

    public SessionDescription sessionDescription(){
        return new SessionDescription(SessionDescription.Type.fromCanonicalForm(type),sdp);
    }
}
