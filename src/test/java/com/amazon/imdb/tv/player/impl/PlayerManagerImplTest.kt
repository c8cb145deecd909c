/*
 * Runs the player manager's SDK initialisation end to end under Robolectric, then inspects the
 * media-system singleton it leaves behind. prepareSdkDevice first registers decoders and disk
 * space and saves a start-up config. The listener's outcome goes onto a queue that the main-looper
 * pump polls. The media system's fields are read only after that outcome has arrived.
 */
package com.amazon.imdb.tv.player.impl

import com.amazon.avod.media.DaggerMediaSystem_MediaSystemComponent
import com.amazon.avod.media.MediaSystem
import com.amazon.identity.auth.device.api.DeviceDataStore
import com.amazon.identity.auth.device.api.MAPAccountManager
import com.amazon.imdb.tv.map.IdentityManagerImpl
import com.amazon.imdb.tv.player.callback.PlayerSdkInitializationListener
import com.amazon.video.sdk.AdConfig
import com.amazon.video.sdk.AdConfigData
import com.amazon.video.sdk.AdConfigProvider
import com.amazon.video.sdk.idleMainLooperUntil
import com.amazon.video.sdk.prepareSdkDevice
import java.util.concurrent.LinkedBlockingQueue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlayerManagerImplTest {
    /**
     * The player manager initialises the SDK in the background, the SDK's start-up
     * initialises the media system (its Dagger component built, its parts handed on), and the
     * outcome reaches the listener.
     */
    @Test
    fun initializesThePlayerSdkAndTheMediaSystem() {
        val app = RuntimeEnvironment.getApplication()
        prepareSdkDevice(app)
        val identity = IdentityManagerImpl(app, MAPAccountManager(app), DeviceDataStore.getInstance(app))
        // A thread-safe queue, since the listener can be called off the test thread; on failure
        // the error message is queued instead of "success", so the assertion shows that message.
        val outcome = LinkedBlockingQueue<String>()
        PlayerManagerImpl(app, identity).initializePlayerSDK(object : PlayerSdkInitializationListener {
            override fun onSuccess() { outcome.add("success") }
            override fun onFailure(errorMessage: String) { outcome.add(errorMessage) }
        }, object : AdConfigProvider {
            override fun getAdConfig(): AdConfig = AdConfigData.defaultConfig
        })
        // Parts of start-up are posted to the main looper, so they run only while it is idled
        // here; if nothing arrives, the wait gives up after a minute.
        idleMainLooperUntil { outcome.isNotEmpty() }
        assertEquals("success", outcome.peek())

        val mediaSystem = MediaSystem.Holder.sInstance
        assertTrue(mediaSystem.mInitializationLatch.isInitialized)
        assertTrue(mediaSystem.mMediaSystemComponent is DaggerMediaSystem_MediaSystemComponent)
        // The renderer schemes are compared by simple class name as an ordered list, which fixes
        // both which schemes exist and their order.
        assertEquals(listOf("MediaCodecMediaDrmRendererScheme", "MediaCodecSoftwarePlayReadyRendererScheme"),
            mediaSystem.mRendererSchemeOrderedList.map { it.javaClass.simpleName })
        assertNotNull(mediaSystem.mRendererSchemeController)
        assertNotNull(mediaSystem.mPlaybackMediaEventReportersFactory)
    }
}
