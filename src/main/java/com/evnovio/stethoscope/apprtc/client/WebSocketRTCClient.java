/*
 * Joins a room by sending a join command once the socket opens, then turns the server's commands
 * and the relayed Envelope messages into SignalingEvents calls. Socket callbacks run on the
 * socket's own thread, so messages are posted to the main handler and parsed there. Close and
 * error set mIsClosed first, so that a single channel-ending event goes out. Outgoing offers,
 * answers, candidates, removals and commands are all wrapped with the room id, and they are logged
 * and dropped when the socket is not open. The ICE server list given on joining is built from the
 * room address's STUN and TURN entries.
 */
package com.evnovio.stethoscope.apprtc.client;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evnovio.stethoscope.apprtc.singnaling.CommandMessage;
import com.evnovio.stethoscope.apprtc.singnaling.Envelope;
import com.evnovio.stethoscope.apprtc.singnaling.IceMessage;
import com.evnovio.stethoscope.apprtc.singnaling.Message;
import com.evnovio.stethoscope.apprtc.singnaling.SdpMessage;
import com.evnovio.stethoscope.apprtc.util.RoomAddress;
import com.evnovio.stethoscope.apprtc.util.TurnData;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * AppRTCClient over a WebSocket to the room's signalling server. Messages for the other member
 * are Envelope JSON, which the server relays; the server's own messages carry a "cmd":
 * "join" (sent, with "room"), "joined" (with "clientId" and "peers", the count of others there),
 * "entered", "left" and "full". Events are delivered on the main thread; only the sender (the
 * initiator) is told that someone is in the room, as it makes the offer.
 */
public class WebSocketRTCClient implements AppRTCClient {
    private static final String TAG = WebSocketRTCClient.class.getSimpleName();

    /**
     * Every call on it comes from onServerMessage or from a post, so it runs on the main thread.
     */
    private final SignalingEvents mEvents;
    /**
     * Main-thread handler, used to move socket callbacks off the socket's thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Gson mGson = new Gson();
    /**
     * Replaced on each connectToRoom and set to null by disconnectFromRoom.
     */
    private WebSocketClient mSocket;
    /**
     * Kept for the room id in outgoing envelopes, and for the URL and ICE servers given on
     * joining.
     */
    private RoomAddress mRoomAddress;
    /**
     * Decides whether this side is told about other members entering.
     */
    private boolean mIsSender;
    // Set once the channel has ended (by us or reported), so it is reported only once.
    private volatile boolean mIsClosed;

    public WebSocketRTCClient(SignalingEvents events) {
        mEvents = events;
    }

    @Override
    public void connectToRoom(boolean isSender, RoomAddress roomAddress) {
        mIsSender = isSender;
        mRoomAddress = roomAddress;
        // Cleared so that a new connection can report its own end.
        mIsClosed = false;
        mSocket = new WebSocketClient(URI.create(roomAddress.wsUrl)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                JsonObject join = new JsonObject();
                join.addProperty("cmd", "join");
                join.addProperty("room", roomAddress.roomId);
                // This send is the socket's own method, not the Envelope helper below, so the join
                // command reaches the server unwrapped.
                send(join.toString());
            }

            @Override
            public void onMessage(String text) {
                // Runs on the socket thread; parsing moves to the main thread, so events arrive
                // there in order.
                mHandler.post(() -> onServerMessage(text));
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // Skipped after disconnectFromRoom or an earlier error, so the app gets one ending
                // event.
                if (!mIsClosed) {
                    mIsClosed = true;
                    mHandler.post(mEvents::onChannelClose);
                }
            }

            @Override
            public void onError(Exception ex) {
                if (!mIsClosed) {
                    mIsClosed = true;
                    mHandler.post(() -> mEvents.onChannelError("WebSocket error: " + ex));
                }
            }
        };
        // connect returns at once; onOpen sends the join when the handshake completes.
        mSocket.connect();
    }

    @Override
    public void sendOfferSdp(SessionDescription sdp) {
        send(Message.Type.SessionDescription, new SdpMessage(sdp));
    }

    @Override
    public void sendAnswerSdp(SessionDescription sdp) {
        send(Message.Type.SessionDescription, new SdpMessage(sdp));
    }

    @Override
    public void sendLocalIceCandidate(IceCandidate candidate) {
        send(Message.Type.IceCandidate, new IceMessage(candidate));
    }

    @Override
    public void sendLocalIceCandidateRemovals(IceCandidate[] candidates) {
        // Each candidate is wrapped as a single one would be, and the array goes out as one
        // IceRemove message.
        IceMessage[] messages = new IceMessage[candidates.length];
        for (int i = 0; i < candidates.length; i++) {
            messages[i] = new IceMessage(candidates[i]);
        }
        send(Message.Type.IceRemove, messages);
    }

    @Override
    public void disconnectFromRoom() {
        // Set before closing, so the onClose that our own close triggers reports nothing and
        // queued server messages are dropped.
        mIsClosed = true;
        if (mSocket != null) {
            mSocket.close();
            // Later sends find no socket and are logged and dropped.
            mSocket = null;
        }
    }

    @Override
    public void sendCommand(CommandMessage.Command command) {
        send(Message.Type.Command, new CommandMessage(command));
    }

    private <T> void send(Message.Type type, T payload) {
        // Read once into a local, so the check and the send use the same socket.
        WebSocketClient socket = mSocket;
        if (socket == null || !socket.isOpen()) {
            Log.e(TAG, "Signalling channel is not open, " + type + " is lost");
            return;
        }
        // The Envelope carries the room id and a Message of type and payload, serialised by Gson;
        // onServerMessage reads the same shape back under "msg".
        socket.send(mGson.toJson(new Envelope<>(mRoomAddress.roomId, new Message<>(type, payload))));
    }

    private void onServerMessage(String text) {
        // A message posted before disconnectFromRoom or an error can still run afterwards; it is
        // ignored.
        if (mIsClosed) {
            return;
        }
        JsonObject json = JsonParser.parseString(text).getAsJsonObject();
        // Server messages carry a cmd; anything else is treated as a relayed envelope.
        if (json.has("cmd")) {
            switch (json.get("cmd").getAsString()) {
                case "joined":
                    // Built with the ICE servers from the room address, the server's clientId, the
                    // socket URL and whether this side is the sender.
                    mEvents.onConnectedToRoom(new SignalingParameters(iceServers(),
                            json.get("clientId").getAsString(), mRoomAddress.wsUrl, null, null, mIsSender));
                    // Example: a sender that joins with peers 1 learns at once that a member is
                    // waiting; with peers 0 it waits for "entered".
                    if (mIsSender && json.get("peers").getAsInt() > 0) {
                        mEvents.someoneEnterToRoom();
                    }
                    break;
                case "entered":
                    // Receivers are not told of arrivals.
                    if (mIsSender) {
                        mEvents.someoneEnterToRoom();
                    }
                    break;
                case "left":
                    // Another member leaving is reported the same way as the channel closing.
                    mEvents.onChannelClose();
                    break;
                case "full":
                    // Reported as an error; this code leaves the socket open.
                    mEvents.onChannelError("Room " + mRoomAddress.roomId + " is full");
                    break;
            }
            // Any other cmd value matches no case and is ignored.
            return;
        }
        // Relayed envelopes hold the message under "msg", with a type and a payload.
        JsonObject msg = json.getAsJsonObject("msg");
        JsonElement payload = msg.get("payload");
        // The type string must name a Message.Type constant; Enum.valueOf throws for any other
        // name.
        switch (Message.Type.valueOf(msg.get("type").getAsString())) {
            case SessionDescription:
                mEvents.onRemoteDescription(mGson.fromJson(payload, SdpMessage.class).sessionDescription());
                break;
            case IceCandidate:
                mEvents.onRemoteIceCandidate(mGson.fromJson(payload, IceMessage.class).iceCandidate());
                break;
            case IceRemove:
                // The removal payload is an array, read in one go and turned into candidates in
                // the same order.
                IceMessage[] messages = mGson.fromJson(payload, IceMessage[].class);
                IceCandidate[] candidates = new IceCandidate[messages.length];
                for (int i = 0; i < messages.length; i++) {
                    candidates[i] = messages[i].iceCandidate();
                }
                mEvents.onRemoteIceCandidatesRemoved(candidates);
                break;
            case Command:
                mEvents.onRemoteCommand(mGson.fromJson(payload, CommandMessage.class).command);
                break;
        }
    }

    /**
     * STUN entries come first, then TURN entries with their credentials, each in the room
     * address's order.
     */
    private List<PeerConnection.IceServer> iceServers() {
        List<PeerConnection.IceServer> servers = new ArrayList<>();
        for (String stun : mRoomAddress.stuns) {
            servers.add(PeerConnection.IceServer.builder(stun).createIceServer());
        }
        for (TurnData turn : mRoomAddress.turns) {
            servers.add(PeerConnection.IceServer.builder(turn.url)
                    .setUsername(turn.username)
                    .setPassword(turn.password)
                    .createIceServer());
        }
        return servers;
    }
}
