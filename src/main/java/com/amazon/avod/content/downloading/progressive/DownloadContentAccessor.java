/*
 * Progressive download accessor that adds disk-space checks and error triage to
 * ContentAccessorBase. start() runs the base start and then verifies free space, asking the
 * platform for storage before failing with DISK_FULL. Download errors are routed by code and try
 * count. Retriable errors within the retry budget, and every INVALID_CONTENT_LENGTH, go to the
 * base handler. Data-connection loss in download sessions is dropped. Everything else becomes a
 * posted FatalContentEventError. On buffer fill a downloaded event is posted once the task reports
 * full download from position zero.
 */
package com.amazon.avod.content.downloading.progressive;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentException.ContentError;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.downloading.ContentAccessorBase;
import com.amazon.avod.content.downloading.DefaultDownloadAvailabilityController;
import com.amazon.avod.content.event.ContentEventDownloaded;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.FatalContentEventError;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.downloading.DownloadTaskFactory;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Access content over a progressive download.
 */
public class DownloadContentAccessor extends ContentAccessorBase {
    /**
     * Error codes that onDownloadError hands back to the base handler while the try count is
     * within the configured maximum.
     */
    public static final ImmutableSet<ContentError> RETRIABLE_ERRORS = ImmutableSet.of(
            ContentError.CDN_ERROR,
            ContentError.NETWORK_ERROR,
            ContentError.SERVICE_ERROR,
            ContentError.UNKNOWN_ERROR,
            ContentError.DATA_CONNECTION_UNAVAILABLE_ERROR,
            ContentError.INVALID_CONTENT_LENGTH);

    public final FileSystem mFileSystem;
    public final SmoothStreamingPlaybackConfig mConfig;

    /**
     * Constructs the content access.
     *
     * @param eventDispatcher Listener for download progress/completion and error notifications.
     * @param downloadTaskFactory Fetches the progressive download.
     */
    public DownloadContentAccessor(final ContentManagementEventBus eventDispatcher,
                                   final DownloadTaskFactory downloadTaskFactory,
                                   final FileSystem fileSystem,
                                   final SmoothStreamingPlaybackConfig config,
                                   final DownloadService downloadService,
                                   final ContentUrlSelector contentUrlSelector) {
        // This accessor always uses a DefaultDownloadAvailabilityController rather than taking one
        // as a parameter.
        super(new DefaultDownloadAvailabilityController(), eventDispatcher,
                downloadTaskFactory, downloadService, contentUrlSelector);
        mConfig = config;
        mFileSystem = fileSystem;
    }

    /**
     * Ensures there is enough disk space to complete the download, asking the platform
     * for more storage if there is not. Reports a DISK_FULL error if storage cannot be made available.
     */
    public void ensureNecessarySpaceToCompleteDownload() throws ContentException {
        final long remainingNeededSizeInBytes = getRemainingNeededSizeInBytes();

        // Nothing left to fetch, so free space is not queried at all.
        if (remainingNeededSizeInBytes == 0) {
            DLog.logf("Content fully available on disk.");
            return;
        }

        DLog.logf("Estimated remaining content size on disk is %s MB", DataUnit.BYTES.toMegaBytes(remainingNeededSizeInBytes));

        final long availableDiskSpaceInBytes = mFileSystem.getRemainingDiskSpaceInBytes(mSessionContext.mStoragePath);
        final long diskSpaceOverheadInBytes = DataUnit.MEGABYTES.toBytes(mConfig.getDiskSpaceOverheadMegs());
        // Overhead is added on top of the estimate. For example, 500 MB remaining plus 100 MB
        // overhead needs 600 MB free; with 550 MB free the check below fails and 600 MB is
        // requested from the platform.
        final long totalSizeNeededToBeMadeAvailableOnDisk = remainingNeededSizeInBytes + diskSpaceOverheadInBytes;
        DLog.logf("Free disk space is %s MB, disk space overhead is %s MB",
                DataUnit.BYTES.toMegaBytes(availableDiskSpaceInBytes), DataUnit.BYTES.toMegaBytes((float) diskSpaceOverheadInBytes));

        if (availableDiskSpaceInBytes >= totalSizeNeededToBeMadeAvailableOnDisk) {
            return;
        }

        final String diskFullMessage = String.format(
                Locale.US,
                "Disk is too full before starting download for %s (Disk space remaining : %s MB)",
                mSessionContext.mContent.mTitleId,
                DataUnit.BYTES.toMegaBytes(availableDiskSpaceInBytes));

        DLog.logf(diskFullMessage);

        // Only when the platform refuses is the error reported. It goes straight to the base class
        // handler, bypassing this class's retry triage, and the exception is then thrown so
        // start() fails.
        if (!mFileSystem.requestStorage(totalSizeNeededToBeMadeAvailableOnDisk, mSessionContext.mStoragePath)) {
            final ContentException storageException = new ContentException(ContentError.DISK_FULL, diskFullMessage, null, null);
            super.onDownloadError(null /*downloadPosition*/, null /*sourceUrl*/, storageException, 0 /*numberOfTries*/, null /*headers*/);
            throw storageException;
        }
        DLog.logf("Platform has indicated storage will be made available by OS, starting download %s despite lack of space",
                mSessionContext.mContent.mTitleId);
    }

    @Override
    public void onBufferFilled() {
        // Unlike the cache subclass, completeness is judged from position zero on the download
        // task itself.
        if (mDownloadTask.isFullyDownloadedFromNanos(0)) {
            final ContentEventDownloaded downloadedEvent =
                    new ContentEventDownloaded(mSessionContext.mContent, mSessionContext.mSessionType);
            mEventDispatcher.postEvent(downloadedEvent);
        }
    }

    @Override
    public void onDownloadError(final ContentUrl downloadPosition,
                                   final SmoothStreamingURI sourceUrl,
                                   final ContentException exception,
                                   final int failedNumberOfTries,
                                   final Map<String, List<String>> responseHeaders) {
        final ContentError error = exception.getErrorCode();
        final boolean isRetriable = RETRIABLE_ERRORS.contains(error);
        final int maxDownloadAttempts = mConfig.getNumberOfRetriesBeforeEndingProgressiveDownload();

        // Tries up to and including the maximum stay retriable. With a maximum of 3, a CDN_ERROR
        // on try 3 goes to the base handler and on try 4 falls through. INVALID_CONTENT_LENGTH
        // goes to the base handler regardless of the count.
        if ((isRetriable && failedNumberOfTries <= maxDownloadAttempts)
                || exception.getErrorCode() == ContentException.ContentError.INVALID_CONTENT_LENGTH) {
            super.onDownloadError(downloadPosition, sourceUrl, exception, failedNumberOfTries, responseHeaders);
            return;
        }

        // Reached only when the error is non-retriable or the retry budget is spent.
        if (mSessionContext.mSessionType.mIsDownload
                && exception.getErrorCode() == ContentException.ContentError.DATA_CONNECTION_UNAVAILABLE_ERROR) {
            // not treated as fatal for download sessions
            return;
        }

        DLog.logf("Messaging fatal error: %s (isRetriable = %s, tryCount = %d/%d)",
                error, isRetriable, failedNumberOfTries, maxDownloadAttempts);
        final FatalContentEventError errorEvent = new FatalContentEventError(
                mSessionContext.mContent,
                mSessionContext.mSessionType,
                exception,
                /* currentStreamStatus */ null,
                /* currentRequest */ null,
                responseHeaders,
                mContentUrlSelector != null ? mContentUrlSelector.getCurrentContentUrl().sessionId : null,
                mSessionContext.getEffectiveSessionType());
        mEventDispatcher.postEvent(errorEvent);
    }

    @Override
    public void start(final ContentSessionContext sessionContext) throws ContentException {
        super.start(sessionContext);
        // Runs after the base start, so a DISK_FULL ContentException from the space check
        // propagates out of start.
        ensureNecessarySpaceToCompleteDownload();
    }
}
