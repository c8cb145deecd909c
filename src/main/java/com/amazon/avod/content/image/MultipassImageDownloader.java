/*
 * Starts live trickplay image downloading with one forward loop from the end of the media window
 * and a chain of backward loops, one per configured granularity. The chain is submitted as a
 * single task to the same executor as the forward loop. start builds the loops under the inherited
 * mutex, records them in the base class's loop map and future list, and reports what began.
 * trimIfMaxSizeExceeded sets a cancel flag on the backward chain once the image cache passes its
 * cap, so no further backward pass begins, then defers to the base trim.
 */
package com.amazon.avod.content.image;

import android.content.Context;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.media.downloadservice.BlockingDownloadAdapter;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import javax.annotation.Nonnull;

public class MultipassImageDownloader extends BaseImageDownloader {

    /**
     * Backward chain from the latest start; trimIfMaxSizeExceeded reads it to cancel the chain,
     * and it stays null until start schedules at least one backward loop.
     */
    public CompoundCallable mOrderedDownloadLoops;

    public MultipassImageDownloader(final Context context,
                                    final ContentSessionContext sessionContext,
                                    final StreamIndex imageStreamIndex,
                                    final File trickplayDir,
                                    final ImageDownloaderReporter imageDownloaderReporter) {
        super(context, sessionContext, imageStreamIndex, trickplayDir, imageDownloaderReporter);
    }

    /**
     * Runs its callables one at a time in list order on the calling thread, stopping before the
     * next one once cancelled.
     */
    public static class CompoundCallable implements Callable<Void> {
        public final Object mMutex = new Object();
        public final List<Callable<Void>> mCallables;
        /**
         * Read and written only under mMutex; nothing here resets it, so a cancelled chain cannot
         * resume.
         */
        public boolean mIsCancelled = false;

        public CompoundCallable(@Nonnull final List<Callable<Void>> orderedCallables) {
            this.mCallables = Preconditions.checkNotNull(orderedCallables, "orderedCallables");
        }

        @Override
        public Void call() throws Exception {
            for (Callable<Void> callable : mCallables) {
                // Cancellation is checked only between callables, so a loop already running is not
                // interrupted. The lock is released before call, so a cancel request never waits
                // on a download.
                synchronized (mMutex)
                {
                    if (mIsCancelled)
                    {
                        return null;
                    }
                }

                // An exception from one callable propagates out of call and skips the rest of the
                // list.
                callable.call();
            }

            return null;
        }

    }

    @Override
    public ImageDownloadStrategy getImageDownloaderStrategy() {
        return ImageDownloadStrategy.MULTIPASS;
    }

    @Override
    public void start() {
        // Holding the mutex makes the running check and setup atomic, so concurrent calls schedule
        // the loops only once.
        synchronized (mMutex)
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
            // Loops are anchored at the end of the available media window, and the period
            // containing that time decides which quality levels are offered.
            final String periodId = this.mImageStreamIndex.getPeriodIdWithTimestampNanos(mediaTimeNanos);
            ImageQualityLevelInterface [] sortedImageQualityLevels = ImageDownloadUtil.filterImageQualities(
                    this.mImageStreamIndex.getSortedImageQualityLevels(periodId),
                    this.mImageHorizontalResolution);

            // notify the quality start being downloaded
            this.mImageDownloaderReporter.reportQualitySelected(sortedImageQualityLevels[0].getThumbnailWidthInPixels(),
                    ImageDownloadStrategy.MULTIPASS);

            // The manifest is built only when absent, sized from the first filtered level, so an
            // existing manifest is reused with its entries.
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
            // The forward loop starts at the chunk and thumbnail covering the window end in the
            // first quality level.
            long mediaTimeChunkIndex = qualityLevel.getChunkIndexFromNanos(mediaTimeNanos);
            int mediaTimeThumbnailIndex = qualityLevel.getThumbnailIndexFromNanos(mediaTimeNanos);

            ImageDownloadLoop forwardDownloadLoop = new ImageDownloadLoop(
                    qualityLevel,
                    new BlockingDownloadAdapter(this.mDownloadService), forwardDownloadAttribute,
                    mediaTimeChunkIndex,
                    periodId,
                    mediaTimeThumbnailIndex);

            this.mDownloadLoopMap.put(forwardDownloadAttribute, forwardDownloadLoop);

            // The forward loop is submitted right away, so it downloads while the backward loops
            // are still being built.
            Future<Void> forwardDownloadFuture = this.mExecutor.submit(forwardDownloadLoop);

            // Add this future to the list of all the futures, regardless of detail.
            this.mDownloadFutureList.add(forwardDownloadFuture);

            // Append Forward attribute string to the download log
            downloadAttributeLog.append(forwardDownloadAttribute).append(";");

            // Duration of the currently available media window
            long currentDuration = Math.abs(this.mSessionContext.mState.getMediaTimeWindowEndNanos()
                    - this.mSessionContext.mState.getMediaTimeWindowStartNanos());

            // Create backward directed download observers
            List<Callable<Void>> backwardDownloadLoops = new ArrayList<>();

            DownloadDirection downloadDirection = DownloadDirection.BACKWARD;
            // Granularities are walked in the list's order, which becomes the order the backward
            // passes run in.
            for (int i = 0; i < this.mSortedImageDownloadGranularitiesInSeconds.size(); ++i) {
                int imageDownloadGranularityInSeconds = this.mSortedImageDownloadGranularitiesInSeconds.get(i);
                // Each granularity picks its own quality level from the filtered set.
                ImageQualityLevelInterface imageQualityLevel = ImageDownloadUtil.selectQualityLevel(
                        sortedImageQualityLevels,
                        imageDownloadGranularityInSeconds);

                // A backward pass needs the window to span the threshold plus one image's
                // duration. Say the threshold is 30 s and images last 60 s: an 80 s window is
                // under the 90 s needed, so that pass is skipped.
                long imageQualityDuration = mDurationThresholdForCurrentTierMultipass.mTimeNanoSeconds + imageQualityLevel.getImageDurationNanos();
                if (currentDuration < imageQualityDuration) {
                    // Not enough content yet for this image duration, so skip this loop.
                    DLog.logf("MultipassImageDownloader skipping this multipass loop because not enough content currently for this image duration. CurrentDurationNanos:%d, ImageDurationNanos:%d",
                            currentDuration,
                            imageQualityLevel.getImageDurationNanos());

                    continue;
                }

                // Start indices are recomputed because this loop's quality level may divide time
                // differently from the forward loop's.
                mediaTimeChunkIndex = imageQualityLevel.getChunkIndexFromNanos(mediaTimeNanos);
                mediaTimeThumbnailIndex = imageQualityLevel.getThumbnailIndexFromNanos(mediaTimeNanos);

                ImageDownloadAttribute downloadAttribute = new ImageDownloadAttribute(
                        downloadDirection,
                        imageDownloadGranularityInSeconds
                );

                ImageDownloadLoop downloadLoop = new ImageDownloadLoop(imageQualityLevel,
                        new BlockingDownloadAdapter(this.mDownloadService),
                        downloadAttribute,
                        mediaTimeChunkIndex,
                        periodId,
                        mediaTimeThumbnailIndex);

                backwardDownloadLoops.add(downloadLoop);

                // Add the download loop to the map
                this.mDownloadLoopMap.put(downloadAttribute, downloadLoop);

                // Append the attribute of this download to the current list
                downloadAttributeLog.append(downloadAttribute).append(";");

                // This runs only when the final granularity was not skipped, since the skip jumps
                // past it; otherwise mLastBackwardDownloadLoop keeps its earlier value.
                if (i == this.mSortedImageDownloadGranularitiesInSeconds.size() - 1)
                {
                    // This is the last backward loop that was pushed, set it.
                    this.mLastBackwardDownloadLoop = downloadLoop;
                }
            }

            if (!backwardDownloadLoops.isEmpty()) {
                // All backward loops share one task, so they run one after another rather than in
                // parallel.
                mOrderedDownloadLoops = new CompoundCallable(backwardDownloadLoops);
                Future<Void> backwardDownloadFuture = this.mExecutor.submit(mOrderedDownloadLoops);

                // Add this future to the list of all the futures, regardless of detail.
                this.mDownloadFutureList.add(backwardDownloadFuture);
            }
            else
            {
                // When every granularity was skipped, only the forward loop runs and the reporter
                // is told through an error.
                this.mImageDownloaderReporter.reportError("No backwards multipass loop can be scheduled");
            }

            DLog.logf("MultipassImageDownloader started with download attributes: %s", downloadAttributeLog);

            // Add reporter as a listener to the download events
            this.mImageDownloaderReporter.reportStarted(downloadAttributeLog.toString());
            this.addListener(this.mImageDownloaderReporter);

            // Start the stop watch of the downloader for tracking its disk usage
            if (!this.mDownloadTrackerStopwatch.isRunning()) {
                // The running check keeps a restart from starting the stopwatch a second time.
                this.mDownloadTrackerStopwatch.start();
            }
        }
    }

    @Override
    public void trimIfMaxSizeExceeded() {
        long currentImageTotalSizeInKB = getImageCacheSizeKB();
        // At or below the cap, nothing is cancelled or trimmed.
        if (currentImageTotalSizeInKB <= this.mMaxImageCacheSizeKB) {
            // still less than maximum allowed size, don't trim
            return;
        }

        // Cancel the backwards ordered downloads
        CompoundCallable orderedDownloadLoops = this.mOrderedDownloadLoops;
        // The field is copied to a local so the null check and the lock act on the same chain even
        // if start replaces it meanwhile.
        if (orderedDownloadLoops != null) {
            synchronized (orderedDownloadLoops.mMutex) {
                // This only stops passes that have not begun; the backward loop already in
                // progress ignores this flag.
                orderedDownloadLoops.mIsCancelled = true;
            }
        }
        // The base class then trims, once the backward chain can no longer start new passes.
        super.trimIfMaxSizeExceeded();
    }
}
