/*
 * Helpers that the app's tests share for metrics. testMetricsLogger builds a logger over its own
 * new manager. RecordedMetrics attaches to an existing manager, so a test can see what the app's
 * own components record. Because it registers in its constructor, it must be created before the
 * code under test runs.
 */
package com.amazon.imdb.tv.mobile.app.metrics

import android.content.Context
import com.amazon.artnative.metrics.ARTNativeMetricCollector
import com.amazon.artnative.metrics.ARTNativeMetrics
import com.amazon.artnative.metrics.Event
import com.amazon.artnative.metrics.EventType
import com.amazon.identity.auth.device.api.DeviceDataStore
import com.amazon.identity.auth.device.api.MAPAccountManager
import com.amazon.imdb.tv.map.IdentityManagerImpl
import com.amazon.imdb.tv.metrics.impl.ARTNativeMetricsManager
import java.util.concurrent.CopyOnWriteArrayList

/** The metrics logger as the app's module builds it, over the sign-in stand-in. */
fun testMetricsLogger(context: Context) = MetricsLogger(
    ARTNativeMetricsManager(ARTNativeMetrics()),
    IdentityManagerImpl(context, MAPAccountManager(context), DeviceDataStore.getInstance(context))
)

/** Listens to a metrics manager from now on: the counter names and engagement data of each event it records. */
class RecordedMetrics(private val manager: ARTNativeMetricsManager) : ARTNativeMetricCollector {
    // Events are added on the manager's recording thread and read on the test thread, so the list
    // must allow concurrent access.
    private val recorded = CopyOnWriteArrayList<String>()

    init {
        // Registers as a non-default collector for operational and engagement events only. Events
        // recorded before construction are never seen.
        manager.registerCollector(this, false, setOf(EventType.OPERATIONAL, EventType.ENGAGEMENT))
    }

    override fun getName() = "RecordedMetrics"

    override fun recordEvent(event: Event) {
        // For counter events only the counter names are kept, not their values.
        recorded += event.counters.keys
        // Engagement events add the string stored under "data", and events without it add nothing.
        event.data["data"]?.let { recorded += it }
    }

    /** What was recorded so far, once the recording thread has handed it on. */
    fun get(): List<String> {
        // The empty task returns only after the recordings queued before it have been handed to
        // recordEvent.
        manager.executorService.submit {}.get()
        return recorded.toList()
    }
}
