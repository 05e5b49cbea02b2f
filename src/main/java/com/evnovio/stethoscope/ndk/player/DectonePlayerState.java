/*
 * Holds a player state as one of eight single-bit constants, starting uninitialized, and tells
 * whether it is playing.
 */
package com.evnovio.stethoscope.ndk.player;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class DectonePlayerState {
    public static final int STATE_UNINITIALIZED = 1 << 0;
    public static final int STATE_IDLE = 1 << 1;
    public static final int STATE_PREPARED = 1 << 2;
    public static final int STATE_PLAYING = 1 << 3;
    public static final int STATE_PAUSED = 1 << 4;
    public static final int STATE_RELEASED = 1 << 5;
    public static final int STATE_TRANSITION = 1 << 6;
    public static final int STATE_EOF = 1 << 7;

    /**
     * Public and written directly by the player's state callback, which always assigns a single
     * constant, so isPlaying tests equality rather than masking bits.
     */
    public int mCurrentState = STATE_UNINITIALIZED;

    public boolean isPlaying() {
        return mCurrentState == STATE_PLAYING;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface State {
    }

}
