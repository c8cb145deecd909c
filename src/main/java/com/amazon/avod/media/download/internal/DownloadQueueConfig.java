/*
 * Defines the download-related settings: retry timing and attempt limits, the error codes that
 * skip automatic retry or force deletion, switches for deletion and internal availability checks,
 * a QoS event-subtype filter, and an availability-baseline TTL pair. Each field is created once,
 * when the instance is built, through the base class's factory methods, each with a key and a
 * default. Callers read the current value through getValue or through the two int getters. The
 * static constants are only the defaults handed to those factories, so editing them changes the
 * defaults and not any value already configured under the keys.
 */
package com.amazon.avod.media.download.internal;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.download.error.DownloadErrorCode;
import com.amazon.avod.media.download.error.PurchaseErrorCode;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.amazon.avod.util.TtlConfig;
import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * All configurations used by DownloadQueues and downloading can live here.
 */
public class DownloadQueueConfig extends MediaConfigBase {
    /**
     * Default for mErroredDownloadBaseRetryDuration below, whose unit argument is seconds.
     */
    public static final TimeSpan BASE_RETRY_TIME_SPAN = TimeSpan.fromSeconds(3.0);
    /**
     * Default upper bound for the retry delay, passed to mErroredDownloadMaxRetryDuration.
     */
    public static final TimeSpan MAX_RETRY_TIME_SPAN = TimeSpan.fromHours(24);

    // This blacklist defines a set of error codes where we should not automatically retry download.
    public static final ImmutableSet<String> RETRY_ERROR_CODE_BLACKLIST = ImmutableSet.of(
            ContentException.ContentError.INVALID_GEO_IP.name(),
            ContentException.ContentError.DISK_FULL.name(),
            ContentException.ContentError.NO_AVAILABLE_DOWNLOAD_RIGHTS.name(),
            ContentException.ContentError.DOWNLOAD_NOT_OWNED.name(),
            ContentException.ContentError.SERVICE_ERROR.name(),

            DownloadErrorCode.INTERNAL_DISK_FULL.name(),
            DownloadErrorCode.EXTERNAL_DISK_FULL.name(),
            DownloadErrorCode.INTERNAL_STORAGE_NOT_WRITABLE.name(),
            DownloadErrorCode.EXTERNAL_STORAGE_NOT_WRITABLE.name(),
            DownloadErrorCode.NO_SERVER_ENTITLEMENTS.name(),
            DownloadErrorCode.AV_MARKETPLACE_CHANGE.name(),

            PurchaseErrorCode.PURCHASE_CHARGE_ERROR.name());


    /**
     * Paired with the max duration below; both are registered with a seconds unit, so a default of
     * 3 seconds and a cap of 24 hours bound the retry delay.
     */
    public final TimeConfigurationValue mErroredDownloadBaseRetryDuration =
            newTimeConfigurationValue("download_erroredDownloadBaseRetryDuration", BASE_RETRY_TIME_SPAN,
                    TimeUnit.SECONDS);

    public final TimeConfigurationValue mErroredDownloadMaxRetryDuration =
            newTimeConfigurationValue("download_erroredDownloadMaxRetryDuration", MAX_RETRY_TIME_SPAN,
                    TimeUnit.SECONDS);

    /**
     * Default of 13 attempts; getErroredDownloadMaxRetryAttempts unboxes this value.
     */
    public final ConfigurationValue<Integer> mErroredDownloadMaxRetryAttempts =
            newIntConfigValue("download_erroredDownloadMaxRetryAttempts", 13);

    /**
     * Signal strength needed before an errored download is retried, default 1; the key uses the
     * playback_ prefix, not download_.
     */
    public final ConfigurationValue<Integer> mRetryErroredDownloadRequiredSignalStrength =
            newIntConfigValue("playback_signalStrengthToRetryErroredDownload", 1);

    // Do not automatically attempt to retry download in any of these error cases
    public final ConfigurationValue<Set<String>> mRetryErroredDownloadErrorCodeBlacklist = newSemicolonDelimitedStringSetConfigurationValue(
            "download_retryErrorCodeBlacklist", RETRY_ERROR_CODE_BLACKLIST.toArray(new String[]{}));

    // Mark download errors that must be automatically deleted.
    public final ConfigurationValue<Set<String>> mMarkErroredMustDeleteDownload =
            newSemicolonDelimitedStringSetConfigurationValue("download_markErroredMustDeleteDownload",
                    new String[]{PurchaseErrorCode.PURCHASE_CHARGE_ERROR.name()});

    // Should we automatically delete a download when the entitlement is not owned?
    public final ConfigurationValue<Boolean> mDeleteOnDownloadNotOwned =
            newBooleanConfigValue("download_deleteOnDownloadNotOwned", false);

    public final ConfigurationValue<Boolean> mShouldCheckInternalDownloadAvailability =
            newBooleanConfigValue("shouldCheckInternalDownloadAvailability", true);

    {
        // Config values created without keeping a reference to them.
        newBooleanConfigValue("shouldUseFakeFvodDetection", true);
        // Registered with a default of 10 seconds and a seconds unit; no field holds it, so it is
        // only reachable through its key.
        newTimeConfigurationValue("playback_initialRtwEstimationForDownload",
                TimeSpan.fromSeconds(10.0), TimeUnit.SECONDS);
    }

    /**
     * A semicolon delimited list of download event sub-types that we should exclude from QoS reporting.
     */
    public final ConfigurationValue<Set<String>> mQosReportingEventSubtypeBlacklist =
            newSemicolonDelimitedStringSetConfigurationValue("download_qosReportingEventSubtypeBlacklist",
                    new String[0]);

    /**
     * Pairs a one-day TTL, expressed in milliseconds (86,400,000), with an INTERNAL-typed last-run
     * timestamp whose default is 0.
     */
    public final TtlConfig mAvailabilityBaselineTtlConfig = new TtlConfig(
            newLongConfigValue("download_availabilityBaselineTtlMillis", TimeUnit.DAYS.toMillis(1)),
            newLongConfigValue("download_availabilityBaselineLastRanMillis", 0L, ConfigType.INTERNAL)
    );

    /**
     * Auto-unboxing Integer to int throws NullPointerException if getValue ever returns null.
     */
    public int getErroredDownloadMaxRetryAttempts() {
        return mErroredDownloadMaxRetryAttempts.getValue();
    }

    /**
     * Unboxed the same way as the retry-attempts getter, with a default of 1.
     */
    public int getRetryErroredDownloadRequiredSignalStrength() {
        return mRetryErroredDownloadRequiredSignalStrength.getValue();
    }
}
