/*
 * Immutable batching settings that Jackson builds through the nested Builder, calling
 * appInstanceId, depth and period with the JSON values and then build. The Builder setters for the
 * app instance id and the period throw NullPointerException on null at once. Absent fields keep
 * their defaults of null, 0 and null.
 */
package com.amazon.avod.media.events.clientapi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.base.Preconditions;

/**
 * Batching from the bootstrap and update responses: JSON fields appInstanceId, depth (events per
 * batch) and period (milliseconds between periodic dispatches). Unknown fields are ignored.
 */
@JsonDeserialize(builder = BatchConfig.Builder.class)
public class BatchConfig {

    private final String mAppInstanceId;
    private final int mDepth;
    /**
     * Boxed, so a response without a period leaves it null, and callers must check it before
     * unboxing.
     */
    private final Long mPeriod;

    public String getAppInstanceId() { return mAppInstanceId; }

    public int getDepth() { return mDepth; }

    public Long getPeriod() { return mPeriod; }

    private BatchConfig(final Builder builder) {
        mAppInstanceId = builder.mAppInstanceId;
        mDepth = builder.mDepth;
        mPeriod = builder.mPeriod;
    }

    /**
     * Builder to construct BatchConfig instances.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix="")
    public static class Builder {
        private String mAppInstanceId;
        /**
         * Stays 0 when the JSON has no depth.
         */
        private int mDepth;
        private Long mPeriod;

        public Builder appInstanceId(final String appInstanceId) {
            mAppInstanceId = Preconditions.checkNotNull(appInstanceId, "appInstanceId");
            return this;
        }

        public Builder depth(final int depth) {
            mDepth = depth;
            return this;
        }

        public Builder period(final Long period) {
            mPeriod = Preconditions.checkNotNull(period, "period");
            return this;
        }

        /**
         * Copies the builder's fields without checking them, so fields that were never set pass
         * through as their defaults.
         */
        public BatchConfig build() {
            return new BatchConfig(this);
        }
    }
}
