package com.amazon.avod.download;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.ContentStore;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.fileio.DiskUtils;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.userdownload.internal.PlaybackDownloadJob;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A task for handling deletion of an downloaded item from the callers perspective. This class is
 * responsible for:
 * <ul>
 * <li>Releasing the content store associated with an offline video item.</li>
 * <li>Updating the download listener with deletion progress as files are deleted
 * from disk</li>
 * </ul>
 */
public class PlaybackDeletionTask implements PlaybackDownloadExecutorTask {

    /**
     * Used with the next constant for a file-count estimate. Example: a 2-hour title is 7200 s *
     * 2.1 = 15120, plus 300 = 15420 files.
     */
    private static final float ESTIMATED_DELETION_STEPS = 2.1f; // Estimated file deletions per second of content.
    private static final int EXPECTED_CACHE_FILE_COUNTS = 300; // Extra files assumed on top of the per-second estimate.

    public final ContentStore mContentStore;
    public final PlaybackDownloadListenerInternal mDeletionProgressListener;
    public final PlaybackDownloadJob mItem;

    /**
     * Creates a new instance of {@link PlaybackDeletionTask} to delete a given item from disk.
     *
     * @param contentStore The content store instance to release this content.
     * @param workItem The work-item to delete from disk.
     * @param deletionProgressListener The listener to update as the deletion progresses.
     */
    public PlaybackDeletionTask(@Nonnull final ContentStore contentStore, @Nonnull final PlaybackDownloadJob workItem,
            @Nonnull final PlaybackDownloadListenerInternal deletionProgressListener) {
        Preconditions.checkNotNull(contentStore, "contentStore");
        mContentStore = contentStore;
        Preconditions.checkNotNull(workItem, "workItem");
        mItem = workItem;
        Preconditions.checkNotNull(deletionProgressListener, "deletionProgressListener");
        mDeletionProgressListener = deletionProgressListener;
    }

    @Override
    public PlaybackDownloadJob getItem() {
        return mItem;
    }

    /**
     * Does nothing; once execute() starts, the deletion runs to completion.
     */
    @Override
    public void cancel() {
    }

    @Override
    public Result execute() {
        // Mark item as started in manager and local instance.
        mDeletionProgressListener.onJobStarted(mItem);

        final TimeSpan duration = mItem.mVideoSpecification.mDuration;
        // A missing duration counts as zero seconds, leaving an estimate of just the 300 extra
        // files.
        final long runTimeSec = duration == null ? 0 : duration.getTotalSeconds();

        // The cast truncates the fraction, e.g. 45 s * 2.1 = 94.5 becomes 94, plus 300 = 394. The
        // result is at least 300 for any non-negative runtime, so onProgress never divides by zero
        // here.
        final int estimatedFileCount =
                (int)(runTimeSec * ESTIMATED_DELETION_STEPS)
                + EXPECTED_CACHE_FILE_COUNTS;

        final DeletionTaskProgressListener deletionListener = new DeletionTaskProgressListener(estimatedFileCount);
        mContentStore.releaseContent(ContentSessionType.DOWNLOAD, mItem.mDownload.mStoragePath,
                PlayableContent.newPlayableContent(mItem.mVideoSpecification), null, Optional.of(deletionListener));

        DLog.logf("DWNLD_SDK Deleted content (%s). Estimated file count %s vs. actual file count %s. Final progress: %s",
                mItem.mVideoSpecification.mTitleId, estimatedFileCount, deletionListener.mTotalDeletedFileCount, deletionListener.mProgress);
        // The result is always DELETED with no error code.
        return new Result(Downloadable.DownloadableState.DELETED, Optional.<MediaErrorCode>absent());
    }

    /**
     * Tracks deletion progress and reports it to the deletion progress listener.
     */
    public class DeletionTaskProgressListener implements DiskUtils.DeletionProgressListener {
        public final int mEstimatedFileCount;

        /**
         * Last percentage reported to the listener; it only ever increases.
         */
        public int mProgress = 0;

        public int mTotalDeletedFileCount = 0;

        /**
         * Creates a new instance of DeletionTaskProgressListener given a file count estimate.
         * Note: This estimate is for guiding the progress meter's movement, but other than that
         * the code does not depend on the estimate being accurate.
         * 
         * @param estimatedFileCount Estimated number of files being deleted based on the job's 
         *                           metadata.
         */
        public DeletionTaskProgressListener(final int estimatedFileCount) {
            Preconditions2.checkAtLeast(estimatedFileCount, 0, "estimatedFileCount");
            mEstimatedFileCount = estimatedFileCount;
        }

        @Override
        public void onProgress(final int totalDeletedFileCount) {
            // Kept only for the summary log in execute().
            mTotalDeletedFileCount = totalDeletedFileCount;
            // Cap progress at 99%.
            final int percentage = Math.min((int) (100f * (float) totalDeletedFileCount / (float) mEstimatedFileCount), 99);
            
            // Repeated or smaller counts are dropped, so the listener never sees the meter stall
            // or move backwards.
            if (percentage > mProgress) {
                // Propagate update if it increases the progress meter.
                mProgress = percentage;
                mDeletionProgressListener.updateDeletionProgress(mItem, mProgress);
            }
        }
    }
}
