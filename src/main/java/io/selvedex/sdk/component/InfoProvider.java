package io.selvedex.sdk.component;

import io.selvedex.sdk.core.info.InfoCollector;
import io.selvedex.sdk.domain.model.Event;

/**
 * The SessionObserver: collects built events and hands them to the pipeline, which sends them,
 * when the session starts, pauses or stops.
 */
public final class InfoProvider implements SessionObserver {
    private final EventPipeline pipeline;
    private final InfoCollector collector;

    public InfoProvider(EventPipeline pipeline, InfoCollector collector) {
        this.pipeline = pipeline;
        this.collector = collector;
    }

    @Override
    public final void onEvent(Event event) {
        // Only collects; nothing is sent until the next start, pause or stop.
        collector.collect(event);
    }

    @Override
    public final void onStart() {
        flush();
    }

    @Override
    public final void onPause() {
        flush();
    }

    @Override
    public final void onStop() {
        flush();
    }

    private void flush() {
        // Collected events are queued before the flush, so each flush sends everything collected
        // since the last one.
        pipeline.add(collector.drain());
        pipeline.flush();
    }
}
