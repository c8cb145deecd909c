/*
 * Bundles the Android context, optional feature settings and extra settings that a player is built
 * from.
 */
package com.amazon.video.sdk.player

import android.content.Context

/**
 * Configuration of a [Player].
 */
interface PlayerConfig {
    val context: Context

    /**
     * Settings of the player's features, or null for their defaults.
     */
    val features: FeatureConfigs?

    val additionalConfigs: AdditionalPlayerConfigs
}
