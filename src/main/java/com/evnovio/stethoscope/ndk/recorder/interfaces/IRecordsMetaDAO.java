/*
 * Storage contract for record metadata: list all records, save one, delete one, each reporting
 * success as a boolean.
 */
package com.evnovio.stethoscope.ndk.recorder.interfaces;

import com.evnovio.stethoscope.ndk.recorder.MicRecord;

import java.util.List;

public interface IRecordsMetaDAO {
    List<MicRecord> getAllRecords();
    boolean saveRecord(MicRecord record);
    boolean delete(MicRecord record);
}
