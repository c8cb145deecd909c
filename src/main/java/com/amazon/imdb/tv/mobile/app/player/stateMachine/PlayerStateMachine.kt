package com.amazon.imdb.tv.mobile.app.player.stateMachine

import logging.piiAwareLogger
import com.amazon.imdb.tv.mobile.app.player.stateMachine.states.PlayerWaitingState
import com.amazon.imdb.tv.mobile.app.player.ui.PlayerViewInterface
import kotlin.properties.Delegates

class PlayerStateMachine(private val playerView: PlayerViewInterface) {

    private val logger by piiAwareLogger()

    /**
     * The machine starts in the waiting state, and each consumed action replaces the current state
     * through this delegate.
     */
    private var currentPlayerState: PlayerStateInterface by Delegates.observable<PlayerStateInterface>(PlayerWaitingState()) { _, oldState, newState ->

    }

    /**
     * [performActionOnPlayerState] is responsible for consuming actions by the state machine and
     * reducing them to the next player state.
     */
    fun performActionOnPlayerState(action: Action) {
        // The current state picks the next one; an action it ignores returns the same state, so
        // nothing changes.
        this.currentPlayerState = currentPlayerState.consumeAction(action)
    }
}
