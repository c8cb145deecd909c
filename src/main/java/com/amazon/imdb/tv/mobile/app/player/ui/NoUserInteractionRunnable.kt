/*
 * When run, sends the NoUserInteraction action into the presenter's player state, with no check
 * that the fragment is attached.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

import com.amazon.imdb.tv.mobile.app.player.stateMachine.Action

class NoUserInteractionRunnable(private val fragment: PlaybackFragment) : Runnable {
    override fun run() {
        fragment.playerPresenter.performActionOnPlayerState(
            Action.NoUserInteraction
        )
    }
}
