/*
 * Receives each event of type T, as WifiSpeaker does with its ClientEvent values.
 */
package com.evnovio.stethoscope.micnsd.interfaces;

public interface IEventListener<T> {

    void onNewEvent(T event);
}
