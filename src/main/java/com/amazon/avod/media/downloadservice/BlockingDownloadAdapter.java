package com.amazon.avod.media.downloadservice;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link DownloadListener} which submits a download request to a {@link DownloadService} and
 * blocks until the result of that request is available.
 */
public class BlockingDownloadAdapter implements DownloadListener {

    /**
     * Represents the result of downloading an object from the Download Scheduler.
     */
    public static class BlockingDownloadResult {

        /** The different results of performing the download. */
        public enum ResultType {
            /** Result as successful. */
            SUCCESS,
            /** Result as failure. */
            FAILURE,
            /** Result as cancelled. */
            CANCELLED
        }

        @Nonnull
        public final BlockingDownloadResult.ResultType mType;

        @Nullable
        public final DownloadStatistics mStatistics;

        @Nullable
        public final Exception mException;

        /**
         * Constructs a new {@link BlockingDownloadResult}.
         *
         * @param type the result type of the download
         * @param statistics statistics about the download, if available; otherwise null
         * @param exception exception thrown downloading the item, if it failed; otherwise null
         */
        public BlockingDownloadResult(
                @Nonnull final BlockingDownloadResult.ResultType type,
                @Nullable final DownloadStatistics statistics,
                @Nullable final Exception exception) {
            mType = type;
            mStatistics = statistics;
            mException = exception;
        }

        /**
         * Gets the Exception thrown if the download failed; otherwise null.
         *
         * @return exception.
         */
        public Exception getException() {
            // Throws IllegalStateException for SUCCESS and CANCELLED results.
            Preconditions.checkState(
                    mType == ResultType.FAILURE,
                    "can only get exception of failed operation!");
            return mException;
        }
    }

    /**
     * Guards mDownloadResult and is the object both waited on and notified.
     */
    public final Object mDownloadResultMonitor = new Object();

    @Nonnull
    public final DownloadService mDownloadScheduler;

    /**
     * Set just before each submission and not cleared here.
     */
    @Nullable
    public DownloadRequest mDownloadRequest = null;

    @Nullable
    public BlockingDownloadResult mDownloadResult = null;

    /**
     * Flag which indicates whether to reject all requests for downloads. While it is set, new
     * requests are not submitted and complete as cancelled.
     */
    public boolean mIsCancelled = false;

    /**
     * Creates a new {@link BlockingDownloadAdapter} for holding the results of a download.
     *
     * @param downloadScheduler the download scheduler to interact with
     */
    public BlockingDownloadAdapter(
        @Nonnull final DownloadService downloadScheduler) {
        mDownloadScheduler = Objects.requireNonNull(downloadScheduler);
    }

    /**
     * See {@link DownloadListener#onSuccess(DownloadRequest, DownloadStatistics)}.
     */
    @Override
    public void onSuccess(
            final DownloadRequest request,
            final DownloadStatistics downloadStatistics) {
        setDownloadResultForRequest(
                request,
                BlockingDownloadResult.ResultType.SUCCESS,
                null,
                downloadStatistics);
    }

    /**
     * See {@link DownloadListener#onFailure(DownloadRequest, Exception, DownloadStatistics)}.
     */
    @Override
    public void onFailure(
            final DownloadRequest request,
            final Exception exception,
            final DownloadStatistics downloadStatistics) {
        setDownloadResultForRequest(
                request,
                BlockingDownloadResult.ResultType.FAILURE,
                exception,
                downloadStatistics);
    }

    /**
     * See {@link DownloadListener#onCancel(DownloadRequest)}.
     */
    @Override
    public void onCancel(final DownloadRequest request) {
        setDownloadResultForRequest(
                request,
                BlockingDownloadResult.ResultType.CANCELLED,
                null, null);
    }

    /**
     * Stores the result only if it belongs to the most recently submitted request.
     */
    private void setDownloadResultForRequest(
            final DownloadRequest request,
            final BlockingDownloadResult.ResultType resultType,
            final Exception exception,
            final DownloadStatistics downloadStatistics) {
        synchronized (mDownloadResultMonitor) {
            if (request == mDownloadRequest) {
                setDownloadResult(resultType, exception, downloadStatistics);
            }
        }
    }

    /**
     * Can be called from any thread; results that arrive after the first one for a request are
     * dropped until the next submit clears mDownloadResult.
     */
    public final void setDownloadResult(
            final BlockingDownloadResult.ResultType resultType,
            final Exception exception,
            final DownloadStatistics downloadStatistics) {
        synchronized (mDownloadResultMonitor) {
            // only the first result for a request is kept
            if (mDownloadResult == null) {
                mDownloadResult = new BlockingDownloadResult(
                        resultType,
                        downloadStatistics,
                        exception);
                // Wakes the thread blocked in submitRequestAndBlock.
                mDownloadResultMonitor.notifyAll();
            }
        }
    }

    /**
     * Submits the request and waits until a result is available for it.
     *
     * @return the result of the download
     */
    public BlockingDownloadResult submitRequestAndBlock(
            @Nonnull final DownloadRequest request,
            final boolean shouldEnsureRequestBlocksEnqueuingUntilSubmitted) {

        synchronized (mDownloadResultMonitor) {
            // Cleared before submitting so the wait loop cannot return the previous request's
            // result.
            mDownloadResult = null;

            // When cancelled, nothing is submitted and the result is CANCELLED at once; the nested
            // setDownloadResult call re-enters the monitor this thread already holds.
            if(mIsCancelled) {
                setDownloadResult(
                        BlockingDownloadResult.ResultType.CANCELLED,
                        null, null);
            } else {
                mDownloadRequest = request;
                mDownloadScheduler.submitDownloadRequest(
                        request,
                        shouldEnsureRequestBlocksEnqueuingUntilSubmitted);

                // The loop absorbs spurious wakeups; wait releases the monitor so callbacks on
                // other threads can store the result.
                while (mDownloadResult == null) {
                    try {
                        mDownloadResultMonitor.wait();
                    } catch (final InterruptedException e) {
                        DLog.warnf("Downloader was interrupted - probably shutting down");
                        // An interrupt ends the wait with a FAILURE result that carries the
                        // InterruptedException.
                        setDownloadResult(BlockingDownloadResult.ResultType.FAILURE, e, null);
                    }
                }
            }
            return mDownloadResult;
        }
    }

    /**
     * Progress is ignored; only completion, failure or cancel wakes the caller.
     */
    @Override
    public void onDownloadProgress(
            @Nonnull DownloadRequest downloadRequest,
            @Nonnull DownloadStatistics downloadStatistics,
            long totalContentLength
    ) { /* NO OP */ }
}
