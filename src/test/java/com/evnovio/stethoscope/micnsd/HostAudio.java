package com.evnovio.stethoscope.micnsd;

import android.media.AudioSystem;
import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The phone's audio hardware as the tests' host gives it, beyond Robolectric's own stand-ins: the
 * primary output rate AudioManager reports, and headphones that keep count of what is played.
 */
public class HostAudio {

    @Implements(AudioSystem.class)
    public static class OutputRate extends ShadowAudioSystem {
        @Implementation
        protected static int getPrimaryOutputSamplingRate() {
            return 44100;
        }
    }

    @Implements(AudioTrack.class)
    public static class Headphones extends ShadowAudioTrack {
        public static final AtomicLong played = new AtomicLong();
        public static volatile int peak;

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            int max = 0;
            for (int i = offset; i < offset + size; i++) max = Math.max(max, Math.abs(data[i]));
            peak = Math.max(peak, max);
            played.addAndGet(size);
            return size;
        }
    }
}
