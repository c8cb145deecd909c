/*
 * Wraps an ExoPlayer SimpleCache for ad media, with a least-recently-used evictor under the app
 * cache directory "AdsCacheV2", sized in megabytes from config, plus a fixed-size scheduled
 * executor. When the cache is enabled in config it is marked initialized at construction.
 * Otherwise a task on the executor removes every key and the cache stays uninitialized, so
 * getCacheStatus() reports UNCACHED and getSimpleCache() returns null. getCacheStatus() walks the
 * cached blocks and gaps of a resource to compute percent cached, then maps that to a CacheStatus.
 * Most methods synchronize on the instance, the same lock AdUriProxy takes when replacing the
 * executor.
 */
package com.amazon.avod.media.ads.internal;

import android.content.Context;
import android.net.Uri;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.event.EventDispatcher;
import com.amazon.avod.media.framework.uriproxy.EnhancedURI;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.media.playback.android.AndroidVideoPlayerV2Config;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.cache.ContentMetadata;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Assertions;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Disk cache for ad media.
 */
public class AndroidVideoPlayerV2Cache {
    public final AndroidVideoPlayerV2Config mConfig;
    public final Context mContext;
    public final QOSCommunicationService mQOSCommunicationService;
    /**
     * Not final because AdUriProxy.cleanup() shuts it down and createExecutor() replaces it.
     */
    public ScheduledExecutorService mExecutor;
    /**
     * When true the EnhancedURI identifier is the cache key; otherwise its URI string is.
     */
    public final boolean mUseEnhancedUriAsCacheKey;
    /**
     * Set only in the constructor, when the cache is enabled; it guards getCacheStatus(),
     * getSimpleCache() and the executor swap in AdUriProxy.
     */
    public boolean mIsInitialized = false;
    public final SimpleCache mSimpleCache;

    public AndroidVideoPlayerV2Cache(final MediaSystemSharedContext aMediaSystemSharedContext,
                                     final QOSCommunicationService aQosCommunicationService) {
        mContext = aMediaSystemSharedContext.getAppContext();
        mQOSCommunicationService = aQosCommunicationService;
        mConfig = AndroidVideoPlayerV2Config.INSTANCE;
        mUseEnhancedUriAsCacheKey = mConfig.mUseEnhancedUriAsCacheKey.getValue().booleanValue();

        // The executor must exist before the disabled branch below submits the flush task to it.
        createExecutor();
        final File cacheDir = new File(mContext.getCacheDir(), "AdsCacheV2");
        final LeastRecentlyUsedCacheEvictor cacheEvictor = new LeastRecentlyUsedCacheEvictor(
                DataUnit.MEGABYTES.toBytes(mConfig.getAndroidVideoPlayerV2CacheSizeMb()));
        mSimpleCache = new SimpleCache(cacheDir, cacheEvictor);

        // An enabled cache is ready at once; a disabled one is handled on the executor.
        if (mConfig.isAndroidVideoPlayerV2CacheEnabled()) {
            mIsInitialized = true;
        } else {
            synchronized (this) {
                // The flush runs on the executor rather than in the constructor; the task is
                // synchronized, so it waits until this block releases the lock.
                mExecutor.execute(this::flushAndInitialize);
            }
        }

    }

    /**
     * Pool size equals the configured maximum number of concurrent requests.
     */
    public final synchronized void createExecutor() {
        ScheduledExecutorBuilder builder = ScheduledExecutorBuilder.newBuilder(AndroidVideoPlayerV2Cache.class.getSimpleName());
        builder.withFixedThreadPoolSize(mConfig.getAndroidVideoPlayerV2MaxConcurrentRequests());
        builder.withProfilerTraceLevel(Profiler.TraceLevel.DEBUG);
        mExecutor = builder.build();
    }

    /**
     * Only flushes; mIsInitialized stays false afterwards.
     */
    private synchronized void flushAndInitialize() {
        flushCache();
    }

    /**
     * Flushes the cache.
     */
    private void flushCache() {
        for (String key : mSimpleCache.getKeys()) {
            mSimpleCache.removeResource(key);
        }
    }

    /**
     * Gets the CacheStatus of a particular EnhancedUri.
     *
     * @param aUri EnhancedUri
     *
     * @return CacheStatus
     */
    public synchronized CacheStatus getCacheStatus(final EnhancedURI aUri) {
        // Before initialization every query reports UNCACHED without touching the cache.
        if (!mIsInitialized) {
            DLog.warnf("AndroidVideoPlayerV2Cache cannot call getCacheStatus() before initialize, returning UNCACHED");
            return CacheStatus.UNCACHED;
        }
        if (aUri == null) {
            final CacheStatus cacheStatus = CacheStatus.UNCACHED;
            DLog.logf("AndroidVideoPlayerV2Cache uri: null cacheStatus: %s", cacheStatus);
            return cacheStatus;
        }
        final Uri uri = Uri.parse(aUri.mURI.toString());

        CacheStatus cacheStatus;
        // The key must match the one used when the ad was written, or the lookup finds nothing.
        String cacheKey = mUseEnhancedUriAsCacheKey ? aUri.mIdentifier : aUri.mURI.toString();
        long position = 0;
        // An unset length means the whole resource is measured, taking its total from stored
        // content metadata below.
        long length = C.LENGTH_UNSET;

        // START ExoPlayer CacheUtil.getCached()

        if (cacheKey == null) {
            // Fall back to the plain uri as the cache key
            cacheKey = uri.toString();
        }
        Assertions.checkArgument(position >= 0);
        Assertions.checkArgument(length >= 0 || length == C.LENGTH_UNSET);
        Assertions.checkArgument(cacheKey != null);

        long positionOffset = position;
        final CachingCounters counters = new CachingCounters();
        // If the metadata holds no length, left stays C.LENGTH_UNSET and each read asks for up to
        // Long.MAX_VALUE bytes.
        long left = length != C.LENGTH_UNSET
                ? length
                : ContentMetadata.getContentLength(mSimpleCache.getContentMetadata(cacheKey));
        counters.contentLength = left;
        counters.alreadyCachedBytes = 0;
        counters.newlyCachedBytes = 0;

        // getCachedLength() returns a positive length for a cached block at the offset, or a
        // negated length for a gap. Example: content 1000 bytes with 0-400 cached gives +400, then
        // -600, so left reaches 0 with 400 cached.
        while (left != 0) {
            long blockLength = mSimpleCache.getCachedLength(cacheKey, positionOffset,
                    left != C.LENGTH_UNSET ? left : Long.MAX_VALUE);
            if (blockLength > 0) {
                counters.alreadyCachedBytes += blockLength;
            } else {
                blockLength = -blockLength;
                // A gap of Long.MAX_VALUE means nothing further is cached, so the walk stops
                // instead of advancing past the end.
                if (blockLength == Long.MAX_VALUE) {
                    break;
                }
            }
            positionOffset += blockLength;
            if (left != C.LENGTH_UNSET) {
                left -= blockLength;
            }
        }

        // Example: 400 cached of 1000 bytes gives 40.0.
        final float percentCached = ((float) counters.totalCachedBytes() / counters.contentLength) * 100f;

        // Exact byte equality maps to FULLY_CACHED, and zero cached bytes maps to UNCACHED.
        if (counters.contentLength == counters.totalCachedBytes()) {
            cacheStatus = CacheStatus.FULLY_CACHED;
        } else if (counters.totalCachedBytes() == 0) {
            cacheStatus = CacheStatus.UNCACHED;
        } else if (percentCached > CacheStatus.FULLY_CACHED.getPercentCached()) {
            String message = String.format(
                    Locale.US,
                    "Percent cached %d/%d (totalCachedBytes/contentLength): %.2f is greater than %d",
                    counters.totalCachedBytes(),
                    counters.contentLength,
                    percentCached,
                    (int) CacheStatus.FULLY_CACHED.getPercentCached()
            );

            DLog.warnf(message);

            EventDispatcher eventTransport = mQOSCommunicationService.getEventTransport();
            MetricsBuilder metricsBuilder = new MetricsBuilder();
            metricsBuilder.eventType = QOSEventName.Information.toString();
            metricsBuilder.eventSubtype = "CachedPercentMismatch";
            metricsBuilder.errorSeverity = 4;
            metricsBuilder.note = message;
            eventTransport.postEvent(metricsBuilder);
            cacheStatus = CacheStatus.FULLY_CACHED;
        } else {
            // Example: 40.0 gives a partial status that prints as PARTIALLY_CACHED:40.00.
            cacheStatus = new CacheStatus(percentCached);
        }

        // END ExoPlayer CacheUtil.getCached()

        DLog.logf("AndroidVideoPlayerV2Cache uri: %s cacheStatus: %s cached/total: %.2f/%.2fMB percentCached: %.2f",
                aUri,
                cacheStatus,
                DataUnit.BYTES.toMegaBytes(counters.totalCachedBytes()),
                DataUnit.BYTES.toMegaBytes(counters.contentLength >= 0 ? counters.contentLength : 0.0F),
                cacheStatus.getPercentCached());

        return cacheStatus;
    }

    /**
     * Downloads one ad into the cache; runs on mExecutor.
     */
    public void cacheInBackground(final DataSpec aSpec, final DataSource aSource, final CachingCounters aCounters,
            final EnhancedURI aUri, final String aAdIdentifier) {
        // Calls run() directly, so the download happens on whichever thread invokes this method.
        new CacheAdTask(this, aSpec, aSource, aCounters, aUri, aAdIdentifier).run();
    }

    /**
     * Byte counts of one cached resource.
     */
    public static final class CachingCounters {
        public volatile long alreadyCachedBytes;
        public volatile long newlyCachedBytes;
        /**
         * Stays C.LENGTH_UNSET until a length is known.
         */
        public volatile long contentLength = C.LENGTH_UNSET;

        /**
         * Bytes found already in cache plus bytes added during this pass.
         */
        public long totalCachedBytes() {
            return alreadyCachedBytes + newlyCachedBytes;
        }
    }

    /**
     * Returns the SimpleCache variable used to cache the video.
     */
    public synchronized SimpleCache getSimpleCache() {
        if (!mIsInitialized) {
            DLog.warnf("AndroidVideoPlayerV2Cache cannot call getSimpleCache() before initialize, returning null");
            return null;
        }
        return mSimpleCache;
    }
}
