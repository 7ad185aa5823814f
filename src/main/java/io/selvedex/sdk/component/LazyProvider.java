package io.selvedex.sdk.component;

/**
 * Builds its component on the first get() and hands out the same one afterwards.
 */
public final class LazyProvider<T> {
    private final ComponentFactory.Provider<T> provider;
    private T value;

    private LazyProvider(ComponentFactory.Provider<T> provider) {
        this.provider = provider;
    }

    public static <T> LazyProvider<T> of(ComponentFactory.Provider<T> provider) {
        return new LazyProvider<>(provider);
    }

    /**
     * Synchronized so that concurrent callers share one build. A null result or an exception
     * caches nothing, so the next get() builds again.
     */
    public final synchronized T get() throws ComponentFactory.ComponentCreateException {
        if (value == null) {
            value = provider.get();
        }
        return value;
    }
}
