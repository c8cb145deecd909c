/*
 * Builds Guava loading caches that are bounded by entry count and drop each entry a fixed time
 * after it is written, timed by Android's elapsed real-time clock.
 */
package com.amazon.avod.provider.module.impl.cache;

import android.os.SystemClock;

import com.amazon.avod.config.MemoryCacheConfig;
import com.amazon.avod.media.service.cache.PlayerResourcesCacheBase;
import com.google.common.base.Ticker;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

public class CacheFactory {
    /**
     * Converts the millisecond elapsed-realtime clock to the nanoseconds a Guava Ticker must
     * return. This clock keeps counting through deep sleep and ignores wall-clock changes, so
     * expiry is not skewed when the user or network resets the time.
     */
    public static final Ticker REAL_ELAPSED_TIME_NANO_TICKER = new Ticker() {
        @Override
        public long read() {
            return TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime());
        }
    };

    public static <T, U> LoadingCache<T, U> generateMemoryCache(final MemoryCacheConfig config, final CacheLoader<T, U> cacheLoader) {
        final int cacheLimit = config.getCacheLimit();
        final int concurrencyLevel = config.getConcurrencyLevel();
        // The config must really be a PlayerResourcesCacheConfig, or this cast throws
        // ClassCastException. For example, mMillisExpire of 60000 expires each entry one minute
        // after it was written.
        final long millisecondsToWaitBeforeFlush = ((PlayerResourcesCacheBase.PlayerResourcesCacheConfig) config).mMillisExpire;
        return CacheBuilder.newBuilder()
                .maximumSize(cacheLimit)
                .concurrencyLevel(concurrencyLevel)
                .expireAfterWrite(millisecondsToWaitBeforeFlush, TimeUnit.MILLISECONDS)
                .ticker(REAL_ELAPSED_TIME_NANO_TICKER)
                .build(cacheLoader);
    }
}
