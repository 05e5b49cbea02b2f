package com.evnovio.stethoscope.utils;

/**
 * Static logging helpers; each takes a tag, a message and a write-to-file flag.
 */
public class MyLog {

    public static void v(String TAG, String msg, boolean writeToFile) {
    }

    public static void d(String TAG, String msg, boolean writeToFile) {
    }

    public static void i(String TAG, String msg, boolean writeToFile) {
    }

    public static void w(String TAG, String msg, boolean writeToFile) {
    }

    public static void e(String TAG, String msg, boolean writeToFile) {
    }
}
