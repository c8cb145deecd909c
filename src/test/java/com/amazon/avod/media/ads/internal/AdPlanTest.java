/*
 * Builds an ad plan from a VMAP document with the plan factory on Robolectric and checks the
 * breaks and clips it yields. A MockWebServer serves one inline VAST ad at /inline.xml and answers
 * every other path with an empty response. The VMAP has a mid-roll break that fetches that ad by
 * tag and a pre-roll wrapper that points to it. The test sets up config, storage and shared
 * dependencies itself, builds the factory with its collaborators, checks the plan, and then waits
 * for the pre-roll's break-start beacon.
 */
package com.amazon.avod.media.ads.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.util.Base64;

import amazon.android.config.ConfigRegistry;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.acos.TestStorage;
import com.amazon.atv.cuepoint.CuepointPlaylist;
import com.amazon.atv.cuepoint.CuepointPlaylistMetadata;
import com.amazon.atv.cuepoint.ManifestFormat;
import com.amazon.avod.event.AdEventTransport;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.AdPositionType;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.platform.AndroidPlatform;
import com.amazon.avod.media.playback.FirstMatchVideoPresentationFactory;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.mobileads.NoopAdvertisingIdCollector;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.core.PlayerApplicationComponents;
import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A VMAP document with VAST ads becomes an ad plan of breaks and clips. */
@RunWith(RobolectricTestRunner.class)
public class AdPlanTest {
    /**
     * One server per test instance, started in setUp and shut down in tearDown; its URLs are
     * written into both the VMAP and the inline VAST.
     */
    private final MockWebServer mServer = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(final RecordedRequest request) {
                // Only /inline.xml gets a body; beacon requests get an empty response but are
                // still queued for takeRequest.
                return request.getPath().equals("/inline.xml") ? new MockResponse().setBody(inline()) : new MockResponse();
            }
        });
        mServer.start();
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    private String url(final String path) {
        return mServer.url(path).toString();
    }

    /**
     * A single 15 s linear inline ad whose media file is on the same server; both the mid-roll tag
     * and the wrapper lead here.
     */
    private String inline() {
        return "<VAST version=\"3.0\"><Ad id=\"inline-ad\" sequence=\"1\"><InLine><AdSystem>test</AdSystem><AdTitle>a</AdTitle>"
                + "<Creatives><Creative id=\"c1\"><Linear><Duration>00:00:15.000</Duration>"
                + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" bitrate=\"500\" width=\"640\" height=\"360\">"
                + "<![CDATA[" + url("/ad.mp4") + "]]></MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
    }

    /** A collaborator the plan is not built from (download service, evaluator, queues, reporter). */
    private static <T> T none(final Class<T> type) {
        // Every call on the proxy returns null and does nothing else.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> null));
    }

    @Test
    public void vmapWithPreRollWrapperAndMidRollTagBecomesPlanOfBreaksAndClips() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // A fresh registry replaces the process-wide one and gets the app context before the setup
        // below reads config.
        ConfigRegistry.SingletonHolder.sInstance = new ConfigRegistry();
        ConfigRegistry.SingletonHolder.sInstance.mAppContext = context;
        new PlayerApplicationComponents.InitializeServiceClient(context).initialize();
        TestStorage.initialize(StorageHelper.Holder.sInstance, context);
        final MediaSystemSharedDependencies dependencies = MediaSystemSharedDependencies.SingletonHolder.sInstance;
        dependencies.mPlayerName = "Android Player SDK";
        // Starting the latch and completing it at once marks the shared dependencies as ready, so
        // code that waits on it does not block.
        dependencies.mInitializationLatch.start(1, TimeUnit.SECONDS);
        dependencies.mInitializationLatch.complete();
        final MediaSystemSharedContext shared = new MediaSystemSharedContext();
        shared.mAppContext = context;
        final AdEventTransport transport = new AdEventTransport();
        // The cache, the URI proxy and the factory all get suppliers returning the same transport
        // instance.
        final AndroidVideoPlayerV2Cache cache = new AndroidVideoPlayerV2Cache(shared, () -> transport);
        final DownloadService downloads = none(DownloadService.class);
        final AdManagerBasedAdPlanFactory factory = new AdManagerBasedAdPlanFactory(shared,
                new FirstMatchVideoPresentationFactory(null, Collections.emptySet()),
                new AdUriProxy(downloads, new AndroidPlatform(), shared.getExecutorService(), () -> transport, cache),
                downloads, none(PlaybackSupportEvaluator.class), () -> transport, new NoopAdvertisingIdCollector(),
                cache, none(MediaEventQueue.class));

        final String vmap = "<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">"
                + "<vmap:AdBreak timeOffset=\"00:10:00.000\" breakType=\"linear\" breakId=\"mid\">"
                + "<vmap:AdSource><vmap:AdTagURI templateType=\"vast3\"><![CDATA[" + url("/inline.xml")
                + "]]></vmap:AdTagURI></vmap:AdSource></vmap:AdBreak>"
                + "<vmap:AdBreak timeOffset=\"start\" breakType=\"linear\" breakId=\"pre\">"
                + "<vmap:AdSource><vmap:VASTAdData><VAST version=\"3.0\"><Ad id=\"wrapper-ad\" sequence=\"1\"><Wrapper>"
                + "<AdSystem>test</AdSystem><VASTAdTagURI><![CDATA[" + url("/inline.xml") + "]]></VASTAdTagURI>"
                + "<Creatives><Creative><Linear><TrackingEvents><Tracking event=\"start\"><![CDATA[" + url("/b/wrapper-start")
                + "]]></Tracking></TrackingEvents></Linear></Creative></Creatives></Wrapper></Ad></VAST></vmap:VASTAdData></vmap:AdSource>"
                + "<vmap:TrackingEvents><vmap:Tracking event=\"breakStart\"><![CDATA[" + url("/b/break-start")
                + "]]></vmap:Tracking></vmap:TrackingEvents></vmap:AdBreak></vmap:VMAP>";
        final CuepointPlaylist.Builder playlist = new CuepointPlaylist.Builder();
        // Base64 with default flags, which inserts line breaks, is the form stored as the
        // playlist's encoded manifest.
        playlist.encodedManifest = Base64.encodeToString(vmap.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        playlist.additionalMetadata = new CuepointPlaylistMetadata.Builder().build();
        playlist.format = ManifestFormat.VMAP_VAST;
        final AdPlan plan = factory.prepareAdPlan(Optional.of(playlist.build()), 0, 0, null, TimeSpan.fromSeconds(3600),
                none(PlaybackEventReporter.class), 0, Stopwatch.createStarted());

        // Breaks come back in order of start time, not in VMAP order: the pre-roll, listed second,
        // is first.
        assertEquals(2, plan.getBreaks().size());
        final AdBreak pre = plan.getBreaks().get(0);
        final AdBreak mid = plan.getBreaks().get(1);
        assertEquals(AdPositionType.PRE_ROLL, pre.getAdPositionType());
        assertEquals(1, pre.getClips().size());
        // The wrapper is replaced by the inline ad it points to, so the pre-roll's clip has the
        // inline id and its 15 s (15000 ms) length.
        assertEquals("inline-ad", pre.getClips().get(0).getAdId());
        assertEquals(15000, pre.getClips().get(0).getDuration().getTotalMilliseconds());
        // The offset 00:10:00.000 is 10 × 60 × 1000 = 600000 ms.
        assertEquals(600000, mid.getStartTime().getTotalMilliseconds());
        // Thirty seconds is two 15 s clips: the mid-roll's tag and the pre-roll's wrapper both
        // resolve to the same inline ad.
        assertEquals(TimeSpan.fromSeconds(30), plan.getDuration());
        // The break's start beacon goes out on the ad executor.
        pre.sendAdBreakStart();
        // Fetches of /inline.xml may come first, so requests are taken until the beacon path
        // appears; a five-second wait that returns null ends the loop and fails the check below.
        RecordedRequest request;
        do {
            request = mServer.takeRequest(5, TimeUnit.SECONDS);
        } while (request != null && !request.getPath().equals("/b/break-start"));
        assertNotNull(request);
    }
}
