package com.moengage.core.internal.analytics;

/**
 * Where an app open came from: the attribution values a campaign carries.
 */
public class TrafficSource {
    public final String source;
    public final String medium;
    public final String campaignName;
    public final String campaignId;

    /**
     * Any field may be null, as when the payload or store lacks that key.
     */
    public TrafficSource(String source, String medium, String campaignName, String campaignId) {
        this.source = source;
        this.medium = medium;
        this.campaignName = campaignName;
        this.campaignId = campaignId;
    }
}
