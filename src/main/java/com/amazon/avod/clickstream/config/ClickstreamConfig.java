package com.amazon.avod.clickstream.config;

import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;

import com.amazon.avod.util.DataUnit;

import java.util.concurrent.TimeUnit;

/**
 * Configuration for Clickstream.
 */
public class ClickstreamConfig extends ServerConfigBase {

    /**
     * Values registered here without a field are still defined under their keys, but this class
     * offers no getter for them.
     */
    public ClickstreamConfig() {
        // Do we need clickstream events to be sent when the device is online?
        newBooleanConfigValue("clickstream_isEnabled", true);
        // Do we need clickstream events to be saved when device is offline?
        newBooleanConfigValue("clickstream_isEnabledOffline", false);
        // Should we flush when the activity becomes inactive
        newBooleanConfigValue("clickstream_shouldFlushOnInactive", true);

        // The default is 2 megabytes converted to kilobytes.
        mMaxBatchDataSizeKb = newFloatConfigValue("clickstream_maxBatchDataSizeKb", DataUnit.MEGABYTES.toKiloBytes(2));
        mMaxBatchChildCount = newIntConfigValue("clickstream_maxBatchSize", 50);
        // Batch age and event expiry are in minutes. ClickstreamBatchedEventConfig converts them
        // to milliseconds.
        mMaxBatchAgeMinutes = newLongConfigValue("clickstream_maxBatchAgeMinutes", 5);

        // The default is 24 hours, which is 1440 minutes.
        mEventExpiryAgeMinutes = newLongConfigValue("clickstream_eventExpiryAgeMinutes", TimeUnit.HOURS.toMinutes(24));

        mMaxRetries = newIntConfigValue("clickstream_maxRetries", 2);

        // Maximum age of a back button event, in milliseconds
        newLongConfigValue("clickstream_backButtonMaxAgeMillis", 400);

        // Percentage of the screen used as the mid-screen impression zone
        mIMDbMidScreenImpressionZonePercentage = newIntConfigValue("clickstream_imdbMidScreenImpressionZonePercentage", 0);
    }

    /**
     * The default is 0 percent.
     */
    public int getIMDbMidScreenImpressionZonePercentage() {
        return mIMDbMidScreenImpressionZonePercentage.getValue();
    }

    public float getMaxBatchDataSizeKb() {
        return mMaxBatchDataSizeKb.getValue();
    }

    public int getMaxBatchSize() {
        return mMaxBatchChildCount.getValue();
    }

    public int getMaxRetries() {
        return mMaxRetries.getValue();
    }

    public final ConfigurationValue<Float> mMaxBatchDataSizeKb;

    public final ConfigurationValue<Integer> mMaxBatchChildCount;

    public final ConfigurationValue<Long> mMaxBatchAgeMinutes;

    public final ConfigurationValue<Long> mEventExpiryAgeMinutes;

    public final ConfigurationValue<Integer> mMaxRetries;

    public final ConfigurationValue<Integer> mIMDbMidScreenImpressionZonePercentage;

    public static class SingletonHolder {
        /**
         * Built once, on first access to the holder class, through JVM class initialization.
         */
        public static final ClickstreamConfig INSTANCE = new ClickstreamConfig();
    }
}
