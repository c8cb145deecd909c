/*
 * Drives a player taken from a started SDK through a failed load, rate and volume changes in its
 * error state, play, pause and unload. It checks the content-state, content-error and
 * playback-state events the player raises, their order and their count.
 */
package com.amazon.video.sdk.player

import com.amazon.video.sdk.idleMainLooperUntil
import com.amazon.video.sdk.startSdk
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlayerImplTest {
    /**
     * A player from the SDK loads a title. Here the playback-resources request fails (the
     * service host does not resolve), so the player reports a service error (5014) and rests in its error state, where play and pause are not taken; rate and
     * volume answer as the player allows without a video player; unload brings it back to idle.
     */
    @Test
    fun playerMovesThroughItsStates() {
        val app = RuntimeEnvironment.getApplication()
        val player = startSdk(app).getPlayerFeature(PlayerConfigData(app, null, AdditionalPlayerConfigs())) as PlayerImpl
        // The list is synchronized because the listeners may add events on another thread than the
        // one that reads them in the asserts.
        val events = Collections.synchronizedList(mutableListOf<PlayerEvent>())
        player.on(PlayerEvent.ContentStateChange::class.java, EventListener { events.add(it) })
        player.on(PlayerEvent.ContentError::class.java, EventListener { events.add(it) })
        player.on(PlayerEvent.PlaybackStateChange::class.java, EventListener { events.add(it) })

        player.load(ContentConfigData("token", "title-1", 0L))
        // The load completes asynchronously, so the test waits on the player's state instead of
        // asserting at once.
        idleMainLooperUntil { player.currentState.type == PlayerImpl.PlayerFeatureState.Type.ERROR }
        // The change to the Error state arrives before the ContentError that carries the code.
        assertEquals(PlayerEvent.ContentStateChange(ContentState.Error), events[0])
        assertEquals(5014, (events[1] as PlayerEvent.ContentError).playbackError.errorCode)
        assertEquals(PlayerImpl.PlayerFeatureState.Type.ERROR, player.currentState.type)

        player.playbackRate = 1.5f
        player.volumeFeature.setVolume(1.5f)
        // A rate of 1.5 is not kept. A volume of 1.5 reads back as 1.0, while 0.25 below it is
        // kept as given.
        assertEquals(1.0f, player.playbackRate)
        assertEquals(1.0f, player.volumeFeature.getVolume())
        player.volumeFeature.setVolume(0.25f)
        assertEquals(0.25f, player.volumeFeature.getVolume())

        player.play()
        player.pause()
        player.unload()
        idleMainLooperUntil { player.currentState.type == PlayerImpl.PlayerFeatureState.Type.IDLE }
        assertEquals(PlayerImpl.PlayerFeatureState.Type.IDLE, player.currentState.type)
        assertEquals(PlaybackState.Paused, player.playbackState)
        // Only the two load events were recorded, so the Paused state after unload came without a
        // PlaybackStateChange event.
        assertEquals(2, events.size)
    }
}
