/*
 * Covers three parts of CDN URL choice. The first is FailoverManager's seamless chain and origin
 * failover over per-URL-set failover entries. The second is the retry counts after which a
 * switching policy moves to another URL. The third is how AudioVideoUrlsBasedContentUrlSelector
 * walks its URL list on fragment and manifest failures.
 */
package com.amazon.avod.content.urlvending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import amazon.android.config.ConfigRegistry;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentException.ContentError;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** CDN URL choice over a list of URLs: seamless failover order, origin failover, when to switch. */
@RunWith(RobolectricTestRunner.class)
public class CdnFailoverTest {
    /**
     * Builds a content URL for one URL set, whose livePlaybackStreamId is the origin name that the
     * dead-origin lists are matched against.
     */
    private static ContentUrl url(final String urlSetId, final String origin) {
        final ContentUrl contentUrl = new ContentUrl("https://" + urlSetId + ".cdn.test/t.mpd", urlSetId);
        contentUrl.livePlaybackStreamId = origin;
        return contentUrl;
    }

    @Before
    public void setUp() {
        // A new registry per test, with the test application as its context, keeps config state
        // from carrying over between tests.
        ConfigRegistry.SingletonHolder.sInstance = new ConfigRegistry();
        ConfigRegistry.SingletonHolder.sInstance.mAppContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void failoverFollowsSeamlessChainAndSkipsDeadOrigins() {
        final ContentUrl a = url("a", "o1");
        final ContentUrl b = url("b", "o2");
        final ContentUrl c = url("c", "o3");
        // The seamless entries run from a's CDN to b, from b's DEFAULT to c, and from c's CDN back
        // to a. The ORIGIN entries, all in MANIFEST mode, run from a to b and from b to c, and c
        // has none.
        final Map<String, Map<FailoverType, FailoverInfo>> failovers = ImmutableMap.of(
                "a", ImmutableMap.of(FailoverType.CDN, new FailoverInfo("b", FailoverMode.SEAMLESS),
                        FailoverType.ORIGIN, new FailoverInfo("b", FailoverMode.MANIFEST)),
                "b", ImmutableMap.of(FailoverType.DEFAULT, new FailoverInfo("c", FailoverMode.SEAMLESS),
                        FailoverType.ORIGIN, new FailoverInfo("c", FailoverMode.MANIFEST)),
                "c", ImmutableMap.of(FailoverType.CDN, new FailoverInfo("a", FailoverMode.SEAMLESS)));
        // a is the starting URL set.
        final FailoverManager manager = new FailoverManager("a", ImmutableMap.of("a", a, "b", b, "c", c), failovers,
                ImmutableSet.of("o1", "o2", "o3"));

        // The seamless chain a -> b -> c ends where it would loop back to a.
        assertEquals(ImmutableList.of(a, b, c), manager.getOrderedContentUrlListForSeamlessFailovers());
        // Both CDN and DEFAULT seamless entries extend the chain, since b's onward link is a
        // DEFAULT entry.
        assertEquals(a, manager.getDefaultContentUrl());

        // Origin failover passes over the dead origin of b to c; with c dead as well, c has no
        // origin failover left.
        assertEquals("b", manager.getFailoverInfoForFailoverType("a", FailoverType.ORIGIN, ImmutableList.of()).mUrlSetId);
        // With o2 dead, b is passed over and b's own ORIGIN entry leads on to c.
        assertEquals("c", manager.getFailoverInfoForFailoverType("a", FailoverType.ORIGIN, ImmutableList.of("o2")).mUrlSetId);
        // a's entry reaches b and b's entry reaches c, but c's origin o3 is dead too.
        assertNull(manager.getFailoverInfoForFailoverType("a", FailoverType.ORIGIN, ImmutableList.of("o2", "o3")));
    }

    @Test
    public void switchingPolicySwitchesAfterRepeatedErrors() {
        final ContentUrlSwitchingPolicyFactory factory = new ContentUrlSwitchingPolicyFactory();
        final ContentUrlSwitchingPolicy fragmentPolicy = factory.newContentUrlSwitchingPolicyForFragment();

        // CDN errors: at most 3 in the window, the 4th switches.
        final ContentException cdnError = new ContentException(ContentError.CDN_ERROR, false);
        // The first argument is the try number for the same download, and CDN errors 1 to 3 stay
        // within the limit.
        assertFalse(fragmentPolicy.shouldSwitchContentUrlOnFailure(1, cdnError));
        assertFalse(fragmentPolicy.shouldSwitchContentUrlOnFailure(2, cdnError));
        assertFalse(fragmentPolicy.shouldSwitchContentUrlOnFailure(3, cdnError));
        assertTrue(fragmentPolicy.shouldSwitchContentUrlOnFailure(4, cdnError));

        // After a switch the error counts start over; an error without a window limit switches
        // every 5th try of the same fragment.
        fragmentPolicy.onSwitchContentUrl();
        final ContentException diskError = new ContentException(ContentError.DISK_ERROR, false);
        // A DISK_ERROR on try 4 stays and try 5 switches, so 5 is the try limit for a fragment.
        assertFalse(fragmentPolicy.shouldSwitchContentUrlOnFailure(4, diskError));
        assertTrue(fragmentPolicy.shouldSwitchContentUrlOnFailure(5, diskError));

        // A manifest switches every 2nd try.
        final ContentUrlSwitchingPolicy manifestPolicy = factory.newContentUrlSwitchingPolicyForManifest();
        assertFalse(manifestPolicy.shouldSwitchContentUrlOnFailure(1, diskError));
        // On the separate manifest policy, the first failure stays and the second switches.
        assertTrue(manifestPolicy.shouldSwitchContentUrlOnFailure(2, diskError));
    }

    @Test
    public void selectorFailsOverDownTheUrlList() {
        final ContentUrl a = url("a", "o1");
        final ContentUrl b = url("b", "o2");
        // The last argument is null here and "unknown" in the next test, and both selectors start
        // on the first URL.
        final ContentUrlSelector selector = new AudioVideoUrlsBasedContentUrlSelector(ImmutableList.of(a, b),
                new ContentUrlSwitchingPolicyFactory().newContentUrlSwitchingPolicyForFragment(),
                new ContentManagementEventBus(), false, false, null);
        final ContentException cdnError = new ContentException(ContentError.CDN_ERROR, false);
        assertEquals(a, selector.getCurrentContentUrl());

        // The 4th CDN error on a moves to b; a late failure still reported for a moves nothing.
        for (int tries = 1; tries <= 5; tries++) {
            // Tries 1 to 3 stay on a and try 4 moves to b. Try 5 still names a, so it is ignored.
            selector.notifyDownloadFailure(cdnError, a, tries, 0L, false, null, null, DownloadType.FRAGMENT);
        }
        assertEquals(b, selector.getCurrentContentUrl());

        // A failed manifest moves on at once, from the last URL back to the first.
        selector.notifyManifestFailure(cdnError, 0L, null, FailoverType.CDN);
        // b is last in the list, so a manifest failure wraps round to a.
        assertEquals(a, selector.getCurrentContentUrl());
    }

    @Test
    public void selectorStartsAtFirstUrlForUnknownSessionId() {
        final ContentUrl a = url("a", "o1");
        final ContentUrl b = url("b", "o2");
        final ContentUrlSelector selector = new AudioVideoUrlsBasedContentUrlSelector(ImmutableList.of(a, b),
                new ContentUrlSwitchingPolicyFactory().newContentUrlSwitchingPolicyForFragment(),
                new ContentManagementEventBus(), false, false, "unknown");
        // A session id that matches no URL set falls back to the first URL in the list.
        assertEquals(a, selector.getCurrentContentUrl());
    }
}
