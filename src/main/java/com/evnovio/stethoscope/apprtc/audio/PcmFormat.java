/*
 * An immutable audio format that accepts only mono or stereo at 44.1 kHz or 48 kHz. Equality and
 * hash both use both fields, so equal formats can serve as set members or map keys.
 */
package com.evnovio.stethoscope.apprtc.audio;

import java.util.Objects;

public class PcmFormat{

    public final int sampleRate;
    public final int channels;

    public PcmFormat(int sampleRate, int channels) {

        // Validation throws before any field is set, so every instance holds an allowed pair.
        if (channels != 1 && channels != 2)
            throw new IllegalArgumentException("Invalid channels " + channels);

        if (sampleRate != 44_100 && sampleRate != 48_000)
            throw new IllegalArgumentException("Invalid sampleRate " + sampleRate);

        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    @Override
    public boolean equals(Object obj) {

        if(this == obj) return true;

        if(!(obj instanceof PcmFormat)) return false;

        PcmFormat rhs = (PcmFormat) obj;

        return sampleRate == rhs.sampleRate && channels == rhs.channels;
    }

    @Override
    public int hashCode() {
        return Objects.hash(sampleRate, channels);
    }
}
