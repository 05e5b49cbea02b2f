/*
 * Checked exception for player errors, carrying a message and optionally the underlying cause.
 */
package com.evnovio.stethoscope.ndk.player;

public class DectonePlayerException extends Exception
{

    public DectonePlayerException(String message)
    {
        super(message);
    }

    public DectonePlayerException(String message, Throwable cause)
    {
        super(message, cause);
    }

}
