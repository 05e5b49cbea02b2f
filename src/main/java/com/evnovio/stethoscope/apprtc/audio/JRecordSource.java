/*
 * Records mono 16-bit PCM from the microphone with AudioRecord at the sample rate of the requested
 * format. Init builds the recorder and starts a worker thread that reads 256-sample blocks and
 * passes each full one to the listener. Resume and pause start and stop the recording, and they
 * throw IllegalStateException unless init succeeded. Release ends the worker and frees the
 * recorder.
 */
package com.evnovio.stethoscope.apprtc.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class JRecordSource implements IAudioSource {
    private AudioRecord mRecorder;
    private Thread mThread;
    private IListener mAudioListener;
    private volatile boolean isInitialized = false;

    /**
     * Only the sample rate is taken from the format; input is mono regardless of its channel
     * count. Returns true only when the recorder reports STATE_INITIALIZED.
     */
    private boolean createAudioRecorder(PcmFormat pcmFormat) {
        int sampleRateInHz = pcmFormat.sampleRate;
        int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

        int recBufSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioEncoding);


        mRecorder = new AudioRecord(
                MediaRecorder.AudioSource.MIC,
                sampleRateInHz,
                channelConfig,
                audioEncoding,
                recBufSize);

        return mRecorder.getState() == AudioRecord.STATE_INITIALIZED;
    }

    @Override
    public boolean init(PcmFormat pcmFormat, IListener callback) {
        this.mAudioListener = callback;

        isInitialized = createAudioRecorder(pcmFormat);
        // When creation fails, the recorder is released and the flag stays false, so the thread
        // below exits at once and init returns false.
        if (!isInitialized) {
            mRecorder.release();
        }

        mThread = new Thread(() -> {
            while (isInitialized) {
                // A new array is created for each block, so listeners may keep the arrays they
                // receive.
                short[] samples = new short[256];
                // Only full 256-sample reads are delivered, and shorter or negative results cause
                // a 20 ms sleep, as happens before startRecording.
                if (mRecorder.read(samples, 0, samples.length) == samples.length) {
                    // The listener gets the format object given to init, not one built from the
                    // mono recorder settings.
                    mAudioListener.onAudioReady(samples, pcmFormat);
                } else {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException interruptedException) {
                    }
                }
            }

        });

        mThread.start();
        return isInitialized;
    }

    @Override
    public void release() {
        if (isInitialized) {
            // The flag is cleared before the stop and join, so the loop ends and join can return.
            // The recorder is released only after the worker has stopped reading from it.
            isInitialized = false;
            mRecorder.stop();
            try {
                mThread.join();
            } catch (InterruptedException interruptedException) {
                interruptedException.printStackTrace();
            }
            mRecorder.release();
        }
    }

    @Override
    public void resume() {
        if (isInitialized) {
            // Samples reach the listener only after recording has started here.
            mRecorder.startRecording();
        } else {
            throw new IllegalStateException("Internally is not initialized");
        }
    }

    @Override
    public void pause() {
        if (isInitialized) {
            mRecorder.stop();
        } else {
            throw new IllegalStateException("Internally is not initialized");
        }
    }
}
