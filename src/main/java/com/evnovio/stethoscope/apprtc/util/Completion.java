/*
 * Callback reporting whether an operation succeeded, with an accompanying message string.
 */
package com.evnovio.stethoscope.apprtc.util;

public interface Completion {
    void finish(boolean success, String message);
}
