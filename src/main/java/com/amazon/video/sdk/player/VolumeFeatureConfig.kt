package com.amazon.video.sdk.player

/**
 * Settings of the [VolumeFeature].
 */
interface VolumeFeatureConfig {
    /**
     * Volume the player starts with, from 0 to 1.
     */
    val initialVolume: Float
}
