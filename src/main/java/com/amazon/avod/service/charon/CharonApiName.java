/*
 * Lists the Charon download-service operations. Each one pairs the short name used in metrics and
 * log lines with the URL path of its endpoint.
 */
package com.amazon.avod.service.charon;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * API names supported by the Charon web-service.
 */
public enum CharonApiName implements MetricParameter {
    RELEASE("Release", "/cdp/mobile/downloads/release/v1"),
    RECORD("Record", "/cdp/mobile/downloads/record/v1"),
    REFRESH("Refresh", "/cdp/mobile/downloads/refresh/v1"),
    SYNC("Sync", "/cdp/mobile/downloads/sync/v1"),
    ;
    
    @Nonnull public final String mReportableString;
    @Nonnull public final String mApiPath;
    
    CharonApiName(@Nonnull final String reportableString, @Nonnull final String apiPath) {
        // Both values are required, so a null here would fail loading of the whole enum class.
        mReportableString = Preconditions.checkNotNull(reportableString, "reportableString");
        mApiPath = Preconditions.checkNotNull(apiPath, "apiPath");
    }
    
    @Nonnull
    @Override
    public String toReportableString() {
        // Yields the short name, for example "Release", rather than the enum constant name.
        return mReportableString;
    }
}
