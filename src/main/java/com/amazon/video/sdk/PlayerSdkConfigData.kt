/*
 * Bundles the settings the Player SDK is built from. The context, auth context, route and device
 * ID must be supplied, and every other setting falls back to a default. As a data class, it
 * derives equals, hashCode and copy from all constructor properties. The download and Sonar
 * settings are plain public properties here rather than PlayerSdkConfig overrides, so callers that
 * hold only the interface type cannot reach them.
 */
package com.amazon.video.sdk

import android.content.Context

import com.amazon.video.sdk.content.LocalContentManagerConfig
import com.amazon.video.sdk.content.LocalContentManagerConfigData
import com.amazon.video.sdk.download.DownloadFeatureConfig
import com.amazon.video.sdk.download.DownloadFeatureConfigData
import com.amazon.video.sdk.player.HdcpLevelProvider
import com.amazon.video.sdk.player.NoOpPlaybackEnvelopeValidator
import com.amazon.video.sdk.player.PlaybackEnvelopeValidator
import com.amazon.video.sdk.player.UnsupportedPlatformHdcpLevelProvider
import com.amazon.video.sdk.sonar.SonarFeatureConfigDataProvider
import com.amazon.video.sdk.sonar.SonarFeatureConfigProvider

/**
 * copy changes one setting and keeps the rest; for example, copy(rendererDrmFlags = 1) still holds
 * the shared default providers.
 */
public data class PlayerSdkConfigData(
    override val context: Context,
    override val authContext: AuthContext,

    override val route: String,
    override val deviceId: String,

    override val playbackEnvelopeValidator: PlaybackEnvelopeValidator = defaultPlaybackEnvelopeValidator,
    override val deviceTypeId: String = "DEVICE_TYPE_ID_PLACEHOLDER",
    override val rendererDrmFlags: Int = 0,
    override val adConfigProvider: AdConfigProvider = DefaultAdConfigProvider,
    override val localContentManagerConfig: LocalContentManagerConfig = LocalContentManagerConfigData.defaultConfig,
    public val downloadFeatureConfig: DownloadFeatureConfig = DownloadFeatureConfigData.defaultConfig,
    public val sonarFeatureConfigProvider: SonarFeatureConfigProvider = defaultSonarFeatureConfigProvider,
    override val hdcpLevelProvider: HdcpLevelProvider = defaultHdcpLevelProvider
) : PlayerSdkConfig

/**
 * The default providers are single shared instances, so configs relying on them compare equal.
 */
private val defaultPlaybackEnvelopeValidator = NoOpPlaybackEnvelopeValidator()
private val defaultSonarFeatureConfigProvider = SonarFeatureConfigDataProvider()
private val defaultHdcpLevelProvider = UnsupportedPlatformHdcpLevelProvider()

/**
 * It is stateless and always returns the same AdConfigData.defaultConfig instance.
 */
private object DefaultAdConfigProvider : AdConfigProvider {
    override fun getAdConfig(): AdConfig {
        return AdConfigData.defaultConfig
    }
}
