/*
 * Plays audio by driving a decoder thread and feeding its decoded buffers through the sound
 * processor into a playback track. Each public command checks the current state, sets it to
 * TRANSITION at once and forwards the request to the decoder thread. The real new state arrives
 * later: a decoder callback posts a state message, and EventHandler applies it on its looper
 * thread and reports it to the listener. Errors and progress take the same message path, so every
 * listener call runs on that looper thread. Public methods are synchronized, but states posted
 * through the handler are applied outside that lock.
 */
package com.evnovio.player;

import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.evnovio.player.audioprocessors.ISoundProcessor;
import com.evnovio.player.exceptions.PlayerException;

public class Player implements IPlayer {
    private Format mTrackMediaFormat;
    private PlaybackTrack mPlaybackTrack;
    private EventHandler mEventHandler;
    private DecoderThread mDecoderThread;
    /**
     * Command methods write TRANSITION here, EventHandler writes the states the decoder reports,
     * and every state check reads it.
     */
    private MutablePlayerState mMutablePlayerState = new MutablePlayerState();
    private EventListener mPlayerEventListener;
    private ISoundProcessor mSoundProcessor;

    public Player(@NonNull EventListener listener, @NonNull ISoundProcessor processor) {
        mPlayerEventListener = listener;
        mSoundProcessor = processor;
        // The handler uses the calling thread's looper, or the main looper when the caller has
        // none, and that choice decides which thread listener callbacks run on.
        Looper looper = Looper.myLooper();
        if (looper != null) {
            mEventHandler = new EventHandler(looper);
        } else {
            looper = Looper.getMainLooper();
            if (looper != null) {
                mEventHandler = new EventHandler(looper);
            } else {
                mEventHandler = null;
            }
        }
        mPlaybackTrack = new PlaybackTrack();
        // The decoder thread is created last, after the track and handler that its callbacks use
        // have been set.
        createDecoderThread();
    }

    @Override
    public ISoundProcessor getSoundProcessor() {
        return mSoundProcessor;
    }

    @Override
    public synchronized void setDataSource(String path) {
        // IDLE, PREPARED, PLAYING, PAUSED and EOF accept a new source. Any other code, such as
        // UNINITIALIZED, TRANSITION or RELEASED, posts a wrong-state error event instead of
        // throwing.
        switch (getPlayerState()) {
            case PlayerState.STATE_IDLE:
            case PlayerState.STATE_PLAYING:
            case PlayerState.STATE_PREPARED:
            case PlayerState.STATE_PAUSED:
            case PlayerState.STATE_EOF:
                break;
            default:
                sendWrongState();
                return;
        }
        // Setting TRANSITION before forwarding means a second command made before the decoder
        // reports back is refused. For example, pause() right after resume() sees TRANSITION and
        // only posts an error.
        setStateTransition();
        mDecoderThread.setDataSource(path);
    }

    @Override
    public synchronized void setDataSource(FdTrack fdTrack) {
        switch (getPlayerState()) {
            case PlayerState.STATE_IDLE:
            case PlayerState.STATE_PLAYING:
            case PlayerState.STATE_PREPARED:
            case PlayerState.STATE_PAUSED:
            case PlayerState.STATE_EOF:
                break;

            default:
                sendWrongState();
                return;
        }
        setStateTransition();
        mDecoderThread.setDataSource(fdTrack);
    }

    @Override
    public synchronized void resume() {
        // Only PREPARED and PAUSED are accepted, so resume() from EOF is refused.
        switch (getPlayerState()) {
            case PlayerState.STATE_PREPARED:
            case PlayerState.STATE_PAUSED:
                break;
            default:
                sendWrongState();
                return;
        }
        setStateTransition();
        mDecoderThread.resumeDecode();
    }

    @Override
    public synchronized void pause() {
        switch (getPlayerState()) {
            case PlayerState.STATE_PREPARED:
            case PlayerState.STATE_PLAYING:
                break;

            default:
                sendWrongState();
                return;
        }
        setStateTransition();
        mDecoderThread.pauseDecode();
    }

    @Override
    public synchronized long getLength() {
        // Unlike the other checks, a wrong state here throws IllegalStateException instead of
        // posting an error event, and the state is left as it was.
        switch (getPlayerState()) {
            case PlayerState.STATE_PREPARED:
            case PlayerState.STATE_PLAYING:
            case PlayerState.STATE_PAUSED:
                break;

            default:
                throw new IllegalStateException("Call getLength() only in STATE_PREPARED | STATE_PLAYING | STATE_PAUSED");
        }
        return mDecoderThread.getTrackLength();
    }

    @Override
    public synchronized void seekTo(long position) {
        // EOF is accepted, so seeking is allowed after the end of stream.
        switch (getPlayerState()) {
            case PlayerState.STATE_PREPARED:
            case PlayerState.STATE_PLAYING:
            case PlayerState.STATE_PAUSED:
            case PlayerState.STATE_EOF:
                break;

            default:
                sendWrongState();
                return;
        }
        setStateTransition();
        mDecoderThread.seekTo(position);
    }

    /**
     * Ends the decoder thread once its queued work is done, then releases the audio track. The
     * player is RELEASED and refuses every later call.
     */
    public synchronized void release() {
        // Setting TRANSITION first means any command made before the RELEASED message is handled
        // is refused.
        setStateTransition();
        mDecoderThread.quit();
        try {
            // The track is released only after the decoder thread that fed it has ended.
            mDecoderThread.join();
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the track is released without waiting any longer.
            Thread.currentThread().interrupt();
        }
        mPlaybackTrack.release();
        transitionToNewState(PlayerState.STATE_RELEASED);
    }

    @Override
    public synchronized PlayerState getState() {
        // Returns a copy, so later state changes do not alter what the caller holds.
        return new PlayerState(mMutablePlayerState);
    }

    private void sendWrongState() {
        // The error is posted, not thrown, so the caller of a refused command gets nothing back at
        // once; the listener receives it on the handler's thread.
        mEventHandler.sendMessage(
                mEventHandler.obtainMessage(EventHandler.COMMAND_ON_ERROR,
                        new PlayerException("Wrong state: " + getPlayerState())));
    }

    private int getPlayerState() {
        return mMutablePlayerState != null
                ? mMutablePlayerState.getCurrentState()
                : PlayerState.STATE_UNINITIALIZED;
    }

    private void createDecoderThread() {
        mDecoderThread = new DecoderThread(new DecoderThread.OnEventListener() {

            @Override
            public void onStateChanged(int state) {
                // Maps decoder state codes to player states
                switch (state) {
                    // Decoder states not listed here are ignored and cause no state change.
                    case DecoderThread.STATE_IDLE:
                        transitionToNewState(PlayerState.STATE_IDLE);
                        break;

                    case DecoderThread.STATE_PREPARED:
                        // The format reaches the processor and the track before the PREPARED
                        // message is posted, so both are configured by the time the listener hears
                        // of it.
                        setMediaFormat(new Format(mDecoderThread.getOutputFormat()));
                        transitionToNewState(PlayerState.STATE_PREPARED);
                        break;

                    case DecoderThread.STATE_DECODING:
                        transitionToNewState(PlayerState.STATE_PLAYING);
                        break;

                    case DecoderThread.STATE_PAUSED:
                        transitionToNewState(PlayerState.STATE_PAUSED);
                        break;
                }
            }

            @Override
            public void onAudioFormatChanged(@NonNull MediaFormat format) {
                setMediaFormat(new Format(format));
            }

            @Override
            public void onAudioDecoded(short[] buffer, long timestampUs, @NonNull MediaFormat format) {
                // Null or empty buffers are skipped and send no progress event; progress carries
                // the buffer's timestamp.
                if (buffer != null && buffer.length > 0) {
                    mPlaybackTrack.playbackBuffer(processAudioBuffers(buffer, format));
                    mEventHandler.sendMessage(mEventHandler.obtainMessage(EventHandler.COMMAND_PROGRESS_CHANGED, timestampUs));
                }
            }

            @Override
            public void onEndOfStream() {
                // From EOF, only setDataSource and seekTo are accepted.
                transitionToNewState(PlayerState.STATE_EOF);
            }

            @Override
            public void onError(@NonNull DecoderThread.DecoderException e) {
                // Decoder errors are wrapped with their message and cause and reach the listener
                // the same way wrong-state errors do.
                mEventHandler.sendMessage(mEventHandler.obtainMessage(EventHandler.COMMAND_ON_ERROR,
                        new PlayerException(e.getMessage(), e)));
            }
        });
    }

    private short[] processAudioBuffers(@NonNull short[] data, @NonNull MediaFormat mediaFormat) {
        if (mSoundProcessor != null) {
            // The processor's returned array replaces the decoded one, whatever its length.
            data = mSoundProcessor.process(data, new Format(mediaFormat));
        }
        return data;
    }

    private void setMediaFormat(@NonNull Format mediaFormat) {
        mTrackMediaFormat = mediaFormat;
        // The processor is configured before the track gets the same Format object. A processor
        // that changes the object in place, as StereoTransformer does when it sets two channels,
        // therefore shapes the track's format too.
        if (mSoundProcessor != null) {
            mSoundProcessor.configure(mediaFormat);
        }
        mPlaybackTrack.setMediaFormat(mTrackMediaFormat);
    }

    private void transitionToNewState(int state) {
        // arg2 is unused. The state field changes only when the handler runs this message, so
        // until then getState() can still report TRANSITION.
        mEventHandler.sendMessage(mEventHandler.obtainMessage(EventHandler.COMMAND_STATE_CHANGED, state, -1));
    }

    private void setStateTransition() {
        mMutablePlayerState.setCurrentState(PlayerState.STATE_TRANSITION);
    }

    /**
     * State messages carry the state in arg1, progress messages a boxed Long in obj, and error
     * messages a PlayerException in obj.
     */
    private class EventHandler extends Handler {
        private static final int COMMAND_STATE_CHANGED = 0;
        private static final int COMMAND_PROGRESS_CHANGED = 1;
        private static final int COMMAND_ON_ERROR = 2;

        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case COMMAND_STATE_CHANGED:
                    // The state is stored before the listener is told, so getState() called inside
                    // onStateChanged already returns it.
                    mMutablePlayerState.setCurrentState(msg.arg1);
                    mPlayerEventListener.onStateChanged(new PlayerState(mMutablePlayerState));
                    break;

                case COMMAND_PROGRESS_CHANGED:
                    // obtainMessage boxed the long timestamp, so the cast to Long matches.
                    mPlayerEventListener.onProgressChanged((Long) msg.obj);
                    break;

                case COMMAND_ON_ERROR:
                    mPlayerEventListener.onError((PlayerException) msg.obj);
                    break;
            }
        }
    }

}
