/*
 * Outcome callback: onSuccess, or onFail with a message.
 */
package com.evnovio.stethoscope.micnsd.interfaces;

public interface Result {
    void onSuccess();
    void onFail(String message);
}
