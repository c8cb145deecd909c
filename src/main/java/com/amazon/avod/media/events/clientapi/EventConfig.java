/*
 * Immutable per-type event flags that Jackson deserializes through the nested Builder, whose
 * setter names match the JSON fields enabled and forceDispatch; build copies the two flags into
 * the value.
 */
package com.amazon.avod.media.events.clientapi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

/**
 * Per event type settings from the bootstrap response's "events" object: whether events of the
 * type are recorded at all ("enabled") and whether each one is dispatched at once
 * ("forceDispatch"). Unknown fields are ignored.
 */
@JsonDeserialize(builder = EventConfig.Builder.class)
public class EventConfig {

    private final boolean mEnabled;
    private final boolean mForceDispatch;

    public boolean getEnabled() { return mEnabled; }

    public boolean getForceDispatch() { return mForceDispatch; }

    /**
     * Copies both flags once; the value never changes afterwards.
     */
    private EventConfig(final Builder builder) {
        mEnabled = builder.mEnabled;
        mForceDispatch = builder.mForceDispatch;
    }

    /**
     * Builder to construct EventConfig instances; a type is enabled unless the server says not.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix="")
    public static class Builder {
        /**
         * With these defaults {"forceDispatch":true} yields enabled true and forceDispatch true,
         * and {} yields enabled true and forceDispatch false.
         */
        private boolean mEnabled = true;
        private boolean mForceDispatch;

        public Builder enabled(final boolean enabled) {
            mEnabled = enabled;
            return this;
        }

        public Builder forceDispatch(final boolean forceDispatch) {
            mForceDispatch = forceDispatch;
            return this;
        }

        public EventConfig build() {
            return new EventConfig(this);
        }
    }
}
