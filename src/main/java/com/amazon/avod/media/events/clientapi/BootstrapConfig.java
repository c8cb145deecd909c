/*
 * Holds the reply to the bootstrap call: an app instance id, batching and retry settings, and
 * per-event settings keyed by MediaEvent.MediaEventType. Jackson creates it through the nested
 * Builder, calling the unprefixed method matching each JSON field name and then build, and unknown
 * fields are ignored. A field missing from the JSON leaves its getter returning null, while an
 * explicit JSON null reaches the builder method and fails its null check.
 */
package com.amazon.avod.media.events.clientapi;

import com.amazon.avod.media.events.model.MediaEvent;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.base.Preconditions;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = BootstrapConfig.Builder.class)
public class BootstrapConfig {

    private final String mAppInstanceId;
    private final BatchConfig mBatching;
    private final RetryConfig mRetry;
    private final Map<MediaEvent.MediaEventType, EventConfig> mEventConfig;

    public String getAppInstanceId() { return mAppInstanceId; }

    public BatchConfig getBatching() { return mBatching; }

    public Map<MediaEvent.MediaEventType, EventConfig> getEventConfig() { return mEventConfig; }

    public RetryConfig getRetry() { return mRetry; }

    private BootstrapConfig(final Builder builder) {
        mAppInstanceId = builder.mAppInstanceId;
        mBatching = builder.mBatchConfig;
        mRetry = builder.mRetryConfig;
        mEventConfig = builder.mEventConfig;
    }

    /**
     * Builder to construct BootstrapConfig instances.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix="")
    public static class Builder {
        private String mAppInstanceId;
        private BatchConfig mBatchConfig;
        private RetryConfig mRetryConfig;
        private Map<MediaEvent.MediaEventType, EventConfig> mEventConfig;

        public Builder appInstanceId(final String appInstanceId) {
            mAppInstanceId = Preconditions.checkNotNull(appInstanceId, "appInstanceId");
            return this;
        }

        public Builder batching(final BatchConfig batchConfig) {
            mBatchConfig = Preconditions.checkNotNull(batchConfig, "batchConfig");
            return this;
        }

        /**
         * No fields are checked here, so any setting the response omitted stays null in the built
         * instance.
         */
        public BootstrapConfig build() {
            return new BootstrapConfig(this);
        }

        /**
         * Filled from the JSON field named events even though the getter is getEventConfig;
         * Jackson converts each map key to a MediaEventType value.
         */
        public Builder events(final Map<MediaEvent.MediaEventType, EventConfig> eventConfig) {
            mEventConfig = Preconditions.checkNotNull(eventConfig, "eventConfig");
            return this;
        }

        public Builder retry(final RetryConfig retryConfig) {
            mRetryConfig = Preconditions.checkNotNull(retryConfig, "retryConfig");
            return this;
        }
    }
}
