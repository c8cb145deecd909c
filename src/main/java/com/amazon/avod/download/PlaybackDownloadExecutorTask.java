package com.amazon.avod.download;

import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.userdownload.internal.PlaybackDownloadJob;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

/**
 * An interface defining a task to perform on a playback download job.
 */
public interface PlaybackDownloadExecutorTask {

    /**
     * Gets the {@link PlaybackDownloadJob} being worked
     *  on by this task.
     * @return {@link PlaybackDownloadJob} instance being worked on by this task.
     */
    PlaybackDownloadJob getItem();

    /**
     * Cancels this task.
     */
    void cancel();

    /**
     * Execute this task.
     *
     * @return Result of the task.
     */
    Result execute();

    /**
     * Result of a task's execution.
     */
    class Result {
        /**
         * The state the job moves to after execute().
         */
        public final Downloadable.DownloadableState mNewState;
        /**
         * Never null; the constructor rejects null, so use Optional.absent() when there is no
         * error.
         */
        public final Optional<MediaErrorCode> mErrorCode;
        public Result(final Downloadable.DownloadableState newState, final Optional<MediaErrorCode> errorCode) {
            Preconditions.checkNotNull(newState, "newState");
            mNewState = newState;
            Preconditions.checkNotNull(errorCode, "errorCode");
            mErrorCode = errorCode;
        }
    }
}
