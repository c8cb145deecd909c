/*
 * Starts the SDK, gets its player feature, and loads a title whose playback resources are already
 * cached, with a MockWebServer serving both the bootstrap call and the event reports. Two replies
 * are queued, and preferences point the report endpoint at the server over http. The test waits on
 * the main looper for the 5025 error and the ERROR state, then unloads and waits for IDLE. Finally
 * it checks that the server's second request is a gzip-compressed POST of the stored events.
 */
package com.amazon.video.sdk.player

import android.content.Context
import com.amazon.atvplaybackdevice.types.ConsumptionType
import com.amazon.atvplaybackdevice.types.VideoMaterialType
import com.amazon.avod.content.ContentSessionType
import com.amazon.avod.content.urlvending.EPrivacyConsentData
import com.amazon.avod.media.service.cache.PlayerResourcesCache
import com.amazon.avod.media.service.cache.PlayerResourcesCacheRequest
import com.amazon.avod.prs.PlaybackResourceResponseParser
import com.amazon.video.sdk.idleMainLooperUntil
import com.amazon.video.sdk.startSdk
import com.google.common.base.Optional
import java.util.Collections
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

/** A class of its own, so a JVM of its own (see the pom): the SDK's engine keeps what an earlier test's playback left. */
@RunWith(RobolectricTestRunner::class)
class PlayerImplFailedSessionTest {
    /**
     * A title whose playback resources are at hand fails in its content session's
     * begin(), which waits 20 s for the playback native libraries (they cannot load on the JVM).
     * The player reports the error (5025) instead of staying in loading; unload tears the playback
     * down (once the failed task's terminate has waited out its 20 s limit), and its end sends the
     * stored playback events as one report to the report endpoint.
     */
    @Test
    fun aFailedContentSessionIsReportedAndItsPlaybackReportSent() {
        val app = RuntimeEnvironment.getApplication()
        // The feature is cast to PlayerImpl so the test can read its internal state.
        val player = startSdk(app).getPlayerFeature(PlayerConfigData(app, null, AdditionalPlayerConfigs())) as PlayerImpl
        val server = MockWebServer()
        // The first queued reply answers the bootstrap request that load triggers; its batching
        // block gives a depth of 50 and a period of 600000 ms.
        server.enqueue(MockResponse().setBody("{\"appInstanceId\":\"app-1\",\"batching\":{\"appInstanceId\":\"app-1\"," +
            "\"depth\":50,\"period\":600000},\"events\":{}}"))
        // The second reply answers the events POST sent once the playback ends.
        server.enqueue(MockResponse().setBody("{}"))
        server.start()
        // These settings point the report endpoint at the mock server over http and set
        // live-content-only to false; commit writes them before load is called.
        app.getSharedPreferences("ServerPreferences", Context.MODE_PRIVATE).edit()
            .putString("playback.aloysius.live-content-only", "false")
            .putString("playback.aloysius.endpoint.protocol", "http")
            .putString("playback.aloysius.endpoint.domain", server.hostName + ":" + server.port).commit()
        // The title's playback resources as the player's resources cache holds them once fetched (the service host does not
        // resolve here, and the content URL setting serves only the content cache)
        val resources = PlaybackResourceResponseParser().parse(("{'returnedTitleRendition':{'titleId':'title-1'," +
            "'selectedEntitlement':{'entitlementType':'FREE'}},'playbackUrls':{'defaultUrlSetId':'a','urlSets':{'a':{'urlSetId':'a'," +
            "'failover':{},'urls':{'manifest':{'url':'" + server.url("/title.mpd") + "','cdn':'c','streamingTechnology':'DASH'," +
            "'duration':600000}}}}}}").replace('\'', '"').toByteArray())
        // The title id and token here are the same ones passed to load below.
        PlayerResourcesCache.SingletonHolder.INSTANCE.mCache.put(PlayerResourcesCacheRequest("title-1", VideoMaterialType.Feature, null,
            "token", ConsumptionType.Streaming, null, mapOf(), ContentSessionType.STREAMING, false, false, EPrivacyConsentData.EMPTY, null),
            Optional.of(resources))
        // Synchronized, because the error listener may be called off the test thread while the
        // wait loop reads the list.
        val errors = Collections.synchronizedList(mutableListOf<PlayerEvent.PlayerError>())
        player.on(PlayerEvent.PlayerError::class.java, EventListener { errors.add(it) })

        player.load(ContentConfigData("token", "title-1", 0L))
        // If no request arrives within 10 s, takeRequest returns null and the !! fails the test.
        assertEquals("/Bootstrap/AV20180101", server.takeRequest(10, TimeUnit.SECONDS)!!.requestUrl!!.encodedPath)
        // The error event goes out before the player's own error trigger runs on its executor
        idleMainLooperUntil { errors.isNotEmpty() && player.currentState.type == PlayerImpl.PlayerFeatureState.Type.ERROR }
        // Exactly one error, with code 5025; a repeated report would show up as a second entry.
        assertEquals(listOf(5025), errors.map { it.playbackError.errorCode })
        assertEquals(PlayerImpl.PlayerFeatureState.Type.ERROR, player.currentState.type)

        player.unload()
        // The one-minute pump leaves room for the 20 s terminate wait before IDLE.
        idleMainLooperUntil { player.currentState.type == PlayerImpl.PlayerFeatureState.Type.IDLE }
        // Takes the second queued request, the report, with a 60 s bound for it to be sent after
        // teardown.
        val report = server.takeRequest(60, TimeUnit.SECONDS)!!
        assertEquals("POST /Events/AV20180101", report.method + " " + report.requestUrl!!.encodedPath)
        // The body is gzip-compressed JSON, and its events array must hold at least one stored
        // event.
        assertTrue(JSONObject(GZIPInputStream(report.body.inputStream()).reader().readText()).getJSONArray("events").length() > 0)
        // Exactly two requests, the bootstrap and one events POST, so the stored events went out
        // as a single report.
        assertEquals(2, server.requestCount)
        server.shutdown()
    }
}
