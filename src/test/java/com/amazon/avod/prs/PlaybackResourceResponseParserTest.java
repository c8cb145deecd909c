/*
 * Checks that a playback-resources response is parsed into entitlement, URLs in failover order
 * with their durations, and trickplay URLs by resolution. An error response gives only the error,
 * and a response without the title rendition is refused with an exception.
 */
package com.amazon.avod.prs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.playbackresource.PlaybackResources;
import com.amazon.avod.playbackresource.PlaybackResourcesWrapper;
import com.amazon.avod.util.json.JsonContractException;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

/** A playback-resources response becomes the session's inputs (URLs in failover order, trickplay, entitlement) or its error. */
public class PlaybackResourceResponseParserTest {
    private static PlaybackResourcesWrapper parse(final String json) throws Exception {
        return new PlaybackResourceResponseParser().parse(json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Here urlSets is an object keyed by set id; each manifest is a DASH URL on the CDN's host,
     * lasts 5000, and fails over seamlessly to failoverTo.
     */
    private static String urlSet(final String id, final String cdn, final String failoverTo) {
        return "'" + id + "':{'urlSetId':'" + id + "','failover':{'cdn':{'mode':'seamless','urlSetId':'" + failoverTo + "'}},"
                + "'urls':{'manifest':{'url':'https://" + cdn + ".example/t1.mpd','cdn':'" + cdn + "','streamingTechnology':'DASH','duration':5000}}}";
    }

    @Test
    public void responseGivesUrlsInFailoverOrderOrTheError() throws Exception {
        final PlaybackResources resources = parse("{'returnedTitleRendition':{'titleId':'t1','contentId':'c1',"
                + "'selectedEntitlement':{'entitlementType':'FREE'}},"
                + "'playbackUrls':{'defaultUrlSetId':'b','cacheKey':'k','urlSets':{" + urlSet("a", "cdnA", "b") + "," + urlSet("b", "cdnB", "a") + "}},"
                + "'trickplayUrls':{'trickplayUrlsCdnSets':[{'trickplayUrlInfoList':[{'resolution':'320x180','url':'https://t.example/1.bif'}]}]}}")
                .mPlaybackResources.get();
        // A FREE entitlement counts as entitled.
        assertTrue(resources.mIsEntitled);
        final AudioVideoUrls urls = resources.mAudioVideoUrls.get();
        assertEquals(2, urls.mContentUrls.size());
        // The default set b leads, and a, its failover, follows.
        assertEquals("https://cdnB.example/t1.mpd", urls.mContentUrls.get(0).url);
        assertEquals("cdnA", urls.mContentUrls.get(1).cdnName);
        assertEquals(5000L, urls.mContentUrls.get(0).durationMillis);
        // Trickplay URLs are looked up by their resolution string.
        assertEquals("https://t.example/1.bif", resources.mTrickplayUrls.get("320x180").iterator().next());

        final PlaybackResourcesWrapper error = parse("{'error':{'type':'PRSOwnershipException','errorCode':'PRS.NoRights','message':'not owned'}}");
        assertFalse(error.mPlaybackResources.isPresent());
        // The error's code is read from errorCode; its type and message are not checked here.
        assertEquals("PRS.NoRights", error.mError.get().errorCode.get());

        // Without returnedTitleRendition the parse throws JsonContractException instead of
        // returning a wrapper; reaching the empty catch is the pass.
        try {
            parse("{'playbackUrls':{'defaultUrlSetId':'a'}}");
            fail("a response without a title rendition is refused");
        } catch (final JsonContractException expected) {
        }
    }
}
