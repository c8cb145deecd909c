/*
 * Keeps subtitle display in step with the user's subtitle preferences and a timed text style
 * configuration. updateUserPreferences stores the preferences, passes their language code and a
 * client-built render preset to the SubtitleTextController, then calls updateSubtitleAvailability.
 * That method picks a SubtitleLanguage from mAvailableSubtitleLanguages, reports the choice
 * through the event reporter's timed text reporter when one exists, and then stops, switches or
 * starts the SubtitleRenderer. Before a preference update can reach the renderer, mIsInitialized
 * must be true, mSupportedSubtitleLanguages, mAvailableSubtitleLanguages and mSubtitleRenderer
 * must be assigned, and mSubtitleEventReporter must be initialized.
 */
package com.amazon.video.sdk.avod.playbackclient.subtitle.presenters

import android.content.Context
import android.widget.Toast
import com.amazon.avod.core.subtitle.SubtitleSubtype
import com.amazon.avod.core.subtitle.SubtitleType
import com.amazon.avod.media.download.plugin.reporting.SubtitleChangeCause
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusTimedTextReporter
import com.amazon.avod.playback.event.playback.TimedTextChangedEvent
import com.amazon.avod.playbackclient.subtitle.SubtitleLanguagePicker
import com.amazon.avod.playbackclient.subtitle.SubtitlePresetSource
import com.amazon.avod.playbackclient.subtitle.presenters.SubtitleRenderer
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleConfig
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleLanguage
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleLanguagePreference
import com.amazon.avod.playbackclient.subtitle.internal.SubtitlePreferences
import com.amazon.avod.playbackclient.subtitle.views.SubtitleTextController
import com.amazon.avod.playbackclient.subtitle.views.util.SubtitleRenderPreset
import com.amazon.avod.playbackclient.subtitle.views.util.SubtitleRenderPresets
import com.amazon.avod.util.DLog
import com.amazon.avod.util.IETFUtils
import com.amazon.video.sdk.avod.playbackclient.subtitle.SubtitleEventReporter
import com.amazon.video.sdk.avod.playbackclient.subtitle.views.util.TypefaceFactory
import com.amazon.video.sdk.stream.TIMED_TEXT_CHARACTER_EDGE_TYPES
import com.amazon.video.sdk.stream.TIMED_TEXT_FONT_SIZE_TYPES
import com.amazon.video.sdk.stream.TIMED_TEXT_FONT_STYLE_TYPES
import com.amazon.video.sdk.stream.TimedTextConfig
import com.amazon.video.sdk.stream.getTimedTextColor
import com.google.common.base.Optional
import com.google.common.base.Preconditions
import com.google.common.collect.ImmutableSet
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.Locale
import java.util.Objects

/**
 * Presenter which draws subtitles with `SubtitleTextController`.
 */
open class SubtitlePresenter(
    context: Context,
    subtitleTextController: SubtitleTextController,
    timedTextConfig: TimedTextConfig
) {
    @JvmField
    var mAllFailureToast: Toast? = null
    @JvmField
    var mContext: Context?
    @JvmField
    val mSubtitleTextController: SubtitleTextController
    @JvmField
    val mUiLanguageCode: String
    @JvmField
    val mSubtitleConfig: SubtitleConfig
    @JvmField
    val mTypefaceFactory: TypefaceFactory
    @JvmField
    val mDisabledLanguages: MutableSet<SubtitleLanguage>
    /**
     * Iteration order matters: disableSubtitles treats the first inserted language as the default
     * one.
     */
    @JvmField
    var mAvailableSubtitleLanguages: LinkedHashSet<SubtitleLanguage>? = null
    @JvmField
    var mSupportedSubtitleLanguages: ImmutableSet<SubtitleLanguage>? = null
    @JvmField
    val mAvailableRenderPresets: MutableMap<SubtitlePresetSource?, SubtitleRenderPresets?> = HashMap<SubtitlePresetSource?, SubtitleRenderPresets?>()
    /**
     * Read in updateSubtitleAvailability once both language sets and the preferences are present,
     * so it must be assigned before then or Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var mSubtitleEventReporter: SubtitleEventReporter
    @JvmField
    var mTimedTextConfig: TimedTextConfig

    /**
     * Dereferenced with !! in every rendering path, so it must be set before any preference update
     * gets past the early returns.
     */
    @JvmField
    var mSubtitleRenderer: SubtitleRenderer? = null
    /**
     * Holds the same object that updateSubtitleAvailability may change through disableSubtitles,
     * so a later call sees the rewritten language and the cleared enabled flag.
     */
    @JvmField
    var mSubtitlePreferences: SubtitlePreferences? = null
    /**
     * While false, updateUserPreferences drops its input without storing it.
     */
    @JvmField
    var mIsInitialized = false

    /**
     * Constructs a presenter for drawing subtitles.
     * @param subtitleTextController controller for displaying text subtitles
     */
    init {
        // The UI language is fixed at construction from the default locale, so a later locale
        // change does not affect the fallback choice.
        val uiLanguageCode: String = IETFUtils.toIETFLanguageTag(Locale.getDefault())
        val subtitleConfig: SubtitleConfig = SubtitleConfig.SingletonHolder.sInstance
        val typefaceFactory: TypefaceFactory = TypefaceFactory.SingletonHolder.INSTANCE
        val disabledLanguages = HashSet<SubtitleLanguage>()

        Preconditions.checkNotNull(context, "context")
        mContext = context
        Preconditions.checkNotNull(subtitleTextController, "subtitleTextController")
        mSubtitleTextController = subtitleTextController
        Preconditions.checkNotNull(uiLanguageCode, "uiLanguageCode")
        mUiLanguageCode = uiLanguageCode
        Preconditions.checkNotNull(subtitleConfig, "subtitleConfig")
        mSubtitleConfig = subtitleConfig
        Preconditions.checkNotNull(timedTextConfig, "timedTextConfig")
        mTimedTextConfig = timedTextConfig
        Preconditions.checkNotNull(typefaceFactory, "typefaceFactory")
        mTypefaceFactory = typefaceFactory
        Preconditions.checkNotNull(disabledLanguages, "disabledLanguages")
        mDisabledLanguages = disabledLanguages
    }

    /**
     * Returns the stored set itself, or null before any set has been assigned.
     */
    fun getAvailableSubtitleLanguages(): Set<SubtitleLanguage>? = mAvailableSubtitleLanguages

    /**
     * Disables subtitles.
     *
     * Points the given preferences at the first available language, if any,
     * marks them as disabled and stops rendering subtitles.
     */
    fun disableSubtitles(preferences: SubtitlePreferences) {
        // Throws NullPointerException if the available languages were never set; with an empty set
        // the preferences keep their old language and type and are only disabled.
        if (!mAvailableSubtitleLanguages!!.isEmpty()) {
            // The first element in LinkedHashSet insertion order becomes the language the
            // preferences point at.
            val firstAvailableLanguage = mAvailableSubtitleLanguages!!.iterator().next()
            preferences.mLanguageCode = Objects.requireNonNull<String?>(firstAvailableLanguage.mLanguageCode)
            preferences.mType = Objects.requireNonNull<SubtitleType?>(firstAvailableLanguage.mType)
        }
        preferences.mEnabled = false
        mSubtitleRenderer!!.stopRenderingSubtitles()
    }

    /**
     * Updates subtitle rendering to match the current preferences, if there
     * is something to update.
     *
     * The current `SubtitleLanguage` is picked from the available languages
     * based on the current preferences, falling back to the UI language when
     * the configuration allows it. If the preferences are disabled, rendering
     * is turned off. Otherwise rendering is started for the matching language,
     * or subtitles are disabled when no language matches.
     *
     * If there is nothing to update, for example because the subtitles have not yet been
     * initialized, no work will be done.
     */
    fun updateSubtitleAvailability(cause: Optional<SubtitleChangeCause>?, isLanguageChanged: Boolean) {
        // Only the supported set is checked here, but the available set is the one used below, and
        // it must also be non-null.
        if (mSupportedSubtitleLanguages == null) {
            return
        }
        val currentPreferences = mSubtitlePreferences ?: return
        Preconditions.checkNotNull(cause, "cause")
        Preconditions.checkNotNull(currentPreferences, "preferences")

        Preconditions.checkNotNull(
            mAvailableSubtitleLanguages, "Cannot enable a language before setting available languages"
        )
        val picker: SubtitleLanguagePicker = SubtitleLanguagePicker(mUiLanguageCode, mSubtitleConfig)
        val availableLanguages: LinkedHashSet<SubtitleLanguage> = mAvailableSubtitleLanguages!!
        val preference: SubtitleLanguagePreference = SubtitleLanguagePreference(currentPreferences.mLanguageCode, currentPreferences.mType)
        Preconditions.checkNotNull(availableLanguages, "availableLanguages")
        Preconditions.checkNotNull(preference, "preference")
        // A null result means no available language matches the preferred language code and type.
        var bestLanguage: SubtitleLanguage? = picker.getMatchingSubtitleLanguage(availableLanguages, preference)
        if (bestLanguage == null) {
            // Optionally fall back to the UI language with the preferred subtitle type
            bestLanguage = if (picker.mSubtitleConfig.mAllowSelectingUiLanguageAsFallback.value) {
                // Second lookup keeps the preferred subtitle type but swaps in the UI language,
                // e.g. a preference for "de" captions that has no match retries with the UI
                // language tag and captions.
                picker.getMatchingSubtitleLanguage(
                    availableLanguages,
                    SubtitleLanguagePreference(picker.mUiLanguageCode, preference.mSubtitleType)
                )
            } else {
                null
            }
        }

        // The event is reported before rendering changes, including when no language was found, in
        // which case language code, type and subtype are all null.
        val eventReporter = mSubtitleEventReporter
        val isEnabled = currentPreferences.mEnabled
        Objects.requireNonNull(eventReporter)
        val languageCode: String? = bestLanguage?.mLanguageCode
        val timedTextType: TimedTextChangedEvent.AloysiusTimedTextType? = when {
            bestLanguage == null -> null
            // Forced takes precedence over type, so a forced caption track is reported as
            // ForcedNarrative, not Caption.
            bestLanguage.mIsForced -> TimedTextChangedEvent.AloysiusTimedTextType.ForcedNarrative
            bestLanguage.mType == SubtitleType.CAPTION -> TimedTextChangedEvent.AloysiusTimedTextType.Caption
            else -> TimedTextChangedEvent.AloysiusTimedTextType.Subtitle
        }
        var timedTextSubtype: TimedTextChangedEvent.AloysiusTimedTextSubtype? = null
        val subtitleSubtype: SubtitleSubtype? = bestLanguage?.mSubtitleSubtype
        if (subtitleSubtype != null) {
            // Maps by declaration position in SubtitleSubtype, so reordering that enum changes
            // what is reported; every position from 2 on reports Dialog.
            timedTextSubtype = when (subtitleSubtype.ordinal) {
                0 -> TimedTextChangedEvent.AloysiusTimedTextSubtype.Commentary
                1 -> TimedTextChangedEvent.AloysiusTimedTextSubtype.Descriptive
                else -> TimedTextChangedEvent.AloysiusTimedTextSubtype.Dialog
            }
        }
        // A missing timed text reporter just skips the event; rendering below still goes ahead.
        val timedTextReporter: AloysiusTimedTextReporter? = eventReporter.mAloysiusTimedTextReporter
        if (timedTextReporter != null) {
            timedTextReporter.handleTimedTextEvent(
                TimedTextChangedEvent(isEnabled, languageCode, timedTextType, timedTextSubtype)
            )
        }

        // The enabled flag wins over matching: disabled preferences stop rendering even when a
        // language was found.
        if (!currentPreferences.mEnabled) {
            mSubtitleRenderer!!.stopRenderingSubtitles()
        } else if (bestLanguage != null) {
            // The language is handed to the renderer before rendering starts, so it begins with
            // the new track.
            mSubtitleRenderer!!.updateCurrentSubtitleLanguage(bestLanguage)
            mSubtitleRenderer!!.startRenderingSubtitles()
        } else {
            // Enabled but unmatched preferences are rewritten to the first available language and
            // disabled, which also stops rendering.
            disableSubtitles(currentPreferences)
        }
    }

    /**
     * Updates state and visibility of subtitle rendering based on
     * user subtitle preferences to reflect the given `cause`.
     *
     * **Description**
     * Stores the given `SubtitlePreferences`, applies their language code and
     * a client render preset built from the timed text config, then updates
     * subtitle availability. Subtitle rendering may be turned on, turned off,
     * or switch to another language.
     *
     * @param cause Reason for calling `updateUserPreferences`
     */
    open fun updateUserPreferences(currentSubtitlePreferences: SubtitlePreferences, cause: Optional<SubtitleChangeCause>?) {
        // Nothing is stored while uninitialized, so the first call after initialization counts as
        // having no previous preferences.
        if (!mIsInitialized) {
            return
        }
        val previousPreferences = mSubtitlePreferences
        // False on the first stored update because there is no previous value; Guava's equal
        // treats two null codes as equal.
        val isLanguageChanged = (previousPreferences != null
                && !com.google.common.base.Objects.equal(previousPreferences.getLanguageCode(), currentSubtitlePreferences.getLanguageCode()))
        Preconditions.checkNotNull(cause, "cause")
        Preconditions.checkNotNull(currentSubtitlePreferences, "preferences")
        // Stored before the availability update, which reads these preferences from the field.
        mSubtitlePreferences = currentSubtitlePreferences
        DLog.logf("Subtitle preferences have changed to %s", currentSubtitlePreferences)
        val currentLanguageCode = currentSubtitlePreferences.getLanguageCode()

        // The language code reaches the text controller even if no available language matches it
        // later.
        mSubtitleTextController.applyLanguageCode(currentLanguageCode)

        if (mIsInitialized) {
            // Each lookup uses !!, so a fontStyle, characterEdgeType or fontSize key missing from
            // its table, or a font missing from FONT_TO_DETAILS_MAP, throws NullPointerException.
            // The font style entry supplies both the typeface family and its transformation
            // method; text, background and window colours come from getTimedTextColor.
            val customSubtitlePreset = SubtitleRenderPreset(
                SubtitlePresetSource.CLIENT.name,
                null,
                mTypefaceFactory.getTypefaceFromFamily(mContext, TIMED_TEXT_FONT_STYLE_TYPES[mTimedTextConfig.fontStyle]!!.font),
                TypefaceFactory.FONT_TO_DETAILS_MAP[TIMED_TEXT_FONT_STYLE_TYPES[mTimedTextConfig.fontStyle]!!.font]!!.mTransformationMethod,
                TIMED_TEXT_CHARACTER_EDGE_TYPES[mTimedTextConfig.characterEdgeType]!!.edgeType,
                TIMED_TEXT_FONT_SIZE_TYPES[mTimedTextConfig.fontSize]!!.size,
                getTimedTextColor(mTimedTextConfig.textColor),
                getTimedTextColor(mTimedTextConfig.textBackgroundColor),
                getTimedTextColor(mTimedTextConfig.textWindowColor)
            )
            // The preset is applied before the language is picked, so styling changes even when
            // subtitles then end up stopped.
            mSubtitleTextController.applyRenderPreset(customSubtitlePreset)
        }
        // Passes through the change flag computed against the previous stored preferences.
        updateSubtitleAvailability(cause, isLanguageChanged)
    }
}
