package com.amazon.video.sdk.player.videopreviewasset

/**
 * Settings of the video preview asset feature.
 */
interface VideoPreviewAssetFeatureConfig {
    /**
     * Whether the preview images are fetched when content loads.
     */
    val preloadAssets: Boolean
}
