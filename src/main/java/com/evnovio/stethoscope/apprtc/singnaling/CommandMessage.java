/*
 * Signaling payload carrying a single resume or pause command, fixed at construction.
 */
package com.evnovio.stethoscope.apprtc.singnaling;

public class CommandMessage implements IMessage {
    public enum Command{
        resume,
        pause
    }
    public final Command command;

    public CommandMessage(Command command) {
        this.command = command;
    }
}
