/*
 * Feeds sample blocks from a MicRecorder through a DatagramDectoneProcessor into an audio sink.
 * init registers a listener that rebuilds the processor and sink on the first block and whenever
 * the block's format changes, then writes each processed stereo block to the sink. release frees
 * the recorder and sink and resets the processor.
 */
package com.evnovio.stethoscope.micnsd;

import com.evnovio.stethoscope.apprtc.audio.IAudioSink;
import com.evnovio.stethoscope.apprtc.audio.MicRecorder;
import com.evnovio.stethoscope.apprtc.audio.PcmFormat;
import com.evnovio.stethoscope.micnsd.interfaces.IReceiver;
import com.evnovio.stethoscope.micnsd.interfaces.Result;

class Receiver implements IReceiver {
    private DatagramDectoneProcessor mProcessor;
    private PcmFormat mFormat;
    private IAudioSink mAudioSink;
    private MicRecorder mRecorder;

    public Receiver(IAudioSink audioSink, MicRecorder recorder) {
        mAudioSink = audioSink;
        mRecorder = recorder;
    }

    @Override
    public synchronized void init(Result callback) {
        // If the recorder fails to initialise, no listener is registered and the callback, if one
        // is given, gets onFail.
        if(mRecorder.init()) {

            mRecorder.listen((samples, format) -> {
                // Formats are compared by reference, so a new PcmFormat object with the same
                // values still triggers a rebuild.
                if(mProcessor == null || format != mFormat)
                    createAudioSystem(format);

                mAudioSink.write(mProcessor.process(samples));
            });

            if(callback != null)
                callback.onSuccess();
        } else {
            if(callback != null)
                callback.onFail("Unable initialize Receiver.");
        }
    }

    @Override
    public synchronized void release() {
        if(mRecorder != null)
            mRecorder.release();

        if(mAudioSink != null)
            mAudioSink.release();

        if(mProcessor != null)
            mProcessor.reset();
    }

    private void createAudioSystem(PcmFormat format) {

        this.mFormat = format;
        if(mProcessor != null) {
            // The old processor is switched to pass-through before it is dropped.
            mProcessor.setActive(false);
            mProcessor = null;
        }

        mAudioSink.release();
        mProcessor = new DatagramDectoneProcessor();

        // The sink is set up with the processor's stereo output format, and only when it reports
        // that it is not yet initialised.
        if(!mAudioSink.isInitialized())
            mAudioSink.init(mProcessor.configure(format));
    }
}
