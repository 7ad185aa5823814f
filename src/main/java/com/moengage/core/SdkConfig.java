package com.moengage.core;

/**
 * The SDK-wide configuration that the app sets before push messages arrive.
 */
public class SdkConfig {
    /**
     * One shared instance; changes to its fields are seen by every reader.
     */
    private static final SdkConfig CONFIG = new SdkConfig();

    /**
     * The reference is final, but its fields stay writable.
     */
    public final PushConfig pushConfig = new PushConfig();

    public static SdkConfig getConfig() {
        return CONFIG;
    }

    /**
     * How notifications look. -1 means not configured.
     */
    public static class PushConfig {
        /** Colour resource id. */
        public int notificationColor = -1;
        /** Drawable resource id. */
        public int smallIcon = -1;
        /** Drawable resource id. */
        public int largeIcon = -1;
        /**
         * Defaults to false.
         */
        public boolean isLargeIconOptedOut;
    }
}
