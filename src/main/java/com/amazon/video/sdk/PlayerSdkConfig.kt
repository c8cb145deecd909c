package com.amazon.video.sdk

import android.content.Context

import com.amazon.video.sdk.content.LocalContentManagerConfig
import com.amazon.video.sdk.player.HdcpLevelProvider
import com.amazon.video.sdk.player.PlaybackEnvelopeValidator

/**
 * Contains the configuration necessary to create and use the PlayerSdk
 */
interface PlayerSdkConfig {

    /**
     * Android Context
     * @see Context
     */
    val context: Context

    /**
     * Device Id of the device the player is running on
     */
    val deviceId: String

    /**
     * Device Type Id of the player
     */
    val deviceTypeId: String

    /**
     * Route of the device
     */
    val route: String

    /**
     * Auth context
     * @see AuthContext
     */
    val authContext: AuthContext

    /**
     * Ad config provider
     * @see AdConfigProvider
     */
    val adConfigProvider: AdConfigProvider

    /**
     * Playback envelope validator
     * @see PlaybackEnvelopeValidator
     */
    val playbackEnvelopeValidator: PlaybackEnvelopeValidator

    /**
     * Local content manager config
     * @see LocalContentManagerConfig
     */
    val localContentManagerConfig: LocalContentManagerConfig

    /**
     * Hdcp level provider
     * @see HdcpLevelProvider
     */
    val hdcpLevelProvider: HdcpLevelProvider

    /**
     * Renderer DRM flags
     * @see RendererDrmFlag
     * @return a bit field configured by those flags
     */
    val rendererDrmFlags: Int

    /**
     * This holds no members.
     */
    companion object
}
