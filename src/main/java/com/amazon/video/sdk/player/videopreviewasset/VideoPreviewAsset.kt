package com.amazon.video.sdk.player.videopreviewasset

/**
 * A preview image shown while scrubbing.
 */
interface VideoPreviewAsset
