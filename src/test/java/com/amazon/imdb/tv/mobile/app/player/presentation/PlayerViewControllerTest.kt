/*
 * Tests how PlayerViewController handles playback time ticks for linear content. The view, network
 * and player are java.lang.reflect.Proxy stubs that return null for every call except the ones a
 * test records. Each test builds the controller and hands it content through onNewContent. It then
 * sets a one-item timeline with no start or end times and feeds ticks through onTimeDataChange.
 * The first test records each value passed to updateCurrentSeekBarProgress. The second counts and
 * fails every getLinearContent call, running coroutines on an Unconfined dispatcher under a parent
 * Job so it can wait for each launched fetch.
 */
package com.amazon.imdb.tv.mobile.app.player.presentation

import com.amazon.imdb.tv.PlaybackContent
import com.amazon.imdb.tv.PlaybackContentType
import com.amazon.imdb.tv.mobile.app.metrics.testMetricsLogger
import com.amazon.imdb.tv.mobile.app.player.nextup.NextUpDataFetcher
import com.amazon.imdb.tv.mobile.app.player.ui.PlayerViewInterface
import com.amazon.imdb.tv.mobile.app.player.updateLinearContent.LinearContentDataFetcher
import com.amazon.imdb.tv.mobile.app.translation.TranslationManager
import com.amazon.imdb.tv.mobile.app.watchtime.WatchtimeStore
import com.amazon.imdb.tv.network.NetworkManager
import com.amazon.imdb.tv.player.PlayerManager
import com.amazon.imdb.tv.player.impl.ImmutableTitleIdImpl
import com.amazon.video.sdk.player.timeline.ContentInfo
import com.amazon.video.sdk.player.timeline.ContentType
import com.amazon.video.sdk.player.timeline.PlayableRange
import com.amazon.video.sdk.player.timeline.TimeDataImpl
import com.amazon.video.sdk.player.timeline.TimeUnit
import com.amazon.video.sdk.player.timeline.Timeline
import com.amazon.video.sdk.player.timeline.TimelineItem
import com.apollographql.apollo.exception.ApolloNetworkException
import java.lang.reflect.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlayerViewControllerTest {
    /** A channel played without its programme's start and end times shows a full progress bar. */
    @Test
    fun linearTickWithoutProgrammeTimesShowsFullProgress() {
        val app = RuntimeEnvironment.getApplication()
        val progress = mutableListOf<Any?>()
        // Records the first argument of each updateCurrentSeekBarProgress call, so the test checks
        // both the value and that exactly one update happened.
        val view = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PlayerViewInterface::class.java)) { _, method, args ->
            if (method.name == "updateCurrentSeekBarProgress") progress.add(args[0])
            null
        } as PlayerViewInterface
        val network = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(NetworkManager::class.java)) { _, _, _ -> null } as NetworkManager
        val player = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PlayerManager::class.java)) { _, _, _ -> null } as PlayerManager
        val logger = testMetricsLogger(app)
        // Dispatchers.Unconfined runs a launched coroutine in the calling thread until its first
        // suspension, so work started by a tick begins before onTimeDataChange returns.
        val controller = PlayerViewController(view, logger, CoroutineScope(Dispatchers.Unconfined), TranslationManager(), player, WatchtimeStore(app))
        // Content typed LINEAR whose last two arguments, the programme times this test leaves out,
        // are null.
        val content = PlaybackContent(ImmutableTitleIdImpl("tt0000001"), PlaybackContentType.LINEAR, null, null, null)
        controller.onNewContent(0, UpdateStreamHandler(network, player, content, logger), content,
            NextUpDataFetcher(network, logger), LinearContentDataFetcher(network, logger))
        // The timeline item also has no start or end time, so neither the content nor the timeline
        // gives the controller a time range.
        controller.timeline = object : Timeline {
            override val items = listOf(object : TimelineItem {
                override val startTime: Long? = null
                override val endTime: Long? = null
                override val contentInfo = object : ContentInfo {
                    override val titleId = "tt0000001"
                    override val contentType = ContentType.FEATURE
                    override val metadata = null
                }
            })
        }

        // A tick at 90 000 ms with a playable range whose ends are both null; the assertion
        // expects 100.0, a full bar, rather than some fraction of an unknown length.
        controller.onTimeDataChange(TimeDataImpl(TimeUnit.EPOCH_MILLIS, 90_000, object : PlayableRange {
            override val start: Long? = null
            override val end: Long? = null
        }, 0))
        // Exactly one progress update, and it is 100.0.
        assertEquals(listOf(100.0), progress)
    }

    /** When the channel fetch at a programme's end fails once, a later tick past the end fetches the channel again. */
    @Test
    fun failedProgrammeFetchIsTriedAgainOnALaterTick() {
        val app = RuntimeEnvironment.getApplication()
        val view = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PlayerViewInterface::class.java)) { _, _, _ -> null } as PlayerViewInterface
        var fetches = 0
        val network = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(NetworkManager::class.java)) { _, method, _ ->
            if (method.name == "getLinearContent") { fetches++; throw ApolloNetworkException("offline") }
            null
        } as NetworkManager
        val player = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PlayerManager::class.java)) { _, _, _ -> null } as PlayerManager
        val logger = testMetricsLogger(app)
        // Every coroutine the controller launches in this scope becomes a child of this Job, so
        // the test can join them after each tick.
        val fetchJobs = Job()
        val controller = PlayerViewController(view, logger, CoroutineScope(Dispatchers.Unconfined + fetchJobs), TranslationManager(), player, WatchtimeStore(app))
        // The programme runs from 0 to 100 000 ms, so the first tick below lands exactly at its
        // end.
        val content = PlaybackContent(ImmutableTitleIdImpl("tt0000001"), PlaybackContentType.LINEAR, null, 0L, 100_000L)
        controller.onNewContent(0, UpdateStreamHandler(network, player, content, logger), content,
            NextUpDataFetcher(network, logger), LinearContentDataFetcher(network, logger))
        controller.timeline = object : Timeline {
            override val items = listOf(object : TimelineItem {
                override val startTime: Long? = null
                override val endTime: Long? = null
                override val contentInfo = object : ContentInfo {
                    override val titleId = "tt0000001"
                    override val contentType = ContentType.FEATURE
                    override val metadata = null
                }
            })
        }

        // The first tick, at the programme end, triggers a fetch that fails. The second, 1 000 ms
        // later and still past the end, must trigger another. If the failure left the controller
        // treating the fetch as done, fetches would stay at 1.
        for (position in listOf(100_000L, 101_000L)) {
            controller.onTimeDataChange(TimeDataImpl(TimeUnit.EPOCH_MILLIS, position, object : PlayableRange {
                override val start: Long? = null
                override val end: Long? = null
            }, 0))
            // Joins every coroutine launched so far before the next tick, so the second tick runs
            // only after the first fetch has ended.
            runBlocking { fetchJobs.children.toList().joinAll() }
        }
        // One fetch per tick, two ticks: 2.
        assertEquals(2, fetches)
    }
}
