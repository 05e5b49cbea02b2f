/*
 * Takes binary DataChannel messages that each start with an ADTS header and decodes them with a
 * decoder built from the first header. The decoded PCM is stored in a ring buffer, and a worker
 * thread takes it out in 256-sample blocks for the listener. The worker starts in the constructor
 * and runs while isResumed is set. Pause and release clear that flag, which stops both the worker
 * and message handling.
 */
package com.evnovio.stethoscope.apprtc.audio;

import android.util.Log;

import com.evnovio.stethoscope.apprtc.aacCoder.AACFormat;
import com.evnovio.stethoscope.apprtc.aacCoder.ADTSStreamDecoder;
import com.evnovio.stethoscope.apprtc.aacCoder.header.AdtsHeader;
import com.evnovio.stethoscope.apprtc.aacCoder.ringbuf.ShortsRingBuffer;

import java.nio.ByteBuffer;

import org.webrtc.DataChannel;

/**
 * Take aac ADTS from DataChannel, decode to pcm audio
 */
public class DataChannelAudioSource implements IAudioSource {
    private static final int FRAMES = 256;
    private static final int SEC = 48000;
    private static final String TAG = DataChannelAudioSource.class.getSimpleName();
    private IListener mAudioListener;
    private ADTSStreamDecoder mDecoder;
    private PcmFormat mPcmFormat;
    private Thread mWorker;
    /**
     * Holds up to 51072 samples, and ShortsRingBuffer writes nothing when a whole decoded chunk
     * does not fit, so such a chunk is dropped.
     */
    private ShortsRingBuffer mAligner = new ShortsRingBuffer(51072);
    private volatile boolean isResumed;
    /**
     * One array is reused for every block given to the listener, so the next read overwrites it; a
     * listener that keeps the data must copy it before returning.
     */
    private short[] mFrames = new short[FRAMES];
    private AdtsHeader mFirstHeader;
    /**
     * Parses the header from the start of the array, which ByteBuffer.wrap uses directly without
     * copying.
     */
    private static AdtsHeader peekHeader(byte[] adtsBuffer) {
        return AdtsHeader.read(ByteBuffer.wrap(adtsBuffer));
    }

    /**
     * The worker starts here, before init has supplied a listener.
     */
    public DataChannelAudioSource() {
        resume();
    }

    @Override
    public boolean init(PcmFormat format, IListener audioListener) {
        // Only the listener is stored, and the requested format is not used; the PCM format comes
        // from the decoder.
        this.mAudioListener = audioListener;
        return true;
    }

    @Override
    public void release() {
        // Clearing the flag stops the worker loop and incoming messages, also when no ADTS
        // message has arrived yet and there is no decoder to release.
        isResumed = false;
        // The field is read once, so the null check and the call see the same decoder.
        ADTSStreamDecoder decoder = mDecoder;
        if (decoder != null) {
            decoder.release();
        }
    }

    @Override
    public void resume() {
        // A new worker thread is started only when the flag was clear, so calling resume while
        // already resumed starts nothing.
        if (!isResumed) {
            isResumed = true;
            startWorker();
        }
    }

    @Override
    public void pause() {
        // Samples already in the ring buffer stay there until the worker runs again.
        isResumed = false;
    }

    public void onDataChannelMessage(DataChannel.Buffer buffer) {
        if (!isResumed) {
            return;
        }

        // Text messages are ignored.
        if (buffer.binary) {
            byte[] data = new byte[buffer.data.limit()];
            buffer.data.get(data);
            // Each message must begin with an ADTS header at offset 0, or it is logged and
            // dropped.
            if (AdtsHeader.isHead(data, 0)) {
                // The decoder is configured from the first received header
                if (mFirstHeader == null) {
                    // Later messages reuse this decoder even if their headers give a different
                    // format.
                    mFirstHeader = peekHeader(data);
                    mDecoder = createDecoder(mFirstHeader);
                }
                mDecoder.decode(data);
            } else {
                Log.e(TAG, "Buffer from DataChannel is not adts");
            }
        }
    }

    private ADTSStreamDecoder createDecoder(AdtsHeader header) {
        // The decoder format copies the header's object type, sample rate and channel
        // configuration, with 320_000 as a fixed last value.
        AACFormat fmt = new AACFormat(header.getObjectType(), header.getSampleRate(), header.getChanConfig(), 320_000);
        return new ADTSStreamDecoder(new ADTSStreamDecoder.IListener() {
            @Override
            public void onDecoded(short[] samples, PcmFormat format) {
                // Decoded samples are dropped until init has set a listener.
                if (mAudioListener != null) {
                    // The most recent format is kept and passed with every block that the worker
                    // delivers.
                    mPcmFormat = format;
                    mAligner.write(samples, samples.length);
                }
            }

            @Override
            public void onEndOfStream() {
                release();
            }
        }, fmt);
    }

    private void startWorker() {
        // Example: with 600 samples stored, two blocks of 256 are delivered, leaving 88 buffered
        // until more arrive.
        mWorker = new Thread(() -> {
            while (isResumed) {
                // More than FRAMES samples must be stored, so up to FRAMES stay buffered until
                // more arrive.
                while (mAligner.size() > FRAMES && isResumed) {
                    int readCount = mAligner.read(mFrames, FRAMES);
                    if (readCount != 0) {
                        // The listener is called on this worker thread, not on the thread that
                        // delivered the message.
                        mAudioListener.onAudioReady(mFrames, mPcmFormat);
                    } else {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        mWorker.start();
    }
}
