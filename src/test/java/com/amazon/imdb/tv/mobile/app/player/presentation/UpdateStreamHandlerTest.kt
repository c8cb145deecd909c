/*
 * Tests UpdateStreamHandler's bookmarking calls. Network and player managers are
 * java.lang.reflect.Proxy objects, and events are sent from a thread other than the test's. The
 * first test reads the heartbeat interval from the service's reply and follows PLAY, PAUSE and
 * STOP through it. The second uses latches to hold an event inside the network call and checks
 * that a STOP given meanwhile still goes out after it. Both poll shared synchronized lists with
 * deadlines.
 */
package com.amazon.imdb.tv.mobile.app.player.presentation

import com.amazon.imdb.tv.PlaybackContent
import com.amazon.imdb.tv.PlaybackContentType
import com.amazon.imdb.tv.mobile.app.metrics.testMetricsLogger
import com.amazon.imdb.tv.network.NetworkManager
import com.amazon.imdb.tv.network.api.okhttp.UpdateStreamEventType
import com.amazon.imdb.tv.network.api.okhttp.UpdateStreamEventType.PAUSE
import com.amazon.imdb.tv.network.api.okhttp.UpdateStreamEventType.PLAY
import com.amazon.imdb.tv.network.api.okhttp.UpdateStreamEventType.STOP
import com.amazon.imdb.tv.player.PlayerManager
import com.amazon.imdb.tv.player.impl.ImmutableTitleIdImpl
import java.lang.reflect.Proxy
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UpdateStreamHandlerTest {
    /**
     * Bookmarking: an event is sent at once; the service's interval then paces heartbeats of the
     * last feature position, PLAY or PAUSE as the player is, and STOP sends one last event and ends them.
     */
    @Test
    fun heartbeatsFollowTheServiceIntervalUntilStop() {
        // Sends run on the handler's thread while the test reads, so the list is synchronized.
        val sent = java.util.Collections.synchronizedList(mutableListOf<Pair<UpdateStreamEventType, Double>>())
        // Each send is recorded by its event type (args[0]) and its position in seconds (args[2]).
        val network = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(NetworkManager::class.java)) { _, _, args ->
            sent.add(args[0] as UpdateStreamEventType to args[2] as Double)
            // The reply gives statusCallbackIntervalSeconds = 1, so heartbeats are expected every
            // second.
            Response.Builder().request(Request.Builder().url("https://bookmarks.example/").build()).protocol(Protocol.HTTP_1_1)
                .code(200).message("OK").body("""{"message":{"statusCode":"200","timestamp":0,"body":{"statusCallbackIntervalSeconds":1}},"signature":"s"}""".toResponseBody()).build()
        } as NetworkManager
        // isPlaying returns this flag, and every other player call returns 0L.
        var playing = true
        val player = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PlayerManager::class.java)) { _, method, _ ->
            if (method.name == "isPlaying") playing else 0L
        } as PlayerManager
        val content = PlaybackContent(ImmutableTitleIdImpl("tt0000001"), PlaybackContentType.VOD, null, null, null)
        val handler = UpdateStreamHandler(network, player, content, testMetricsLogger(RuntimeEnvironment.getApplication()))
        // Heartbeats report this last feature position: 60,000 ms becomes 60.0 s.
        handler.lastFeaturePosition = 60_000
        // Polls every 20 ms for up to 10 seconds, then asserts, so a missing event fails instead
        // of hanging.
        fun waitFor(event: Pair<UpdateStreamEventType, Double>) {
            val end = System.currentTimeMillis() + 10_000
            while (event !in sent && System.currentTimeMillis() < end) Thread.sleep(20)
            assertTrue(event in sent)
        }

        // The first event is sent at once with the given position: 90,500 ms is sent as 90.0, as
        // the check on the first event expects.
        handler.updateStream(PLAY, 90_500)
        waitFor(PLAY to 60.0)
        // With the player paused, the next heartbeat is expected to be PAUSE at the same 60.0 s.
        playing = false
        waitFor(PAUSE to 60.0)
        // STOP at 120,000 ms is sent as 120.0.
        handler.updateStream(STOP, 120_000)
        waitFor(STOP to 120.0)
        // Waits 1.5 s, longer than the 1 s interval, so any heartbeat still running after STOP
        // would be recorded.
        Thread.sleep(1_500)
        assertEquals(PLAY to 90.0, sent.first())
        // Nothing follows STOP, so the heartbeats ended with it.
        assertEquals(STOP to 120.0, sent.last())
    }

    /** A STOP given while an earlier event is still being sent goes out after it. */
    @Test
    fun stopGivenDuringAnEarlierEventIsSent() {
        val sent = java.util.Collections.synchronizedList(mutableListOf<UpdateStreamEventType>())
        // Released when a send enters the network call.
        val sending = java.util.concurrent.CountDownLatch(1)
        // Held by the test so the send stays blocked until the STOP has been given.
        val answer = java.util.concurrent.CountDownLatch(1)
        val network = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(NetworkManager::class.java)) { _, _, args ->
            sending.countDown()
            answer.await()
            sent.add(args[0] as UpdateStreamEventType)
            // The call returns no response, so the handler gets null from the network manager
            // here.
            null
        } as NetworkManager
        val player = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PlayerManager::class.java)) { _, method, _ ->
            if (method.name == "isPlaying") true else 0L
        } as PlayerManager
        val content = PlaybackContent(ImmutableTitleIdImpl("tt0000001"), PlaybackContentType.VOD, null, null, null)
        val handler = UpdateStreamHandler(network, player, content, testMetricsLogger(RuntimeEnvironment.getApplication()))

        handler.updateStream(PLAY, 90_000)
        // From here on, PLAY is blocked inside the network call.
        sending.await()
        // STOP is given while PLAY is still blocked and must not be lost.
        handler.updateStream(STOP, 120_000)
        // Releases PLAY. STOP is then expected to follow, and the loop below waits up to 5 seconds
        // for both.
        answer.countDown()
        val end = System.currentTimeMillis() + 5_000
        while (sent.size < 2 && System.currentTimeMillis() < end) Thread.sleep(20)
        // Both events are sent, in the order they were given.
        assertEquals(listOf(PLAY, STOP), sent)
    }
}
