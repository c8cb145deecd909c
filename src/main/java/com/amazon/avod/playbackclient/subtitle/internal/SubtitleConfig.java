package com.amazon.avod.playbackclient.subtitle.internal;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.core.subtitle.SubtitleType;
import com.amazon.avod.playbackclient.subtitle.SubtitlePresetSource;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Config for Subtitles. Same values are used by the Subtitle Format components.
 */
public class SubtitleConfig extends ConfigBase {

    /**
     * Each entry is one UTF-16 character turned into a String by concatenation with "". The set is
     * joined with commas to form the default of mSetOfCharacterToRotateInVerticalSubtitle, which
     * is split on commas again, so an entry equal to the separator would not survive that round
     * trip.
     */
    public static final ImmutableSet<String> CHARACTERS_TO_ROTATE_IN_VERTICAL_SUBTITLES =
            ImmutableSet.of(
                    (char) 0xFF08 + "",
                    (char) 0x3014 + "",
                    (char) 0xFF3B + "",
                    (char) 0xFF5B + "",
                    (char) 0x3008 + "",
                    (char) 0x003C + "",
                    (char) 0x300A + "",
                    (char) 0x300C + "",
                    (char) 0x300E + "",
                    (char) 0x3010 + "",
                    (char) 0xFF5F + "",
                    (char) 0x3018 + "",
                    (char) 0x3016 + "",
                    (char) 0x00AB + "",
                    (char) 0xFF09 + "",
                    (char) 0x3015 + "",
                    (char) 0xFF3D + "",
                    (char) 0xFF5D + "",
                    (char) 0x3009 + "",
                    (char) 0x003E + "",
                    (char) 0x300B + "",
                    (char) 0x300D + "",
                    (char) 0x300F + "",
                    (char) 0x3011 + "",
                    (char) 0xFF60 + "",
                    (char) 0x3019 + "",
                    (char) 0x3017 + "",
                    (char) 0x00BB + "",
                    (char) 0x2010 + "",
                    (char) 0x301C + "",
                    (char) 0x30A0 + "",
                    (char) 0x2013 + "",
                    (char) 0x2014 + "",
                    (char) 0x2026 + "",
                    (char) 0x2025 + "",
                    (char) 0x3002 + "",
                    (char) 0x3001 + "",
                    (char) 0x30FC + "",
                    (char) 0x0029 + "",
                    (char) 0x201C + "",
                    (char) 0xFF1A + "",
                    (char) 0x003A + "",
                    (char) 0x0028 + "",
                    (char) 0x201D + "",
                    (char) 0x0022 + "",
                    (char) 0x2015 + "");

    /**
     * Joined with commas to form the default of mCharacterRotationSupportedLanguageCodes. With one
     * entry, that default string is exactly "ja-jp".
     */
    public static final ImmutableSet<String> CHARACTER_ROTATION_SUPPORTED_LANGUAGE_CODES = ImmutableSet.of("ja-jp");

    /**
     * Listeners for subtitle configuration changes observe this config element.
     */
    public final Set<SubtitleConfigChangeListener> mSubtitleConfigChangeListeners =
            Collections.newSetFromMap(new WeakHashMap<SubtitleConfigChangeListener, Boolean>());

    /**
     * Lock instance for synchronization.
     */
    public final Object mListenerLock = new Object();

    /**
     * A collection of comma delimited language codes. If the device
     * settings are already set to an a subtitle language, these languages won't be used as defaults.
     */
    public final ConfigurationValue<String> mDefaultLanguageCodes =
            newStringConfigValue("closedcaptioning_defaultCodes", "en-us,eng-us,en_us,eng_us", ConfigType.SERVER);

    public final ConfigurationValue<Boolean> mEnableMultipleLanguages =
            newBooleanConfigValue("captions_supports_multiple_languages", true, ConfigType.SERVER);

    /**
     * Default is 500 milliseconds.
     */
    public final ConfigurationValue<Long> mSubtitleUpdatePollMillis =
            newLongConfigValue("SubtitleUpdatePollMillis", 500, ConfigType.SERVER);

    /**
     * Language for default to en-US before using device's language as default.
     */
    public final ConfigurationValue<String> mDefaultLanguageCode =
            newStringConfigValue("closedcaption_preferred_default_language_code", "en-US", ConfigType.SERVER);

    /**
     * Must name a SubtitleType constant. mPreferredSubtitleType takes its default from this value,
     * and getSubtitlePreferences passes it through SubtitleType.valueOf, which throws for any
     * other name. It must stay declared above mPreferredSubtitleType, whose initializer reads it,
     * just as mDefaultLanguageCode must stay above mPreferredLanguageCode. Both defaults are read
     * once, when this object is built.
     */
    public final ConfigurationValue<String> mDefaultSubtitleType =
            newStringConfigValue("preferred_default_type", SubtitleType.AUDIO.name(), ConfigType.SERVER);

    /**
     * Flag to determine whether to enable dynamic subtitle's position. If the flag is turned off,
     * it will not change subtitle positions even when content has dynamic subtitle shifting.
     *
     * It does not affect subtitles position displayed in settings menu preview.
     *
     */
    public final ConfigurationValue<Boolean> mIsDynamicPositioningEnabled =
            newBooleanConfigValue("isDynamicSubtitlePositioningEnabled", true, ConfigType.SERVER);

    /**
     * Whether to show a toast upon failing to set the preferred subtitle at the start of playback.
     */
    public final ConfigurationValue<Boolean> mShowSubtitlePreferenceUnavailableToast =
            newBooleanConfigValue("show_subtitle_preference_unavailable_toast", true, ConfigType.SERVER);

    /**
     * Whether to allow to select ui language as fallback when user preferred subtitle language is not available.
     */
    public final ConfigurationValue<Boolean> mAllowSelectingUiLanguageAsFallback =
            newBooleanConfigValue("captions_allow_selecting_ui_language_fallback", true, ConfigType.SERVER);

    /**
     * Allow changes made to subtitle configuration during playback.
     */
    public final ConfigurationValue<Boolean> mAllowChangesDuringPlayback =
            newBooleanConfigValue("update_subtitles_on_config_change_during_playback", true, ConfigType.SERVER);

    /**
     * This flag enables download of subtitle file if it failed to download the first time such as when
     * device is offline. The functionality of subtitles should be retained once it finally loads.
     */
    public final ConfigurationValue<Boolean> mEnableRetriableSubtitleDownloads =
            newBooleanConfigValue("captions_enableRetriableDownloads",
                    true, ConfigType.SERVER);

    /**
     * Flag to enable subtitle that matches an element from the trackGroupIds denoted in its asset presentation
     * graph data. If a subtitle matching any item of the graph is not found, it will fall back to default
     * behavior, i.e. use the preferred subtitle language code from the device settings.
     */
    public final ConfigurationValue<Boolean> mIsSubtitleLanguageFilteringEnabled =
            newBooleanConfigValue("subtitle_enableFilteringByTrackGroupId", false, ConfigType.SERVER);

    /**
     * Flag to enable filtering for audio descriptions. Similar behavior as subtitle filtering above.
     */
    public final ConfigurationValue<Boolean> mIsNarrativeLanguageFilteringEnabled =
            newBooleanConfigValue("narrative_enableFilteringByTrackGroupId", true, ConfigType.SERVER);

    /**
     * If shouldUseTTMLV2Parser is true, it will use the TTMLV2Parser.
     */
    public final ConfigurationValue<Boolean> mShouldUseTTMLV2Parser =
            newBooleanConfigValue("subtitle_shouldUseTTMLV2Parser", true, ConfigType.SERVER);

    /**
     * If shouldParseRegionStyle is true, it will parse region styles.
     */
    public final ConfigurationValue<Boolean> mShouldParseRegionStyle =
            newBooleanConfigValue("subtitle_shouldParseRegionStyle", true, ConfigType.SERVER);

    /**
     * If mIsTTMLV2FullySupportedInRothko is true, it signifies that the player is capable of
     * rendering all the subtitles as specified by TTML V2.
     */
    public final ConfigurationValue<Boolean> mIsTTMLV2FullySupportedInRothko =
            newBooleanConfigValue("subtitle_isTTMLV2FullySupportedInRothko", false, ConfigType.SERVER);

    /**
     * If mIsTTMLV2FullySupported is true, it signifies that the player is capable of
     * rendering all the subtitles as specified by TTML V2.
     */
    public final ConfigurationValue<Boolean> mIsTTMLV2FullySupported =
            newBooleanConfigValue("subtitle_isTTMLV2FullySupported", true, ConfigType.SERVER);


    /**
     * If mIsRotationOfCharactersEnabled is true, it signifies that the player is enabled to rotate characters.
     */
    public final ConfigurationValue<Boolean> mIsRotationOfCharactersEnabled =
            newBooleanConfigValue("subtitle_isRotationOfCharactersEnabled", true, ConfigType.SERVER);

    /**
     * If mShouldTrimNewLineOverflow is true, whitespaces is trimmed between newlines.
     */
    public final ConfigurationValue<Boolean> mShouldTrimNewLineOverflow =
            newBooleanConfigValue("subtitle_shouldTrimNewLineOverflow", true, ConfigType.SERVER);

    /**
     * Scaling factor of <ruby> to <rb>.
     */
    public final ConfigurationValue<Float> mRubyToBaseSizeScalingFactor =
            newFloatConfigValue("subtitle_rubyToBaseScalingFactor", 0.70F, ConfigType.SERVER);

    /**
     * Scaling factor of spacing around the rotated vertical subtitle characters contained
     * inside <r>.
     */
    public final ConfigurationValue<Float> mSpacingScaleAroundVerticalSubtitlesRotatedCharacters =
            newFloatConfigValue("subtitle_spacingScaleAroundVerticalSubtitlesRotatedCharacters", 0.40F, ConfigType.SERVER);

    /**
     * Scale down factor on the vertical top and bottom paddings of the base {@link TextShadowLayer} which will be used to
     * render vertical subtitles.
     */
    public final ConfigurationValue<Float> mSubtitleBasePaddingVerticalScaleDownFactor =
            newFloatConfigValue("subtitle_basePaddingVerticalScaleDownFactor", 0.40F, ConfigType.SERVER);

    public final ConfigurationValue<Boolean> mUseSubtitleDynamicPlacementCorrectionComputation =
            newBooleanConfigValue("subtitle_dynamicPlacementCorrectionEnabled", true, ConfigType.SERVER);

    public final ConfigurationValue<Boolean> mShouldScaleDownSubtitleVerticalBasePadding =
            newBooleanConfigValue("subtitle_shouldScaleDownSubtitleVerticalBasePadding", true, ConfigType.SERVER);

    /**
     * Degree of rotation of vertical subtitles.
     */
    public final ConfigurationValue<Float> mDegreeOfRotationOfVerticalCharacters =
            newFloatConfigValue("subtitle_degreeOfRotationOfVerticalCharacters", 90.0F, ConfigType.SERVER);

    /**
     * A set of comma delimited language codes that supports rotation of characters in vertical subtitles.
     */
    public final ConfigurationValue<Set<String>> mCharacterRotationSupportedLanguageCodes =
            newStringSetConfigValue("subtitle_characterRotationSupportedLanguageCodes",
                                    Joiner.on(",").join(CHARACTER_ROTATION_SUPPORTED_LANGUAGE_CODES),
                                    ",",
                                    ConfigType.SERVER);

    /**
     * A set of comma delimited characters to rotate in vertical subtitles.
     */
    public final ConfigurationValue<Set<String>> mSetOfCharacterToRotateInVerticalSubtitle =
            newStringSetConfigValue("subtitle_setOfCharacterToRotateInVerticalSubtitle",
                    Joiner.on(",").join(CHARACTERS_TO_ROTATE_IN_VERTICAL_SUBTITLES),
                    ",",
                    ConfigType.SERVER);

    /**
     * Subtitle extents for horizontal subtitles.
     */
    public final ConfigurationValue<String> mHorizontalSubtitleExtent =
            newStringConfigValue("subtitle_horizontalSubtitleExtent", "80% 15%", ConfigType.SERVER);

    /**
     * Subtitle extents for vertical subtitles.
     */
    public final ConfigurationValue<String> mVerticalSubtitleExtent =
            newStringConfigValue("subtitle_verticalSubtitleExtent", "15% 80%", ConfigType.SERVER);

    /**
     * Subtitle top origin.
     */
    public final ConfigurationValue<String> mSubtitleTopOrigin =
            newStringConfigValue("subtitle_subtitleTopOrigin", "10% 10%", ConfigType.SERVER);

    /**
     * Subtitle left origin.
     */
    public final ConfigurationValue<String> mSubtitleLeftOrigin =
            newStringConfigValue("subtitle_subtitleLeftOrigin", "5% 10%", ConfigType.SERVER);

    /**
     * Subtitle right origin.
     */
    public final ConfigurationValue<String> mSubtitleRightOrigin =
            newStringConfigValue("subtitle_subtitleRightOrigin", "80% 10%", ConfigType.SERVER);

    /**
     * Enable font shear for horizontal subtitles.
     */
    public final ConfigurationValue<Boolean> mIsHorizontalSubtitleFontShearEnabled =
            newBooleanConfigValue("subtitle_horizontalSubtitleFontShearEnabled", true, ConfigType.SERVER);

    /**
     * Enable font shear for vertical subtitles.
     */
    public final ConfigurationValue<Boolean> mIsVerticalSubtitleFontShearEnabled =
            newBooleanConfigValue("subtitle_verticalSubtitleFontShearEnabled", false, ConfigType.SERVER);

    /**
     * Enable text combine.
     */
    public final ConfigurationValue<Boolean> mIsTextCombineEnabled =
            newBooleanConfigValue("subtitle_textCombineEnabled", true, ConfigType.SERVER);

    /**
     * Enable text emphasis.
     */
    public final ConfigurationValue<Boolean> mIsTextEmphasisEnabled =
            newBooleanConfigValue("subtitle_textEmphasisEnabled", true, ConfigType.SERVER);

    /**
     * Enable annotations.
     */
    public final ConfigurationValue<Boolean> mAreAnnotationsEnabled =
            newBooleanConfigValue("subtitle_annotationsEnabled", true, ConfigType.SERVER);

    /**
     * Enable text align.
     */
    public final ConfigurationValue<Boolean> mIsTextAlignEnabled =
            newBooleanConfigValue("subtitle_textAlignEnabled", true, ConfigType.SERVER);

    /**
     * Enable vertical subtitles.
     */
    public final ConfigurationValue<Boolean> mAreVerticalSubtitlesEnabled =
            newBooleanConfigValue("subtitle_verticalSubtitlesEnabled", true, ConfigType.SERVER);

    /**
     * Shift subtitles up/down when Miro carousel is up/down on PVO.
     */
    public final ConfigurationValue<Boolean> mShouldShiftSubtitleWithMiroCarousel =
            newBooleanConfigValue("subtitle_shouldShiftSubtitleWithMiroCarousel", false, ConfigType.SERVER);

    /**
     * Setting for if captions are to be shown during playback.
     */
    public final ConfigurationValue<Boolean> mIsSubtitlesEnabledDuringPlayback =
            newBooleanConfigValue("show_cc_during_playback", false, ConfigType.INTERNAL);

    /**
     * Setting for the subtitle language to be used during playback.
     */
    public final ConfigurationValue<String> mPreferredLanguageCode =
            newStringConfigValue("preferred_caption_language_code", mDefaultLanguageCode.getValue(), ConfigType.INTERNAL);

    /**
     * Setting for the subtitle type to be used during playback.
     */
    public final ConfigurationValue<String> mPreferredSubtitleType =
            newStringConfigValue("preferred_caption_type", mDefaultSubtitleType.getValue(), ConfigType.INTERNAL);

    /**
     * Setting for the subtitle font scale to be used during playback.
     */
    public final ConfigurationValue<Integer> mPreferredTextSize =
            newIntConfigValue("preferred_caption_text_size", 100, ConfigType.INTERNAL);

    /**
     * Setting for the subtitle preset number to be used during playback.
     */
    public final ConfigurationValue<Integer> mPreferredPresetNumber =
            newIntConfigValue("preferred_caption_preset_number", 0, ConfigType.INTERNAL);

    /**
     * Whether the toast for showing when the preferred subtitle is unavailable has already been shown.
     */
    public final ConfigurationValue<Boolean> mHasShownSubtitlePreferenceUnavailableToast =
            newBooleanConfigValue("has_shown_subtitle_preference_unavailable_toast",
                    false, ConfigType.INTERNAL);

    /**
     * If shouldHonorWhitespacesBetweenTags is true, honor subtitles that contain spaces between HTML tags.
     */
    public final ConfigurationValue<Boolean> mShouldHonorWhitespacesBetweenTags =
            newBooleanConfigValue("subtitle_shouldHonorWhitespacesBetweenTags", true, ConfigType.SERVER);

    /**
     * Whether the height of subtitle spans should be set.
     */
    public final ConfigurationValue<Boolean> mShouldSetHeightOfSpan =
            newBooleanConfigValue("subtitle_shouldSetHeightOfSpan", true, ConfigType.SERVER);


    /**
     * If shouldReportTTMLv2EventsPerSubtitle is true, report events per subtitle.
     */
    public final ConfigurationValue<Boolean> mShouldReportTTMLv2EventsPerSubtitle =
            newBooleanConfigValue("subtitle_shouldReportTTMLv2EventsPerSubtitle", false, ConfigType.SERVER);

    /**
     * Number of milliseconds for subtitle language latch init to timeout and not wait anymore
     */
    public final ConfigurationValue<Long> mSubtitleLanguageInitializationLatchTimeoutInMillis =
        newLongConfigValue("subtitleLanguageInitializationLatchTimeoutInMillis",
                                    1000, ConfigType.SERVER);

    public static SubtitleConfig getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * The comma delimited default language codes, one set entry each.
     */
    public Set<String> getDefaultLanguageCodes() {
        return ImmutableSet.copyOf(Splitter.on(',').trimResults().omitEmptyStrings().split(mDefaultLanguageCodes.getValue()));
    }

    /**
     * The JVM creates sInstance when this holder class is first initialized, so the config is
     * built lazily on first use of the holder, and class initialization runs only once.
     */
    public static final class SingletonHolder {
        public static SubtitleConfig sInstance = new SubtitleConfig();

        /**
         * Only holds the static instance and is never instantiated.
         */
        private SingletonHolder() {}
    }

    /**
     * Normalizes the text size on both the read and the write path of the preferences.
     */
    public final SubtitleTextSizeRationalizer mTextSizeRationalizer;

    /**
     * These two are plain fields, not ConfigurationValues. They live only in this object, start at
     * these defaults in every new SubtitleConfig, and are replaced by setSubtitlePreferences.
     * Neither is guarded by mListenerLock.
     */
    public SubtitlePresetSource mPresetSource = SubtitlePresetSource.AIV_SERVICE;
    public boolean mSubtitleSettingsEnabled = true;

    /**
     * Instance constructor.
     */
    public SubtitleConfig() {
        // The field initializers above, each calling a ConfigBase factory, run after this super
        // call returns and before the rationalizer is assigned.
        super("com.amazon.avod.captions");
        mTextSizeRationalizer = new SubtitleTextSizeRationalizer();
    }

    /**
     * Returns the degree of rotation.
     */
    public float getDegreeOfRotation() {
        // Default is 90.0.
        return mDegreeOfRotationOfVerticalCharacters.getValue();
    }

    /**
     * Returns scaling factor of <ruby> to <rb>.
     */
    public float getRubyToBaseScalingFactor() {
        // Default is 0.70.
        return mRubyToBaseSizeScalingFactor.getValue();
    }

    /**
     * Returns scaling factor of spacing around the rotated vertical subtitle characters contained
     * inside <r>.
     */
    public float getSpacingScaleAroundVerticalSubtitlesRotatedCharacters() {
        return mSpacingScaleAroundVerticalSubtitlesRotatedCharacters.getValue();
    }

    /**
     * Returns scale down factor on the vertical top and bottom paddings of the base {@link TextShadowLayer}
     * which will be used to render vertical subtitles.
     */
    public float getSubtitleBasePaddingVerticalScaleDownFactor() {
        return mSubtitleBasePaddingVerticalScaleDownFactor.getValue();
    }

    /**
     * Convenience method for grouping all the subtitle preferences into a package.
     * @return Encapsulation of subtitle preferences.
    */
    public SubtitlePreferences getSubtitlePreferences() {
        final boolean isEnabled = mIsSubtitlesEnabledDuringPlayback.getValue();
        final String name = mPreferredLanguageCode.getValue();
        final String type = mPreferredSubtitleType.getValue();
        final int presetNumber = mPreferredPresetNumber.getValue();
        final int storedTextSize = mPreferredTextSize.getValue();
        // If the rationalizer changes the stored size, the normalized value is written back. This
        // getter can therefore update mPreferredTextSize as a side effect, and later reads get the
        // normalized size directly.
        final int textSize = mTextSizeRationalizer.rationalize(storedTextSize);
        if (textSize != storedTextSize) {
            mPreferredTextSize.updateValue(textSize);
        }
        final SubtitlePreferences preferences = new SubtitlePreferences();
        preferences.mEnabled = isEnabled;
        // Throws NullPointerException when no language code is stored.
        preferences.mLanguageCode = Objects.requireNonNull(name);
        // valueOf throws IllegalArgumentException when the stored type is not a SubtitleType
        // constant name, and NullPointerException when it is null.
        preferences.mType = Objects.requireNonNull(SubtitleType.valueOf(type));
        preferences.setFontScaleInPercent(textSize);
        preferences.setPresetNumber(presetNumber);
        // Throws if setSubtitlePreferences last stored a null preset source.
        preferences.mPresetSource = Objects.requireNonNull(mPresetSource);
        preferences.mSettingsEnabled = mSubtitleSettingsEnabled;
        return preferences;
    }

    public boolean isDynamicPositioningEnabled() {
        return mIsDynamicPositioningEnabled.getValue();
    }

    /**
     * If preferences are updated during rollout/playback.
     * @param newPreferences to set.
     */
    public void setSubtitlePreferences(final SubtitlePreferences newPreferences) {
        // Every value is written before any listener runs, so listeners that read this config in
        // onConfigChanged see the new preferences. Callers need to pass a non-null type and preset
        // source for getSubtitlePreferences to succeed afterwards.
        mIsSubtitlesEnabledDuringPlayback.updateValue(newPreferences.mEnabled);
        mPreferredLanguageCode.updateValue(newPreferences.getLanguageCode());
        mPreferredSubtitleType.updateValue(newPreferences.mType == null ? null : newPreferences.mType.name());
        // Normalized before storing, matching the read path in getSubtitlePreferences.
        mPreferredTextSize.updateValue(mTextSizeRationalizer.rationalize(newPreferences.getFontScaleInPercent()));
        mPreferredPresetNumber.updateValue(newPreferences.getPresetNumber());
        mPresetSource = newPreferences.mPresetSource;
        mSubtitleSettingsEnabled = newPreferences.mSettingsEnabled;

        final Set<SubtitleConfigChangeListener> listeners;
        // The set is backed by a WeakHashMap, so a listener no longer referenced elsewhere can
        // drop out without being removed. Neither WeakHashMap nor Collections.newSetFromMap is
        // synchronized, so every other access to the set must hold mListenerLock too. Copying
        // under the lock lets callbacks run outside it, so a listener may add or remove listeners
        // during onConfigChanged without a ConcurrentModificationException.
        synchronized (mListenerLock) {
            listeners = Sets.newHashSet(mSubtitleConfigChangeListeners);
        }

        // Listeners run on the caller's thread, in no defined order, since the copy is a HashSet.
        for (final SubtitleConfigChangeListener listener : listeners) {
            listener.onConfigChanged();
        }
    }
}
