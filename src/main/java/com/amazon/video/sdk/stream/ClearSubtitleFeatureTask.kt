/*
 * Tears down the subtitle feature owned by a TimedTextStreamGroupImpl, run as a Runnable. An
 * atomic flag lets the teardown run only once. It first resets the language helper. If the feature
 * is active, it then records a profiler counter for the current subtitle preference, releases the
 * downloader, listeners, presenter, updater and, in some cases, the plugin, and marks the feature
 * inactive. Finally, active or not, it stops and drops the updater and clears the presenter and
 * context references.
 */
package com.amazon.video.sdk.stream

import com.amazon.avod.perf.Profiler
import com.amazon.avod.playback.PlaybackStateEventListener
import com.amazon.avod.playbackclient.subtitle.SubtitlePresetSource
import com.amazon.avod.playbackclient.subtitle.presenters.SubtitleRenderer
import com.amazon.avod.util.DLog
import com.amazon.video.sdk.avod.playbackclient.activity.feature.PlaybackSubtitleFeature
import com.amazon.video.sdk.avod.playbackclient.subtitle.SubtitleEventReporter
import com.amazon.video.sdk.avod.playbackclient.utils.SubtitlesLanguageHelper

internal class ClearSubtitleFeatureTask @JvmOverloads constructor(private val impl: TimedTextStreamGroupImpl) : Runnable {
    override fun run() {
        val subtitleFeature: PlaybackSubtitleFeature = impl.playbackSubtitleFeature
        // getAndSet returns the old value and sets the flag in one atomic step. A second run, even
        // on another thread, sees true and returns, so the cleanup below happens at most once.
        if (subtitleFeature.mIsFeatureDestroyed.getAndSet(true)) {
            return
        }
        val languageHelper: SubtitlesLanguageHelper = subtitleFeature.mSubtitlesLanguageHelper
        languageHelper.mInitialized = false
        languageHelper.mVideoSpec = null
        languageHelper.mVideoOptions = null
        languageHelper.mPlaybackExperienceController = null
        languageHelper.mConsumptionType = null
        // Only an active feature goes through the counter, downloader, listener and presenter
        // cleanup; an inactive one skips straight to the shared cleanup below.
        if (subtitleFeature.mIsFeatureActive) {
            val subtitlePreferences = subtitleFeature.mSubtitleConfig.subtitlePreferences
            // One counter is chosen. Disabled subtitles give Subtitle-Disabled. Enabled subtitles
            // with AIV_SERVICE presets give the AIVService counter, and any other preset source
            // gives the Device counter.
            if (!subtitlePreferences.mEnabled) {
                Profiler.incrementCounter("Subtitle-Disabled")
            } else if (subtitlePreferences.mPresetSource == SubtitlePresetSource.AIV_SERVICE) {
                Profiler.incrementCounter("Subtitle-Enabled-Presets-AIVService")
            } else {
                Profiler.incrementCounter("Subtitle-Enabled-Presets-Device")
            }
            subtitleFeature.mSubtitleDownloader.destroy()
            val eventListener: PlaybackStateEventListener? = subtitleFeature.mPlaybackStateEventListener
            subtitleFeature.mPlaybackEventDispatch.mStateEventListenerProxy.removeListener(eventListener)
            // The reporter is read here, before it is nulled further down, so the same instance
            // that was registered is the one removed.
            val reporter: SubtitleEventReporter? = subtitleFeature.mSubtitleEventReporter
            subtitleFeature.mPlaybackEventDispatch.mStateEventListenerProxy.removeListener(reporter)
            if (subtitleFeature.mSpokenLanguageChangeListener != null) {
                subtitleFeature.mPlaybackEventDispatch.mAudioTrackChangeListenerProxy.removeListener(subtitleFeature.mSpokenLanguageChangeListener)
            }
            // The renderer is cleared before its reference is dropped, and the text controller is
            // reset, so the presenter holds no renderer or context afterwards.
            if (subtitleFeature.mSubtitlePresenter != null) {
                DLog.logf("Clearing SubtitlePresenter")
                val subtitlePresenter = subtitleFeature.mSubtitlePresenter
                subtitlePresenter.mSupportedSubtitleLanguages = null
                val subtitleRenderer: SubtitleRenderer? = subtitlePresenter.mSubtitleRenderer
                if (subtitleRenderer != null) {
                    subtitleRenderer.clear()
                }
                subtitlePresenter.mSubtitleTextController.reset()
                subtitlePresenter.mSubtitleRenderer = null
                subtitlePresenter.mContext = null
            }
            subtitleFeature.mSubtitleUpdater.stop()
            if (subtitleFeature.mVideoPresentation.getStoragePath() == null) {
                // Only playback without a storage path clears the subtitle plugin here.
                subtitleFeature.mSubtitlePlugin.clear()
            }
            subtitleFeature.mIsFeatureActive = false
            subtitleFeature.mHasPlaybackStarted = false
            subtitleFeature.mSpokenLanguage = null
            subtitleFeature.mSubtitleEventReporter = null
        }
        // This runs whether or not the feature was active. When it was active, stop() has already
        // been called once above, and the updater reference is now nulled.
        if (subtitleFeature.mSubtitleUpdater != null) {
            subtitleFeature.mSubtitleUpdater.stop()
            subtitleFeature.mSubtitleUpdater = null
        }
        subtitleFeature.mSubtitlePresenter = null
        subtitleFeature.mContext = null
    }
}
