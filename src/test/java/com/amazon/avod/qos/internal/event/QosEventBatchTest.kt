/*
 * Runs the SDK's QoS event path against a local mock HTTP server. The QoS settings are pointed at
 * the server, and two metrics are reported through a reporter from the media system's component.
 * The event subtypes are collected from the POSTs the server receives, and the events left in the
 * event store's database are counted at the end.
 */
package com.amazon.avod.qos.internal.event

import android.content.Context
import android.database.DatabaseUtils
import com.amazon.avod.events.DBEventPersistance
import com.amazon.avod.events.EventManager
import com.amazon.avod.media.DaggerMediaSystem_MediaSystemComponent
import com.amazon.avod.media.MediaSystem
import com.amazon.video.sdk.startSdk
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class QosEventBatchTest {
    /**
     * After the SDK's start-up, with the server settings that keep the SDK player's QoS
     * events, the events a media-system reporter sends are stored and processed without the test
     * starting a pass: the pass after the first gathers the stored events into the QoS batch, the
     * pass after the second sends the batch as one POST of their bodies to the endpoint the QoS
     * settings name, and the sent events leave the store.
     */
    @Test
    fun storedEventsAreBatchedAndSent() {
        val app = RuntimeEnvironment.getApplication()
        startSdk(app)
        val server = MockWebServer()
        // Five empty responses are queued so that every POST made while the test waits gets an
        // answer, even if the events arrive over more than one POST.
        repeat(5) { server.enqueue(MockResponse()) }
        server.start()
        // The settings are committed synchronously before any event is reported.
        app.getSharedPreferences("ServerPreferences", Context.MODE_PRIVATE).edit()
            .putString("qos_shouldDropQoSEventsForSdkPlayer", "false").putString("qos_stopLOREReporting", "false")
            .putString("qos_endpointUrl", server.url("/qos/events").toString()).commit()
        val component = MediaSystem.getInstance().mMediaSystemComponent as DaggerMediaSystem_MediaSystemComponent
        val reporter = component.qosEventReporterFactoryProvider.get().newStandaloneEventReporter(null)
        val eventManager = EventManager.getInstance()
        // The readable database is taken up front for the final count of stored rows.
        val database = (eventManager.mEventPersistence as DBEventPersistance).mDBOpenHelperSupplier.get().readableDatabase

        reporter.reportMetric("Information", "first", null, "test", null)
        reporter.reportMetric("Information", "second", null, "test", null)

        val subtypes = mutableListOf<String>()
        // Requests are taken until both subtypes have been seen; each wait lasts up to 10 s, and a
        // timeout fails with the subtypes found so far.
        while (!subtypes.containsAll(listOf("first", "second"))) {
            val request = server.takeRequest(10, TimeUnit.SECONDS) ?: throw AssertionError("no POST of $subtypes")
            assertEquals("POST", request.method)
            assertEquals("/qos/events", request.requestUrl!!.encodedPath)
            // Each body is a JSON array of events, and their eventSubtype fields are collected.
            val sent = JSONArray(request.body.readUtf8())
            (0 until sent.length()).mapTo(subtypes) { sent.getJSONObject(it).getString("eventSubtype") }
        }
        // The pass that sent them removes them once the answer is in.
        eventManager.mProcessingExecutor.submit {}.get()
        // The query counts QOS rows whose body holds the note test, the value passed to
        // reportMetric, so that other events are not counted.
        val ours = arrayOf("QOS", "%\"note\":\"test\"%")
        assertEquals(0, DatabaseUtils.queryNumEntries(database, "events", "Type=? AND Body LIKE ?", ours))
        server.shutdown()
    }
}
