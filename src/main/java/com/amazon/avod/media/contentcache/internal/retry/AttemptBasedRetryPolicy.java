package com.amazon.avod.media.contentcache.internal.retry;

import com.amazon.avod.media.contentcache.internal.CacheConfig;

/**
 * Retry Policy which limit the number of attempts for the same job.
 */
public class AttemptBasedRetryPolicy {
    public final CacheConfig mConfig;

    /**
     * Stores the given config reference directly, with no copy or null check.
     */
    public AttemptBasedRetryPolicy(final CacheConfig config) {
        mConfig = config;
    }
}
