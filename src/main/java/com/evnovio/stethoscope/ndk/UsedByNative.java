package com.evnovio.stethoscope.ndk;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a member that native code calls through JNI, so it must keep its name and signature.
 * CLASS retention keeps the mark in the compiled classes.
 */
@Retention(RetentionPolicy.CLASS)
public @interface UsedByNative {
}
