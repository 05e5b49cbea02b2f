// Stand-in for org.webrtc.PeerConnectionFactory (the WebRTC library) in this build: makes the
// loopback PeerConnection of this stand-in; ICE servers are accepted and not used.
package org.webrtc;

import java.util.List;

public class PeerConnectionFactory {

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
                                               PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public static class Builder {
        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory();
        }
    }
}
