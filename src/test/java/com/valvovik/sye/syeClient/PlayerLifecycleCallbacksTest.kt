/*
 * Registers two proxy players on one activity and checks that destroying the activity tears each
 * down, even though every teardown removes its player from the association during that pass.
 */
package com.valvovik.sye.syeClient

import android.app.Activity
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerLifecycleCallbacksTest {
    /** Destroying an activity with two players tears both down, though each teardown leaves the activity's set. */
    @Test
    fun destroyTearsDownEveryPlayerOfTheActivity() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        // playerAssociation is static, so a new one keeps players registered by other tests out of
        // this count.
        SyeAPI.playerAssociation = SyeAPI.Companion.WeakPlayerAssociation()
        val tornDown = mutableListOf<Any>()
        repeat(2) {
            // The proxy answers hashCode and equals by identity, so the two players stay distinct
            // entries; any other method returns null.
            SyeAPI.playerAssociation.addPlayer(activity, Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ISyePlayer::class.java)) { player, method, args ->
                when (method.name) {
                    "hashCode" -> System.identityHashCode(player)
                    "equals" -> player === args[0]
                    "teardown" -> tornDown.add(player).also { SyeAPI.playerAssociation.removePlayer(activity, player as ISyePlayer) }
                    else -> null
                }
            } as ISyePlayer)
        }
        PlayerLifecycleCallbacks().onActivityDestroyed(activity)
        assertEquals(2, tornDown.size)
    }
}
