/*
 * Deletes every span of every key in the SimpleCache of an AndroidVideoPlayerV2Cache. A span that
 * fails to remove is skipped, and any other exception from the sweep is logged rather than thrown.
 */
package com.amazon.avod.media.ads.internal;

import com.amazon.avod.util.DLog;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheSpan;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.util.HashSet;
import java.util.NavigableSet;

public final class ClearCacheTask implements Runnable {
    public final AndroidVideoPlayerV2Cache cache;
    @Override
    public final void run() {
        final AndroidVideoPlayerV2Cache cache = this.cache;
        //ensure that we do not end up crashing on the cache plumbing if something goes very wrong.
        try {
            DLog.warnf("AndroidVideoPlayerV2Cache deleting all cached content.");
            final SimpleCache simpleCache = cache.mSimpleCache;
            HashSet<String> keySet;
            // The keys are copied while holding the cache's monitor, so the loop below walks a
            // snapshot instead of the live key set.
            synchronized(simpleCache) {
                keySet = new HashSet<String>(simpleCache.getKeys());
            }

            for (final String key : keySet) {
                final SimpleCache spanCache = cache.mSimpleCache;
                final NavigableSet<CacheSpan> cachedSpans = spanCache.getCachedSpans(key);
                // A key whose span set comes back null is skipped rather than iterated.
                if (cachedSpans == null) {
                    continue;
                }
                for (CacheSpan cacheSpan : cachedSpans) {
                    try {
                        spanCache.removeSpan(cacheSpan);
                    }
                    // spans that cannot be removed are skipped
                    catch (RuntimeException ex) {}
                }
            }
        }
        catch (final Exception e) {
            // Any other Exception ends the whole sweep at that point, leaving the later keys in
            // place, and is only logged.
            DLog.errorf("AndroidVideoPlayerV2Cache unexpected error clearing cache %s", e);
        }
    }

    public ClearCacheTask(final AndroidVideoPlayerV2Cache cache) {
        this.cache = cache;
    }
}
