package com.amazon.video.sdk.player

import android.view.Surface
import android.view.ViewGroup

/**
 * Configuration for surface to be rendered.
 */
interface RenderingConfig {
    /**
     * Companion object. It declares no members.
     */
    companion object

    /**
     * Playback surface to be rendered: surface to render on, or null
     */
    val playbackSurface: Surface?

    /**
     * scenarios to handle surface of player.
     */
    val surfaceHandlingMode: SurfaceHandlingMode

    /**
     * system UI flags related to player surface: bitfield of desired system UI flags
     */
    val systemUiFlags: Int

    /**
     * An optional view group that is the parent for the player surface view: null or a specified
     * view group.
     */
    val parentView: ViewGroup?

    /**
     * Player.isVideoTrackRecreationSupported reports whether the player side supports this
     * behaviour.
     */
    val enableVideoTrackRecreation: Boolean

    /**
     * Returns IVAConfig as declared here.
     */
    val ivaConfig: IVAConfig?
}
