package com.amazon.avod.content.urlvending

import com.amazon.avod.media.TimeSpan

/**
 * Defines config for setting parameters used for computing the QoE score.
 */
interface QoeConfigInterface {

    /**
     * Returns the QoE model type which defines the QoE function
     */
    val qoeModelType: QoeModelType

    /**
     * Returns whether QoE evaluator is enabled or not (based on content type)
     */
    val isQoeEvaluatorEnabledForLive: Boolean
    /**
     * Read separately from the live flag above, so turning on the evaluator for video on demand
     * does not turn it on for live content, and the reverse.
     */
    val isQoeEvaluatorEnabledForVOD: Boolean

    /**
     * @return true if switching away from a manifest because of poor QoE.
     */
    val isQoeCdnSwitchingEnabled: Boolean

    /**
     * Returns the max number of CDN switches allowed within the window due to low QoE
     */
    val maxNumOfCdnSwitchesCausedByQoeWithinWindow: Int

    /**
     * Returns the length of the window for tracking the maximum allowed number of consecutive CDN switches due to low QoE.
     */
    val windowLengthForTrackingCdnSwitchesCausedByQoe: TimeSpan

    /**
     * Returns the number of samples used for averaging latency measurements
     * (1 sample is taken per segment downloaded)
     */
    val numOfSamplesForAvgLatency: Int

    /**
     * Returns the number of samples used for averaging QoE scores
     */
    val numOfSamplesForAvgQoe: Int

    /**
     * Returns the number of samples used for smoothing latency measurements
     */
    val numOfSamplesForLatencySmoothing: Int

    /**
     * Returns the number of samples used for smoothing latency change measurements
     */
    val numOfSamplesForLatencyChangeSmoothing: Int

    /**
     * Returns the number of samples used for smoothing QoE score changes
     */
    val numOfSamplesForQoeChangeSmoothing: Int

    /**
     * Returns the number of samples used for smoothing bandwidth change measurements
     * (1 sample is taken per segment downloaded)
     */
    val numOfSamplesForBandwidthChangeSmoothing: Int

    /**
     * Returns the weight used for latency when calculating the QoE score.
     */
    val latencyWeight: Float

    /**
     * Returns the weight used for latency change when calculating the QoE score.
     */
    val latencyChangeWeight: Float

    /**
     * Returns the weight used for bandwidth when calculating the QoE score.
     */
    val bandwidthWeight: Float

    /**
     * Returns the weight used for bandwidth change when calculating the QoE score.
     */
    val bandwidthChangeWeight: Float

    /**
     * Returns the weight used for bitrate when calculating the QoE score.
     */
    val bitrateWeight: Float

    /**
     * Returns the weight used for time spent buffering when calculating the QoE score.
     */
    val timeSpentBufferingWeight: Float

    /**
     * Returns the weight used for the number of buffering events when calculating the QoE score.
     */
    val numOfBufferingEventWeight: Float

    /**
     * Returns the weight used for buffered video duration at the head of the playout buffer when calculating the QoE score.
     */
    val frontBufferSizeWeight: Float

    /**
     * Returns the number of samples used for averaging bandwidth
     */
    val numOfSamplesForAvgBandwidth: Int

    /**
     * Returns the weight for multimanifest latency for calculating QoE score
     */
    val manifestLatencyWeight: Float

    /**
     * Returns the weight for multimanifest latency change for calculating QoE score
     */
    val manifestLatencyChangeWeight: Float

    /**
     * Returns the number of samples used for smoothing multimanifest latency measurement.
     */
    val numOfSamplesForManifestLatencySmoothing: Int

    /**
     * Returns the number of samples used for smoothing multimanifest latency change
     */
    val numOfSamplesForManifestLatencyChangeSmoothing: Int

    /**
     * Returns the number of samples used for calculating average multimanifest latency.
     */
    val numOfSamplesForManifestAvgLatency: Int

    /**
     * Returns the number of samples used for bitrate smoothing
     */
    val numOfSamplesForBitrateSmoothing: Int

    /**
     * Returns the number of samples used for smoothing bandwidth
     * (1 sample is taken per segment downloaded)
     */
    val numOfSamplesForBandwidthSmoothing: Int

    /**
     * Returns the number of samples used for smoothing front buffer size
     */
    val numOfSamplesForFrontBufferSizeSmoothing: Int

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
    val thresholdForCdnSwitching: Float

    /**
     * Returns the number of samples required before considering a VOD download is "bad" and take action such as
     * switching Cdn, reporting etc.
     */
    val numOfSamplesBeforeSwitching: Int

    /**
     * Returns the window length used for tracking buffering events.
     */
    val windowLengthForTrackingBufferingEvent: TimeSpan

    /**
     * Returns the boolean indicating whether to report QoeDiagnosticEvent to the backend
     */
    val shouldReportQoeDiagnosticEvent: Boolean
}
