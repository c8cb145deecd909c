/*
 * Wraps a swappable VideoPlayer so callers keep one reference while the target changes. Playback
 * calls and most listener calls go to whatever player is current, and numeric getters return zero
 * when there is none. Ad callbacks arrive through AdEnabledVideoEventListener, and any method not
 * overridden here goes to a no-op delegate. The overridden callbacks detach the stored ad-state
 * listener from the current player, and when an ad break ends or fails they point player back at
 * primaryPlayer. Both players are assigned from outside, so nothing is forwarded until player is
 * set.
 */
package com.amazon.video.sdk.player

import com.amazon.avod.content.ContentSession
import com.amazon.avod.media.ads.AdBreak
import com.amazon.avod.media.ads.AdClip
import com.amazon.avod.media.ads.AdEnabledVideoEventListener
import com.amazon.avod.media.ads.AdError
import com.amazon.avod.media.ads.internal.NoopAdEnabledVideoEventListener
import com.amazon.avod.media.framework.error.MediaException
import com.amazon.avod.media.playback.VideoPlayer
import com.amazon.avod.media.playback.VideoRenderingSettings
import com.amazon.avod.media.playback.VideoSpecification
import com.amazon.avod.media.playback.support.PlayerStatistics
import com.amazon.avod.playback.AudioTrackChangeListener
import com.amazon.avod.playback.PlaybackAdStateChangeListener
import com.amazon.avod.playback.PlaybackContentEventListener
import com.amazon.avod.playback.PlaybackEventListener
import com.amazon.avod.playback.PlaybackExperienceController
import com.amazon.avod.playback.PlaybackQualityChangedEventListener
import com.amazon.avod.playback.PlaybackSessionBufferEventListener
import com.amazon.avod.playback.PlaybackStateEventListener
import com.amazon.avod.playback.PlaybackTimeDataEventListener

import java.io.File

/**
 * Forwards playback calls to the current [player], switching back to [primaryPlayer]
 * when an ad break ends or fails.
 */
class VideoPlayerProxy : VideoPlayer,
        AdEnabledVideoEventListener by NoopAdEnabledVideoEventListener.INSTANCE
{
    // Target of all forwarding. While it is null, void calls are skipped silently and numeric
    // getters return 0, but getPlayerStatistics and getContentSession throw.
    var player: VideoPlayer? = null
    // Read only when an ad break ends or errors; assigning it does not change player until one of
    // those callbacks runs.
    var primaryPlayer: VideoPlayer? = null
    // Set only by the ad-state addListener and read by the ad error and end-clip callbacks, which
    // require it to be non-null whenever player is set.
    var playbackAdStateChangeListener: PlaybackAdStateChangeListener? = null

    override fun addListener(listener: PlaybackQualityChangedEventListener) {
        player?.addListener(listener)
    }

    override fun addListener(listener: PlaybackStateEventListener) {
        player?.addListener(listener)
    }

    // Unlike the other addListener overloads, this stores the listener instead of forwarding it,
    // and a second call replaces the first.
    override fun addListener(adStateChangeListener: PlaybackAdStateChangeListener) {
        this.playbackAdStateChangeListener = adStateChangeListener
    }

    // Forwards the removal to the current player, while the stored field keeps its value.
    override fun removeListener(adStateChangeListener: PlaybackAdStateChangeListener) {
        player?.removeListener(adStateChangeListener)
    }

    override fun addListener(listener: PlaybackEventListener) {
        player?.addListener(listener)
    }

    override fun addListener(listener: PlaybackTimeDataEventListener) {
        player?.addListener(listener)
    }

    override fun addListener(listener: AudioTrackChangeListener) {
        player?.addListener(listener)
    }

    override fun removeListener(listener: AudioTrackChangeListener) {
        player?.removeListener(listener)
    }

    override fun addListener(listener: PlaybackSessionBufferEventListener) {
        player?.addListener(listener)
    }

    override fun removeListener(listener: PlaybackSessionBufferEventListener) {
        player?.removeListener(listener)
    }

    override fun removeListener(listener: PlaybackQualityChangedEventListener) {
        player?.removeListener(listener)
    }

    override fun removeListener(listener: PlaybackTimeDataEventListener) {
        player?.removeListener(listener)
    }

    override fun addListener(listener: PlaybackContentEventListener) {
        player?.addListener(listener)
    }

    override fun clearAllListeners() {
        player?.clearAllListeners()
    }

    @Throws(MediaException::class)
    override fun prepareAsync(specification: VideoSpecification, downloadRoot: File) {
        player?.prepareAsync(specification, downloadRoot)
    }

    override fun start() {
        player?.start()
    }

    override fun seekToUTC(playbackPositionUTC: Long) {
        player?.seekToUTC(playbackPositionUTC)
    }

    override fun seekTo(playbackPositionMs: Long) {
        player?.seekTo(playbackPositionMs)
    }

    override fun getPlaybackExperienceController(): PlaybackExperienceController? {
        return player?.getPlaybackExperienceController()
    }

    override fun pause() {
        player?.pause()
    }

    // Returns 0 instead of failing when no player is set; the other position, duration and buffer
    // getters do the same.
    override fun getCurrentPosition(): Long {
        return player?.getCurrentPosition() ?: 0
    }

    override fun getCurrentAbsolutePosition(): Long {
        return player?.getCurrentAbsolutePosition() ?: 0
    }

    override fun getCurrentPositionUTC(): Long {
        return player?.getCurrentPositionUTC() ?: 0
    }

    override fun getDuration(): Long {
        return player?.getDuration() ?: 0
    }

    override fun notifyUserLaunchedPlayback() {
        player?.notifyUserLaunchedPlayback()
    }

    // The non-null assertion throws NullPointerException when player is null, because the return
    // type cannot be null.
    override fun getPlayerStatistics(): PlayerStatistics {
        return player?.getPlayerStatistics()!!
    }

    override fun getContentSession(): ContentSession {
        return player?.getContentSession()!!
    }

    override fun getBufferPercentage(): Int {
        return player?.getBufferPercentage() ?: 0
    }

    override fun setRenderingSettings(settings: VideoRenderingSettings) {
        player?.setRenderingSettings(settings)
    }

    // Because of the safe call, the argument is evaluated only when player is set, and in that
    // case a missing stored listener raises NullPointerException.
    override fun onAdClipError(adClip: AdClip, error: AdError) {
        player?.removeListener(playbackAdStateChangeListener!!)
    }

    override fun onEndAdClip(adClip: AdClip) {
        player?.removeListener(playbackAdStateChangeListener!!)
    }

    // The removal must run before the switch so that it targets the player that was showing the
    // ad, not primaryPlayer.
    override fun onAdBreakError(adBreak: AdBreak, error: AdError) {
        player?.removeListener(playbackAdStateChangeListener!!)
        player = primaryPlayer
    }

    override fun onEndAdBreak(adBreak: AdBreak) {
        // Unlike onAdBreakError, this removes no listener and only changes the target; if
        // primaryPlayer is null, later calls become no-ops.
        player = primaryPlayer
    }

    /**
     * Forwards termination to the current player.
     */
    override fun terminate(forced: Boolean, cause: MediaException?) {
        player?.terminate(forced, cause)
    }

    companion object
}
