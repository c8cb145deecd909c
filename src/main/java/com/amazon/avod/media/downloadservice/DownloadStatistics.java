package com.amazon.avod.media.downloadservice;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * A class describing the statistics of a download.
 */
public class DownloadStatistics {

    @Nonnull public final String mURL;
    public final long mLatencyInNanoseconds;
    public final long mProcessedTimeInNanoseconds;
    public final long mTotalTimeInNanoseconds;
    public final long mBytesProcessed;
    public final long mBandwidthBps;
    public final long mThroughputBps;
    @Nonnull public final Map<String, List<String>> mUnformattedHeaders;

    /**
     * Private constructor. See {@link DownloadStatisticsBuilder}.
     */
    private DownloadStatistics(
                @Nonnull DownloadStatisticsBuilder downloadStatisticsBuilder) {
        this.mLatencyInNanoseconds = downloadStatisticsBuilder.mLatencyInNanoseconds;
        this.mProcessedTimeInNanoseconds = downloadStatisticsBuilder.mProcessedTimeInNanoseconds;
        // Total time includes header latency, for example 200 ms latency plus 800 ms processing
        // gives 1000 ms.
        this.mTotalTimeInNanoseconds = this.mLatencyInNanoseconds + this.mProcessedTimeInNanoseconds;
        this.mBytesProcessed = downloadStatisticsBuilder.mBytesProcessed;
        // Bandwidth leaves latency out and throughput includes it, so with non-negative latency
        // bandwidth is never below throughput for the same bytes.
        this.mBandwidthBps = getBitRateSeconds(this.mBytesProcessed, this.mProcessedTimeInNanoseconds);
        this.mThroughputBps = getBitRateSeconds(this.mBytesProcessed, this.mTotalTimeInNanoseconds);
        this.mUnformattedHeaders = downloadStatisticsBuilder.mUnformattedHeaders;
        this.mURL = downloadStatisticsBuilder.mURL;
    }

    public long getLatencyInNanoseconds() {
        return mLatencyInNanoseconds;
    }

    public long getTotalTimeInNanoseconds() {
        return mTotalTimeInNanoseconds;
    }

    public long getBytesProcessed() {
        return mBytesProcessed;
    }

    @Nonnull
    public Map<String, List<String>> getUnformattedHeaders() {
        return mUnformattedHeaders;
    }

    /**
     * Calculate the bit rate as an integer bits per second. Note the accuracy of this metric
     * depends on the sample period; milliseconds are the smallest unit used.
     *
     * @param bytes The count of bytes received over the sample period.
     * @param timeInNanoseconds The sample period in nanoseconds.
     * @return The bit rate as an integer bits per second.
     */
    public static int getBitRateSeconds(final long bytes, final long timeInNanoseconds) {
        final long bits = bytes * 8;
        final long millisAccuracy = 1000;
        // Truncates to whole milliseconds and clamps at 1 so a zero or sub-millisecond period does
        // not divide by zero: 400,000 ns counts as 1 ms.
        final long milliseconds = Math.max(TimeUnit.NANOSECONDS.toMillis(timeInNanoseconds), 1);
        // Example: 1,000,000 bytes over 2,000,000,000 ns is 8,000,000 bits × 1000 / 2000 ms, or
        // 4,000,000 bps.
        return (int) Math.min(bits * millisAccuracy / milliseconds, Integer.MAX_VALUE);
    }

    /**
     * A builder class to handle the aggregation of download statistics.
     */
    public static class DownloadStatisticsBuilder {
        public long mLatencyInNanoseconds;
        public long mProcessedTimeInNanoseconds;
        public long mBytesProcessed;
        public Map<String, List<String>> mUnformattedHeaders;
        public String mURL;

        /**
         * Called when new bytes are processed. The number of bytes processed is accumulated.
         *
         * @param bytesProcessed The number of bytes processed
         * @return this instance
         */
        public DownloadStatisticsBuilder onBytesProcessed(final long bytesProcessed) {
            // Adds to the running total, which starts at 0.
            this.mBytesProcessed += bytesProcessed;
            return this;
        }

        /**
         * Constructs a {@link DownloadStatistics}.
         * @return the completed statistics
         */
        public DownloadStatistics build() {
            // Derived rates are computed from the builder's totals at this moment; later builder
            // calls do not change an instance already built.
            return new DownloadStatistics(this);
        }

        /**
         * Called when download headers are received.
         * @param latencyInNanos The time, in nanoseconds, taken to get the headers
         * @param unformattedHeaders The headers received in the response
         * @param url The download URL
         * @return this instance
         */
        public DownloadStatisticsBuilder onHeadersReceived(
                final long latencyInNanos,
                final Map<String, List<String>> unformattedHeaders,
                final String url) {
            // Each call replaces the earlier values, so only the latest headers, latency and URL
            // are kept.
            this.mLatencyInNanoseconds = latencyInNanos;
            this.mUnformattedHeaders = unformattedHeaders;
            this.mURL = url;
            return this;
        }
    }
}
