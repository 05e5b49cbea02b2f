/*
 * Set up with init, which reports its outcome to a Result, then played, stopped and released, each
 * returning a boolean.
 */
package com.evnovio.stethoscope.micnsd.interfaces;

import java.io.IOException;

public interface ITransmitter {

    void init(Result callback) throws IOException;

    boolean play();

    boolean stop();

    boolean release();
}
