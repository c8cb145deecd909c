package com.amazon.video.sdk.player

import com.amazon.video.sdk.player.playlist.PlaylistFeatureConfig
import com.amazon.video.sdk.player.videopreviewasset.VideoPreviewAssetFeatureConfig
import com.amazon.video.sdk.stream.StreamFeatureConfig

/**
 * Settings of a player's features; a null entry keeps the feature's defaults.
 */
data class FeatureConfigs(
    val volume: VolumeFeatureConfig? = null,
    val stream: StreamFeatureConfig? = null,
    val playlist: PlaylistFeatureConfig? = null,
    val videoPreviewAsset: VideoPreviewAssetFeatureConfig? = null,
)
