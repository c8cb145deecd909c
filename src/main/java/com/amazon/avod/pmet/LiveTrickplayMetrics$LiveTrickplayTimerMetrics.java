package com.amazon.avod.pmet;

import com.amazon.avod.metrics.pmet.MetricParameter;

public enum LiveTrickplayMetrics$LiveTrickplayTimerMetrics implements MetricParameter {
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
