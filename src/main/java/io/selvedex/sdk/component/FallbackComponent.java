package io.selvedex.sdk.component;

/**
 * What a storage-backed component does with a stored value it cannot read.
 */
public interface FallbackComponent {
    /**
     * Gets the key and the raw stored value. An exception here would reach the caller's read.
     */
    void onUnreadable(String key, Object value);
}
