/*
 * Waiting state moves to a view state only on NextUp, and to ready or unloaded on those actions.
 * Every other action, TransitionTo included, returns this instance and leaves the view as it is.
 */
package com.amazon.imdb.tv.mobile.app.player.stateMachine.states

import com.amazon.imdb.tv.mobile.app.player.stateMachine.Action
import com.amazon.imdb.tv.mobile.app.player.stateMachine.PlayerStateInterface

class PlayerWaitingState : PlayerStateInterface {
    override fun consumeAction(action: Action): PlayerStateInterface = when (action) {
        is Action.NextUp -> PlayerViewState(action.playbackContentType, action.ads, isPlayerChromeVisible = false, showNextUp = action.show)
        is Action.PlayerReady -> PlayerReadyState()
        is Action.PlayerUnloaded -> PlayerUnloadedState()
        else -> this
    }
}
