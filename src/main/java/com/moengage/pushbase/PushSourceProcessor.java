/*
 * Maps the payload's three utm keys and its campaign id into a TrafficSource. Any absent key comes
 * out null, and the Bundle is read again on each call.
 */
package com.moengage.pushbase;

import android.os.Bundle;

import com.moengage.core.internal.analytics.TrafficSource;

/**
 * Reads the attribution keys out of a push payload.
 */
public class PushSourceProcessor {
    private final Bundle extras;

    public PushSourceProcessor(Bundle extras) {
        this.extras = extras;
    }

    public TrafficSource getTrafficSourceForCampaign() {
        return new TrafficSource(extras.getString("utm_source"), extras.getString("utm_medium"),
                extras.getString("utm_campaign"), extras.getString("gcm_campaign_id"));
    }
}
