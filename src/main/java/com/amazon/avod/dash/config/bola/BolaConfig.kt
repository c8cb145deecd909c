/*
 * Defines one process-wide set of tuning values for the Bola bitrate logic and its download
 * timeouts, each backed by a dynamic configuration entry with a hard-coded default. Each setting
 * passes through three layers: a private key string, a private ConfigurationValue built from that
 * key and a default by the MediaConfigBase factory methods, and a public BolaConfigInterface
 * override that reads that ConfigurationValue's value. The overrides have initializers, so they
 * are evaluated once, top to bottom, when the object is first initialized; only the public
 * algorithm field stays a live ConfigurationValue. Enum settings are exposed as names and as
 * ordinals, and two strategy ordinals fall back to fixed numbers when the name does not map.
 */
package com.amazon.avod.dash.config.bola

import amazon.android.config.ConfigurationValue
import com.amazon.avod.content.dash.quality.heuristic.ReviewDownloadProgressStrategy
import com.amazon.avod.content.dash.quality.heuristic.TimeoutStrategy
import com.amazon.avod.media.TimeSpan
import com.amazon.avod.media.framework.config.MediaConfigBase
import com.amazon.avod.util.DLog
import java.util.concurrent.TimeUnit

/**
 * Dynamic config class that allows for configuration of the Bola algorithm and its associated
 * components.
 *
 * The default bufferLowWatermark is 6 seconds and the default bufferHighWatermark is 20 seconds.
 */
object BolaConfig : MediaConfigBase(), BolaConfigInterface {

    /**
     * Each string here is the key handed to one new...ConfigValue call below. The string, not the
     * Kotlin constant name, identifies the stored setting, so renaming a constant changes nothing
     * outside this object, while editing a string makes its field read a different setting.
     */
    private const val PLAYBACK_BOLA_ALGORITHM = "playback_bolaAlgorithm"
    private const val PLAYBACK_BOLA_BUFFER_SCALER = "playback_bolaBufferScaler"
    private const val PLAYBACK_BOLA_TRADEOFF_FACTOR = "playback_bolaTradeOffFactor"
    private const val PLAYBACK_BOLA_MIN_ABANDON_BITRATE_PERCENT = "playback_minAbandonBitratePercent"
    private const val PLAYBACK_BOLA_BUFFER_LOW_WATERMARK = "playback_bolaBufferLowWatermarkSeconds"
    private const val PLAYBACK_BOLA_BUFFER_HIGH_WATERMARK = "playback_bolaBufferHighWatermarkSeconds"
    private const val PLAYBACK_BOLA_TRANSIENT_BUFFER_THRESHOLD_SECONDS = "playback_bolaTransientStateBufferThresholdSeconds"
    private const val PLAYBACK_BOLA_ABANDON_GOODNESS_VALUE_THRESHOLD = "playback_bolaAbandonGoodnessValueThreshold"
    private const val PLAYBACK_BOLA_STARTUP_BITRATE_PERCENT = "playback_bolaStartupBitratePercent"
    private const val PLAYBACK_BOLA_RAMP_UP_GOODNESS_VALUE_FACTOR = "playback_bolaRampUpGoodnessValueFactor"
    private const val PLAYBACK_BOLA_MAX_RAMP_UP_QUALITY_LEVEL = "playback_bolaMaxRampUpQualityLevel"
    private const val PLAYBACK_BOLA_TRANSIENT_CLIP_MAX_DURATION_FACTOR = "playback_bolaTransientClipMaxDurationFactor"
    private const val PLAYBACK_BOLA_TRANSIENT_BUFFER_DURATION_INCREMENT_SCALE_FACTOR = "playback_bolaTransientBufferDurationIncrementScaleFactor"
    private const val PLAYBACK_BOLA_LOW_TRANSIENT_BUFFER_DURATION_INCREMENT_SCALE_FACTOR = "playback_bolaLowTransientBufferDurationIncrementScaleFactor"
    private const val PLAYBACK_BOLA_LOWEST_BITRATE_SCALE_FACTOR = "playback_bolaLowestBitrateScaleFactor"
    private const val PLAYBACK_BOLA_SCALER_THROUGHPUT_ESTIMATE_IN_RDP = "playback_bolaScalerThroughputEstimateInRDP"
    private const val PLAYBACK_BOLA_MAX_AVAILABLE_BUFFER_DURATION_SCALE_FACTOR_LOW = "playback_bolaMaxAvailableBufferDurationScaleFactorLow"
    private const val PLAYBACK_BOLA_MAX_AVAILABLE_BUFFER_DURATION_SCALE_FACTOR_HIGH = "playback_bolaMaxAvailableBufferDurationScaleFactorHigh"
    private const val PLAYBACK_BOLA_COMPENSATE_MAX_BUFFER_FOR_BUFFERING_DELAY = "playback_bolaShouldCompensateMaxBufferForBufferingDelay"
    private const val PLAYBACK_BOLA_SHOULD_COMPENSATE_MAX_BUFFER_FOR_STARTUP_DELAY = "playback_bolaShouldCompensateMaxBufferForStartupDelay"
    private const val PLAYBACK_BOLA_SHOULD_COMPENSATE_FOR_DOWNLOADER_STALL = "playback_bolaShouldCompensateForDownloaderStall"
    private const val PLAYBACK_BOLA_MAX_NUM_CANCELLATIONS_PER_FRAGMENT = "playback_bolaMaxNumCancellationsPerFragment"
    private const val PLAYBACK_BOLA_ALOW_AGGRESSIVE_RDP_FOR_LOW_BUFFER = "playback_bolaShouldAllowAggressiveRDPForLowBuffer"
    private const val PLAYBACK_BOLA_SHOULD_USE_THROUGHPUT_ESTIMATE_IN_RDP = "playback_bolaShouldUseThroughputEstimateInRDP"
    private const val PLAYBACK_BOLA_SHOULD_ADJUST_BUFFER_LOW_WATER_MARK_FOR_CVBR = "playback_bolaShouldAdjustBufferLowWatermarkForCVBR"
    private const val PLAYBACK_BOLA_SCALER_THROUGHPUT_ESTIMATE_IN_GET_BITRATE = "playback_bolaScalerThroughputEstimateInGetBolaBitRate"
    private const val PLAYBACK_BOLA_SHOULD_USE_THROUGHPUT_ESTIMATE_IN_GET_BITRATE = "playback_bolaShouldUseThroughputEstimateInGetBolaBitRate"
    private const val PLAYBACK_BOLA_BUFFER_LOW_WATERMARK_SECONDS_FOR_LOW_TRANSIENT = "playback_bolaBufferLowWatermarkSecondsForLowTransient"
    private const val PLAYBACK_BOLA_SHOULD_ADJUST_BUFFER_LOW_WATERMARK_FOR_LOW_TRANSIENT = "playback_bolaShouldAdjustBufferLowWatermarkForLowTransient"
    private const val PLAYBACK_BOLA_SHOULD_USE_REAL_BUFFER_FOR_TIMEOUT_CALCULATION = "playback_bolaShouldUseRealBufferForTimeoutCalculation"
    private const val PLAYBACK_BOLA_RESERVED_BANDWIDTH_FOR_AUDIO_BITS_PER_SECOND = "playback_bolaReservedBandwidthForAudioBitsPerSecond"
    private const val PLAYBACK_BOLA_SHOULD_SWITCH_HYBRID_BOLA_ON_TRANSIENT_STATES = "playback_bolaShouldSwitchHybridBolaOnTransientStates"
    private const val PLAYBACK_BOLA_SCALER_THROUGHPUT_ESTIMATE_IN_GET_BITRATE_LOW_TRANSIENT = "playback_bolaScalerThroughputEstimateInGetBolaBitRateLowTransient"
    private const val PLAYBACK_BOLA_AUDIO_SUBTITLE_CONCURRENT_DOWNLOAD_REQUESTS = "playback_bolaAudioSubtitleConcurrentDownloadRequests"
    private const val PLAYBACK_BOLA_VIDEO_CONCURRENT_DOWNLOAD_REQUESTS = "playback_bolaVideoConcurrentDownloadRequests"
    private const val PLAYBACK_BOLA_NUM_FUTURE_FRAGMENTS_TO_CHECK = "playback_bolaNumberOfFutureFragmentsToCheck"
    private const val PLAYBACK_BOLA_AUDIO_SUBTITLE_DOWNLOAD_TIMEOUT_MILLISECOND = "playback_bolaAudioSubtitleDownloadTimeoutMillis"
    private const val PLAYBACK_BOLA_MIN_VIDEO_DOWNLOAD_TIMEOUT_MILLIS = "playback_bolaMinVideoDownloadTimeoutMillis"
    private const val PLAYBACK_BOLA_MAX_VIDEO_DOWNLOAD_TIMEOUT_MILLIS = "playback_bolaMaxVideoDownloadTimeoutMillis"
    private const val PLAYBACK_BOLA_VIDEO_DOWNLOAD_TIMEOUT_RESERVED_TIME_MILLIS = "playback_bolaVideoDownloadReservedTimeMillis"
    private const val PLAYBACK_BOLA_VIDEO_DOWNLOAD_TIMEOUT_WHEN_NOT_PLAYING_MILLIS = "playback_bolaVideoDownloadTimeoutWhenNotPlayingMillis"
    private const val PLAYBACK_BOLA_FRAGMENT_SIZE_OVERHEAD = "playback_bolaFragmentSizeOverhead"
    /**
     * Unlike its neighbours, this key string has no "bola" segment, so the setting is looked up as
     * "playback_shouldResetStateVariablesOnResume" exactly as written.
     */
    private const val PLAYBACK_BOLA_SHOULD_RESET_STATE_VARIABLES_ON_RESUME = "playback_shouldResetStateVariablesOnResume"
    private const val PLAYBACK_BOLA_TIMEOUT_CALCULATION_STRATEGY = "playback_bolaTimeoutCalculationStrategy"
    private const val PLAYBACK_BOLA_REVIEW_DOWNLOAD_PROGRESS_STRATEGY = "playback_BolaReviewDownloadProgressStrategy"

    /**
     * Configuration values and their defaults
     */
    val algorithm: ConfigurationValue<BolaAlgorithm> = newEnumConfigValue(
            PLAYBACK_BOLA_ALGORITHM,
            BolaAlgorithm.DYNAMIC_TRADE_OFF_FACTOR,
            BolaAlgorithm::class.java)

    /**
     * The private ConfigurationValue fields start here. Each pairs a key with a typed default.
     * They must stay declared above the overrides that read them, because object property
     * initializers run in source order and a field read before its own initializer has run would
     * still be null.
     */
    private val BUFFER_SCALER: ConfigurationValue<Float> = newFloatConfigValue(
            PLAYBACK_BOLA_BUFFER_SCALER,
            0.0f)

    /**
     * The default trade-off factor is 10, which becomes tradeOffFactor unless the configuration
     * supplies another value.
     */
    private val TRADEOFF_FACTOR: ConfigurationValue<Float> = newFloatConfigValue(
            PLAYBACK_BOLA_TRADEOFF_FACTOR,
            10f)

    /**
     * The default of 0 is passed through unchanged as minAbandonBitratePercent.
     */
    private val MIN_ABANDON_BITRATE_PERCENT: ConfigurationValue<Float> = newFloatConfigValue(
            PLAYBACK_BOLA_MIN_ABANDON_BITRATE_PERCENT,
            0f)

    private val BUFFER_LOW_WATERMARK_SECONDS: ConfigurationValue<Float> = newFloatConfigValue(
            PLAYBACK_BOLA_BUFFER_LOW_WATERMARK,
            6f)

    private val BUFFER_HIGH_WATERMARK_SECONDS: ConfigurationValue<Float> = newFloatConfigValue(
            PLAYBACK_BOLA_BUFFER_HIGH_WATERMARK,
            20f)

    /**
     * The default transient threshold of 4 seconds sits below the default low watermark of 6
     * seconds.
     */
    private val TRANSIENT_STATE_BUFFER_THRESHOLD_SECONDS: ConfigurationValue<Float> = newFloatConfigValue(
            PLAYBACK_BOLA_TRANSIENT_BUFFER_THRESHOLD_SECONDS,
            4f)

    /**
     * The default of 0.5 becomes abandonGoodnessValueThreshold.
     */
    private val ABANDON_GOODNESS_VALUE_THRESHOLD: ConfigurationValue<Float> = newFloatConfigValue(
            PLAYBACK_BOLA_ABANDON_GOODNESS_VALUE_THRESHOLD,
            0.5f)

    private val STARTUP_BITRATE_PERCENT: ConfigurationValue<Float> = newFloatConfigValue(
            PLAYBACK_BOLA_STARTUP_BITRATE_PERCENT,
            0.5f)

    private val RAMP_UP_GOODNESS_VALUE_FACTOR: ConfigurationValue<Float> = newFloatConfigValue(
            PLAYBACK_BOLA_RAMP_UP_GOODNESS_VALUE_FACTOR,
            0.95f)

    private val MAX_RAMP_UP_QUALITY_LEVEL: ConfigurationValue<Int> = newIntConfigValue(
            PLAYBACK_BOLA_MAX_RAMP_UP_QUALITY_LEVEL,
            2)

    /**
     * The default clip duration factor of 0.99 is exposed as transientClipMaxDurationFactor
     * without any range check here.
     */
    private val TRANSIENT_CLIP_MAX_DURATION_FACTOR: ConfigurationValue<Float> = newFloatConfigValue(
            PLAYBACK_BOLA_TRANSIENT_CLIP_MAX_DURATION_FACTOR,
            0.99f)

    /**
     * By default the low-transient increment factor (0.7, next field) is smaller than this
     * transient factor (0.9).
     */
    private val TRANSIENT_BUFFER_DURATION_INCREMENT_SCALE_FACTOR: ConfigurationValue<Float> = newFloatConfigValue(
            PLAYBACK_BOLA_TRANSIENT_BUFFER_DURATION_INCREMENT_SCALE_FACTOR,
            0.9f)

    private val LOW_TRANSIENT_BUFFER_DURATION_INCREMENT_SCALE_FACTOR: ConfigurationValue<Float> = newFloatConfigValue(
            PLAYBACK_BOLA_LOW_TRANSIENT_BUFFER_DURATION_INCREMENT_SCALE_FACTOR,
            0.7f)

    /**
     * The default lowest-bitrate scale factor is 3, a multiplier well above the 0 to 1 range of
     * most neighbouring factors.
     */
    private val LOWEST_BITRATE_SCALE_FACTOR: ConfigurationValue<Float> = newFloatConfigValue(
            PLAYBACK_BOLA_LOWEST_BITRATE_SCALE_FACTOR,
            3f)

    /**
     * Three throughput scalers exist with separate defaults: 0.5 here for RDP, and 0.9 each for
     * the get-bitrate path and its low-transient variant.
     */
    private val SCALER_THROUGHPUT_ESTIMATE_IN_RDP: ConfigurationValue<Float> = newFloatConfigValue(
            PLAYBACK_BOLA_SCALER_THROUGHPUT_ESTIMATE_IN_RDP,
            0.5f)

    /**
     * The low and high max-available-buffer scale factors both default to 1.0, so they start out
     * equal.
     */
    private val MAX_AVAILABLE_BUFFER_DURATION_SCALE_FACTOR_LOW: ConfigurationValue<Float> = newFloatConfigValue(
            PLAYBACK_BOLA_MAX_AVAILABLE_BUFFER_DURATION_SCALE_FACTOR_LOW,
            1.0f)

    private val MAX_AVAILABLE_BUFFER_DURATION_SCALE_FACTOR_HIGH: ConfigurationValue<Float> = newFloatConfigValue(
            PLAYBACK_BOLA_MAX_AVAILABLE_BUFFER_DURATION_SCALE_FACTOR_HIGH,
            1.0f)

    /**
     * This field name is used as it stands. Like every boolean setting in this object except
     * SHOULD_RESET_STATE_VARIABLES_ON_RESUME, it defaults to false.
     */
    private val PLAYBACK_BOLACOMPENSATE_MAX_BUFFER_FOR_BUFFERING_DELAY: ConfigurationValue<Boolean> = newBooleanConfigValue(
            PLAYBACK_BOLA_COMPENSATE_MAX_BUFFER_FOR_BUFFERING_DELAY,
            false)

    private val SHOULD_COMPENSATE_MAX_BUFFER_FOR_STARTUP_DELAY: ConfigurationValue<Boolean> = newBooleanConfigValue(
            PLAYBACK_BOLA_SHOULD_COMPENSATE_MAX_BUFFER_FOR_STARTUP_DELAY,
            false)

    private val SHOULD_COMPENSATE_FOR_DOWNLOADER_STALL: ConfigurationValue<Boolean> = newBooleanConfigValue(
            PLAYBACK_BOLA_SHOULD_COMPENSATE_FOR_DOWNLOADER_STALL,
            false)

    /**
     * The default allows 1 cancellation per fragment.
     */
    private val MAX_NUM_CANCELLATIONS_PER_FRAGMENT: ConfigurationValue<Int> = newIntConfigValue(
            PLAYBACK_BOLA_MAX_NUM_CANCELLATIONS_PER_FRAGMENT,
            1)

    private val SHOULD_ALLOW_AGGRESSIVE_RDP_FOR_LOW_BUFFER: ConfigurationValue<Boolean> = newBooleanConfigValue(
            PLAYBACK_BOLA_ALOW_AGGRESSIVE_RDP_FOR_LOW_BUFFER,
            false)

    private val SHOULD_USE_THROUGHPUT_ESTIMATE_IN_RDP: ConfigurationValue<Boolean> = newBooleanConfigValue(
            PLAYBACK_BOLA_SHOULD_USE_THROUGHPUT_ESTIMATE_IN_RDP,
            false)

    private val ADJUST_BUFFER_LOW_WATERMARK_FOR_CVBR: ConfigurationValue<Boolean> = newBooleanConfigValue(
            PLAYBACK_BOLA_SHOULD_ADJUST_BUFFER_LOW_WATER_MARK_FOR_CVBR,
            false)

    private val SCALER_THROUGHPUT_ESTIMATE_IN_GET_BITRATE: ConfigurationValue<Float> = newFloatConfigValue(
            PLAYBACK_BOLA_SCALER_THROUGHPUT_ESTIMATE_IN_GET_BITRATE,
            0.9f)

    private val SHOULD_USE_THROUGHPUT_ESTIMATE_IN_GET_BITRATE: ConfigurationValue<Boolean> = newBooleanConfigValue(
            PLAYBACK_BOLA_SHOULD_USE_THROUGHPUT_ESTIMATE_IN_GET_BITRATE,
            false)

    /**
     * The default of 6 seconds equals the regular low watermark default, so the two watermarks
     * only differ once one of them is configured.
     */
    private val BUFFER_LOW_WATERMARK_SECONDS_FOR_LOW_TRANSIENT: ConfigurationValue<Float> = newFloatConfigValue(
            PLAYBACK_BOLA_BUFFER_LOW_WATERMARK_SECONDS_FOR_LOW_TRANSIENT,
            6f)

    private val ADJUST_BUFFER_LOW_WATERMARK_FOR_LOW_TRANSIENT: ConfigurationValue<Boolean> = newBooleanConfigValue(
            PLAYBACK_BOLA_SHOULD_ADJUST_BUFFER_LOW_WATERMARK_FOR_LOW_TRANSIENT,
            false)

    private val SHOULD_USE_REAL_BUFFER_FOR_TIMEOUT_CALCULATION: ConfigurationValue<Boolean> = newBooleanConfigValue(
            PLAYBACK_BOLA_SHOULD_USE_REAL_BUFFER_FOR_TIMEOUT_CALCULATION,
            false)

    /**
     * The default reserves 0 bits per second for audio.
     */
    private val RESERVED_BANDWIDTH_FOR_AUDIO_BITS_PER_SECOND: ConfigurationValue<Float> = newFloatConfigValue(
            PLAYBACK_BOLA_RESERVED_BANDWIDTH_FOR_AUDIO_BITS_PER_SECOND,
            0.0f)

    private val SHOULD_SWITCH_HYBRID_BOLA_ON_TRANSIENT_STATES: ConfigurationValue<Boolean> = newBooleanConfigValue(
            PLAYBACK_BOLA_SHOULD_SWITCH_HYBRID_BOLA_ON_TRANSIENT_STATES,
            false)

    private val SCALER_THROUGHPUT_ESTIMATE_IN_GET_BITRATE_LOW_TRANSIENT: ConfigurationValue<Float> = newFloatConfigValue(
            PLAYBACK_BOLA_SCALER_THROUGHPUT_ESTIMATE_IN_GET_BITRATE_LOW_TRANSIENT,
            0.9f)

    /**
     * Audio/subtitle and video each default to 1 concurrent download request. The two counts are
     * configured independently.
     */
    private val AUDIO_SUBTITLE_CONCURRENT_DOWNLOAD_REQUESTS: ConfigurationValue<Int> = newIntConfigValue(
            PLAYBACK_BOLA_AUDIO_SUBTITLE_CONCURRENT_DOWNLOAD_REQUESTS,
            1)

    private val VIDEO_CONCURRENT_DOWNLOAD_REQUESTS: ConfigurationValue<Int> = newIntConfigValue(
            PLAYBACK_BOLA_VIDEO_CONCURRENT_DOWNLOAD_REQUESTS,
            1)

    /**
     * The default checks 1 future fragment.
     */
    private val NUM_FUTURE_FRAGMENTS_TO_CHECK: ConfigurationValue<Int> = newIntConfigValue(
            PLAYBACK_BOLA_NUM_FUTURE_FRAGMENTS_TO_CHECK,
            1)

    /**
     * Time settings use the time factory, which takes a TimeSpan default and
     * TimeUnit.MILLISECONDS. The audio/subtitle default is 3000 ms.
     */
    private val AUDIO_SUBTITLE_DOWNLOAD_TIMEOUT_MILLIS: ConfigurationValue<TimeSpan> = newTimeConfigurationValue(
            PLAYBACK_BOLA_AUDIO_SUBTITLE_DOWNLOAD_TIMEOUT_MILLISECOND,
            TimeSpan.fromMilliseconds(3000),
            TimeUnit.MILLISECONDS)

    private val MIN_VIDEO_DOWNLOAD_TIMEOUT_MILLIS: ConfigurationValue<TimeSpan> = newTimeConfigurationValue(
            PLAYBACK_BOLA_MIN_VIDEO_DOWNLOAD_TIMEOUT_MILLIS,
            TimeSpan.fromMilliseconds(2500),
            TimeUnit.MILLISECONDS)

    private val MAX_VIDEO_DOWNLOAD_TIMEOUT_MILLIS: ConfigurationValue<TimeSpan> = newTimeConfigurationValue(
            PLAYBACK_BOLA_MAX_VIDEO_DOWNLOAD_TIMEOUT_MILLIS,
            TimeSpan.fromMilliseconds(7000),
            TimeUnit.MILLISECONDS)

    /**
     * The default reserved time is 2000 ms.
     */
    private val VIDEO_DOWNLOAD_TIMEOUT_RESERVED_TIME_MILLIS: ConfigurationValue<TimeSpan> = newTimeConfigurationValue(
            PLAYBACK_BOLA_VIDEO_DOWNLOAD_TIMEOUT_RESERVED_TIME_MILLIS,
            TimeSpan.fromMilliseconds(2000),
            TimeUnit.MILLISECONDS)

    /**
     * The default timeout while not playing is 6000 ms, inside the default 2500 to 7000 ms min/max
     * span.
     */
    private val VIDEO_DOWNLOAD_TIMEOUT_WHEN_NOT_PLAYING_MILLIS: ConfigurationValue<TimeSpan> = newTimeConfigurationValue(
            PLAYBACK_BOLA_VIDEO_DOWNLOAD_TIMEOUT_WHEN_NOT_PLAYING_MILLIS,
            TimeSpan.fromMilliseconds(6000),
            TimeUnit.MILLISECONDS)

    /**
     * The default overhead multiplier is 1.3, exposed as fragmentSizeOverhead.
     */
    private val FRAGMENT_SIZE_OVERHEAD: ConfigurationValue<Float> = newFloatConfigValue(
            PLAYBACK_BOLA_FRAGMENT_SIZE_OVERHEAD,
            1.3f)

    /**
     * This is the only boolean setting whose default is true.
     */
    private val SHOULD_RESET_STATE_VARIABLES_ON_RESUME: ConfigurationValue<Boolean> = newBooleanConfigValue(
            PLAYBACK_BOLA_SHOULD_RESET_STATE_VARIABLES_ON_RESUME,
            true)

    /**
     * The enum settings are built with the enum class so that the stored value can be typed. The
     * default strategy is BUFFERED_DURATION.
     */
    private val TIME_OUT_CALCULATION_STRATEGY: ConfigurationValue<TimeoutStrategy> = newEnumConfigValue(
            PLAYBACK_BOLA_TIMEOUT_CALCULATION_STRATEGY,
            TimeoutStrategy.BUFFERED_DURATION,
            TimeoutStrategy::class.java)

    private val REVIEW_DOWNLOAD_PROGRESS_STRATEGY: ConfigurationValue<ReviewDownloadProgressStrategy> = newEnumConfigValue(
            PLAYBACK_BOLA_REVIEW_DOWNLOAD_PROGRESS_STRATEGY,
            ReviewDownloadProgressStrategy.EARLY_REVIEW_DOWNLOAD_PROGRESS,
            ReviewDownloadProgressStrategy::class.java)

    // Getter for bolaAlgorithm.
    override val bolaAlgorithm: String = algorithm.value.name

    /**
     * This is the position of the configured constant in BolaAlgorithm's declaration order.
     * Reordering that enum changes the number consumers receive, even though the configured name
     * stays the same.
     */
    override val bolaAlgorithmIndex = algorithm.value.ordinal

    /**
     * The overrides start here. Each captures .value once, during object initialization. A
     * configuration change made later is visible through algorithm.value, but not through these
     * properties.
     */
    override val bufferScaler = BUFFER_SCALER.value.toFloat()

    override val tradeOffFactor = TRADEOFF_FACTOR.value.toFloat()

    override val bufferLowWatermarkSeconds = BUFFER_LOW_WATERMARK_SECONDS.value.toFloat()

    override val bufferHighWatermarkSeconds = BUFFER_HIGH_WATERMARK_SECONDS.value.toFloat()

    override val transientStateBufferThresholdSeconds = TRANSIENT_STATE_BUFFER_THRESHOLD_SECONDS.value.toFloat()

    override val minAbandonBitratePercent = MIN_ABANDON_BITRATE_PERCENT.value.toFloat()

    override val abandonGoodnessValueThreshold = ABANDON_GOODNESS_VALUE_THRESHOLD.value.toFloat()

    override val startupBitratePercent = STARTUP_BITRATE_PERCENT.value.toFloat()

    override val rampUpGoodnessValueFactor = RAMP_UP_GOODNESS_VALUE_FACTOR.value.toFloat()

    /**
     * MAX_RAMP_UP_QUALITY_LEVEL is already a ConfigurationValue<Int>, so toInt keeps the number
     * unchanged. The same holds for the other Int and Float conversions in this block.
     */
    override val maxRampUpQualityLevel = MAX_RAMP_UP_QUALITY_LEVEL.value.toInt()

    override val transientClipMaxDurationFactor = TRANSIENT_CLIP_MAX_DURATION_FACTOR.value.toFloat()

    override val transientBufferDurationIncrementScaleFactor = TRANSIENT_BUFFER_DURATION_INCREMENT_SCALE_FACTOR.value.toFloat()

    override val lowTransientBufferDurationIncrementScaleFactor = LOW_TRANSIENT_BUFFER_DURATION_INCREMENT_SCALE_FACTOR.value.toFloat()

    override val lowestBitrateScaleFactor = LOWEST_BITRATE_SCALE_FACTOR.value.toFloat()

    override val scalerThroughputEstimateInRDP = SCALER_THROUGHPUT_ESTIMATE_IN_RDP.value.toFloat()

    override val maxAvailableBufferDurationScaleFactorLow = MAX_AVAILABLE_BUFFER_DURATION_SCALE_FACTOR_LOW.value.toFloat()

    override val maxAvailableBufferDurationScaleFactorHigh = MAX_AVAILABLE_BUFFER_DURATION_SCALE_FACTOR_HIGH.value.toFloat()

    override val shouldCompensateMaxBufferForBufferingDelay = PLAYBACK_BOLACOMPENSATE_MAX_BUFFER_FOR_BUFFERING_DELAY.value

    override val shouldCompensateMaxBufferForStartupDelay = SHOULD_COMPENSATE_MAX_BUFFER_FOR_STARTUP_DELAY.value

    override val shouldCompensateForDownloaderStall = SHOULD_COMPENSATE_FOR_DOWNLOADER_STALL.value

    override val maxNumCancellationsPerFragment = MAX_NUM_CANCELLATIONS_PER_FRAGMENT.value.toInt()

    override val shouldAllowAggressiveRDPForLowBuffer = SHOULD_ALLOW_AGGRESSIVE_RDP_FOR_LOW_BUFFER.value

    override val shouldUseThroughputEstimateInRDP = SHOULD_USE_THROUGHPUT_ESTIMATE_IN_RDP.value

    override val shouldAdjustBufferLowWatermarkForCVBR = ADJUST_BUFFER_LOW_WATERMARK_FOR_CVBR.value

    override val scalerThroughputEstimateInGetBolaBitRate = SCALER_THROUGHPUT_ESTIMATE_IN_GET_BITRATE.value.toFloat()

    override val shouldUseThroughputEstimateInGetBolaBitRate = SHOULD_USE_THROUGHPUT_ESTIMATE_IN_GET_BITRATE.value

    /**
     * Paired with shouldAdjustBufferLowWatermarkForLowTransient below, so the alternate low
     * watermark and its on/off switch are both available to the consumer.
     */
    override val bufferLowWatermarkSecondsForLowTransient = BUFFER_LOW_WATERMARK_SECONDS_FOR_LOW_TRANSIENT.value.toFloat()

    override val shouldAdjustBufferLowWatermarkForLowTransient = ADJUST_BUFFER_LOW_WATERMARK_FOR_LOW_TRANSIENT.value

    override val shouldUseRealBufferForTimeoutCalculation = SHOULD_USE_REAL_BUFFER_FOR_TIMEOUT_CALCULATION.value

    override val reservedBandwidthForAudioBitsPerSecond = RESERVED_BANDWIDTH_FOR_AUDIO_BITS_PER_SECOND.value.toFloat()

    override val shouldSwitchHybridBolaOnTransientStates = SHOULD_SWITCH_HYBRID_BOLA_ON_TRANSIENT_STATES.value

    override val scalerThroughputEstimateInGetBolaBitRateLowTransient = SCALER_THROUGHPUT_ESTIMATE_IN_GET_BITRATE_LOW_TRANSIENT.value.toFloat()

    override val audioSubtitleConcurrentDownloadRequests = AUDIO_SUBTITLE_CONCURRENT_DOWNLOAD_REQUESTS.value.toInt()

    override val videoConcurrentDownloadRequests = VIDEO_CONCURRENT_DOWNLOAD_REQUESTS.value.toInt()

    /**
     * This is read without toInt, but it is still an Int because the field is
     * ConfigurationValue<Int>.
     */
    override val numberOfFutureFragmentsToCheck = NUM_FUTURE_FRAGMENTS_TO_CHECK.value

    /**
     * totalMilliseconds turns each TimeSpan into a millisecond count, so the 3000 ms default comes
     * out as 3000. The next four overrides follow the same pattern.
     */
    override val audioSubtitleDownloadTimeoutMillis = AUDIO_SUBTITLE_DOWNLOAD_TIMEOUT_MILLIS.value.totalMilliseconds

    override val minVideoDownloadTimeoutMillis = MIN_VIDEO_DOWNLOAD_TIMEOUT_MILLIS.value.totalMilliseconds

    override val maxVideoDownloadTimeoutMillis = MAX_VIDEO_DOWNLOAD_TIMEOUT_MILLIS.value.totalMilliseconds

    override val videoDownloadReservedTimeMillis = VIDEO_DOWNLOAD_TIMEOUT_RESERVED_TIME_MILLIS.value.totalMilliseconds

    override val videoDownloadTimeoutWhenNotPlayingMillis = VIDEO_DOWNLOAD_TIMEOUT_WHEN_NOT_PLAYING_MILLIS.value.totalMilliseconds

    override val fragmentSizeOverhead = FRAGMENT_SIZE_OVERHEAD.value.toFloat()

    override val shouldResetStateVariablesOnResume = SHOULD_RESET_STATE_VARIABLES_ON_RESUME.value

    /**
     * This exposes the enum constant's name as a String. The validated ordinal below is computed
     * from that String.
     */
    override val timeoutCalculationStrategy = TIME_OUT_CALCULATION_STRATEGY.value.name

    /**
     * Ordinal of the configured timeout strategy, or the default ordinal if the name is not valid
     */
    override val validatedTimeoutCalculationStrategy = try {
        // valueOf maps the name back to its TimeoutStrategy constant, and ordinal gives its
        // declaration position. A reordered enum therefore yields a different number.
        TimeoutStrategy.valueOf(timeoutCalculationStrategy).ordinal
    } catch (exception: IllegalArgumentException) {
        // A name that matches no constant throws IllegalArgumentException. That exception is
        // logged rather than rethrown, so initialization of the object continues.
        DLog.exceptionf(exception, "Not valid TimeoutStrategy mapping; fallback to default")
        // The fallback is a fixed literal. It is not derived from the BUFFERED_DURATION default,
        // so it does not follow any reordering of TimeoutStrategy.
        3
    }

    override val reviewDownloadProgressStrategy = REVIEW_DOWNLOAD_PROGRESS_STRATEGY.value.name

    /**
     * Ordinal of the configured review download progress strategy, or the default ordinal if the
     * name is not valid
     */
    override val validatedReviewDownloadProgressStrategy = try {
        ReviewDownloadProgressStrategy.valueOf(reviewDownloadProgressStrategy).ordinal
    } catch (exception: IllegalArgumentException) {
        // An unmatched name is logged and the object keeps initializing instead of failing.
        DLog.exceptionf(exception, "Not valid ReviewDownloadProgressStrategy mapping; fallback to default")
        // The fallback is the fixed literal 1. It is independent of the
        // EARLY_REVIEW_DOWNLOAD_PROGRESS default and of the enum's declaration order.
        1
    }
}
