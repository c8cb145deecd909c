/*
 * Holds the jitter settings and the shared state that the background admittance policy reads: the
 * time of the next delayed execution, and a count of admitted background requests that the policy
 * compares with the per-delay cap.
 */
package com.amazon.avod.media.contentcache.internal;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * Settings and state of the random delay ("jitter") put before background cache requests, so
 * that many devices do not ask the servers for content at the same moment.
 */
public class JitterCacheConfig extends MediaConfigBase {
    /**
     * Created eagerly behind a private constructor, so every user shares this single instance.
     */
    public static final JitterCacheConfig INSTANCE = new JitterCacheConfig();

    /** The longest random delay; at least one minute. */
    public final TimeConfigurationValue mMaxDelayDurationForBackgroundCacheRequests;
    /** How many background requests are admitted after each delay. */
    public final ConfigurationValue<Integer> mMaxBackgroundCacheRequestsPerDelay;
    /** When the delayed execution runs; null until the first delay is scheduled. */
    @Nullable
    public volatile TimeSpan mNextScheduledExecution;
    /**
     * Only accessed through the synchronized getter and setter below.
     */
    private int mBackgroundCacheRequestCount;

    private JitterCacheConfig() {
        // Defaults are a longest delay of 60 minutes and 5 requests per delay.
        mMaxDelayDurationForBackgroundCacheRequests = newTimeConfigurationValue(
                "cache_maxDelayDurationForBackgroundCacheRequestsMinutes", TimeSpan.fromMinutes(60), TimeUnit.MINUTES);
        mMaxBackgroundCacheRequestsPerDelay = newIntConfigValue("cache_maxBackgroundCacheRequestsPerDelay", 5);
    }

    public synchronized int getBackgroundCacheRequestCount() {
        return mBackgroundCacheRequestCount;
    }

    public synchronized void setBackgroundCacheRequestCount(final int count) {
        mBackgroundCacheRequestCount = count;
    }
}
