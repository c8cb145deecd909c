/*
 * Wraps one player poll as a Runnable; the first player's periodic poll prints as
 * PollTask(SyePlayer_P1, poll).
 */
package com.valvovik.sye.syeClient

/**
 * One poll of a player's native events; [reason] names it in thread dumps and logs.
 */
class PollTask(private val player: SyePlayer, private val reason: String) : Runnable {
    override fun run() {
        player.poll()
    }

    override fun toString() = "PollTask(${player.tag}, $reason)"
}
