package com.evnovio.stethoscope.apprtc.client;

import com.evnovio.stethoscope.apprtc.singnaling.CommandMessage;
import com.evnovio.stethoscope.apprtc.util.RoomAddress;

import java.util.List;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * AppRTCClient is the interface representing a AppRTC client.
 */
public interface AppRTCClient {

    /**
     * Connect to an AppRTC room.
     */
    void connectToRoom(boolean isSender, RoomAddress roomAddress);

    /**
     * Send offer SDP to the other participant.
     */
    void sendOfferSdp(final SessionDescription sdp);

    /**
     * Send answer SDP to the other participant.
     */
    void sendAnswerSdp(final SessionDescription sdp);

    /**
     * Send Ice candidate to the other participant.
     */
    void sendLocalIceCandidate(final IceCandidate candidate);

    /**
     * Send removed ICE candidates to the other participant.
     */
    void sendLocalIceCandidateRemovals(final IceCandidate[] candidates);

    /**
     * Disconnect from room.
     */
    void disconnectFromRoom();

    /**
     * Sends an application command to the other participant; incoming ones arrive through
     * SignalingEvents.onRemoteCommand.
     */
    void sendCommand(CommandMessage.Command command);

    /**
     * Struct holding the signaling parameters of an AppRTC room.
     */
    class SignalingParameters {
        /**
         * The lists are kept exactly as passed to the constructor.
         */
        public final List<PeerConnection.IceServer> iceServers;
        public final boolean initiator;
        public final String clientId;
        public final String wssUrl;
        public final SessionDescription offerSdp;
        public final List<IceCandidate> iceCandidates;

        /**
         * Argument order differs from field order: initiator comes last, after the candidate list.
         */
        public SignalingParameters(List<PeerConnection.IceServer> iceServers, String clientId,
                                   String wssUrl, SessionDescription offerSdp, List<IceCandidate> iceCandidates,
                                   boolean initiator) {
            this.iceServers = iceServers;
            this.clientId = clientId;
            this.initiator = initiator;
            this.wssUrl = wssUrl;
            this.offerSdp = offerSdp;
            this.iceCandidates = iceCandidates;
        }
    }

    /**
     * Callback interface for messages delivered on signaling channel.
     */
    interface SignalingEvents {
        /**
         * Callback fired once the room's signaling parameters
         * SignalingParameters are extracted.
         */
        void onConnectedToRoom(final SignalingParameters params);

        /**
         * Callback fired once remote SDP is received.
         */
        void onRemoteDescription(final SessionDescription sdp);

        /**
         * Callback fired once remote Ice candidate is received.
         */
        void onRemoteIceCandidate(final IceCandidate candidate);

        /**
         * Callback fired once remote Ice candidate removals are received.
         */
        void onRemoteIceCandidatesRemoved(final IceCandidate[] candidates);

        /**
         * Callback fired once channel error happened.
         */
        void onChannelError(final String description);

        /**
         * Callback fired once the signaling channel is closed.
         */
        void onChannelClose();

        void onRemoteCommand(CommandMessage.Command command);

        /**
         * Callback fired once another participant enters the room.
         */
        void someoneEnterToRoom();
    }
}
