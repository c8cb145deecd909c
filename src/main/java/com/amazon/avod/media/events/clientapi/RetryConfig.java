/*
 * Immutable retry parameters that Jackson reads through the nested Builder, whose setters match
 * the JSON names modifier, jitter and max; any field absent from the JSON stays 0.
 */
package com.amazon.avod.media.events.clientapi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

/**
 * Back-off for failed report dispatches, in seconds: the next delay is
 * {@code min(modifier * (lastDelay + jitter), max)}. Unknown fields are ignored.
 */
@JsonDeserialize(builder = RetryConfig.Builder.class)
public class RetryConfig {

    /**
     * With modifier 2, jitter 1 and max 30, a 1 s delay grows to 4, then 10, then 22 and then 30
     * s, because 2 × 23 = 46 is capped at 30.
     */
    private final int mModifier;
    private final int mJitter;
    private final int mMax;

    public int getModifier() { return mModifier; }

    public int getJitter() { return mJitter; }

    public int getMax() { return mMax; }

    /**
     * The fields are final and set only here.
     */
    private RetryConfig(final Builder builder) {
        mModifier = builder.mModifier;
        mJitter = builder.mJitter;
        mMax = builder.mMax;
    }

    /**
     * Builder to construct RetryConfig instances.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix="")
    public static class Builder {
        private int mModifier;
        private int mJitter;
        private int mMax;

        public Builder modifier(final int modifier) {
            mModifier = modifier;
            return this;
        }

        public Builder jitter(final int jitter) {
            mJitter = jitter;
            return this;
        }

        public Builder max(final int max) {
            mMax = max;
            return this;
        }

        /**
         * Copies the three ints without range checks.
         */
        public RetryConfig build() {
            return new RetryConfig(this);
        }
    }
}
