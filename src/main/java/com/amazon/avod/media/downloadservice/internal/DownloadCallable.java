package com.amazon.avod.media.downloadservice.internal;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.framework.executors.TimeoutTask;
import com.amazon.avod.media.framework.memory.GrowableBuffer;
import com.amazon.avod.media.framework.resources.SurgingBufferPool;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Preconditions;
import com.google.common.base.Ticker;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

/**
 * The abstract {@link TimeoutTask.TimeoutCallable} implementation for the downloading of a
 * {@link DownloadRequest}.
 */
public abstract class DownloadCallable implements TimeoutTask.TimeoutCallable<Void> {
    public static final int GZIP_INPUT_STREAM_BUFFER_SIZE_BYTES = (int) DataUnit.MEGABYTES.toBytes(2.00f);

    /**
     * Volatile because onCancel may run on a different thread from the download.
     */
    public volatile boolean mIsCancelled = false;
    public final NetworkConnectionManager mNetworkConnectionManager;
    public final DownloadCompletedListener mCompletedListener;
    public final DownloadRequest mDownloadRequest;
    public final DownloadStatistics.DownloadStatisticsBuilder mStatisticsBuilder;
    public final Ticker mTicker;
    public final SurgingBufferPool mSurgingBufferPool;
    public final boolean mSocketTaggingEnabled;
    public final boolean mShouldUseThrottledMeteringInputStream;
    public final boolean mFailOnContentLengthMismatch;
    public final boolean mShouldPingServerAfterDownloadFailure;
    public final String mPingUrl;
    public final TimeSpan mThrottledMeteringInputStreamTimeThreshold;
    /**
     * Volatile and read once into a local in onCancel. This lets cancellation reach whichever
     * stream is current when it fires.
     */
    public volatile CancellableMeteringInputStream mCancellableStream = null;
    public final boolean mIsHttpResponseCacheEnabled;
    public final TimeSpan mHttpResponseCacheMaxAge;
    /**
     * Guards the completion listener so it fires at most once, even if onCancel and postRun both
     * reach notifyDownloadComplete.
     */
    public AtomicBoolean mIsDownloadCompletedListenerCalled = new AtomicBoolean(false);
    public final boolean mAreRequestTimeoutsStrictlyEnforced;

    /**
     * Create a new DownloadCallable instance.
     *
     * @param networkConnectionManager The connection manager that the system should use to access
     *                                 WIFI APIs and determine connectivity information.
     * @param downloadCompletedListener An interface that gets notified
     *                                  after a download finishes.
     * @param downloadRequest The request containing all the information necessary to download.
     * @param statisticsBuilder The builder for download statistics that we should report.
     * @param ticker The ticker for use in measuring ElapsedTime.
     * @param surgingBufferPool The surging pool to use for writing data.
     * @param isSocketTaggingEnabled Boolean flag to verify if SocketTagging should be attempted
     *                               for the request.
     * @param shouldUseThrottledMeteringInputStream Boolean flag to verify if
     *                      ThrottledMeteringInputStream should be used instead of
     *                      CancellableMeteringInputStream for reading data from Download stream
     * @param throttledMeteringInputStreamTimeThreshold Threshold which can be used while throttling
     *                                                  DownloadProgress reports
     * @param failOnContentLengthMismatch Whether a mismatch between the expected content length
     *                                    and the downloaded length should be treated as a failure.
     * @param shouldPingServerAfterDownloadFailure Whether a URL should be pinged when the
     *                                             actual download fails.
     * @param pingUrl The URL to ping in case shouldPingServerAfterDownloadFailure is enabled.
     * @param isHttpResponseCacheEnabled Boolean flag to verify if the HTTP response cache
     *                                   should be used.
     * @param httpResponseCacheMaxAge Max allowed age associated with the
     *                                {@code HttpResponseCache}.
     * @param areRequestTimeoutsStrictlyEnforced This flag enforces timeouts strictly on
     *                                           downloads.
     */
    public DownloadCallable(@Nonnull final NetworkConnectionManager networkConnectionManager,
                               @Nonnull final DownloadCompletedListener downloadCompletedListener,
                               @Nonnull final DownloadRequest downloadRequest,
                               @Nonnull final DownloadStatistics.DownloadStatisticsBuilder statisticsBuilder,
                               @Nonnull final Ticker ticker,
                               @Nonnull final SurgingBufferPool surgingBufferPool,
                               final boolean isSocketTaggingEnabled,
                               final boolean shouldUseThrottledMeteringInputStream,
                               @Nonnull final TimeSpan throttledMeteringInputStreamTimeThreshold,
                               final boolean failOnContentLengthMismatch,
                               final boolean shouldPingServerAfterDownloadFailure,
                               @Nonnull final String pingUrl,
                               final boolean isHttpResponseCacheEnabled,
                               @Nonnull final TimeSpan httpResponseCacheMaxAge,
                               final boolean areRequestTimeoutsStrictlyEnforced) {
        mNetworkConnectionManager =
                Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        mCompletedListener = Preconditions.checkNotNull(downloadCompletedListener, "listener");
        mDownloadRequest = Preconditions.checkNotNull(downloadRequest, "request");
        mStatisticsBuilder = Preconditions.checkNotNull(statisticsBuilder, "statisticsBuilder");
        mTicker = Preconditions.checkNotNull(ticker, "ticker");
        mSurgingBufferPool = Preconditions.checkNotNull(surgingBufferPool, "surgingBufferPool");
        mSocketTaggingEnabled = isSocketTaggingEnabled;
        mShouldUseThrottledMeteringInputStream = shouldUseThrottledMeteringInputStream;
        mThrottledMeteringInputStreamTimeThreshold =
                Preconditions.checkNotNull(throttledMeteringInputStreamTimeThreshold,
                "throttledMeteringInputStreamTimeThreshold");
        mFailOnContentLengthMismatch = failOnContentLengthMismatch;
        mShouldPingServerAfterDownloadFailure = shouldPingServerAfterDownloadFailure;
        mPingUrl = Preconditions.checkNotNull(pingUrl, "pingUrl");
        mIsHttpResponseCacheEnabled = isHttpResponseCacheEnabled;
        mHttpResponseCacheMaxAge = Preconditions.checkNotNull(httpResponseCacheMaxAge,
            "httpResponseCacheMaxAge");
        mAreRequestTimeoutsStrictlyEnforced = areRequestTimeoutsStrictlyEnforced;
    }

    @Override
    public long getTimeoutInNanos() {
        return mDownloadRequest.getTimeoutInNanos();
    }

    public final void notifyDownloadComplete() {
        // Only the first caller wins the compare-and-set. Later calls do nothing, and the
        // statistics are built at that first call.
        if (mIsDownloadCompletedListenerCalled.compareAndSet(false, true)) {
            mCompletedListener.onDownloadComplete(mDownloadRequest, mStatisticsBuilder.build());
        }
    }

    @Override
    public void onCancel() {
        // A local copy makes the null check and the write use the same reference if the field
        // changes in between.
        final CancellableMeteringInputStream cancellableStream = mCancellableStream;
        if (cancellableStream != null) {
            // Flag the stream first, so its next read throws an IOException.
            cancellableStream.mIsCancelled = true;
        }
        mIsCancelled = true;
        // With strict timeouts the listener is told at cancel time. The later postRun call then
        // does nothing.
        if(mAreRequestTimeoutsStrictlyEnforced) {
            // Notify that downloadCompleted is called.
            notifyDownloadComplete();
        }
    }

    @Override
    public void postRun() {
        // Does nothing if onCancel has already notified under strict timeouts.
        notifyDownloadComplete();
    }

    /**
     * Reads the entire contents of the cancellable stream into a {@link GrowableBuffer}.
     *
     * @param responseBuffer the buffer to output content to
     *
     * @return the number of bytes read
     *
     * @throws IOException if there is a problem reading the underlying stream e.g., canceled.
     */
    public int readFully(@Nonnull final GrowableBuffer responseBuffer) throws IOException {
        // mCancellableStream must be set before this is called, since it is dereferenced without a
        // null check.
        int totalBytesRead = 0;

        byte[] buffer = responseBuffer.mBuffer;
        int bytesRead = 0;
        while (bytesRead != -1) {
            // The previous read's count is added at the top of the loop. The first pass adds 0,
            // and the final -1 is never added.
            totalBytesRead += bytesRead;
            // For example, with an 8-byte array, reads of 5 and 3 bytes give a total of 8 and
            // trigger growth. The array is fetched again because ensureCapacity may replace
            // mBuffer.
            if (totalBytesRead >= buffer.length) {
                responseBuffer.ensureCapacity(responseBuffer.getSize() * 2);
                buffer = responseBuffer.mBuffer;
            }

            // Checked before every read so a cancel stops the loop with its own message.
            if (mCancellableStream.mIsCancelled) {
                throw new IOException("Cancelled while reading from stream!");
            }

            // Reads fill only the space left after the bytes already stored.
            bytesRead = mCancellableStream.read(buffer, totalBytesRead, buffer.length - totalBytesRead);
        }

        return totalBytesRead;
    }
}
