package com.moengage.core;

import android.util.Log;

/**
 * Verbose and error logging of the MoEngage modules.
 */
public class Logger {
    /**
     * One tag for every message, so filtering the log on it shows all of them.
     */
    private static final String TAG = "MoEngage";

    private Logger() {
    }

    public static void v(String message) {
        Log.v(TAG, message);
    }

    public static void e(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
