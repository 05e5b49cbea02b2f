/*
 * Immutable record of one byte amplitude and a long timestamp, both set once by the constructor;
 * toString prints both fields.
 */
package com.evnovio.stethoscope.models;

public class Progress {
    public final byte amplitude;
    public final long timestamp;

    public Progress(byte amplitude, long timestamp) {
        this.amplitude = amplitude;
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "Progress{" +
                "amplitude=" + amplitude +
                ", timestamp=" + timestamp +
                '}';
    }
}
