package com.amazon.imdb.tv.mobile.app.player

import com.amazon.imdb.tv.mobile.app.metrics.nexus.NexusActionType
import com.amazon.imdb.tv.mobile.app.player.model.StartPlaybackProps
import com.amazon.imdb.tv.mobile.app.player.ui.PlaybackFragment
import com.amazon.imdb.tv.mobile.app.player.ui.PlayerViewInterface

/**
 * Plays [startPlaybackProps] in the player screen in place of the current title; the Nexus
 * action says whether the viewer chose it or it started by itself.
 */
fun startNewContent(playerView: PlayerViewInterface, startPlaybackProps: StartPlaybackProps, nexusActionType: NexusActionType) {
    (playerView as PlaybackFragment).playNewContent(startPlaybackProps, nexusActionType)
}
