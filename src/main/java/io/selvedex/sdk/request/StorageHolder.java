/*
 * Wraps a single EventDispatcher in a public mutable field.
 */
package io.selvedex.sdk.request;

import io.selvedex.sdk.repository.EventDispatcher;

public final class StorageHolder {
    public EventDispatcher storage;

    public StorageHolder(EventDispatcher storage) {
        this.storage = storage;
    }
}
