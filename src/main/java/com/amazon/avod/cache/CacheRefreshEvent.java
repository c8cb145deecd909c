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
    @JsonCreator
    public CacheRefreshEvent(@JsonProperty("expiryEvent") final TriggerableExpiryEvent expiryEvent,
                             @JsonProperty("updatePolicy") final CacheUpdatePolicy updatePolicy) {
        // Both arguments are required, so a JSON object missing either property fails here.
        Preconditions.checkNotNull(expiryEvent, "expiryEvent");

        Preconditions.checkNotNull(updatePolicy, "updatePolicy");
    }

    public CacheRefreshEvent(final com.amazon.atv.discovery.CacheRefreshEvent discoveryCacheRefreshEvent) {
        Preconditions.checkNotNull(discoveryCacheRefreshEvent, "discoveryCacheRefreshEvent");

        // The Discovery event type is mapped through the transformer, while the update policy
        // string is matched without regard to case.
        CacheControlPolicyTransformer.getTriggerableExpiryEventFromEvent(discoveryCacheRefreshEvent.eventType);

        // An unrecognized update policy string falls back to StaleIfError instead of failing.
        final CacheUpdatePolicy policy = CacheUpdatePolicy.fromString(discoveryCacheRefreshEvent.updatePolicy.strValue)
                .or(CacheUpdatePolicy.StaleIfError);
    }
}
