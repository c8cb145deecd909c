package com.amazon.video.sdk.player.videopreviewasset

/**
 * Events fired by the VideoPreviewAssetFeature
 */
sealed class VideoPreviewAssetEvent {
    /**
     * Event fired when the VideoPreviewAsset changes.
     */
    data class VideoPreviewChange(val videoPreviewAsset: VideoPreviewAsset) : VideoPreviewAssetEvent()
}
