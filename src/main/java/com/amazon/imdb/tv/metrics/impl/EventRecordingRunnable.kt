/*
 * Passes one event to the manager's ARTNativeMetrics when run on the manager's recording thread.
 */
package com.amazon.imdb.tv.metrics.impl

import com.amazon.artnative.metrics.Event

internal class EventRecordingRunnable(
    private val manager: ARTNativeMetricsManager,
    private val event: Event
) : Runnable {
    override fun run() {
        manager.artNativeMetrics.recordEvent(
            event
        )
    }
}
