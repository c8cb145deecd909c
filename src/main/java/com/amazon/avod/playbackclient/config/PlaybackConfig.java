/*
 * Declares the playback settings under the "aiv.PlaybackConfig" namespace and provides typed
 * getters, chiefly for choosing a streaming quality. Each setting is created through a ConfigBase
 * factory call in the constructor, but only some are kept in fields; the methods here read only
 * the fields. getStreamingQualityForNetwork screens the network type and then defers to
 * getStreamingQuality. That method picks a server default by WAN capability, checks it against the
 * StreamingConnectionSetting values with getQualityOrDefault, and lets the account-level choice
 * override it. One shared instance is exposed through the nested SingletonHolder.
 */
package com.amazon.avod.playbackclient.config;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.connectivity.NetworkType;
import com.amazon.avod.core.constants.UrlType;
import com.amazon.avod.listeners.SetListenerProxy;
import com.amazon.avod.settings.StreamingConnectionSetting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Playback config, used to have access to the playback configurable values
 */
public class PlaybackConfig extends ConfigBase {
    /**
     * Last-resort quality, used when the server-supplied device default matches no
     * StreamingConnectionSetting value.
     */
    public static final StreamingConnectionSetting STREAMING_CONNECTION_SETTING_FALLBACK = StreamingConnectionSetting.BEST;

    /**
     * Read in seconds by its getter; the server default is 60.
     */
    public final ConfigurationValue<Integer> mMinimumReadyToWatchForScreenSwitchSeconds;
    public final ConfigurationValue<Integer> mStreamSwitchCalculationTime;
    public final ConfigurationValue<Integer> mPlaybackMonitorDefaultDelay;
    public final ConfigurationValue<Integer> mMaxNumberOfUnexpectedBufferingAllowed;
    public final ConfigurationValue<Integer> mStreamingQualityDefaultForWanDevice;
    public final ConfigurationValue<Integer> mStreamingQualityDefaultForNonWanDevice;
    public final ConfigurationValue<Integer> mStreamingQuality;
    /**
     * Account-level switch for forcing the top quality on non-WAN networks; it only takes effect
     * on WAN-capable devices.
     */
    public final ConfigurationValue<Boolean> mUseHighestQualityWhenOnWifi;
    /**
     * Server-side value passed as the fallback argument when the account-level highest-quality
     * flag is read.
     */
    public final ConfigurationValue<Boolean> mUseHighestQualityWhenOnWifiDefaultValue;
    /**
     * Account-level flag; when true, WAN networks yield an empty quality instead of a setting.
     */
    public final ConfigurationValue<Boolean> mIsWANStreamingDisabledByUser;
    public final ConfigurationValue<Integer> mPlaybackVideoQualityAggregatorShiftsToReport;
    public final ConfigurationValue<Boolean> mIsPlaybackBackgroundBlack;
    /**
     * Drives isAmazonDevice; it defaults to THIRD_PARTY, so that method returns false unless the
     * server supplies another family.
     */
    public final ConfigurationValue<DeviceFamily> mDeviceFamily;
    public final ConfigurationValue<Boolean> mIsEmbeddedPlaybackEnabled;
    public final ConfigurationValue<Boolean> mIsLiveCacheEnabled;
    public final ConfigurationValue<Boolean> mIsImmersiveModeEnabled;
    public final ConfigurationValue<Boolean> mIsSecurePlaybackSurfaceEnabled;
    public final ConfigurationValue<Boolean> mIsContinuousPlayPreinitEnabled;
    /**
     * Captured once from the NetworkConnectionManager singleton and asked for WAN capability on
     * every quality lookup.
     */
    public final NetworkConnectionManager mNetworkConnectionManager;

    public static class PreferenceChangeListenerProxy extends SetListenerProxy<Object> {
        private PreferenceChangeListenerProxy() {}
    }

    /**
     * Enum of the possible device families that video can be decoded on.
     */
    public enum DeviceFamily {
        FIRE_TV,
        FIRE_TABLET,
        ECHO,
        THIRD_PARTY
    }

    /**
     * Creates each setting with a key, a default and a ConfigType. The resulting objects that are
     * assigned are the only ones this class reads afterwards.
     */
    public PlaybackConfig() {
        super("aiv.PlaybackConfig");
        // Assigned first, before any quality-related field is built.
        this.mNetworkConnectionManager = NetworkConnectionManager.SingletonHolder.sInstance;

        @SuppressWarnings({"unused", "UnusedDeclaration"}) final PreferenceChangeListenerProxy preferenceChangeListenerProxy =
                new PreferenceChangeListenerProxy();

        this.mMinimumReadyToWatchForScreenSwitchSeconds =
                newIntConfigValue("StreamSwitchRTWTime", 60, ConfigType.SERVER);
        this.mStreamSwitchCalculationTime =
                newIntConfigValue("StreamSwitchCalculationTime", 5, ConfigType.SERVER);

        newIntConfigValue("updateStreamPeriod", 6, ConfigType.SERVER);

        this.mPlaybackMonitorDefaultDelay =
                newIntConfigValue("PLAYBACK_MONITOR_DEFAULT_DELAY", 1000, ConfigType.SERVER);
        newLongConfigValue("playbackPersistenceUpdateInterval", 15000, ConfigType.SERVER);
        // WAN buffer-ahead bounds and check interval. The defaults work out to 5 min = 300000 ms,
        // 2 min = 120000 ms and 3 s = 3000 ms.
        newLongConfigValue("wanPlaybackMaxBufferAheadTimeAllowedMillis", TimeUnit.MINUTES.toMillis(5), ConfigType.SERVER);
        newLongConfigValue("wanPlaybackMinBufferAheadTimeAllowedMillis", TimeUnit.MINUTES.toMillis(2), ConfigType.SERVER);
        newLongConfigValue("wanPlaybackDelayBetweenBufferAheadThresholdCheckMillis", TimeUnit.SECONDS.toMillis(3), ConfigType.SERVER);

        newLongConfigValue("Live_AutoSeekMillis", TimeUnit.SECONDS.toMillis(15), ConfigType.SERVER);

        newLongConfigValue("PlaybackTimeDataPollMillis", 1000, ConfigType.SERVER);

        newLongConfigValue("VolumeSliderVisibileDuration", TimeUnit.SECONDS.toMillis(5), ConfigType.SERVER);
        newLongConfigValue("ClosedCaptionsVisibileDuration", TimeUnit.SECONDS.toMillis(5), ConfigType.SERVER);

        this.mMaxNumberOfUnexpectedBufferingAllowed =
                newIntConfigValue("MaxNumberOfUnexpectedBufferingAllowed", 4, ConfigType.SERVER);

        // Defaults are 300000 ms (5 min), 30000 ms, 45000 ms and 1200 ms for the spinner delay.
        newLongConfigValue("MinRequiredTimeWithoutBufferingMillis", TimeUnit.MINUTES.toMillis(5), ConfigType.SERVER);
        newLongConfigValue("BufferingThresholdMillis", TimeUnit.SECONDS.toMillis(30), ConfigType.SERVER);
        newLongConfigValue("PlaybackDelayedThresholdMillis", TimeUnit.SECONDS.toMillis(45), ConfigType.SERVER);
        newLongConfigValue("PlaybackSpinnerDelayMillis", 1200 , ConfigType.SERVER);

        // Skip distances default to 10 s, which is 10000 ms each way.
        newLongConfigValue("PlaybackSkipBackDistanceMillis", TimeUnit.SECONDS.toMillis(10), ConfigType.SERVER);
        newLongConfigValue("PlaybackSkipForwardDistanceMillis", TimeUnit.SECONDS.toMillis(10), ConfigType.SERVER);

        newBooleanConfigValue("ShouldTeardownPlaybackOnSleep", true, ConfigType.SERVER);
        newBooleanConfigValue("ShouldTeardownPlaybackOnScreenOffIntent", false, ConfigType.SERVER);

        newBooleanConfigValue("ShouldDisplaySeasonOffers", false, ConfigType.SERVER);

        newBooleanConfigValue("keyevents_shouldEnforceSystemKeyEvents", false, ConfigType.SERVER);

        newBooleanConfigValue("PlaybackLiveStreamSupported", true, ConfigType.SERVER);

        newLongConfigValue("PlaybackControlsFadeTimeout", TimeUnit.SECONDS.toMillis(5), ConfigType.SERVER);

        // 36 hours is 129600000 ms.
        newLongConfigValue("exitPlaybackAfterPauseMillis", TimeUnit.HOURS.toMillis(36), ConfigType.SERVER);

        // Unlike most settings here, this one is INTERNAL rather than SERVER.
        newBooleanConfigValue("hasSeenFirstTimeStreamingNotification", false, ConfigType.INTERNAL);

        newBooleanConfigValue("playback_ShouldHoldWakeLockDuringInitializationSpinner", false, ConfigType.SERVER);

        // Both defaults are stored as the int value of a StreamingConnectionSetting, GOOD for
        // WAN-capable devices and BEST otherwise, so getQualityOrDefault can map them back.
        this.mStreamingQualityDefaultForWanDevice =
                newIntConfigValue("StreamingQualityWanDeviceDefault", StreamingConnectionSetting.GOOD.getValue(), ConfigType.SERVER);
        this.mStreamingQualityDefaultForNonWanDevice =
                newIntConfigValue("StreamingQualityNonWanDeviceDefault", StreamingConnectionSetting.BEST.getValue(), ConfigType.SERVER);

        // Stored as a raw int. getStreamingQuality uses it only when it equals some
        // StreamingConnectionSetting's value; otherwise the device-type default applies.
        this.mStreamingQuality = newIntConfigValue("streaming_quality", Integer.MIN_VALUE, ConfigType.ACCOUNT);
        this.mUseHighestQualityWhenOnWifi =
                newBooleanConfigValue("use_highest_quality_on_wifi", true, ConfigType.ACCOUNT);
        this.mUseHighestQualityWhenOnWifiDefaultValue =
                newBooleanConfigValue("use_highest_quality_on_wifi_default_value", true, ConfigType.SERVER);
        // ACCOUNT-level flag whose SERVER-level counterpart is registered just below.
        this.mIsWANStreamingDisabledByUser =
                newBooleanConfigValue("only_stream_on_wifi", false, ConfigType.ACCOUNT);
        newBooleanConfigValue("only_stream_on_wifi_default_value", false, ConfigType.SERVER);
        newBooleanConfigValue("notify_wan_streaming", true, ConfigType.ACCOUNT);

        newBooleanConfigValue("playback_shouldCheckPhoneStatusOnPlayback", true, ConfigType.SERVER);

        this.mPlaybackVideoQualityAggregatorShiftsToReport =
                newIntConfigValue("playback_playbackVideoQualityAggregatorShiftsToReport", 20, ConfigType.SERVER);

        newBooleanConfigValue("playback_reactiveCacheTornDownTitle", false, ConfigType.SERVER);
        newBooleanConfigValue("playback_reactiveCacheTornDownTitleKFT", true, ConfigType.SERVER);

        newBooleanConfigValue("shouldSkipHdcpChecking", false, ConfigType.SERVER);
        newBooleanConfigValue("isMismatchedUhdFrameRateSupported", false, ConfigType.SERVER);

        newBooleanConfigValue("shouldShowStreamingNotification", true, ConfigType.SERVER);
        newBooleanConfigValue("shouldShowAudioFormatChangeDialog", false, ConfigType.SERVER);
        newBooleanConfigValue("shouldShowOfflineDelayedStartDialog", false, ConfigType.SERVER);

        newBooleanConfigValue("supportDefaultUhdDisplayMode", false, ConfigType.SERVER);

        // 168 hours is seven days.
        newLongConfigValue("offlineLicenseWarningHours", 168L, ConfigType.SERVER);

        newBooleanConfigValue("playback_delayPreparingPlaybackFeaturesUntilOnStarted_2", true, ConfigType.SERVER);

        // Multi-window feature flags
        newBooleanConfigValue("playback_isPIPEnabled", true, ConfigType.SERVER);
        newBooleanConfigValue("playback_isMultiWindowSupported", true, ConfigType.SERVER);
        newBooleanConfigValue("playback_isMultiWindowSupportedAndroid28", true, ConfigType.SERVER);
        newBooleanConfigValue("playback_shouldTrustMultiWindowAPI", true, ConfigType.SERVER);
        newBooleanConfigValue("playback_shouldTrustMultiWindowAPI28", false, ConfigType.SERVER);
        newBooleanConfigValue("playback_shouldCheckMultiWindowOnPrepared", true, ConfigType.SERVER);
        newBooleanConfigValue("playback_triggerPIPOnMultitasking", true, ConfigType.SERVER);
        newBooleanConfigValue("playback_shouldReportMultiWindowEventsToQos", true, ConfigType.SERVER);

        this.mIsPlaybackBackgroundBlack = newBooleanConfigValue("playback_isBackgroundBlack", true, ConfigType.SERVER);

        // Enum-typed setting: the value is held as a DeviceFamily, with DeviceFamily.class
        // supplied as the type.
        this.mDeviceFamily = newEnumConfigValue("playback_deviceFamily",
                DeviceFamily.THIRD_PARTY, DeviceFamily.class, ConfigType.SERVER);

        newBooleanConfigValue("playback_isThirdPartyClientMediaCommandFeatureEnabled", true, ConfigType.SERVER);

        newBooleanConfigValue("shouldUseFeatureAsFallbackVMT", false, ConfigType.SERVER);

        // String-set setting split on ",". The default string holds no comma, so it yields a
        // single entry.
        newStringSetConfigValue("validLcidPrefixList", "amzn1.dv.lcid", ",", ConfigType.SERVER);

        newBooleanConfigValue("playback_isPlayingTrueDuringLoad", true, ConfigType.SERVER);

        this.mIsEmbeddedPlaybackEnabled =
                newBooleanConfigValue("playback_isEmbeddedPlaybackEnabled", false, ConfigType.SERVER);

        // The default is the two URL types joined by ";", the same character passed as the
        // delimiter, so it splits into one entry per URL type.
        newStringSetConfigValue("playback_upddateStreamUrlTypeSupportSet",
                String.format(Locale.US, "%s;%s", UrlType.CONTENT, UrlType.LIVE), ";", ConfigType.SERVER);

        newBooleanConfigValue("playback_shouldSendSessionTokenOnHeartbeat", true, ConfigType.SERVER);

        this.mIsLiveCacheEnabled = newBooleanConfigValue("playback_isLiveCacheEnabled_2", true, ConfigType.SERVER);

        this.mIsImmersiveModeEnabled =
                newBooleanConfigValue("playback_isImmersiveModeEnabled", false, ConfigType.SERVER);

        newBooleanConfigValue("playbackActivity_isVideoSurfaceHotSwapEnabled", false, ConfigType.SERVER);

        newBooleanConfigValue("playbackActivity_isBackgroundAudioPlaybackEnabled", false, ConfigType.SERVER);

        newBooleanConfigValue("playbackActivity_shouldPausePlaybackInOnPause", false, ConfigType.SERVER);

        // Defaults to true, unlike the other surface and activity flags nearby.
        this.mIsSecurePlaybackSurfaceEnabled =
                newBooleanConfigValue("playback_isSecurePlaybackSurfaceEnabled", true, ConfigType.SERVER);

        newBooleanConfigValue("playbackActivity_isSingleInstanceWeblabEnabled", false, ConfigType.SERVER);
        newBooleanConfigValue("playbackActivity_isSingleInstanceEnabled", false, ConfigType.SERVER);

        newBooleanConfigValue("playbackActivity_forceDeskModeInEchoShowModeOnFireTablet", true, ConfigType.SERVER);
        newBooleanConfigValue("playbackActivity_restoreUIModeInEchoShowModeOnFireTablet", true, ConfigType.SERVER);

        newBooleanConfigValue("playbackActivity_isGestureSeekingWeblabEnabled", false, ConfigType.SERVER);
        newBooleanConfigValue("playbackActivity_isDoubleTapToSeekEnabled", false, ConfigType.SERVER);
        this.mIsContinuousPlayPreinitEnabled =
                newBooleanConfigValue("playback_isContinuousPlayPreinitEnabled", false, ConfigType.SERVER);

        newBooleanConfigValue("playback_finishPlaybackActivityTimeoutEnabled", false, ConfigType.SERVER);
        // Timeout counted in minutes, default 15.
        newLongConfigValue("playback_finishPlaybackActivityTimeoutMins", 15L, ConfigType.SERVER);

        newBooleanConfigValue("playback_shouldTimecodeTranslatorForSeekToCommand", false, ConfigType.SERVER);
    }

    public int getMaxNumberOfUnexpectedBufferingAllowed() {
        return mMaxNumberOfUnexpectedBufferingAllowed.getValue();
    }

    /**
     * @return The minimum ready-to-watch time left (in seconds) for which the player is allowed to switch
     * between screen types.
     */
    public int getMinimumReadyToWatchForScreenSwitchSeconds() {
        return mMinimumReadyToWatchForScreenSwitchSeconds.getValue();
    }

    public int getPlaybackMonitorDefaultDelayMillis() {
        return mPlaybackMonitorDefaultDelay.getValue();
    }

    public int getPlaybackVideoQualityAggregatorShiftsToReport() {
        return mPlaybackVideoQualityAggregatorShiftsToReport.getValue();
    }

    /**
     * Find the quality corresponding to the specified value or return the default.
     * 
     * @param value Value associated with quality.
     * @param defaultQuality Default value to return if no match is found.
     * @return The StreamingConnectionSetting that matches the specified value.
     */
    public final StreamingConnectionSetting getQualityOrDefault(final int value, final StreamingConnectionSetting defaultQuality) {
        // Fails fast on a null fallback even if the value would have matched, so this method never
        // returns null.
        Preconditions.checkNotNull(defaultQuality, "defaultQuality");

        // Linear scan over every constant. The first constant in declaration order with an equal
        // value wins. For example, passing GOOD's value with BEST as the fallback returns GOOD,
        // while a value no constant has returns BEST.
        for (StreamingConnectionSetting setting : StreamingConnectionSetting.values()) {
            if (setting.getValue() == value) {
                return setting;
            }
        }

        return defaultQuality;
    }

    /**
     * @return The Calculation time (in seconds)
     */
    public int getStreamSwitchCalculationTimeSeconds() {
        return mStreamSwitchCalculationTime.getValue();
    }

    /**
     * Get the user's streaming quality, falling back to a default based on the device type.
     * 
     * @return Streaming quality setting.
     */
    public StreamingConnectionSetting getStreamingQuality() {
        // Chooses which server default applies; nothing about the current network is consulted
        // here.
        final boolean canDeviceSupportWulFi = this.mNetworkConnectionManager.canDeviceSupportWAN();
        
        // For example, on a WAN-capable device with server defaults unchanged, this is GOOD's int
        // value; on other devices it is BEST's.
        final int deviceTypeBasedDefault = canDeviceSupportWulFi ? mStreamingQualityDefaultForWanDevice.getValue() : mStreamingQualityDefaultForNonWanDevice.getValue();
        // Guards against a server value that maps to no constant, in which case the device-type
        // quality becomes BEST.
        final StreamingConnectionSetting deviceTypeBasedQuality = this.getQualityOrDefault(deviceTypeBasedDefault, STREAMING_CONNECTION_SETTING_FALLBACK);
        
        // Gives a precedence of account choice, then device-type default, then BEST. With the
        // account setting still at its default of Integer.MIN_VALUE, and if no constant uses that
        // value, the result is the device-type quality.
        return this.getQualityOrDefault(this.mStreamingQuality.getValue(), deviceTypeBasedQuality);
    }

    /**
     * Determine the streaming quality based on the network type.
     * Quality is based on the user settings, or the best possible quality for WiFi.
     * 
     * @param networkType Type of network.
     * @return Return an optional of selected streaming quality. If we aren't
     *         supposed to stream on the specified network type an empty
     *         optional is returned.
     */
    public Optional<StreamingConnectionSetting> getStreamingQualityForNetwork(final NetworkType networkType)
    {
        // A null network type throws NullPointerException.
        Preconditions.checkNotNull(networkType, "networkType");

        // No connection means no streaming, so the result is empty and not a quality.
        if (networkType.equals(NetworkType.NO_CONNECTION)) {
            return Optional.absent();
        }

        // On WAN the account flag can block streaming outright. Otherwise the regular quality
        // applies and is never forced to BEST.
        if (networkType.equals(NetworkType.WAN)) {
            return this.mIsWANStreamingDisabledByUser.getValue()
                    ? Optional.<StreamingConnectionSetting>absent()
                    : Optional.of(this.getStreamingQuality());
        }

        // The user can elect to stream at the maximum quality whenever
        // connected to a WiFi network.
        if (this.mNetworkConnectionManager.canDeviceSupportWAN() &&
            this.mUseHighestQualityWhenOnWifi.getValue(this.mUseHighestQualityWhenOnWifiDefaultValue.getValue())) {
            // Reached only for network types other than NO_CONNECTION and WAN, on a device that
            // reports WAN support, when the account flag (read with the server value as its
            // fallback) is true. Devices without WAN support skip this and fall through.
            return Optional.of(StreamingConnectionSetting.BEST);
        }
        
        // Any remaining network type gets the same result as getStreamingQuality.
        return Optional.of(this.getStreamingQuality());
    }

    public boolean isAmazonDevice() {
        // True for exactly three of the four families; THIRD_PARTY, which is also the default,
        // gives false.
        return mDeviceFamily.getValue().equals(DeviceFamily.FIRE_TV)
            || mDeviceFamily.getValue().equals(DeviceFamily.FIRE_TABLET)
            || mDeviceFamily.getValue().equals(DeviceFamily.ECHO);
    }

    /** Used internally for thread-safe initialization. */
    public static class SingletonHolder {
        /**
         * Built when SingletonHolder is first initialized. The JVM runs class initialization once
         * under its own locking, so concurrent first calls see a single instance.
         */
        public static final PlaybackConfig INSTANCE = new PlaybackConfig();

        private SingletonHolder() {}
    }
}
