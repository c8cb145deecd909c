/*
 * Holds an alarm schedule's interval in seconds and its wifi-only flag, the latter in a field
 * inherited from SchedulerConfig. The Builder clamps the interval to SchedulerConfig's minimum and
 * maximum, and Jackson rebuilds instances from JSON through the annotated private constructor.
 * equals and hashCode both cover the two fields, and AlarmUploadScheduler uses the hash as its
 * PendingIntent request code.
 */
package com.amazon.client.metrics.nexus;

import android.util.Log;

import java.util.Locale;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Upload scheduler configuration based on a regular time interval.
 */
public final class AlarmUploadSchedulerConfig extends SchedulerConfig {

    @JsonProperty
    private int mIntervalSeconds;

    /**
     * Jackson calls this constructor when deserializing, so the property names must match the
     * serialized field names.
     */
    private AlarmUploadSchedulerConfig(@JsonProperty("mIntervalSeconds") final int intervalSeconds,
            @JsonProperty("mRequireWifiOnlyUpload") final boolean requireWifiOnlyUpload) {
        this.mIntervalSeconds = intervalSeconds;
        this.mRequireWifiOnlyUpload = requireWifiOnlyUpload;
    }

    public int getIntervalSeconds() {
        return this.mIntervalSeconds;
    }

    @Override
    public int hashCode() {
        final int bit = 1;
        // The shift leaves the low bit for the wifi flag, e.g. 3600 s gives 7201 with wifi-only
        // and 7200 without, so those two configs get different request codes.
        return (this.mIntervalSeconds << bit)
                + (this.mRequireWifiOnlyUpload ? 1 : 0);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        // An exact class comparison is required, so an object of any other class is never equal.
        if (obj == null || AlarmUploadSchedulerConfig.class != obj.getClass()) {
            return false;
        }

        AlarmUploadSchedulerConfig configObject = (AlarmUploadSchedulerConfig) obj;
        if (this.mIntervalSeconds != configObject.mIntervalSeconds) {
            return false;
        }
        return this.mRequireWifiOnlyUpload == configObject.mRequireWifiOnlyUpload;
    }

    public static class Builder {
        private int mIntervalSeconds;
        private boolean mRequireWifiOnlyUpload;

        public Builder(final int intervalSeconds) {
            this.mRequireWifiOnlyUpload = false;
            // Out-of-range values are clamped: below the minimum logs a warning and uses the
            // minimum, and above the maximum silently uses the maximum.
            if (intervalSeconds < SchedulerConfig.MIN_UPLOAD_INTERVAL_SECONDS) {
                Log.w(Constants.TAG, String.format(Locale.US,
                        "Trying to set upload interval to %d, which is less" +
                                " than the minimum %d", intervalSeconds,
                        SchedulerConfig.MIN_UPLOAD_INTERVAL_SECONDS));
                this.mIntervalSeconds = SchedulerConfig.MIN_UPLOAD_INTERVAL_SECONDS;
            } else if (intervalSeconds > SchedulerConfig.MAX_UPLOAD_INTERVAL_SECONDS) {
                this.mIntervalSeconds = SchedulerConfig.MAX_UPLOAD_INTERVAL_SECONDS;
            } else {
                this.mIntervalSeconds = intervalSeconds;
            }
        }

        public Builder(final long intervalMillis) {
            // Milliseconds are truncated to whole seconds before clamping, e.g. 90,500 ms becomes
            // 90 s.
            this((int) (intervalMillis / 1000));
        }

        public Builder requireWifiOnlyUpload(final boolean requireWifiOnlyUpload) {
            this.mRequireWifiOnlyUpload = requireWifiOnlyUpload;
            return this;
        }

        public AlarmUploadSchedulerConfig build() {
            return new AlarmUploadSchedulerConfig(mIntervalSeconds, mRequireWifiOnlyUpload);
        }
    }
}
