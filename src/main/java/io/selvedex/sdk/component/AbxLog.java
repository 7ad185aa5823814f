package io.selvedex.sdk.component;

import android.util.Log;

/**
 * SDK logging. The flag is true for SDK-internal messages and false for those aimed at the app
 * developer.
 */
public final class AbxLog {
    private static final String TAG = "Selvedex";

    private AbxLog() {
    }

    /**
     * The flag does not change the output; every level logs under the same tag.
     */
    public static void d(String message, boolean internal) {
        Log.d(TAG, message);
    }

    public static void w(String message, boolean internal) {
        Log.w(TAG, message);
    }

    public static void e(String message, boolean internal) {
        Log.e(TAG, message);
    }
}
