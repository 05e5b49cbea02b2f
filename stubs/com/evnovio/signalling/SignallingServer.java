// Stand-in for the room signalling server (the service the app's WebSocketRTCClient talks to) in
// this build, for runs on this machine. It listens on loopback; rooms hold two members. A member
// sends {"cmd":"join","room":ID} first and gets {"cmd":"joined","clientId":N,"peers":OTHERS}
// (or {"cmd":"full"}); the other member then gets {"cmd":"entered"}, and {"cmd":"left"} when this
// one goes. Every other message is relayed as it is to the other member of the sender's room.
// Run: java -cp <classes + Java-WebSocket + slf4j-api + gson> com.evnovio.signalling.SignallingServer [port]
// (default port: system property stethoscope.signalling.port, else 8089).
package com.evnovio.signalling;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SignallingServer extends WebSocketServer {
    private final Map<String, List<WebSocket>> mRooms = new HashMap<>();
    private int mNextClientId = 1;

    public SignallingServer(int port) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        setReuseAddr(true);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0])
                : Integer.parseInt(System.getProperty("stethoscope.signalling.port", "8089"));
        new SignallingServer(port).start();
    }

    @Override
    public void onStart() {
        System.out.println("Signalling server on " + getAddress());
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String text) {
        String room = conn.getAttachment();
        if (room != null) {
            for (WebSocket other : others(room, conn)) other.send(text);
            return;
        }
        JsonObject json = JsonParser.parseString(text).getAsJsonObject();
        if (!json.has("cmd") || !"join".equals(json.get("cmd").getAsString())) return;
        room = json.get("room").getAsString();
        List<WebSocket> members = mRooms.computeIfAbsent(room, r -> new ArrayList<>());
        if (members.size() >= 2) {
            conn.send(command("full"));
            return;
        }
        members.add(conn);
        conn.setAttachment(room);
        JsonObject joined = new JsonObject();
        joined.addProperty("cmd", "joined");
        joined.addProperty("clientId", String.valueOf(mNextClientId++));
        joined.addProperty("peers", members.size() - 1);
        conn.send(joined.toString());
        for (WebSocket other : others(room, conn)) other.send(command("entered"));
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        String room = conn.getAttachment();
        if (room == null) return;
        List<WebSocket> members = mRooms.get(room);
        members.remove(conn);
        for (WebSocket other : members) other.send(command("left"));
        if (members.isEmpty()) mRooms.remove(room);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("Signalling error: " + ex);
    }

    private List<WebSocket> others(String room, WebSocket conn) {
        List<WebSocket> others = new ArrayList<>(mRooms.get(room));
        others.remove(conn);
        return others;
    }

    private static String command(String cmd) {
        JsonObject json = new JsonObject();
        json.addProperty("cmd", cmd);
        return json.toString();
    }
}
