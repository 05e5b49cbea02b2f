/*
 * Decodes the first track of an audio file or file descriptor on its own looper thread with an
 * asynchronous MediaCodec, and hands the PCM to an OnEventListener in chunks of exactly 256
 * shorts. The command methods only post messages, so the tasks run one after another on this
 * thread. Pause, resume and seek first check a bit-flag state machine before they act. Pausing
 * works by holding output buffer indexes in mIndexBuffers until the codec has no free buffers
 * left, and resuming releases them. Errors, state changes, format changes and end of stream all
 * reach the listener.
 */
package com.evnovio.player;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayDeque;

public final class DecoderThread extends HandlerThread {
    private final static String NAME_THREAD = "DecoderThread";
    private static final String WRONG_STATE_MESSAGE = "Wrong DecoderThread state : ";
    /**
     * States are single bits, so transitionToNewState can test whether the current state is in a
     * set of allowed previous states with one AND.
     */
    static final int STATE_UNINITIALIZED = 1;
    static final int STATE_IDLE = 1 << 1;
    static final int STATE_PREPARED = 1 << 2;
    static final int STATE_DECODING = 1 << 3;
    static final int STATE_PAUSED = 1 << 4;
    private static final int STATE_EOF = 1 << 5;
    /**
     * Handler message codes; their values are 1 to 6 and only have to be distinct, since unlike
     * the states they are never used as masks.
     */
    private final int COMMAND_SET_DATA_SOURCE = 1;
    private final int COMMAND_RESUME_DECODE = 1 << 1;
    private final int COMMAND_PAUSE_DECODE = 1 << 1 | 1;
    private final int COMMAND_SEEK_TO = 1 << 2;
    private final int COMMAND_STOP_DECODING = 1 << 2 | 1;
    private final int COMMAND_SET_FD_DATA_SOURCE = 1 << 2 |1 << 1;

    private int mState = STATE_UNINITIALIZED;

    private OnEventListener mOnEventListener;
    private Handler mHandler;
    private MediaExtractor mMediaExtractor;
    private MediaCodec mMediaCodec;
    private MediaFormat mOutputFormat;
    /**
     * Bytes of the current compressed sample still waiting in the staging buffer; zero or less
     * means the next input buffer must read a new sample first.
     */
    private int mAvailable = 0;
    /**
     * Indexes of the output buffers held back while not playing, in the order they came.
     */
    private final ArrayDeque<Integer> mIndexBuffers = new ArrayDeque<>();
    private boolean isEndOfStream = false;
    /**
     * Gate for releaseOutputBuffer: while false, output buffer indexes stay in mIndexBuffers.
     */
    private boolean mShouldPlay = false;
    private boolean mIsPaused = false;

    public interface OnEventListener {
        /**
         * The same 256-short array is passed on every call and is overwritten by the next chunk,
         * so a listener that keeps samples must copy them before returning.
         */
        void onAudioDecoded(short[] shortBuffer, long presentationTimeUs, MediaFormat outputFormat);

        void onAudioFormatChanged(MediaFormat outputFormat);

        void onError(DecoderException e);

        void onStateChanged(int state);

        void onEndOfStream();
    }

    /**
     * start() launches the looper thread at once, but mHandler is only assigned in
     * onLooperPrepared on that thread, so the command methods can post only after the listener has
     * seen STATE_IDLE.
     */
    DecoderThread(OnEventListener onEventListener) {
        super(NAME_THREAD);
        mOnEventListener = onEventListener;
        start();
    }

    @Override
    protected void onLooperPrepared() {
        mHandler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                final String filePath;
                final FdTrack fdTrack;
                final Long position;
                // Each command carries its argument in msg.obj; codes without a case are ignored.
                switch (msg.what) {
                    case COMMAND_SET_DATA_SOURCE:
                        filePath = (String) msg.obj;
                        setDataSourceTask(filePath);
                        break;
                    case COMMAND_SET_FD_DATA_SOURCE:
                        fdTrack = (FdTrack) msg.obj;
                        setDataSourceTask(fdTrack);
                        break;
                    case COMMAND_PAUSE_DECODE:
                        pauseDecodeTask();
                        break;
                    case COMMAND_RESUME_DECODE:
                        resumeDecodeTask();
                        break;
                    case COMMAND_SEEK_TO:
                        position = (Long) msg.obj;
                        seekToTask(position);
                        break;
                    case COMMAND_STOP_DECODING:
                        stopDecodingTask();
                        break;
                }
            }
        };
        // First transition, UNINITIALIZED to IDLE, which the table in transitionToNewState allows.
        transitionToNewState(STATE_IDLE);
    }

    /**
     * Returns at once; the source is opened on the decoder thread, and the result arrives through
     * the listener as STATE_PREPARED, or as an error followed by STATE_IDLE if opening fails.
     */
    void setDataSource(String filePath) {
        mHandler.sendMessage(mHandler.obtainMessage(COMMAND_SET_DATA_SOURCE, filePath));
    }

    void setDataSource(FdTrack fdTrack) {
        mHandler.sendMessage(mHandler.obtainMessage(COMMAND_SET_FD_DATA_SOURCE, fdTrack));
    }

    void resumeDecode() {
        mHandler.sendMessage(mHandler.obtainMessage(COMMAND_RESUME_DECODE));
    }

    /**
     * position is in milliseconds; seekToTask multiplies it by 1000 for the extractor, so 2500
     * becomes 2500000 microseconds.
     */
    void seekTo(long position) {
        mHandler.sendMessage(mHandler.obtainMessage(COMMAND_SEEK_TO, position));
    }

    void pauseDecode() {
        mHandler.sendMessage(mHandler.obtainMessage(COMMAND_PAUSE_DECODE));
    }

    /**
     * Null until a source is set; after that it is the track's format, replaced by the codec's
     * output format when onOutputFormatChanged fires.
     */
    MediaFormat getOutputFormat() {
        return mOutputFormat;
    }

    /**
     * Releases the codec and extractor on the decoder thread and returns to IDLE, after which a
     * new source must be set before decoding again.
     */
    void stopDecoding() {
        mHandler.sendEmptyMessage(COMMAND_STOP_DECODING);
    }

    /**
     * Called on the caller's thread; the media is released on this thread's looper, after the
     * tasks and codec callbacks already queued, and the looper ends after that.
     */
    @Override
    public synchronized boolean quit() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                transitionToNewState(STATE_UNINITIALIZED);
                releaseMedia();
            }
        });
        return super.quitSafely();
    }

    private void stopDecodingTask() {
        releaseMedia();
        // When already IDLE the transition is refused and a WrongStateException is reported, but
        // the media has still been released.
        transitionToNewState(STATE_IDLE);
    }

    /**
     * Resets all per-source state, so the next source starts with no partly fed sample and no held
     * buffers; the null checks let it run when nothing is open.
     */
    private synchronized void releaseMedia() {
        isEndOfStream = false;
        mShouldPlay = false;
        mAvailable = 0;
        // Held buffers belong to the codec being released, so their indexes must not carry over.
        mIndexBuffers.clear();
        if (mMediaCodec != null) {
            mMediaCodec.stop();
            mMediaCodec.release();
            mMediaCodec = null;
        }
        if (mMediaExtractor != null) {
            mMediaExtractor.release();
            mMediaExtractor = null;
        }
    }

    /**
     * Pausing works by holding back the output buffers; releasing them here lets the codec
     * produce output again. mShouldPlay must be true first, or releaseOutputBuffer does nothing.
     */
    private void resumeDecodeTask() {
        if (transitionToNewState(STATE_DECODING)) {
            mShouldPlay = true;
            mIsPaused = false;
            // Iterates a copy because releaseOutputBuffer removes each index from mIndexBuffers,
            // and removing from the deque while iterating over it would throw
            // ConcurrentModificationException.
            for (Integer index : mIndexBuffers.toArray(new Integer[0])) {
                releaseOutputBuffer(index);
            }
        }
    }

    private void pauseDecodeTask() {
        // Allowed from PREPARED, DECODING or PAUSED; from IDLE it is refused and reported as a
        // WrongStateException.
        if (transitionToNewState(STATE_PAUSED)) {
            // Output that still arrives is passed to the listener, but its buffer is no longer
            // released, so the codec stops once all its output buffers are held.
            mShouldPlay = false;
            mIsPaused = true;
        }
    }

    /**
     * A first track that is not audio closes the extractor and ends the task with no error and no
     * state change.
     */
    private boolean checkMime(String mime) {
        if (!mime.startsWith("audio")) {
            releaseMedia();
            return false;
        }
        return true;
    }

    /**
     * Creates the codec and attaches its callbacks without configuring or starting it;
     * setDataSourceTask does both right after.
     */
    private void createMediaCodec(String mime) {
        try {
            mMediaCodec = MediaCodec.createDecoderByType(mime);
            // Staging buffer of 64 KiB for one compressed sample, which is read once and then fed
            // to the codec over as many input buffers as it needs.
            final ByteBuffer byteBuffer = ByteBuffer.allocate(64*1024);
            // loopBuffer and outBuff must share the size 256, because HeadBuffer.get copies
            // exactly that many samples into outBuff.
            final HeadBuffer loopBuffer = new HeadBuffer(256);
            final short[] outBuff = new short[256];

            mMediaCodec.setCallback(new MediaCodec.Callback() {
                @Override
                public void onInputBufferAvailable(MediaCodec mediaCodec, int i) {
                    ByteBuffer inputBuffer = mediaCodec.getInputBuffer(i);

                        if (inputBuffer != null) {
                            inputBuffer.clear();
                            int bufferCapacity = inputBuffer.capacity();

                            // Read on every call, before any new sample is loaded into the staging
                            // buffer.
                            long presentation = mMediaExtractor.getSampleTime() / 1000;

                            // A new sample is read only when the previous one has been queued in
                            // full.
                            if(mAvailable <= 0){
                                mAvailable = mMediaExtractor.readSampleData(byteBuffer, 0);
                                // A negative count means no samples are left; an empty input
                                // buffer flagged END_OF_STREAM is queued so the codec drains and
                                // later emits its own end-of-stream output.
                                if(mAvailable <= 0){
                                    mediaCodec.queueInputBuffer(i, 0, 0, presentation, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    isEndOfStream = true;
                                    return;
                                }
                                // Moves the extractor on now, since this sample is already in the
                                // staging buffer.
                                mMediaExtractor.advance();
                            }

                            // Rest fits: queue all of it and mark the sample done. Example: 10000
                            // bytes with capacity 8192 first takes the else branch, queuing 8192
                            // and leaving 1808; the next call lands here and queues 1808.
                            if(mAvailable < bufferCapacity){
                                byte[] byteArray = new byte[mAvailable];
                                byteBuffer.get(byteArray);
                                inputBuffer.put(byteArray, 0, mAvailable);
                                mediaCodec.queueInputBuffer(
                                        i,
                                        0,
                                        mAvailable,
                                        presentation,
                                        0);
                                mAvailable = 0;
                            } else {
                                // Rest is at least the capacity, equal sizes included: fill the
                                // whole input buffer and keep the remainder, which the next call
                                // reads on from the staging buffer's current position.
                                byte[] byteArray = new byte[bufferCapacity];
                                byteBuffer.get(byteArray);
                                inputBuffer.put(byteArray, 0, bufferCapacity);
                                mediaCodec.queueInputBuffer(
                                        i,
                                        0,
                                        bufferCapacity,
                                        presentation,
                                        0);
                                mAvailable -= bufferCapacity;
                            }
                        }
                }

                @Override
                public void onOutputBufferAvailable(MediaCodec mediaCodec, int i, MediaCodec.BufferInfo bufferInfo) {

                        // Any flags with END_OF_STREAM end here, and the data of that buffer is
                        // not delivered.
                        if((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0){
                            mOnEventListener.onEndOfStream();
                            return;
                        }

                    // Recorded first so releaseOutputBuffer can find the index; it stays recorded
                    // as long as mShouldPlay is false.
                    mIndexBuffers.add(i);
                    ShortBuffer shortBuffer;
                    ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(i);
                    if(outputBuffer != null) {
                        // Views the PCM bytes as 16-bit samples; limit is the number of whole
                        // shorts in the buffer's remaining bytes.
                        shortBuffer = outputBuffer.asShortBuffer();

                        int limit = shortBuffer.limit();
                        short[] buffer = new short[limit];

                        shortBuffer.get(buffer, 0, limit);
                        // Full chunks of 256 go out while enough samples exist; fewer than 256
                        // left over stay in loopBuffer ahead of the next buffer's samples, and
                        // every chunk carries this buffer's presentationTimeUs.
                        loopBuffer.addArray(buffer);
                        while (loopBuffer.get(outBuff)) {
                            mOnEventListener.onAudioDecoded(outBuff,
                                    bufferInfo.presentationTimeUs,
                                    mediaCodec.getOutputFormat());
                        }

                        // Released only while playing; otherwise the index waits in mIndexBuffers
                        // until resumeDecodeTask.
                        releaseOutputBuffer(i);
                    }
                }

                @Override
                public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
                    // The listener gets the CodecException's message and cause, not the
                    // CodecException itself.
                    DecoderException exception = new DecoderException(e.getMessage(), e.getCause());
                    mOnEventListener.onError(exception);
                    e.printStackTrace();
                }

                @Override
                public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {
                    // From here on getOutputFormat returns the decoded PCM format instead of the
                    // track format.
                    mOutputFormat = mediaFormat;
                    mOnEventListener.onAudioFormatChanged(mOutputFormat);
                }
            });

        } catch (IOException e) {
            // Error is not an IOException, so it passes the catch in setDataSourceTask and leaves
            // handleMessage.
            releaseMedia();
            throw new Error(e);
        }
    }

    private void releaseOutputBuffer(int i) {
        if (mMediaCodec != null) {
            if (mShouldPlay) {
                if (mIndexBuffers.remove((Integer) i)) {
                    // Removed first so the same index is released at most once; false means
                    // nothing is rendered.
                    mMediaCodec.releaseOutputBuffer(i, false);
                }
            }
        }
    }

    /**
     * Any earlier source is released first, so a new source replaces the old one in any state;
     * only track 0 is used, and failing either check leaves the state as it was.
     */
    private void setDataSourceTask(String filePath) {
        try {
            releaseMedia();
            mMediaExtractor = new MediaExtractor();
            mMediaExtractor.setDataSource(filePath);
            mMediaExtractor.selectTrack(0);
            mOutputFormat = mMediaExtractor.getTrackFormat(0);
            String mime = mOutputFormat.getString(MediaFormat.KEY_MIME);
            if (checkMime(mime)) {
                if (checkChannels(mOutputFormat)) {
                    createMediaCodec(mime);
                    // No surface, no crypto and flags 0 set up a decoder whose output is read from
                    // buffers.
                    mMediaCodec.configure(
                            mOutputFormat,
                            null,
                            null,
                            0);
                    mMediaCodec.start();
                    // Allowed from IDLE, PREPARED, DECODING and PAUSED; releaseMedia has reset
                    // mShouldPlay, so output stays held until resumeDecode.
                    transitionToNewState(STATE_PREPARED);
                }
            }
        } catch (IOException e) {
            // Nothing is left to decode, so the thread is IDLE again whatever state it was in.
            mOnEventListener.onError(new DecoderException(e.getMessage(), e));
            releaseMedia();
            mState = STATE_IDLE;
            mOnEventListener.onStateChanged(mState);
        }
    }

    /**
     * Same steps as the path variant, reading fdTrack.getLength() bytes from offset 0 of the
     * descriptor.
     */
    private void setDataSourceTask(FdTrack fdTrack) {
        try {
            releaseMedia();
            mMediaExtractor = new MediaExtractor();
            mMediaExtractor.setDataSource(fdTrack.getFd(), 0, fdTrack.getLength());
            mMediaExtractor.selectTrack(0);
            mOutputFormat = mMediaExtractor.getTrackFormat(0);
            String mime = mOutputFormat.getString(MediaFormat.KEY_MIME);
            if (checkMime(mime)) {
                if (checkChannels(mOutputFormat)) {
                    createMediaCodec(mime);
                    mMediaCodec.configure(
                            mOutputFormat,
                            null,
                            null,
                            0);
                    mMediaCodec.start();
                    transitionToNewState(STATE_PREPARED);
                }
            }
        } catch (IOException e) {
            // Nothing is left to decode, so the thread is IDLE again whatever state it was in.
            mOnEventListener.onError(new DecoderException(e.getMessage(), e));
            releaseMedia();
            mState = STATE_IDLE;
            mOnEventListener.onStateChanged(mState);
        }
    }

    /**
     * Accepts a format only with both channel count and sample rate and at most two channels; on
     * rejection it releases the extractor itself, so the caller only has to skip codec creation.
     */
    private boolean checkChannels(MediaFormat mediaFormat) {
        boolean hasChannelCountAndSampleRate = true;
        boolean hasAtMostTwoChannels = true;
        if(!mediaFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT) || !mediaFormat
                .containsKey(MediaFormat.KEY_SAMPLE_RATE)){
            hasChannelCountAndSampleRate = false;
            mMediaExtractor.release();
            mMediaExtractor = null;
        } else if(mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) > 2){
            hasAtMostTwoChannels = false;
            mMediaExtractor.release();
            mMediaExtractor = null;
        }
        return hasChannelCountAndSampleRate && hasAtMostTwoChannels;
    }

    /**
     * Records the state and notifies the listener only if the current state is in the allowed
     * mask. Example: in IDLE (2), DECODING has mask 4|8|16 = 28, and 28 & 2 = 0, so the change is
     * refused and reported.
     */
    private boolean transitionToNewState(int state) {
        // Bit mask of the states from which the requested state may be entered
        int previousStates = 0;
        switch (state) {
            case STATE_IDLE:
                previousStates = STATE_UNINITIALIZED | STATE_PREPARED | STATE_DECODING | STATE_PAUSED;
                break;
            case STATE_PREPARED:
                previousStates = STATE_IDLE | STATE_PREPARED | STATE_DECODING | STATE_PAUSED;
                break;
            case STATE_DECODING:
            case STATE_PAUSED:
                previousStates = STATE_PREPARED | STATE_DECODING | STATE_PAUSED;
                break;
            case STATE_EOF:
                previousStates = STATE_PREPARED | STATE_DECODING | STATE_PAUSED | STATE_EOF;
                break;
            case STATE_UNINITIALIZED:
                // All bits set, so UNINITIALIZED can be entered from any state.
                previousStates = ~0;
                break;
        }
        if (checkValidState(previousStates)) {
            mState = state;
            mOnEventListener.onStateChanged(state);
            return true;
        }
        return false;
    }

    private boolean checkValidState(int validState) {
        // A nonzero AND means the current state's bit is in the mask; the error message carries
        // that bit value, such as 2 for IDLE.
        if ((validState & mState) > 0) {
            return true;
        } else {
            mOnEventListener.onError(new WrongStateException(WRONG_STATE_MESSAGE + mState));
            return false;
        }
    }

    private void seekToTask(long position) {
        // Asks for the state it is already in, so the transition only checks that seeking is
        // allowed: PREPARED, DECODING and PAUSED pass and notify the listener again, while IDLE is
        // refused.
        if (transitionToNewState(mState)) {
            // Lands on the sync sample at or before the requested position; the rest of a partly
            // fed sample is dropped.
            mMediaExtractor.seekTo(position * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            mAvailable = 0;
        }
    }

    /**
     * Reads the duration in microseconds from the extractor's first track on the caller's thread;
     * a source must be set so the extractor exists, and 0 comes back when the format has no
     * duration.
     */
    long getTrackLength(){

        MediaFormat mediaFormat = mMediaExtractor.getTrackFormat(0);
        long duration = 0;
        if(mediaFormat.containsKey(MediaFormat.KEY_DURATION)){
            duration = mediaFormat.getLong(MediaFormat.KEY_DURATION);
        }
        return duration;
    }

    /**
     * Reported through OnEventListener.onError rather than thrown; as an inner class, each
     * instance belongs to a DecoderThread.
     */
    class DecoderException extends Exception {

        DecoderException(String message){
            super(message);
        }

        DecoderException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Reported when transitionToNewState refuses a state change.
     */
    public class WrongStateException extends DecoderException {
        WrongStateException(String message) {
            super(message);
        }
    }
}
