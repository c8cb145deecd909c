/*
 * Groups three sets of metric parameters for live trickplay and image downloads: timer names,
 * download counters and downloader timers. Each enum reports its constant name as the metric
 * string, and the class only holds them.
 */
package com.amazon.avod.pmet;

import com.amazon.avod.metrics.pmet.MetricParameter;

/**
 * Metrics of the live trickplay (scrubbing thumbnail) image downloads.
 */
public final class LiveTrickplayMetrics {
    /**
     * All three enums implement MetricParameter, so any constant can stand wherever the metrics
     * library takes a parameter.
     */
    public enum LiveTrickplayTimerMetrics implements MetricParameter {
        TIME_TO_FIRST_SEEK,
        IMAGE_LATENCY,
        IMAGE_FIDELITY,
        IMAGE_UPDATE_FAILURE_PCT,
        SCRUBBING_DURATION,
        PLAYBACK_POSITION_CHANGE,
        TRICKPLAY_SCRUBBING_SUMMARY,
        NUM_IMAGE_QUALITY_FLIP,
        IMAGE_WIDTH;

        @Override // com.amazon.avod.metrics.pmet.MetricParameter
        public String toReportableString() {
            // Reports name(), so renaming any of these constants changes the timer name that gets
            // emitted.
            return name();
        }
    }

    public enum ImageDownloaderCounterMetrics implements MetricParameter {
        TOTAL_DOWNLOAD,
        FAILED_DOWNLOAD,
        CANCELLED_DOWNLOAD;

        @Override // com.amazon.avod.metrics.pmet.MetricParameter
        public String toReportableString() {
            // The constant name is reported as is. Renaming a constant changes the counter reported.
            return name();
        }
    }

    public enum ImageDownloaderTimerMetrics implements MetricParameter {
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

    /**
     * The constructor is private so the class stays a namespace for its nested enums and is never
     * instantiated.
     */
    private LiveTrickplayMetrics() {
    }
}
