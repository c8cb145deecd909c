package com.amazon.avod.media.download.plugin.action;

import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.util.ExponentialBackoff;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Retriable download functionality for plugins which supports an exponential backoff.
 */
public abstract class RetriablePluginDownloader extends ContentPluginActionGetFileFromURL {

    @Nonnull
    public final RetriablePluginDownloaderConfig mRetriablePluginDownloaderConfig;

    @Nonnull
    public final ExponentialBackoff mExponentialBackoff;

    /**
     * Creates a new RetriablePluginDownloader using the shared downloader config.
     *
     * @param downloadService the download service to use for downloading files
     */
    public RetriablePluginDownloader(@Nonnull final DownloadService downloadService) {
        // The super constructor runs first, so the adapter and disk storage exist before the
        // backoff is set up.
        super(downloadService);
        // The shared singleton config is read once here; a null instance fails construction.
        this.mRetriablePluginDownloaderConfig = Preconditions.checkNotNull(
                RetriablePluginDownloaderConfig.SingletonHolder.INSTANCE, "retriablePluginDownloaderConfig");

        // The minimum, maximum and growth factor are read once, in milliseconds, when this
        // instance is built.
        this.mExponentialBackoff = new ExponentialBackoff(
                mRetriablePluginDownloaderConfig.mMinBackOffMillis.getValue().getTotalMilliseconds(),
                mRetriablePluginDownloaderConfig.mMaxBackOffMillis.getValue().getTotalMilliseconds(),
                mRetriablePluginDownloaderConfig.getBackOffGrowthFactor());
    }
}
