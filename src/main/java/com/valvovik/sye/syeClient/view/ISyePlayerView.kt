/*
 * Binds a view to a player's output and unbinds it again.
 */
package com.valvovik.sye.syeClient.view

import com.valvovik.sye.syeClient.ISyePlayer

/**
 * A view that shows a player's video and captions once attached to it.
 */
interface ISyePlayerView {
    fun attachTo(player: ISyePlayer)

    fun detachFrom(player: ISyePlayer)
}
