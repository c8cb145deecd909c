/*
 * Holds the media service's configuration values and device facts as one lazily created singleton.
 * Device identity comes from Build at construction. Three per-profile availability configs share
 * the same seven third-party profiles with a FALSE default. The remaining values are registered
 * through the base class's typed factory methods. isVideoFrameRateOverrideEnabled combines the
 * device's HFR availability, a weblab treatment, the performance evaluator and a config flag into
 * one answer.
 */
package com.amazon.avod.media.service;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import android.os.Build;

import com.amazon.avod.content.smoothstream.quality.HighFrameRateQualityHolder;
import com.amazon.avod.content.smoothstream.quality.HighFrameRateQualityHolderInterface;
import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.experiments.PlaybackWeblabs;
import com.amazon.avod.experiments.WeblabTreatment;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.WhitelistBlacklistAvailabilityProfileConfig;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyConfigurationProfile;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyProfileConfigData;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyProfileName;
import com.amazon.avod.media.framework.config.profiles.parsers.ProfileConfigParser;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.Locale;
import java.util.Set;

/**
 * Media Service Configurations
 */
public class AVODServiceConfig extends MediaConfigBase {

    /**
     * Built as the maker and the model joined by a single space, so it can be compared against the
     * DASH device-model blacklist.
     */
    public final String mManufacturerDeviceModel;
    public final String mHardware;

    /**
     * Per-profile availability of the DASH streaming override, resolved against the third-party
     * configuration profile.
     */
    public final WhitelistBlacklistAvailabilityProfileConfig<Boolean>
            mIsDashStreamingOverrideEnabled;
    public final WhitelistBlacklistAvailabilityProfileConfig<Boolean>
            mIsDashDownloadOverrideEnabled;

    public final ConfigurationValue<Boolean> mIsSmoothOverrideEnabled;
    public final ConfigurationValue<Set<String>> mDashManufacturerDeviceModelBlackList;
    public final ConfigurationValue<Set<String>> mHardwareBlackList;
    public final ConfigurationValue<Boolean> mIsMiyagiEnabled;
    public final ConfigurationValue<Boolean> mIsContentUrlOverrideEnabled;
    public final ConfigurationValue<String> mContentUrlOverrideValue;
    public final ConfigurationValue<Long> mAdvertisingIdCollectorTimeoutInMillis;
    public final ConfigurationValue<Boolean> mAdvertisingIdCollectorUseStaleData;

    public final ConfigurationValue<String> mLiveManifestCapabilities;

    /**
     * The first gate in isVideoFrameRateOverrideEnabled: if the device is not available here, HFR
     * is off whatever the other values are.
     */
    public final WhitelistBlacklistAvailabilityProfileConfig<Boolean> mIsDeviceWhitelistedForHFR;
    public final ConfigurationValue<Boolean> mIsVideoFrameRateOverrideEnabled;
    /** Determines whether high frame rate playback is allowed for a player instance. */
    public final HighFrameRateQualityHolderInterface mHighFrameRateQualityHolder;

    /**
     * This value and the ones after it are created with ConfigType.SERVER; the values above it use
     * the base class's default type.
     */
    public final ConfigurationValue<Boolean> mAllowHdrDownloads;

    /**
     * Flags for the embedded trickplay and DAI embedded trickplay variants, all registered with
     * ConfigType.SERVER.
     */
    public final ConfigurationValue<Boolean> mSupportsEmbeddedTrickplay;
    public final ConfigurationValue<Boolean> mSupportsDAIEmbeddedTrickplay;
    public final ConfigurationValue<Boolean> mSupportsDAIEmbeddedTrickplayInBeta;
    public final ConfigurationValue<Boolean> mIsDAITrickplayWeblabEnabled;

    public final ConfigurationValue<Boolean> mShouldPassAppIdentificationParameterInPlaybackUrlCalls;

    public final ConfigurationValue<Boolean> mShouldReportPlayheadInLive;

    /**
     * Unboxes the stored Long on every call, so a change to the configuration is seen on the next
     * read.
     */
    public long getAdvertisingIdCollectorTimeoutInMillis() {
        return mAdvertisingIdCollectorTimeoutInMillis.getValue();
    }

    public boolean isAdvertisingIdCollectorUseStaleData() {
        return mAdvertisingIdCollectorUseStaleData.getValue();
    }

    /**
     * Each call re-reads the device availability, the weblab treatment and the config flag. The
     * result is never cached.
     */
    public boolean isVideoFrameRateOverrideEnabled() {
        boolean isHFRPlaybackEnabled = false;
        // The weblab is consulted only for devices that pass the HFR availability check.
        if (mIsDeviceWhitelistedForHFR.isAvailableForDevice()) {
            // In weblab treatment T1 only the performance evaluator decides; otherwise the config must allow HFR as well
            final MobileWeblab avIVPlayers3pHfr = PlaybackWeblabs.PLAYBACK_WEBLABS_MAP.get("AIVPLAYERS_3P_AVIATOR_HFR_223619");
            // The map lookup is dereferenced without a null check, so PLAYBACK_WEBLABS_MAP is
            // expected to contain this key.
            if (WeblabTreatment.T1.equals(avIVPlayers3pHfr.getCurrentTreatment())) {
                DLog.logf("HFRPlayback HFRPerformanceEvaluator %s, weblab %s: T1",
                        mHighFrameRateQualityHolder.isHFRPlaybackAllowedByPerfEvaluator(),
                        "AIVPLAYERS_3P_AVIATOR_HFR_223619");
                // Under T1 the config flag is ignored. Example: evaluator true and flag false
                // gives true.
                isHFRPlaybackEnabled = mHighFrameRateQualityHolder.isHFRPlaybackAllowedByPerfEvaluator();
            } else {
                DLog.logf("HFRPlayback HFRPerformanceEvaluator %s, config %s",
                        mHighFrameRateQualityHolder.isHFRPlaybackAllowedByPerfEvaluator(), mIsVideoFrameRateOverrideEnabled.getValue());
                // Outside T1 both must agree. Example: evaluator true and flag false gives false;
                // evaluator true and flag true gives true.
                isHFRPlaybackEnabled =
                        mHighFrameRateQualityHolder.isHFRPlaybackAllowedByPerfEvaluator() && mIsVideoFrameRateOverrideEnabled.getValue();
            }
        } else {
            // A device that is not listed returns the initial false without reading the weblab or
            // the evaluator.
            DLog.logf("Device is not whitelisted for HFR");
        }
        return isHFRPlaybackEnabled;
    }

    /**
     * For Lazy-Loading instantiation
     */
    public static final class SingletonHolder {
        /**
         * The JVM initializes the holder class once, on first access to INSTANCE, so the config is
         * built lazily and only once per class loader.
         */
        public static final AVODServiceConfig INSTANCE = new AVODServiceConfig();

        private SingletonHolder() {
        }
    }

    /**
     * Private, so the holder's INSTANCE is the only instance; all values are fixed when it is
     * built.
     */
    private AVODServiceConfig() {
        // Uses Locale.US so the joined string does not depend on the device's locale.
        final String manufacturerDeviceModel = String.format(Locale.US, "%s %s",
                Build.MANUFACTURER, Build.MODEL);

        final String hardware = Build.HARDWARE;

        // The trailing argument is true here and false for the download and HFR configs below;
        // otherwise all three share the same seven-profile default map and a FALSE fallback.
        final WhitelistBlacklistAvailabilityProfileConfig<Boolean> isDashStreamingOverrideEnabled =
                new WhitelistBlacklistAvailabilityProfileConfig<>("isDashStreamingOverrideEnabled_3",
                        ThirdPartyConfigurationProfile.getInstance(),
                        WhitelistBlacklistAvailabilityProfileConfig.generateDefaultProfileConfigValue(
                                new ThirdPartyProfileConfigData(ThirdPartyProfileName.HD),
                                new ThirdPartyProfileConfigData(ThirdPartyProfileName.HD_HEVC),
                                new ThirdPartyProfileConfigData(ThirdPartyProfileName.HD_AV1),
                                new ThirdPartyProfileConfigData(ThirdPartyProfileName.HDR),
                                new ThirdPartyProfileConfigData(ThirdPartyProfileName.HDR_AV1),
                                new ThirdPartyProfileConfigData(ThirdPartyProfileName.UHD_HDR),
                                new ThirdPartyProfileConfigData(ThirdPartyProfileName.UHD_HDR_AV1)
                                ),
                        Boolean.FALSE,
                        ProfileConfigParser.BooleanProfileResultParser.getResultParser(),
                        true);
        // Same profiles and fallback as the streaming config, under its own key.
        final WhitelistBlacklistAvailabilityProfileConfig<Boolean> isDashDownloadOverrideEnabled =
                new WhitelistBlacklistAvailabilityProfileConfig<>("isDashDownloadOverrideEnabled_2",
                        ThirdPartyConfigurationProfile.getInstance(),
                        WhitelistBlacklistAvailabilityProfileConfig.generateDefaultProfileConfigValue(
                                new ThirdPartyProfileConfigData(ThirdPartyProfileName.HD),
                                new ThirdPartyProfileConfigData(ThirdPartyProfileName.HD_HEVC),
                                new ThirdPartyProfileConfigData(ThirdPartyProfileName.HD_AV1),
                                new ThirdPartyProfileConfigData(ThirdPartyProfileName.HDR),
                                new ThirdPartyProfileConfigData(ThirdPartyProfileName.HDR_AV1),
                                new ThirdPartyProfileConfigData(ThirdPartyProfileName.UHD_HDR),
                                new ThirdPartyProfileConfigData(ThirdPartyProfileName.UHD_HDR_AV1)
                        ),
                        Boolean.FALSE,
                        ProfileConfigParser.BooleanProfileResultParser.getResultParser(),
                        false);

        // Its key is isVideoFrameRateOverrideEnabled, while the plain boolean flag set later uses
        // the key playback_isVideoFrameRateOverrideEnabled. The two must not be mixed up.
        final WhitelistBlacklistAvailabilityProfileConfig<Boolean> isDeviceWhitelistedForHFR =
                new WhitelistBlacklistAvailabilityProfileConfig<>("isVideoFrameRateOverrideEnabled",
                        ThirdPartyConfigurationProfile.getInstance(),
                        WhitelistBlacklistAvailabilityProfileConfig.generateDefaultProfileConfigValue(
                                new ThirdPartyProfileConfigData(ThirdPartyProfileName.HD),
                                new ThirdPartyProfileConfigData(ThirdPartyProfileName.HD_HEVC),
                                new ThirdPartyProfileConfigData(ThirdPartyProfileName.HD_AV1),
                                new ThirdPartyProfileConfigData(ThirdPartyProfileName.HDR),
                                new ThirdPartyProfileConfigData(ThirdPartyProfileName.HDR_AV1),
                                new ThirdPartyProfileConfigData(ThirdPartyProfileName.UHD_HDR),
                                new ThirdPartyProfileConfigData(ThirdPartyProfileName.UHD_HDR_AV1)
                        ),
                        Boolean.FALSE,
                        ProfileConfigParser.BooleanProfileResultParser.getResultParser(),
                        false);

        // Takes the shared singleton, so every player reads one evaluator state.
        final HighFrameRateQualityHolderInterface highFrameRateQualityHolder = HighFrameRateQualityHolder.INSTANCE;

        // These null checks run on values built just above and throw NullPointerException with the
        // given name if any is null.
        mManufacturerDeviceModel = Preconditions.checkNotNull(manufacturerDeviceModel, "manufacturerDeviceModel");
        mHardware = Preconditions.checkNotNull(hardware, "hardware");
        mIsDashStreamingOverrideEnabled = Preconditions.checkNotNull(isDashStreamingOverrideEnabled, "isDashStreamingOverrideEnabled");
        mIsDashDownloadOverrideEnabled = Preconditions.checkNotNull(isDashDownloadOverrideEnabled, "isDashDownloadOverrideEnabled");

        // Defaults to false, and both blacklists below default to empty sets, so nothing is
        // excluded until a config value is supplied.
        mIsSmoothOverrideEnabled = newBooleanConfigValue("isSmoothOverrideEnabled", false);
        mDashManufacturerDeviceModelBlackList = newSemicolonDelimitedStringSetConfigurationValue("dashManufacturerDeviceModelBlacklist", new String[0]);
        mHardwareBlackList = newSemicolonDelimitedStringSetConfigurationValue("dashHardwareBlacklist", new String[0]);

        mIsMiyagiEnabled = newBooleanConfigValue("playback_isMiyagiEnabled", true);
        mIsContentUrlOverrideEnabled = newBooleanConfigValue("playback_isContentUrlOverrideEnabled", false);
        mContentUrlOverrideValue = newStringConfigValue("playback_contentUrlOverrideValue",
                "https://content.example/v1/dash/000000000000/deltaOrigin3/tnf_dash_stream_02.mpd");

        // The ad ID collector waits 40 ms by default, and stale data may be used by default.
        mAdvertisingIdCollectorTimeoutInMillis = newLongConfigValue("playback_advertisingIdCollectorTimeoutInMillis", 40L);
        mAdvertisingIdCollectorUseStaleData = newBooleanConfigValue("playback_advertisingIdCollectorUseStaleData", true);

        // Defaults to the comma-joined string "live,accumulating", stored as a single string
        // value.
        mLiveManifestCapabilities = newStringConfigValue("playback_liveManifestCapabilities", "live,accumulating");

        mIsDeviceWhitelistedForHFR = Preconditions.checkNotNull(isDeviceWhitelistedForHFR, "isDeviceWhitelistedForHFR");
        mIsVideoFrameRateOverrideEnabled = newBooleanConfigValue("playback_isVideoFrameRateOverrideEnabled", false);
        mHighFrameRateQualityHolder = Preconditions.checkNotNull(highFrameRateQualityHolder, "highFrameRateQualityHolder");

        // HDR downloads default to allowed.
        mAllowHdrDownloads = newBooleanConfigValue("playback_allowHdrDownloads", true, ConfigType.SERVER);
        mSupportsEmbeddedTrickplay = newBooleanConfigValue("playback_supportsEmbeddedTrickplay", false, ConfigType.SERVER);
        mSupportsDAIEmbeddedTrickplay = newBooleanConfigValue("playback_supportsDAIEmbeddedTrickplay", false, ConfigType.SERVER);
        mSupportsDAIEmbeddedTrickplayInBeta = newBooleanConfigValue("playback_supportsDAIEmbeddedTrickplayInBeta", false, ConfigType.SERVER);
        mIsDAITrickplayWeblabEnabled = newBooleanConfigValue("playback_isDAITrickplayWeblabEnabled", true, ConfigType.SERVER);
        mShouldPassAppIdentificationParameterInPlaybackUrlCalls = newBooleanConfigValue("playback_shouldPassAppIdentificationParameterInPlaybackUrlCalls", true, ConfigType.SERVER);
        mShouldReportPlayheadInLive = newBooleanConfigValue("playback_shouldReportPlayheadInLive", true, ConfigType.SERVER);
    }
}
