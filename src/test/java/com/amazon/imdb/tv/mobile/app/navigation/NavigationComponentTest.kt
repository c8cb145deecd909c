/*
 * Starts the launcher activity and builds the externally registered component with player props,
 * as JS would. It checks that a NavigationController fragment hosts the PlaybackFragment with its
 * controls. It then saves a start-up configuration so the player SDK's start-up can proceed and
 * fail. The test pumps the main looper until the status is FAILED, then checks the error dialog
 * and that its button removes the player.
 */
package com.amazon.imdb.tv.mobile.app.navigation

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.amazon.avod.config.internal.PlayerAppStartupConfigPersistence
import com.amazon.avod.config.internal.PlayerAppStartupConfigResponse
import com.amazon.imdb.tv.mobile.app.MainApplication
import com.amazon.imdb.tv.mobile.app.PlatformApplication
import com.amazon.imdb.tv.mobile.app.R
import com.amazon.imdb.tv.mobile.app.player.sdk.PlayerSdkInitializationStatus
import com.amazon.imdb.tv.mobile.app.player.ui.PlaybackFragment
import com.amazon.imdb.tv.mobile.app.rn.PlatformReactNativeActivity
import com.amazon.imdb.tv.mobile.app.translation.IMDbTVStrings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = PlatformApplication::class)
class NavigationComponentTest {
    /**
     * JS pushes the registered player screen with a title; its fragment and controls come up. The
     * engine finds no decoders here, so the player SDK start-up fails and the screen says so; its button
     * closes the player.
     */
    @Test
    fun jsPushesThePlayerScreen() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        val activity = Robolectric.buildActivity(PlatformReactNativeActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        // "activityName" selects the player screen, and "startPlaybackProps" carries the content
        // id, name, type and a start position of 0.
        val props = JSONObject("""{"activityName":"Player","startPlaybackProps":{"contentId":"tt0000001","name":"A title","playableContentType":"MOVIE","position":0}}""")
        // The !! fails if no component is registered as "MyExternalComponent".
        val screen = app.externalComponents["MyExternalComponent"]!!.create(activity, app.reactNativeHost.reactInstanceManager, props).asView()
        // Adding the view to the activity's content puts the controls in a window, which the
        // attached-to-window checks require.
        activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(screen)
        // Commits the fragment transactions the component started.
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly one NavigationController must exist, and its only child fragment is the player.
        val navigation = activity.supportFragmentManager.fragments.filterIsInstance<NavigationController>().single()
        val player = navigation.childFragmentManager.fragments.single() as PlaybackFragment
        assertEquals("tt0000001", player.startPlaybackProps!!.contentId)
        listOf(R.id.play_pause, R.id.seek_bar, R.id.exit_button, R.id.player_options_menu_button).forEach { assertTrue(screen.findViewById<View>(it)!!.isAttachedToWindow) }

        // The engine's start-up waits for its server configuration; the answer is given as the config
        // service would (no server here).
        PlayerAppStartupConfigPersistence().saveConfig(PlayerAppStartupConfigResponse(PlayerAppStartupConfigResponse.Builder()))
        // Status changes come from the SDK start-up thread, so this only reads the current value.
        val status = app.playerSdkInitializationWrapper.playerSdkStatus
        val end = System.currentTimeMillis() + 60_000
        // Start-up runs off the main thread. The loop pumps the main looper every 20 ms until the
        // status is FAILED or 60 seconds pass.
        while (status.value != PlayerSdkInitializationStatus.FAILED && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // One more pass shows the error dialog that the FAILED status posted.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(player.errorDialog.isShowing)
        assertEquals(player.translationManager.getString(IMDbTVStrings.PLAYER_SDK_FAILED_MSG),
            player.errorDialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The positive button closes the player, and the idle below commits its removal.
        player.errorDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(player.isAdded)
    }
}
