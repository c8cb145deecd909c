package com.amazon.video.sdk.player

import android.content.Context

/**
 * Data class for describing Player configuration for the player.
 * Implements the PlayerConfig interface.
 */
data class PlayerConfigData(
    override val context: Context,
    override val features: FeatureConfigs?,
    override val additionalConfigs: AdditionalPlayerConfigs
) : PlayerConfig
