/*
 * Contract for consumers of short PCM blocks: init with a format, write blocks, then release.
 */
package com.evnovio.stethoscope.apprtc.audio;

public interface IAudioSink {

    void write(short[] pcmAudio);

    boolean init(PcmFormat format);

    void release();

    boolean isInitialized();
}
