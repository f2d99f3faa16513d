package com.velderen.sdk.utils;

import android.util.Log;

/**
 * The SDK's log lines, all under one tag. Nothing is printed until setDebug(true).
 */
public final class MyLog {
    private static final String TAG = "VelderenSdk";
    private static volatile boolean debug;

    private MyLog() {
    }

    public static void setDebug(boolean debug) {
        MyLog.debug = debug;
    }

    public static void i(String msg) {
        if (debug) Log.i(TAG, msg);
    }

    public static void d(String msg) {
        if (debug) Log.d(TAG, msg);
    }

    public static void w(String msg) {
        if (debug) Log.w(TAG, msg);
    }

    public static void e(String msg) {
        if (debug) Log.e(TAG, msg);
    }
}
