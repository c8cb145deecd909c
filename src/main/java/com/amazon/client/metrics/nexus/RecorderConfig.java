/*
 * Immutable holder made by a Builder from newBuilder, which reaches a Builder.Factory through the
 * component singleton to get the default storage and upload configurations. The builder lets
 * callers replace the storage configuration or the upload scheduler. build creates a job-based
 * scheduler from the upload interval only when none was set, then copies the four values into the
 * config.
 */
package com.amazon.client.metrics.nexus;

import android.content.Context;

import javax.inject.Provider;

/**
 * What a {@link NexusEventRecorder} is made with: the producer id, the storage configuration and
 * the upload scheduler. Unset values take the library's defaults: storage from
 * {@link EventStorageConfiguration}, uploads by a job at the interval of {@link UploadConfiguration}.
 */
public final class RecorderConfig {
    private final Context mContext;
    private final String mProducerId;
    private final EventStorageConfiguration mStorageConfig;
    private final UploadScheduler mUploadScheduler;

    private RecorderConfig(final Builder builder) {
        mContext = builder.mContext;
        mProducerId = builder.mProducerId;
        mStorageConfig = builder.mStorageConfig;
        mUploadScheduler = builder.mUploadScheduler;
    }

    public static Builder newBuilder(final Context context, final String producerId) {
        // Each call gets fresh defaults from the factory's providers; the context is used both to
        // reach the component and to build the builder.
        return ComponentSingleton.getInstance(context).recorderConfigBuilderFactory().create(context, producerId);
    }

    public Context getContext() {
        return mContext;
    }

    public String getProducerId() {
        return mProducerId;
    }

    public EventStorageConfiguration getStorageConfig() {
        return mStorageConfig;
    }

    public UploadScheduler getUploadScheduler() {
        return mUploadScheduler;
    }

    /** Builds a {@link RecorderConfig}. */
    public static final class Builder {
        private final Context mContext;
        private final String mProducerId;
        /**
         * Used only in build, to derive the default scheduler's interval.
         */
        private final UploadConfiguration mUploadConfiguration;
        private EventStorageConfiguration mStorageConfig;
        private UploadScheduler mUploadScheduler;

        Builder(final Context context, final String producerId, final EventStorageConfiguration storageConfig,
                final UploadConfiguration uploadConfiguration) {
            // Stores the application context, so configs built here never hold the caller's
            // possibly shorter-lived context.
            mContext = context.getApplicationContext();
            mProducerId = producerId;
            mStorageConfig = storageConfig;
            mUploadConfiguration = uploadConfiguration;
        }

        public Builder withStorageConfig(final EventStorageConfiguration storageConfig) {
            mStorageConfig = storageConfig;
            return this;
        }

        public Builder withUploadScheduler(final UploadScheduler uploadScheduler) {
            // Passing null here makes build create the default scheduler again.
            mUploadScheduler = uploadScheduler;
            return this;
        }

        public RecorderConfig build() {
            // The default is stored back into the builder, so a second build reuses the same
            // scheduler object.
            if (mUploadScheduler == null) {
                // The upload interval in seconds is cast to int for the scheduler config.
                mUploadScheduler = new JobUploadScheduler(new JobUploadSchedulerConfig.Builder(
                        (int) mUploadConfiguration.getUploadIntervalSeconds()).build());
            }
            return new RecorderConfig(this);
        }

        /** Makes builders with the library's default configurations. */
        public static class Factory {
            private final Provider<EventStorageConfiguration> mStorageConfig;
            private final Provider<UploadConfiguration> mUploadConfiguration;

            public Factory(final Provider<EventStorageConfiguration> storageConfig,
                    final Provider<UploadConfiguration> uploadConfiguration) {
                mStorageConfig = storageConfig;
                mUploadConfiguration = uploadConfiguration;
            }

            public Builder create(final Context context, final String producerId) {
                // Calls get on each provider for every builder, so whether builders share
                // configuration objects depends on those providers.
                return new Builder(context, producerId, mStorageConfig.get(), mUploadConfiguration.get());
            }
        }
    }
}
