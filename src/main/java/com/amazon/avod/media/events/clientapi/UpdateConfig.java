/*
 * Holds the batching and retry settings returned after a report is submitted, built by Jackson
 * through the nested Builder from the JSON fields batching and retry while ignoring other fields.
 * Since build checks nothing, a getter returns null when its field was absent, whereas an explicit
 * JSON null fails the builder method's null check.
 */
package com.amazon.avod.media.events.clientapi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.base.Preconditions;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = UpdateConfig.Builder.class)
public class UpdateConfig {

    private final BatchConfig mBatching;
    private final RetryConfig mRetry;

    public BatchConfig getBatching() { return mBatching; }

    public RetryConfig getRetry() { return mRetry; }

    private UpdateConfig(final Builder builder) {
        mBatching = builder.mBatchConfig;
        mRetry = builder.mRetryConfig;
    }

    /**
     * Builder to construct UpdateConfig instances.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix="")
    public static class Builder {
        private BatchConfig mBatchConfig;
        private RetryConfig mRetryConfig;

        /**
         * Each call replaces the previous value and returns the same builder for chaining.
         */
        public Builder batching(final BatchConfig batchConfig) {
            mBatchConfig = Preconditions.checkNotNull(batchConfig, "batchConfig");
            return this;
        }

        public UpdateConfig build() {
            return new UpdateConfig(this);
        }

        public Builder retry(final RetryConfig retryConfig) {
            mRetryConfig = Preconditions.checkNotNull(retryConfig, "retryConfig");
            return this;
        }
    }
}
