/*
 * start and stop control the downloads, and dispose releases the downloader. Listeners added with
 * addListener receive each status update with readiness, the time left until ready and the
 * download strategy.
 */
package com.amazon.avod.content.smoothstream;

import com.amazon.avod.content.image.ImageDownloadStrategy;
import com.amazon.avod.media.TimeSpan;

import javax.annotation.Nonnull;

/**
 * Downloads the trickplay images of a live stream while it plays.
 */
public interface ImageDownloader {
    /**
     * Told whether enough images are ready to scrub with.
     */
    interface ImageDownloaderListener {
        void onStatusUpdated(boolean ready, TimeSpan timeToReady, ImageDownloadStrategy imageDownloadStrategy);
    }

    void start();

    void stop();

    void dispose();

    void addListener(@Nonnull ImageDownloaderListener imageDownloaderListener);

    ImageDownloadStrategy getImageDownloaderStrategy();
}
