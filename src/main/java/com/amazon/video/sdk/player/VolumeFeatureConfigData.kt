/*
 * Holds the initial volume, defaulting to full volume 1.0.
 */
package com.amazon.video.sdk.player

data class VolumeFeatureConfigData(
    override val initialVolume: Float = 1.0f,
) : VolumeFeatureConfig
