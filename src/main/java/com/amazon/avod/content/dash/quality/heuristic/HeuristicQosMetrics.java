/*
 * Takes a snapshot of bandwidth, latency and prediction-error figures from a Heuristics engine and
 * exports it as JSON or as a readable string. initialize copies five values from the engine.
 * toJsonString serializes the fields directly through Jackson, and toString lists the same five
 * values with labels.
 */
package com.amazon.avod.content.dash.quality.heuristic;

import com.amazon.avod.util.DLog;
import com.android.tools.r8.GeneratedOutlineSupport;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class HeuristicQosMetrics {
    public long mBandwidthAvgBps;
    public long mBandwidthStdDevBps = 0;
    public long mLatencyAvgMillis;
    public long mLatencyStdDevMillis;
    public long mPredictionErrorAvgBps;

    public void initialize(Heuristics heuristics) {
        // A null engine leaves every field unchanged, which on a new instance means all zeros.
        if (heuristics != null) {
            this.mBandwidthAvgBps = heuristics.getBandwidthAverageBytesPerSecond();
            this.mBandwidthStdDevBps = heuristics.getBandwidthStandardDeviationBytesPerSecond();
            this.mLatencyAvgMillis = heuristics.getLatencyAverageMillis();
            this.mLatencyStdDevMillis = heuristics.getLatencyStandardDeviationMillis();
            this.mPredictionErrorAvgBps = heuristics.getBandwidthPredictionErrorAvgBytesPerSecond();
        }
    }

    public String toJsonString() {
        ObjectMapper mapper = new ObjectMapper();
        // Field visibility ANY makes Jackson read the fields themselves, so the JSON keys are the
        // m-prefixed field names.
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        try {
            return mapper.writeValueAsString(this);
        } catch (JsonProcessingException ex) {
            DLog.warnf(ex.getMessage());
            // A serialization failure returns null instead of throwing, so callers must handle a
            // null result.
            return null;
        }
    }

    @Override
    public String toString() {
        return GeneratedOutlineSupport.outline41("HeuristicQosMetrics{bandwidthAvgBps=").append(this.mBandwidthAvgBps).append(", bandwidthStdDevBps=").append(this.mBandwidthStdDevBps).append(", ltencyAvgMillis=").append(this.mLatencyAvgMillis).append(", latencyStdDevMillis=").append(this.mLatencyStdDevMillis).append(", predictionErrorAvgBps=").append(this.mPredictionErrorAvgBps).append('}').toString();
    }
}
