/*
 * Tests metrics from two ends. The first test routes events from MetricsLogger through an
 * ARTNativeMetricsManager to collectors chosen by event type. The second sends a real batch to a
 * local HTTP server when the app goes to the background. In both tests, an empty task is queued on
 * the manager's executor and waited on, so recordings already queued there have run before
 * anything is checked.
 */
package com.amazon.imdb.tv.mobile.app.metrics

import android.content.Intent
import android.os.Looper
import androidx.startup.InitializationProvider
import com.amazon.artnative.metrics.ARTNativeMetricCollector
import com.amazon.artnative.metrics.ARTNativeMetrics
import com.amazon.artnative.metrics.Event
import com.amazon.artnative.metrics.EventType
import com.amazon.identity.auth.device.api.DeviceDataStore
import com.amazon.identity.auth.device.api.MAPAccountManager
import com.amazon.imdb.tv.map.IdentityManagerImpl
import com.amazon.imdb.tv.metrics.impl.ARTNativeMetricsManager
import com.amazon.imdb.tv.mobile.app.MainApplication
import com.amazon.imdb.tv.mobile.app.PlatformApplication
import com.amazon.imdb.tv.mobile.app.rn.PlatformReactNativeActivity
import com.amazon.minerva.client.thirdparty.api.AmazonMinervaServiceInitializer
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MetricsLoggerTest {
    /** App metrics reach the collectors of their type on the recording thread; the default collector gets every event. */
    @Test
    fun metricsReachTheCollectorsOfTheirType() {
        val app = RuntimeEnvironment.getApplication()
        // A fresh manager, so only the two collectors registered below receive events.
        val manager = ARTNativeMetricsManager(ARTNativeMetrics())
        val operational = mutableListOf<Event>()
        val other = mutableListOf<Event>()
        fun collector(name: String, into: MutableList<Event>) = object : ARTNativeMetricCollector {
            override fun getName() = name
            override fun recordEvent(event: Event) { into.add(event) }
        }
        // This collector is registered only for OPERATIONAL events, so the engagement metric must
        // not reach it.
        manager.registerCollector(collector("operational", operational), false, setOf(EventType.OPERATIONAL))
        // The true flag with an empty type set registers this as the default collector. It is
        // expected to get every event, whatever its type.
        manager.registerCollector(collector("default", other), true, emptySet())
        val logger = MetricsLogger(manager, IdentityManagerImpl(app, MAPAccountManager(app), DeviceDataStore.getInstance(app)))

        logger.recordOECounterMetric("AppStart")
        // The engagement payload is a JSON string that MetricsLogger receives unparsed.
        logger.recordEngagmentMetric("{\"pageType\":\"Login\"}")
        // Waiting on an empty task submitted to the executor lets both recordings reach the
        // collectors first.
        manager.executorService.submit {}.get()

        // single() fails if the operational collector got anything besides the one counter event.
        // That event's AppStart counter is expected to be 1.0.
        assertEquals(1.0, operational.single().counters["AppStart"])
        // The default collector saw both events in recording order, and the types are compared by
        // their enum names.
        assertEquals(listOf(EventType.OPERATIONAL.name, EventType.ENGAGEMENT.name), other.map { it.eventType })
    }

    /** When the app goes to the background, the metrics batch is flushed to its endpoint. */
    @Test
    @Config(application = PlatformApplication::class)
    fun backgroundFlushesTheMetricsBatch() {
        val server = MockWebServer()
        // The metrics endpoint is pointed at the local server before the app starts sending.
        AmazonMinervaServiceInitializer.getInstance().setEndpoint(server.url("/metricEvents").toUrl())
        val app = RuntimeEnvironment.getApplication() as MainApplication
        // Android creates the manifest's providers as the app starts; Robolectric leaves that to the test.
        Robolectric.buildContentProvider(InitializationProvider::class.java).create()
        // Launching the activity brings the app to the foreground, so the later pause and stop
        // count as going to the background.
        val activity = Robolectric.buildActivity(PlatformReactNativeActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        app.metricLogger.recordOECounterMetric("BeforeBackground")
        // The counter must be recorded before the app goes to the background, or it would not be
        // in the flushed batch.
        app.artNativeMetricsManager.executorService.submit {}.get()

        activity.pause().stop()
        // Advances the main looper's clock by one second, so that delayed background work can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // takeRequest waits up to 10 seconds, and the !! fails the test if no request came. The
        // body must carry the counter name recorded before the background.
        assertTrue(server.takeRequest(10, TimeUnit.SECONDS)!!.body.readUtf8().contains("BeforeBackground"))
        server.shutdown()
    }
}
