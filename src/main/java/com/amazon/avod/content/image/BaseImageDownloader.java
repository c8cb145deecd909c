/*
 * Downloads the trickplay thumbnail images of one image stream into a local directory, using one
 * or more download loops that each walk through the stream's chunks forward or backward in time.
 * Each loop is a Callable that, on every pass, validates the stream under mMutex, checks its
 * position against the playback window, skips chunks it has already fetched or that another loop
 * is fetching, blocks on a single download, records statistics, and then advances. The loops share
 * state with the enclosing downloader: the in-progress chunk keys, the cancellation flag, the
 * rolling medians, the listeners and the aggregate counters. Listeners receive an
 * isReady/time-to-ready status; the latest status is cached and replayed to listeners added later.
 * stop() must run before dispose(), which deletes the downloaded images and reports the totals.
 */
package com.amazon.avod.content.image;

import android.content.Context;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.ImageDownloader;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.fileio.DiskIOException;
import com.amazon.avod.fileio.DiskUtils;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.downloadservice.BasicDownloadRequest;
import com.amazon.avod.media.downloadservice.BlockingDownloadAdapter;
import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadRequestPriority;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.downloadservice.PriorityTier;
import com.amazon.avod.media.downloadservice.internal.PrioritizingDownloadService;
import com.amazon.avod.media.framework.storage.DiskStorage;
import com.amazon.avod.media.framework.storage.FileLockManager;
import com.amazon.avod.media.framework.util.RollingMedian;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusDiagnosticEvent;
import com.amazon.avod.playback.event.playback.LiveTrickplayInformationHolder;
import com.amazon.avod.playback.event.playback.TrickPlayDownloadCancelledEvent;
import com.amazon.avod.playback.event.playback.TrickPlayDownloadErrorEvent;
import com.amazon.avod.playback.event.playback.TrickPlayDownloadSuccessEvent;
import com.amazon.avod.pmet.LiveTrickplayMetrics.ImageDownloaderTimerMetrics;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.qos.reporter.AloysiusDiagnosticsState;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.amazon.imdb.tv.mobile.app.R;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Downloads the images of a given image stream. Images can be downloaded in a backward direction, a forward direction,
 * or both at the same time.
 */
public abstract class BaseImageDownloader implements ImageDownloader {

    /**
     * Initial size hint for each loop's download priority, derived from 10 kilobits through
     * DataUnit; after a successful download a loop replaces its hint with the real byte count.
     */
    public static final int ESTIMATED_IMAGE_SIZE_BYTES = (int) DataUnit.KILOBITS.toBytes(10);

    public final Context mAppContext;
    @Nonnull
    public final DiskStorage mDiskStorage;
    @Nonnull
    public final ImageDownloaderConfig mConfig;
    /**
     * Not assigned in the constructor shown here; stop() calls shutdownNow() on it, so it must be
     * set before a running downloader is stopped.
     */
    public ScheduledExecutorService mExecutor;
    @Nonnull
    public final ImageStreamIndexInterface mImageStreamIndex;
    @Nonnull
    public final File mRootDir;
    /**
     * One loop per download attribute. stop() stops every loop and clears the map, and
     * trimIfMaxSizeExceeded doubles the granularity factor of each loop found here.
     */
    @Nonnull
    public final Map<ImageDownloadAttribute, ImageDownloadLoop> mDownloadLoopMap;
    /**
     * Futures of the running loops; stop() cancels them with interruption and then clears the
     * list.
     */
    @Nonnull
    public final List<Future<Void>> mDownloadFutureList;
    @Nonnull
    public final TimeSpan mImageDownloadTimeout;
    @Nonnull
    public final TimeSpan mImageDownloadRetryDelay;
    @Nonnull
    public final TimeSpan mImageDownloadTickInterval;
    @Nonnull
    public final ImageDownloaderReporter mImageDownloaderReporter;
    /**
     * Keys of the form "periodId-chunkIndex" for downloads that are in flight. The set is only
     * read or written under mMutex, which lets two loops avoid fetching the same chunk at the same
     * time.
     */
    @Nonnull
    public final Set<String> mInProgressDownloads;
    @Nonnull
    public final PrioritizingDownloadService mDownloadService;
    @Nonnull
    public final ImageFileManager mImageFileManager;

    /**
     * These medians are shared by every loop; their sums also give the overall bitrate reported by
     * dispose().
     */
    public final RollingMedian mMedianDownloadSizeBytes;
    public final RollingMedian mMedianDownloadTimeNanos;
    public final RollingMedian mMedianDownloadLatencyNanos;
    /**
     * Guarded by synchronizing on the list itself rather than on mMutex.
     */
    public final List<ImageDownloaderListener> mImageDownloaderListeners;
    @Nonnull
    public final ContentUrlSelector mContentUrlSelector;

    // Stats related to the entire image downloader instance
    public int mDownloadCount;
    public int mFailedCount;
    public int mCancelledCount;
    /**
     * Maps image timecodes to file paths. It is not set in the constructor; it is passed to each
     * save callback and is read by trimIfMaxSizeExceeded.
     */
    public TrickplayManifest mTrickplayManifest;
    public final long mMaxImageCacheSizeKB;
    /**
     * Cleared only by stop(). dispose() requires it to be false, and a trim pass in progress stops
     * deleting once it turns false.
     */
    public boolean mIsRunning;
    public final int mImageHorizontalResolution;
    public final float mMinPercentageRequiredToShowThumbnails;
    public final boolean mReportLiveTrickplayAcquisition;
    /**
     * Parsed from the config in list order. The last entry is taken as the finest granularity, so
     * the configured list has to end with its finest value.
     */
    public final List<Integer> mSortedImageDownloadGranularitiesInSeconds;
    public final int mFinestImageDownloadGranularityInSeconds;
    public final boolean mIsMultiPeriodSupported;
    public final boolean mShouldDownloadDuplicateImagesForAd;
    @Nonnull
    public final String mAdUrlMarker;
    @Nonnull
    public final TimeSpan mDurationThresholdForCurrentTierMultipass;
    /**
     * Wall-clock origin of the manifest. Media-time offsets in nanoseconds are converted to
     * milliseconds and added to it, giving the wall-clock times compared below.
     */
    public final long mManifestAvailabilityStartTimeMillis;
    public final Object mMutex = new Object();
    @Nonnull
    public final ContentSessionContext mSessionContext;
    /**
     * Only the loop stored here reports the time-to-finish metric when it completes.
     */
    @Nullable
    public ImageDownloadLoop mLastBackwardDownloadLoop;
    /**
     * Elapsed time on this stopwatch is what listeners receive as the time to ready.
     */
    public final Stopwatch mDownloadTrackerStopwatch = Stopwatch.createUnstarted(Tickers.ANDROID_TICKER);
    /**
     * Once set, both validate methods return false, so each loop stops and disposes on its next
     * pass.
     */
    public boolean mIsCancelled = false;
    /**
     * Set to true at most once, by the first backward loop that completes with enough successful
     * images; after that, no other loop sends another "ready" notification.
     */
    public volatile boolean mIsReadyForConsumption = false;
    /**
     * Guards against two loops trimming at once; it is set under mMutex.
     */
    public boolean mIsTrimmingInProgress = false;
    /**
     * Last status sent to listeners, replayed by addListener; both are written together in
     * notifyListeners.
     */
    @Nullable
    public Boolean mSavedIsReady;
    @Nullable
    public TimeSpan mSavedTimeToReady;

    /**
     * Creates the {@link ImageDownloader} using the provided parameters.
     *
     * @param appContext                Android context, must not be {@code null}
     * @param sessionContext            The session context associated with this session must not be {@code null}
     * @param imageStreamIndex          The {@link StreamIndex} for which the images needs to be
     *                                  downloaded, must not be {@code null}
     * @param rootDir                   The directory where the images will be stored, must not be {@code null}
     * @param imageDownloaderReporter   The {@link ImageDownloaderReporter} for reporting events, must not be {@code null}
     */
    public BaseImageDownloader(@Nonnull final Context appContext,
                               @Nonnull final ContentSessionContext sessionContext,
                               @Nonnull final StreamIndex imageStreamIndex,
                               @Nonnull final File rootDir,
                               @Nonnull final ImageDownloaderReporter imageDownloaderReporter) {
        // The file lock manager and disk storage are created here rather than passed in, so the
        // image file manager and dispose() share this DiskStorage instance.
        final FileLockManager fileLockManager = new FileLockManager();
        final DiskStorage diskStorage = new DiskStorage();
        mAppContext = Preconditions.checkNotNull(appContext, "appContext");
        mSessionContext = Preconditions.checkNotNull(sessionContext, "sessionContext");
        // The session context must already hold its manifest, because the availability start is
        // read eagerly here.
        mManifestAvailabilityStartTimeMillis = mSessionContext.mManifest.getAvailabilityStartTimeMillis();
        Preconditions.checkNotNull(imageStreamIndex, "imageStreamIndex");
        // castTo yields null when the stream does not implement the image-stream interface, which
        // the check below turns into an IllegalArgumentException.
        mImageStreamIndex = CastUtils.castTo(imageStreamIndex, ImageStreamIndexInterface.class);
        if (mImageStreamIndex == null) {
            throw new IllegalArgumentException("Given stream is not a image stream");
        }
        mRootDir = Preconditions.checkNotNull(rootDir, "rootDir");
        mImageDownloaderReporter =  Preconditions.checkNotNull(imageDownloaderReporter,
                                                               "imageDownloaderReporter");
        mDiskStorage = Preconditions.checkNotNull(diskStorage, "diskStorage");
        mImageFileManager = new ImageFileManager(fileLockManager, mDiskStorage, rootDir);

        // Config and download service are process-wide singletons, so every downloader shares the
        // same settings and download scheduler.
        mConfig = Preconditions.checkNotNull(ImageDownloaderConfig.SingletonHolder.INSTANCE, "imageDownloaderConfig");

        mDownloadService = Preconditions.checkNotNull(PrioritizingDownloadService.SingletonHolder.INSTANCE,
                                                      "prioritizingDownloadService");

        mInProgressDownloads = new HashSet<>();
        mDownloadLoopMap = new HashMap<>();
        mDownloadFutureList = new ArrayList<>();

        mImageDownloadTimeout =  mConfig.mImageDownloadTimeout.getValue();
        mImageDownloadRetryDelay = mConfig.mImageDownloadRetryDelay.getValue();
        mImageDownloadTickInterval = mConfig.mImageDownloadTickInterval.getValue();

        // The cache limit is configured in megabytes but compared in kilobytes against
        // getImageCacheSizeKB().
        mMaxImageCacheSizeKB = (long) DataUnit.MEGABYTES.toKiloBytes(mConfig.getMaxImageCacheSizeMB());

        // The resource flag picks between the compact-device and the regular-device horizontal
        // resolution; this value later filters quality levels and is passed to the save callback.
        mImageHorizontalResolution = mAppContext.getResources().getBoolean(R.bool.is_compact)
                ? mConfig.mCompactDeviceHorizontalImageResolution.getValue().intValue()
                : mConfig.mRegularDeviceHorizontalImageResolution.getValue().intValue();

        mMinPercentageRequiredToShowThumbnails = mConfig.getMinPercentageRequiredToShowThumbnails();

        // Entries that are not integers are logged and skipped rather than failing construction.
        final ArrayList<Integer> imageDownloadGranularities = new ArrayList<>();
        for (final String imageDownloadGranularity : mConfig.mSortedImageDownloadGranularitiesInSeconds.getValue()) {
                try {
                    imageDownloadGranularities.add(Integer.parseInt(imageDownloadGranularity));
                } catch (final NumberFormatException e) {
                    DLog.warnf("Unable to parse image download granularity: %s, error: %s", imageDownloadGranularity, e);
                }
        }
        mSortedImageDownloadGranularitiesInSeconds = imageDownloadGranularities;
        // Example: entries "10", "5", "2" give a finest granularity of 2 seconds. If no entry
        // parses, the list is empty and get(-1) throws IndexOutOfBoundsException from the
        // constructor.
        mFinestImageDownloadGranularityInSeconds = mSortedImageDownloadGranularitiesInSeconds.get(mSortedImageDownloadGranularitiesInSeconds.size() - 1);

        mIsMultiPeriodSupported = mConfig.mImageDownloadMultiPeriodSupported.getValue().booleanValue();
        mShouldDownloadDuplicateImagesForAd = mConfig.mShouldDownloadDuplicateImagesForAd.getValue().booleanValue();
        mAdUrlMarker = Preconditions.checkNotNull(mConfig.mAdUrlMarker.getValue(), "adUrlMarker");
        mDurationThresholdForCurrentTierMultipass = mConfig.mDurationThresholdForCurrentTierMultipass.getValue();
        mReportLiveTrickplayAcquisition = mConfig.mReportLiveTrickplayAcquisition.getValue().booleanValue();
        mMedianDownloadSizeBytes = new RollingMedian();
        mMedianDownloadTimeNanos = new RollingMedian();
        mMedianDownloadLatencyNanos = new RollingMedian();
        mImageDownloaderListeners = new ArrayList<>();
        mContentUrlSelector = Preconditions.checkNotNull(mSessionContext.mContentUrlSelector, "contentUrlSelector");
    }

    /**
     * The new listener gets the cached status at once when one exists. Doing this inside the same
     * lock as notifyListeners means it cannot miss an update, or see one twice, while it is being
     * added.
     */
    @Override
    public void addListener(@Nonnull final ImageDownloaderListener imageDownloaderListener) {
        synchronized (mImageDownloaderListeners) {
            mImageDownloaderListeners.add(Preconditions.checkNotNull(imageDownloaderListener, "imageDownloaderListener"));
            if (mSavedTimeToReady != null) {
                imageDownloaderListener.onStatusUpdated(mSavedIsReady, mSavedTimeToReady, getImageDownloaderStrategy());
            }
        }
    }

    /**
     * Only flags cancellation and tells listeners the downloader is not ready. The loops notice
     * mIsCancelled through validateImageStream on their next pass and then stop and dispose.
     */
    public final void cancelDownload(@Nonnull final LiveTrickplayCancellationCause liveTrickplayCancellationCause) {
        synchronized (mMutex) {
            mImageDownloaderReporter.reportCancelled(liveTrickplayCancellationCause);
            mIsCancelled = true;
            notifyListeners(/* isReady= */ false, new TimeSpan(mDownloadTrackerStopwatch));
        }
    }

    /**
     * Precondition: stop() has already run. Otherwise checkState throws IllegalStateException.
     */
    @Override
    public void dispose() {
        synchronized (mMutex) {
            Preconditions.checkState(!mIsRunning, "Can't call dispose() when running!");

            try {
                // Removes the whole image directory; a failure is logged and disposal carries on
                // with reporting.
                mDiskStorage.delete(mRootDir.getAbsolutePath(), Optional.absent());
            } catch (final DiskIOException e) {
                DLog.warnf("%s failed to delete downloaded content at: %s, error: %s", getClass().getSimpleName(), mRootDir.getAbsolutePath(), e);
            }

            // The bitrate is computed only when some download time was recorded, which avoids
            // dividing by a zero total time; otherwise zero kilobits are reported.
            int totalDownloadKiloBits = 0;
            if ((long) mMedianDownloadTimeNanos.getSum() != 0) {
                totalDownloadKiloBits = (int) DataUnit.BITS.toKiloBits(DownloadStatistics.getBitRateSeconds((long) mMedianDownloadSizeBytes.getSum(),
                                                                            (long) mMedianDownloadTimeNanos.getSum()));
            }
            final long medianDownloadMillis = TimeUnit.NANOSECONDS.toMillis((long) mMedianDownloadTimeNanos.getMedian());
            final long medianLatencyMillis = TimeUnit.NANOSECONDS.toMillis((long) mMedianDownloadLatencyNanos.getMedian());
            final ImageDownloadStrategy strategy = getImageDownloaderStrategy();
            mImageDownloaderReporter.reportDisposed(mDownloadCount, mFailedCount, mCancelledCount, totalDownloadKiloBits, medianDownloadMillis,
                                                    medianLatencyMillis, strategy);

            // Resetting the counters makes a second dispose() report zero counts instead of the
            // same totals again.
            mDownloadCount = 0;
            mFailedCount = 0;
            mCancelledCount = 0;
        }
    }

    /**
     * Walks the directory recursively on every call. It runs on each trim check and each trim log
     * line, so its cost grows with the number of cached images.
     */
    public long getImageCacheSizeKB() {
        final long folderSizeInBytes = DiskUtils.getSizeRecursiveInBytes(mRootDir);
        return (long) DataUnit.BYTES.toKiloBytes(folderSizeInBytes);
    }

    /**
     * Determines if the given timestamp is after the end of the playback window
     *
     * @param timestampMillis The wall clock timestamp to check against the window
     * @param qualityLevel The {@link ImageQualityLevelInterface} to check the timestamp against
     * @return true if the timestamp is after the end of the playback window
     */
    public boolean isAfterWindowEnd(@Nonnegative final long timestampMillis,
             @Nonnull final ImageQualityLevelInterface qualityLevel) {
        // Window end equals manifest start plus the media window end; the quality level's
        // availability offset then moves the threshold later. Example: start 1,000,000 ms, window
        // end 60 s, offset 2 s gives 1,062,000 ms, so 1,062,001 is after the end and 1,062,000 is
        // not.
        Preconditions.checkNotNull(qualityLevel, "qualityLevel");
        final long windowEndMillis = mManifestAvailabilityStartTimeMillis
                                         + TimeUnit.NANOSECONDS.toMillis(mSessionContext.mState.getMediaTimeWindowEndNanos());
        final long availabilityTimeOffsetMillis = TimeUnit.SECONDS.toMillis(qualityLevel.getAvailabilityTimeOffsetSeconds());
        return timestampMillis > windowEndMillis + availabilityTimeOffsetMillis;
    }

    /**
     * Caches the status before the fan-out so later listeners can replay it. Callbacks run while
     * the list lock is held, and also while mMutex is held when called from cancelDownload or from
     * a loop.
     */
    public void notifyListeners(final boolean isReady, @Nonnull final TimeSpan timeToReady) {
        synchronized (mImageDownloaderListeners) {
            mSavedIsReady = isReady;
            mSavedTimeToReady = Preconditions.checkNotNull(timeToReady, "timeToReady");
            for (final ImageDownloaderListener imageDownloaderListener : mImageDownloaderListeners) {
                imageDownloaderListener.onStatusUpdated(isReady, timeToReady, getImageDownloaderStrategy());
            }
        }
    }

    /**
     * Does nothing if already stopped. Each stopLoop folds that loop's counts into the totals
     * before the map is cleared, so dispose() can report them.
     */
    @Override
    public void stop() {
        synchronized (mMutex) {
            if (!mIsRunning) {
                return;
            }
            mIsRunning = false;
            for (final ImageDownloadLoop downloadLoop : mDownloadLoopMap.values()) {
                downloadLoop.stopLoop();
            }
            mDownloadLoopMap.clear();
            // cancel(true) and shutdownNow interrupt the loop threads; a loop sleeping in delay()
            // wakes up and sees its mIsRunning flag turned false.
            for (final Future<Void> future : mDownloadFutureList) {
                future.cancel(true);
            }
            mDownloadFutureList.clear();
            // Clearing the listeners means no notification after stop reaches anyone, and the
            // cached status is only replayed to listeners added afterward.
            mImageDownloaderListeners.clear();
            mExecutor.shutdownNow();
            DLog.logf("%s stopped.", getClass().getSimpleName());
        }
    }

    /**
     * If the size of the image cache exceeds mMaxImageCacheSizeKB, the download granularity of every
     * download loop is doubled and every other downloaded image is deleted.
     */
    public void trimIfMaxSizeExceeded() {
        // The size check runs without the lock; the flag set below under mMutex then lets only one
        // caller go on to trim.
        if (getImageCacheSizeKB() <= mMaxImageCacheSizeKB) {
            return;
        }
        synchronized (mMutex) {
            if (mIsTrimmingInProgress) {
                return;
            }
            mIsTrimmingInProgress = true;
        }

        // Halving the image density from here on, e.g. a factor of 1 becomes 2 and 2 becomes 4,
        // which lengthens the stride used by advanceToNextChunk.
        for (final ImageDownloadLoop downloadLoop : mDownloadLoopMap.values()) {
            downloadLoop.mImageDownloadAttribute.mGranularityFactor *= 2;
            DLog.logf("ImageDownloader %s doubled download granularity.", downloadLoop.mImageDownloadAttribute);
        }

        // Copies the keys into an array so that entries can be deleted from the manifest while
        // this loop walks it. The order is whatever the manifest's key set yields.
        final Long[] imageTimestamps =
                mTrickplayManifest.getTimecodeToFilepathMap().keySet().toArray(new Long[0]);

        int deleteCount = 0;

        // Deletes every other image starting with the first. Example: six timestamps lose indexes
        // 0, 2 and 4, so three images go. The pass stops early if the downloader is stopped.
        for (int i = 0; i < imageTimestamps.length; i += 2) {
            if (!mIsRunning) {
                return;
            }

            final long stampMillis = imageTimestamps[i];
            try {
                // The file path comes from the closest entry to the timestamp, while the manifest
                // entry is removed by the exact timestamp.
                final Map.Entry<Long, String> entry = mTrickplayManifest.getClosest(stampMillis);
                if (entry != null) {
                    mImageFileManager.deleteFile(new File(entry.getValue()));
                    mTrickplayManifest.delete(stampMillis);
                    ++deleteCount;
                    DLog.warnf("ImageDownloader trimmed image timecodeMillis: %s, totalImageCacheSizeKb: %s", stampMillis, getImageCacheSizeKB());
                }
            } catch (final ContentException e) {
                DLog.warnf("ImageDownloader failed to delete image at timecodeMillis: %s, error: %s", stampMillis, e);
            }
        }

        final String trimParams =
            String.format(Locale.ENGLISH, "maxImageCacheSizeKB: %s postTrimImageCacheSizeKB: %s deleteCount: %s ",
                          mMaxImageCacheSizeKB, getImageCacheSizeKB(), deleteCount);
        DLog.warnf("ImageDownloader trimming complete: %s", trimParams);
        // The trim summary goes to each reporting channel that the reporter has enabled.
        if (mImageDownloaderReporter.mReportToQos) {
            mImageDownloaderReporter.mReporter.reportMetric(QOSEventName.Information.toString(), "ImageDownloaderTrimmed", null,
                                                            trimParams, null);
        }
        if (mImageDownloaderReporter.mReportToAloysius) {
            mImageDownloaderReporter.mContentManagementEventBus.postEvent(
                new AloysiusDiagnosticEvent("ImageDownloaderTrimmed", trimParams, AloysiusDiagnosticsState.Discrete));
        }
        mIsTrimmingInProgress = false;
    }

    /**
     * The checks run in order and the first one that fails cancels the download with its own
     * cause. If the download is already cancelled, the method returns false without reporting
     * again.
     */
    public boolean validateImageQualityLevel(@Nonnull final ImageQualityLevelInterface imageQualityLevel) {
        Preconditions.checkNotNull(imageQualityLevel, "imageQualityLevel");
        if (mIsCancelled) {
            return false;
        }

        if (!imageQualityLevel.isInitialized()) {
            DLog.warnf("ImageQuality level is malformed, cancelling trickplay download");
            cancelDownload(LiveTrickplayCancellationCause.QUALITY_LEVEL_UNINITIALIZED);
            return false;
        }

        try {
            // Building the URL of image 0 probes whether the level can produce URLs at all; an
            // IllegalArgumentException from that call is handled like an empty URL.
            final String baseUrl = imageQualityLevel.getImageMediaUrl(0);
            if (Strings.isNullOrEmpty(baseUrl)) {
                DLog.warnf("Null or empty base image url, cancelling trickplay download");
                cancelDownload(LiveTrickplayCancellationCause.NULL_OR_EMPTY_URL);
                return false;
            }
        } catch (IllegalArgumentException e) {
            DLog.exceptionf(e, "Catching IllegalArgumentException while trying to extract image url: ");
            cancelDownload(LiveTrickplayCancellationCause.NULL_OR_EMPTY_URL);
            return false;
        }

        // A zero image duration would make the time arithmetic in the loops meaningless, so it
        // cancels the download.
        final long durationNanos = imageQualityLevel.getImageDurationNanos();
        if (durationNanos == 0) {
            DLog.warnf("Image duration is 0, cancelling trickplay download");
            cancelDownload(LiveTrickplayCancellationCause.ZERO_IMAGE_DURATION);
            return false;
        }

        return true;
    }

    /**
     * Runs under mMutex, so it cannot interleave with cancellation or with another loop's
     * validation. It is called at the top of every loop pass, so a cancel takes effect within one
     * pass.
     */
    public boolean validateImageStream() {
        synchronized (mMutex) {
            if (mIsCancelled) {
                return false;
            }

            final int numPeriods = mImageStreamIndex.getNumPeriods();
            // A manifest with more than one period is accepted only when multi-period support is
            // configured.
            if (numPeriods > 1) {
                DLog.logf("ImageDownloader attempting download trickplay images on a multiperiod manifest");
                if (!mIsMultiPeriodSupported) {
                    cancelDownload(LiveTrickplayCancellationCause.MULTIPERIOD_MANIFEST);
                    return false;
                }
            }

            for (final String periodId : mImageStreamIndex.getAllPeriodIds()) {
                final ImageQualityLevelInterface[] sortedQualityLevels = mImageStreamIndex.getSortedImageQualityLevels(periodId);

                if (sortedQualityLevels.length == 0) {
                    DLog.warnf("periodId: %s no image quality levels - stopping", periodId);
                    cancelDownload(LiveTrickplayCancellationCause.NO_QUALITY_LEVELS);
                    return false;
                }

                // Picks the level that best matches the finest configured granularity. The level
                // fails if its thumbnails are still coarser. Example: finest 2 s and a chosen
                // level with 5 s thumbnails gives 5 > 2, so the download is cancelled. The seconds
                // are truncated, so 2.5 s thumbnails count as 2 and pass.
                final ImageQualityLevelInterface finestDownloadQualityLevel = ImageDownloadUtil.selectQualityLevel(sortedQualityLevels,
                    mFinestImageDownloadGranularityInSeconds);
                final int finestGranularitySeconds = (int) TimeUnit.NANOSECONDS.toSeconds(finestDownloadQualityLevel.getThumbnailDurationNanos());

                if (finestGranularitySeconds > mFinestImageDownloadGranularityInSeconds) {
                    DLog.warnf("periodId: %s no finest image quality level - stopping", periodId);
                    cancelDownload(LiveTrickplayCancellationCause.NO_FINEST_QUALITY_LEVEL);
                    return false;
                }

                // Every level of every period must pass; one bad level cancels the whole download.
                for (final ImageQualityLevelInterface qualityLevel : sortedQualityLevels) {
                    if (!validateImageQualityLevel(qualityLevel)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Callable responsible for downloading the image specified by a {@link ImageDownloadAttribute}.
     */
    public class ImageDownloadLoop implements Callable {

        /**
         * Direction and granularity of this loop, read when computing strides, bounds and quality
         * level selection.
         */
        public final ImageDownloadAttribute mImageDownloadAttribute;
        public final ImageDownloadRetryPolicy mRetryPolicy;
        public final BlockingDownloadAdapter mBlockingDownloadAdapter;

        @Nonnull
        public final HashSet<String> mDownloadedImageUrls = new HashSet<>();
        public ImageQualityLevelInterface mImageQualityLevel;
        /**
         * Current position: the next image is thumbnail mThumbnailIndex of chunk mChunkIndex in
         * period mPeriodId at mImageQualityLevel.
         */
        public long mChunkIndex;
        public String mPeriodId;
        public int mThumbnailIndex;
        /**
         * Failed attempts on the current chunk, set back to zero whenever the loop advances.
         */
        public int mRetryCount;
        public int mLoopDownloadCount;
        public int mLoopFailedCount;
        public int mLoopCancelledCount;
        public long mLoopDownloadSizeBytes;
        public long mLoopDownloadTimeNanos;
        public long mLoopDownloadLatencyNanos;
        /**
         * Size hint for the next request's priority, overwritten with the byte count of each
         * successful download.
         */
        public int mEstimatedSizeBytes = ESTIMATED_IMAGE_SIZE_BYTES;
        /**
         * Separate from the downloader's own running flag; stopLoop clears it so call() leaves its
         * while loop.
         */
        public volatile boolean mIsRunning = true;

        public ImageDownloadLoop(
                    @Nonnull final ImageQualityLevelInterface startImageQualityLevel,
                    @Nonnull final BlockingDownloadAdapter blockingDownloadAdapter,
                    @Nonnull final ImageDownloadAttribute imageDownloadAttribute,
                    final long startChunkIndex,
                    @Nonnull final String startPeriod,
                    final int startThumbnailIndex) {
            // Each loop gets its own retry policy, which holds its maximum retry count and its
            // reporter.
            final ImageDownloadRetryPolicy retryPolicy = new ImageDownloadRetryPolicy(imageDownloadAttribute, mImageDownloaderReporter);
            mImageQualityLevel = Preconditions.checkNotNull(startImageQualityLevel, "startImageQualityLevel");
            mBlockingDownloadAdapter = Preconditions.checkNotNull(blockingDownloadAdapter, "blockingDownloadAdapter");
            mImageDownloadAttribute = imageDownloadAttribute;
            mChunkIndex = startChunkIndex;
            mPeriodId = Preconditions.checkNotNull(startPeriod, "startPeriod");
            mThumbnailIndex = startThumbnailIndex;
            mRetryPolicy = Preconditions.checkNotNull(retryPolicy, "retryPolicy");
        }

        /**
         * Moves by the loop's stride until the chunk index or the period changes, because each
         * download fetches a whole chunk. Example, 10 thumbnails per chunk: forward from index 8
         * with stride 3 gives 11, so index 1 and chunk + 1. Backward from index 1 gives -2; -2 %
         * 10 is -2, corrected to 8, and floor(-0.2) moves the chunk by -1. With stride 1 from
         * index 3 the chunk stays the same, so the do-while steps again until it changes.
         */
        public final void advanceToNextChunk() {
            boolean shouldChainBeManifestUpdate;
            do {
                shouldChainBeManifestUpdate = true;
                final long nanos = mImageQualityLevel.getThumbnailDurationNanos();
                final int imageDurationSeconds = (int) TimeUnit.NANOSECONDS.toSeconds(nanos);
                final int thumbnailDownloadStride = mImageDownloadAttribute.getThumbnailStride(imageDurationSeconds);
                final int thumbnailsPerChunk = mImageQualityLevel.getTotalThumbnailPerChunk();
                int strideDirectionSign;
                switch (mImageDownloadAttribute.mDirection) {
                    case FORWARD:
                        strideDirectionSign = 1;
                        break;
                    case BACKWARD:
                        strideDirectionSign = -1;
                        break;
                    default:
                        throw new IllegalStateException(String.format(Locale.ENGLISH,
                                                                      "Unknown download direction: %s", mImageDownloadAttribute.mDirection));
                }

                final long beforeChunkIndex = mChunkIndex;
                final int unsignedToalStride = thumbnailDownloadStride * strideDirectionSign;
                final int unsignedThumbnailIndex = mThumbnailIndex + unsignedToalStride;
                // Java's % keeps the sign of the dividend, so negative backward results are
                // wrapped into 0..thumbnailsPerChunk-1 on the next line, and floor rather than
                // integer division supplies the chunk carry.
                mThumbnailIndex = (unsignedThumbnailIndex) % thumbnailsPerChunk;
                mThumbnailIndex = (mThumbnailIndex < 0) ? mThumbnailIndex + thumbnailsPerChunk : mThumbnailIndex;
                mChunkIndex += (long) Math.floor((double) (unsignedThumbnailIndex) / thumbnailsPerChunk);

                // updatePeriod runs on each step and may replace the quality level and both
                // indices. A period switch counts as progress even when the chunk index is
                // unchanged.
                if (updatePeriod() || beforeChunkIndex != mChunkIndex) {
                    shouldChainBeManifestUpdate = false;
                }
            } while (shouldChainBeManifestUpdate);
            // A new chunk starts with no retries used, and the tick delay spaces out consecutive
            // downloads.
            mRetryCount = 0;
            delay(mImageDownloadTickInterval);
        }

        /**
         * Runs until stopLoop clears mIsRunning or a terminal condition returns. Each pass either
         * waits, advances past a chunk that is unavailable, duplicated or in flight, or performs
         * one blocking download and reacts to its result.
         */
        @Override
        public Object call() throws Exception {
            DLog.logf("ImageDownloader starting download loop: %s periodId: %s chunkIndex: %s thumbnailIndex: %s qualityLevel: %s cacheSize: %s",
                      mImageDownloadAttribute, mPeriodId, mChunkIndex, mThumbnailIndex, mImageQualityLevel, getImageCacheSizeKB());
            while (mIsRunning) {
                synchronized (mMutex) {
                    // stop() has to come before dispose(), because dispose() throws unless the
                    // downloader is no longer running.
                    if (!validateImageStream()) {
                        stop();
                        dispose();
                        return null;
                    }
                }
                // Wall-clock time of the next thumbnail, compared with the playback window below.
                final long thumbnailTimeMillis = mManifestAvailabilityStartTimeMillis
                    + TimeUnit.NANOSECONDS.toMillis(mImageQualityLevel.getThumbnailTimeInNanos(mChunkIndex, mThumbnailIndex));
                boolean isOutOfBounds;
                switch (mImageDownloadAttribute.mDirection) {
                    case FORWARD:
                        isOutOfBounds = isAfterWindowEnd(thumbnailTimeMillis, mImageQualityLevel);
                        break;
                    case BACKWARD:
                        final long mediaTimeWindowStartMillis = mManifestAvailabilityStartTimeMillis
                                                                    + TimeUnit.NANOSECONDS.toMillis(mSessionContext.mState.getMediaTimeWindowStartNanos());
                        // Backward loops end once the next thumbnail falls before the window
                        // start.
                        isOutOfBounds = thumbnailTimeMillis < mediaTimeWindowStartMillis;
                        break;
                    default:
                        throw new IllegalStateException(String.format(Locale.ENGLISH,
                                                                      "Unknown download direction: %s", mImageDownloadAttribute));
                }

                if (isOutOfBounds) {
                    // A backward loop that passed the start of the window is complete
                    if (mImageDownloadAttribute.mDirection == DownloadDirection.BACKWARD) {
                        stopLoop();

                        // Calculate acquisition
                        final int totalImageCount = mLoopDownloadCount + mLoopFailedCount;
                        float acquisition = 0f;
                        if (totalImageCount != 0) {
                            acquisition = (float) mLoopDownloadCount / totalImageCount;
                        }
                        DLog.logf("ImageDownloader %s periodId: %s chunkIndex: %s download loop completed, stopping. Success rate:%.2f",
                                  mImageDownloadAttribute, mPeriodId, mChunkIndex, acquisition);
                        if (acquisition > mMinPercentageRequiredToShowThumbnails || totalImageCount == 0) {
                            if (!mIsReadyForConsumption && totalImageCount != 0) {
                                mIsReadyForConsumption = true;
                                notifyListeners(/* isReady= */ true, new TimeSpan(mDownloadTrackerStopwatch));
                            }
                            // Only the designated last backward loop reports the time-to-finish
                            // metric, so it is reported once per downloader.
                            if (this == mLastBackwardDownloadLoop) {
                                final TimeSpan timeToFinish = new TimeSpan(mDownloadTrackerStopwatch);
                                final ImageDownloadStrategy strategy = getImageDownloaderStrategy();
                                final ImageDownloaderTimerMetrics metric = ImageDownloaderTimerMetrics.TIME_TO_FINISH;
                                DLog.logf("ImageDownloader %s backward finished in %s milliseconds",
                                          strategy.name(), timeToFinish.getTotalMilliseconds());
                                if (mImageDownloaderReporter.mReportToQos) {
                                    mImageDownloaderReporter.mReporter.reportMetric(QOSEventName.Information.toString(), metric.name(),
                                                                                    timeToFinish,
                                                                                    String.valueOf(timeToFinish.getTotalMilliseconds()), null);
                                }
                                if (mImageDownloaderReporter.mReportToAloysius) {
                                    mImageDownloaderReporter.mContentManagementEventBus.postEvent(
                                        new AloysiusDiagnosticEvent(metric.name(), String.valueOf(timeToFinish.getTotalMilliseconds()),
                                                                    AloysiusDiagnosticsState.Discrete));
                                }
                                if (mImageDownloaderReporter.mReportToPmet) {
                                    mImageDownloaderReporter.mPlaybackPmetMetricReporter.reportImageDownloaderTimerMetric(metric,
                                                                                                                         strategy.name(),
                                                                                                                         timeToFinish.getTotalMilliseconds());
                                }
                            }
                        } else {
                            // Too many failures end the whole downloader: it is flagged cancelled,
                            // listeners are told it is not ready, and it is stopped and then
                            // disposed.
                            synchronized (mMutex) {
                                mIsCancelled = true;
                                mImageDownloaderReporter.reportCancelled(LiveTrickplayCancellationCause.THUMBNAIL_DOWNLOAD_FAILURE_THRESHOLD_EXCEEDED);
                                notifyListeners(/* isReady= */ false, new TimeSpan(mDownloadTrackerStopwatch));
                                stop();
                                dispose();
                            }
                        }
                        return null;
                    } else {
                        // A forward loop that has run past the live edge waits and then checks
                        // again from the same position, since the window end keeps moving;
                        // updatePeriod picks up a new period if one has started.
                        DLog.logf("ImageDownloader %s periodId: %s chunkIndex: %s out of bounds, delaying.", mImageDownloadAttribute, mPeriodId, mChunkIndex);
                        delay(mImageDownloadRetryDelay);
                        updatePeriod();
                        continue;
                    }
                }

                // Example: a chunk starting at 1,050,000 ms with 20 s of images ends at 1,070,000;
                // if the window-end threshold is 1,062,000, the chunk is still incomplete, so the
                // backward loop moves on to an older chunk.
                if (mImageDownloadAttribute.mDirection == DownloadDirection.BACKWARD) {
                    // The chunk is not available until its whole duration is inside the window
                    final long chunkStartMillis = mManifestAvailabilityStartTimeMillis
                        + TimeUnit.NANOSECONDS.toMillis(mImageQualityLevel.getThumbnailTimeInNanos(mChunkIndex, 0));
                    final long chunkEndMillis = chunkStartMillis + TimeUnit.NANOSECONDS.toMillis(mImageQualityLevel.getImageDurationNanos());
                    if (isAfterWindowEnd(chunkEndMillis, mImageQualityLevel)) {
                        DLog.logf("ImageDownloader %s periodId: %s chunkIndex: %s not available yet, advancing.", mImageDownloadAttribute, mPeriodId, mChunkIndex);
                        advanceToNextChunk();
                        continue;
                    }
                }

                // The URL comes from the selector's current base URL, so a change of content URL
                // is picked up on later requests. The chunk index is narrowed to int here.
                final String imageUrl = mImageStreamIndex.getImageUrl(mContentUrlSelector.getCurrentContentUrl().url, mImageQualityLevel,
                                                                (int) mChunkIndex, mPeriodId);
                Preconditions.checkNotNull(imageUrl, "imageUrl");
                // URLs that contain the ad marker may be fetched again when duplicate ad images
                // are enabled; all other URLs are fetched at most once per loop.
                final boolean isDuplicateDownloadAllowed = mShouldDownloadDuplicateImagesForAd && imageUrl.contains(mAdUrlMarker);
                if (!isDuplicateDownloadAllowed && mDownloadedImageUrls.contains(imageUrl)) {
                    DLog.logf("ImageDownloader %s periodId: %s chunkIndex: %s already downloaded, advancing.", mImageDownloadAttribute, mPeriodId, mChunkIndex);
                    advanceToNextChunk();
                    continue;
                }

                // Example key: period "p1", chunk 42 gives "p1-42". The check and the add happen
                // under one lock, so only one loop claims a chunk.
                final String downloadKey = String.format(Locale.ENGLISH,
                                                               "%s-%s", mPeriodId, mChunkIndex);
                synchronized (mMutex) {
                    if (mInProgressDownloads.contains(downloadKey)) {
                        DLog.logf("ImageDownloader %s periodId: %s chunkIndex: %s download already in-progress, advancing.", mImageDownloadAttribute,
                                  mPeriodId, mChunkIndex);
                        advanceToNextChunk();
                        continue;
                    } else {
                        mInProgressDownloads.add(downloadKey);
                    }
                }

                // The callback gets the full position, the output resolution, the file manager and
                // the manifest, which are what it needs to handle the downloaded chunk.
                final ImageDownloadSaveCallback callback =
                    new ImageDownloadSaveCallback(mImageFileManager, mTrickplayManifest, mManifestAvailabilityStartTimeMillis,
                                                  mImageDownloadAttribute, mImageQualityLevel, mChunkIndex, mThumbnailIndex, mPeriodId, imageUrl,
                                                  mImageStreamIndex, mImageHorizontalResolution, mContentUrlSelector);
                // Images are requested at the auxiliary tier with this loop's current size
                // estimate.
                final DownloadRequestPriority priority = new DownloadRequestPriority(PriorityTier.AUXILIARY, mEstimatedSizeBytes, /* startOffsetBytes= */ 0L);
                final BasicDownloadRequest request = new BasicDownloadRequest(imageUrl, callback, mBlockingDownloadAdapter,
                                                                              mImageDownloadTimeout.mTimeNanoSeconds, priority,
                                                                              /* isCallbackRequired= */ true,
                                                                              /* needsImmediatePriorityHint= */ false);
                DLog.logf("ImageDownloader %s downloading: %s, periodId: %s, chunkIndex: %s",
                          mImageDownloadAttribute, imageUrl, mPeriodId, mChunkIndex);
                // Blocks this thread until the request finishes, fails or is cancelled; stopLoop
                // cancels the request in flight to release it. The in-progress key is then
                // released whatever the outcome.
                final BlockingDownloadAdapter.BlockingDownloadResult result = mBlockingDownloadAdapter.submitRequestAndBlock(request, false);
                synchronized (mMutex) {
                    mInProgressDownloads.remove(downloadKey);
                }
                // The cases depend on the declaration order of the result type enum; reordering
                // its constants would change which branch runs.
                switch (result.mType.ordinal()) {
                    case 0:
                        // Download succeeded
                        ++mLoopDownloadCount;
                        final DownloadStatistics stats = result.mStatistics;
                        if (mReportLiveTrickplayAcquisition) {
                            final TrickPlayDownloadSuccessEvent downloadSuccessEvent =
                                new TrickPlayDownloadSuccessEvent(imageUrl, stats, new LiveTrickplayInformationHolder(mChunkIndex, mImageQualityLevel));
                            mImageDownloaderReporter.mContentManagementEventBus.postEvent(downloadSuccessEvent);
                        }

                        // Statistics may be absent. The image then still counts as downloaded, but
                        // no size, time or latency is recorded and the size estimate is unchanged.
                        if (stats != null) {
                            final long downloadSizeBytes = stats.mBytesProcessed;
                            mLoopDownloadSizeBytes += downloadSizeBytes;
                            mMedianDownloadSizeBytes.addSample(downloadSizeBytes);

                            final long downloadTimeNanos = stats.mTotalTimeInNanoseconds;
                            mLoopDownloadTimeNanos += downloadTimeNanos;
                            mMedianDownloadTimeNanos.addSample(downloadTimeNanos);

                            final long downloadLatencyNanos = stats.mLatencyInNanoseconds;
                            mLoopDownloadLatencyNanos += downloadLatencyNanos;
                            mMedianDownloadLatencyNanos.addSample(downloadLatencyNanos);

                            mEstimatedSizeBytes = (int) downloadSizeBytes;

                            DLog.logf("ImageDownloader %s download successful url: %s periodId: %s chunkIndex: %s downloadSizeKB: %s downloadTimeMillis: %s "
                                          + "downloadLatencyMillis: %s",
                                      mImageDownloadAttribute, imageUrl, mPeriodId, mChunkIndex, (Long) (long) DataUnit.BYTES.toKiloBytes(downloadSizeBytes),
                                      (Long) TimeUnit.NANOSECONDS.toMillis(downloadTimeNanos),
                                      (Long) TimeUnit.NANOSECONDS.toMillis(downloadLatencyNanos));
                        }

                        // The URL is remembered only on success, so failed or cancelled chunks
                        // stay eligible. Trimming runs after the advance, on this loop's thread.
                        mDownloadedImageUrls.add(imageUrl);
                        advanceToNextChunk();
                        trimIfMaxSizeExceeded();
                        break;
                    case 2:
                        // Download cancelled
                        ++mLoopCancelledCount;
                        if (mReportLiveTrickplayAcquisition) {
                            final TrickPlayDownloadCancelledEvent downloadCancelledEvent =
                                new TrickPlayDownloadCancelledEvent(imageUrl,
                                                                    result.mStatistics,
                                                                    new LiveTrickplayInformationHolder(mChunkIndex,
                                                                                                       mImageQualityLevel));
                            mImageDownloaderReporter.mContentManagementEventBus.postEvent(downloadCancelledEvent);
                        }
                        DLog.logf("ImageDownloader %s download cancelled for: %s, periodId: %s, chunkIndex: %s", mImageDownloadAttribute, imageUrl, mPeriodId, mChunkIndex);
                        break;
                    case 1:
                        // Download failed with an exception
                        ++mRetryCount;
                        if (mReportLiveTrickplayAcquisition) {
                            final TrickPlayDownloadErrorEvent downloadErrorEvent =
                                new TrickPlayDownloadErrorEvent(imageUrl,
                                                                result.getException(),
                                                                result.mStatistics,
                                                                new LiveTrickplayInformationHolder(mChunkIndex, mImageQualityLevel));
                            mImageDownloaderReporter.mContentManagementEventBus.postEvent(downloadErrorEvent);
                        }

                        final Exception exception = result.getException();
                        final boolean shouldRetry;
                        // With a maximum of 3, the first three failures wait and retry the same
                        // chunk; the fourth exceeds the limit, is reported as an error, and the
                        // loop moves on, counting one failed image.
                        if (mRetryCount <= mRetryPolicy.mImageDownloadMaxRetryCount) {
                            DLog.warnf("ImageDownloader %s download failed for: %s, failure cause: %s, retry count: %s, chunkIndex: %s retrying after a delay",
                                       mRetryPolicy.mImageDownloadAttribute, imageUrl, exception, mRetryCount, (int) mChunkIndex);
                            shouldRetry = true;
                        } else {
                            final String failureMessage = String.format(Locale.ENGLISH,
                                                                        "ImageDownloader %s download failed: %s, cause: %s, maxRetryCount hit: %s, chunkIndex: %s ",
                                                                        mRetryPolicy.mImageDownloadAttribute, imageUrl, exception, mRetryCount,
                                                                        (int) mChunkIndex);
                            DLog.warnf("%s", failureMessage);
                            mRetryPolicy.mImageDownloaderReporter.reportError(failureMessage);
                            shouldRetry = false;
                        }
                        if (shouldRetry) {
                            delay(mImageDownloadRetryDelay);
                        } else {
                            // Advancing also sets the retry count back to zero for the next chunk.
                            advanceToNextChunk();
                            ++mLoopFailedCount;
                        }
                        break;
                    default:
                        throw new IllegalStateException(String.format(Locale.ENGLISH,
                                                                      "ImageDownloader unexpected result type: %s", result.mType));

                }
            }

            return null;
        }

        /**
         * A zero span returns at once. An interrupt is caught and logged here, which ends the wait
         * early and lets call() reach its mIsRunning check.
         */
        public final void delay(@Nonnull final TimeSpan timeSpan) {
            if (timeSpan.isZero()) {
                return;
            }

            try {
                Thread.sleep(timeSpan.getTotalMilliseconds());
            } catch (final InterruptedException e) {
                DLog.warnf("ImageDownloader %s interrupted during sleep, the downloader is likely being stopped, note: %s, periodId: %s chunkIndex:" +
                               " %s",
                           mImageDownloadAttribute,
                           e,
                           mPeriodId,
                           mChunkIndex);
            }
        }

        /**
         * Idempotent thanks to the guard, so a loop's counts are added to the downloader totals
         * only once.
         */
        public void stopLoop() {
            if (!mIsRunning) {
                return;
            }

            mIsRunning = false;

            final DownloadRequest downloadRequest;
            // The adapter is flagged cancelled and its current request read under the adapter's
            // monitor, so a request starting at the same moment is either seen here or sees the
            // flag.
            synchronized (mBlockingDownloadAdapter.mDownloadResultMonitor) {
                mBlockingDownloadAdapter.mIsCancelled = true;
                downloadRequest = mBlockingDownloadAdapter.mDownloadRequest;
            }
            if (downloadRequest != null) {
                mBlockingDownloadAdapter.mDownloadScheduler.cancelDownloadRequest(downloadRequest);
            }

            DLog.logf("ImageDownloader %s stopped aggregate stats totalDownloads: %s totalFailed: %s totalCancelled: %s totalDownloadSizeKB: %s " +
                          "totalDownloadTimeMillis: %s totalDownloadLatencyMillis: %s",
                      mImageDownloadAttribute,
                      (Integer) mLoopDownloadCount,
                      (Integer) mLoopFailedCount,
                      (Integer) mLoopCancelledCount,
                      (Long) (long) DataUnit.BYTES.toKiloBytes(mLoopDownloadSizeBytes),
                      (Long) TimeUnit.NANOSECONDS.toMillis(mLoopDownloadTimeNanos),
                      (Long) TimeUnit.NANOSECONDS.toMillis(mLoopDownloadLatencyNanos));

            // Folding the loop counts into the shared totals is what lets dispose() report across
            // all loops.
            mDownloadCount += mLoopDownloadCount;
            mFailedCount += mLoopFailedCount;
            mCancelledCount += mLoopCancelledCount;
        }

        /**
         * Looks up the period of the next image to download. If it differs from the current period,
         * switches to that period and recomputes the quality level, chunk index and thumbnail index.
         *
         * @return True if the current period is changed or the next image is before the first period, false otherwise.
         */
        public final boolean updatePeriod() {
            // Looks up the period of the next thumbnail's timestamp, taken from the current
            // quality level's timeline.
            final long timestampForNextDownload = mImageQualityLevel.getThumbnailTimeInNanos(mChunkIndex, mThumbnailIndex);
            String period = mImageStreamIndex.getPeriodIdWithTimestampNanos(timestampForNextDownload);

            // A null period means the position is before the first period. Returning true makes
            // advanceToNextChunk stop stepping, and the backward bounds check then ends the loop.
            if (period == null) {
                DLog.logf("ImageDownloader %s went beyond the start of the first period", mImageDownloadAttribute);
                return true;
            }

            if (!period.equals(mPeriodId)) {
                DLog.logf("ImageDownloader %s before updating period, timestamp: %s periodId: %s chunkIndex: %s thumbnailIndex: %s ",
                          mImageDownloadAttribute,
                          timestampForNextDownload,
                          mPeriodId,
                          mChunkIndex,
                          mThumbnailIndex);

                mPeriodId = period;

                // Get the quality levels of the new period
                final ImageQualityLevelInterface[] newQualityLevels =
                    ImageDownloadUtil.filterImageQualities(mImageStreamIndex.getSortedImageQualityLevels(mPeriodId), mImageHorizontalResolution);
                switch (mImageDownloadAttribute.mDirection) {
                    case FORWARD:
                        mImageQualityLevel = newQualityLevels[0];
                        break;
                    case BACKWARD:
                        mImageQualityLevel = ImageDownloadUtil.selectQualityLevel(newQualityLevels,
                                                                                  mImageDownloadAttribute.getDownloadGranularitySeconds());
                        break;
                    default:
                        throw new IllegalStateException(String.format(Locale.ENGLISH,
                                                                      "Unknown download direction: %s", mImageDownloadAttribute.mDirection));
                }
                // Get chunk and thumbnail index from quality level
                mChunkIndex = mImageQualityLevel.getChunkIndexFromNanos(timestampForNextDownload);
                mThumbnailIndex = mImageQualityLevel.getThumbnailIndexFromNanos(timestampForNextDownload);

                DLog.logf("ImageDownloader %s after updating period, timestamp: %s periodId: %s chunkIndex: %s thumbnailIndex: %s ",
                          mImageDownloadAttribute,
                          timestampForNextDownload,
                          mPeriodId,
                          mChunkIndex,
                          mThumbnailIndex);
                return true;
            }
            return false;
        }
    }
}
