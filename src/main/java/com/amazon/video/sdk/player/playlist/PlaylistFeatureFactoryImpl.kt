/*
 * Builds the playlist feature for a player. It combines the player config, local content manager
 * and presentation cache held here with the player's own sdkConfig. Each createPlaylistFeature
 * call constructs a new PlaylistFeatureImpl, so one factory can serve several players.
 */
package com.amazon.video.sdk.player.playlist

import com.amazon.avod.playbackclient.presentation.PresentationCache
import com.amazon.video.sdk.content.LocalContentManager
import com.amazon.video.sdk.player.PlayerConfig
import com.amazon.video.sdk.player.PlayerImpl

class PlaylistFeatureFactoryImpl(
  private val config: PlayerConfig,
  private val localContentManager: LocalContentManager,
  val presentationCache: PresentationCache
): PlaylistFeatureFactory {
  override fun createPlaylistFeature(player: PlayerImpl): PlaylistFeatureImpl =
    PlaylistFeatureImpl(
      player.sdkConfig,
      config,
      localContentManager,
      presentationCache,
      player
    )
}
