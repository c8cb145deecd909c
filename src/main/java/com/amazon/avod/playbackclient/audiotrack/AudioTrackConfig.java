package com.amazon.avod.playbackclient.audiotrack;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.AudioFormat;

/**
 * Encapsulates configuration for selection/policy of language and audio tracks.
 */
public class AudioTrackConfig extends ConfigBase {

    /**
     * Enable/Disable Multi-track Audio.
     */
    private final ConfigurationValue<Boolean> mIsMultitrackAudioEnabled = newBooleanConfigValue(
            "isMultiTrackAudioEnabled", true, ConfigType.SERVER);

    /**
     * Default language for Live Titles.
     */
    public final ConfigurationValue<String> mLiveAudioLanguage = newStringConfigValue(
            "live_defaultAudioLanguage", "eng", ConfigType.SERVER);

    /**
     * Platform settings key that holds the audio descriptions accessibility setting.
     */
    private final ConfigurationValue<String> mAccessibilityAudioDescriptionsPlatformSettingsKey =
        newStringConfigValue("accessibilityAudioDescriptionsPlatformSettingsKey",
            "accessibility_audio_descriptions_enabled", ConfigType.SERVER
        );

    /**
     * Platform setting value that marks audio descriptions as enabled.
     */
    private final ConfigurationValue<String> mValueForAccessibilitySettingsAudioDescriptiveFeatureKey =
        newStringConfigValue("valueForAccessibilitySettingsAudioDescriptiveFeatureKey", "1", ConfigType.SERVER);

    /**
     * Audio subtype preferred when audio descriptions are enabled in the platform settings.
     */
    private final ConfigurationValue<String> mAudioSubTypePreferenceBasedOnPlatformPreference =
        newStringConfigValue("audioSubTypePreferenceBasedOnPlatformPreference",
            "descriptive", ConfigType.SERVER
        );

    /**
     * Whether the platform accessibility setting overrides the customer audio preference.
     */
    private final ConfigurationValue<Boolean> mOverrideUserAudioPreferenceBasedOnPlatformConfig =
        newBooleanConfigValue("overrideUserAudioPreferenceBasedOnPlatformConfig", false, ConfigType.SERVER);


    /**
     * Time the audio preference unavailable toast was last shown.
     */
    private final ConfigurationValue<Long> mAudioPreferenceUnavailableLastToastTime =
        newLongConfigValue("audio_preference_unavailable_last_toast_time", 0L, ConfigType.INTERNAL);

    /**
     * Customer audio language preferences.
     */
    private final ConfigurationValue<String> mCustomerAudioLanguagePreference =
            newStringConfigValue("audio_language", null, ConfigType.ACCOUNT);

    /**
     * Customer audio track subtype preferences.
     */
    private final ConfigurationValue<String> mCustomerACService = newStringConfigValue(
            "audio_track_subtype", null, ConfigType.ACCOUNT);

    /**
     * Customer audio track index preferences.
     */
    private final ConfigurationValue<String> mCustomerAudioTrackIndexPreference =
            newStringConfigValue("audio_track_index", null, ConfigType.ACCOUNT);

    /**
     * Global config to skip the audio language X format combination for Accessibility static tracks.
     */
    private final ConfigurationValue<Boolean> mSkipAudioLanguageXFormatInAccessibility =
            newBooleanConfigValue("audio_skipAudioLanguageXFormatInAccessibility", true, ConfigType.SERVER);

    /**
     * Customer audio surround sound format preference
     */
    public final ConfigurationValue<AudioFormat> mCustomerSurroundSoundPreference =
            newEnumConfigValue("customer_surround_sound_preference", AudioFormat.AC_3_7_1,
                               AudioFormat.class, ConfigType.ACCOUNT);

    /**
     * Enables the customer surround sound format preference.
     */
    public final ConfigurationValue<Boolean> mEnableCustomerSurroundSoundPreference =
            newBooleanConfigValue("enable_customer_surround_sound_preference", false, ConfigType.SERVER);


    /**
     * Fields are tagged SERVER, ACCOUNT or INTERNAL. The ACCOUNT string preferences default to
     * null, so readers get null until a preference is stored. The surround sound preference
     * defaults to AC_3_7_1, but is gated by a flag that defaults to false. The last toast time
     * reads 0 until a value is stored.
     */
    public AudioTrackConfig() {
        // The name given to ConfigBase is fixed here, so moving or renaming this class leaves it
        // unchanged.
        super("com.amazon.avod.config.AudioTrackConfig");
    }

    /**
     * sInstance is created when SingletonHolder is first used. It is public and not final, so it
     * can be replaced, and readers get whichever instance is there at the time.
     */
    public static class SingletonHolder {
        public static AudioTrackConfig sInstance = new AudioTrackConfig();

        /**
         * The constructor is public, so instances other than sInstance can also be created.
         */
        private SingletonHolder() { }
    }
}
