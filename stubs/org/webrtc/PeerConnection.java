// Stand-in for org.webrtc.PeerConnection (the WebRTC library) in this build. It links two app
// processes on this machine over loopback TCP: the offering side listens on a free port and
// sends it as its ICE candidate; the answering side connects once it holds the remote offer and
// that candidate. The one data channel runs over this socket.
package org.webrtc;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class PeerConnection {

    /**
     * Only two states here; the WebRTC library also has NEW, CHECKING, COMPLETED, FAILED and
     * CLOSED.
     */
    public enum IceConnectionState {
        CONNECTED, DISCONNECTED
    }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState newState);
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(url);
        }

        public static class Builder {
            private final List<String> urls = new ArrayList<>();
            private String username = "";
            private String password = "";

            private Builder(String url) {
                urls.add(url);
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    private final Observer mObserver;
    private final DataChannel mChannel = new DataChannel();
    private ServerSocket mServer;
    private SessionDescription mRemote;
    private IceCandidate mRemoteCandidate;
    private boolean mIsConnecting;

    PeerConnection(Observer observer) {
        mObserver = observer;
    }

    /**
     * Ignores label and init and hands back the same channel on every call, where the WebRTC
     * library makes a new channel each time.
     */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        return mChannel;
    }

    public void createOffer(SdpObserver observer, MediaConstraints constraints) {
        try {
            mServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            observer.onCreateFailure(e.getMessage());
            return;
        }
        new Thread(() -> {
            try (ServerSocket server = mServer) {
                connected(server.accept());
            } catch (IOException ignore) {
                // closed before a peer came
            }
        }, "PeerConnection").start();
        observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp("passive")));
    }

    public void createAnswer(SdpObserver observer, MediaConstraints constraints) {
        if (mRemote == null || mRemote.type != SessionDescription.Type.OFFER) {
            observer.onCreateFailure("No remote offer");
            return;
        }
        observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp("active")));
    }

    /**
     * Reports success and, for an offer, the candidate synchronously on the calling thread. The
     * WebRTC library calls these back later from its own thread, and an answering side gathers
     * candidates too.
     */
    public void setLocalDescription(SdpObserver observer, SessionDescription sdp) {
        observer.onSetSuccess();
        if (sdp.type == SessionDescription.Type.OFFER && mServer != null) {
            InetAddress host = mServer.getInetAddress();
            mObserver.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 tcp 1 "
                    + host.getHostAddress() + " " + mServer.getLocalPort() + " typ host"));
        }
    }

    public void setRemoteDescription(SdpObserver observer, SessionDescription sdp) {
        mRemote = sdp;
        observer.onSetSuccess();
        connectIfReady();
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        mRemoteCandidate = candidate;
        connectIfReady();
        return true;
    }

    public boolean removeIceCandidates(IceCandidate[] candidates) {
        for (IceCandidate candidate : candidates) {
            if (mRemoteCandidate != null && candidate.sdp.equals(mRemoteCandidate.sdp)) {
                mRemoteCandidate = null;
            }
        }
        return true;
    }

    public void close() {
        if (mServer != null) {
            try {
                mServer.close();
            } catch (IOException ignore) {
            }
        }
        mChannel.close();
    }

    private void connectIfReady() {
        if (mIsConnecting || mRemoteCandidate == null || mRemote == null
                || mRemote.type != SessionDescription.Type.OFFER) return;
        mIsConnecting = true;
        String[] parts = mRemoteCandidate.sdp.split(" ");
        try {
            connected(new Socket(parts[4], Integer.parseInt(parts[5])));
        } catch (IOException e) {
            mObserver.onIceConnectionChange(IceConnectionState.DISCONNECTED);
        }
    }

    private void connected(Socket socket) throws IOException {
        mObserver.onIceConnectionChange(IceConnectionState.CONNECTED);
        mChannel.attach(socket, () -> mObserver.onIceConnectionChange(IceConnectionState.DISCONNECTED));
    }

    private static String sdp(String setup) {
        return "v=0\r\no=- " + System.currentTimeMillis() + " 2 IN IP4 "
                + InetAddress.getLoopbackAddress().getHostAddress() + "\r\ns=-\r\nt=0 0\r\n"
                + "m=application 9 TCP/DTLS/SCTP webrtc-datachannel\r\na=mid:0\r\na=setup:" + setup + "\r\n";
    }
}
