/*
 * PlaybackFragment builds the implementation and drives it: initializePlayer and
 * subscribePlayerListeners before startOrLoadPlayback, destroyPlayer when its view goes away, and
 * the seek-bar hooks while the user drags. The properties give the screen the current position,
 * play state and track choices.
 */
package com.amazon.imdb.tv.mobile.app.player.presentation

import android.view.ViewGroup
import com.amazon.avod.content.urlvending.EPrivacyConsentData
import com.amazon.imdb.tv.PlaybackContent
import com.amazon.imdb.tv.TitleId
import com.amazon.imdb.tv.mobile.app.player.stateMachine.Action
import com.amazon.imdb.tv.network.api.okhttp.UpdateStreamEventType
import com.amazon.imdb.tv.player.model.AudioStreamOption
import com.amazon.imdb.tv.player.model.SubtitleOption
import com.amazon.video.sdk.player.PlayerConfig

/**
 * What the player screen asks of playback: start, control, tracks and next up.
 */
interface PlayerPresenter {
    /**
     * PlaybackFragment hands this to the media session as its position, which Android reads as
     * milliseconds.
     */
    val featurePosition: Long
    val isPlaying: Boolean
    val audioStreams: List<AudioStreamOption>
    val subtitles: List<SubtitleOption>
    val selectedAudioStream: String?
    val selectedSubtitle: String?

    fun initializePlayer(playerConfig: PlayerConfig)
    fun reloadPlayer(playerView: ViewGroup, ePrivacyConsentData: EPrivacyConsentData)
    /**
     * PlaybackFragment passes load as false and a start position defaulting to 0; the last
     * argument is null when the props carry no numeric start time.
     */
    fun startOrLoadPlayback(playerView: ViewGroup, playbackContent: PlaybackContent, position: Long, load: Boolean,
                            ePrivacyConsentData: EPrivacyConsentData, startPlaybackTimeForMetrics: Long?)
    fun destroyPlayer()
    fun subscribePlayerListeners()
    fun resumePlayback()
    fun pausePlayback()
    fun seek(position: Long)
    /**
     * Takes a fraction: PlaybackFragment sends progress over max, so 300 of 1200 arrives as 0.25.
     */
    fun onSeekBarProgressChanged(progress: Double)
    fun onStartTrackingTouchSeekBar()
    fun onStopTrackingTouchSeekBar()
    fun performActionOnPlayerState(action: Action)
    fun rewind(offset: Long)
    fun fastForward(offset: Long)
    fun setAudioStream(audioStreamOption: AudioStreamOption)
    fun setSubtitle(subtitleOption: SubtitleOption)
    fun cacheNextUpContent(titleId: TitleId, position: Long)
    fun unloadPlayer()
    fun onPlaybackSurfaceClicked()
    fun onNextUpHidden()
    fun emitUpdateStreamEvent(updateStreamEventType: UpdateStreamEventType)
}
