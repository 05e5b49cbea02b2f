// Stand-in for org.webrtc.DataChannel (the WebRTC library) in this build. The channel runs over
// the loopback TCP socket its PeerConnection sets up; each message is framed as
// [int length][boolean binary][bytes].
package org.webrtc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;

public class DataChannel {

    public enum State {
        /**
         * There is no CLOSING state here, unlike the WebRTC library, whose channel passes through
         * CLOSING between OPEN and CLOSED.
         */
        CONNECTING, OPEN, CLOSED
    }

    public static class Init {
        // Both sides create the channel themselves; this stand-in has one channel per connection.
        public boolean negotiated;
        public int id = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    private volatile State mState = State.CONNECTING;
    private volatile Observer mObserver;
    private Socket mSocket;
    private DataOutputStream mOut;

    DataChannel() {
    }

    public void registerObserver(Observer observer) {
        mObserver = observer;
    }

    public void unregisterObserver() {
        mObserver = null;
    }

    public State state() {
        return mState;
    }

    /**
     * Writes the frame on the calling thread and returns after the flush, so
     * onBufferedAmountChange is never called. The WebRTC library queues the data and reports
     * buffered amounts through that callback.
     */
    public synchronized boolean send(Buffer buffer) {
        if (mState != State.OPEN) return false;
        byte[] bytes = new byte[buffer.data.remaining()];
        buffer.data.duplicate().get(bytes);
        try {
            mOut.writeInt(bytes.length);
            mOut.writeBoolean(buffer.binary);
            mOut.write(bytes);
            mOut.flush();
            return true;
        } catch (IOException e) {
            close();
            return false;
        }
    }

    public void close() {
        synchronized (this) {
            if (mSocket != null) {
                try {
                    mSocket.close();
                } catch (IOException ignore) {
                }
            }
        }
        setState(State.CLOSED);
    }

    /**
     * Opens the channel on a connected socket and reads messages until it closes; onClosed runs
     * when the peer goes away.
     */
    synchronized void attach(Socket socket, Runnable onClosed) throws IOException {
        mSocket = socket;
        mOut = new DataOutputStream(socket.getOutputStream());
        DataInputStream in = new DataInputStream(socket.getInputStream());
        setState(State.OPEN);
        new Thread(() -> {
            try {
                while (true) {
                    byte[] bytes = new byte[in.readInt()];
                    boolean binary = in.readBoolean();
                    in.readFully(bytes);
                    Observer observer = mObserver;
                    if (observer != null) observer.onMessage(new Buffer(ByteBuffer.wrap(bytes), binary));
                }
            } catch (IOException e) {
                if (mState == State.OPEN) {
                    close();
                    onClosed.run();
                }
            }
        }, "DataChannel").start();
    }

    private void setState(State state) {
        if (mState == state) return;
        mState = state;
        Observer observer = mObserver;
        if (observer != null) observer.onStateChange();
    }
}
