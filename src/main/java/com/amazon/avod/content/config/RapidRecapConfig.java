/*
 * Holds the settings for Rapid Recap playback: enable flags, a clip-check interval and duration
 * bounds for slates. One instance is shared through SingletonHolder. Several keys, including two
 * fallback slate image locations and the preload flags, are only registered in instance
 * initializer blocks and cannot be reached through fields of this class. The three getters read
 * the current value of their config on each call.
 */
package com.amazon.avod.content.config;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.MediaConfigBase;

/**
 * A class that contains configs for Rapid Recap playback
 */
public class RapidRecapConfig extends MediaConfigBase {
    /**
     * The main flag defaults to off and the beta flag below to on. Both weblab flags default to
     * false.
     */
    public final ConfigurationValue<Boolean> mIsRapidRecapEnabled =
            newBooleanConfigValue("rapidRecap_isRapidRecapEnabled", false);

    public final ConfigurationValue<Boolean> mIsRapidRecapEnabledInBeta =
            newBooleanConfigValue("rapidRecap_isRapidRecapEnabledInBeta", true);
    public final ConfigurationValue<Boolean> mShouldEnableRapidRecapFTVWeblab =
            newBooleanConfigValue("rapidRecap_shouldEnableRapidRecapFTVWeblab", false);
    public final ConfigurationValue<Boolean> mShouldEnableRapidRecapMobileWeblab =
            newBooleanConfigValue("rapidRecap_shouldEnableRapidRecapMobileWeblab", false);

    public final ConfigurationValue<Boolean> mIsRapidRecapTosOverrideEnabled =
            newBooleanConfigValue("rapidRecap_isRapidRecapTosOverrideEnabled", true);

    {
        // These values are created but not kept by this class
        newBooleanConfigValue("rapidRecap_shouldEnableClipStatusFeature", true);
    }

    /**
     * The default of 1000 is in milliseconds per the key name, so one second.
     */
    public final ConfigurationValue<Integer> mRecapClipCheckIntervalMs =
            newIntConfigValue("rapidRecap_recapClipCheckIntervalMs", 1000);

    {
        newBooleanConfigValue("rapidRecap_shouldEnableJumpToLiveFeature", true);

        newBooleanConfigValue("rapidRecap_shouldEnableJumpToLiveButton", true);
    }

    /**
     * The defaults give a slate range of 3 to 5 seconds. Each bound is read on its own, so callers
     * get whatever pair is configured.
     */
    public final ConfigurationValue<Integer> mDefaultSlateMinDurationSec =
            newIntConfigValue("rapidRecap_defaultSlateMinDurationSec", 3);

    public final ConfigurationValue<Integer> mDefaultSlateMaxDurationSec =
            newIntConfigValue("rapidRecap_defaultSlateMaxDurationSec", 5);

    {
        newBooleanConfigValue("rapidRecap_shouldPreLoadSlateUrls", true);

        newBooleanConfigValue("rapidRecap_shouldPreLoadFallbackSlateUrls", true);

        newStringConfigValue("rapidRecap_introSlateFallbackUrl",
                "https://cdn.example/images/G/01/RapidRecap/DO-NOT-DELETE_intro_slate_TTD.png");

        newStringConfigValue("rapidRecap_outroSlateFallbackUrl",
                "https://cdn.example/images/G/01/RapidRecap/DO-NOT-DELETE_outro_slate_TTD.png");
        newBooleanConfigValue("rapidRecap_shouldClearLiveCacheDuringRapidRecapSession", false);
    }

    /**
     * The JVM builds INSTANCE once, when this holder is first accessed.
     */
    public static final class SingletonHolder {
        public static final RapidRecapConfig INSTANCE = new RapidRecapConfig();

        private SingletonHolder() {
        }
    }

    public int getDefaultSlateMaxDurationSec() {
        return mDefaultSlateMaxDurationSec.getValue();
    }

    public int getDefaultSlateMinDurationSec() {
        return mDefaultSlateMinDurationSec.getValue();
    }

    public int getRecapClipCheckIntervalMs() {
        return mRecapClipCheckIntervalMs.getValue();
    }
}
