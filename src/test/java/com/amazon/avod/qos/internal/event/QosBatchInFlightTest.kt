package com.amazon.avod.qos.internal.event

import android.content.Context
import android.database.DatabaseUtils
import com.amazon.avod.events.DBEventPersistance
import com.amazon.avod.events.EventManager
import com.amazon.avod.media.DaggerMediaSystem_MediaSystemComponent
import com.amazon.avod.media.MediaSystem
import com.amazon.video.sdk.startSdk
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Kept apart from [QosEventBatchTest]: the SDK's start-up and the QoS settings it reads are kept
 * for the life of the JVM, and each test class gets its own.
 */
@RunWith(RobolectricTestRunner::class)
class QosBatchInFlightTest {
    /**
     * An event stored while its batch's POST is on the way was not in that POST, so the batch's
     * success does not remove it: it stays stored, or goes in a later POST.
     */
    @Test
    fun eventStoredWhileBatchIsSentIsKept() {
        val app = RuntimeEnvironment.getApplication()
        startSdk(app)
        val server = MockWebServer()
        app.getSharedPreferences("ServerPreferences", Context.MODE_PRIVATE).edit()
            .putString("qos_shouldDropQoSEventsForSdkPlayer", "false").putString("qos_stopLOREReporting", "false")
            .putString("qos_endpointUrl", server.url("/qos/events").toString()).commit()
        val component = MediaSystem.getInstance().mMediaSystemComponent as DaggerMediaSystem_MediaSystemComponent
        val reporter = component.qosEventReporterFactoryProvider.get().newStandaloneEventReporter(null)
        val eventManager = EventManager.getInstance()
        val database = (eventManager.mEventPersistence as DBEventPersistance).mDBOpenHelperSupplier.get().readableDatabase
        val bodies = CopyOnWriteArrayList<String>()
        val sent = { subtype: String -> bodies.any { it.contains("\"eventSubtype\":\"$subtype\"") } }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val body = request.body.readUtf8()
                if (!sent("batched") && body.contains("\"eventSubtype\":\"batched\"")) {
                    // Stored before the answer to the batch comes back.
                    reporter.reportMetric("Information", "late", null, "test", null)
                    (reporter.mQoSMetricEventSender.mExecutor as ExecutorService).submit {}.get()
                    eventManager.mQueueingExecutor.submit {}.get()
                }
                bodies.add(body)
                return MockResponse()
            }
        }

        repeat(2) { reporter.reportMetric("Information", "batched", null, "test", null) }
        val deadline = System.currentTimeMillis() + 10_000
        while (!sent("batched") && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
        }
        assertTrue("no POST of the batch", sent("batched"))
        repeat(3) { eventManager.mQueueingExecutor.submit {}.get(); eventManager.mProcessingExecutor.submit {}.get() }
        val late = arrayOf("QOS", "%\"eventSubtype\":\"late\"%")
        assertTrue("late event lost", DatabaseUtils.queryNumEntries(database, "events", "Type=? AND Body LIKE ?", late) == 1L || sent("late"))
        server.shutdown()
    }
}
