package com.amazon.avod.content.image;

import android.content.Context;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.media.downloadservice.BlockingDownloadAdapter;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.DLog;

import java.io.File;
import java.util.concurrent.Future;

/**
 * Runs one forward loop and exactly one backward loop, both at the finest granularity.
 */
public class SerialImageDownloader extends BaseImageDownloader {
    public SerialImageDownloader(final Context context,
                                 final ContentSessionContext sessionContext,
                                 final StreamIndex imageStreamIndex,
                                 final File trickplayDir,
                                 final ImageDownloaderReporter imageDownloaderReporter) {
        super(context, sessionContext, imageStreamIndex, trickplayDir, imageDownloaderReporter);
    }

    @Override
    public ImageDownloadStrategy getImageDownloaderStrategy() {
        return ImageDownloadStrategy.SERIAL;
    }

    @Override
    public void start() {
        // Holding the lock for the whole start makes a repeated or concurrent start a no-op once
        // running.
        synchronized (this.mMutex)
        {
            if (this.mIsRunning)
            {
                return;
            }

            // A failed validation leaves mIsRunning false, so a later start can try again.
            if (!this.validateImageStream())
            {
                return;
            }

            // If start could be successful, then set isRunning to true
            this.mIsRunning = true;

            // Choose the first quality level to download forward
            long mediaTimeNanos = this.mSessionContext.mState.getMediaTimeWindowEndNanos();
            final String periodId = this.mImageStreamIndex.getPeriodIdWithTimestampNanos(mediaTimeNanos);
            // At least one quality level must survive filtering. Index 0 sets the forward quality
            // and the manifest image size.
            ImageQualityLevelInterface [] sortedImageQualityLevels = ImageDownloadUtil.filterImageQualities(
                    this.mImageStreamIndex.getSortedImageQualityLevels(periodId),
                    this.mImageHorizontalResolution);

            // notify the quality start being downloaded
            this.mImageDownloaderReporter.reportQualitySelected(sortedImageQualityLevels[0].getThumbnailWidthInPixels(),
                    ImageDownloadStrategy.SERIAL);

            // A manifest made on an earlier start is kept across restarts.
            if (this.mTrickplayManifest == null) {
                this.mTrickplayManifest = new LiveTrickplayManifest(sortedImageQualityLevels[0].getThumbnailWidthInPixels(),
                        sortedImageQualityLevels[0].getThumbnailHeightInPixels());
            }

            // Create executor to download our current bitmaps in forward direction and bitmap in multipass architecture downloading backwards.
            this.mExecutor = ScheduledExecutorBuilder.newBuilderFor(this)
                    .withFixedThreadPoolSize(DownloadDirection.values().length)
                    .build();

            StringBuilder downloadAttributeLog = new StringBuilder();

            ImageDownloadAttribute forwardDownloadAttribute = new ImageDownloadAttribute(
                    DownloadDirection.FORWARD,
                    this.mFinestImageDownloadGranularityInSeconds
            );

            ImageQualityLevelInterface qualityLevel = sortedImageQualityLevels[0];
            long mediaTimeChunkIndex = qualityLevel.getChunkIndexFromNanos(mediaTimeNanos);
            int mediaTimeThumbnailIndex = qualityLevel.getThumbnailIndexFromNanos(mediaTimeNanos);

            ImageDownloadLoop forwardDownloadLoop = new ImageDownloadLoop(
                    qualityLevel,
                    new BlockingDownloadAdapter(this.mDownloadService),
                    forwardDownloadAttribute,
                    mediaTimeChunkIndex,
                    periodId,
                    mediaTimeThumbnailIndex);

            this.mDownloadLoopMap.put(forwardDownloadAttribute, forwardDownloadLoop);

            Future<Void> forwardDownloadFuture = this.mExecutor.submit(forwardDownloadLoop);

            // Add this future to the list of all the futures, regardless of detail.
            this.mDownloadFutureList.add(forwardDownloadFuture);

            // Append Forward attribute string to the download log
            downloadAttributeLog.append(forwardDownloadAttribute).append(";");

            // Create the first backward directed download observer
            DownloadDirection downloadDirection = DownloadDirection.BACKWARD;
            // The backward loop uses the same finest granularity as the forward loop. Only the
            // direction differs, so the two map keys stay distinct.
            int imageDownloadGranularityInSeconds = this.mFinestImageDownloadGranularityInSeconds;

            ImageQualityLevelInterface imageQualityLevel = ImageDownloadUtil.selectQualityLevel(
                    sortedImageQualityLevels,
                    imageDownloadGranularityInSeconds);
            
            // Duration of the currently available media window
            long currentDuration = Math.abs(this.mSessionContext.mState.getMediaTimeWindowEndNanos()
                    - this.mSessionContext.mState.getMediaTimeWindowStartNanos());

            // The chosen level is used only if the window covers the threshold plus one image
            // duration.
            long imageQualityDuration = mDurationThresholdForCurrentTierMultipass.mTimeNanoSeconds + imageQualityLevel.getImageDurationNanos();
            if (currentDuration < imageQualityDuration) {
                // Not enough content yet for this image duration, so only download the smallest tile.
                DLog.logf("SerialImageDownloader fallback to the smallest tile because not enough content currently for this image duration. CurrentDurationNanos:%d, ImageDurationNanos:%d",
                        currentDuration,
                        imageQualityLevel.getImageDurationNanos());

                // The fallback is the same level the forward loop uses. The attribute still
                // records the finest granularity.
                imageQualityLevel = sortedImageQualityLevels[0];
            }

            ImageDownloadAttribute backwardDownloadAttribute = new ImageDownloadAttribute(
                    downloadDirection,
                    imageDownloadGranularityInSeconds
            );

            // The indices are recomputed because the fallback may have changed the quality level.
            mediaTimeChunkIndex = imageQualityLevel.getChunkIndexFromNanos(mediaTimeNanos);
            mediaTimeThumbnailIndex = imageQualityLevel.getThumbnailIndexFromNanos(mediaTimeNanos);

            // Unlike the multipass downloader, this field is always replaced on a successful
            // start.
            this.mLastBackwardDownloadLoop = new ImageDownloadLoop(imageQualityLevel,
                    new BlockingDownloadAdapter(this.mDownloadService),
                    backwardDownloadAttribute,
                    mediaTimeChunkIndex,
                    periodId,
                    mediaTimeThumbnailIndex);

            // Add the download loop to the map
            this.mDownloadLoopMap.put(backwardDownloadAttribute, this.mLastBackwardDownloadLoop);

            // This loop is submitted directly, not through a CompoundCallable, so there is no
            // cancel flag to set for it.
            Future<Void> backwardDownloadFuture = this.mExecutor.submit(this.mLastBackwardDownloadLoop);

            // Add this future to the list of all the futures.
            this.mDownloadFutureList.add(backwardDownloadFuture);

            // Append the attribute of this download to the current list
            downloadAttributeLog.append(backwardDownloadAttribute);

            DLog.logf("SerialImageDownloader started with download attributes: %s", downloadAttributeLog);

            // Add reporter as a listener to the download events
            this.mImageDownloaderReporter.reportStarted(downloadAttributeLog.toString());
            this.addListener(this.mImageDownloaderReporter);

            // Start the stop watch of the downloader for tracking its disk usage
            if (!this.mDownloadTrackerStopwatch.isRunning()) {
                this.mDownloadTrackerStopwatch.start();
            }
        }
    }

}
