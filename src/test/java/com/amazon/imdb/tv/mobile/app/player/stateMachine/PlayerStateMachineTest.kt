/*
 * Drives PlayerStateMachine with a sequence of actions over a proxy view that records each call as
 * the method name followed by its argument list. The actions run in one order on one machine, so
 * each check depends on the state the previous action left behind.
 */
package com.amazon.imdb.tv.mobile.app.player.stateMachine

import com.amazon.imdb.tv.PlaybackContentType
import com.amazon.imdb.tv.mobile.app.player.ui.PlayerViewInterface
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PlayerStateMachineTest {
    /** Player events drive the player screen: ready shows controls, the feature hides the chrome, taps toggle it, ads show their info. */
    @Test
    fun playerActionsDriveTheScreen() {
        val calls = mutableListOf<String>()
        // The proxy handles every PlayerViewInterface method the same way: it appends an entry
        // such as "toggleAdsInfoVisibility[true]" and returns null.
        val view = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PlayerViewInterface::class.java)) { _, method, args ->
            calls.add(method.name + (args?.toList() ?: "")); null
        } as PlayerViewInterface
        val machine = PlayerStateMachine(view)
        // Clears the shared record, performs the action, then copies the record. Each result
        // therefore holds only the calls made by that one action.
        fun after(action: Action): List<String> = calls.apply { clear() }.also { machine.performActionOnPlayerState(action) }.toList()

        assertTrue("toggleLoadingSpinnerVisibility[false]" in after(Action.PlayerReady))
        assertTrue("togglePlayerChromeOverlayVisibility[false]" in after(Action.TransitionTo(false, PlaybackContentType.VOD)))
        assertTrue("togglePlayerChromeOverlayVisibility[true]" in after(Action.TapPlaybackScreen))
        assertTrue("toggleAdsInfoVisibility[true]" in after(Action.TransitionTo(true, PlaybackContentType.VOD)))
        // A second ad transition with the same values produces no view calls at all. The machine
        // does not repeat toggles for a state it is already in.
        assertEquals(emptyList<String>(), after(Action.TransitionTo(true, PlaybackContentType.VOD)))
    }
}
