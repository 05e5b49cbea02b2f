/*
 * Pipes a MicRecorder's buffers into an IAudioSink. init registers the forwarding listener, play
 * and stop resume and pause the recorder, and release frees it.
 */
package com.evnovio.stethoscope.micnsd;

import com.evnovio.stethoscope.apprtc.audio.IAudioSink;
import com.evnovio.stethoscope.apprtc.audio.MicRecorder;
import com.evnovio.stethoscope.micnsd.interfaces.ITransmitter;
import com.evnovio.stethoscope.micnsd.interfaces.Result;

class Transmitter implements ITransmitter {
    private static final String TAG = Transmitter.class.getSimpleName();
    private MicRecorder mRecorder;
    private IAudioSink mSink;

    public Transmitter(IAudioSink sink, MicRecorder recorder) {
        this.mRecorder = recorder;
        this.mSink = sink;
    }

    @Override
    public void init(Result initResult) {
        // When the recorder fails to initialize, no listener is registered and onFail is reported.
        // A null initResult leaves both outcomes silent.
        if (mRecorder.init()) {
            mRecorder.listen((buffer, format) -> {
                // The sink is set up lazily from the first buffer's format, because the format is
                // known only once audio arrives.
                if (!mSink.isInitialized())
                    mSink.init(format);
                mSink.write(buffer);
            });
            if (initResult != null)
                initResult.onSuccess();
        } else {
            if (initResult != null)
                initResult.onFail("Unable initialize transmitter.");
        }

    }

    @Override
    public boolean release() {
        mRecorder.release();
        return true;
    }

    @Override
    public boolean play() {
        return mRecorder.resumeRecorder();
    }

    @Override
    public boolean stop() {
        return mRecorder.pauseRecorder();
    }
}
