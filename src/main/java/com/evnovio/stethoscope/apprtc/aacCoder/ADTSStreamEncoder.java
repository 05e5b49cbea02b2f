/*
 * PCM chunks and codec input-buffer indices arrive independently, so both wait in queues until
 * feed can pair them. Each pairing copies as many whole chunks as fit into one input buffer and
 * stamps it with the microseconds since the codec was created. The output callback wraps every
 * encoded payload in a newly written ADTS header and passes it to the listener. setEndOfStream
 * lets the queue drain before an empty end-of-stream buffer is queued, and release tears the codec
 * down and stops the thread after work already posted.
 */
package com.evnovio.stethoscope.apprtc.aacCoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import androidx.annotation.NonNull;

import com.evnovio.stethoscope.apprtc.aacCoder.header.AdtsHeader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Encodes 16-bit PCM to AAC and hands out each frame with its ADTS header, one frame per
 * onEncoded call. Runs its own looper thread: the public calls post to it and the codec's
 * callbacks run on it, so the queues need no lock.
 */
public class ADTSStreamEncoder extends HandlerThread {
    private static final String TAG = ADTSStreamEncoder.class.getSimpleName();

    /**
     * PCM chunks posted by encode, waiting for a free input buffer; a chunk leaves only when it is
     * copied, whole or cut, into one.
     */
    private final Queue<short[]> mQueue = new ArrayDeque<>();
    /**
     * Indices of input buffers the codec has offered and feed has not yet filled.
     */
    private final Queue<Integer> mFreeInputs = new ArrayDeque<>();
    private final Handler mHandler;
    private final AACFormat mAacFormat;
    private final IListener mListener;
    /**
     * Null until createCodec succeeds and again after releaseMedia, so feed and the output
     * callback stop touching the codec then.
     */
    private MediaCodec mEncoder;
    /**
     * Set by setEndOfStream and cleared once the end-of-stream buffer is queued, so one request
     * sends it at most once.
     */
    private boolean mIsEndOfStream;
    /**
     * Time base for presentation timestamps, taken when the codec is created.
     */
    private long mStart;

    public ADTSStreamEncoder(@NonNull IListener listener, @NonNull AACFormat aacFormat) {
        super(TAG);
        mListener = listener;
        mAacFormat = aacFormat;
        // The thread must be running before getLooper, which otherwise returns null, so that the
        // handler can be built.
        start();
        mHandler = new Handler(getLooper());
        // Posted first, so codec creation runs on this thread ahead of any encode or end-of-stream
        // request posted later.
        mHandler.post(this::createCodec);
    }

    //-----------------------------------------------
    // Public api
    //----------------------------------------------

    /**
     * The array is kept until the codec takes it, so the caller must not reuse it.
     */
    public void encode(short[] pcm) {
        mHandler.post(() -> {
            mQueue.add(pcm);
            feed();
        });
    }

    /**
     * Queued audio is encoded first, then the codec ends the stream and onEndOfStream follows.
     */
    public void setEndOfStream() {
        mHandler.post(() -> {
            mIsEndOfStream = true;
            feed();
        });
    }

    public void release() {
        // releaseMedia runs after requests posted earlier; quitSafely then lets messages already
        // due finish before the looper stops.
        mHandler.post(() -> {
            releaseMedia();
            quitSafely();
        });
    }

    //------------------------------------
    // Internal
    //------------------------------------

    private void createCodec() {
        // Raises this thread's priority, since the codec callbacks below also run on it.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        mStart = System.nanoTime();
        try {
            Log.i(TAG, "Create encoder with " + mAacFormat);
            mEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                    mAacFormat.sampleRate, mAacFormat.channels);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, mAacFormat.profile);
            format.setInteger(MediaFormat.KEY_BIT_RATE, mAacFormat.bitRate);
            // Passing mHandler makes every callback run on this thread, taking turns with the
            // posted requests.
            mEncoder.setCallback(new MediaCodec.Callback() {
                @Override
                public void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {
                    // An index may arrive before any PCM; it waits in mFreeInputs until feed finds
                    // data or an end-of-stream request.
                    mFreeInputs.add(index);
                    feed();
                }

                @Override
                public void onOutputBufferAvailable(@NonNull MediaCodec codec, int index, @NonNull MediaCodec.BufferInfo info) {
                    // A callback queued before releaseMedia can still run after the codec is gone.
                    if (mEncoder == null) {
                        return;
                    }
                    // The codec config (AudioSpecificConfig) is not audio; ADTS headers carry it.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        ByteBuffer out = codec.getOutputBuffer(index);
                        if (out != null) {
                            // Limits the view to the payload, so put copies only info.size bytes
                            // starting at info.offset.
                            out.position(info.offset);
                            out.limit(info.offset + info.size);
                            // Example: a 371-byte payload gives a 378-byte frame, and that total,
                            // header included, goes into the header's length field.
                            ByteBuffer frame = ByteBuffer.allocate(AdtsHeader.SIZE + info.size);
                            new AdtsHeader(mAacFormat.profile, mAacFormat.sampleRateInd,
                                    mAacFormat.channels, frame.capacity()).write(frame);
                            frame.put(out);
                            mListener.onEncoded(frame.array());
                        }
                    }
                    // Every output buffer goes back to the codec, whether it was passed on or
                    // skipped.
                    codec.releaseOutputBuffer(index, false);
                    // The end-of-stream flag may come on an empty buffer, so it is checked apart
                    // from the size test and still reported.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        mListener.onEndOfStream();
                    }
                }

                @Override
                public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
                    Log.e(TAG, "Encoder error: " + e.getDiagnosticInfo() + " msg: " + e.getMessage());
                }

                @Override
                public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {
                    Log.d(TAG, "onOutputFormatChanged, format: " + format);
                }
            }, mHandler);
            // The callback is set before configure, as MediaCodec requires for asynchronous mode.
            mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mEncoder.start();
            Log.d(TAG, "Encoder started!");
        } catch (IOException e) {
            // An IOException comes only from creating the encoder, so mEncoder stays null and feed
            // queues nothing afterwards.
            Log.e(TAG, "Cannot start encoder, with cause: " + e.getMessage());
        }
    }

    /**
     * Fills free input buffers with whole queued chunks (the first one is cut if it does not
     * fit), then queues the end of stream once everything is in.
     */
    private void feed() {
        // Loops while there is both a free buffer and something to put in it: data or a pending
        // end of stream.
        while (mEncoder != null && !mFreeInputs.isEmpty() && (!mQueue.isEmpty() || mIsEndOfStream)) {
            int index = mFreeInputs.remove();
            // Microseconds since createCodec; for example, 1.5 s later gives 1,500,000.
            long pts = (System.nanoTime() - mStart) / 1000L;
            if (mQueue.isEmpty()) {
                // Reached only once the queue is empty, so all queued audio goes in before the
                // end-of-stream buffer.
                mEncoder.queueInputBuffer(index, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                mIsEndOfStream = false;
                return;
            }
            ByteBuffer buffer = mEncoder.getInputBuffer(index);
            if (buffer == null) {
                continue;
            }
            // Resets position and limit so the whole capacity is writable, whatever the codec left
            // in it.
            buffer.clear();
            // The codec reads 16-bit PCM in native byte order; the short view starts at position 0
            // and spans the buffer's capacity.
            ShortBuffer shorts = buffer.order(ByteOrder.nativeOrder()).asShortBuffer();
            do {
                short[] pcm = mQueue.remove();
                // The first chunk always goes in; if it is longer than the space left, only its
                // first shorts.remaining() samples are kept.
                shorts.put(pcm, 0, Math.min(pcm.length, shorts.remaining()));
            } while (!mQueue.isEmpty() && mQueue.peek().length <= shorts.remaining());
            // Size is in bytes, two per sample, so 1024 samples give 2048. Example: with room for
            // 4096 samples and 1024-sample chunks, four chunks fill the buffer and the fifth waits
            // for the next index.
            mEncoder.queueInputBuffer(index, 0, shorts.position() * 2, pts, 0);
        }
    }

    private void releaseMedia() {
        if (mEncoder != null) {
            // stop comes before release, and the null marks the codec as gone for callbacks still
            // queued.
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }
        // Pending PCM and the offered indices are dropped together with the codec.
        mQueue.clear();
        mFreeInputs.clear();
        mIsEndOfStream = false;
    }

    //-----------------------------------------
    // Listeners
    //----------------------------------------

    public interface IListener {

        /**
         * Called on the encoder thread with a new array for each frame: the 7 header bytes, then
         * the AAC payload.
         */
        void onEncoded(byte[] buffer);

        /**
         * Called on the encoder thread after the output buffer carrying the end-of-stream flag has
         * been released.
         */
        void onEndOfStream();
    }
}
