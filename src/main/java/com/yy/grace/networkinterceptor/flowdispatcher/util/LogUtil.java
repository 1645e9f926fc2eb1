/*
 * Static logging helpers that pass each debug, info or error message, with its tag, to the logger
 * returned by Grace.getILog(); isLogEnable always returns true.
 */
package com.yy.grace.networkinterceptor.flowdispatcher.util;

import com.yy.grace.Grace;

/**
 * Writes through {@link Grace#getILog()}.
 */
public class LogUtil {

    public static boolean isLogEnable() {
        return true;
    }

    public static void d(String tag, String msg) {
        Grace.getILog().d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Grace.getILog().i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Grace.getILog().e(tag, msg);
    }
}
