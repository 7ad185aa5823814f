package io.selvedex.sdk.component;

/**
 * Logs an unreadable value; the reader then uses its default.
 */
public final class DefaultFallbackComponent implements FallbackComponent {
    /**
     * Only logs and does not throw, so the caller goes on with its default.
     */
    @Override
    public final void onUnreadable(String key, Object value) {
        AbxLog.w("Unreadable stored value for " + key + ": " + value, true);
    }
}
