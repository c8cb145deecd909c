/*
 * Default sampling settings for bandwidth tracking, read through one shared lazily created
 * instance: window size, sampling interval, whether all device traffic is counted, and the minimum
 * rate a sample must exceed to be kept.
 */
package com.amazon.avod.throughput;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.MediaConfigBase;

/**
 * Provides configuration flags for bandwidth stats computation.
 */
public class BandwidthStatsConfig extends MediaConfigBase {
    public final ConfigurationValue<Integer> mNumberOfSamples =
        newIntConfigValue("playback_BandwidthStatsNumberOfSamples", 20);
    /**
     * Interval in milliseconds; at the 100 ms default, 2500 bytes received in one step gives 25000
     * Bps, which does not exceed the default threshold and is dropped.
     */
    public final ConfigurationValue<Integer> mTimeStepToCollectSampleMills =
            newIntConfigValue("playback_BandwidthStatsTimeStepToCollectSampleMillis", 100);
    public final ConfigurationValue<Boolean> mMonitorAllApplicationsThroughput =
            newBooleanConfigValue("playback_BandwidthStatsMonitorAllApplicationThroughput", false);
    public final ConfigurationValue<Integer> mSampleBottomThresholdBps =
            newIntConfigValue("playback_BandwidthStatsMonitorSampleBottomThresholdBps", 25000);

    public int getNumberOfSamples() {
        return mNumberOfSamples.getValue();
    }

    public int getTimeStepToCollectSampleMills() {
        return mTimeStepToCollectSampleMills.getValue();
    }
    
    public int getSampleBottomThresholdBps() {
        return mSampleBottomThresholdBps.getValue();
    }

    /**
     * {@link BandwidthStatsConfig} is a singleton; this is the lazy initialised instance.
     */
    public static class SingletonHolder {
        /**
         * Built on first access to INSTANCE, through JVM class initialization.
         */
        public static final BandwidthStatsConfig INSTANCE = new BandwidthStatsConfig();

        private SingletonHolder() {}
    }
}
