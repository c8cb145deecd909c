package com.amazon.avod.content.backgrounddownload;

import com.amazon.avod.content.readytowatch.ReadyToWatch;
import com.amazon.avod.content.readytowatch.ReadyToWatchResult;
import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Preconditions;

/**
 * Ready to watch logic for files that are downloaded range by range with respect to time in the video and not
 * randomly.
 */
public class SingleFileDownloaderReadyToWatch implements ReadyToWatch {
    public static final ReadyToWatchResult ALWAYS_READY_TO_WATCH = new ReadyToWatchResult(0, 0);
    public static final ReadyToWatchResult NOT_READY_TO_WATCH = new ReadyToWatchResult(1, 1);

    public final DownloadTask mDownloadTask;
    public final TimeSpan mContentDuration;
    public final int mDeltaPercentage;

    /**
     * Creates a new instance of this {@link ReadyToWatch} implementation.
     *
     * @param downloadTask the {@link DownloadTask} to query
     * @param contentDuration the {@link TimeSpan} duration of the content
     * @param deltaPercentage the percent delta subtracted from the downloaded ratio, between 0 and 100
     */
    public SingleFileDownloaderReadyToWatch(
            final DownloadTask downloadTask,
            final TimeSpan contentDuration,
            final int deltaPercentage) {
        mDownloadTask = Preconditions.checkNotNull(downloadTask, "downloadTask");
        mContentDuration = Preconditions.checkNotNull(contentDuration, "contentDuration");

        // Values outside 0..100 throw IllegalStateException.
        Preconditions.checkState(deltaPercentage >= 0 && deltaPercentage <= 100,
                "deltaPercentage must be between 0 and 100");
        mDeltaPercentage = deltaPercentage;
    }

    @Override
    public ReadyToWatchResult canResumeFromTimeInNanos(final long timeInNanos) {
        // Resuming and starting use the same rule.
        return isReadyToWatchFromTimeInNanos(timeInNanos);
    }

    @Override
    public ReadyToWatchResult canStartWatchingFromTimeInNanos(final long timeInNanos) {
        return isReadyToWatchFromTimeInNanos(timeInNanos);
    }

    public final ReadyToWatchResult isReadyToWatchFromTimeInNanos(final long timeInNanos)  {
        // A zero duration yields 0, so any time counts as ready once the adjusted ratio is above
        // 0. E.g. 30 of 120 minutes gives 0.25.
        float percent = mContentDuration.mTimeNanoSeconds == 0
                ? mContentDuration.mTimeNanoSeconds
                : timeInNanos / (float) mContentDuration.mTimeNanoSeconds;
        // Check whether percentage fetched is less than required due to accumulation of deltas in disk download.
        return percent < getDeltaAdjustedDownloadRatio()
                ? ALWAYS_READY_TO_WATCH
                : NOT_READY_TO_WATCH;
    }

    /**
     * Delta adjusted percent downloaded.
     */
    private float getDeltaAdjustedDownloadRatio() {
        float percentDownload = mDownloadTask.getPlayableDownloadRatio();
        // Though if download has been completed, don't scale by the delta.
        return percentDownload == 1f ? percentDownload : (percentDownload * ((100 - mDeltaPercentage) / 100f));
    }
}
