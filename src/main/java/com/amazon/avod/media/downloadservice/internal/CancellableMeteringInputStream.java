package com.amazon.avod.media.downloadservice.internal;

import com.amazon.avod.media.downloadservice.DownloadListener;
import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.google.common.base.Preconditions;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * An {@link InputStream} wrapper class for monitoring the InputStream status while reading.
 * This can be used to report DownloadProgress while constantly updating the
 * {@link DownloadStatistics.DownloadStatisticsBuilder} and sharing it with clients.
 * Clients can also use it to cancel the underlying download at any point.
 * <p>
 * Note: The read methods are not synchronized.
 */
@NotThreadSafe
public class CancellableMeteringInputStream extends FilterInputStream {

    public final DownloadListener mDownloadListener;
    public final DownloadRequest mDownloadRequest;
    public final DownloadStatistics.DownloadStatisticsBuilder mDownloadStatisticsBuilder;
    public final long mInputStreamLength;
    public long mBytesProcessed = 0L;
    /**
     * Volatile because DownloadCallable.onCancel sets it from another thread. It is checked only
     * when a read starts, so a read already blocked in the wrapped stream is not interrupted.
     */
    public volatile boolean mIsCancelled = false;

    public CancellableMeteringInputStream(@Nonnull final DownloadListener downloadListener,
                                          @Nonnull final DownloadRequest downloadRequest,
                                          @Nonnull final DownloadStatistics.DownloadStatisticsBuilder
                                              downloadStatisticsBuilder,
                                          @Nonnull final InputStream inputStream,
                                          @Nonnegative final long inputStreamLength) {
        super(Preconditions.checkNotNull(inputStream, "inputStream"));
        mDownloadListener = Preconditions.checkNotNull(downloadListener, "downloadListener");
        mDownloadRequest = Preconditions.checkNotNull(downloadRequest, "downloadRequest");
        mDownloadStatisticsBuilder =
            Preconditions.checkNotNull(downloadStatisticsBuilder, "downloadStatisticsBuilder");
        // Not validated here. It is passed to the listener on every progress report as the
        // expected total.
        mInputStreamLength = inputStreamLength;
    }

    /**
     * Reports progress after every single byte, so each call costs a build() and a listener call.
     */
    @Override
    public int read() throws IOException {
        if (mIsCancelled) {
            throw new IOException("Calling read operation after the stream has been cancelled.");
        }
        final int byteRead = super.read();

        mBytesProcessed += 1;
        // The builder takes the count from this call, while mBytesProcessed keeps the running
        // total.
        mDownloadStatisticsBuilder.onBytesProcessed(1);
        // Report progress to client every time this inputstream reads data
        mDownloadListener.onDownloadProgress(mDownloadRequest, mDownloadStatisticsBuilder.build(),
                mInputStreamLength);
        return byteRead;
    }

    /**
     * FilterInputStream.read(byte[]) delegates to this method, so both array reads are metered.
     */
    @Override
    public int read(final byte[] bytes, final int off, final int len) throws IOException {
        if (mIsCancelled) {
            throw new IOException("Calling read operation after the stream has been cancelled.");
        }
        final int bytesRead = super.read(bytes, off, len);

        // End of stream returns without counting anything or reporting progress.
        if (bytesRead == -1) {
            return -1;
        }
        // For example, reads of 4096 and then 100 bytes leave mBytesProcessed at 4196. The builder
        // gets 4096 and then 100.
        mBytesProcessed += bytesRead;
        mDownloadStatisticsBuilder.onBytesProcessed(bytesRead);
        // Report progress to client every time this inputstream reads data
        mDownloadListener.onDownloadProgress(mDownloadRequest, mDownloadStatisticsBuilder.build(),
            mInputStreamLength);
        return bytesRead;
    }
}
