package com.amazon.avod.media.downloadservice.internal;

import com.amazon.avod.media.downloadservice.DownloadListener;
import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.threading.Tickers;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * A subclass of CancellableMeteringInputStream that throttles the download progress frequency,
 * allowing only notification when the download passes a certain amount of time
 * in the underlying stream. This can be used to avoid flooding the download progress with too many
 * invocations.
 * <p>
 * Note: The read method is not synchronized.
 */
@NotThreadSafe
public class CancellableThrottledMeteringInputStream extends CancellableMeteringInputStream {

    /**
     * A separate reference lets read() below call the wrapped stream directly, so the parent's
     * per-call metering is skipped. Calling super.read would count the bytes a second time.
     */
    public final InputStream mInputStream;
    /**
     * Warning - This field assumes there won't be more than one concurrent invocation of 'read'
     * method in the same instance at the same time.
     */
    public long mTemporaryBytesProcessed = 0;

    public final Stopwatch mStopwatch;
    public final long mTimeThresholdMillis;


    public CancellableThrottledMeteringInputStream(
                    @Nonnull final DownloadListener downloadListener,
                    @Nonnull final DownloadRequest downloadRequest,
                    @Nonnull final DownloadStatistics.DownloadStatisticsBuilder
                        downloadStatisticsBuilder,
                    @Nonnull final InputStream inputStream,
                    @Nonnegative final long inputStreamLength,
                    @Nonnegative final long timeThresholdMillis) {
        super(downloadListener, downloadRequest, downloadStatisticsBuilder, inputStream,
              inputStreamLength);
        this.mInputStream = Preconditions.checkNotNull(inputStream, "inputStream");
        // Stricter than the parent, which accepts a length of zero.
        Preconditions.checkArgument(inputStreamLength > 0, "inputStreamLength");

        Preconditions.checkArgument(timeThresholdMillis > 0, "timeThresholdMillis");
        mTimeThresholdMillis = timeThresholdMillis;

        // Created stopped, so the first read always reports and then starts the clock.
        mStopwatch = Stopwatch.createUnstarted(Tickers.ANDROID_TICKER);
    }

    /**
     * Only this array read is throttled. The single-byte read() is inherited and still reports
     * after every byte.
     */
    @Override
    public int read(@Nonnull final byte[] byteBuffer, @Nonnegative final int off,
                    @Nonnegative final int len) throws IOException {
        if (mIsCancelled) {
            throw new IOException("Calling read operation after the stream has been cancelled.");
        }

        // Bytes build up in mTemporaryBytesProcessed until the next report hands them to the
        // builder.
        final int bytesRead = mInputStream.read(byteBuffer, off, len);
        if (bytesRead != -1) {
            mBytesProcessed += bytesRead;
            mTemporaryBytesProcessed += bytesRead;
        }

        // This branch runs only on the first read after construction.
        if (!mStopwatch.isRunning()) {
            mDownloadStatisticsBuilder.onBytesProcessed(mTemporaryBytesProcessed);
            mDownloadListener.onDownloadProgress(mDownloadRequest, mDownloadStatisticsBuilder
                .build(), mInputStreamLength);
            mTemporaryBytesProcessed = 0;
            mStopwatch.start();
        } else if (mStopwatch.elapsed(TimeUnit.MILLISECONDS) > mTimeThresholdMillis
            || bytesRead == -1 || mInputStreamLength == mBytesProcessed) {
            // A report is sent once more than the threshold has passed, at end of stream, or when
            // the total reaches the declared length. For example, with a 500 ms threshold and a
            // read every 100 ms, the 6th read reports at 600 ms, because 500 is not strictly
            // greater than the threshold.
            mDownloadStatisticsBuilder.onBytesProcessed(mTemporaryBytesProcessed);
            mDownloadListener.onDownloadProgress(mDownloadRequest, mDownloadStatisticsBuilder
                .build(), mInputStreamLength);
            mTemporaryBytesProcessed = 0;
            // Reset and then start, so the next interval is measured from this report.
            mStopwatch.reset();
            mStopwatch.start();
        }
        return bytesRead;
    }
}
