/*
 * Contract for a player of MicRecord sources: init with a source, then play, pause, seek and
 * release, while a registered EventListener receives state codes, progress and errors.
 */
package com.evnovio.stethoscope.ndk.player;

import com.evnovio.stethoscope.ndk.recorder.MicRecord;

public interface IDectonePlayer {

    void setEventListener(EventListener eventListener);
    void removeEventListener(EventListener eventListener);

    void init(MicRecord source);

    void play();
    void pause();
    void seekTo(long position);
    void release();
    boolean isPlaying();
    DectonePlayerState getState();

    MicRecord getCurrentSource();

    interface EventListener
    {
        /**
         * newState carries one of the DectonePlayerState bit constants.
         */
        void onStateChanged(@DectonePlayerState.State int newState);
        void onProgressChanged(long progressValue);
        void onError(DectonePlayerException e);
    }
}
