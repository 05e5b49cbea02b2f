/*
 * Holds the three fields of a WebRTC ICE candidate, built from raw values or an IceCandidate and
 * converted back by iceCandidate().
 */
package com.evnovio.stethoscope.apprtc.singnaling;

import org.webrtc.IceCandidate;

public class IceMessage implements IMessage {
    public final String sdp;
    public final int sdpMLineIndex;
    public final String sdpMid;

    public IceMessage(String sdp, int sdpMLineIndex, String sdpMid) {
        this.sdp = sdp;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdpMid = sdpMid;
    }

    public IceMessage(IceCandidate candidate){
        this.sdp = candidate.sdp;
        this.sdpMLineIndex = candidate.sdpMLineIndex;
        this.sdpMid = candidate.sdpMid;
    }

    public IceCandidate iceCandidate (){
        // IceCandidate's constructor takes mid, line index and sdp in that order, unlike this
        // class's own constructor.
        return new IceCandidate(sdpMid,sdpMLineIndex,sdp);
    }
}
