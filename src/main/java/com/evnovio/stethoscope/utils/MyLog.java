/*
 * Logging facade whose level methods take a tag, a message and a file flag. Every body is empty,
 * so calls produce no output.
 */
package com.evnovio.stethoscope.utils;

public class MyLog {

    public static void v(String tag, String msg, boolean writeToFile) {
    }

    public static void d(String tag, String msg, boolean writeToFile) {
    }

    public static void i(String tag, String msg, boolean writeToFile) {
    }

    public static void w(String tag, String msg, boolean writeToFile) {
    }

    public static void e(String tag, String msg, boolean writeToFile) {
    }
}
