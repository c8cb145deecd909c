/*
 * Represents a VideoPlayer that has not been set up yet. Every member it overrides throws
 * UninitializedPropertyAccessException carrying the same errorMessage, so a call made too early
 * fails at once instead of returning a default value. The class is open, so subclasses can
 * override selected members while the rest keep failing.
 */
package com.amazon.video.sdk.player

import com.amazon.avod.content.ContentSession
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
import com.amazon.video.sdk.player.util.UninitializedInstance
import java.io.File

/**
 * Also implements UninitializedInstance, which is where errorMessage is declared.
 */
open class UninitializedVideoPlayer : VideoPlayer, UninitializedInstance {
    /**
     * The single message shared by every exception thrown below, so all failures read the same.
     */
    override val errorMessage = "videoPlayer is in an uninitialized state"
    /**
     * The listener methods are overloads; Kotlin picks the one to call from the listener's static
     * type, and each overload throws alike.
     */
    override fun addListener(listener: AudioTrackChangeListener) {
        throw UninitializedPropertyAccessException(errorMessage)
    }

    override fun clearAllListeners() {
        throw UninitializedPropertyAccessException(errorMessage)
    }

    /**
     * The getters throw instead of returning zero, so a caller cannot mistake an unset player for
     * one at position 0 or 0 percent buffered.
     */
    override fun getBufferPercentage(): Int {
        throw UninitializedPropertyAccessException(errorMessage)
    }

    override fun getContentSession(): ContentSession {
        throw UninitializedPropertyAccessException(errorMessage)
    }

    override fun getCurrentAbsolutePosition(): Long {
        throw UninitializedPropertyAccessException(errorMessage)
    }

    override fun getCurrentPosition(): Long {
        throw UninitializedPropertyAccessException(errorMessage)
    }

    override fun getCurrentPositionUTC(): Long {
        throw UninitializedPropertyAccessException(errorMessage)
    }

    override fun getDuration(): Long {
        throw UninitializedPropertyAccessException(errorMessage)
    }

    override fun getPlaybackExperienceController(): PlaybackExperienceController {
        throw UninitializedPropertyAccessException(errorMessage)
    }

    override fun getPlayerStatistics(): PlayerStatistics {
        throw UninitializedPropertyAccessException(errorMessage)
    }

    /**
     * Commands that would change playback throw as well, so nothing runs until a real player takes
     * this one's place.
     */
    override fun notifyUserLaunchedPlayback() {
        throw UninitializedPropertyAccessException(errorMessage)
    }

    override fun pause() {
        throw UninitializedPropertyAccessException(errorMessage)
    }

    /**
     * Preparing also throws, so a player in this state cannot be prepared in place.
     */
    override fun prepareAsync(specification: VideoSpecification, file: File) {
        throw UninitializedPropertyAccessException(errorMessage)
    }

    override fun removeListener(listener: AudioTrackChangeListener) {
        throw UninitializedPropertyAccessException(errorMessage)
    }

    /**
     * Both seek forms throw, whether the position is relative or UTC.
     */
    override fun seekTo(position: Long) {
        throw UninitializedPropertyAccessException(errorMessage)
    }

    override fun seekToUTC(position: Long) {
        throw UninitializedPropertyAccessException(errorMessage)
    }

    override fun setRenderingSettings(settings: VideoRenderingSettings) {
        throw UninitializedPropertyAccessException(errorMessage)
    }

    override fun start() {
        throw UninitializedPropertyAccessException(errorMessage)
    }

    /**
     * Even teardown throws, so cleanup code must not call terminate on this object unless it
     * handles the exception.
     */
    override fun terminate(flag: Boolean, exception: MediaException?) {
        throw UninitializedPropertyAccessException(errorMessage)
    }

    override fun addListener(listener: PlaybackContentEventListener) {
        throw UninitializedPropertyAccessException(errorMessage)
    }

    override fun removeListener(listener: PlaybackSessionBufferEventListener) {
        throw UninitializedPropertyAccessException(errorMessage)
    }

    override fun addListener(listener: PlaybackEventListener) {
        throw UninitializedPropertyAccessException(errorMessage)
    }

    override fun removeListener(listener: PlaybackQualityChangedEventListener) {
        throw UninitializedPropertyAccessException(errorMessage)
    }

    override fun addListener(listener: PlaybackSessionBufferEventListener) {
        throw UninitializedPropertyAccessException(errorMessage)
    }

    override fun removeListener(listener: PlaybackTimeDataEventListener) {
        throw UninitializedPropertyAccessException(errorMessage)
    }

    override fun addListener(listener: PlaybackQualityChangedEventListener) {
        throw UninitializedPropertyAccessException(errorMessage)
    }

    override fun addListener(listener: PlaybackStateEventListener) {
        throw UninitializedPropertyAccessException(errorMessage)
    }

    /**
     * Ad state listeners use the parameter name adStateChangeListener, which matters only for
     * callers passing it by name.
     */
    override fun addListener(adStateChangeListener: PlaybackAdStateChangeListener) {
        throw UninitializedPropertyAccessException(errorMessage)
    }

    override fun removeListener(adStateChangeListener: PlaybackAdStateChangeListener) {
        throw UninitializedPropertyAccessException(errorMessage)
    }

    /**
     * The last overload throws like all others, so no listener can be registered here.
     */
    override fun addListener(listener: PlaybackTimeDataEventListener) {
        throw UninitializedPropertyAccessException(errorMessage)
    }
}
