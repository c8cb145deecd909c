package com.amazon.avod.pmet;

import com.amazon.avod.metrics.pmet.MetricParameter;

public enum LiveTrickplayMetrics$ImageDownloaderCounterMetrics implements MetricParameter {
    TOTAL_DOWNLOAD,
    FAILED_DOWNLOAD,
    CANCELLED_DOWNLOAD;

    @Override // com.amazon.avod.metrics.pmet.MetricParameter
    public String toReportableString() {
        // The constant name is reported as is. Renaming a constant changes the counter reported.
        return name();
    }
}
