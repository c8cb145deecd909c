/*
 * Tracks the player's volume, clamping any requested value into 0 to 1 before storing it and
 * passing it to a playback controller if one is attached. The stored value starts from the
 * configured initial volume and is what getVolume returns.
 */
package com.amazon.video.sdk.player

import com.amazon.avod.playback.PlaybackExperienceController
import com.amazon.avod.util.SDKPlayerLogger

/**
 * Implementation of [VolumeFeature] with guards around volume values.
 */
open class VolumeFeatureImpl(
    config: PlayerConfig,
) : VolumeFeature {
    /**
     * Falls back to 1 when the config has no features or no volume entry.
     */
    internal var innerVolume: Float = config.features?.volume?.initialVolume ?: 1f

    /**
     * Stays null until assigned; while null, setVolume only updates the stored value.
     */
    var innerPlaybackExperienceController: PlaybackExperienceController? = null

    override fun getVolume(): Float = innerVolume

    override fun setVolume(value: Float) {
        SDKPlayerLogger.log("VolumeFeature.setVolume(%s)", value)
        // For example 1.5 becomes 1.0 and -0.2 becomes 0.0.
        val adjustedValue = value.coerceIn(0.0f, 1.0f)
        innerVolume = adjustedValue
        val validAdjustedValue = adjustedValue.coerceIn(0.0f, 1.0f)
        innerPlaybackExperienceController?.scaleVolume(validAdjustedValue)
    }

    companion object
}
