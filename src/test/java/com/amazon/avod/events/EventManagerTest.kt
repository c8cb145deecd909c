/*
 * Follows insights reports through the event pipeline with a MockWebServer in place of the
 * reporting service. The drain lambda submits an empty task to each of three executors in pipeline
 * order and waits on it. The first report is only stored under its batch. Once the batch child
 * limit is lowered to one, the next report causes the batch to go out as a single POST holding
 * both reports, after which the store is empty.
 */
package com.amazon.avod.events

import android.content.Context
import android.database.DatabaseUtils
import com.amazon.avod.config.HttpClientConfig
import com.amazon.avod.insights.InsightsEventReporter
import com.amazon.video.sdk.startSdk
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EventManagerTest {
    /**
     * After the SDK's start-up, an insights report is stored with the batch that gathers it;
     * once the batch is due it is sent to the service the endpoint setting names, and on success
     * the batch and its event leave the store.
     */
    @Test
    fun insightsReportIsStoredBatchedAndSent() {
        val app = RuntimeEnvironment.getApplication()
        startSdk(app)
        val server = MockWebServer()
        server.enqueue(MockResponse())
        server.start()
        val settings = app.getSharedPreferences("ServerPreferences", Context.MODE_PRIVATE)
        // The fallback URL setting points the service call at the mock server; the flag on the
        // next line makes the HTTP client use that URL.
        settings.edit().putString("customerConfig_fallbackUrl", server.url("/").toString()).commit()
        HttpClientConfig.getInstance().mUseTerminatorServiceCallFallbackUrl = true
        val eventManager = EventManager.getInstance()
        val reporter = InsightsEventReporter.SingletonHolder.INSTANCE
        // The order is reporter, then queueing, then processing, so work one stage hands on is
        // queued before the next stage's empty task.
        val drain = {
            reporter.mReportEventExecutor.submit {}.get()
            eventManager.mQueueingExecutor.submit {}.get()
            eventManager.mProcessingExecutor.submit {}.get()
        }

        reporter.reportEvent(true, "Start", "title-1")
        drain()
        val database = (eventManager.mEventPersistence as DBEventPersistance).mDBOpenHelperSupplier.get().readableDatabase
        // One batch row and one event row: the report is stored under its batch, and no request
        // has gone out yet.
        assertEquals(1, DatabaseUtils.queryNumEntries(database, "events", "Type=?", arrayOf("INSIGHTS_BATCH")))
        assertEquals(1, DatabaseUtils.queryNumEntries(database, "events", "Type=?", arrayOf("INSIGHTS")))
        assertEquals(0, server.requestCount)

        // With a limit of one child, the batch that receives a second report is over the limit and
        // is sent.
        settings.edit().putString("insights_maxBatchChildCount", "1").commit()
        reporter.reportEvent(true, "Stop", "title-1")
        drain()
        // Waits up to ten seconds; a null result fails at the !! operator.
        val request = server.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("POST", request.method)
        assertEquals("/cdp/insights/reportEvent/v1/application", request.requestUrl!!.encodedPath)
        assertEquals("device-id", request.requestUrl!!.queryParameter("deviceId"))
        val body = request.body.readUtf8()
        assertTrue(body, body.contains("\"eventSubtype\":\"Start\"") && body.contains("\"eventSubtype\":\"Stop\""))
        // A successful send removes the batch and both reports, leaving the events table with no
        // rows.
        assertEquals(0, DatabaseUtils.queryNumEntries(database, "events"))
        server.shutdown()
    }
}
