// Stand-in for org.webrtc.MediaConstraints (the WebRTC library) in this build: the loopback
// peer connection takes no constraints, so it holds nothing.
package org.webrtc;

public class MediaConstraints {
}
