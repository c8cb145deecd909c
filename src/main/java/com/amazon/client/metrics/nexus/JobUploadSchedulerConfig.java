package com.amazon.client.metrics.nexus;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.os.Build;
import android.util.Log;

import java.io.Serializable;
import java.util.Locale;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Scheduler uploader configuration class.
 */
@TargetApi(Build.VERSION_CODES.N)
public final class JobUploadSchedulerConfig extends SchedulerConfig implements Serializable {

    @JsonProperty private final int mIntervalSecs;
    /**
     * True stands for NetworkType.ANY and false for NetworkType.UNMETERED. No other network type
     * can be stored.
     */
    @JsonProperty private final boolean mIsAnyNetwork;
    @JsonProperty private final boolean mRequireDeviceIdle;
    @JsonProperty private final boolean mRequireDeviceCharging;

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        } else if (object == null || getClass() != object.getClass()) {
            return false;
        } else {
            JobUploadSchedulerConfig other = (JobUploadSchedulerConfig) object;
            // This compares all five fields. Keep it in step with hashCode when adding a field.
            return mIntervalSecs == other.mIntervalSecs
                    && mIsAnyNetwork == other.mIsAnyNetwork
                    && mRequireDeviceIdle == other.mRequireDeviceIdle
                    && mRequireWifiOnlyUpload == other.mRequireWifiOnlyUpload
                    && mRequireDeviceCharging == other.mRequireDeviceCharging;
        }
    }

    public int getIntervalSeconds() {
        return mIntervalSecs;
    }

    /**
     * This turns the stored flag back into a JobInfo constant. False always gives the unmetered
     * type.
     */
    public int getJobInfoNetworkType() {
        return mIsAnyNetwork ?
                NetworkType.ANY.getJobInfoNetworkType() :
                NetworkType.UNMETERED.getJobInfoNetworkType();
    }

    public boolean getRequireDeviceCharging() {
        return mRequireDeviceCharging;
    }

    public boolean getRequireDeviceIdle() {
        return mRequireDeviceIdle;
    }

    @Override
    public int hashCode() {
        // The four flags fill the low four bits and the interval is shifted above them. Example:
        // any=true, idle=false, wifi=true, charging=false gives 0b1010 = 10. An interval of 900
        // adds 900 << 4 = 14400, for 14410.
        int result = mIsAnyNetwork ? 1 : 0;
        result = (result << 1) + (mRequireDeviceIdle ? 1 : 0);
        result = (result << 1) + (mRequireWifiOnlyUpload ? 1 : 0);
        result = (result << 1) + (mRequireDeviceCharging ? 1 : 0);
        result = result + (mIntervalSecs << 4);
        return result;
    }

    /**
     * Network type for uploads.
     */
    public enum NetworkType {
        ANY(JobInfo.NETWORK_TYPE_ANY),
        UNMETERED(JobInfo.NETWORK_TYPE_UNMETERED);

        private final int mJobInfoNetworkType;

        NetworkType(final int jobInfoNetworkType) {
            this.mJobInfoNetworkType = jobInfoNetworkType;
        }

        /**
         * Get the network type based on the underlying JobScheduler network types.
         * @return JobInfo network type.
         */
        public int getJobInfoNetworkType() {
            return mJobInfoNetworkType;
        }
    }

    /**
     * Builder class for JobUploadSchedulerConfig.
     */
    public static class Builder {
        private final int mIntervalSeconds;
        private int mJobInfoNetworkType;

        /* Device state options */
        private boolean mRequireDeviceIdle;
        private boolean mRequireDeviceCharging;
        private boolean mRequireWifiOnlyUpload;

        /**
         * Sets the required values.
         *
         * @param intervalSeconds minimum amount of time, in milliseconds, to wait between
         *                        scheduling uploads. It is converted to whole seconds.
         */
        public Builder(final long intervalSeconds) {
            // The value is divided by 1000 and truncated before clamping. For example, 60000
            // becomes 60 and 1999 becomes 1.
            this((int) (intervalSeconds / 1000L));
        }

        /**
         * Sets the required values.
         *
         * @param intervalSeconds minimum amount of time to wait between scheduling uploads.
         *                        Values outside the allowed range are clamped to the minimum
         *                        or maximum upload interval.
         */
        public Builder(final int intervalSeconds) {
            // By default any network is allowed and there are no idle, charging or wifi
            // requirements.
            this.mJobInfoNetworkType = NetworkType.ANY.getJobInfoNetworkType();
            this.mRequireDeviceIdle = false;
            this.mRequireDeviceCharging = false;
            this.mRequireWifiOnlyUpload = false;
            // The interval is clamped to the MIN/MAX upload interval constants. Only a value below
            // the minimum is logged; a value above the maximum is lowered without a warning.
            if (intervalSeconds < MIN_UPLOAD_INTERVAL_SECONDS) {
                Log.w(Constants.TAG, String.format(Locale.US,
                        "Trying to set upload interval to %d, "
                        + "which is less than the minimum %d",
                        intervalSeconds, MIN_UPLOAD_INTERVAL_SECONDS));
                mIntervalSeconds = MIN_UPLOAD_INTERVAL_SECONDS;
            } else if (intervalSeconds > MAX_UPLOAD_INTERVAL_SECONDS) {
                mIntervalSeconds = MAX_UPLOAD_INTERVAL_SECONDS;
            } else {
                mIntervalSeconds = intervalSeconds;
            }
        }

        /**
         * Set whether device charging is required for starting upload job.
         * @param requireDeviceCharging if this is true, the upload job only starts while
         *                              the device is charging.
         * @return This builder
         */
        public Builder requireDeviceCharging(boolean requireDeviceCharging) {
            mRequireDeviceCharging = requireDeviceCharging;
            return this;
        }

        /**
         * Set whether device idle is required for starting uploads jobs.
         *
         * @param requireDeviceIdle if this is true, only allow the upload job to start after the
         *                          device is idle. Otherwise, upload jobs are started even when
         *                          the device is in use.
         * @return This builder
         */
        public Builder requireDeviceIdle(boolean requireDeviceIdle) {
            mRequireDeviceIdle = requireDeviceIdle;
            return this;
        }

        /**
         * Set whether wifi is required on the unmetered network type before starting the
         * upload job.
         * @param requireWifiOnlyUpload If this is true, wifi is required on the unmetered network
         *                              type before starting the upload job.
         * @return This builder.
         */
        public Builder requireWifiOnlyUpload(boolean requireWifiOnlyUpload) {
            mRequireWifiOnlyUpload = requireWifiOnlyUpload;
            return this;
        }

        /**
         * Sets the required network type to upload.
         *
         * Default is {@link NetworkType#ANY}.
         *
         * @param networkType the required network type.
         * @return This builder.
         */
        public Builder requiredNetworkType(NetworkType networkType) {
            // A null networkType throws NullPointerException here.
            mJobInfoNetworkType = networkType.getJobInfoNetworkType();
            return this;
        }

        /**
         * @return The built Scheduler config.
         */
        public JobUploadSchedulerConfig build() {
            // Only the question of whether the stored type equals ANY's constant survives into the
            // config. Any other value is built as unmetered.
            return new JobUploadSchedulerConfig(mIntervalSeconds,
                    mJobInfoNetworkType == NetworkType.ANY.getJobInfoNetworkType(),
                    mRequireDeviceIdle,
                    mRequireDeviceCharging,
                    mRequireWifiOnlyUpload);
        }
    }

    /**
     * Jackson builds instances through this private constructor, using the names given in the
     * parameter annotations. The Builder builds them the same way.
     */
    private JobUploadSchedulerConfig(@JsonProperty("mIntervalSecs") final int intervalSeconds,
                                     @JsonProperty("mIsAnyNetwork") final boolean isAnyNetwork,
                                     @JsonProperty("mRequireDeviceIdle") final boolean requireDeviceIdle,
                                     @JsonProperty("mRequireDeviceCharging") final boolean requireDeviceCharging,
                                     @JsonProperty("mRequireWifiOnlyUpload")
                                     final boolean requireWifiOnlyUpload) {
        this.mIntervalSecs = intervalSeconds;
        this.mIsAnyNetwork = isAnyNetwork;
        this.mRequireDeviceIdle = requireDeviceIdle;
        this.mRequireDeviceCharging = requireDeviceCharging;
        this.mRequireWifiOnlyUpload = requireWifiOnlyUpload;
    }
}
