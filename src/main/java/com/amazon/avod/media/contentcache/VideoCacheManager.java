package com.amazon.avod.media.contentcache;

import com.amazon.avod.media.contentcache.internal.LiveCache;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.pmet.WhisperCacheMetrics;
import com.google.common.collect.ImmutableList;

/**
 * An interface for retrieving and updating information about cached video content. For reference
 * implementation, see: {@link PrioritizingVideoCacheManager}
 */
public interface VideoCacheManager {

    /**
     * Tells the cache system that the caller intends to consume the video described by the given request.
     *
     * @param request The request to cache.
     * @see VideoSpecification
     */
    void cacheTitle(CacheRequest request);

    /**
     * Accepts several requests in one call. The list is immutable, so an implementation cannot
     * alter the caller's list through it.
     */
    void cacheTitleList(ImmutableList<CacheRequest> requests);

    /**
     * Queries the cache for the content described by the given video specification.
     * @param videoSpecification The representation of a video as a manifest.
     * @param isCachingEnabled Whether caching is enabled.
     * @return A {@link CacheRecord}
     */
    CacheRecord queryFor(VideoSpecification videoSpecification, boolean isCachingEnabled);

    /**
     * Evict the video content from the cache for given video specification
     */
    void evict(final VideoSpecification videoSpecification, WhisperCacheMetrics.CacheEviction cacheEviction, final String shortCircuitDownloaderFailure);

    /**
     * Clear the cache for data owned by this player.
     */
    void clearCache();

    /**
     * Allows users of the cache manager to enable/disable caching.
     * @param cachingIsEnabled sets whether or not the cache manager is enabled or bypassed
     */
    void setCachingIsEnabled(boolean cachingIsEnabled);

    /**
     * Clear the live cache
     * @param flushAllLiveWindowData Whether to evict all data or only the expired data.
     */
    void clearLiveCache(boolean flushAllLiveWindowData);

    /**
     * Exposes the LiveCache instance directly. Clearing live data goes through clearLiveCache, not
     * clearCache.
     */
    LiveCache getLiveCache();

}
