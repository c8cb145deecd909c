package com.amazon.avod.playback.sye

import com.amazon.avod.media.VideoResolution
import com.amazon.avod.util.SyeConfig

/**
 * Caps the video resolution height based on the configured maximum high frame rate display size.
 */
open class SyeVideoResolutionCap(val config: SyeConfig) {
    /**
     * Fixed at construction; later config changes are not reflected.
     */
    val highFrameRateResolutionCap: VideoResolution.ResolutionBand = VideoResolution(config.maxHFRDisplayWidth, config.maxHFRDisplayHeight, -1.0).resolutionBand

    /**
     * Yields the band's minimum height, not the configured display height.
     */
    val maxResolutionHeight: Int
        get() = Math.min(Math.min(highFrameRateResolutionCap.minHeight, Integer.MAX_VALUE), Integer.MAX_VALUE)
}
