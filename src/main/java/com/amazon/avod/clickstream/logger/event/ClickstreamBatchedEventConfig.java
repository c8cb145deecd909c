/*
 * Turns ClickstreamConfig values into batching settings for low-priority CLSM_BATCH events. Each
 * getter reads the current configuration value on every call instead of caching it. Minute-based
 * settings are converted to milliseconds.
 */
package com.amazon.avod.clickstream.logger.event;

import com.amazon.avod.clickstream.config.ClickstreamConfig;
import com.amazon.avod.events.ClientEventType;
import com.amazon.avod.events.EventPriority;
import com.amazon.avod.events.EventType;
import com.amazon.avod.events.batch.BatchedEventConfig;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Batching configuration for CLSM_BATCH events.
 */
public class ClickstreamBatchedEventConfig implements BatchedEventConfig {

    @Nonnull
    public final ClickstreamConfig mClickstreamConfig;
    /**
     * Public mutable flag, false by default, that is returned as-is by shouldForceProcess.
     */
    public boolean mShouldForceProcess = false;

    public ClickstreamBatchedEventConfig(@Nonnull ClickstreamConfig clickstreamConfig) {
        mClickstreamConfig = Preconditions.checkNotNull(clickstreamConfig, "clickstreamConfig");
    }

    @Override
    public String getEventName() { return ""; }

    @Override
    public EventType getEventType() { return ClientEventType.CLSM_BATCH; }

    @Override
    public EventPriority getEventPriority() { return EventPriority.Low; }

    @Override
    public float getMaxBatchDataSizeKb() { return mClickstreamConfig.getMaxBatchDataSizeKb(); }

    @Override
    public int getMaxBatchChildCount() { return mClickstreamConfig.getMaxBatchSize(); }

    /**
     * The default of 5 minutes becomes 300,000 ms.
     */
    @Override
    public long getMaxBatchAgeMillis() { return TimeUnit.MINUTES.toMillis(mClickstreamConfig.mMaxBatchAgeMinutes.getValue()); }

    /**
     * The default of 24 hours (1,440 minutes) becomes 86,400,000 ms.
     */
    @Override
    public long getChildExpiryAgeMillis() { return TimeUnit.MINUTES.toMillis(mClickstreamConfig.mEventExpiryAgeMinutes.getValue()); }

    @Override
    public boolean shouldForceProcess() {
        return mShouldForceProcess;
    }
}
