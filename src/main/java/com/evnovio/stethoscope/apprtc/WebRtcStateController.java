/*
 * Holds only an empty private nested State class and has no behavior.
 */
package com.evnovio.stethoscope.apprtc;

public class WebRtcStateController {

    private static class State {

    }
}
