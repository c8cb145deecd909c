/*
 * The player extends Feature and combines read-only state, a settable playback rate, playback
 * control calls and event subscription. start takes the content and rendering configs at once,
 * while load takes only the content config and leaves starting playback to play.
 */
package com.amazon.video.sdk.player

import com.amazon.video.sdk.Feature
import com.amazon.video.sdk.player.timeline.TimeData
import com.amazon.video.sdk.stream.StreamFeature

/**
 * Player interface.
 */
interface Player : Feature {
    val contentState: ContentState

    val streamFeature: StreamFeature

    val playbackState: PlaybackState

    /**
     * This interface enforces no range on the rate.
     */
    var playbackRate: Float

    /**
     * current playback time
     */
    val currentTime: TimeData

    /**
     * Is hosted component and playback pipeline supporting the same subscription behavior across
     * changing display type and video track re-creation.
     * @return true if supported
     */
    fun isVideoTrackRecreationSupported(): Boolean

    /**
     * Sets up the player with the content and rendering configs and starts playback.
     */
    fun start(contentConfig: ContentConfig, renderingConfig: RenderingConfig)

    /**
     * Prepares the player object and load the media source.
     */
    fun load(contentConfig: ContentConfig)

    /**
     * Reverses load without destroying the player object.
     */
    fun unload()

    fun play()

    fun pause()

    /**
     * Position is in milliseconds, as the parameter name states.
     */
    fun seek(positionMs: Long)

    fun destroy()

    /**
     * The type bound pairs each listener with its event class, so an EventListener of
     * PlaybackStateChange registers only under PlayerEvent.PlaybackStateChange.
     */
    fun <E : PlayerEvent> on(eventClass: Class<E>, listener: EventListener<E>)

    /**
     * Takes the same class and listener pair that was given to on, in order to remove it.
     */
    fun <E : PlayerEvent> off(eventClass: Class<E>, listener: EventListener<E>)

    /**
     * Volume control is reached through this feature, not through methods on Player.
     */
    val volumeFeature: VolumeFeature
}
