/*
 * Contract for producers that push short PCM blocks with their format to a registered IListener,
 * with pause, resume and release controls.
 */
package com.evnovio.stethoscope.apprtc.audio;

public interface IAudioSource {

    boolean init(PcmFormat pcmFormat, IListener audioListener);

    void release();

    void resume();

    void pause();

    interface IListener {
        void onAudioReady(short[] data, PcmFormat format);
    }
}
