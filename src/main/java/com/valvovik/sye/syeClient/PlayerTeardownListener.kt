/*
 * Removes one player from its activity's entry in SyeAPI.playerAssociation when that player
 * reports teardown.
 */
package com.valvovik.sye.syeClient

import android.app.Activity
import com.valvovik.sye.syeClient.playerListeners.ITeardownListener

internal class PlayerTeardownListener(private val activity: Activity, private val player: SyePlayer) : ITeardownListener  {
    override fun onTeardown() {
        SyeAPI.playerAssociation.removePlayer(activity, player)
    }
}
