/*
 * start() wires the SDK together. It builds the component registry, stores the app and secret
 * keys, and updates the lifecycle component. It then registers the data store's storage and
 * creates the session handler, which becomes both the registry's configuration and the shared
 * ConfigurationProvider. Activity lifecycle callbacks are forwarded to the session and the data
 * store before the session starts. The returned object exposes the registry, session and data
 * store.
 */
package io.selvedex.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import io.selvedex.sdk.component.ComponentFactory;
import io.selvedex.sdk.component.ComponentRegistry;
import io.selvedex.sdk.configuration.ConfigurationProvider;
import io.selvedex.sdk.configuration.SessionHandler;
import io.selvedex.sdk.core.data.EventMessage;
import io.selvedex.sdk.core.data.StorageKeys;
import io.selvedex.sdk.domain.DataStore;
import io.selvedex.sdk.repository.EventDispatcher;

/**
 * The SDK's start: an app calls start() once, from its Application, and reaches the SDK through
 * what it returns.
 */
public final class Selvedex {
    /**
     * The registry from which the session and data store were obtained.
     */
    public final ComponentRegistry components;
    /** The Active state: events, deeplinks, user properties, delete and restart. */
    public final SessionHandler session;
    /** Server requests, in-app messages and shutdown. */
    public final DataStore dataStore;

    /**
     * Private, so instances come only from start().
     */
    private Selvedex(ComponentRegistry components, SessionHandler session, DataStore dataStore) {
        this.components = components;
        this.session = session;
        this.dataStore = dataStore;
    }

    public static Selvedex start(Application application, String appKey, String secretKey)
            throws ComponentFactory.ComponentCreateException {
        // The context is set before initProviders, and components are fetched only after both
        // steps. Any component that cannot be built makes start() throw ComponentCreateException.
        ComponentRegistry components = new ComponentRegistry();
        components.setContext(application);
        components.initProviders();
        EventDispatcher storage = components.getPreferences();
        // The app key and secret key are saved through the preferences dispatcher, each tagged
        // with this class's name, before the lifecycle component and the data store are touched.
        storage.save(new EventMessage(StorageKeys.STRING_APPKEY, appKey, 5, Selvedex.class.getName(), true));
        storage.save(new EventMessage(StorageKeys.STRING_SECRETKEY, secretKey, 5, Selvedex.class.getName(), true));
        components.getLifecycleComponent().update();
        DataStore dataStore = components.getDataStore();
        dataStore.registerStorage();
        SessionHandler session = new SessionHandler(components, dataStore);
        // One SessionHandler serves as both the registry's configuration and the process-wide
        // ConfigurationProvider, so components reached either way share one session.
        components.setConfiguration(session);
        ConfigurationProvider.setInstance(session);
        // These callbacks run on the main thread for every activity of the app. They capture the
        // session and dataStore values created above.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                session.onActivityCreated(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // On start, the session is told before the data store.
                session.onActivityStarted(activity);
                dataStore.onActivityStarted(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Every activity pause pauses the data store's session, even when another activity
                // of the app is about to resume.
                dataStore.pauseSession();
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Any in-app dialog is dismissed before the data store hears that the activity
                // stopped.
                dataStore.dismissInAppDialog();
                dataStore.onActivityStopped(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        // The session starts last, once configuration and lifecycle callbacks are in place.
        session.start();
        return new Selvedex(components, session, dataStore);
    }
}
