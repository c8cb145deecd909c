package com.amazon.avod.content.urlvending;

import com.amazon.avod.media.TimeSpan;

/**
 * Defines config for setting parameters used for computing the QoE score.
 */
public interface QoeConfigInterface {

    /**
     * Returns the QoE model type which defines the QoE function
     */
    QoeModelType getQoeModelType();

    /**
     * Returns whether QoE evaluator is enabled or not (based on content type)
     */
    boolean isQoeEvaluatorEnabledForLive();
    /**
     * Read separately from the live flag above, so turning on the evaluator for video on demand
     * does not turn it on for live content, and the reverse.
     */
    boolean isQoeEvaluatorEnabledForVOD();

    /**
     * @return true if switching away from a manifest because of poor QoE.
     */
    boolean isQoeCdnSwitchingEnabled();

    /**
     * Returns the max number of CDN switches allowed within the window due to low QoE
     */
    int getMaxNumOfCdnSwitchesCausedByQoeWithinWindow();

    /**
     * Returns the length of the window for tracking the maximum allowed number of consecutive CDN switches due to low QoE.
     */
    TimeSpan getWindowLengthForTrackingCdnSwitchesCausedByQoe();

    /**
     * Returns the number of samples used for averaging latency measurements
     * (1 sample is taken per segment downloaded)
     */
    int getNumOfSamplesForAvgLatency();

    /**
     * Returns the number of samples used for averaging QoE scores
     */
    int getNumOfSamplesForAvgQoe();

    /**
     * Returns the number of samples used for smoothing latency measurements
     */
    int getNumOfSamplesForLatencySmoothing();

    /**
     * Returns the number of samples used for smoothing latency change measurements
     */
    int getNumOfSamplesForLatencyChangeSmoothing();

    /**
     * Returns the number of samples used for smoothing QoE score changes
     */
    int getNumOfSamplesForQoeChangeSmoothing();

    /**
     * Returns the number of samples used for smoothing bandwidth change measurements
     * (1 sample is taken per segment downloaded)
     */
    int getNumOfSamplesForBandwidthChangeSmoothing();

    /**
     * Returns the weight used for latency when calculating the QoE score.
     */
    float getLatencyWeight();

    /**
     * Returns the weight used for latency change when calculating the QoE score.
     */
    float getLatencyChangeWeight();

    /**
     * Returns the weight used for bandwidth when calculating the QoE score.
     */
    float getBandwidthWeight();

    /**
     * Returns the weight used for bandwidth change when calculating the QoE score.
     */
    float getBandwidthChangeWeight();

    /**
     * Returns the weight used for bitrate when calculating the QoE score.
     */
    float getBitrateWeight();

    /**
     * Returns the weight used for time spent buffering when calculating the QoE score.
     */
    float getTimeSpentBufferingWeight();

    /**
     * Returns the weight used for the number of buffering events when calculating the QoE score.
     */
    float getNumOfBufferingEventWeight();

    /**
     * Returns the weight used for buffered video duration at the head of the playout buffer when calculating the QoE score.
     */
    float getFrontBufferSizeWeight();

    /**
     * Returns the number of samples used for averaging bandwidth
     */
    int getNumOfSamplesForAvgBandwidth();

    /**
     * Returns the weight for multimanifest latency for calculating QoE score
     */
    float getManifestLatencyWeight();

    /**
     * Returns the weight for multimanifest latency change for calculating QoE score
     */
    float getManifestLatencyChangeWeight();

    /**
     * Returns the number of samples used for smoothing multimanifest latency measurement.
     */
    int getNumOfSamplesForManifestLatencySmoothing();

    /**
     * Returns the number of samples used for smoothing multimanifest latency change
     */
    int getNumOfSamplesForManifestLatencyChangeSmoothing();

    /**
     * Returns the number of samples used for calculating average multimanifest latency.
     */
    int getNumOfSamplesForManifestAvgLatency();

    /**
     * Returns the number of samples used for bitrate smoothing
     */
    int getNumOfSamplesForBitrateSmoothing();

    /**
     * Returns the number of samples used for smoothing bandwidth
     * (1 sample is taken per segment downloaded)
     */
    int getNumOfSamplesForBandwidthSmoothing();

    /**
     * Returns the number of samples used for smoothing front buffer size
     */
    int getNumOfSamplesForFrontBufferSizeSmoothing();

    /**
     * Returns the QoE score threshold. If the number of previous samples below the QoE score threshold exceed
     * the value of {@link #getNumOfSamplesBeforeSwitching()}, the player switches to a different CDN.
     * The QoE score is computed as the weighted sum of the following:
     * latency, latency change, bandwidth, bandwidth change, bitrate, time spent in buffering, # of buffering events,
     * front buffer size.
     * This is a tunable parameter that should be tuned in conjunction with the weights {@link #getLatencyWeight()},
     * {@link #getLatencyChangeWeight()}, {@link #getBandwidthWeight()}, {@link #getBandwidthChangeWeight()},
     * {@link #getBitrateWeight()}, {@link #getTimeSpentBufferingWeight()}, {@link #getNumOfBufferingEventWeight()},
     * {@link #getFrontBufferSizeWeight()}. Also one needs to know what are the possible value range for each of the metrics.
     */
    float getThresholdForCdnSwitching();

    /**
     * Returns the number of samples required before considering a VOD download is "bad" and take action such as
     * switching Cdn, reporting etc.
     */
    int getNumOfSamplesBeforeSwitching();

    /**
     * Returns the window length used for tracking buffering events.
     */
    TimeSpan getWindowLengthForTrackingBufferingEvent();

    /**
     * Returns the boolean indicating whether to report QoeDiagnosticEvent to the backend
     */
    boolean getShouldReportQoeDiagnosticEvent();
}
