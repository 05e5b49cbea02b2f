/*
 * Receives audio from a remote peer over WebRTC. init builds a websocket signaling client, a
 * PeerConnectionClient, a data-channel audio source, a MicRecorder fed by that source, and a
 * Receiver that plays through an AudioTrackSink. connect joins a room. After that, signaling
 * events drive the handshake: the initiator creates the offer, the other side answers a received
 * offer, and local SDP and ICE go back through appRtcClient. Data-channel messages feed the
 * recorder, and both the channel opening and remote commands drive pause and resume. init must
 * precede connect, and deInit tears down the connection objects.
 */
package com.evnovio.stethoscope.micnsd;

import android.util.Log;

import com.evnovio.stethoscope.apprtc.audio.AudioTrackSink;
import com.evnovio.stethoscope.apprtc.audio.DataChannelAudioSource;
import com.evnovio.stethoscope.apprtc.audio.IAudioSource;
import com.evnovio.stethoscope.apprtc.audio.MicRecorder;
import com.evnovio.stethoscope.apprtc.audio.PcmFormat;
import com.evnovio.stethoscope.apprtc.client.AppRTCClient;
import com.evnovio.stethoscope.apprtc.client.PeerConnectionClient;
import com.evnovio.stethoscope.apprtc.client.WebSocketRTCClient;
import com.evnovio.stethoscope.apprtc.singnaling.CommandMessage;
import com.evnovio.stethoscope.apprtc.util.RoomAddress;
import com.evnovio.stethoscope.gui.extended.ExtApplication;
import com.evnovio.stethoscope.micnsd.interfaces.IEventListener;
import com.evnovio.stethoscope.micnsd.interfaces.Result;
import com.evnovio.stethoscope.models.MicFormat;
import com.evnovio.stethoscope.ndk.recorder.interfaces.IDectoneRecorder;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class WebrtcSpeaker {
    private static final String TAG = WebrtcSpeaker.class.getSimpleName();
    private PeerConnectionClient peerConnectClient;
    private AppRTCClient.SignalingParameters signalingParameters;

    private AppRTCClient appRtcClient;

    protected IEventListener<ClientEvent> mEventListener;
    protected IDectoneRecorder.Listener mRecorderListener;

    private Result mConnectToRoomCallback;
    protected MicRecorder mRecorder;
    private DataChannelAudioSource mAudioSource;
    private AudioTrackSink mAudioSink;
    protected Receiver mReceiver;

    /**
     * Releases any previous recorder, so at most one exists. It attaches mRecorderListener, which
     * init sets before this can run.
     */
    protected MicRecorder createRecorder(PcmFormat format, IAudioSource source) {
        if (mRecorder != null)
            mRecorder.release();
        mRecorder = new MicRecorder(format, source);
        mRecorder.setListener(mRecorderListener);
        return mRecorder;
    }

    /**
     * Teardown goes receiver, peer connection, then room. Clearing the fields turns pause and
     * resume into no-ops and makes connect throw until init runs again.
     */
    private void disconnect() {
        if (mReceiver != null) {
            mReceiver.release();
            mReceiver = null;
        }
        if (peerConnectClient != null) {
            peerConnectClient.close();
            peerConnectClient = null;
        }
        if (appRtcClient != null) {
            appRtcClient.disconnectFromRoom();
            appRtcClient = null;
        }

        signalingParameters = null;
    }

    private void prepareAppRtc(Result initResult) {
        final AppRTCClient.SignalingEvents msgSink = new AppRTCClient.SignalingEvents() {
            @Override
            public void someoneEnterToRoom() {
                // The offer is created only when creation succeeded and this side is the
                // initiator. Any other outcome throws IllegalStateException inside the callback.
                peerConnectClient.createPeerConnection(signalingParameters, (ok, err) -> {
                    if (ok && signalingParameters.initiator) {
                        Log.d(TAG, "Creating OFFER...");
                        peerConnectClient.createOffer();
                        return;
                    }
                    throw new IllegalStateException("Only initiator can reach this method");
                });
            }

            @Override
            public void onConnectedToRoom(AppRTCClient.SignalingParameters params) {
                // The parameters are stored before success is reported, so later SDP and ICE
                // handling sees them. The callback is then cleared, so a second room connection
                // without a new connect throws.
                signalingParameters = params;
                if (mConnectToRoomCallback == null) {
                    throw new IllegalStateException("Wtf, where is resultCallback");
                }
                mConnectToRoomCallback.onSuccess();
                mConnectToRoomCallback = null;
            }

            @Override
            public void onRemoteDescription(SessionDescription sdp) {
                Log.d(TAG, "onRemoteDescription");
                if (peerConnectClient == null) {
                    Log.e(TAG, "Received remote SDP for non-initilized peer connection.");
                    return;
                }
                // With no parameters, or as initiator, the incoming SDP is taken as the answer to
                // this side's offer and only needs setting.
                if (signalingParameters == null || signalingParameters.initiator) {
                    peerConnectClient.setRemoteDescription(sdp);
                    return;
                }
                peerConnectClient.createPeerConnection(signalingParameters, (ok, err) -> {
                    if (!ok)
                        throw new IllegalStateException(err);
                    // A non-initiator receives the offer here. The remote description must be set
                    // before createAnswer, as WebRTC requires.
                    peerConnectClient.setRemoteDescription(sdp);
                    Log.d(TAG, "Creating ANSWER...");
                    peerConnectClient.createAnswer();
                });
            }

            @Override
            public void onRemoteIceCandidate(IceCandidate candidate) {
                if (peerConnectClient == null) {
                    Log.e(TAG, "Received ICE candidate for a non-initialized peer connection.");
                    return;
                }
                peerConnectClient.addRemoteIceCandidate(candidate);
            }

            @Override
            public void onRemoteIceCandidatesRemoved(final IceCandidate[] candidates) {
                if (peerConnectClient == null) {
                    Log.e(TAG, "Received ICE candidate removals for a non-initialized peer connection.");
                    return;
                }
                peerConnectClient.removeRemoteIceCandidates(candidates);
            }

            @Override
            public void onChannelClose() {
                Log.d(TAG, "Remote end hung up; dropping PeerConnection");
                // Only DISCONNECTED is emitted; nothing is torn down here, which is left to
                // deInit.
                mEventListener.onNewEvent(ClientEvent.DISCONNECTED);
            }

            @Override
            public void onChannelError(final String description) {
                Log.e(TAG, "Critical error: " + description);
                mEventListener.onNewEvent(ClientEvent.DISCONNECTED);
            }

            @Override
            public void onRemoteCommand(CommandMessage.Command command) {
                if (command == CommandMessage.Command.pause) {
                    // Remote commands change only local recording and send nothing back, unlike
                    // the view model's pause and resume.
                    pause();
                } else if (command == CommandMessage.Command.resume) {
                    resume();
                } else {
                    Log.e(TAG, "Unknown remote signaling command");
                }
            }
        };

        appRtcClient = new WebSocketRTCClient(msgSink);

        final PeerConnectionClient.PeerConnectionEvents peerEvents = new PeerConnectionClient.PeerConnectionEvents() {
            @Override
            public void onLocalDescription(SessionDescription sdp) {
                // Once disconnect has cleared appRtcClient, late local SDP or ICE events are
                // dropped.
                if (appRtcClient != null) {
                    // The initiator's local SDP is its offer; otherwise it is the answer.
                    if (signalingParameters.initiator) {
                        appRtcClient.sendOfferSdp(sdp);
                    } else {
                        appRtcClient.sendAnswerSdp(sdp);
                    }
                }
            }

            @Override
            public void onIceCandidate(IceCandidate candidate) {
                if (appRtcClient != null) {
                    appRtcClient.sendLocalIceCandidate(candidate);
                }
            }

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] candidates) {
                if (appRtcClient != null) {
                    appRtcClient.sendLocalIceCandidateRemovals(candidates);
                }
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
            public void onConnected() {
                Log.d(TAG, "DTLS connected");
            }

            @Override
            public void onDisconnected() {
                Log.d(TAG, "DTLS disconnected");
            }

            @Override
            public void onPeerConnectionClosed() {
            }

            @Override
            public void onPeerConnectionError(String description) {
                Log.e(TAG, description);
            }
        };
        peerConnectClient = new PeerConnectionClient(ExtApplication.Companion.getContext(), peerEvents);
        // initResult goes to factory creation and is not reported anywhere else in this method.
        peerConnectClient.createPeerConnectionFactory(initResult);

        // Only the sample rate of this fixed format is used below.
        MicFormat micFormat = new MicFormat(44100, 256);
        mAudioSource = new DataChannelAudioSource();
        peerConnectClient.observeDataChannel(new DataChannel.Observer() {
            @Override
            public void onBufferedAmountChange(long previousAmount) {
                Log.d(TAG, "Data channel buffered amount changed");
            }

            @Override
            public void onStateChange() {
                Log.d(TAG, "Data channel state changed");
                if (peerConnectClient.isDataChannelOpened()) {
                    // Recording resumes automatically when the channel opens; a state change to
                    // closed does not pause it.
                    resume();
                }
            }

            @Override
            public void onMessage(DataChannel.Buffer buffer) {
                // Each incoming buffer goes to mAudioSource, which the recorder reads as its
                // input.
                mAudioSource.onDataChannelMessage(buffer);
            }
        });
        mRecorder = createRecorder(new PcmFormat(micFormat.sampleRate, 1), mAudioSource);
        mAudioSink = new AudioTrackSink();
        mReceiver = new Receiver(mAudioSink, mRecorder);
        mReceiver.init(new Result() {
            @Override
            public void onSuccess() {
                Log.i(TAG, "Receiver initialized!");
            }

            @Override
            public void onFail(String message) {
                // A failed Receiver setup throws instead of reaching initResult.
                throw new IllegalStateException("Cannot initialize Receiver for remote network!");
            }
        });
    }

    public void init(IEventListener<ClientEvent> eventListener, IDectoneRecorder.Listener recListener, Result initResult) {
        mEventListener = eventListener;
        mRecorderListener = recListener;
        prepareAppRtc(initResult);
    }

    public void deInit() {
        disconnect();
    }

    public void connect(RoomAddress roomAddress, Result connectResult) {
        // Requires init first. The stored callback is consumed by onConnectedToRoom.
        if (appRtcClient == null)
            throw new IllegalStateException("AppRtc is not ready to use!");
        mConnectToRoomCallback = connectResult;
        appRtcClient.connectToRoom(false, roomAddress);
    }

    public void pause() {
        // Guarded on mReceiver, so this does nothing before init or after deInit.
        if (mReceiver != null) {
            Log.d(TAG, "pause state");
            mRecorder.pauseRecorder();
            mEventListener.onNewEvent(ClientEvent.RECORD_PAUSED);
        }
    }

    public void resume() {
        if (mReceiver != null) {
            mRecorder.resumeRecorder();
            mEventListener.onNewEvent(ClientEvent.RECORD_RESUMED);
        }
    }

    /**
     * A local pause or resume goes to the transmitter too; its own come in through onRemoteCommand.
     */
    public void sendCommand(CommandMessage.Command command) {
        // No-op once deInit has cleared the signaling client.
        if (appRtcClient != null) {
            appRtcClient.sendCommand(command);
        }
    }

    public void saveRecord() {
        // No-op until init has created a recorder.
        if (mRecorder != null) {
            mRecorder.saveRecord();
        }
    }

    public void saveRecord(String recordName) {
        if (mRecorder != null) {
            mRecorder.saveRecord(recordName);
        }
    }
}
