/*
 * Contract for the records store: asynchronous save with a callback, synchronous delete and
 * update, a LiveData list, and path and free-space queries.
 */
package com.evnovio.stethoscope.ndk.recorder.interfaces;

import androidx.lifecycle.LiveData;

import com.evnovio.stethoscope.ndk.recorder.MicRecord;

import java.util.List;

public interface IRecordsRepository {
    /**
     * 15 minutes is 900,000 ms and 90 minutes is 5,400,000 ms.
     */
    int LENGTH_15_IN_MILLIS = (60_000 * 15);
    int LENGTH_90_IN_MILLIS = (60_000 * 90);

    void saveRecordAsync(MicRecord record, Result result);
    boolean delete(MicRecord record);
    boolean update(MicRecord record);
    LiveData<List<MicRecord>> getAllRecords();
    String getFilePathFor(MicRecord record);
    String getTempPath();
    boolean freeSpaceIsEnough(long fileSize);
    void updateListRecords();

    interface Result {
        void onSuccess();
        void onFail();
    }
}
