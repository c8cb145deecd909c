package com.amazon.avod.qos.internal.metrics;

/**
 * Different QoS Event Types. 
 */
public enum QoSMetricType {
    /**
     * Groups each QoSMetric as download, playback or miscellaneous.
     */
    Download,
    Playback,
    Miscellaneous;
}
