/*
 * Declares the read-only BOLA settings as Kotlin vals, so Java implementers and callers see them
 * as getters such as getBufferScaler(), and a Boolean val named shouldX appears as getShouldX().
 * FixedBolaConfig implements it by wrapping another implementation and resolving every property
 * once, under the key bola_ plus the property name. Adding a val here therefore means adding a
 * field, a lookup and a getter there.
 */
package com.amazon.avod.dash.config.bola

/**
 * Settings of the BOLA bitrate algorithm run by the native heuristics: buffer watermarks,
 * abandonment and ramp-up rules, throughput scaling, concurrency and download timeouts.
 */
interface BolaConfigInterface {
    /**
     * The algorithm name and its index are separate properties; FixedBolaConfig resolves each
     * under its own key, so overriding one leaves the other at the wrapped value.
     */
    val bolaAlgorithm: String
    val bolaAlgorithmIndex: Int
    val bufferScaler: Float
    val tradeOffFactor: Float
    val bufferLowWatermarkSeconds: Float
    val bufferHighWatermarkSeconds: Float
    val transientStateBufferThresholdSeconds: Float
    val minAbandonBitratePercent: Float
    val abandonGoodnessValueThreshold: Float
    val startupBitratePercent: Float
    val rampUpGoodnessValueFactor: Float
    val maxRampUpQualityLevel: Int
    val transientClipMaxDurationFactor: Float
    val transientBufferDurationIncrementScaleFactor: Float
    val lowTransientBufferDurationIncrementScaleFactor: Float
    val lowestBitrateScaleFactor: Float
    val scalerThroughputEstimateInRDP: Float
    val maxAvailableBufferDurationScaleFactorLow: Float
    val maxAvailableBufferDurationScaleFactorHigh: Float
    val shouldCompensateMaxBufferForBufferingDelay: Boolean
    val shouldCompensateMaxBufferForStartupDelay: Boolean
    val shouldCompensateForDownloaderStall: Boolean
    val maxNumCancellationsPerFragment: Int
    val shouldAllowAggressiveRDPForLowBuffer: Boolean
    val shouldUseThroughputEstimateInRDP: Boolean
    val shouldAdjustBufferLowWatermarkForCVBR: Boolean
    val scalerThroughputEstimateInGetBolaBitRate: Float
    val shouldUseThroughputEstimateInGetBolaBitRate: Boolean
    val bufferLowWatermarkSecondsForLowTransient: Float
    val shouldAdjustBufferLowWatermarkForLowTransient: Boolean
    val shouldUseRealBufferForTimeoutCalculation: Boolean
    val reservedBandwidthForAudioBitsPerSecond: Float
    val shouldSwitchHybridBolaOnTransientStates: Boolean
    val scalerThroughputEstimateInGetBolaBitRateLowTransient: Float
    val audioSubtitleConcurrentDownloadRequests: Int
    val videoConcurrentDownloadRequests: Int
    val numberOfFutureFragmentsToCheck: Int
    val audioSubtitleDownloadTimeoutMillis: Long
    val minVideoDownloadTimeoutMillis: Long
    val maxVideoDownloadTimeoutMillis: Long
    val videoDownloadReservedTimeMillis: Long
    val videoDownloadTimeoutWhenNotPlayingMillis: Long
    val fragmentSizeOverhead: Float
    val shouldResetStateVariablesOnResume: Boolean
    /**
     * Each strategy comes both as a String and as a validated Int, and FixedBolaConfig resolves
     * the two independently; nothing in this interface keeps the pair consistent.
     */
    val timeoutCalculationStrategy: String
    val validatedTimeoutCalculationStrategy: Int
    val reviewDownloadProgressStrategy: String
    val validatedReviewDownloadProgressStrategy: Int
}
