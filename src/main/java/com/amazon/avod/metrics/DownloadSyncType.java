/*
 * Lists the download sync kinds as metric parameters, so any of these constants can be passed
 * wherever a MetricParameter is expected, for example to be appended into a metric name.
 */
package com.amazon.avod.metrics;

import com.amazon.avod.metrics.pmet.MetricParameter;

/**
 * Enum representing the different sync types that a content can be synchronized against
 */
public enum DownloadSyncType implements MetricParameter {
    LICENSE_REFRESH("LastLicenseSyncMillis"),
    DELETE_EXPIRED_CONTENT("RentalDLCheckNextSyncMillis"),
    METADATA_REFRESH("RefreshMetadataSyncTTLMillis"),
    CHECK_LICENSE_STATE("LastLicenseMarkSyncMillis"),
    LICENSE_REPAIR("LastLicenseRepairMillis"),
    DOWNLOAD_IMAGES("LastImagesDownloadSyncMillis"),
    DISABLE("DisabledDownloadSyncMillis"),
    RETRY("RetryDisabledDownloadSyncMillis"),
    DISPLAY_MESSAGE("DownloadDisplayMessageMillis"),
    QUEUE_DOWNLOAD("QueueDownloadSyncMills"),
    DELETE("DeleteDownloadSyncMillis"),
    ;

    DownloadSyncType(String reportableName) {
    }

    @Override
    public String toReportableString() {
        // Returns the enum constant's own name, so LICENSE_REFRESH reports "LICENSE_REFRESH" and
        // renaming a constant changes its reported metric name.
        return this.name();
    }
}
