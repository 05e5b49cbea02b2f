/*
 * Marker interface with no methods; the command, ICE and SDP payloads implement it.
 */
package com.evnovio.stethoscope.apprtc.singnaling;

public interface IMessage {
}
