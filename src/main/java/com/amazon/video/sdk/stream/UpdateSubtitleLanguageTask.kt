/*
 * Switches the subtitle language to the given stream's language. It stores the preference, tells
 * the presenter with a SUBTITLE_MENU cause, and lets the feature start its updater if needed. It
 * then refreshes the group's active stream whether or not a presenter exists.
 */
package com.amazon.video.sdk.stream

import com.amazon.avod.media.download.plugin.reporting.SubtitleChangeCause
import com.amazon.avod.playbackclient.subtitle.internal.SubtitlePreferences
import com.amazon.avod.util.DLog
import com.amazon.video.sdk.avod.playbackclient.activity.feature.PlaybackSubtitleFeature
import com.google.common.base.Optional
import java.util.Objects

internal class UpdateSubtitleLanguageTask @JvmOverloads constructor(private val impl: TimedTextStreamGroupImpl, private val stream: TimedTextStream) :
        Runnable {
    override fun run() {
        val subtitleFeature: PlaybackSubtitleFeature = impl.playbackSubtitleFeature
        val language: String? = stream.language
        // Update current subtitle language.
        if (subtitleFeature.mSubtitlePresenter == null) {
            DLog.warnf("Cannot update current subtitle language because SubtitlePresenter has not yet been instantiated")
        } else {
            val preferences: SubtitlePreferences = subtitleFeature.mSubtitleConfig.subtitlePreferences
            // The null check comes only after the presenter check. A stream with no language
            // throws here before the config changes, and updateActiveStream below is then not
            // reached.
            preferences.mLanguageCode = Objects.requireNonNull<String>(language)
            subtitleFeature.mSubtitleConfig.setSubtitlePreferences(preferences)
            subtitleFeature.mSubtitlePresenter.updateUserPreferences(preferences, Optional.of(SubtitleChangeCause.SUBTITLE_MENU))
            subtitleFeature.startUpdaterIfNecessary(preferences)
        }
        // This also runs when the presenter is missing, so the active stream is refreshed even if
        // the language preference was not changed.
        impl.updateActiveStream()
    }
}
