/*
 * Groups the storage, the Android context and the AdvertisingIdInfo in public mutable fields, the
 * same three values CommonModelBuilder takes.
 */
package io.selvedex.sdk.request;

import android.content.Context;

import io.selvedex.sdk.core.module.AdvertisingIdInfo;
import io.selvedex.sdk.repository.EventDispatcher;

public final class ComponentHolder {
    public EventDispatcher storage;
    public Context context;
    public AdvertisingIdInfo component;

    public ComponentHolder(EventDispatcher storage, Context context, AdvertisingIdInfo component) {
        this.storage = storage;
        this.context = context;
        this.component = component;
    }
}
