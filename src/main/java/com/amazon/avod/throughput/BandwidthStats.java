package com.amazon.avod.throughput;

import android.net.TrafficStats;

import com.amazon.avod.media.framework.util.IntRollingStatisticsAggregator;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.google.common.base.Preconditions;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * It's responsible of gathering and calculating average and standard deviation on the experienced bandwidth.
 * It stores the bandwidth as bytes per second.
 */
public class BandwidthStats {
    public final Object mMutex = new Object();
    public final TrafficSampleCollector mTrafficSampleCollector;
    public final IntRollingStatisticsAggregator mBandwidthBpsAggregator;
    public final IntRollingStatisticsAggregator mPredictionErrorAggregator;
    public final int mTimeStepToCollectSampleMillis;

    public ScheduledExecutorService mScheduledExecutor;

    /**
     * Creates a new instance of this class from configuration.
     */
    public static BandwidthStats newInstance(final int appUid) {
        final BandwidthStatsConfig config = BandwidthStatsConfig.SingletonHolder.INSTANCE;
        final int numberOfSamples = config.getNumberOfSamples();
        final IntRollingStatisticsAggregator aggregator = new IntRollingStatisticsAggregator(numberOfSamples);
        final IntRollingStatisticsAggregator predictionErrorAggregator = new IntRollingStatisticsAggregator(numberOfSamples);
        final int timeStepToCollectSampleMills = config.getTimeStepToCollectSampleMills();
        final int sampleTopBottomThresholdBps = config.getSampleBottomThresholdBps();
        // Monitoring all applications passes TrafficStats.UNSUPPORTED as the uid, which the
        // collector takes as the signal to read device-wide totals.
        final TrafficSampleCollector trafficSampleCollector =
                config.mMonitorAllApplicationsThroughput.getValue().booleanValue() ?
                new TrafficSampleCollector(TrafficStats.UNSUPPORTED, aggregator, predictionErrorAggregator, timeStepToCollectSampleMills, sampleTopBottomThresholdBps)
                : new TrafficSampleCollector(appUid, aggregator, predictionErrorAggregator, timeStepToCollectSampleMills, sampleTopBottomThresholdBps);
        return new BandwidthStats(trafficSampleCollector, aggregator, timeStepToCollectSampleMills, predictionErrorAggregator);
    }

    /**
     * @return True in case bandwidth stats is supported in current device. False otherwise.
     */
    public static boolean isSupported() {
        // TrafficStats reports UNSUPPORTED when the device does not keep these counters.
        return TrafficStats.getTotalRxBytes() != TrafficStats.UNSUPPORTED;
    }

    /**
     * Returns the average bandwidth experienced by the device in bytes per second.
     */
    public int getAvgBandwidthBps() {
        // mMutex guards only the executor field; statistics are read straight from the aggregator.
        return mBandwidthBpsAggregator.getAverage();
    }

    /**
     * Returns the bandwidth standard deviation experienced by the device in bytes per second.
     */
    public int getStdBandwidthBps() {
        return mBandwidthBpsAggregator.getStandardDeviation();
    }
    
    public int getAvgBandwidthPredictionErrorBps() {
    	 return mPredictionErrorAggregator.getAverage();
    }

    /**
     * Creates a new {@link BandwidthStats} from the provided {@link IntRollingStatisticsAggregator} aggregator.
     */
    public BandwidthStats(final TrafficSampleCollector trafficSampleCollector,
                          final IntRollingStatisticsAggregator bandwidthBpsAggregator,
                          final int timeStepToCollectSampleMillis,
                          final IntRollingStatisticsAggregator predictionErrorAggregator) {
        mTrafficSampleCollector = Preconditions.checkNotNull(trafficSampleCollector, "trafficSampleCollector");
        mBandwidthBpsAggregator = Preconditions.checkNotNull(bandwidthBpsAggregator, "bandwidthBpsAggregator");
        mPredictionErrorAggregator = Preconditions.checkNotNull(predictionErrorAggregator, "predictionErrorAggregator");
        mTimeStepToCollectSampleMillis = timeStepToCollectSampleMillis;
    }

    /**
     * Starts collecting the bandwidth information from the device.
     * @throws IllegalStateException if the method was already called and stop() wasn't before.
     */
    public void start() {
        synchronized (mMutex) {
            // Checked under the mutex, so two concurrent start() calls cannot both create an
            // executor.
            Preconditions.checkState(mScheduledExecutor == null, "Cannot start twice");
            final ScheduledExecutorBuilder builder = ScheduledExecutorBuilder.newBuilderFor(this, "BWStatsScheduler");
            // The collector keeps unsynchronized state between runs; a single thread keeps every
            // run on the same thread, and fixed-rate runs of one task never overlap.
            builder.withFixedThreadPoolSize(1);
            builder.withProfilerTraceLevel(Profiler.TraceLevel.DEBUG);
            mScheduledExecutor = builder.build();
            // No initial delay: the first run only records a baseline. The period must be
            // positive; with the default 100 ms the collector runs ten times a second.
            mScheduledExecutor.scheduleAtFixedRate(mTrafficSampleCollector, 0, mTimeStepToCollectSampleMillis, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Stops the bandwidth stats collection. It is allowed to call it multiple times, in which case only the first one has effect.
     */
    public void stop() {
        synchronized (mMutex) {
            if (mScheduledExecutor != null) {
                mScheduledExecutor.shutdownNow();
                // Clearing the field lets start() be called again and makes further stop() calls
                // no-ops.
                mScheduledExecutor = null;
            }
        }
    }
}
