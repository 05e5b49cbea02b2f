/*
 * Checked exception for player failures, built from a message alone or from a message with its
 * underlying cause.
 */
package com.evnovio.player.exceptions;

/**
 * Reported to listeners through IPlayer.EventListener.onError.
 */
public class PlayerException extends Exception {

    public PlayerException(String message) {
        super(message);
    }

    public PlayerException(String message, Throwable cause) {
        super(message, cause);
    }
}
