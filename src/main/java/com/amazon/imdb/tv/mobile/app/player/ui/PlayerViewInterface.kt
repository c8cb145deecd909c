/*
 * Declares every change the player screen can be asked to make, so callers never touch views
 * directly. It covers switches that show, hide, enable or disable one element each, setters for
 * the seek bar, time labels, ad counters and the next-up card, and hooks for pause, resume, errors
 * and the end of playback. Each toggle takes one flag and names one element, so showing a whole
 * state means calling each relevant toggle in turn.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

import com.amazon.imdb.tv.mobile.app.player.nextup.NextUp
import com.amazon.video.sdk.player.timeline.Timeline

/**
 * The player screen as the presenter and the state machine drive it.
 */
interface PlayerViewInterface {
    fun togglePlayerChromeOverlayVisibility(visible: Boolean)
    fun toggleLoadingSpinnerVisibility(visible: Boolean)
    fun toggleSeekButtonsFunctionality(enabled: Boolean)
    fun toggleExitButtonVisibility(visible: Boolean)
    fun toggleTitleInfoVisibility(visible: Boolean)
    fun toggleSeekBarLayoutVisibility(visible: Boolean)
    fun togglePlayerOptionMenuVisibility(visible: Boolean)
    fun togglePlayerOptionsLayoutVisibility(visible: Boolean)
    fun toggleAdsInfoVisibility(visible: Boolean)
    fun toggleAdsTitleInfoVisibility(visible: Boolean)
    fun toggleFfAndRwVisibility(visible: Boolean)
    fun togglePlayPauseButtonVisibility(visible: Boolean)
    fun toggleSeekBarFunctionality(enabled: Boolean)
    fun toggleNextUpVisibility(visible: Boolean)
    fun resetNextUpView()
    fun resetProgressBar()
    fun showPlaybackErrorDialog(title: String, message: String, ctaMsg: String)
    fun onPlaybackResumed()
    fun onPlaybackPaused()
    fun updateCurrentSeekBarProgress(progress: Double)
    /**
     * Time values arrive as already formatted strings, so formatting them is the caller's job, not
     * the view's.
     */
    fun updateVideoTimeView(time: String)
    fun updateVideoTotalDurationView(duration: String)
    fun updateSeekTimeTextView(time: String)
    fun updateLinearTitle(title: String?)
    fun setNextUpView(nextUp: NextUp)
    fun updateCurrentTimelineIndex(index: Long)
    fun setAdBreaksInfoTextView(currentAd: Int, totalAds: Int)
    fun updateAdsProgressTimer(position: Long, total: Long)
    fun setSeekBarMax(max: Int)
    fun updateSeekBarTimeline(timeline: Timeline)
    fun finishPlayback()
}
