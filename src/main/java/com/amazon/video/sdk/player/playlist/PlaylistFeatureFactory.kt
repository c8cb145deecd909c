/*
 * Builds a player's playlist feature from the player implementation it belongs to.
 */
package com.amazon.video.sdk.player.playlist

import com.amazon.video.sdk.player.PlayerImpl

/**
 * Creates the playlist feature of a player.
 */
interface PlaylistFeatureFactory {
    fun createPlaylistFeature(player: PlayerImpl): PlaylistFeatureImpl
}
