/*
 * Pairs the expiry event that refreshes a cache with the update policy to use. It is built either
 * from JSON or from the discovery service model.
 */
package com.amazon.avod.cache;

import com.amazon.avod.servicetypes.transformers.CacheControlPolicyTransformer;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.io.Serializable;

/**
 * A single refresh event for a cache in a cache policy
 */
public class CacheRefreshEvent implements Serializable {
    private final TriggerableExpiryEvent mExpiryEvent;
    private final CacheUpdatePolicy mUpdatePolicy;

    @JsonCreator
    public CacheRefreshEvent(@JsonProperty("expiryEvent") final TriggerableExpiryEvent expiryEvent,
                             @JsonProperty("updatePolicy") final CacheUpdatePolicy updatePolicy) {
        // Both JSON fields are required, and a missing one throws NullPointerException here.
        mExpiryEvent = Preconditions.checkNotNull(expiryEvent, "expiryEvent");

        mUpdatePolicy = Preconditions.checkNotNull(updatePolicy, "updatePolicy");
    }

    public CacheRefreshEvent(final com.amazon.atv.discovery.CacheRefreshEvent discoveryCacheRefreshEvent) {
        Preconditions.checkNotNull(discoveryCacheRefreshEvent, "discoveryCacheRefreshEvent");

        mExpiryEvent = CacheControlPolicyTransformer.getTriggerableExpiryEventFromEvent(discoveryCacheRefreshEvent.eventType);

        // The policy string is matched case-insensitively, and anything unrecognised falls back to
        // StaleIfError. For example, "staleWhileRefresh" gives StaleWhileRefresh, but "Refresh"
        // gives StaleIfError.
        final CacheUpdatePolicy policy = CacheUpdatePolicy.fromString(discoveryCacheRefreshEvent.updatePolicy.strValue)
                .or(CacheUpdatePolicy.StaleIfError);
        mUpdatePolicy = policy;
    }

    public TriggerableExpiryEvent getExpiryEvent() {
        return mExpiryEvent;
    }

    public CacheUpdatePolicy getUpdatePolicy() {
        return mUpdatePolicy;
    }
}
