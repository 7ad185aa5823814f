/*
 * Runs storage.commit on its own single scheduler thread; start() and stop() are synchronized and
 * check the current future, so a repeated start or stop does nothing.
 */
package io.selvedex.sdk.component;

import io.selvedex.sdk.repository.EventDispatcher;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * While Wi-Fi is connected, commits the SDK storage every minute, starting at once.
 */
public final class WifiRepeater {
    private final EventDispatcher storage;
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> repeat;

    public WifiRepeater(EventDispatcher storage) {
        this.storage = storage;
    }

    public final synchronized void start() {
        if (repeat == null) {
            // A fixed delay counts the minute from the end of each commit, so a slow commit never
            // overlaps the next one.
            repeat = scheduler.scheduleWithFixedDelay(storage::commit, 0L, 60L, TimeUnit.SECONDS);
        }
    }

    public final synchronized void stop() {
        if (repeat != null) {
            repeat.cancel(false);
            repeat = null;
        }
    }
}
