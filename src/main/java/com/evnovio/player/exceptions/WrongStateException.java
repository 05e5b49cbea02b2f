/*
 * Wrong-state exception whose message is the caller's text followed by fixed guidance about
 * calling player methods in their proper states.
 */
package com.evnovio.player.exceptions;

public class WrongStateException extends PlayerException {
    private static final String MAIN_ERROR_MESSAGE = "\n" +
            "You should call all player methods according \n" +
            "proper states, check accordance from Player api";

    public WrongStateException(String message) {
        super(message + MAIN_ERROR_MESSAGE);
    }
}
