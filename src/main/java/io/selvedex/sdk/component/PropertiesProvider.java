package io.selvedex.sdk.component;

import io.selvedex.sdk.domain.model.EventProperties;

import java.util.HashMap;

/**
 * Source of the user properties attached to events.
 */
public interface PropertiesProvider {
    EventProperties getProperties();

    /**
     * No user properties.
     */
    final class DefaultPropertiesProvider implements PropertiesProvider {
        @Override
        public final EventProperties getProperties() {
            // A null snapshot id and a new empty map on each call.
            return new EventProperties(null, new HashMap<>());
        }
    }
}
