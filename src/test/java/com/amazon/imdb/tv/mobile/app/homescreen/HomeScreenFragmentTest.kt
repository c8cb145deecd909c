/*
 * Drives the launcher activity under Robolectric to check the sign-in screen, which is the
 * fragment tagged "Homescreen". The tests tap its sign-in or skip button, or recreate the
 * activity. The helper builds and sets up a fresh activity and drains the main looper so the
 * screen is attached. It then clicks the button and drains the looper again, so the click's queued
 * work has run before the tests read account state, shared preferences, the fragment manager, or
 * the events emitted to the React Native context.
 */
package com.amazon.imdb.tv.mobile.app.homescreen

import android.content.Context
import android.content.Intent
import android.os.Looper
import com.amazon.identity.auth.device.api.MAPAccountManager
import com.amazon.imdb.tv.identity.IdentityMode
import com.amazon.imdb.tv.mobile.app.MainApplication
import com.amazon.imdb.tv.mobile.app.PlatformApplication
import com.amazon.imdb.tv.mobile.app.R
import com.amazon.imdb.tv.mobile.app.rn.PlatformReactNativeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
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
class HomeScreenFragmentTest {
    /**
     * Cast so the identity manager and React Native host are reachable; if the configured
     * application were not a MainApplication, this cast would fail in every test.
     */
    private val app = RuntimeEnvironment.getApplication() as MainApplication

    /** Starts the app signed out and taps the given button of the sign-in screen. */
    private fun tapOnSignInScreen(button: Int): PlatformReactNativeActivity {
        val activity = Robolectric.buildActivity(PlatformReactNativeActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        // Runs the tasks queued during setup so the sign-in fragment exists before it is looked
        // up; otherwise the lookup may return null and the !! below throws.
        shadowOf(Looper.getMainLooper()).idle()
        activity.supportFragmentManager.findFragmentByTag("Homescreen")!!.requireView().findViewById<android.view.View>(button)!!.performClick()
        // Lets the work posted by the click run, so the caller's assertions see its effects.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /**
     * Only the event keys are kept; the !! fails the test if no React context has been created
     * yet.
     */
    private fun jsEvents() = app.reactNativeHost.reactInstanceManager.currentReactContext!!.emittedEvents.map { it.key }

    /** Web sign-in: the sign-in service registers the account, JS is told start-up is done and the screen goes. */
    @Test
    fun webSignInSignsInAndLeavesTheScreen() {
        val activity = tapOnSignInScreen(R.id.sign_in_button)
        assertNotNull(MAPAccountManager(app).account)
        assertTrue(jsEvents().containsAll(listOf("RefetchGuestSettingsEvent", "NativeComponentsInitializedEvent")))
        assertNull(activity.supportFragmentManager.findFragmentByTag("Homescreen"))
    }

    /** Guest: an anonymous account in the isolated mode, marked as guest for JS, and the screen goes. */
    @Test
    fun guestSignInRegistersAnAnonymousAccount() {
        val activity = tapOnSignInScreen(R.id.skip_button)
        assertNotNull(app.identityManager.directedId)
        assertEquals(IdentityMode.ISOLATION, app.identityManager.getCurrentIdentityMode(app))
        assertEquals("1", app.getSharedPreferences("react-native", Context.MODE_PRIVATE).getString("isGuest", null))
        assertTrue(jsEvents().contains("RefetchGuestSettingsEvent"))
        assertNull(activity.supportFragmentManager.findFragmentByTag("Homescreen"))
    }

    /** Recreated from its saved state (e.g. after a language change), the activity shows the restored sign-in screen in its container. */
    @Test
    fun recreatedActivityKeepsTheSignInScreenInItsContainer() {
        val controller = Robolectric.buildActivity(PlatformReactNativeActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        shadowOf(Looper.getMainLooper()).idle()
        // recreate() destroys the activity and builds a new one from its saved state.
        val activity = controller.recreate().get()
        shadowOf(Looper.getMainLooper()).idle()
        val screen = activity.supportFragmentManager.findFragmentById(activity.FRAGMENT_CONTAINER_ID)
        assertSame(activity.supportFragmentManager.findFragmentByTag("Homescreen"), screen)
        // The fragment's view must be a direct child of the container view, not placed elsewhere
        // in the hierarchy.
        assertSame(activity.findViewById<android.view.View>(activity.FRAGMENT_CONTAINER_ID), screen!!.requireView().parent)
    }
}
