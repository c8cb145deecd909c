package com.amazon.avod.media.service.cache;

import com.amazon.avod.config.MemoryCacheConfig;
import com.amazon.avod.media.service.PlaybackResourcesValidator;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.cache.LoadingCache;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * This base class handles fetching playback resources information from cache.
 * <p>
 * If it does not exist in cache, then it will attempt to fetch information from a network call. If a network call is made,
 * then it will store the fetched information into cache.
 */
public abstract class PlayerResourcesCacheBase<RQ, RS, RW> {

    /**
     * Values are wrapped in Optional because a LoadingCache cannot store null; "nothing loaded" is
     * kept as an absent value.
     */
    public final LoadingCache<RQ, Optional<RW>> mCache;
    public final PlaybackResourcesValidator mValidator;

    public static class PlayerResourcesCacheConfig implements MemoryCacheConfig {

        public final int mCacheSize;
        public final long mMillisExpire;

        public PlayerResourcesCacheConfig(final int cacheSize, long millisExpire) {
            mCacheSize = cacheSize;
            mMillisExpire = millisExpire;
        }

        @Override
        public int getCacheLimit() {
            return mCacheSize;
        }

        @Override
        public int getConcurrencyLevel() {
            // A concurrency level of 1 means the cache uses a single internal segment.
            return 1;
        }
    }

    public PlayerResourcesCacheBase(@Nonnull final LoadingCache<RQ, Optional<RW>> cache,
            final PlaybackResourcesValidator playbackResourcesValidator) {
        this.mCache = checkNotNull(cache, "cache");
        this.mValidator = checkNotNull(playbackResourcesValidator, "validator");
    }

    /** Get a cached response in its entirety, loading it on a miss. **/
    public Optional<RW> getResponse(@Nonnull final RQ request) {
        checkNotNull(request, "request");
        // On a miss this blocks while the loader runs; checked exceptions from the loader come
        // back wrapped in an unchecked exception.
        return mCache.getUnchecked(request);
    }

    /** Drop the cached response, so the next request loads it again. **/
    public void remove(@Nonnull final RQ request) {
        mCache.invalidate(checkNotNull(request, "request"));
    }

    public interface PlayerResourcesLoader<RQ, RW> extends Function<RQ, Optional<RW>> { }

    /**
     * Always yields absent, whatever the request, so matching keys resolve to no resources without
     * a network call.
     */
    public static class NoopLocalPlayerResources<RQ, RW> implements PlayerResourcesLoader<RQ, RW> {
        public Optional<RW> apply() {
            return Optional.absent();
        }

        @Override
        public Optional<RW> apply(final RQ request) {
            return apply();
        }
    }
}
