/*
 * Turns subtitles on or off. It writes the flag into the stored preferences, pushes them to the
 * presenter with a SYSTEM_VALUE_CHANGE cause, and lets the feature start its updater if needed.
 */
package com.amazon.video.sdk.stream

import com.amazon.avod.media.download.plugin.reporting.SubtitleChangeCause
import com.amazon.avod.playbackclient.subtitle.internal.SubtitlePreferences
import com.amazon.avod.util.DLog
import com.amazon.video.sdk.avod.playbackclient.activity.feature.PlaybackSubtitleFeature
import com.google.common.base.Optional

internal class SetSubtitlesEnabledTask @JvmOverloads constructor(private val impl: TimedTextStreamGroupImpl, private val enabled: Boolean) : Runnable {
    override fun run() {
        val subtitleFeature: PlaybackSubtitleFeature = impl.playbackSubtitleFeature
        // Update current subtitle state.
        if (subtitleFeature.mSubtitlePresenter == null) {
            DLog.warnf("Cannot show subtitles because SubtitlePresenter has not yet been instantiated")
        } else {
            // Modify the current subtitle state.
            val preferences: SubtitlePreferences = subtitleFeature.mSubtitleConfig.subtitlePreferences
            // The preferences object is changed in place and then written back to the config, so
            // the config and the presenter get the same values.
            preferences.mEnabled = enabled
            subtitleFeature.mSubtitleConfig.setSubtitlePreferences(preferences)
            subtitleFeature.mSubtitlePresenter.updateUserPreferences(preferences, Optional.of(SubtitleChangeCause.SYSTEM_VALUE_CHANGE))
            // This runs after the presenter has the new preferences, so the updater decision sees
            // the new enabled flag.
            subtitleFeature.startUpdaterIfNecessary(preferences)
        }
    }
}
