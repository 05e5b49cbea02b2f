/*
 * Holds the player's state as one of eight sequential int codes, 0 to 7, plus the track progress;
 * unlike DecoderThread's bit flags these codes cannot be combined into masks.
 */
package com.evnovio.player;

public class MutablePlayerState {
    static final int STATE_UNINITIALIZED = 0;
    static final int STATE_IDLE = 1;
    static final int STATE_PREPARED = 2;
    static final int STATE_PLAYING = 3;
    static final int STATE_PAUSED = 4;
    static final int STATE_RELEASED = 5;
    static final int STATE_TRANSITION = 6;
    static final int STATE_EOF = 7;

    private int mCurrentState = STATE_UNINITIALIZED;
    /**
     * Only stored and returned; nothing here updates it on its own.
     */
    private long mTrackProgress;

    int getCurrentState() {
        return mCurrentState;
    }

    void setCurrentState(int currentState) {
        this.mCurrentState = currentState;
    }

    boolean isPlaying(){
        return mCurrentState == STATE_PLAYING;
    }

    boolean isPaused(){
        return mCurrentState == STATE_PAUSED;
    }

    public void setTrackProgress(long trackProgress) {
        this.mTrackProgress = trackProgress;
    }

    public long getTrackProgress() {
        return mTrackProgress;
    }
}
