package com.amazon.avod.pmet;

import com.amazon.avod.metrics.pmet.MetricParameter;

public enum LiveTrickplayMetrics$ImageDownloaderTimerMetrics implements MetricParameter {
    LATENCY,
    DOWNLOAD_TIME,
    THROUGHPUT,
    TIME_TO_READY,
    TIME_TO_FINISH,
    IMAGE_DOWNLOAD_SUMMARY;

    @Override // com.amazon.avod.metrics.pmet.MetricParameter
    public String toReportableString() {
        // Reports name(), so these constant spellings are the exact timer names emitted.
        return name();
    }
}
