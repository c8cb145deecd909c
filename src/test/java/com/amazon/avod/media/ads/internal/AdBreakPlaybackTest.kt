/*
 * Plays a pre-roll ad break through the SDK's own wiring on Robolectric, with a MockWebServer that
 * records every requested path. The SDK is loaded, and its identity shim is wrapped so that the
 * title's own start blocks on a latch. An ad-enabled presentation is built from the SDK's spec and
 * options. Playback resources carrying a VMAP plan are put into the player resources cache, the ad
 * plan task is run, and the ad state machine is launched. The main looper is then stepped until
 * the machine is back to monitoring and all five beacon paths have arrived.
 */
package com.amazon.avod.media.ads.internal

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.widget.FrameLayout
import com.amazon.atvplaybackdevice.types.ConsumptionType
import com.amazon.avod.content.ContentSession
import com.amazon.avod.content.smoothstream.manifest.acquisition.NoOpManifestCapturer
import com.amazon.avod.media.DaggerMediaSystem_MediaSystemComponent
import com.amazon.avod.media.MediaSystem
import com.amazon.avod.media.framework.MediaSystemSharedDependencies
import com.amazon.avod.identity.IdentityShim
import com.amazon.avod.identity.User
import com.amazon.avod.media.ads.internal.adplaybackstatemachine.AdEnabledPlaybackStateMachine
import com.amazon.avod.media.ads.internal.state.AdEnabledPlayerStateType
import com.amazon.avod.media.playback.VideoRenderingSettings
import com.amazon.avod.media.service.cache.PlayerResourcesCache
import com.amazon.avod.media.service.cache.PlayerResourcesCacheRequest
import com.amazon.avod.playback.session.MultiPlayerVideoPresentation
import com.amazon.avod.playback.session.workflow.tasks.PrepareAdPlan
import com.amazon.avod.prs.PlaybackResourceResponseParser
import com.amazon.video.sdk.AuthContext
import com.amazon.video.sdk.PlayerLoader
import com.amazon.video.sdk.PlayerSdkConfigData
import com.amazon.video.sdk.idleMainLooperUntil
import com.amazon.video.sdk.player.ContentConfigData
import com.amazon.video.sdk.player.util.VideoSpecUtil
import com.amazon.video.sdk.prepareSdkDevice
import com.google.common.base.Optional
import com.google.common.collect.ImmutableList
import com.google.common.eventbus.EventBus
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AdBreakPlaybackTest {
    /**
     * The ad state machine of an SDK title's ad-enabled presentation, built from the spec and
     * options the SDK player makes, plays a pre-roll break from the VMAP plan of the title's playback
     * resources (the offer type is their selected entitlement): break start, the clip's impression,
     * start and complete beacons, break end, then back to the title. The title itself is held at its
     * first step (its user is only known once the break is over), so the session's ad plan task is
     * run here and its content session (only the consumption id is read) is given.
     */
    @Test
    fun preRollBreakRunsFromStartToEnd() {
        // Synchronized because the dispatcher adds paths from the server's threads while the test
        // thread reads the size.
        val requested = Collections.synchronizedList(mutableListOf<String>())
        val server = MockWebServer()
        // Every request gets an empty 200 response and its path is recorded, so the ad's length
        // must come from the media info registered below.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requested.add(request.path!!)
                return MockResponse()
            }
        }
        server.start()
        val app = RuntimeEnvironment.getApplication()
        prepareSdkDevice(app)
        // Ads inserted by the client, in clips of their own (the server config's other choice).
        app.getSharedPreferences("ServerPreferences", Context.MODE_PRIVATE).edit().putString("ads_enableSSAI_2", "false").commit()
        // The auth context returns an empty map; the route and device id are fixed strings.
        val future = PlayerLoader.getSDK(PlayerSdkConfigData(app, AuthContext { emptyMap() }, "route", "device-id"))
        // Robolectric runs main-looper tasks only when the looper is idled, so the test idles it
        // until the load future is done instead of blocking on get().
        idleMainLooperUntil { future.isDone }
        // Cast to the generated component to reach its provider of the ad-enabled presentation
        // factory.
        val component = MediaSystem.getInstance().mMediaSystemComponent as DaggerMediaSystem_MediaSystemComponent
        val shared = MediaSystemSharedDependencies.SingletonHolder.sInstance
        // Counted down only after the assertions; until then every current-user lookup waits up to
        // one minute.
        val held = CountDownLatch(1)
        // Delegates every identity call to the shim already installed, except the current-user
        // lookup, which waits on the latch and then reports no user.
        shared.mIdentityShim = object : IdentityShim by shared.mIdentityShim {
            override fun getCurrentUser() = Optional.absent<User>().also { held.await(1, TimeUnit.MINUTES) }
        }
        // The title's spec and options as the SDK player builds them for its content
        val content = ContentConfigData("token", "title-1", 0L)
        val spec = VideoSpecUtil().createVideoSpec(content, null, ImmutableList.of())
        val options = VideoSpecUtil().createVideoOptions(content)
        // Cast to the multi-player presentation to reach its playback session and ad playback
        // manager.
        val presentation = component.adEnabledVideoPresentationFactoryProvider.get()
            .newVideoPresentation(spec, app.cacheDir, options) as MultiPlayerVideoPresentation
        // The ad playback manager is the state machine whose state the loop below polls.
        val machine = presentation.mAdEnabledPlaybackManager as AdEnabledPlaybackStateMachine
        // A dynamic proxy implements the content session: getConsumptionId returns a fixed id and
        // every other method returns null.
        presentation.mPlaybackSession.context.contentSession = Proxy.newProxyInstance(ContentSession::class.java.classLoader,
            arrayOf(ContentSession::class.java)) { _, method, _ -> if (method.name == "getConsumptionId") "consumption-1" else null } as ContentSession
        val parent = FrameLayout(app)
        // The frame layout becomes the content view of an activity that has been created, started
        // and resumed, so the video view has a parent in a window.
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(parent)
        presentation.prepareAsync()
        presentation.setRenderingSettings(VideoRenderingSettings(parent, 0, false, false))

        val media = server.url("/ad.mp4").toString()
        // Robolectric's media player decodes nothing; this registers the ad URL as a 2000 ms file
        // with no preparation delay, matching the clip's 2 s Duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(media)), ShadowMediaPlayer.MediaInfo(2000, 0))
        // Wraps a mock-server URL in CDATA, so each beacon arrives as the path /b/ followed by its
        // name.
        fun beacon(name: String) = "<![CDATA[" + server.url("/b/$name") + "]]>"
        // One break at timeOffset start holding one inline ad: impression, start and complete
        // tracking, a progressive MP4 on the mock server, and break start and end tracking, five
        // beacons in all.
        val vmap = "<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">" +
            "<vmap:AdBreak timeOffset=\"start\" breakType=\"linear\" breakId=\"pre\"><vmap:AdSource><vmap:VASTAdData>" +
            "<VAST version=\"3.0\"><Ad id=\"ad-1\" sequence=\"1\"><InLine><AdSystem>test</AdSystem><AdTitle>a</AdTitle>" +
            "<Impression>${beacon("imp")}</Impression><Creatives><Creative id=\"c1\"><Linear><Duration>00:00:02.000</Duration>" +
            "<TrackingEvents><Tracking event=\"start\">${beacon("start")}</Tracking>" +
            "<Tracking event=\"complete\">${beacon("complete")}</Tracking></TrackingEvents>" +
            "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" bitrate=\"500\" width=\"640\" height=\"360\">" +
            "<![CDATA[$media]]></MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>" +
            "</vmap:VASTAdData></vmap:AdSource><vmap:TrackingEvents><vmap:Tracking event=\"breakStart\">${beacon("break-start")}" +
            "</vmap:Tracking><vmap:Tracking event=\"breakEnd\">${beacon("break-end")}</vmap:Tracking></vmap:TrackingEvents>" +
            "</vmap:AdBreak></vmap:VMAP>"
        // The playback resources the title's start fetches: its selected entitlement, URLs and ad plan
        val resources = PlaybackResourceResponseParser().parse(("{'returnedTitleRendition':{'titleId':'title-1','contentId':'c-1'," +
            "'selectedEntitlement':{'entitlementType':'AD_SUPPORTED'}},'playbackUrls':{'defaultUrlSetId':'a','urlSets':{'a':{'urlSetId':'a','failover':{}," +
            "'urls':{'manifest':{'url':'https://c.example/title.mpd','cdn':'c','streamingTechnology':'DASH','duration':600000}}}}}," +
            "'cuepointPlaylist':{'format':'VMAP_VAST','additionalMetadata':{},'encodedManifest':'" + Base64.encodeToString(vmap.toByteArray(), Base64.NO_WRAP) + "'}}")
            .replace('\'', '"').toByteArray())
        // The JSON is written with single quotes, which are turned into double quotes before
        // parsing, and the VMAP goes in as base64 without line breaks. The cache key uses the same
        // spec, streaming type and session context as the presentation, so lookups for this title
        // can find these resources.
        PlayerResourcesCache.SingletonHolder.INSTANCE.mCache.put(PlayerResourcesCacheRequest(spec, ConsumptionType.Streaming, options.mSessionContext),
            Optional.of(resources))
        // Runs the ad plan task on the test thread with a fresh event bus and no manifest capture,
        // before playback is launched.
        PrepareAdPlan(EventBus(), {}, presentation.mPlaybackSession, presentation.mPlaybackSession.context, NoOpManifestCapturer()).execute()
        // Starts the ad state machine on the plan the task prepared.
        machine.launchPlayback()
        // Thirty seconds of wall-clock time at most; the loop ends sooner once both conditions
        // hold.
        val deadline = System.currentTimeMillis() + 30_000
        val beacons = setOf("/b/break-start", "/b/imp", "/b/start", "/b/complete", "/b/break-end")
        // Keeps stepping while the machine has not returned to monitoring or fewer than five paths
        // have been recorded.
        while ((machine.currentState.type != AdEnabledPlayerStateType.MONITORING_FOR_AD_BREAK || requested.size < beacons.size)
            && System.currentTimeMillis() < deadline) {
            // Each pass moves the main looper's clock on by 100 ms, so the 2000 ms clip takes
            // about 20 passes; the short sleep gives the server threads time to record requests.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        assertEquals(AdEnabledPlayerStateType.MONITORING_FOR_AD_BREAK, machine.currentState.type)
        // The set must equal the five beacons exactly, so the media file was not fetched over HTTP
        // and no beacon is missing.
        assertEquals(beacons, requested.toSet())
        // Releases any blocked current-user lookups before the server shuts down.
        held.countDown()
        server.shutdown()
    }
}
