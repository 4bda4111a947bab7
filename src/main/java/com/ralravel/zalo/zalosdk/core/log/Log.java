package com.ralravel.zalo.zalosdk.core.log;

import com.ralravel.zalo.devicetrackingsdk.Constant;

/**
 * The SDK's logger: each call writes to android.util.Log, under Constant.LOG_TAG when no tag is
 * given.
 */
public class Log {

    public static void v(String message) {
        android.util.Log.v(Constant.LOG_TAG, message);
    }

    public static void v(String tag, String message) {
        android.util.Log.v(tag, message);
    }

    public static void d(String message) {
        android.util.Log.d(Constant.LOG_TAG, message);
    }

    /**
     * The message is a format string for the arguments that follow, as in String.format.
     */
    public static void i(String tag, String format, Object... args) {
        android.util.Log.i(tag, args.length == 0 ? format : String.format(format, args));
    }

    public static void w(String tag, String message, Throwable throwable) {
        android.util.Log.w(tag, message, throwable);
    }

    public static void e(String message) {
        android.util.Log.e(Constant.LOG_TAG, message);
    }

    public static void e(Throwable throwable) {
        android.util.Log.e(Constant.LOG_TAG, String.valueOf(throwable.getMessage()), throwable);
    }
}
