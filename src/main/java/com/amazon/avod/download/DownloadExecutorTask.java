package com.amazon.avod.download;

import com.amazon.avod.media.error.MediaErrorCode;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Provides an interface for task that execute asynchronous
 * operations within the execution framework.
 *
 * @param <E> The {@link Downloadable} type for which this task is executed.
 */
public interface DownloadExecutorTask<E extends Downloadable> {

    /**
     * Represent the result of a task.
     */
    class Result {
        /**
         * The runner passes this state and mErrorCode to DownloadListenerInternal.updateState once
         * execute returns.
         */
        public final Downloadable.DownloadableState mNewState;
        public final Optional<MediaErrorCode> mErrorCode;

        /**
         * Construct a new {@link Result} with a new state and
         * optionally a MediaError code.
         *
         * @param newState the new {@link com.amazon.avod.download.Downloadable.DownloadableState}
         * @param errorCode the optional error code related with an error, absent if no error has occurred.
         */
        public Result(@Nonnull final Downloadable.DownloadableState newState, @Nonnull final Optional<MediaErrorCode> errorCode) {
            // Both arguments must be non-null. A result without an error uses Optional.absent(),
            // as DeletionTask does.
            this.mNewState = Preconditions.checkNotNull(newState, "newState");
            this.mErrorCode = Preconditions.checkNotNull(errorCode, "errorCode");
        }
    }

    /**
    * Execute the asynchronous logic of this task.
    */
    Result execute();

    /**
    * Cancel the execution of this task.
    */
    void cancel();

    /**
    * @return the {@link Downloadable} being executed.
    */
    @Nonnull
    E getItem();
}
