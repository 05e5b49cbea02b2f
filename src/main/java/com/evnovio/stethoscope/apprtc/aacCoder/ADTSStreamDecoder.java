/*
 * Decodes a stream of ADTS-framed AAC chunks into 16-bit PCM with an asynchronous MediaCodec. A
 * single-thread executor appends each chunk given to decode(), in call order, to a queue guarded
 * by a lock. The codec's input callback waits on the lock's condition until the queue has data,
 * packs whole chunks into the input buffer and stamps them with the time since start. The output
 * callback copies each output buffer into a new short array and passes it to the listener with the
 * current PCM format. START and STOP messages bring the codec up and down, and release() must wake
 * a waiting input callback before STOP can run.
 */
package com.evnovio.stethoscope.apprtc.aacCoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import androidx.annotation.NonNull;

import com.evnovio.stethoscope.apprtc.audio.PcmFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs its own looper thread. The codec is created and released on that thread, and its input and
 * output callbacks run on it too, since setCallback is given no handler.
 */
public class ADTSStreamDecoder extends HandlerThread {
    private static final String TAG = ADTSStreamDecoder.class.getSimpleName();

    /**
     * Set only after the codec starts; until then, and after STOP, decode() drops its input.
     */
    private boolean mIsStarted;
    private boolean mIsEndOfStream = false;
    /** Set by release under mLock, so an input callback waiting for data returns. */
    private boolean mIsReleased = false;

    /**
     * Guarded by mLock: the executor thread adds to it and the handler thread drains it.
     */
    private final Queue<byte[]> mQueue;
    private MediaCodec mDecoder;
    private ReentrantLock mLock;
    private Condition mCondition;
    /**
     * A single thread keeps chunks in the order decode() was called.
     */
    private ExecutorService mExecutor;
    private Handler mHandler;
    /**
     * Base time, in nanoseconds, from which input timestamps are measured.
     */
    private long mStart;

    private final AACFormat mAacFormat;
    private final IListener mListener;
    /**
     * Reported with each decoded buffer; null until the first output buffer or format change.
     */
    private PcmFormat mFormat;

    public ADTSStreamDecoder(@NonNull IListener listener, @NonNull AACFormat aacFormat) {
        super(TAG);
        mQueue = new ArrayDeque<>();
        mLock = new ReentrantLock();
        mCondition = mLock.newCondition();
        mExecutor = Executors.newSingleThreadExecutor();
        mListener = listener;
        mAacFormat = aacFormat;
        // Starting the thread here posts START as soon as the looper is ready, with no separate
        // call.
        start();
    }

    @Override
    protected void onLooperPrepared() {
        mHandler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == START) {
                    reset();
                    createCodec();
                } else if (msg.what == STOP) {
                    releaseMedia();
                    quitSafely();
                }
            }
        };
        // Sent before the loop starts, so START is handled before any STOP that release() posts.
        mHandler.sendEmptyMessage(START);
    }

    //-----------------------------------------------
    // Public api
    //----------------------------------------------

    public void decode(byte[] aacArr) {
        // The array is queued without copying, so the caller must leave it unchanged until the
        // codec has taken it.
        if (mDecoder != null && mIsStarted)
            mExecutor.execute(() -> {
                mLock.lock();
                mQueue.add(aacArr);
                mCondition.signalAll();
                mLock.unlock();
            });
    }

    public void release() {
        // An input callback waiting for data holds the handler thread, so it is woken first.
        mLock.lock();
        mIsReleased = true;
        mCondition.signalAll();
        mLock.unlock();
        // The codec is released on the handler thread. quitSafely then lets messages already
        // queued run first. getLooper waits for the looper, and the post runs after
        // onLooperPrepared has created mHandler. Once the thread has quit, there is no looper.
        Looper looper = getLooper();
        if (looper != null) {
            new Handler(looper).post(() -> mHandler.sendEmptyMessage(STOP));
        }
    }

    //------------------------------------
    // Internal
    //------------------------------------

    private synchronized void reset() {
        // Drops any chunks left from before a restart.
        mQueue.clear();
        mStart = System.nanoTime();
    }

    private void createCodec() {
        // The priority is raised on the handler thread, where the codec callbacks also run.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        mStart = System.nanoTime();
        try {
            Log.i(TAG, "Create decoder with " + mAacFormat);
            mDecoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, mAacFormat.channels);
            format.setInteger(MediaFormat.KEY_SAMPLE_RATE, mAacFormat.sampleRate);
            format.setInteger(MediaFormat.KEY_BIT_RATE, mAacFormat.bitRate);
            format.setInteger(MediaFormat.KEY_IS_ADTS, 1);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, mAacFormat.profile);

            // Fixed AudioSpecificConfig
            format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{18, 18}));


            // Setting the callback before configure puts the codec in asynchronous mode, driven by
            // these methods.
            mDecoder.setCallback(new MediaCodec.Callback() {
                @Override
                public void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {
                    try {
                        mLock.lock();
                        // Blocks the handler thread until decode() has queued data or
                        // release() is called.
                        while (mQueue.isEmpty()) {
                            if (mIsReleased) {
                                // Returns without queuing this input index, so the codec gets no
                                // further input from it.
                                return;
                            }
                            mCondition.await();
                        }
                        ByteBuffer buffer = codec.getInputBuffer(index);
                        if (buffer != null) {
                            buffer.clear();
                            byte[] aacArr;
                            // Only whole chunks that fit the remaining space are packed. A chunk
                            // that does not fit stays at the head of the queue for the next input
                            // buffer.
                            while ((aacArr = mQueue.peek()) != null && aacArr.length <= buffer.remaining()) {
                                buffer.put(mQueue.remove());
                            }
                            mCondition.signalAll();
                            // When set, the buffer is queued empty with the end-of-stream flag and
                            // pending chunks are dropped.
                            if (mIsEndOfStream) {
                                codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                mQueue.clear();
                            } else {
                                // Microseconds since mStart: 2,500,000 ns elapsed gives a pts of
                                // 2500.
                                long pts = (System.nanoTime() - mStart) / 1000L;
                                // The size is the number of bytes written, taken from the buffer's
                                // position.
                                codec.queueInputBuffer(index, 0, buffer.position(), pts, 0);
                            }
                        }
                    } catch (InterruptedException ignore) {

                    } finally {
                        mLock.unlock();
                    }
                }

                @Override
                public void onOutputBufferAvailable(@NonNull MediaCodec codec, int index, @NonNull MediaCodec.BufferInfo info) {
                    // Only flags exactly equal to end-of-stream take this path; a buffer that
                    // carries other flags as well goes on to be decoded.
                    if (info.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                        mListener.onEndOfStream();
                        return;
                    }

                    ByteBuffer buffer = codec.getOutputBuffer(index);
                    if (buffer != null) {
                        ShortBuffer arrShort = buffer.asShortBuffer();
                        // The short view's limit is half the remaining bytes, so 4096 bytes give
                        // 2048 samples.
                        short[] decodedArr = new short[arrShort.limit()];
                        arrShort.get(decodedArr, 0, decodedArr.length);

                        if (mFormat == null) {
                            // Here format is the one built for configure, so the first PCM format
                            // comes from the configured channels and sample rate.
                            updateFormat(format);
                        }
                        mListener.onDecoded(decodedArr, mFormat);
                        // The samples have been copied out, so the buffer is given back to the
                        // codec once the listener returns.
                        codec.releaseOutputBuffer(index, false);
                    }
                }

                @Override
                public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
                    // Codec errors are only logged, and the listener is not told.
                    Log.e(TAG, "wtf, " + e.getDiagnosticInfo() +
                            " msg: " + e.getMessage() +
                            " isRecoverable = " + e.isRecoverable() +
                            " isTransient = " + e.isTransient());
                }

                @Override
                public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {
                    Log.e(TAG, "onOutputFormatChanged, format: " + format);
                    updateFormat(format);
                }
            });
            // No surface, no crypto and flags 0, which configures the codec as a decoder.
            mDecoder.configure(format, null, null, 0);
            Log.d(TAG, "Decoder configured!");
            mDecoder.start();
            // If createDecoderByType throws IOException, the codec stays null and mIsStarted stays
            // false, so decode() keeps dropping input.
            mIsStarted = true;
            Log.d(TAG, "Decoder started!");
        } catch (IOException e) {
            Log.e(TAG, "Cannot start decoder, with cause: " + e.getMessage());
        }
    }

    private void updateFormat(@NonNull MediaFormat format) {
        int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        mFormat = new PcmFormat(sampleRate, channels);
    }

    private synchronized void releaseMedia() {
        // Runs on the handler thread for STOP. Clearing mIsStarted and nulling the codec make
        // decode() drop later chunks, and the signal wakes any thread waiting on the condition.
        mLock.lock();
        mIsEndOfStream = false;
        if (mDecoder != null) {
            mDecoder.stop();
            mDecoder.release();
            mDecoder = null;
        }
        mStart = 0L;
        mIsStarted = false;
        mCondition.signalAll();
        mLock.unlock();
    }

    //-----------------------------------------
    // Listeners
    //----------------------------------------

    public interface IListener {

        /**
         * Called on the handler thread with a new array for each output buffer.
         */
        void onDecoded(short[] data, PcmFormat format);

        /**
         * Called when an output buffer's flags are exactly end-of-stream.
         */
        void onEndOfStream();

    }

    // Command messages
    private static final int START = 1;
    private static final int STOP = 2;
}
