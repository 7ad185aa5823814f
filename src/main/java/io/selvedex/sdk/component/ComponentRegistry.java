/*
 * Builds and hands out the SDK's shared components, each wrapped in a LazyProvider whose get()
 * runs one of the private create methods below. Create methods reach their own dependencies
 * through the same getters, so asking for one component can resolve a chain: SessionState pulls in
 * the EventDispatcher, which pulls in the StorageBackend, which needs the Context. setContext must
 * therefore come before most getters, and initProviders before any getter backed by a provider it
 * assigns; reset undoes only that second group.
 */
package io.selvedex.sdk.component;

import android.content.Context;

import io.selvedex.sdk.component.session.DeeplinkState;
import io.selvedex.sdk.component.session.SessionContext;
import io.selvedex.sdk.component.session.SessionData;
import io.selvedex.sdk.component.session.SessionState;
import io.selvedex.sdk.configuration.SessionCallback;
import io.selvedex.sdk.core.module.AdvertisingIdInfo;
import io.selvedex.sdk.core.info.InfoCollector;
import io.selvedex.sdk.core.module.LifecycleComponent;
import io.selvedex.sdk.repository.EventDispatcher;
import io.selvedex.sdk.repository.RepositoryImpl;
import io.selvedex.sdk.core.repository.storage.DefaultStorageBackend;
import io.selvedex.sdk.core.repository.storage.StorageBackend;
import io.selvedex.sdk.domain.DataStore;

public final class ComponentRegistry implements ComponentFactory {

    /**
     * Set through setContext; getContext throws while it is still null, which fails every
     * component whose create chain reaches storage or uses the Context directly.
     */
    private Context context;

    private LazyProvider<SessionData> sessionDataProvider;
    private LazyProvider<EventValidator> eventValidatorProvider;
    private LazyProvider<LegacyDatabaseHelper> legacyDbProvider; // V1 마이그레이션을 위한 데이터베이스 핼퍼
    private LazyProvider<StorageBackend> storageProvider; // 공용 저장소
    private LazyProvider<EventDispatcher> preferencesProvider; // 공용 설정 객체
    private LazyProvider<AdvertisingIdInfo> advertisingIdInfoProvider;
    private LazyProvider<LifecycleComponent> lifecycleComponentProvider;
    private LazyProvider<DataStore> dataStoreProvider;
    private LazyProvider<IEventSender> eventSenderProvider;
    private LazyProvider<EventRepository> userPropertiesProvider;
    private LazyProvider<SettingsStore> settingsProvider;
    private LazyProvider<SessionState> sessionStateProvider;
    private LazyProvider<DeeplinkState> deeplinkStateProvider;
    /**
     * Assigned at its declaration rather than in the constructor or initProviders, so it is never
     * null and reset leaves it in place.
     */
    private LazyProvider<FallbackComponent> fallbackProvider = LazyProvider.of(ComponentRegistry::createDefaultComponent);
    private LazyProvider<V1ToV2Migrator> migratorProvider;
    private LazyProvider<EventPipeline> eventPipelineProvider; // 전송할 이벤트를 전송할 때까지 모아서 처리하는 객체
    private LazyProvider<InfoProvider> infoProvider;
    private LazyProvider<SessionContext> sessionContextProvider;
    private SessionCallback configurationProvider;

    /**
     * The create methods behind these providers call only getters backed by other
     * constructor-assigned providers or the fallback, so these components can be resolved before
     * initProviders runs, and reset does not touch them.
     */
    public ComponentRegistry() {
        storageProvider = LazyProvider.of(this::createStorage);
        preferencesProvider = LazyProvider.of(this::createPreferences);
        dataStoreProvider = LazyProvider.of(this::createDataStore);
        advertisingIdInfoProvider = LazyProvider.of(this::createAdvertisingIdInfo);
        lifecycleComponentProvider = LazyProvider.of(this::createLifecycleComponent);
        eventSenderProvider = LazyProvider.of(this::createEventSender);
        sessionDataProvider = LazyProvider.of(this::createSessionData);
        sessionContextProvider = LazyProvider.of(this::createSessionContext);
        legacyDbProvider = LazyProvider.of(this::createLegacyDatabase);
        eventValidatorProvider = LazyProvider.of(this::createEventValidator);
    }

    /**
     * Feeds fallbackProvider; getFallbackComponent builds the same type directly if that
     * provider's get() fails.
     */
    private static FallbackComponent createDefaultComponent() throws ComponentCreateException {
        return new DefaultFallbackComponent();
    }

    private StorageBackend createStorage() throws ComponentCreateException {
        return new DefaultStorageBackend(getContext());
    }

    /**
     * getFallbackComponent never throws, so of the two dependencies only storage creation, and
     * thus a missing Context, can fail here.
     */
    private EventDispatcher createPreferences() throws ComponentCreateException {
        return new EventDispatcher(getStorage(), getFallbackComponent());
    }

    /**
     * RepositoryImpl is handed the registry itself rather than individual components.
     */
    private DataStore createDataStore() throws ComponentCreateException {
        return new RepositoryImpl(this);
    }

    private AdvertisingIdInfo createAdvertisingIdInfo() throws ComponentCreateException {
        return new AdvertisingIdInfo(getPreferences(), getContext());
    }

    private LifecycleComponent createLifecycleComponent() throws ComponentCreateException {
        return new LifecycleComponent(getPreferences(), getContext());
    }

    private IEventSender createEventSender() throws ComponentCreateException {
        return new EventSender(getPreferences(), getContext(), getAdvertisingIdInfo());
    }

    private SessionData createSessionData() throws ComponentCreateException {
        return new SessionData(getPreferences(), getContext());
    }

    private SessionContext createSessionContext() throws ComponentCreateException {
        return new SessionContext(getPreferences(), getDataStore());
    }

    private LegacyDatabaseHelper createLegacyDatabase() throws ComponentCreateException {
        return LegacyDatabaseHelper.create(getContext());
    }

    private EventValidator createEventValidator() throws ComponentCreateException {
        return new EventValidator(getPreferences());
    }

    private EventRepository createUserPropertiesStore() throws ComponentCreateException {
        return new EventRepository(getStorage(), getFallbackComponent(), getPreferences());
    }

    private SettingsStore createSettingsStore() throws ComponentCreateException {
        return new SettingsStore(getPreferences());
    }

    /**
     * Resolving the session state also builds the migrator, pipeline and legacy database.
     */
    private SessionState createSessionState() throws ComponentCreateException {
        // migratorProvider is read directly and is null until initProviders has run.
        return new SessionState(
                getPreferences(), sessionDataProvider.get(), getDataStore(), getSettingsStore(), migratorProvider.get()
        );
    }

    private DeeplinkState createDeeplinkState() throws ComponentCreateException  {
        return new DeeplinkState(getPreferences(), getSettingsStore());
    }

    /**
     * Building the migrator opens the legacy database file and, through the event pipeline, builds
     * the event sender as well.
     */
    private V1ToV2Migrator createMigrator() throws ComponentCreateException {
        return new V1ToV2Migrator(getPreferences(), getUserPropertiesStore(), legacyDbProvider.get(), getEventPipeline());
    }

    /**
     * eventSenderProvider is read directly, so the pipeline's sender is an EventSender built from
     * preferences, context and advertising-id info.
     */
    private EventPipeline createEventPipeline() throws ComponentCreateException {
        return new EventPipeline(eventSenderProvider.get(), getPreferences());
    }

    private InfoProvider createInfoProvider() throws ComponentCreateException {
        return new InfoProvider(getEventPipeline(), new InfoCollector());
    }

    /**
     * Assigns the providers whose create methods depend on one another or on settings, user
     * properties and the pipeline; calling it again replaces each with a new provider object.
     */
    @Override
    public final void initProviders() {
        userPropertiesProvider = LazyProvider.of(this::createUserPropertiesStore);
        settingsProvider = LazyProvider.of(this::createSettingsStore);
        sessionStateProvider = LazyProvider.of(this::createSessionState);
        deeplinkStateProvider = LazyProvider.of(this::createDeeplinkState);
        migratorProvider = LazyProvider.of(this::createMigrator);
        eventPipelineProvider = LazyProvider.of(this::createEventPipeline);
        infoProvider = LazyProvider.of(this::createInfoProvider);
    }

    private SettingsStore getSettingsStore() throws ComponentCreateException {
        return settingsProvider.get();
    }

    private StorageBackend getStorage() throws ComponentCreateException { return storageProvider.get(); }

    private EventPipeline getEventPipeline() throws ComponentCreateException {
        return eventPipelineProvider.get();
    }

    @Override
    public final Context getContext() throws ComponentCreateException {
        // The message asks for the Android context to be supplied first; callers up the create
        // chain receive it as a ComponentCreateException.
        if (context == null) {
            throw new ComponentCreateException("안드로이드 컨텍스트를 먼저 입력해야 합니다.");
        }
        return context;
    }

    @Override
    public final void setContext(Context context) {
        this.context = context;
    }

    @Override
    public final EventRepository getUserPropertiesStore() throws ComponentCreateException {
        return userPropertiesProvider.get();
    }

    @Override
    public final void setConfiguration(SessionCallback configuration) {
        this.configurationProvider = configuration;
    }

    @Override
    public final SessionState getSessionState() throws ComponentCreateException {
        return sessionStateProvider.get();
    }

    @Override
    public final DeeplinkState getDeeplinkState() throws ComponentCreateException {
        return deeplinkStateProvider.get();
    }

    @Override
    public final FallbackComponent getFallbackComponent() {
        FallbackComponent fallback;
        // Never throws: a failed get() is answered with a new DefaultFallbackComponent, so callers
        // need not handle a failure from this getter.
        try {
            fallback = fallbackProvider.get();
        } catch (ComponentCreateException e) {
            fallback = new DefaultFallbackComponent();
        }
        return fallback;
    }

    @Override
    public final EventDispatcher getPreferences() throws ComponentCreateException {
        return preferencesProvider.get();
    }

    @Override
    public final AdvertisingIdInfo getAdvertisingIdInfo() throws ComponentCreateException {
        return advertisingIdInfoProvider.get();
    }

    @Override
    public final LifecycleComponent getLifecycleComponent() throws ComponentCreateException {
        return lifecycleComponentProvider.get();
    }

    @Override
    public final DataStore getDataStore() throws ComponentCreateException {
        return dataStoreProvider.get();
    }

    @Override
    public final SessionObserver getSessionObserver() throws ComponentCreateException {
        // The session observer is the InfoProvider from createInfoProvider, so resolving it also
        // builds the event pipeline and its sender.
        return infoProvider.get();
    }

    @Override
    public final SessionContext getSessionContext() throws ComponentCreateException {
        return sessionContextProvider.get();
    }

    @Override
    public final EventValidator getEventValidator() throws ComponentCreateException {
        return eventValidatorProvider.get();
    }

    @Override
    public final void reset() {
        // Clears the shared ComponentState singleton and drops only the providers initProviders
        // assigns; until initProviders is called again, getters backed by them dereference a null
        // field and throw NullPointerException, while the context and constructor-assigned
        // providers stay as they were.
        ComponentState.SingletonHolder.getInstance().clear();
        userPropertiesProvider = null;
        settingsProvider = null;
        sessionStateProvider = null;
        deeplinkStateProvider = null;
        migratorProvider = null;
        eventPipelineProvider = null;
        infoProvider = null;
    }

}
