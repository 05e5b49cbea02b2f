package com.evnovio.stethoscope.micnsd.interfaces;

/**
 * Saves a recording, either as it is or under the given record name.
 */
public interface IRecorder {

    void saveRecord();

    void saveRecord(String recordName);
}
