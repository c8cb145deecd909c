package com.amazon.imdb.tv.mobile.app.metrics

import com.amazon.artnative.metrics.ARTNativeMetricCollector
import com.amazon.artnative.metrics.ARTNativeMetrics
import com.amazon.artnative.metrics.Event
import com.amazon.artnative.metrics.EventType
import com.amazon.identity.auth.device.api.DeviceDataStore
import com.amazon.identity.auth.device.api.MAPAccountManager
import com.amazon.imdb.tv.map.IdentityManagerImpl
import com.amazon.imdb.tv.metrics.impl.ARTNativeMetricsManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MetricsLoggerTest {
    /** A20: app metrics reach the collectors of their type on the recording thread; the default collector gets every event. */
    @Test
    fun metricsReachTheCollectorsOfTheirType() {
        val app = RuntimeEnvironment.getApplication()
        val manager = ARTNativeMetricsManager(ARTNativeMetrics())
        val operational = mutableListOf<Event>()
        val other = mutableListOf<Event>()
        fun collector(name: String, into: MutableList<Event>) = object : ARTNativeMetricCollector {
            override fun getName() = name
            override fun recordEvent(event: Event) { into.add(event) }
        }
        manager.registerCollector(collector("operational", operational), false, setOf(EventType.OPERATIONAL))
        manager.registerCollector(collector("default", other), true, emptySet())
        val logger = MetricsLogger(manager, IdentityManagerImpl(app, MAPAccountManager(app), DeviceDataStore.getInstance(app)))

        logger.recordOECounterMetric("AppStart")
        logger.recordEngagmentMetric("{\"pageType\":\"Login\"}")
        manager.executorService.submit {}.get()

        assertEquals(1.0, operational.single().counters["AppStart"])
        assertEquals(listOf(EventType.OPERATIONAL.name, EventType.ENGAGEMENT.name), other.map { it.eventType })
    }
}
