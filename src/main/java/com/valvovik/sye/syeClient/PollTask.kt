package com.valvovik.sye.syeClient

/**
 * One poll of a player's native events; [reason] names it in the log.
 */
class PollTask(private val player: SyePlayer, private val reason: String) : Runnable {
    override fun run() {
        player.logger.verbose(player.tag, reason)
        player.poll()
    }
}
