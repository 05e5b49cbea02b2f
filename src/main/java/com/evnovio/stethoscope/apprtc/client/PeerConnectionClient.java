package com.evnovio.stethoscope.apprtc.client;

import android.content.Context;
import android.util.Log;

import com.evnovio.stethoscope.apprtc.util.Completion;
import com.evnovio.stethoscope.micnsd.interfaces.Result;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Peer connection with one data channel. All work runs in order on one executor thread, and the
 * events and callbacks come from it (or, for connection state, from the transport's thread).
 */
public class PeerConnectionClient {
    private static final String TAG = PeerConnectionClient.class.getSimpleName();
    private static final String DATA_CHANNEL_LABEL = "audio";

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final PeerConnectionEvents mEvents;
    private final SdpObserver mSdpObserver = new SdpObserver() {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // Reported before it is set, so the description goes out ahead of its candidates.
            mEvents.onLocalDescription(sdp);
            mPeerConnection.setLocalDescription(this, sdp);
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            mEvents.onPeerConnectionError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            mEvents.onPeerConnectionError("setSDP error: " + error);
        }
    };
    private PeerConnectionFactory mFactory;
    private PeerConnection mPeerConnection;
    private volatile DataChannel mDataChannel;
    private DataChannel.Observer mDataChannelObserver;

    /**
     * The context is not used.
     */
    public PeerConnectionClient(Context context, PeerConnectionEvents events) {
        mEvents = events;
    }

    public void createPeerConnectionFactory(Result result) {
        mExecutor.execute(() -> {
            mFactory = PeerConnectionFactory.builder().createPeerConnectionFactory();
            result.onSuccess();
        });
    }

    /**
     * Replaces any previous connection. The completion runs on the executor thread.
     */
    public void createPeerConnection(AppRTCClient.SignalingParameters params, Completion completion) {
        mExecutor.execute(() -> {
            if (mFactory == null) {
                completion.finish(false, "Peer connection factory is not created");
                return;
            }
            closeInternal();
            mPeerConnection = mFactory.createPeerConnection(params.iceServers, new PeerConnection.Observer() {
                @Override
                public void onIceCandidate(IceCandidate candidate) {
                    mEvents.onIceCandidate(candidate);
                }

                @Override
                public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
                    Log.d(TAG, "IceConnectionState: " + newState);
                    if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                        mEvents.onIceConnected();
                        mEvents.onConnected();
                    } else {
                        mEvents.onIceDisconnected();
                        mEvents.onDisconnected();
                    }
                }
            });
            DataChannel.Init init = new DataChannel.Init();
            init.negotiated = true;
            init.id = 0;
            DataChannel channel = mPeerConnection.createDataChannel(DATA_CHANNEL_LABEL, init);
            if (mDataChannelObserver != null) {
                channel.registerObserver(mDataChannelObserver);
            }
            mDataChannel = channel;
            completion.finish(true, null);
        });
    }

    public void createOffer() {
        mExecutor.execute(() -> {
            if (mPeerConnection != null) {
                mPeerConnection.createOffer(mSdpObserver, new MediaConstraints());
            }
        });
    }

    public void createAnswer() {
        mExecutor.execute(() -> {
            if (mPeerConnection != null) {
                mPeerConnection.createAnswer(mSdpObserver, new MediaConstraints());
            }
        });
    }

    public void setRemoteDescription(SessionDescription sdp) {
        mExecutor.execute(() -> {
            if (mPeerConnection != null) {
                mPeerConnection.setRemoteDescription(mSdpObserver, sdp);
            }
        });
    }

    public void addRemoteIceCandidate(IceCandidate candidate) {
        mExecutor.execute(() -> {
            if (mPeerConnection != null) {
                mPeerConnection.addIceCandidate(candidate);
            } else {
                Log.e(TAG, "No peer connection for a remote ICE candidate");
            }
        });
    }

    public void removeRemoteIceCandidates(IceCandidate[] candidates) {
        mExecutor.execute(() -> {
            if (mPeerConnection != null) {
                mPeerConnection.removeIceCandidates(candidates);
            }
        });
    }

    /**
     * The observer is kept for the data channel of every connection created afterwards.
     */
    public void observeDataChannel(DataChannel.Observer observer) {
        mExecutor.execute(() -> {
            mDataChannelObserver = observer;
            if (mDataChannel != null) {
                mDataChannel.registerObserver(observer);
            }
        });
    }

    public boolean isDataChannelOpened() {
        DataChannel channel = mDataChannel;
        return channel != null && channel.state() == DataChannel.State.OPEN;
    }

    public void sendDataToChannel(byte[] data) {
        DataChannel channel = mDataChannel;
        if (channel == null || !channel.send(new DataChannel.Buffer(ByteBuffer.wrap(data), true))) {
            Log.e(TAG, "Data channel send failed");
        }
    }

    /**
     * Closes the connection (its data channel reports no more changes) and stops the executor;
     * the client is not used again.
     */
    public void close() {
        mExecutor.execute(() -> {
            closeInternal();
            mEvents.onPeerConnectionClosed();
        });
        mExecutor.shutdown();
    }

    private void closeInternal() {
        DataChannel channel = mDataChannel;
        mDataChannel = null;
        if (channel != null) {
            channel.unregisterObserver();
        }
        if (mPeerConnection != null) {
            mPeerConnection.close();
            mPeerConnection = null;
        }
    }

    /**
     * Peer connection events.
     */
    public interface PeerConnectionEvents {
        /**
         * Callback fired once local SDP is created.
         */
        void onLocalDescription(final SessionDescription sdp);

        /**
         * Callback fired once local Ice candidate is generated.
         */
        void onIceCandidate(final IceCandidate candidate);

        /**
         * Callback fired once local ICE candidates are removed.
         */
        void onIceCandidatesRemoved(final IceCandidate[] candidates);

        /**
         * Callback fired once connection is established (IceConnectionState is CONNECTED).
         */
        void onIceConnected();

        /**
         * Callback fired once connection is disconnected (IceConnectionState is DISCONNECTED).
         */
        void onIceDisconnected();

        /**
         * Callback fired once the transport is connected.
         */
        void onConnected();

        /**
         * Callback fired once the transport is disconnected.
         */
        void onDisconnected();

        /**
         * Callback fired once peer connection is closed.
         */
        void onPeerConnectionClosed();

        /**
         * Callback fired once peer connection error happened.
         */
        void onPeerConnectionError(final String description);
    }
}
