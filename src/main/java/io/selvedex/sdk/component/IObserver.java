/*
 * Single-method listener that takes the values pushed to it through update.
 */
package io.selvedex.sdk.component;

public interface IObserver<T> {
    void update(T value);
}
