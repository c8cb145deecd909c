/*
 * Bundles a download attribute, a reporter and the shared image download config, and fixes the
 * retry limit for that attribute's direction when the policy is built.
 */
package com.amazon.avod.content.image;

import com.google.common.base.Preconditions;

/**
 * Encapsulate image download retry policy for a given attribute.
 */
public class ImageDownloadRetryPolicy {
    public final ImageDownloaderConfig mConfig;
    public final ImageDownloadAttribute mImageDownloadAttribute;
    public final ImageDownloaderReporter mImageDownloaderReporter;
    // Derived.
    public final int mImageDownloadMaxRetryCount; // Saved from config for fast access.

    public ImageDownloadRetryPolicy(final ImageDownloadAttribute imageDownloadAttribute,
                                    final ImageDownloaderReporter imageDownloaderReporter) {
        this.mImageDownloadAttribute = Preconditions.checkNotNull(imageDownloadAttribute, "imageDownloadAttribute");
        this.mImageDownloaderReporter = Preconditions.checkNotNull(imageDownloaderReporter, "imageDownloaderReporter");
        this.mConfig = Preconditions.checkNotNull(ImageDownloaderConfig.SingletonHolder.INSTANCE,
                "imageDownloaderConfig");

        // The limit is read once here, so a config value that changes later does not reach an
        // existing policy; with the config defaults a forward pass gets 2 retries and a backward
        // pass 1.
        this.mImageDownloadMaxRetryCount = mImageDownloadAttribute.mDirection == DownloadDirection.FORWARD ? mConfig
                .getForwardImageDownloadMaxRetryCount() : mConfig
                .getBackwardImageDownloadMaxRetryCount();
    }

}
