package com.amazon.avod.qos.internal;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.events.EventPriority;
import com.amazon.avod.events.EventType;
import com.amazon.avod.events.PlayerEventType;
import com.amazon.avod.events.batch.BatchedEventConfig;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.util.DataUnit;

import java.util.concurrent.TimeUnit;

/**
 * Config to control how batched QOS events are uploaded.
 */
public class QOSEventConfig extends MediaConfigBase implements BatchedEventConfig {

    /**
     * This is the only instance, because the constructor is private.
     */
    public static final QOSEventConfig INSTANCE = new QOSEventConfig();

    // Default to 2MB per call
    public final ConfigurationValue<Float> mMaxBatchDataSizeKb =
            newFloatConfigValue("qos_maximumBatchDataSizeKb", DataUnit.MEGABYTES.toKiloBytes(2.0F));

    // Where the QoS events are POSTed; the path comes with it.
    public final ConfigurationValue<String> mEndpointUrl =
            newStringConfigValue("qos_endpointUrl", "https://qos.service.example/events");

    // Limits the number of children events prior to uploading them.
    public final ConfigurationValue<Integer> mMaxBatchChildCount =
            newIntConfigValue("qos_maximumBatchUploadSize", 30);

    /**
     * Assigned in the constructor, which runs after the two field initializers above.
     */
    public final ConfigurationValue<Integer> mMaximumPolicyRetries;
    public final ConfigurationValue<Long> mMaxBatchAgeMillis;

    private QOSEventConfig() {
        // Registers the maximum age (in ms) of a batch.
        mMaxBatchAgeMillis = newLongConfigValue("qos_maximumBatchAgeMillis", TimeUnit.HOURS.toMillis(1));
        mMaximumPolicyRetries = newIntConfigValue("qos_maximumBatchUploadRetries", 3);
        newBooleanConfigValue("qos_sendBatchEventsOverWAN", false);
    }

    @Override
    public int getMaxBatchChildCount() {
        return mMaxBatchChildCount.getValue();
    }

    @Override
    public float getMaxBatchDataSizeKb() {
        return mMaxBatchDataSizeKb.getValue();
    }

    @Override
    public long getMaxBatchAgeMillis() {
        return mMaxBatchAgeMillis.getValue();
    }

    /**
     * Children are kept until their batch is sent: they expire only after the batch age.
     */
    @Override
    public long getChildExpiryAgeMillis() {
        return Long.MAX_VALUE;
    }

    @Override
    public String getEventName() {
        return PlayerEventType.QOS_BATCHED.getName();
    }

    @Override
    public EventType getEventType() {
        return PlayerEventType.QOS_BATCHED;
    }

    @Override
    public EventPriority getEventPriority() {
        return EventPriority.MediumLow;
    }

    @Override
    public boolean shouldForceProcess() {
        return false;
    }

    public int getMaxRetries() {
        // Defaults to 3 retries.
        return mMaximumPolicyRetries.getValue();
    }
}
