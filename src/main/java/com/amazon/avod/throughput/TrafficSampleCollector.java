package com.amazon.avod.throughput;

import android.net.TrafficStats;

import com.amazon.avod.media.framework.util.IntRollingStatisticsAggregator;
import com.google.common.base.Preconditions;

/**
 * This class collects and stores the traffic samples when run. It stores the bytes received successfully. It can be constructed with the application uid to use.
 * When the uid is (-1) the computation will take into account the overall system, otherwise if the uid is set it will look
 * for the traffic of the specified application.
 */
public class TrafficSampleCollector implements Runnable {

    public final int mAppUid;
    public final IntRollingStatisticsAggregator mBandwidthBpsAggregator;
    public final IntRollingStatisticsAggregator mPredictionErrorBpsAggregator;
    public final int mTimeStepMillis;
    public final int mSampleBottomThresholdBps;

    public long mLastTotalRxBytes;

    public TrafficSampleCollector(final int appUid,
                                  final IntRollingStatisticsAggregator bandwidthBpsAggregator,
                                  final IntRollingStatisticsAggregator predictionErrorBpsAggregator,
                                  final int timeStepMillis,
                                  final int sampleBottomThresholdBps) {
        Preconditions.checkNotNull(bandwidthBpsAggregator, "bandwidthBpsAggregator");
        Preconditions.checkNotNull(bandwidthBpsAggregator, "predictionErrorBpsAggregator");
        mAppUid = appUid;
        mBandwidthBpsAggregator = bandwidthBpsAggregator;
        mPredictionErrorBpsAggregator = predictionErrorBpsAggregator;
        mTimeStepMillis = timeStepMillis;
        mSampleBottomThresholdBps = sampleBottomThresholdBps;
    }

    @Override
    public void run() {
        final long currentTotalRxBytes =
            (mAppUid == TrafficStats.UNSUPPORTED) ? TrafficStats.getTotalRxBytes() : TrafficStats.getUidRxBytes(mAppUid);
        // A zero baseline means nothing has been recorded yet, so the first run only stores a
        // baseline.
        if (mLastTotalRxBytes > 0) {
            // Bytes received over one time step, scaled to bytes per second
            final int currentSampleBandwidthBps = (int) ((currentTotalRxBytes - mLastTotalRxBytes) * 1000 / mTimeStepMillis);
            // Samples at or below the threshold update neither aggregator, but the baseline below
            // still advances.
            if (currentSampleBandwidthBps > mSampleBottomThresholdBps) {
                // The error is the average before this sample minus the sample: an average of
                // 60000 against 50000 records +10000.
                mPredictionErrorBpsAggregator.addSample(mBandwidthBpsAggregator.getAverage() - currentSampleBandwidthBps);
                mBandwidthBpsAggregator.addSample(currentSampleBandwidthBps);
            }
        }
        mLastTotalRxBytes = currentTotalRxBytes;
    }
}
