/*
 * Turns completed-download measurements into rolling bandwidth and latency averages and
 * download-time estimates. updateBandwidthStatistics feeds positive samples into two aggregators
 * of the same window size and rebuilds the published BandwidthStatistics snapshot.
 * estimateDownloadTimeInNanos reads both averages to predict how long a request of a given byte
 * size takes. DownloadServiceQueue reads the public buffer-length fields and that estimate to
 * decide which queued request may start.
 */
package com.amazon.avod.media.downloadservice.internal;

import com.amazon.avod.media.downloadservice.BandwidthStatistics;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.framework.util.IntRollingStatisticsAggregator;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;

import java.util.concurrent.TimeUnit;

/**
 * Keeps track of various statistics tracked by the download service.
 */
public class DownloadServiceStatisticsTracker {
    /**
     * Marks the max primary buffer length as unknown; DownloadServiceQueue then uses its VOD
     * threshold instead of the live fill ratio.
     */
    static final long NO_DURATION = -1;
    public final IntRollingStatisticsAggregator mBandwidthSampleAggregator;
    public final IntRollingStatisticsAggregator mLatencySampleAggregator;
    public long mCurrentPrimaryContentBufferLengthInNanoseconds;
    /**
     * Starts unknown, so restricted dequeues use the VOD threshold until a max length is assigned.
     */
    public long mMaxPrimaryContentBufferLengthInNanoseconds = NO_DURATION;
    public BandwidthStatistics mCurrentBandwidthStatistics;

    public DownloadServiceStatisticsTracker(final int rollingWindowSize) {
        mBandwidthSampleAggregator = new IntRollingStatisticsAggregator(rollingWindowSize);
        mLatencySampleAggregator = new IntRollingStatisticsAggregator(rollingWindowSize);
        mCurrentPrimaryContentBufferLengthInNanoseconds = 0L;
        mCurrentBandwidthStatistics = new BandwidthStatistics(0, 0, 0);
    }

    /**
     * Update the current bandwidth statistics.
     *
     * @param downloadStatistics statistics of a completed download.
     */
    public void updateBandwidthStatistics(final DownloadStatistics downloadStatistics) {
        // Record Download Latency
        final int latencyInMilliSeconds = (int) TimeUnit.NANOSECONDS.toMillis(downloadStatistics.mLatencyInNanoseconds);
        // Non-positive samples, such as a sub-millisecond latency truncated to 0, are logged and
        // skipped so they never lower the averages.
        if (latencyInMilliSeconds > 0) {
            mLatencySampleAggregator.addSample(latencyInMilliSeconds);
        } else {
            DLog.warnf("Non-positive latency reading! Latency duration: %d ms", latencyInMilliSeconds);
        }
        // Record Download Bandwidth
        final int bandwidthInBitsPerSecond = (int) downloadStatistics.mBandwidthBps;
        if (bandwidthInBitsPerSecond > 0) {
            mBandwidthSampleAggregator.addSample(bandwidthInBitsPerSecond);
        } else {
            DLog.warnf("Non-positive bandwidth reading! Bitrate value: %d", bandwidthInBitsPerSecond);
        }

        // The snapshot is rebuilt on every call, even when both samples were skipped.
        mCurrentBandwidthStatistics = new BandwidthStatistics(mBandwidthSampleAggregator.getAverage(),
                mBandwidthSampleAggregator.getMinimum(),
                mBandwidthSampleAggregator.getSampleCount());
    }

    public int getBandwidthAggregatorSampleCount() {
        return mBandwidthSampleAggregator.getSampleCount();
    }


    /**
     * Estimates the time (in nanoseconds) it would take to download the requested content.
     * @param sizeInBytes size of content which needs to be downloaded.
     * @return long time in nanoseconds .
     */
    public long estimateDownloadTimeInNanos(final int sizeInBytes) {
        final double bandwidth = mBandwidthSampleAggregator.getAverage();
        // With no positive average, for example before any sample, Long.MAX_VALUE makes
        // highestPriorityDownloadableRequest reject every request.
        if (bandwidth <= 0.0) {
            return Long.MAX_VALUE;
        }

        // Bits divided by bits per second gives seconds: 500,000 bytes is 4,000,000 bits, which at
        // 2,000,000 bps is 2.0 s, or 2000 ms.
        final double bandwidthInKiloBits = DataUnit.BYTES.toBits(sizeInBytes) / bandwidth;
        final long estimatedCdnVideoTimeXferTimeInMillis = (long)(bandwidthInKiloBits * TimeUnit.SECONDS.toMillis(1));
        // The average latency in milliseconds is added before conversion, so 2000 ms plus 100 ms
        // yields 2,100,000,000 ns.
        final long estimatedCdnVideoXferTimeInNanos = TimeUnit.MILLISECONDS.toNanos(
                estimatedCdnVideoTimeXferTimeInMillis + (long)(mLatencySampleAggregator.getAverage()));
        return estimatedCdnVideoXferTimeInNanos;
    }

}
