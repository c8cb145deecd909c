/*
 * Callers keep the returned state, which may be the same one.
 */
package com.amazon.imdb.tv.mobile.app.player.stateMachine

/**
 * A state of the player screen: it answers each [Action] with the state that follows.
 */
interface PlayerStateInterface {
    fun consumeAction(action: Action): PlayerStateInterface
}
