/*
 * Streams recorded audio either to clients on the local network, found through NSD (DNS-SD), or to
 * a remote peer over a WebRTC data channel, and it switches between these with a State pattern.
 * WifiMicrophone holds an NsdState and a NetState in mStates and forwards every IMicrophone call
 * except init and deInit to whichever one is mState. init builds both states, NSD first and then
 * NET. connect makes NET active and joins a room; a first UDP client makes NSD active, and each
 * opening of the data channel makes NET active again. Each state owns its own recorder, audio
 * source, sink and Transmitter, and the forwarding calls need a successful init first, because
 * mState stays null until then.
 */
package com.evnovio.stethoscope.micnsd;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.util.Log;

import com.evnovio.stethoscope.Constants;
import com.evnovio.stethoscope.apprtc.audio.DataChannelAudioSink;
import com.evnovio.stethoscope.apprtc.audio.IAudioSource;
import com.evnovio.stethoscope.apprtc.audio.JRecordSource;
import com.evnovio.stethoscope.apprtc.audio.MicRecorder;
import com.evnovio.stethoscope.apprtc.audio.PcmFormat;
import com.evnovio.stethoscope.apprtc.audio.SocketAudioSink;
import com.evnovio.stethoscope.apprtc.client.AppRTCClient;
import com.evnovio.stethoscope.apprtc.client.PeerConnectionClient;
import com.evnovio.stethoscope.apprtc.client.WebSocketRTCClient;
import com.evnovio.stethoscope.apprtc.singnaling.CommandMessage;
import com.evnovio.stethoscope.apprtc.util.AppRTCUtils;
import com.evnovio.stethoscope.apprtc.util.RoomAddress;
import com.evnovio.stethoscope.gui.extended.ExtApplication;
import com.evnovio.stethoscope.micnsd.interfaces.IEventListener;
import com.evnovio.stethoscope.micnsd.interfaces.IMicrophone;
import com.evnovio.stethoscope.micnsd.interfaces.IServerCallback;
import com.evnovio.stethoscope.micnsd.interfaces.Result;
import com.evnovio.stethoscope.models.MicFormat;
import com.evnovio.stethoscope.ndk.recorder.interfaces.IDectoneRecorder;

import java.util.HashMap;
import java.util.Map;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class WifiMicrophone implements IMicrophone {
    private final static String TAG = WifiMicrophone.class.getSimpleName();
    /**
     * Keys into mStates, used by setState and by the state callbacks to pick the active state.
     */
    private static final String STATE_NSD = "nsd_state";
    private static final String STATE_NET = "net_state";

    /**
     * Set only once both states have initialised and never reset, so a second init on the same
     * instance throws even after deInit; deInit does nothing while this is false.
     */
    private boolean isInitialized;
    /**
     * The state that receives forwarded calls; null before init succeeds, then NsdState until
     * connect or a state callback switches it.
     */
    private State mState;
    private Map<String, State> mStates = new HashMap<>();


    @Override
    public void init(IEventListener<MicEvent> eventListener, Result callback,
                     IDectoneRecorder.Listener recorderListener) {
        if (isInitialized) throw new IllegalStateException("WifiMicrophone already initialized");

        State netState = new NetState(this);
        State nsdState = new NsdState(this);

        // Order matters: NSD is initialised first, and NET only after NSD reports success. The
        // states are stored and isInitialized is set only when both succeed, so after any failure
        // the map stays empty and mState stays null (a started NSD state is released then).
        nsdState.init(eventListener, new Result() {
            @Override
            public void onSuccess() {
                netState.init(eventListener, new Result() {
                    @Override
                    public void onSuccess() {
                        mStates.put(STATE_NET, netState);
                        mStates.put(STATE_NSD, nsdState);
                        mState = nsdState;
                        isInitialized = true;
                        callback.onSuccess();
                    }

                    @Override
                    public void onFail(String reason) {
                        // NSD is not in the map, so deInit would leave its server and registration.
                        nsdState.deInit();
                        callback.onFail(reason);
                    }
                }, recorderListener);
            }

            @Override
            public void onFail(String reason) {
                callback.onFail(reason);
            }
        }, recorderListener);
    }


    @Override
    public boolean deInit() {
        // Releases each stored state in HashMap order, which is unspecified; it does not clear
        // mStates or mState. Returns true whether or not anything was initialised.
        if (isInitialized) for (State s : mStates.values()) s.deInit();
        return true;
    }

    @Override
    public void connect(RoomAddress roomAddress, Result callback) {
        // Switching before connecting means that later pause, resume and saveRecord calls reach
        // NetState, until a first UDP client switches back to NSD.
        setState(STATE_NET);
        mState.connect(roomAddress, callback);
    }

    /**
     * Moves the isActive flag from the old state to the new one; before init succeeds mStates is
     * empty, so any lookup throws NullPointerException here.
     */
    private void setState(String name) {
        if (mState != null) mState.isActive = false;
        mState = mStates.get(name);
        if (mState == null) throw new NullPointerException("Wtf, where is State?");

        mState.isActive = true;
    }

    @Override
    public void pause() {
        // This and the other forwarding methods below dereference mState, so calling them before
        // init succeeds throws NullPointerException.
        mState.pause();
    }

    @Override
    public void resume() {
        mState.resume();
    }

    @Override
    public int getLocalPort() {
        return mState.getLocalPort();
    }

    @Override
    public RoomAddress generateRoomAddress() {
        return mState.generateRoomAddress();
    }

    @Override
    public void saveRecord() {
        mState.saveRecord();
    }

    @Override
    public void saveRecord(String name) {
        mState.saveRecord(name);
    }

    /**
     * Base for both modes; it implements IMicrophone so that WifiMicrophone can swap states
     * freely. Any operation a subclass does not override throws IllegalStateException naming the
     * concrete class, except generateRoomAddress, which returns this device's own room address.
     * For example, getLocalPort while NET is active throws "State: NetState".
     */
    private static class State implements IMicrophone {
        protected boolean isActive;

        protected IDectoneRecorder.Listener mRecorderListener;
        protected IEventListener<MicEvent> mEventListener;
        protected MicRecorder mRecorder;
        protected Transmitter mTransmitter;
        /**
         * The owning microphone, kept so that server and data-channel callbacks can change its
         * active state.
         */
        protected WifiMicrophone mContext;

        /**
         * Releases any earlier recorder so that each state holds at most one, and attaches
         * mRecorderListener so save and progress callbacks reach the ViewModel; this must
         * therefore run after init has stored that listener.
         */
        protected MicRecorder createRecorder(PcmFormat format, IAudioSource source) {
            if (mRecorder != null) mRecorder.release();
            mRecorder = new MicRecorder(format, source);
            mRecorder.setListener(mRecorderListener);
            return mRecorder;
        }

        public State(WifiMicrophone context) {
            mContext = context;
        }

        @Override
        public RoomAddress generateRoomAddress() {
            return AppRTCUtils.roomAddress();
        }

        @Override
        public void init(IEventListener<MicEvent> eventListener, Result callback, IDectoneRecorder.Listener recorderListener) {
            throw new IllegalStateException("State: " + name());
        }

        @Override
        public boolean deInit() {
            throw new IllegalStateException("State: " + name());
        }

        @Override
        public void connect(RoomAddress roomAddress, Result callback) {
            throw new IllegalStateException("State: " + name());
        }

        @Override
        public void pause() {
            throw new IllegalStateException("State: " + name());
        }

        @Override
        public void resume() {
            throw new IllegalStateException("State: " + name());
        }

        @Override
        public int getLocalPort() {
            throw new IllegalStateException("State: " + name());
        }

        @Override
        public void saveRecord() {
            throw new IllegalStateException("State: " + name());
        }

        @Override
        public void saveRecord(String name) {
            throw new IllegalStateException("State: " + name());
        }

        private String name() {
            return getClass().getSimpleName();
        }
    }

    /**
     * Serves clients on the local network: a ServerConnection is started, and once it is bound its
     * port is advertised as a DNS-SD service. UDP clients announced by the server then receive
     * audio through a SocketAudioSink.
     */
    private static class NsdState extends State {

        private JRecordSource audioSource;

        /**
         * An inner, non-static class, so each NSD registration outcome is reported through the
         * enclosing state's mEventListener.
         */
        class RegistrationListener implements NsdManager.RegistrationListener {
            @Override
            public void onServiceRegistered(NsdServiceInfo info) {
                mEventListener.onNewEvent(MicEvent.REGISTERED);
            }

            @Override
            public void onRegistrationFailed(NsdServiceInfo info, int errorCode) {
                mEventListener.onNewEvent(MicEvent.REGISTRATION_FAILED);
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo info) {
                mEventListener.onNewEvent(MicEvent.UNREGISTERED);
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo info, int errorCode) {
                mEventListener.onNewEvent(MicEvent.ERROR);
            }
        }

        private SocketAudioSink audioSink;
        private ServerConnection mConnection;
        private NsdManager mNsdManager;
        private RegistrationListener mRegListener;

        public NsdState(WifiMicrophone context) {
            super(context);
        }

        /**
         * A port above -1 means the server socket is bound. Any earlier registration is torn down
         * first and a fresh listener is created, because NsdManager rejects a listener that is
         * already registered. The service is named "Android " followed by Build.DEVICE. Returns
         * false, and registers nothing, while the port is -1.
         */
        private synchronized boolean registerService() {
            int port = mConnection.getLocalPort();
            if (port > -1) {
                tearDown();
                mRegListener = new RegistrationListener();
                NsdServiceInfo serviceInfo = new NsdServiceInfo();
                serviceInfo.setPort(port);
                serviceInfo.setServiceName("Android " + Build.DEVICE);
                serviceInfo.setServiceType(Constants.SERVICE_TYPE);
                mNsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, mRegListener);
                return true;
            } else {
                Log.d(TAG, "ServerSocket isn't bound.");
                return false;
            }
        }

        /**
         * The finally clears mRegListener even if unregisterService throws, so the next
         * registration always starts with a new listener.
         */
        private void tearDown() {
            if (mRegListener != null) try {
                mNsdManager.unregisterService(mRegListener);
            } finally {
                mRegListener = null;
            }
        }

        @Override
        public synchronized void init(IEventListener<MicEvent> eventListener, Result callback, IDectoneRecorder.Listener recorderListener) {
            mRecorderListener = recorderListener;
            mEventListener = eventListener;

            mNsdManager = (NsdManager) ExtApplication.Companion.getContext().getSystemService(Context.NSD_SERVICE);
            // The server may start before init returns; its registration waits for init (both
            // synchronized). callback fires later from onStarted, succeeding only if registered.
            mConnection = new ServerConnection(new IServerCallback() {
                @Override
                public void onStarted() {
                    if (registerService()) {
                        if (callback != null) callback.onSuccess();
                    } else if (callback != null) callback.onFail("Cannot register NsdService");
                }

                @Override
                public void onClientUdp(SocketAddress addr, MicFormat format) {
                    if (mTransmitter == null) {
                        mContext.setState(STATE_NSD);
                        audioSink = new SocketAudioSink(addr);
                        audioSource = new JRecordSource();
                        mTransmitter = new Transmitter(audioSink, createRecorder(
                                new PcmFormat(format.sampleRate, 1),
                                audioSource));
                        mTransmitter.init(new Result() {
                            @Override
                            public void onSuccess() {
                                resume();
                            }

                            @Override
                            public void onFail(String reason) {
                                throw new IllegalStateException();
                            }
                        });
                    } else {
                        audioSink.add(addr);
                    }
                    // Runs for every announced client, so a paused stream restarts whenever a
                    // client arrives; on the first client the transmitter's init success also
                    // calls resume.
                    resume();
                    mEventListener.onNewEvent(MicEvent.HAS_CLIENTS);
                }

                @Override
                public void onRemovedClientUdp(SocketAddress addr) {
                    // Pauses and reports CLIENTS_REMOVED only when remove returns false; before
                    // the first client has created audioSink, a removal does nothing.
                    if (audioSink != null && !audioSink.remove(addr)) {
                        pause();
                        mEventListener.onNewEvent(MicEvent.CLIENTS_REMOVED);
                    }
                }

                @Override
                public void onStopped() {
                    mEventListener.onNewEvent(MicEvent.STOPPED);
                }
            });
        }

        @Override
        public boolean deInit() {
            // Release order: unregister the service, then stop and release the transmitter, then
            // tear down the server. Each field is nulled, so a repeated call skips those steps.
            if (mNsdManager != null) {
                mNsdManager.unregisterService(mRegListener);
                mNsdManager = null;
            }
            if (mTransmitter != null) {
                mTransmitter.stop();
                mTransmitter.release();
                mTransmitter = null;
            }
            if (mConnection != null) {
                mConnection.tearDown();
                mConnection = null;
            }
            return true;
        }

        @Override
        public void saveRecord() {
            // mRecorder exists only after the first UDP client arrived, so saving earlier throws
            // NullPointerException.
            mRecorder.saveRecord();
        }

        @Override
        public void saveRecord(String name) {
            mRecorder.saveRecord(name);
        }

        @Override
        public void pause() {
            Log.d(TAG, "pause");
            // Before any client has connected there is no transmitter, so pause does nothing and
            // sends no event, while resume reports ERROR.
            if (mTransmitter != null) {
                mTransmitter.stop();
                mConnection.pause();
                mEventListener.onNewEvent(MicEvent.RECORD_PAUSED);
            }
        }

        @Override
        public void resume() {
            if (mTransmitter != null) {
                mTransmitter.play();
                mConnection.resume();
                mEventListener.onNewEvent(MicEvent.RECORD_RESUMED);
            } else {
                mEventListener.onNewEvent(MicEvent.ERROR);
            }
        }

        @Override
        public int getLocalPort() {
            // registerService treats -1 here as an unbound server.
            return mConnection.getLocalPort();
        }
    }


    /**
     * Joins a signaling room over a WebSocket and streams audio through a WebRTC data channel. The
     * initiator creates an offer when someone enters the room; the other side creates its peer
     * connection and an answer when the offer arrives. The recorder and Transmitter are built
     * during init, before any peer joins.
     */
    private static class NetState extends State {
        private AppRTCClient rtcClient;
        private PeerConnectionClient peerClient;
        private AppRTCClient.SignalingParameters signalingParameters;
        /**
         * Set by connect and fired at most once: onConnectedToRoom calls it and then clears it.
         */
        private Result mConnectToRoomCallback;
        private JRecordSource mAudioSource;
        private DataChannelAudioSink mAudioSink;

        public NetState(WifiMicrophone context) {
            super(context);
        }

        /**
         * Called on a channel error; it releases the transmitter, the signaling client and the
         * peer connection. Afterwards connect throws IllegalStateException because rtcClient is
         * null, and onStateChange no longer starts audio because mTransmitter is null.
         */
        private void disconnect() {
            if (mTransmitter != null) {
                mTransmitter.release();
                mTransmitter = null;
            }
            if (rtcClient != null) {
                rtcClient.disconnectFromRoom();
                rtcClient = null;
            }
            if (peerClient != null) {
                peerClient.close();
                peerClient = null;
            }
        }

        private void prepareAppRtc(Result createPeerConnFactoryCallback) {
            rtcClient = new WebSocketRTCClient(new AppRTCClient.SignalingEvents() {
                @Override
                public void onRemoteCommand(CommandMessage.Command command) {
                    // Commands from the peer are applied with send=false, so they are not echoed
                    // back to it.
                    if (command == CommandMessage.Command.pause) internalPause(false);
                    else if (command == CommandMessage.Command.resume) internalResume(false);
                    else Log.e(TAG, "Unknown remote signaling command");
                }

                @Override
                public void someoneEnterToRoom() {
                    // Only the initiator expects a peer to enter: it builds the peer connection
                    // and then the offer, and the offer SDP is sent from onLocalDescription.
                    peerClient.createPeerConnection(signalingParameters, (success, description) -> {
                        if (!success || !signalingParameters.initiator)
                            throw new IllegalStateException("Only initiator can reach this method");

                        Log.d(TAG, "Creating OFFER...");
                        peerClient.createOffer();
                    });
                }

                @Override
                public void onConnectedToRoom(AppRTCClient.SignalingParameters params) {
                    // Stored before the callback fires, so onLocalDescription and
                    // onRemoteDescription can read it from then on.
                    signalingParameters = params;
                    if (mConnectToRoomCallback != null) {
                        mConnectToRoomCallback.onSuccess();
                        mConnectToRoomCallback = null;
                    }

                }

                @Override
                public void onRemoteDescription(SessionDescription sdp) {
                    Log.d(TAG, "onRemoteDescription");
                    if (peerClient == null) {
                        Log.e(TAG, "Received remote SDP for non-initilized peer connection.");
                        return;
                    }
                    // The answering side builds its peer connection only when the offer arrives,
                    // and it sets the remote description before createAnswer, because WebRTC can
                    // only answer a remote offer that has been applied.
                    if (!signalingParameters.initiator) {
                        peerClient.createPeerConnection(signalingParameters, (success, description) -> {
                            if (!success) throw new IllegalStateException(description);
                            peerClient.setRemoteDescription(sdp);
                            Log.d(TAG, "Creating ANSWER...");
                            // Create answer. Answer SDP will be sent to offering client in
                            // PeerConnectionEvents.onLocalDescription event.
                            peerClient.createAnswer();
                        });
                    } else peerClient.setRemoteDescription(sdp);
                }

                @Override
                public void onRemoteIceCandidate(IceCandidate candidate) {
                    if (peerClient == null) {
                        Log.e(TAG, "Received ICE candidate for a non-initialized peer connection.");
                        return;
                    }
                    peerClient.addRemoteIceCandidate(candidate);
                }

                @Override
                public void onRemoteIceCandidatesRemoved(final IceCandidate[] candidates) {
                    if (peerClient == null) {
                        Log.e(TAG, "Received ICE candidate removals for a non-initialized peer connection.");
                        return;
                    }
                    peerClient.removeRemoteIceCandidates(candidates);
                }

                @Override
                public void onChannelClose() {
                    Log.d(TAG, "Remote end hung up; dropping PeerConnection");
                    // Saves any unsaved recording through NetState's own recorder before reporting
                    // DISCONNECTED.
                    if (mRecorder != null && mRecorder.needToSave()) saveRecord();
                    mEventListener.onNewEvent(MicEvent.DISCONNECTED);
                }

                @Override
                public void onChannelError(String description) {
                    Log.e(TAG, "Critical error: " + description);
                    // Releases all network resources before reporting ERROR; see disconnect for
                    // what stops working afterwards.
                    disconnect();
                    mEventListener.onNewEvent(MicEvent.ERROR);
                }
            });
            peerClient = new PeerConnectionClient(ExtApplication.Companion.getContext(),
                    new PeerConnectionClient.PeerConnectionEvents() {
                        @Override
                        public void onLocalDescription(SessionDescription sdp) {
                            // Local SDP is sent only after joining a room, because
                            // signalingParameters is set in onConnectedToRoom. It goes out as an
                            // offer if this side is the initiator, otherwise as an answer.
                            if (rtcClient != null && signalingParameters != null) {
                                if (signalingParameters.initiator) rtcClient.sendOfferSdp(sdp);
                                else rtcClient.sendAnswerSdp(sdp);
                            }
                        }

                        @Override
                        public void onIceCandidate(IceCandidate candidate) {
                            if (rtcClient != null) rtcClient.sendLocalIceCandidate(candidate);
                        }

                        @Override
                        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
                            if (rtcClient != null)
                                rtcClient.sendLocalIceCandidateRemovals(candidates);

                        }

                        @Override
                        public void onIceConnected() {
                            Log.d(TAG, "ICE connected");
                        }

                        @Override
                        public void onIceDisconnected() {
                            Log.d(TAG, "ICE disconnected");
                        }

                        @Override
                        public void onPeerConnectionClosed() {

                        }

                        @Override
                        public void onConnected() {
                            Log.d(TAG, "DTLS connected");
                        }

                        @Override
                        public void onDisconnected() {
                            Log.d(TAG, "DTLS disconnected");
                        }

                        @Override
                        public void onPeerConnectionError(String error) {
                            Log.e(TAG, error);
                        }
                    });
            // Only sampleRate is read below, so the recorder runs at 44100.
            MicFormat format = new MicFormat(44100, 256);

            peerClient.observeDataChannel(new DataChannel.Observer() {
                @Override
                public void onBufferedAmountChange(long l) {
                }

                @Override
                public void onStateChange() {
                    // Every time the data channel opens, NET becomes the active state and audio
                    // starts. A close does not pause anything here, nor a change after disconnect.
                    if (peerClient != null && mTransmitter != null && peerClient.isDataChannelOpened()) {
                        mContext.setState(STATE_NET);
                        mTransmitter.play();
                        mEventListener.onNewEvent(MicEvent.HAS_CLIENTS);
                    }
                }

                @Override
                public void onMessage(DataChannel.Buffer buffer) {

                }
            });

            // The sink writes audio into peerClient's data channel; because the transmitter
            // already exists, onStateChange can start it as soon as the channel opens.
            mAudioSink = new DataChannelAudioSink(peerClient);
            mAudioSource = new JRecordSource();
            mRecorder = createRecorder(new PcmFormat(format.sampleRate, 1), mAudioSource);
            mTransmitter = new Transmitter(mAudioSink, mRecorder);
            mTransmitter.init(new Result() {
                @Override
                public void onSuccess() {
                    Log.i(TAG, "Transmitter created successfully!");
                }

                @Override
                public void onFail(String reason) {
                    throw new IllegalStateException("Cannot initialize Transmitter for remote network!");
                }
            });
            // The factory result goes to the init callback, so WifiMicrophone.init succeeds only
            // once it is created, after the transmitter a joining peer starts.
            peerClient.createPeerConnectionFactory(createPeerConnFactoryCallback);
        }

        @Override
        public void init(IEventListener<MicEvent> eventListener, Result callback, IDectoneRecorder.Listener recorderListener) {
            // The listeners are stored before prepareAppRtc, because createRecorder attaches
            // mRecorderListener.
            mRecorderListener = recorderListener;
            mEventListener = eventListener;
            prepareAppRtc(callback);
        }

        @Override
        public boolean deInit() {
            // Release order: close the peer connection, leave the room, then stop and release the
            // transmitter; unlike disconnect, this stops the transmitter before releasing it.
            if (peerClient != null) {
                peerClient.close();
                peerClient = null;
            }
            if (rtcClient != null) {
                rtcClient.disconnectFromRoom();
                rtcClient = null;
            }
            if (mTransmitter != null) {
                mTransmitter.stop();
                mTransmitter.release();
                mTransmitter = null;
            }
            // Clearing signalingParameters makes any late onLocalDescription drop its SDP.
            signalingParameters = null;
            return true;
        }

        @Override
        public void connect(RoomAddress roomAddress, Result callback) {
            // Needs prepareAppRtc to have run with no disconnect since. callback receives only
            // success, from onConnectedToRoom; a channel error reports ERROR through
            // mEventListener and never reaches callback.
            if (rtcClient == null)
                throw new IllegalStateException("AppRtc is not ready to use!");
            mConnectToRoomCallback = callback;
            rtcClient.connectToRoom(true, roomAddress);
        }

        @Override
        public void pause() {
            internalPause(true);
        }

        @Override
        public void resume() {
            internalResume(true);
        }

        @Override
        public void saveRecord(String name) {
            // Unlike NsdState, the recorder here is created during init, so saving works from then
            // on.
            mRecorder.saveRecord(name);
        }

        @Override
        public void saveRecord() {
            mRecorder.saveRecord();
        }

        /**
         * send is true for a local pause, which sends the command so the peer pauses too, and
         * false when the command came from the peer. With no transmitter nothing happens.
         */
        private void internalPause(boolean send) {
            if (mTransmitter != null) {
                mTransmitter.stop();
                if (send) rtcClient.sendCommand(CommandMessage.Command.pause);
                mEventListener.onNewEvent(MicEvent.RECORD_PAUSED);
            }
        }

        /**
         * Mirrors internalPause, except that a missing transmitter is reported as ERROR.
         */
        private void internalResume(boolean send) {
            if (mTransmitter != null) {
                mTransmitter.play();
                if (send) rtcClient.sendCommand(CommandMessage.Command.resume);
                mEventListener.onNewEvent(MicEvent.RECORD_RESUMED);
            } else {
                mEventListener.onNewEvent(MicEvent.ERROR);
            }
        }
    }
}
