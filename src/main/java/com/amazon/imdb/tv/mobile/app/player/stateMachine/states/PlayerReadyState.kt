/*
 * Ready state. TransitionTo and NextUp enter a view state with the chrome hidden, and next up is
 * shown only for NextUp with show set. PlayerWaiting and PlayerUnloaded switch state, and anything
 * else returns this instance, so the view is not refreshed.
 */
package com.amazon.imdb.tv.mobile.app.player.stateMachine.states

import com.amazon.imdb.tv.mobile.app.player.stateMachine.Action
import com.amazon.imdb.tv.mobile.app.player.stateMachine.PlayerStateInterface

class PlayerReadyState : PlayerStateInterface {
    override fun consumeAction(action: Action): PlayerStateInterface = when (action) {
        is Action.TransitionTo -> PlayerViewState(action.playbackContentType, action.ads, isPlayerChromeVisible = false, showNextUp = false)
        is Action.NextUp -> PlayerViewState(action.playbackContentType, action.ads, isPlayerChromeVisible = false, showNextUp = action.show)
        is Action.PlayerWaiting -> PlayerWaitingState()
        is Action.PlayerUnloaded -> PlayerUnloadedState()
        else -> this
    }
}
