/*
 * The contract for the registry that builds SDK components. Callers set the context, call
 * initProviders and then fetch components. Every getter except getFallbackComponent declares
 * ComponentCreateException for a component that cannot be built. setConfiguration supplies the
 * session callback after the registry already exists.
 */
package io.selvedex.sdk.component;

import android.content.Context;

import io.selvedex.sdk.component.session.DeeplinkState;
import io.selvedex.sdk.component.session.SessionContext;
import io.selvedex.sdk.component.session.SessionState;
import io.selvedex.sdk.configuration.SessionCallback;
import io.selvedex.sdk.core.module.AdvertisingIdInfo;
import io.selvedex.sdk.core.module.LifecycleComponent;
import io.selvedex.sdk.domain.DataStore;
import io.selvedex.sdk.repository.EventDispatcher;

/**
 * Builds and hands out the SDK components.
 */
public interface ComponentFactory {

    /**
     * Thrown when a component cannot be built, e.g. before the context is set.
     */
    class ComponentCreateException extends Exception {
        public ComponentCreateException(String message) {
            super(message);
        }
    }

    /**
     * Builds a component.
     */
    interface Provider<T> {
        /**
         * Declared to throw so that building a component can fail, as when its context is not yet
         * set.
         */
        T get() throws ComponentCreateException;
    }

    /**
     * Selvedex.start calls this right after setContext and before fetching any component.
     */
    void initProviders();

    Context getContext() throws ComponentCreateException;

    void setContext(Context context);

    /**
     * Returns the user-properties store, which is an EventRepository.
     */
    EventRepository getUserPropertiesStore() throws ComponentCreateException;

    /**
     * Selvedex.start calls this with the session handler once the data store has been built.
     */
    void setConfiguration(SessionCallback configuration);

    SessionState getSessionState() throws ComponentCreateException;

    DeeplinkState getDeeplinkState() throws ComponentCreateException;

    /**
     * The only getter that declares no checked exception, so a fallback for reporting unreadable
     * values can be fetched without handling one.
     */
    FallbackComponent getFallbackComponent();

    EventDispatcher getPreferences() throws ComponentCreateException;

    AdvertisingIdInfo getAdvertisingIdInfo() throws ComponentCreateException;

    LifecycleComponent getLifecycleComponent() throws ComponentCreateException;

    DataStore getDataStore() throws ComponentCreateException;

    SessionObserver getSessionObserver() throws ComponentCreateException;

    SessionContext getSessionContext() throws ComponentCreateException;

    EventValidator getEventValidator() throws ComponentCreateException;

    void reset();
}
