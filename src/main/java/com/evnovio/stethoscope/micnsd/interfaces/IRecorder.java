package com.evnovio.stethoscope.micnsd.interfaces;

/**
 * Saves a recording, either without an identifier or for a named stream.
 */
public interface IRecorder {

    void saveRecord();

    void saveRecord(String recordName);
}
