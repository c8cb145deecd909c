/*
 * Runs the event pipeline end to end against a MockWebServer. The server answers the bootstrap
 * with an app instance id, batching of depth 50 and period 500, and forced dispatch for Playback.
 * It then answers the events POST with an empty object. After the bootstrap, stored events stay
 * local until playback starts. The test then reads the gzipped report and checks that it carries
 * every stored sequence number.
 */
package com.amazon.avod.media.events

import android.content.Context
import com.amazon.avod.media.MediaSystem
import com.amazon.video.sdk.idleMainLooperUntil
import com.amazon.video.sdk.startSdk
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MediaEventDispatcherTest {
    /**
     * After the SDK's start-up, a playback session's reporters bootstrap Aloysius from the
     * endpoint the playback.aloysius.endpoint settings name; the events stored then, of types the
     * answer does not dispatch at once, go as one report when the title plays and the answer's
     * batching period has passed.
     */
    @Test
    fun storedEventsAreReportedOnceTheTitlePlays() {
        val app = RuntimeEnvironment.getApplication()
        startSdk(app)
        val server = MockWebServer()
        // Responses are served in order: the bootstrap answer first, then an empty body for the
        // report.
        server.enqueue(MockResponse().setBody("{\"appInstanceId\":\"app-1\",\"batching\":{\"appInstanceId\":\"app-1\"," +
            "\"depth\":50,\"period\":500},\"events\":{\"Playback\":{\"forceDispatch\":true}}}"))
        server.enqueue(MockResponse().setBody("{}"))
        server.start()
        // The endpoint is written after startSdk but before the loader runs. The domain carries
        // host and port together.
        app.getSharedPreferences("ServerPreferences", Context.MODE_PRIVATE).edit()
            .putString("playback.aloysius.endpoint.protocol", "http")
            .putString("playback.aloysius.endpoint.domain", server.hostName + ":" + server.port).commit()
        val eventDAO = AloysiusReportingExtensions.SingletonHolder.INSTANCE.mMediaEventDAO

        // What a playback session's reporters do when they start.
        MediaSystem.getInstance().mAloysiusInitializer.mAloysiusBootstrapLoader.scheduleTask(0, false)
        // Waits up to ten seconds for the loader's bootstrap request and checks its path.
        assertEquals("/Bootstrap/AV20180101", server.takeRequest(10, TimeUnit.SECONDS)!!.requestUrl!!.encodedPath)
        // Events are stored through the main looper, so the looper is run until the DAO holds at
        // least one.
        idleMainLooperUntil { eventDAO.getOldestEvents(1000).isNotEmpty() }
        val stored = eventDAO.getOldestEvents(1000).map { it.mSequence }
        assertTrue(stored.isNotEmpty())
        // There is still only the bootstrap request, so the stored events have not been sent yet.
        assertEquals(1, server.requestCount)

        // What the SDK's player does when the title plays.
        AloysiusCyclicEventMasterController.INSTANCE.onPlaybackStarted()
        val report = server.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("POST", report.method)
        assertEquals("/Events/AV20180101", report.requestUrl!!.encodedPath)
        // The report body is gzip-compressed JSON.
        val body = JSONObject(GZIPInputStream(report.body.inputStream()).reader().readText())
        assertEquals("app-1", body.getString("appInstanceId"))
        val sent = (0 until body.getJSONArray("events").length()).map { body.getJSONArray("events").getJSONObject(it).getLong("sequence") }
        // Uses containsAll because the report may also hold events stored after the snapshot.
        assertTrue("$stored in $sent", sent.containsAll(stored))
        server.shutdown()
    }
}
