/*
 * Holds a status word; any value other than "pause" or "transmit" throws IllegalArgumentException.
 */
package com.evnovio.stethoscope.micnsd;

public class Status {
    public final String status;

    public Status(String status) {
        if (!status.equals("pause") && !status.equals("transmit"))
            throw new IllegalArgumentException();

        this.status = status;
    }
}
