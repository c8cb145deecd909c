/*
 * Caches a 1000-byte local file through AndroidVideoPlayerV2Cache twice, then checks its cache
 * status and the acquisition events that were posted. The cache is given a transport that only
 * records what is posted, so the events can be read back in post order. The status goes from
 * UNCACHED to fully cached after the first call. The second call reads the same key again, so its
 * event reports 0 bytes processed where the first reported 1000. The SimpleCache is released at
 * the end.
 */
package com.amazon.avod.media.ads.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import amazon.android.config.ConfigRegistry;

import com.amazon.avod.event.AdEventTransport;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.uriproxy.EnhancedURI;
import com.amazon.avod.playback.event.playback.AdAcquisitionDownloadedEvent;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.FileDataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An ad's media is cached ahead of its break, and its cache status read back. */
@RunWith(RobolectricTestRunner.class)
public class AndroidVideoPlayerV2CacheTest {
    @Test
    public void adCachedInBackgroundIsFullyCachedAndOnlyNewBytesAreReported() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // A fresh registry bound to the Robolectric application, so config values come from this
        // test's shared preferences.
        ConfigRegistry.SingletonHolder.sInstance = new ConfigRegistry();
        ConfigRegistry.SingletonHolder.sInstance.mAppContext = context;
        // commit() writes synchronously, so both flags are stored before the cache is constructed
        // below.
        context.getSharedPreferences("ServerPreferences", Context.MODE_PRIVATE).edit()
                .putString("playback_isAndroidVideoPlayerV2WeblabEnabled", "false")
                .putString("playback_isAndroidVideoPlayerV2Enabled", "true").commit();
        final MediaSystemSharedContext shared = new MediaSystemSharedContext();
        shared.mAppContext = context;
        // The transport fills this in post order, so index 0 belongs to the first caching call and
        // index 1 to the second.
        final List<Object> posted = new ArrayList<>();
        final AdEventTransport transport = new AdEventTransport() {
            @Override
            public void postEvent(final Object event) {
                posted.add(event);
            }
        };
        final AndroidVideoPlayerV2Cache cache = new AndroidVideoPlayerV2Cache(shared, () -> transport);

        // 1000 zero bytes give a known length to compare with the reported byte counts.
        final File ad = File.createTempFile("ad-media", ".mp4");
        Files.write(ad.toPath(), new byte[1000]);
        final EnhancedURI uri = new EnhancedURI(ad.toURI(), "ad-1");
        assertEquals(CacheStatus.UNCACHED, cache.getCacheStatus(uri));

        // C.LENGTH_UNSET reads to the end of the file. The key "ad-1" matches the one in the
        // EnhancedURI used for the status checks.
        final DataSpec spec = new DataSpec(Uri.fromFile(ad), 0, C.LENGTH_UNSET, "ad-1");
        // Each call gets its own CachingCounters. The second call reuses the same spec, key and
        // URI, so only the cache's contents differ between the two calls.
        cache.cacheInBackground(spec, new FileDataSource(), new AndroidVideoPlayerV2Cache.CachingCounters(), uri, "c1");
        assertTrue(cache.getCacheStatus(uri).isFullyCached());

        // Caching it again fetches nothing new, and the report says so.
        cache.cacheInBackground(spec, new FileDataSource(), new AndroidVideoPlayerV2Cache.CachingCounters(), uri, "c1");
        // There is one event per caching call. The first reports all 1000 bytes, and the second
        // reports 0 because every byte was already cached.
        assertEquals(2, posted.size());
        assertEquals(1000, ((AdAcquisitionDownloadedEvent) posted.get(0)).getStatistics().getBytesProcessed());
        assertEquals(0, ((AdAcquisitionDownloadedEvent) posted.get(1)).getStatistics().getBytesProcessed());
        // Frees the SimpleCache and its folder once the test no longer reads from it.
        cache.mSimpleCache.release();
    }
}
