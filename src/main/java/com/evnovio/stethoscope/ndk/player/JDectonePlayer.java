/*
 * Builds one evnovio Player at construction, with a StethoscopeProcessor attached as its sound
 * processor, and forwards play, pause, seek and release to it. The Player's callback maps each
 * reported state to a DectonePlayerState flag and stores it in a shared state object. isPlaying
 * and getState read that stored value, so they reflect the last reported state rather than the
 * last command. init stores the MicRecord and passes its path to the Player. Progress, state and
 * error callbacks are relayed to a single listener slot.
 */
package com.evnovio.stethoscope.ndk.player;

import com.evnovio.player.IPlayer;
import com.evnovio.player.Player;
import com.evnovio.player.PlayerState;
import com.evnovio.player.exceptions.PlayerException;
import com.evnovio.stethoscope.ndk.recorder.MicRecord;
import com.evnovio.stethoscope.utils.MyLog;

/**
 * Adapts the evnovio Player to IDectonePlayer: it translates the player's state codes into
 * DectonePlayerState bits and routes the audio through StethoscopeProcessor.
 */
public class JDectonePlayer implements IDectonePlayer {
    private static final String TAG = "JDectonePlayer";
    private static final boolean SHOW_LOG = false;
    /**
     * Created in createInternalPlayer just before the Player, so the callback normally finds it
     * non-null.
     */
    private DectonePlayerState mDectonePlayerState;

    private Player mPlayer;
    /**
     * Single slot: setEventListener replaces any listener already stored.
     */
    private EventListener mPlayerEventListener;
    private MicRecord mCurrentSource;

    /**
     * Initialized as a field, so it already exists when the constructor hands it to the Player.
     */
    private StethoscopeProcessor mSoundProcessor = new StethoscopeProcessor();

    public JDectonePlayer() {
        createInternalPlayer();
    }

    @Override
    public void setEventListener(EventListener eventListener) {
        mPlayerEventListener = eventListener;
    }

    @Override
    public void removeEventListener(EventListener eventListener) {
        // The slot is cleared only when the given listener equals the stored one; any other
        // argument leaves it unchanged.
        if (mPlayerEventListener != null && mPlayerEventListener.equals(eventListener)) {
            mPlayerEventListener = null;
        }
    }

    @Override
    public void init(MicRecord micRecord) {
        mCurrentSource = micRecord;
        // A null record is still stored, but setData then returns early and the Player's data
        // source is not changed.
        setData();
    }

    @Override
    public void play() {
        MyLog.d(TAG, "play", SHOW_LOG);
        // Play is delegated to resume; the cached state changes only once the Player reports it
        // through onStateChanged.
        mPlayer.resume();
    }

    @Override
    public void pause() {
        mPlayer.pause();
    }

    @Override
    public boolean isPlaying() {
        // Reads the state cached from the last callback instead of querying the Player.
        return mDectonePlayerState.isPlaying();
    }

    @Override
    public void seekTo(long position) {
        mPlayer.seekTo(position);
    }

    @Override
    public void release() {
        mPlayer.release();
    }

    @Override
    public DectonePlayerState getState() {
        return mDectonePlayerState;
    }

    @Override
    public MicRecord getCurrentSource() {
        return mCurrentSource;
    }

    private void createInternalPlayer() {
        mDectonePlayerState = new DectonePlayerState();

        mPlayer = new Player(new IPlayer.EventListener() {
            @Override
            public void onStateChanged(PlayerState state) {
                MyLog.d(TAG, "EventListener.onStateChanged " + state.getIntState(), SHOW_LOG);
                int currentState;
                // Map the internal player's state codes to DectonePlayerState flags
                switch (state.getIntState()) {
                    case PlayerState.STATE_IDLE:
                        currentState = DectonePlayerState.STATE_IDLE;
                        break;
                    case PlayerState.STATE_PREPARED:
                        currentState = DectonePlayerState.STATE_PREPARED;
                        break;
                    case PlayerState.STATE_PLAYING:
                        currentState = DectonePlayerState.STATE_PLAYING;
                        break;
                    case PlayerState.STATE_PAUSED:
                        currentState = DectonePlayerState.STATE_PAUSED;
                        break;
                    case PlayerState.STATE_RELEASED:
                        currentState = DectonePlayerState.STATE_RELEASED;
                        break;
                    case PlayerState.STATE_TRANSITION:
                        currentState = DectonePlayerState.STATE_TRANSITION;
                        break;
                    case PlayerState.STATE_EOF:
                        currentState = DectonePlayerState.STATE_EOF;
                        break;
                    // Any code not listed maps to STATE_UNINITIALIZED; for example,
                    // PlayerState.STATE_PAUSED becomes STATE_PAUSED, which is 1 << 4 = 16.
                    default:
                        currentState = DectonePlayerState.STATE_UNINITIALIZED;
                        break;
                }
                // The cache is updated before the listener is notified, so a listener calling
                // isPlaying or getState sees the new state.
                if (mDectonePlayerState != null)
                    mDectonePlayerState.mCurrentState = currentState;

                if (mPlayerEventListener != null) {
                    mPlayerEventListener.onStateChanged(currentState);
                    MyLog.d(TAG, "EventListener.onStateChanged -> mPlayerEventListener.onStateChanged ", SHOW_LOG);
                }
            }

            @Override
            public void onProgressChanged(long pos) {
                if (mPlayerEventListener != null) {
                    mPlayerEventListener.onProgressChanged(pos);
                }
            }

            @Override
            public void onError(PlayerException e) {
                MyLog.d(TAG, e.getMessage(), SHOW_LOG);
                if (mPlayerEventListener != null) {
                    // Keeps the player's message and sets the original exception as the cause.
                    mPlayerEventListener.onError(new DectonePlayerException(e.getMessage(), e));
                }
            }
        }, mSoundProcessor);

    }

    private void setData() {
        if (mCurrentSource == null) return;
        // Only the record's path reaches the Player.
        mPlayer.setDataSource(mCurrentSource.getPath());
    }
}
