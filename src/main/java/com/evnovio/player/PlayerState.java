/*
 * Immutable snapshot of a MutablePlayerState taken at construction, together with the integer
 * codes Player uses for its states.
 */
package com.evnovio.player;

import androidx.annotation.NonNull;

public class PlayerState {
    public static final int STATE_UNINITIALIZED = 0x00;
    public static final int STATE_IDLE = 0x01;
    public static final int STATE_PREPARED = 0x02;
    public static final int STATE_PLAYING = 0x03;
    public static final int STATE_PAUSED = 0x04;
    public static final int STATE_RELEASED = 0x05;
    /**
     * Marks a command that has been forwarded but whose outcome the decoder has not yet reported.
     */
    public static final int STATE_TRANSITION = 0x06;
    public static final int STATE_EOF = 0x07;

    private boolean isPlaying;
    private boolean isPaused;

    private long mTrackProgress;
    private int mCurrentState;

    public PlayerState(@NonNull MutablePlayerState state) {
        isPlaying = state.isPlaying();
        isPaused = state.isPaused();
        mTrackProgress = state.getTrackProgress();
        mCurrentState = state.getCurrentState();
    }

    /**
     * Returns the same value as getCurrentState().
     */
    public int getIntState() {
        return mCurrentState;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public boolean isPaused() {
        return isPaused;
    }

    public long getTrackProgress() {
        return mTrackProgress;
    }

    public int getCurrentState() {
        return mCurrentState;
    }

}
