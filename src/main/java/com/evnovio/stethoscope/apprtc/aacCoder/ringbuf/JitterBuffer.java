/*
 * Declares an empty public class with no fields or methods.
 */
package com.evnovio.stethoscope.apprtc.aacCoder.ringbuf;

public class JitterBuffer {
}
