/*
 * Holds how long a cache entry may live, in milliseconds, together with its update policy. It is
 * built from JSON or from the discovery model's TimeToLive.
 */
package com.amazon.avod.cache;

import com.amazon.atv.discovery.TimeToLive;
import com.amazon.avod.util.Preconditions2;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

/**
 * Represents the cache control time-to-live information
 */
public class TTLExpiryEvent implements Serializable {
    /**
     * These annotations let Jackson write the private fields under the same names the creator
     * reads.
     */
    @JsonProperty("maxAgeMillis")
    private final long mMaxAgeMillis;
    @JsonProperty("updatePolicy")
    private final CacheUpdatePolicy mUpdatePolicy;

    @JsonCreator
    public TTLExpiryEvent(@JsonProperty("maxAgeMillis") final long maxAgeMillis,
                          @JsonProperty("updatePolicy") final CacheUpdatePolicy updatePolicy) {
        Preconditions2.checkAtLeast(maxAgeMillis, 0L, "ttlMillis");

        Preconditions.checkNotNull(updatePolicy, "cacheUpdatePolicy");
        mMaxAgeMillis = maxAgeMillis;
        mUpdatePolicy = updatePolicy;
    }

    public TTLExpiryEvent(final TimeToLive discoveryTTL) {
        Preconditions.checkNotNull(discoveryTTL, "discoveryTTL");

        // Discovery gives the age in seconds, so maxAgeSeconds 300 becomes 300000 ms. Very large
        // values saturate at Long.MAX_VALUE instead of overflowing.
        mMaxAgeMillis = TimeUnit.SECONDS.toMillis(discoveryTTL.maxAgeSeconds);

        // An unknown policy string falls back to StaleIfError, the same as in CacheRefreshEvent.
        mUpdatePolicy = CacheUpdatePolicy.fromString(discoveryTTL.updatePolicy.strValue)
                .or(CacheUpdatePolicy.StaleIfError);
    }
}
