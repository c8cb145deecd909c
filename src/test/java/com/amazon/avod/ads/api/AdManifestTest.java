/*
 * Tests ad manifest building against a local MockWebServer. A VMAP string is parsed into ad
 * breaks, and AdManifest turns them into break infos that use a real HTTP client to fetch or
 * resolve their VAST. The dispatcher serves one inline VAST ad at /inline.xml and records every
 * requested path, so the tests check both fetches and fired beacons by path. The first test covers
 * offsets, wrapper resolution, beacon timing and the error macro; the others cover a wrapper
 * without creatives and a truncated VAST document.
 */
package com.amazon.avod.ads.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.avod.ads.api.internal.AdDocument;
import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.http.DefaultAdHttpClient;
import com.amazon.avod.ads.http.HttpParameters;
import com.amazon.avod.ads.http.NoopCookieStore;
import com.amazon.avod.ads.parser.VastVmapParser;
import com.amazon.avod.ads.parser.parsers.VmapDocumentParser;
import com.amazon.avod.ads.parser.vast.VastTrackingEventType;
import com.amazon.avod.ads.parser.vmap.VmapDocument;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A VMAP document with VAST ads (a wrapper and the inline ad it points at) becomes ad breaks and clips. */
@RunWith(RobolectricTestRunner.class)
public class AdManifestTest {
    /**
     * The server is started before each test and shut down after it, so each test gets its own
     * port and dispatcher.
     */
    private final MockWebServer mServer = new MockWebServer();
    /**
     * This holds every request path the server sees, query strings included, in arrival order.
     */
    private final List<String> mRequested = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mServer.start();
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    private String url(final String path) {
        // This gives an absolute URL on this server, so the tag URIs and beacons written into the
        // XML all reach the dispatcher.
        return mServer.url(path).toString();
    }

    private static String inline(final String id, final String beaconBase) {
        // With beaconBase url("/b/inline-"), the ad's beacons are /b/inline-err?code=...,
        // /b/inline-imp, /b/inline-start and /b/inline-mid, so a path shows which ad fired. The
        // creative lasts 30 seconds and has one 1280x720 progressive MP4.
        return "<VAST version=\"3.0\"><Ad id=\"" + id + "\" sequence=\"1\"><InLine>"
                + "<AdSystem>test</AdSystem><AdTitle>" + id + "</AdTitle>"
                + "<Error><![CDATA[" + beaconBase + "err?code=%5BERRORCODE%5D]]></Error>"
                + "<Impression><![CDATA[" + beaconBase + "imp]]></Impression>"
                + "<Creatives><Creative id=\"c-" + id + "\"><Linear><Duration>00:00:30.000</Duration>"
                + "<TrackingEvents>"
                + "<Tracking event=\"start\"><![CDATA[" + beaconBase + "start]]></Tracking>"
                + "<Tracking event=\"midpoint\"><![CDATA[" + beaconBase + "mid]]></Tracking>"
                + "</TrackingEvents>"
                + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" bitrate=\"1500\" width=\"1280\" height=\"720\">"
                + "<![CDATA[http://cdn.example/" + id + ".mp4]]></MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives></InLine></Ad></VAST>";
    }

    /** Serves the given VAST at /inline.xml and an empty 200 for every beacon, recording the paths. */
    private AdHttpClient serve(final String inlineBody) {
        mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(final RecordedRequest request) {
                mRequested.add(request.getPath());
                if (request.getPath().equals("/inline.xml")) {
                    return new MockResponse().setBody(inlineBody);
                }
                // Every other path, beacons included, gets an empty 200 response.
                return new MockResponse();
            }
        });
        // The client uses default HTTP parameters and a no-op cookie store.
        return new DefaultAdHttpClient(new HttpParameters(new HttpParameters.Builder()), new NoopCookieStore());
    }

    @Test
    public void vmapWithWrapperAndTaggedBreakBecomesBreaksOfResolvedAds() throws Exception {
        final AdHttpClient client = serve(inline("inline-ad", url("/b/inline-")));
        // The mid-roll is listed first and points at /inline.xml. The pre-roll inlines a wrapper
        // whose tag URI is the same file; the wrapper has its own impression, start and
        // firstQuartile beacons, and the break has a breakStart beacon.
        final String vmap = "<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">"
                + "<vmap:AdBreak timeOffset=\"00:10:00.000\" breakType=\"linear\" breakId=\"mid\">"
                + "<vmap:AdSource><vmap:AdTagURI templateType=\"vast3\"><![CDATA[" + url("/inline.xml")
                + "]]></vmap:AdTagURI></vmap:AdSource></vmap:AdBreak>"
                + "<vmap:AdBreak timeOffset=\"start\" breakType=\"linear\" breakId=\"pre\">"
                + "<vmap:AdSource><vmap:VASTAdData><VAST version=\"3.0\"><Ad id=\"wrapper-ad\" sequence=\"1\"><Wrapper>"
                + "<AdSystem>test</AdSystem><VASTAdTagURI><![CDATA[" + url("/inline.xml") + "]]></VASTAdTagURI>"
                + "<Impression><![CDATA[" + url("/b/wrapper-imp") + "]]></Impression>"
                + "<Creatives><Creative><Linear><TrackingEvents>"
                + "<Tracking event=\"start\"><![CDATA[" + url("/b/wrapper-start") + "]]></Tracking>"
                + "<Tracking event=\"firstQuartile\"><![CDATA[" + url("/b/wrapper-q1") + "]]></Tracking>"
                + "</TrackingEvents></Linear></Creative></Creatives></Wrapper></Ad></VAST></vmap:VASTAdData></vmap:AdSource>"
                + "<vmap:TrackingEvents><vmap:Tracking event=\"breakStart\"><![CDATA[" + url("/b/break-start")
                + "]]></vmap:Tracking></vmap:TrackingEvents></vmap:AdBreak></vmap:VMAP>";

        final VmapDocument document = VmapDocumentParser.parse(
                VastVmapParser.createParser(new ByteArrayInputStream(vmap.getBytes(StandardCharsets.UTF_8))));
        final AdManifest manifest = AdManifest.createAdManifest(document.mAdBreaks, client);

        // Breaks keep their VMAP order, so index 0 is the mid-roll even though the pre-roll plays
        // first.
        assertEquals(2, manifest.mAdBreaks.size());
        final AdBreakInfo mid = manifest.mAdBreaks.get(0);
        final AdBreakInfo pre = manifest.mAdBreaks.get(1);
        // "00:10:00.000" is 10 × 60 × 1000 = 600000 ms, and "start" becomes 0.
        assertEquals(600000, mid.mOffset.getDuration(3600000).mMilliseconds);
        assertEquals(0, pre.mOffset.getDuration(3600000).mMilliseconds);

        // The pre-roll's wrapper is inlined in the VMAP; its ad is resolved by fetching the tag URI.
        pre.retrieveAdInfo();
        final AdInfo pod = pre.mDocument.mAdPod;
        // The pod still holds the wrapper, whose ad lives at its tag URI.
        assertTrue(pod.hasUnresolvedEntities());
        pod.resolveExternalEntities();
        final List<AdInfo> ads = pod.getDisplayableAds();
        assertEquals(1, ads.size());
        assertEquals("inline-ad", ads.get(0).getAdId());
        final CreativeLinear clip = (CreativeLinear) ads.get(0).getDisplayableCreatives().get(0);
        // "00:00:30.000" parses to 30000 ms.
        assertEquals(30000, clip.mDuration.mMilliseconds);
        assertEquals(URI.create("http://cdn.example/inline-ad.mp4"), clip.getMediaFiles().get(0).mInnerMediaFile.mUri);

        // Time-based beacons come from the inline ad and the wrapper above it.
        final List<Long> beaconOffsets = new ArrayList<>();
        for (final Beacon beacon : clip.getBeacons()) {
            // Offsets are resolved against the 30000 ms clip: the inline ad's midpoint gives 15000
            // ms and the wrapper's firstQuartile gives 7500 ms.
            beaconOffsets.add(beacon.getOffset().getDuration(clip.mDuration.mMilliseconds).mMilliseconds);
        }
        assertTrue(beaconOffsets.contains(15000L) && beaconOffsets.contains(7500L));

        // A start event goes to the inline ad's and the wrapper's tracking; impressions to both.
        clip.sendEvent(VastTrackingEventType.start, new Duration(0), null, "consumption");
        ads.get(0).sendImpression(new Duration(0), null, null);
        // /inline.xml appears because resolving the wrapper fetched it. Each start and impression
        // path is expected from both the inline ad and the wrapper.
        assertTrue(mRequested.containsAll(List.of("/inline.xml", "/b/inline-start", "/b/wrapper-start",
                "/b/inline-imp", "/b/wrapper-imp")));

        // An error beacon carries the VAST error code in place of its (URL-encoded) macro.
        ads.get(0).sendError(AdInfoErrorCode.GENERAL_LINEAR_ERROR, new Duration(0), null);
        // The test expects code 400 for GENERAL_LINEAR_ERROR in place of the macro.
        assertTrue(mRequested.contains("/b/inline-err?code=400"));

        // The mid-roll's document is fetched from its ad tag and has no wrapper to resolve.
        mid.retrieveAdInfo();
        // This pod is the inline ad fetched from /inline.xml, so nothing is left to resolve.
        assertFalse(mid.mDocument.mAdPod.hasUnresolvedEntities());
        assertEquals("inline-ad", mid.mDocument.mAdPod.getDisplayableAds().get(0).getAdId());
    }

    @Test
    public void wrapperWithoutCreativesResolvesToItsInlineAd() throws Exception {
        final AdHttpClient client = serve(inline("inline-ad", url("/b/inline-")));
        final String vmap = "<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">"
                + "<vmap:AdBreak timeOffset=\"start\" breakType=\"linear\" breakId=\"pre\">"
                + "<vmap:AdSource><vmap:VASTAdData><VAST version=\"3.0\"><Ad id=\"wrapper-ad\" sequence=\"1\"><Wrapper>"
                + "<AdSystem>test</AdSystem><VASTAdTagURI><![CDATA[" + url("/inline.xml") + "]]></VASTAdTagURI>"
                + "<Impression><![CDATA[" + url("/b/wrapper-imp") + "]]></Impression>"
                + "</Wrapper></Ad></VAST></vmap:VASTAdData></vmap:AdSource></vmap:AdBreak></vmap:VMAP>";
        final VmapDocument document = VmapDocumentParser.parse(
                VastVmapParser.createParser(new ByteArrayInputStream(vmap.getBytes(StandardCharsets.UTF_8))));
        final AdBreakInfo pre = AdManifest.createAdManifest(document.mAdBreaks, client).mAdBreaks.get(0);

        pre.retrieveAdInfo();
        pre.mDocument.mAdPod.resolveExternalEntities();

        assertEquals("inline-ad", pre.mDocument.mAdPod.getDisplayableAds().get(0).getAdId());
    }

    @Test
    public void malformedVastIsReportedAsParseError() throws Exception {
        // The served body stops in the middle of a closing tag, so the server answers normally but
        // the XML cannot be parsed.
        final AdHttpClient client = serve("<VAST version=\"3.0\"><Ad id=\"x\"><InLine><AdSystem>test</Ad");
        try {
            // This fetches and parses in one step, so a 200 response with broken XML must come out
            // as AdParsingException.
            AdDocument.retrieveAdDocument(client, URI.create(url("/inline.xml")));
            fail("malformed VAST parsed");
        } catch (final AdParsingException expected) {
            // the parse failure, not a network one
        }
    }
}
