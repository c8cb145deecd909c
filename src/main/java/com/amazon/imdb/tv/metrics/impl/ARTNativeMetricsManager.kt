/*
 * Registers metric collectors with an ARTNativeMetrics instance, keyed by each EventType's name
 * string, and records events away from the caller's thread. Registration and lookup both use the
 * enum name, so they always agree on keys. recordEvent queues each event on a single-thread
 * executor, where EventRecordingRunnable passes it to ARTNativeMetrics in submission order.
 */
package com.amazon.imdb.tv.metrics.impl

import com.amazon.imdb.tv.logging.piiAwareLogger
import com.amazon.artnative.metrics.ARTNativeMetricCollector
import com.amazon.artnative.metrics.ARTNativeMetrics
import com.amazon.artnative.metrics.Event
import com.amazon.artnative.metrics.EventType
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ARTNativeMetricsManager(val artNativeMetrics: ARTNativeMetrics) {
    /**
     * A single worker thread means events are recorded one at a time, in the order recordEvent was
     * called.
     */
    val executorService: ExecutorService = Executors.newSingleThreadExecutor()
    private val logger by piiAwareLogger()

    fun getCollectors(eventType: EventType): List<ARTNativeMetricCollector> =
        artNativeMetrics.getCollectors(eventType.name)

    /**
     * Registers a metrics collector against a set of [EventType] values
     */
    fun registerCollector(
        collector: ARTNativeMetricCollector,
        default: Boolean,
        eventTypeSet: Set<EventType>
    ) {
        // Each call with default true assigns the default collector again, so the last such call
        // decides it.
        if (default) {
            logger.info(
                "Setting default metric collector for metric events: {}",
                collector.name
            )
            artNativeMetrics.defaultMetricsCollector = collector
        }
        eventTypeSet.forEach {
            logger.info(
                "Registering metric collector {} to listen to {} events",
                collector.name,
                it.name
            )
            // With an empty set nothing is registered per type, though the default collector may
            // still have been set above.
            artNativeMetrics.addCollectorToEventType(it.name, collector)
        }
    }

    /**
     * Hands the event to the registered collectors on the single recording thread.
     */
    fun recordEvent(event: Event) {
        // Returns at once and discards the Future from submit, so the caller never sees the result
        // of the recording.
        executorService.submit(EventRecordingRunnable(this, event))
    }
}
