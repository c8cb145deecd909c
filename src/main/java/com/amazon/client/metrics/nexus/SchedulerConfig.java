/*
 * Abstract base holding the Wi-Fi-only upload flag and the allowed bounds of the upload interval.
 */
package com.amazon.client.metrics.nexus;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Configuration of an upload scheduler. Serialized to JSON (fields only), which keys the producers
 * sharing a schedule, so subclasses must implement equals and hashCode.
 */
public abstract class SchedulerConfig {
    /** Shortest upload interval: one minute. */
    public static final int MIN_UPLOAD_INTERVAL_SECONDS = 60;
    /** Longest upload interval: one day. */
    public static final int MAX_UPLOAD_INTERVAL_SECONDS = 24 * 60 * 60;

    /**
     * Annotated so that Jackson serializes the field directly even though it is protected.
     */
    @JsonProperty
    protected boolean mRequireWifiOnlyUpload;

    public boolean isRequireWifiOnlyUpload() {
        return mRequireWifiOnlyUpload;
    }
}
