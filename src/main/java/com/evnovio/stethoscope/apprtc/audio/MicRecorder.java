/*
 * Connects an IAudioSource to a DectoneRecorder that records into an AACFile. Each block from the
 * source goes to the optional callback, and while the state is RECORDING_TO_FILE it is also
 * written to the file. A format change replaces the file and the delegate. Most IDectoneRecorder
 * calls are passed to the delegate, and pause, resume, stop and save also pause or resume the
 * source. The constructor leaves the delegate paused, and init must run before the source delivers
 * any audio.
 */
package com.evnovio.stethoscope.apprtc.audio;

import androidx.lifecycle.LiveData;

import com.evnovio.stethoscope.ndk.AACFile;
import com.evnovio.stethoscope.ndk.recorder.DectoneRecorder;
import com.evnovio.stethoscope.ndk.recorder.RecordsRepository;
import com.evnovio.stethoscope.ndk.recorder.interfaces.IDectoneRecorder;
import com.evnovio.stethoscope.ndk.recorder.interfaces.IRecordsRepository;

import java.util.Objects;

public class MicRecorder implements IDectoneRecorder {
    private static final String TAG = MicRecorder.class.getSimpleName();
    private final IAudioSource mAudioSource;
    private IDectoneRecorder mRecorderDelegate;
    private AACFile mAACFile;
    private PcmFormat mFormat;
    private IAudioSource.IListener mCallback;

    public MicRecorder(PcmFormat format, IAudioSource source) {
        mAudioSource = source;
        createAacFile(format);
        // The new delegate was routed to file, so it is paused at once and nothing is written
        // before resumeRecorder runs.
        mRecorderDelegate.pauseRecorder();
    }

    /**
     * When a file already exists, the delegate's listener is kept, the old delegate is stopped and
     * its file is closed before the new file and delegate are built. The kept listener is then set
     * on the new delegate.
     */
    private void createAacFile(PcmFormat format) {
        mFormat = format;
        Listener listener = null;
        if (mAACFile != null) {
            listener = mRecorderDelegate.getListener();
            mRecorderDelegate.stopRecorder();
            mAACFile.close();
        }
        mAACFile = AACFile.newInstance();
        IRecordsRepository repository = RecordsRepository.getInstance();
        // The new file is created in the repository's temp path at the format's sample rate.
        mAACFile.create(format.sampleRate, 1, 0, repository.getTempPath());

        mRecorderDelegate = new DectoneRecorder(mAACFile, repository);
        if (listener != null) {
            mRecorderDelegate.setListener(listener);
        }
        mRecorderDelegate.routeRecordToFile();
    }

    /**
     * The callback can be set or replaced at any time, and the source callback reads it once for
     * each block.
     */
    public void listen(IAudioSource.IListener callback) {
        mCallback = callback;
    }

    public boolean init() {
        // Mono is requested at the stored sample rate, and the format reported with each block is
        // the one compared below.
        return mAudioSource.init(new PcmFormat(mFormat.sampleRate, 1), (data, format) -> {
            IAudioSource.IListener callback = mCallback;
            if (callback != null) {
                callback.onAudioReady(data, format);
            }
            if (isRecording()) {
                // Compared by value: a source that reports the format it was given above passes a
                // new object equal to mFormat.
                if (!format.equals(mFormat)) {
                    // Example: mFormat holds 48000 Hz and a block reports 44100 Hz, so the file
                    // and delegate are rebuilt at 44100 Hz and this block goes into the new file.
                    createAacFile(format);
                }
                mAACFile.write(data);
            }
        });
    }

    public boolean isRecording() {
        return mRecorderDelegate.getState() == State.RECORDING_TO_FILE;
    }

    public boolean needToSave() {
        // True while recording to file or paused, the two states in which a record exists to save.
        return mRecorderDelegate.getState() == State.RECORDING_TO_FILE ||
                mRecorderDelegate.getState() == State.PAUSED;
    }

    public void release() {
        // The delegate is stopped before the file is closed, and the source is released last.
        mRecorderDelegate.stopRecorder();
        mAACFile.close();
        mAudioSource.release();
    }

    @Override
    public LiveData<State> state() {
        return mRecorderDelegate.state();
    }

    @Override
    public boolean startRecordToBuffer() {
        return mRecorderDelegate.startRecordToBuffer();
    }

    @Override
    public boolean routeRecordToFile() {
        return mRecorderDelegate.routeRecordToFile();
    }

    @Override
    public boolean pauseRecorder() {
        // The source is paused before the delegate, so it stops producing blocks for a recording
        // that is pausing.
        mAudioSource.pause();
        return mRecorderDelegate.pauseRecorder();
    }

    @Override
    public boolean resumeRecorder() {
        mAudioSource.resume();
        return mRecorderDelegate.resumeRecorder();
    }

    @Override
    public boolean stopRecorder() {
        // The source is only paused here, not released, so it can still be resumed later.
        mAudioSource.pause();
        return mRecorderDelegate.stopRecorder();
    }

    @Override
    public void saveRecord() {
        // The source is paused before the save, so no further blocks arrive while it runs.
        mAudioSource.pause();
        mRecorderDelegate.saveRecord();
    }

    @Override
    public void saveRecord(String fileName) {
        mAudioSource.pause();
        mRecorderDelegate.saveRecord(fileName);
    }

    @Override
    public long addMarker() {
        return mRecorderDelegate.addMarker();
    }

    @Override
    public State getState() {
        return mRecorderDelegate.getState();
    }

    @Override
    public long getProgress() {
        return mRecorderDelegate.getProgress();
    }

    @Override
    public byte[] getHeadRegistry() {
        return mRecorderDelegate.getHeadRegistry();
    }

    @Override
    public void setListener(Listener listener) {
        // A null listener throws NullPointerException, so createAacFile can always carry a
        // listener from the old delegate to the new one.
        Objects.requireNonNull(listener);
        mRecorderDelegate.setListener(listener);
    }

    @Override
    public Listener getListener() {
        return mRecorderDelegate.getListener();
    }
}
