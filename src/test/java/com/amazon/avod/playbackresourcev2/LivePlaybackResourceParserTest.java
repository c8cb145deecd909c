/*
 * Checks that a live playback-resources response is parsed into URL sets in failover order,
 * low-latency CDN details, and per-resource or global errors. The parse helper lets the JSON be
 * written with single quotes. urlSet builds one set in the array form that the live response uses.
 */
package com.amazon.avod.playbackresourcev2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.atvplaybackresource.SyeUrlResponse;
import com.amazon.avod.content.urlvending.AudioVideoUrls;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

/** A live playback-resources response becomes the live session's inputs (DASH URLs, low-latency CDNs) or its errors. */
public class LivePlaybackResourceParserTest {
    private static PlaybackResourcesV2Wrapper parse(final String json) throws Exception {
        // Single quotes become double quotes before the text is encoded as UTF-8, so the test JSON
        // needs no escaping.
        return new LivePlaybackResourceResponseParser("live1", false).parse(json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each set's manifest is a DASH URL on the CDN's own host, and its seamless failover points at
     * the set named failoverTo.
     */
    private static String urlSet(final String id, final String cdn, final String failoverTo) {
        return "{'urlSetId':'" + id + "','failover':{'cdn':{'mode':'seamless','urlSetId':'" + failoverTo + "'}},"
                + "'urls':{'manifest':{'url':'https://" + cdn + ".example/live.mpd','cdn':'" + cdn + "','streamingTechnology':'DASH'}}}";
    }

    @Test
    public void liveResponseGivesUrlsAndLowLatencyCdnsOrErrors() throws Exception {
        final PlaybackResourcesV2 resources = parse("{'livePlaybackUrls':{'result':{'defaultUrlSetId':'b','cacheKey':'k','urlSets':["
                + urlSet("a", "cdnA", "b") + "," + urlSet("b", "cdnB", "a") + "]}},"
                + "'syeUrls':{'result':{'startTime':'2026-01-01T00:00:00Z','maxBitrateBps':6000000,'duration':'PT1H30M',"
                + "'cdns':[{'name':'cdnS','channelId':'ch1','token':'tk','frontendUrls':[{'urlSetId':'s1','frontendUrl':'https://s.example/fe'}]}]}},"
                + "'rapidRecap':{'error':{'code':'PRS.RecapUnavailable','message':'none'}}}")
                .mPlaybackResources.get();
        final AudioVideoUrls urls = resources.mAudioVideoUrls.get();
        // The default set b comes first; a, the set that b fails over to, comes second.
        assertEquals("https://cdnB.example/live.mpd", urls.mContentUrls.get(0).url);
        assertEquals("cdnA", urls.mContentUrls.get(1).cdnName);

        final SyeUrlResponse sye = resources.mSyeUrlResponse.get();
        // PT1H30M is 90 minutes, read as 5400 seconds.
        assertEquals(Long.valueOf(5400L), sye.duration);
        assertEquals(Long.valueOf(6000000L), sye.maxBitrateBps.get());
        assertEquals(1, sye.listOfCdns.size());

        // The recap resource holds an error instead of a result, so it has no URLs and its error
        // code is kept under RapidRecap.
        assertFalse(resources.mRapidRecapUrls.isPresent());
        assertEquals("PRS.RecapUnavailable", resources.mErrorsByResource.get(ResourceV2.RapidRecap).mCode.get());

        // A global error gives no resources at all, only the error, with the server's message in
        // it.
        final PlaybackResourcesV2Wrapper error = parse("{'globalError':{'code':'PRS.NotLive','message':'off air'}}");
        assertFalse(error.mPlaybackResources.isPresent());
        assertTrue(error.mError.get().mMessage.get().contains("off air"));
    }

    @Test
    public void sessionWithNestedObjectKeepsTheFieldsAfterIt() throws Exception {
        // The nested policy object inside session must be skipped whole, so that the
        // livePlaybackUrls field after it is still read.
        final PlaybackResourcesV2 resources = parse("{'session':{'policy':{'ttl':60},'token':'tk'},"
                + "'livePlaybackUrls':{'result':{'defaultUrlSetId':'a','urlSets':[" + urlSet("a", "cdnA", "a") + "]}}}")
                .mPlaybackResources.get();
        assertEquals("https://cdnA.example/live.mpd", resources.mAudioVideoUrls.get().mContentUrls.get(0).url);
    }
}
