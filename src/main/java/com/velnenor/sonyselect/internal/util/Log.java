/*
 * Passes each debug, info and error call straight to android.util.Log with the same tag and
 * message, adding no filtering or formatting.
 */
package com.velnenor.sonyselect.internal.util;

/**
 * The SDK's log calls, forwarded to {@link android.util.Log}.
 */
public final class Log {

    private Log() {
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    /**
     * android.util.Log appends the throwable's stack trace after the message.
     */
    public static void d(String tag, String msg, Throwable tr) {
        android.util.Log.d(tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }
}
