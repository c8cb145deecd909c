/*
 * Declares the server-driven playback resource settings, each registered on the ConfigBase with a
 * key, a default value and ConfigType.SERVER, and exposes some of them through getters that read
 * the current value on every call. One shared instance lives in SingletonHolder.INSTANCE, which is
 * created when the holder class is first initialized. The public constructor still allows separate
 * instances that register the same keys.
 */
package com.amazon.avod.playbackresource;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.TimeConfigurationValue;

import java.util.concurrent.TimeUnit;

public class PlaybackResourceConfig extends ConfigBase {

    /**
     * Holder for the shared instance. The private constructor stops holders from being created,
     * and the config is built only when INSTANCE is first read, during initialization of this
     * nested class.
     */
    public static class SingletonHolder {
        public static final PlaybackResourceConfig INSTANCE = new PlaybackResourceConfig();

        private SingletonHolder() {}
    }

    /**
     * Server value for playbackResources_cacheSize with a default of 20. Both cache size getters
     * read this value.
     */
    public final ConfigurationValue<Integer> mCacheSize;

    /**
     * Start offset of the linear restriction. The server stores it as a long number of minutes
     * (default 0), and it is wrapped with TimeUnit.MINUTES so it reads back as a time value.
     */
    public final TimeConfigurationValue mLinearRestrictionStartOffset;

    /**
     * End counterpart of the start offset. It defaults to 960 minutes, which is 16 hours.
     */
    public final TimeConfigurationValue mLinearRestrictionEndOffset;

    public final ConfigurationValue<Boolean> mUseDAILiveManifestCapabilities;

    public final ConfigurationValue<Boolean> mUseDAILiveManifestCapabilitiesInBeta;

    public final ConfigurationValue<String> mDAILiveManifestCapabilities;

    public final ConfigurationValue<Long> mPlayerResourcesCacheToLiveTimeMinutes;

    public final ConfigurationValue<Boolean> mShouldAppendManufacturerInfo;

    public final ConfigurationValue<Boolean> mShouldAppendModelInfo;

    public final ConfigurationValue<Boolean> mShouldAppendChipsetInfo;

    public final ConfigurationValue<Boolean> mShouldAppendOSVersionInfo;

    public final ConfigurationValue<Boolean> mShouldAppendPlayerVersionParams;

    public final ConfigurationValue<Boolean> mShouldAppendGDPRCookieConsent;

    public final ConfigurationValue<Boolean> mIsHandleEntitlementChangeEnabled;

    public PlaybackResourceConfig() {
        // Every value below is created through the ConfigBase factory methods inside this
        // constructor, so all of them exist once construction returns.
        super("PlaybackResourceConfig");
        newStringConfigValue("playbackResource_liveScheduleConfigToken", "kindle-player-1", ConfigType.SERVER);
        mCacheSize = newIntConfigValue("playbackResources_cacheSize", 20, ConfigType.SERVER);
        mLinearRestrictionStartOffset =
                new TimeConfigurationValue(newLongConfigValue("playbackResources_linearRestrictionStartOffsetMinutes", 0, ConfigType.SERVER),
                        TimeUnit.MINUTES);
        mLinearRestrictionEndOffset =
                new TimeConfigurationValue(newLongConfigValue("playbackResources_linearRestrictionEndOffsetMinutes", 960, ConfigType.SERVER),
                        TimeUnit.MINUTES);
        newLongConfigValue("playbackResources_cacheToLiveTimeMinutes", 10, ConfigType.SERVER);
        newBooleanConfigValue("playbackResources_isLiveLinearRestrictionEnabled", false, ConfigType.SERVER);
        newStringConfigValue("playbackResources_liveManifestCapabilities", "live,accumulating,patternTemplate", ConfigType.SERVER);
        mUseDAILiveManifestCapabilities = 
                newBooleanConfigValue("playbackResources_useDaiLiveManifestCapabilities", true, ConfigType.SERVER);
        mUseDAILiveManifestCapabilitiesInBeta = 
                newBooleanConfigValue("playbackResources_useDaiLiveManifestCapabilitiesInBeta", true, ConfigType.SERVER);
        mDAILiveManifestCapabilities =
                newStringConfigValue("playbackResources_daiLiveManifestCapabilities", "live,accumulating,patternTemplate", ConfigType.SERVER);
        mPlayerResourcesCacheToLiveTimeMinutes =
                newLongConfigValue("playerResources_cacheToLiveTimeMinutes", 10, ConfigType.SERVER);
        // Each of the append flags set here defaults to true.
        mShouldAppendManufacturerInfo = newBooleanConfigValue("playback_shouldAppendManufacturerInfo", true, ConfigType.SERVER);
        mShouldAppendModelInfo = newBooleanConfigValue("playback_shouldAppendModelInfo", true, ConfigType.SERVER);
        mShouldAppendChipsetInfo = newBooleanConfigValue("playback_shouldAppendChipsetInfo", true, ConfigType.SERVER);
        mShouldAppendOSVersionInfo = newBooleanConfigValue("playback_shouldAppendOSVersionInfo", true, ConfigType.SERVER);
        newBooleanConfigValue("playback_shouldSendSupportedDRMKeyScheme", true, ConfigType.SERVER);
        mShouldAppendPlayerVersionParams = newBooleanConfigValue("playback_shouldAppendPlayerVersionParams", true, ConfigType.SERVER);
        newBooleanConfigValue("playback_shouldRequestPlaybackSettingsInVDSM", true, ConfigType.SERVER);
        mShouldAppendGDPRCookieConsent = newBooleanConfigValue("playback_shouldAppendGDPRCookieConsent", true, ConfigType.SERVER);
        mIsHandleEntitlementChangeEnabled = newBooleanConfigValue("playback_isHandleEntitlementChangeEnabled", true, ConfigType.SERVER);
    }

    public int getCacheSize() {
        return this.mCacheSize.getValue();
    }

    /**
     * Turns the stored time value back into total minutes. With the default of 960 this returns
     * 960.
     */
    public int getLinearRestrictionEndOffsetMinutes() {
        return this.mLinearRestrictionEndOffset.getValue().getTotalMinutes();
    }

    public int getLinearRestrictionStartOffsetMinutes() {
        return this.mLinearRestrictionStartOffset.getValue().getTotalMinutes();
    }

    /**
     * Reads the same playbackResources_cacheSize value as getCacheSize, so both return 20 by
     * default.
     */
    public int getPlayerResourcesCacheSize() {
        return mCacheSize.getValue();
    }

    /**
     * The Boolean value is unboxed directly, so it must not be null when read.
     */
    public boolean shouldAppendManufacturerInfo() {
        return mShouldAppendManufacturerInfo.getValue();
    }

    public boolean shouldAppendModelInfo() {
        return mShouldAppendModelInfo.getValue();
    }

    public boolean shouldAppendChipsetInfo() {
        return mShouldAppendChipsetInfo.getValue();
    }

    public boolean shouldAppendOSVersionInfo() {
        return mShouldAppendOSVersionInfo.getValue();
    }
}
