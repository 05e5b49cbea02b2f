package com.evnovio.player;

import com.evnovio.player.audioprocessors.ISoundProcessor;
import com.evnovio.player.exceptions.PlayerException;

/**
 * Playback API. Calls in a wrong state are reported through EventListener.onError, except
 * getLength, which throws.
 */
public interface IPlayer {

    ISoundProcessor getSoundProcessor();

    void setDataSource(String path);

    void setDataSource(FdTrack fdTrack);

    void resume();

    void pause();

    /**
     * The track duration in microseconds, or 0 when the track does not state one.
     */
    long getLength();

    /**
     * Position in milliseconds.
     */
    void seekTo(long position);

    PlayerState getState();

    /**
     * Called on the looper thread of the player's event handler.
     */
    interface EventListener {
        void onStateChanged(PlayerState state);

        /**
         * The decoder timestamp of the chunk just played, in microseconds.
         */
        void onProgressChanged(long position);

        void onError(PlayerException e);
    }
}
