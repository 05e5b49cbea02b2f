/*
 * Event values covering registration, connected clients, stopping, disconnecting and errors, plus
 * the same five recording values as ClientEvent.
 */
package com.evnovio.stethoscope.micnsd;

public enum MicEvent {
    ERROR,
    REGISTERING,
    REGISTRATION_FAILED,
    REGISTERED,
    UNREGISTERED,
    HAS_CLIENTS,
    CLIENTS_REMOVED,
    STOPPED,
    DISCONNECTED,
    RECORD_RESUMED,
    RECORD_PAUSED,
    RECORD_SAVED,
    RECORD_SAVING_FAIL,
    RECORD_SAVE_STARTED
}
