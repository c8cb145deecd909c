/*
 * Unloaded state leaves only on TransitionTo (to a view state with chrome and next up hidden),
 * PlayerWaiting or PlayerReady. NextUp and the chrome and interaction actions return this
 * instance, so nothing on screen changes.
 */
package com.amazon.imdb.tv.mobile.app.player.stateMachine.states

import com.amazon.imdb.tv.mobile.app.player.stateMachine.Action
import com.amazon.imdb.tv.mobile.app.player.stateMachine.PlayerStateInterface

class PlayerUnloadedState : PlayerStateInterface {
    override fun consumeAction(action: Action): PlayerStateInterface {
        return when (action) {
            is Action.TransitionTo -> PlayerViewState(action.playbackContentType, action.ads, isPlayerChromeVisible = false, showNextUp = false)
            is Action.PlayerWaiting -> PlayerWaitingState()
            is Action.PlayerReady -> PlayerReadyState()
            else -> this
        }
    }
}
