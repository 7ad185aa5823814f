package com.moengage.core.internal.analytics;

import android.content.Context;

import com.moengage.pushbase.repository.PushDAO;

/**
 * Credits app opens to the campaign that caused them.
 */
public class AnalyticsHelper {
    private static AnalyticsHelper instance;

    private AnalyticsHelper() {
    }

    /**
     * Creates one shared instance on first call; synchronized so concurrent first calls still get
     * the same one.
     */
    public static synchronized AnalyticsHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsHelper();
        }
        return instance;
    }

    /**
     * Keeps the clicked campaign's traffic source as the current one.
     */
    public void onNotificationClicked(Context context, TrafficSource source) {
        // Replaces any earlier saved source, so the latest click is the one credited.
        PushDAO.getInstance().saveTrafficSource(context, source);
    }
}
