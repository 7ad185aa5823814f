/*
 * Broadcasts strings through one process-wide instance built in the holder's static initializer;
 * notifyObservers calls update on each entry of the public ArrayList in order, so changing the
 * list from inside update throws ConcurrentModificationException.
 */
package io.selvedex.sdk.component;

import java.util.ArrayList;
import java.util.List;

public final class StringObserverHub {

    public static final class SingletonHolder {
        private static final StringObserverHub instance;
        static {
            instance = new StringObserverHub();
        }
        public static StringObserverHub getInstance() {
            return instance;
        }

    }
    public List<IObserver<String>> observers = new ArrayList<>();

    private StringObserverHub() {}

    public final void notifyObservers(String str) {
        for (IObserver<String> observer : observers) {
            observer.update(str);
        }
    }
}
