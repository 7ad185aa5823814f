/*
 * Builds a component once from a provider and wraps it; an empty wrapper makes then() and map() do
 * nothing, and orDefault() hand back the fallback.
 */
package io.selvedex.sdk.component;

import java.util.Arrays;
import java.util.function.Function;

/**
 * Gets a component now and hands it on; when it cannot be built, nothing is handed on.
 */
public final class Icarus<T> {
    private final T value;

    private Icarus(T value) {
        this.value = value;
    }

    public static <T> Icarus<T> of(ComponentFactory.Provider<T> provider) {
        try {
            return new Icarus<>(provider.get());
        } catch (ComponentFactory.ComponentCreateException e) {
            // The build failure is only logged, with its stack trace, and the wrapper stays empty
            // instead of rethrowing.
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            return new Icarus<>(null);
        }
    }

    public final void then(IObserver<? super T> observer) {
        if (value != null) {
            observer.update(value);
        }
    }

    public final <R> Icarus<R> map(Function<? super T, R> function) {
        // A null result from the function also gives an empty wrapper.
        return new Icarus<>(value == null ? null : function.apply(value));
    }

    public final T orDefault(T defaultValue) {
        return value == null ? defaultValue : value;
    }
}
