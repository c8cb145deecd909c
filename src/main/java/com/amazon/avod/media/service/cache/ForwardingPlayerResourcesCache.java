/*
 * Bundles the V1 and V2 player-resources caches with the V2 playback config, so callers reach both
 * caches through one object and can empty them together with clear.
 */
package com.amazon.avod.media.service.cache;

import com.amazon.avod.content.config.PlaybackResourcesV2Config;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/** Holds the V1 and V2 player resources caches. */
public class ForwardingPlayerResourcesCache {

    public final PlayerResourcesCache mCacheV1;
    public final PlayerResourcesCacheV2 mCacheV2;
    public final PlaybackResourcesV2Config mPlaybackResourcesV2Config;

    public ForwardingPlayerResourcesCache(
            @Nonnull final PlayerResourcesCache cacheV1,
            @Nonnull final PlayerResourcesCacheV2 cacheV2,
            @Nonnull final PlaybackResourcesV2Config playbackResourcesV2Config) {
        mCacheV1 = checkNotNull(cacheV1, "cacheV1");
        mCacheV2 = checkNotNull(cacheV2, "cacheV2");
        mPlaybackResourcesV2Config = checkNotNull(playbackResourcesV2Config, "playbackResourcesV2Config");
    }

    /** Clears all previously cached PlayerResources. */
    public void clear() {
        // Both underlying Guava caches are invalidated, so the next lookup in either one loads
        // from its loader again.
        mCacheV1.mCache.invalidateAll();
        mCacheV2.mCache.invalidateAll();
    }

    /**
     * The JVM initializes this nested class only on first access to INSTANCE, so the shared
     * instance is built once from the other three singletons.
     */
    public static class SingletonHolder {
        public static final ForwardingPlayerResourcesCache INSTANCE = new ForwardingPlayerResourcesCache(
                PlayerResourcesCache.SingletonHolder.INSTANCE,
                PlayerResourcesCacheV2.SingletonHolder.INSTANCE,
                PlaybackResourcesV2Config.SingletonHolder.INSTANCE);
    }
}
