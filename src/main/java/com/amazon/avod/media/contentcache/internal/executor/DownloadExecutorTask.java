package com.amazon.avod.media.contentcache.internal.executor;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.download.Downloadable.DownloadableState;
import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Interface for classes that DownloadExecutor schedules for execution on its thread pool.
 */
public interface DownloadExecutorTask {
    /**
     * Execute this task. Consider the task to be finished when this method returns.
     *
     * @return the Result of the task execution
     */
    @Nonnull
    DownloadExecutorTask.Result execute();

    /**
     * Cancel this task. The result will be treated as if {@link DownloadExecutorTask#execute()}
     * would have returned this as the result of its execution.
     */
    void cancel();

    /**
     * Return and forget type to convey the results of executing a {@link DownloadExecutorTask}
     */
    public static class Result {
        /**
         * Creates a new Result object with the given parameters. This is a return and forget
         * type, so no getters or setters.
         */
        public Result(@Nonnull final DownloadableState newState,
               @Nullable final ContentSession sessionData,
               @Nonnull final Optional<String> offlineKeyId,
               @Nullable final TimeSpan durationCached,
               final long sizeGainedInKiloBytes) {
            // A null state fails here, at construction, rather than later when the result is read.
            Preconditions.checkNotNull(newState, "newState");
            mNewState = newState;
            mSessionData = sessionData;
            // An absent key id is expressed as Optional.absent(), never null. The session and
            // cached duration may be null and are stored as given.
            Preconditions.checkNotNull(offlineKeyId, "offlineKeyId");
            mOfflineKeyId = offlineKeyId;
            mDurationCached = durationCached;
            // The gain is stored without a check. DownloadTask clamps it at zero before passing it
            // in, so a shrinking directory reports 0 rather than a negative size.
            mSizeGainedInKiloBytes = sizeGainedInKiloBytes;
        }

        /**
         * Gets the new state the task found the item to be in.
         */
        @Nonnull
        public final DownloadableState mNewState;

        /**
         * Gets the ContentSession object created (or null, if the request failed
         * prior to ContentSession creation).
         */
        @Nullable
        public final ContentSession mSessionData;

        /**
         * Gets the license offline key id for the offlined item.
         */
        @Nonnull
        public final Optional<String> mOfflineKeyId;

        /**
         * The amount of media that was actually cached. This may be different from what was requested.
         */
        @Nullable
        public final TimeSpan mDurationCached;

        /**
         * The amount of disk in kilo bytes that was added to the cache directory to hold the current downloadable.
         * This value is always zero if the cache directory file size is not used.
         */
        public final long mSizeGainedInKiloBytes;
    }
}
