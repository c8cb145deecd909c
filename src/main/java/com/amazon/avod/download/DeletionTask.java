/*
 * Deletes one downloaded item's content through the content store and returns a DELETED result.
 * execute first tells the listener the job started, then estimates the file count from the
 * content's duration. It hands an inner progress listener to releaseContent, which turns
 * deleted-file counts into percentages for the same listener, and finally logs the estimated count
 * against the actual one.
 */
package com.amazon.avod.download;

import com.amazon.avod.content.ContentStore;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.fileio.DiskUtils;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Implementation of {@link DownloadExecutorTask} for deleting downloads.
 */
public class DeletionTask<E extends Downloadable> implements DownloadExecutorTask<E> {
    public final ContentStore mContentStore;
    public final E mItem;
    public final DownloadListenerInternal<E> mDeletionProgressListener;

    public DeletionTask(@Nonnull final ContentStore contentStore, @Nonnull final E downloadable,
                 @Nonnull final DownloadListenerInternal<E> deletionProgressListener) {
        mContentStore = Preconditions.checkNotNull(contentStore, "contentStore");
        mItem = Preconditions.checkNotNull(downloadable, "workItem");
        mDeletionProgressListener = Preconditions.checkNotNull(deletionProgressListener, "deletionProgressListener");
    }

    @Nonnull
    @Override
    public E getItem() {
        return mItem;
    }

    @Override
    public Result execute() {
        // The start is reported before any file is released, so the listener hears of the job even
        // if deletion throws.
        mDeletionProgressListener.onJobStarted(mItem);

        // Estimate the number of files to delete from the content duration plus a fixed allowance.
        final float FILES_PER_SECOND_ADAPTATION = 2.1f;
        // Five minutes in seconds gives 300. It is used as a flat file count that is added
        // whatever the duration.
        final int STATIC_FILES_ESTIMATE = Ints.checkedCast(TimeUnit.MINUTES.toSeconds(5));
        // The float product is truncated to int before the fixed part is added, e.g. a 3600-second
        // title gives 3600 * 2.1 = 7560, plus 300 = 7860.
        final int FILE_COUNT_ESTIMATE = (int)((long) mItem.getSpecification().mDuration.getTotalSeconds() * FILES_PER_SECOND_ADAPTATION)
                + STATIC_FILES_ESTIMATE;
        final DeletionTaskProgressListener progressListener = new DeletionTaskProgressListener(FILE_COUNT_ESTIMATE);

        mContentStore.releaseContent(mItem.getSessionType(), mItem.getStoragePath(),
                PlayableContent.newPlayableContent(mItem.getSpecification()), null,
                Optional.<DiskUtils.DeletionProgressListener>of(progressListener));

        DLog.logf("DWNLD Deleted content (%s). Estimated file count %s vs. actual file count %s. Final progress: %s",
                mItem.getSpecification().mTitleId, progressListener.mEstimatedFileCount,
                progressListener.mTotalDeletedFileCount, progressListener.mProgress);

        // The state is DELETED with no error code on every normal return; only an exception from
        // releaseContent avoids it.
        return new Result(Downloadable.DownloadableState.DELETED, Optional.<MediaErrorCode>absent());
    }

    /**
     * Currently not supported and is a no-op
     */
    @Override
    public void cancel() {
    }

    /**
     * This is an inner, non-static class, so it can reach the enclosing task's item and listener
     * when it forwards progress.
     */
    public class DeletionTaskProgressListener implements DiskUtils.DeletionProgressListener {
        public final int mEstimatedFileCount;

        /**
         * Starting at 0 means a report of 0% is never forwarded, because only larger values pass
         * the check below.
         */
        public int mProgress = 0;
        public int mTotalDeletedFileCount = 0;

        public DeletionTaskProgressListener(final int estimatedFileCount) {
            this.mEstimatedFileCount = Preconditions2.checkAtLeast(estimatedFileCount, 0, "estimatedFileCount");
        }

        @Override
        public void onProgress(final int totalDeletedFileCount) {
            mTotalDeletedFileCount = totalDeletedFileCount;
            // don't allow progress to reach 100 while deleting.
            final int progress = Math.min((int)(100f * totalDeletedFileCount / mEstimatedFileCount), 99);
            // don't allow progress to regress.
            if (progress > mProgress) {
                mProgress = progress;
                mDeletionProgressListener.updateDeletionProgress(mItem, progress);
            }
        }
    }
}
