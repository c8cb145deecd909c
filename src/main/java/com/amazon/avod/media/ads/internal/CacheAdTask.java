/*
 * Downloads one ad media URI into the SimpleCache held by AndroidVideoPlayerV2Cache and reports
 * the outcome to the QOS event transport. The CacheWriter reads through a CacheDataSource that
 * layers the cache over the given upstream source. It blocks the running thread until the DataSpec
 * range is cached, while its progress callback adds each update's newly cached bytes to the shared
 * counters. On success, an AdAcquisitionDownloadedEvent carries that byte total and the ad
 * identifier. An interruption is only logged, and any other exception posts an
 * AdAcquisitionErroredEvent.
 */
package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.framework.event.EventDispatcher;
import com.amazon.avod.media.framework.uriproxy.EnhancedURI;
import com.amazon.avod.playback.event.playback.AdAcquisitionDownloadedEvent;
import com.amazon.avod.playback.event.playback.AdAcquisitionErroredEvent;
import com.amazon.avod.util.DLog;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheWriter;

import java.io.InterruptedIOException;

public final class CacheAdTask implements Runnable {
    public final AndroidVideoPlayerV2Cache cache;
    public final DataSpec spec;
    public final DataSource source;
    public final AndroidVideoPlayerV2Cache.CachingCounters counters;
    public final EnhancedURI uri;
    public final String adIdentifier;

    @Override
    public final void run() {
        try {
            // Bytes already in the cache do not count toward the total; for example, updates of 1
            // MB and then 2 MB newly written leave newlyCachedBytes 3 MB larger.
            new CacheWriter(new CacheDataSource(this.cache.mSimpleCache, this.source), this.spec, null,
                    (length, cached, newlyCached) -> this.counters.newlyCachedBytes += newlyCached).cache();
            DLog.logf("AndroidVideoPlayerV2Cache caching successful for uri: %s", this.uri);
            final EventDispatcher eventTransport = this.cache.mQOSCommunicationService.getEventTransport();
            final String uriString = this.uri.mURI.toString();
            final DownloadStatistics.DownloadStatisticsBuilder builder = new DownloadStatistics.DownloadStatisticsBuilder();
            // The statistics count only newlyCachedBytes, so content that was already cached is
            // left out of the reported total.
            builder.onBytesProcessed(this.counters.newlyCachedBytes);
            final DownloadStatistics statistics = builder.build();
            eventTransport.postEvent(new AdAcquisitionDownloadedEvent(uriString, statistics, this.adIdentifier));
        } catch (final InterruptedIOException e) {
            // InterruptedIOException is also an Exception, so this catch must stay before the
            // general one; an interrupted download posts no event.
            DLog.warnf("AndroidVideoPlayerV2Cache caching interrupted for uri: %s cause: %s", this.uri, e);
        } catch (final Exception e) {
            DLog.warnf("AndroidVideoPlayerV2Cache caching failed for uri: %s cause: %s", this.uri, e);
            final EventDispatcher eventTransport = this.cache.mQOSCommunicationService.getEventTransport();
            final String uriString = this.uri.mURI.toString();
            eventTransport.postEvent(new AdAcquisitionErroredEvent(uriString, e, null, this.adIdentifier));
        }
    }

    public CacheAdTask(final AndroidVideoPlayerV2Cache cache, final DataSpec spec,
                final DataSource source, final AndroidVideoPlayerV2Cache.CachingCounters counters,
                final EnhancedURI uri, final String adIdentifier) {
        this.cache = cache;
        this.spec = spec;
        this.source = source;
        this.counters = counters;
        this.uri = uri;
        this.adIdentifier = adIdentifier;
    }
}
