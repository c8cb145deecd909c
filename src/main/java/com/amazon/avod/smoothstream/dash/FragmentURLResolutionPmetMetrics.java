package com.amazon.avod.smoothstream.dash;

import com.amazon.avod.metrics.pmet.util.ReportableString;
import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.Set;

/**
 * Failure reasons for the Dash fragment URL resolution.
 */
public enum FragmentURLResolutionPmetMetrics {
    FRAGMENT_URL_RESOLUTION_ERROR,
    FRAGMENT_URL_HIERARCHICAL_PARSING_ERROR;

    /**
     * Filled in from values() once every constant exists, so it always lists every constant's
     * name.
     */
    public static final Set<String> ERROR_NAMES = new HashSet<String>();
    static {
        for (final FragmentURLResolutionPmetMetrics otaErrorCode : FragmentURLResolutionPmetMetrics.values()) {
            ERROR_NAMES.add(otaErrorCode.name());
        }
    }

    /**
     * Translates the given metric to a ReportableString.
     * @param metric The metric being emitted.
     * @return The ReportableString associated with the metric.
     */
    public static ReportableString toReportableString(final FragmentURLResolutionPmetMetrics metric) {
        Preconditions.checkNotNull(metric, "metric");
        // The name set and the "UNKNOWN_ERROR" fallback are passed along with each metric name.
        return new ReportableString(metric.name(), ERROR_NAMES, "UNKNOWN_ERROR");
    }
}
