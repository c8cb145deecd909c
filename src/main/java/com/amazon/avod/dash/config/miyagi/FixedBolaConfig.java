/*
 * Builds a fixed BOLA settings snapshot. The constructor hands three override maps to
 * HeuristicsConfigBase. Then, for each of the 48 interface properties, it looks up the key bola_
 * plus the property name through the typed get*ConfigValue helper, passes the wrapped config's
 * current value as the fallback, and stores the result in a final field. The getters only return
 * those fields and never touch the maps or the wrapped config again. Which of the three maps wins
 * when several hold the same key is settled in HeuristicsConfigBase, not here.
 */
package com.amazon.avod.dash.config.miyagi;

import com.amazon.avod.dash.config.bola.BolaConfigInterface;
import java.util.Map;

/**
 * Fixed implementation of the {@link BolaConfigInterface}. Every value is resolved once, at construction: an override
 * replaces the wrapped config's value, and a value that fails to parse keeps the wrapped value.
 */
public class FixedBolaConfig extends HeuristicsConfigBase implements BolaConfigInterface {
    /**
     * Each field snapshots one BolaConfigInterface property. All are final and set only in the
     * constructor, so the getters return the same value for the object's whole lifetime.
     */
    private final String mBolaAlgorithm;
    /**
     * Resolved separately from mBolaAlgorithm, so the index can disagree with the name when only
     * one of the two keys is overridden.
     */
    private final int mBolaAlgorithmIndex;
    private final float mBufferScaler;
    private final float mTradeOffFactor;
    private final float mBufferLowWatermarkSeconds;
    private final float mBufferHighWatermarkSeconds;
    private final float mTransientStateBufferThresholdSeconds;
    private final float mMinAbandonBitratePercent;
    private final float mAbandonGoodnessValueThreshold;
    private final float mStartupBitratePercent;
    private final float mRampUpGoodnessValueFactor;
    private final int mMaxRampUpQualityLevel;
    private final float mTransientClipMaxDurationFactor;
    private final float mTransientBufferDurationIncrementScaleFactor;
    private final float mLowTransientBufferDurationIncrementScaleFactor;
    private final float mLowestBitrateScaleFactor;
    private final float mScalerThroughputEstimateInRDP;
    private final float mMaxAvailableBufferDurationScaleFactorLow;
    private final float mMaxAvailableBufferDurationScaleFactorHigh;
    /**
     * Boolean flags resolved through getBooleanConfigValue, each with the wrapped config's flag as
     * its fallback.
     */
    private final boolean mShouldCompensateMaxBufferForBufferingDelay;
    private final boolean mShouldCompensateMaxBufferForStartupDelay;
    private final boolean mShouldCompensateForDownloaderStall;
    private final int mMaxNumCancellationsPerFragment;
    private final boolean mShouldAllowAggressiveRDPForLowBuffer;
    private final boolean mShouldUseThroughputEstimateInRDP;
    private final boolean mShouldAdjustBufferLowWatermarkForCVBR;
    private final float mScalerThroughputEstimateInGetBolaBitRate;
    private final boolean mShouldUseThroughputEstimateInGetBolaBitRate;
    private final float mBufferLowWatermarkSecondsForLowTransient;
    private final boolean mShouldAdjustBufferLowWatermarkForLowTransient;
    private final boolean mShouldUseRealBufferForTimeoutCalculation;
    private final float mReservedBandwidthForAudioBitsPerSecond;
    private final boolean mShouldSwitchHybridBolaOnTransientStates;
    private final float mScalerThroughputEstimateInGetBolaBitRateLowTransient;
    private final int mAudioSubtitleConcurrentDownloadRequests;
    private final int mVideoConcurrentDownloadRequests;
    private final int mNumberOfFutureFragmentsToCheck;
    /**
     * Millisecond timeouts are held as long to match the interface's Long properties.
     */
    private final long mAudioSubtitleDownloadTimeoutMillis;
    private final long mMinVideoDownloadTimeoutMillis;
    private final long mMaxVideoDownloadTimeoutMillis;
    private final long mVideoDownloadReservedTimeMillis;
    private final long mVideoDownloadTimeoutWhenNotPlayingMillis;
    private final float mFragmentSizeOverhead;
    private final boolean mShouldResetStateVariablesOnResume;
    /**
     * The String strategy and its validated int form are resolved under two keys, so either can be
     * overridden without the other.
     */
    private final String mTimeoutCalculationStrategy;
    private final int mValidatedTimeoutCalculationStrategy;
    private final String mReviewDownloadProgressStrategy;
    private final int mValidatedReviewDownloadProgressStrategy;

    /**
     * Takes three override maps, passed unchanged to HeuristicsConfigBase, and the config whose
     * values serve as fallbacks. config must be non-null, because every lookup below first calls
     * one of its getters.
     */
    public FixedBolaConfig(final Map<String, String> debugOverride,
            final Map<String, String> sessionSettingsOverride,
            final Map<String, String> appLoadOverride,
            final BolaConfigInterface config) {
        // Must come first, as Java requires. The get*ConfigValue lookups below are inherited from
        // HeuristicsConfigBase and can see the override maps only because this call handed them
        // over.
        super(debugOverride, sessionSettingsOverride, appLoadOverride);
        // The key is bola_ plus the interface property name. Java evaluates the fallback argument
        // before the lookup, so config.getBolaAlgorithm() runs even when an override wins, and
        // each of the 48 wrapped getters is called exactly once here.
        mBolaAlgorithm = getStringConfigValue("bola_bolaAlgorithm", config.getBolaAlgorithm());
        mBolaAlgorithmIndex = getIntegerConfigValue("bola_bolaAlgorithmIndex", config.getBolaAlgorithmIndex());
        // With a wrapped buffer scaler of 1.0 and an override bola_bufferScaler mapped to "1.5",
        // the field becomes 1.5f; with no entry for that key it stays 1.0f.
        mBufferScaler = getFloatConfigValue("bola_bufferScaler", config.getBufferScaler());
        mTradeOffFactor = getFloatConfigValue("bola_tradeOffFactor", config.getTradeOffFactor());
        // The low and high watermarks resolve under separate keys and are not compared here, so a
        // low override above the wrapped high value is kept as given.
        mBufferLowWatermarkSeconds = getFloatConfigValue("bola_bufferLowWatermarkSeconds", config.getBufferLowWatermarkSeconds());
        mBufferHighWatermarkSeconds = getFloatConfigValue("bola_bufferHighWatermarkSeconds", config.getBufferHighWatermarkSeconds());
        mTransientStateBufferThresholdSeconds = getFloatConfigValue("bola_transientStateBufferThresholdSeconds", config.getTransientStateBufferThresholdSeconds());
        mMinAbandonBitratePercent = getFloatConfigValue("bola_minAbandonBitratePercent", config.getMinAbandonBitratePercent());
        mAbandonGoodnessValueThreshold = getFloatConfigValue("bola_abandonGoodnessValueThreshold", config.getAbandonGoodnessValueThreshold());
        // Percent values are stored as the float the lookup returns: an override "50" gives 50.0f,
        // and this class does not scale it to a fraction.
        mStartupBitratePercent = getFloatConfigValue("bola_startupBitratePercent", config.getStartupBitratePercent());
        mRampUpGoodnessValueFactor = getFloatConfigValue("bola_rampUpGoodnessValueFactor", config.getRampUpGoodnessValueFactor());
        // Integer settings such as the maximum ramp-up quality level use the integer lookup; an
        // override replaces the wrapped level only if it parses as an integer.
        mMaxRampUpQualityLevel = getIntegerConfigValue("bola_maxRampUpQualityLevel", config.getMaxRampUpQualityLevel());
        mTransientClipMaxDurationFactor = getFloatConfigValue("bola_transientClipMaxDurationFactor", config.getTransientClipMaxDurationFactor());
        mTransientBufferDurationIncrementScaleFactor = getFloatConfigValue("bola_transientBufferDurationIncrementScaleFactor", config.getTransientBufferDurationIncrementScaleFactor());
        mLowTransientBufferDurationIncrementScaleFactor = getFloatConfigValue("bola_lowTransientBufferDurationIncrementScaleFactor", config.getLowTransientBufferDurationIncrementScaleFactor());
        mLowestBitrateScaleFactor = getFloatConfigValue("bola_lowestBitrateScaleFactor", config.getLowestBitrateScaleFactor());
        mScalerThroughputEstimateInRDP = getFloatConfigValue("bola_scalerThroughputEstimateInRDP", config.getScalerThroughputEstimateInRDP());
        mMaxAvailableBufferDurationScaleFactorLow = getFloatConfigValue("bola_maxAvailableBufferDurationScaleFactorLow", config.getMaxAvailableBufferDurationScaleFactorLow());
        mMaxAvailableBufferDurationScaleFactorHigh = getFloatConfigValue("bola_maxAvailableBufferDurationScaleFactorHigh", config.getMaxAvailableBufferDurationScaleFactorHigh());
        // Boolean lookup under the same key rule, here
        // bola_shouldCompensateMaxBufferForBufferingDelay, keeping the wrapped flag when no
        // override applies.
        mShouldCompensateMaxBufferForBufferingDelay = getBooleanConfigValue("bola_shouldCompensateMaxBufferForBufferingDelay", config.getShouldCompensateMaxBufferForBufferingDelay());
        mShouldCompensateMaxBufferForStartupDelay = getBooleanConfigValue("bola_shouldCompensateMaxBufferForStartupDelay", config.getShouldCompensateMaxBufferForStartupDelay());
        mShouldCompensateForDownloaderStall = getBooleanConfigValue("bola_shouldCompensateForDownloaderStall", config.getShouldCompensateForDownloaderStall());
        mMaxNumCancellationsPerFragment = getIntegerConfigValue("bola_maxNumCancellationsPerFragment", config.getMaxNumCancellationsPerFragment());
        mShouldAllowAggressiveRDPForLowBuffer = getBooleanConfigValue("bola_shouldAllowAggressiveRDPForLowBuffer", config.getShouldAllowAggressiveRDPForLowBuffer());
        mShouldUseThroughputEstimateInRDP = getBooleanConfigValue("bola_shouldUseThroughputEstimateInRDP", config.getShouldUseThroughputEstimateInRDP());
        mShouldAdjustBufferLowWatermarkForCVBR = getBooleanConfigValue("bola_shouldAdjustBufferLowWatermarkForCVBR", config.getShouldAdjustBufferLowWatermarkForCVBR());
        mScalerThroughputEstimateInGetBolaBitRate = getFloatConfigValue("bola_scalerThroughputEstimateInGetBolaBitRate", config.getScalerThroughputEstimateInGetBolaBitRate());
        mShouldUseThroughputEstimateInGetBolaBitRate = getBooleanConfigValue("bola_shouldUseThroughputEstimateInGetBolaBitRate", config.getShouldUseThroughputEstimateInGetBolaBitRate());
        mBufferLowWatermarkSecondsForLowTransient = getFloatConfigValue("bola_bufferLowWatermarkSecondsForLowTransient", config.getBufferLowWatermarkSecondsForLowTransient());
        mShouldAdjustBufferLowWatermarkForLowTransient = getBooleanConfigValue("bola_shouldAdjustBufferLowWatermarkForLowTransient", config.getShouldAdjustBufferLowWatermarkForLowTransient());
        mShouldUseRealBufferForTimeoutCalculation = getBooleanConfigValue("bola_shouldUseRealBufferForTimeoutCalculation", config.getShouldUseRealBufferForTimeoutCalculation());
        // A bits-per-second override such as "128000" is stored as 128000.0f, which a float holds
        // exactly.
        mReservedBandwidthForAudioBitsPerSecond = getFloatConfigValue("bola_reservedBandwidthForAudioBitsPerSecond", config.getReservedBandwidthForAudioBitsPerSecond());
        mShouldSwitchHybridBolaOnTransientStates = getBooleanConfigValue("bola_shouldSwitchHybridBolaOnTransientStates", config.getShouldSwitchHybridBolaOnTransientStates());
        mScalerThroughputEstimateInGetBolaBitRateLowTransient = getFloatConfigValue("bola_scalerThroughputEstimateInGetBolaBitRateLowTransient", config.getScalerThroughputEstimateInGetBolaBitRateLowTransient());
        // The audio/subtitle and video request counts are resolved independently; overriding one
        // leaves the other at the wrapped value.
        mAudioSubtitleConcurrentDownloadRequests = getIntegerConfigValue("bola_audioSubtitleConcurrentDownloadRequests", config.getAudioSubtitleConcurrentDownloadRequests());
        mVideoConcurrentDownloadRequests = getIntegerConfigValue("bola_videoConcurrentDownloadRequests", config.getVideoConcurrentDownloadRequests());
        mNumberOfFutureFragmentsToCheck = getIntegerConfigValue("bola_numberOfFutureFragmentsToCheck", config.getNumberOfFutureFragmentsToCheck());
        // Long lookups for the millisecond timeouts: an override "8000" under
        // bola_audioSubtitleDownloadTimeoutMillis yields 8000L. The min and max video timeouts are
        // read separately, so their order depends only on the values supplied.
        mAudioSubtitleDownloadTimeoutMillis = getLongConfigValue("bola_audioSubtitleDownloadTimeoutMillis", config.getAudioSubtitleDownloadTimeoutMillis());
        mMinVideoDownloadTimeoutMillis = getLongConfigValue("bola_minVideoDownloadTimeoutMillis", config.getMinVideoDownloadTimeoutMillis());
        mMaxVideoDownloadTimeoutMillis = getLongConfigValue("bola_maxVideoDownloadTimeoutMillis", config.getMaxVideoDownloadTimeoutMillis());
        mVideoDownloadReservedTimeMillis = getLongConfigValue("bola_videoDownloadReservedTimeMillis", config.getVideoDownloadReservedTimeMillis());
        mVideoDownloadTimeoutWhenNotPlayingMillis = getLongConfigValue("bola_videoDownloadTimeoutWhenNotPlayingMillis", config.getVideoDownloadTimeoutWhenNotPlayingMillis());
        // Like the other float properties, this is stored exactly as the lookup returns it, with
        // no range check in this class.
        mFragmentSizeOverhead = getFloatConfigValue("bola_fragmentSizeOverhead", config.getFragmentSizeOverhead());
        mShouldResetStateVariablesOnResume = getBooleanConfigValue("bola_shouldResetStateVariablesOnResume", config.getShouldResetStateVariablesOnResume());
        // The name and the validated int of the timeout strategy come from two keys, so an
        // override of bola_timeoutCalculationStrategy alone leaves
        // mValidatedTimeoutCalculationStrategy at the wrapped int.
        mTimeoutCalculationStrategy = getStringConfigValue("bola_timeoutCalculationStrategy", config.getTimeoutCalculationStrategy());
        mValidatedTimeoutCalculationStrategy = getIntegerConfigValue("bola_validatedTimeoutCalculationStrategy", config.getValidatedTimeoutCalculationStrategy());
        // The same split applies to mReviewDownloadProgressStrategy and its validated int.
        mReviewDownloadProgressStrategy = getStringConfigValue("bola_reviewDownloadProgressStrategy", config.getReviewDownloadProgressStrategy());
        // Java requires every final field to be set in the constructor, so a new interface
        // property needs a field, a line here and a getter.
        mValidatedReviewDownloadProgressStrategy = getIntegerConfigValue("bola_validatedReviewDownloadProgressStrategy", config.getValidatedReviewDownloadProgressStrategy());
    }

    /**
     * Returns the value fixed at construction. Later changes to the wrapped config or to the
     * override maps are not seen by this getter or any other here.
     */
    @Override
    public String getBolaAlgorithm() {
        return mBolaAlgorithm;
    }

    @Override
    public int getBolaAlgorithmIndex() {
        return mBolaAlgorithmIndex;
    }

    @Override
    public float getBufferScaler() {
        return mBufferScaler;
    }

    @Override
    public float getTradeOffFactor() {
        return mTradeOffFactor;
    }

    @Override
    public float getBufferLowWatermarkSeconds() {
        return mBufferLowWatermarkSeconds;
    }

    @Override
    public float getBufferHighWatermarkSeconds() {
        return mBufferHighWatermarkSeconds;
    }

    @Override
    public float getTransientStateBufferThresholdSeconds() {
        return mTransientStateBufferThresholdSeconds;
    }

    @Override
    public float getMinAbandonBitratePercent() {
        return mMinAbandonBitratePercent;
    }

    @Override
    public float getAbandonGoodnessValueThreshold() {
        return mAbandonGoodnessValueThreshold;
    }

    @Override
    public float getStartupBitratePercent() {
        return mStartupBitratePercent;
    }

    @Override
    public float getRampUpGoodnessValueFactor() {
        return mRampUpGoodnessValueFactor;
    }

    @Override
    public int getMaxRampUpQualityLevel() {
        return mMaxRampUpQualityLevel;
    }

    @Override
    public float getTransientClipMaxDurationFactor() {
        return mTransientClipMaxDurationFactor;
    }

    @Override
    public float getTransientBufferDurationIncrementScaleFactor() {
        return mTransientBufferDurationIncrementScaleFactor;
    }

    @Override
    public float getLowTransientBufferDurationIncrementScaleFactor() {
        return mLowTransientBufferDurationIncrementScaleFactor;
    }

    @Override
    public float getLowestBitrateScaleFactor() {
        return mLowestBitrateScaleFactor;
    }

    @Override
    public float getScalerThroughputEstimateInRDP() {
        // Returns the scaler snapshot taken under bola_scalerThroughputEstimateInRDP.
        return mScalerThroughputEstimateInRDP;
    }

    @Override
    public float getMaxAvailableBufferDurationScaleFactorLow() {
        return mMaxAvailableBufferDurationScaleFactorLow;
    }

    @Override
    public float getMaxAvailableBufferDurationScaleFactorHigh() {
        return mMaxAvailableBufferDurationScaleFactorHigh;
    }

    /**
     * This is the Java name of the Kotlin val shouldCompensateMaxBufferForBufferingDelay. Boolean
     * vals with a should prefix get get-prefixed getters, and each override below matches by that
     * name.
     */
    @Override
    public boolean getShouldCompensateMaxBufferForBufferingDelay() {
        return mShouldCompensateMaxBufferForBufferingDelay;
    }

    @Override
    public boolean getShouldCompensateMaxBufferForStartupDelay() {
        return mShouldCompensateMaxBufferForStartupDelay;
    }

    @Override
    public boolean getShouldCompensateForDownloaderStall() {
        return mShouldCompensateForDownloaderStall;
    }

    @Override
    public int getMaxNumCancellationsPerFragment() {
        return mMaxNumCancellationsPerFragment;
    }

    @Override
    public boolean getShouldAllowAggressiveRDPForLowBuffer() {
        return mShouldAllowAggressiveRDPForLowBuffer;
    }

    @Override
    public boolean getShouldUseThroughputEstimateInRDP() {
        return mShouldUseThroughputEstimateInRDP;
    }

    @Override
    public boolean getShouldAdjustBufferLowWatermarkForCVBR() {
        return mShouldAdjustBufferLowWatermarkForCVBR;
    }

    @Override
    public float getScalerThroughputEstimateInGetBolaBitRate() {
        return mScalerThroughputEstimateInGetBolaBitRate;
    }

    @Override
    public boolean getShouldUseThroughputEstimateInGetBolaBitRate() {
        return mShouldUseThroughputEstimateInGetBolaBitRate;
    }

    @Override
    public float getBufferLowWatermarkSecondsForLowTransient() {
        return mBufferLowWatermarkSecondsForLowTransient;
    }

    @Override
    public boolean getShouldAdjustBufferLowWatermarkForLowTransient() {
        return mShouldAdjustBufferLowWatermarkForLowTransient;
    }

    @Override
    public boolean getShouldUseRealBufferForTimeoutCalculation() {
        return mShouldUseRealBufferForTimeoutCalculation;
    }

    @Override
    public float getReservedBandwidthForAudioBitsPerSecond() {
        return mReservedBandwidthForAudioBitsPerSecond;
    }

    @Override
    public boolean getShouldSwitchHybridBolaOnTransientStates() {
        return mShouldSwitchHybridBolaOnTransientStates;
    }

    @Override
    public float getScalerThroughputEstimateInGetBolaBitRateLowTransient() {
        // The low-transient scaler, resolved apart from the plain
        // bola_scalerThroughputEstimateInGetBolaBitRate value.
        return mScalerThroughputEstimateInGetBolaBitRateLowTransient;
    }

    @Override
    public int getAudioSubtitleConcurrentDownloadRequests() {
        return mAudioSubtitleConcurrentDownloadRequests;
    }

    @Override
    public int getVideoConcurrentDownloadRequests() {
        return mVideoConcurrentDownloadRequests;
    }

    @Override
    public int getNumberOfFutureFragmentsToCheck() {
        return mNumberOfFutureFragmentsToCheck;
    }

    /**
     * Returns a long to match the interface's Long property, which Kotlin callers read as
     * audioSubtitleDownloadTimeoutMillis.
     */
    @Override
    public long getAudioSubtitleDownloadTimeoutMillis() {
        return mAudioSubtitleDownloadTimeoutMillis;
    }

    @Override
    public long getMinVideoDownloadTimeoutMillis() {
        return mMinVideoDownloadTimeoutMillis;
    }

    @Override
    public long getMaxVideoDownloadTimeoutMillis() {
        return mMaxVideoDownloadTimeoutMillis;
    }

    @Override
    public long getVideoDownloadReservedTimeMillis() {
        return mVideoDownloadReservedTimeMillis;
    }

    @Override
    public long getVideoDownloadTimeoutWhenNotPlayingMillis() {
        return mVideoDownloadTimeoutWhenNotPlayingMillis;
    }

    @Override
    public float getFragmentSizeOverhead() {
        return mFragmentSizeOverhead;
    }

    @Override
    public boolean getShouldResetStateVariablesOnResume() {
        // Returns the snapshot flag; this object holds only final fields, so it has no state of
        // its own to reset.
        return mShouldResetStateVariablesOnResume;
    }

    @Override
    public String getTimeoutCalculationStrategy() {
        return mTimeoutCalculationStrategy;
    }

    /**
     * Not derived from mTimeoutCalculationStrategy: returns whatever int was resolved under its
     * own key.
     */
    @Override
    public int getValidatedTimeoutCalculationStrategy() {
        return mValidatedTimeoutCalculationStrategy;
    }

    @Override
    public String getReviewDownloadProgressStrategy() {
        return mReviewDownloadProgressStrategy;
    }

    @Override
    public int getValidatedReviewDownloadProgressStrategy() {
        // Likewise independent of mReviewDownloadProgressStrategy.
        return mValidatedReviewDownloadProgressStrategy;
    }
}
