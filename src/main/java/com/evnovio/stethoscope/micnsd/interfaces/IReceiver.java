/*
 * Set up with init, which reports its outcome to a Result and may throw IOException, then
 * released.
 */
package com.evnovio.stethoscope.micnsd.interfaces;

import java.io.IOException;

public interface IReceiver {

    void init(Result callback) throws IOException;

    void release();
}
