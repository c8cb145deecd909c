package com.amazon.avod.util;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.WhitelistBlacklistAvailabilityConfig;

import java.util.Locale;
import java.util.Objects;

/** Configuration values for the SYE player framework. */
public class SyeConfig extends ConfigBase {

    /**
     * Holder idiom: INSTANCE is built the first time SingletonHolder is touched, and JVM class
     * initialization runs that exactly once, even with concurrent callers.
     */
    public static class SingletonHolder {
        public static final SyeConfig INSTANCE = new SyeConfig();

        private SingletonHolder() {}
    }

    /** Tri-state player enabled states. */
    public enum SyeSwitch {
        /**
         * Read by isPlayerEnabled: OFF and ON are final answers, and BETA defers to
         * mBetaConfig.isInternalBeta(). Adding a constant without a case there makes
         * isPlayerEnabled throw.
         */
        OFF,
        BETA,
        ON;
    }

    public final ConfigurationValue<SyeSwitch> mSyePlayerEnabled;
    public final ConfigurationValue<Integer> mDefaultFrameRate;
    public final ConfigurationValue<Integer> mRetryIntervalMillis;
    public final ConfigurationValue<Integer> mStatisticsNotificationIntervalMillis;
    public final ConfigurationValue<Integer> mPreferredDelayMillis;
    public final ConfigurationValue<Long> mSeekPaddingMillis;
    public final ConfigurationValue<Long> mLiveRangeMillis;
    public final ConfigurationValue<Integer> mEgressContactTimeThresholdMillis;
    public final BetaConfig mBetaConfig;
    public final WhitelistBlacklistAvailabilityConfig mSyePlayerEnabledWhiteList;
    public final ConfigurationValue<Boolean> mContinuePlayInBackground;
    public final ConfigurationValue<Boolean> mDynamicAudioLatencyCompensation;
    public final ConfigurationValue<Boolean> mSmoothFrameRendering;
    public final ConfigurationValue<Boolean> mRenderLatencyCompensation;
    public final ConfigurationValue<Integer> mMaxHFRDisplayWidth;
    public final ConfigurationValue<Integer> mMaxHFRDisplayHeight;
    public final ConfigurationValue<Integer> mMaxContentWidth;
    public final ConfigurationValue<Integer> mMaxContentHeight;
    public final ConfigurationValue<Integer> mPlayingStallThresholdMillis;
    public final ConfigurationValue<Integer> mStallPlayingThresholdMillis;
    public final ConfigurationValue<Integer> mMaxResolutionHeightMediaQualityLowest;
    public final ConfigurationValue<Integer> mMaxResolutionHeightMediaQualityLow;
    public final ConfigurationValue<Integer> mMaxResolutionHeightMediaQualityMedium;
    public final ConfigurationValue<Boolean> mUseStaticCloudFrontUrl;
    public final ConfigurationValue<String> mStaticCloudFrontUrl;
    public final ConfigurationValue<String> mStaticCloudFrontChannelId;
    public final ConfigurationValue<Integer> mMaxRetryTimeoutMillis;
    public final ConfigurationValue<Boolean> mSwitchFrontendUrlEnabledForRetryableError;
    public final ConfigurationValue<Boolean> mDisableMidStreamFallback;
    public final ConfigurationValue<Boolean> mReportFatalForFallback;
    public final ConfigurationValue<Boolean> mEnableVideoRendererV2;
    public final ConfigurationValue<Boolean> mShouldEnableLazyPrepareAync;
    public final ConfigurationValue<Boolean> mDeferAudioVideoStreamChangeCallbacks;
    public final ConfigurationValue<Boolean> mStopPlaybackBeforeCDNFailover;
    public final ConfigurationValue<Boolean> mUpdateLiveHeadWhilePausing;

    /**
     * Every value is a SERVER config identified by its key string, not its field name. Several
     * keys differ from their field, e.g. "SyeConfig_StatisticsNotificationInterval",
     * "SyeConfig_StaticCloudChannelId" and "SyeConfig_DisableMidstreamFallback". Renaming a field
     * keeps its value; editing a key does not.
     */
    public SyeConfig() {
        super("SyeConfig");
        // Throws NullPointerException during construction if the beta provider singleton is null.
        // Its value is not kept.
        Objects.requireNonNull(BetaConfigProvider.SingletonHolder.INSTANCE);
        // mBetaConfig is always this no-op instance; BetaConfigProvider plays no part in it.
        mBetaConfig = NoOpBetaConfig.SingletonHolder.INSTANCE;
        // Defaults to OFF, so without a server value only the whitelist can enable the player.
        mSyePlayerEnabled = newEnumConfigValue("SyeConfig_SyePlayerEnabled_4", SyeSwitch.OFF,
                SyeSwitch.class, ConfigType.SERVER);
        mDefaultFrameRate = newIntConfigValue("SyeConfig_DefaultFrameRate", 60, ConfigType.SERVER);
        mRetryIntervalMillis = newIntConfigValue("SyeConfig_RetryIntervalMillis", 500, ConfigType.SERVER);
        mStatisticsNotificationIntervalMillis = newIntConfigValue("SyeConfig_StatisticsNotificationInterval",
                5000, ConfigType.SERVER);
        mPreferredDelayMillis = newIntConfigValue("SyeConfig_PreferredDelayMillis", 0, ConfigType.SERVER);
        // Seek padding and live range are longs, unlike the int millisecond values. Both default
        // to 5000 ms.
        mSeekPaddingMillis = newLongConfigValue("SyeConfig_SeekPaddingMillis", 5000, ConfigType.SERVER);
        mLiveRangeMillis = newLongConfigValue("SyeConfig_LiveRangeMillis", 5000, ConfigType.SERVER);
        mEgressContactTimeThresholdMillis =
                newIntConfigValue("SyeConfig_EgressContactTimeThresholdMillis", 500, ConfigType.SERVER);
        // This is not a ConfigurationValue. isPlayerEnabled checks it before mSyePlayerEnabled, so
        // a listed device is enabled even when the switch is OFF.
        mSyePlayerEnabledWhiteList = new WhitelistBlacklistAvailabilityConfig("SyeConfig_SyePlayerEnabled", false);
        mContinuePlayInBackground = newBooleanConfigValue("SyeConfig_ContinuePlayInBackground", true,
                ConfigType.SERVER);
        mDynamicAudioLatencyCompensation =
                newBooleanConfigValue("SyeConfig_DynamicAudioLatencyCompensation", true, ConfigType.SERVER);
        mSmoothFrameRendering = newBooleanConfigValue("SyeConfig_SmoothFrameRendering", true, ConfigType.SERVER);
        mRenderLatencyCompensation =
                newBooleanConfigValue("SyeConfig_RenderLatencyCompensation", true, ConfigType.SERVER);
        // The defaults bound the display at 1920 x 1080.
        mMaxHFRDisplayWidth = newIntConfigValue("SyeConfig_MaxHFRWidth", 1920, ConfigType.SERVER);
        mMaxHFRDisplayHeight = newIntConfigValue("SyeConfig_MaxHFRHeight", 1080, ConfigType.SERVER);
        mMaxContentWidth = newIntConfigValue("SyeConfig_MaxContentWidth", 1920, ConfigType.SERVER);
        mMaxContentHeight = newIntConfigValue("SyeConfig_MaxContentHeight", 1080, ConfigType.SERVER);
        // The two stall thresholds are separate values with different defaults: 0 ms here and 1000
        // ms for stall-to-playing.
        mPlayingStallThresholdMillis =
                newIntConfigValue("SyeConfig_PlayingStallThresholdMillis", 0, ConfigType.SERVER);
        mStallPlayingThresholdMillis = newIntConfigValue("SyeConfig_StallPlayingThresholdMillis",
                1000, ConfigType.SERVER);
        // Height caps rise with quality: 396, 540 and 720 by default.
        mMaxResolutionHeightMediaQualityLowest = newIntConfigValue(
                "SyeConfig_MaxResolutionHeightMediaQualityLowest", 396, ConfigType.SERVER);
        mMaxResolutionHeightMediaQualityLow = newIntConfigValue(
                "SyeConfig_MaxResolutionHeightMediaQualityLow", 540, ConfigType.SERVER);
        mMaxResolutionHeightMediaQualityMedium = newIntConfigValue(
                "SyeConfig_MaxResolutionHeightMediaQualityMedium", 720, ConfigType.SERVER);
        mUseStaticCloudFrontUrl = newBooleanConfigValue("SyeConfig_UseStaticCloudFrontUrl", false, ConfigType.SERVER);
        mStaticCloudFrontUrl = newStringConfigValue("SyeConfig_StaticCloudFrontUrl", "", ConfigType.SERVER);
        mStaticCloudFrontChannelId = newStringConfigValue("SyeConfig_StaticCloudChannelId", "", ConfigType.SERVER);
        // 15000 ms is 30 intervals of the 500 ms default retry interval.
        mMaxRetryTimeoutMillis = newIntConfigValue("SyeConfig_MaxRetryTimeoutMillis", 15000, ConfigType.SERVER);
        mSwitchFrontendUrlEnabledForRetryableError = newBooleanConfigValue("SyeConfig_SwitchFrontendUrlEnabledForRetryableError", true, ConfigType.SERVER);
        mDisableMidStreamFallback = newBooleanConfigValue("SyeConfig_DisableMidstreamFallback", true, ConfigType.SERVER);
        mReportFatalForFallback = newBooleanConfigValue("SyeConfig_ReportFatalForFallback", true, ConfigType.SERVER);
        mEnableVideoRendererV2 = newBooleanConfigValue("SyeConfig_EnableVideoRendererV2", true, ConfigType.SERVER);
        mShouldEnableLazyPrepareAync =
                newBooleanConfigValue("SyeConfig_shouldEnableLazyPrepareAync", true, ConfigType.SERVER);
        mDeferAudioVideoStreamChangeCallbacks =
                newBooleanConfigValue("SyeConfig_deferAudioVideoStreamChangeCallbacks", false, ConfigType.SERVER);
        mStopPlaybackBeforeCDNFailover =
            newBooleanConfigValue("SyeConfig_stopPlaybackBeforeCDNFailover", true, ConfigType.SERVER);
        mUpdateLiveHeadWhilePausing =
            newBooleanConfigValue("SyeConfig_updateLiveHeadWhilePausing", true, ConfigType.SERVER);
    }

    /** @return the default target frame rate */
    public int getDefaultFrameRate() {
        // Unboxes the Integer, so a null value throws NullPointerException here. The same holds
        // for every int getter below.
        return mDefaultFrameRate.getValue();
    }

    /** @return the retry interval for the player */
    public int getRetryIntervalMillis() {
        return mRetryIntervalMillis.getValue();
    }

    /** @return the min interval between statistic notification events */
    public int getStatisticsNotificationIntervalMillis() {
        return mStatisticsNotificationIntervalMillis.getValue();
    }

    /** @return the preferred playing start delay from the live head */
    public int getPreferredDelayMillis() {
        return mPreferredDelayMillis.getValue();
    }

    /** @return the SYE egress contact time threshold */
    public int getEgressContactTimeThresholdMillis() {
        return mEgressContactTimeThresholdMillis.getValue();
    }

    /** @return true if the SYE player is enabled to be used. */
    public boolean isPlayerEnabled() {
        // The whitelist is checked first and wins over the switch.
        if (mSyePlayerEnabledWhiteList.isAvailableForDevice()) {
            return true;
        }
        // A null value makes the switch below throw NullPointerException.
        final SyeSwitch syePlayerEnabledConfigState = mSyePlayerEnabled.getValue();
        switch (syePlayerEnabledConfigState) {
            case OFF:
                return false;
            case ON:
                return true;
            case BETA:
                return mBetaConfig.isInternalBeta();
        }

        // Reached only if SyeSwitch gains a constant without a case above. Java also needs a
        // statement here because the switch has no default.
        throw new IllegalArgumentException(String.format(Locale.US, "Please handle new SyeSwitch state: %s",
                syePlayerEnabledConfigState.name()));
    }

    public int getMaxHFRDisplayWidth() {
        return mMaxHFRDisplayWidth.getValue();
    }

    public int getMaxHFRDisplayHeight() {
        return mMaxHFRDisplayHeight.getValue();
    }

    public int getMaxContentWidth() {
        return mMaxContentWidth.getValue();
    }

    public int getMaxContentHeight() {
        return mMaxContentHeight.getValue();
    }

    public int getPlayingStallThresholdMillis() {
        return mPlayingStallThresholdMillis.getValue();
    }

    public int getStallPlayingThresholdMillis() {
        return mStallPlayingThresholdMillis.getValue();
    }

    public int getMaxResolutionHeightMediaQualityLowest() {
        return mMaxResolutionHeightMediaQualityLowest.getValue();
    }

    public int getMaxResolutionHeightMediaQualityLow() {
        return mMaxResolutionHeightMediaQualityLow.getValue();
    }

    public int getMaxResolutionHeightMediaQualityMedium() {
        return mMaxResolutionHeightMediaQualityMedium.getValue();
    }

    /** @return the default max retry timeout for the media sources retry */
    public int getMaxRetryTimeoutMillis() {
        return mMaxRetryTimeoutMillis.getValue();
    }
}
