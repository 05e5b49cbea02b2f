package com.evnovio.stethoscope.micnsd;

import java.util.Objects;

/**
 * A UDP destination, sent as JSON from a receiver to the transmitter. Two addresses with the same
 * ip and port are equal, so a set holds each destination once.
 */
public class SocketAddress {
    public final String ip;
    public final int port;

    public SocketAddress(int port, String ip) {
        this.port = port;
        this.ip = ip;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SocketAddress that = (SocketAddress) o;
        return port == that.port && Objects.equals(ip, that.ip);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ip, port);
    }

    @Override
    public String toString() {
        return "SocketAddress{" +
                "ip='" + ip + '\'' +
                ", port=" + port +
                '}';
    }
}
