package com.amazon.video.sdk.player.videopreviewasset

import android.graphics.drawable.Drawable

/**
 * Data class to hold the current VideoPreviewAsset.
 */
data class VideoPreviewAssetData (val image: Drawable) : VideoPreviewAsset
