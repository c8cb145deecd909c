package com.amazon.video.sdk.player.playlist

/**
 * Settings of the playlist feature.
 */
interface PlaylistFeatureConfig {
    /**
     * Whether the next item starts by itself when one ends.
     */
    val autoPlay: Boolean
}
