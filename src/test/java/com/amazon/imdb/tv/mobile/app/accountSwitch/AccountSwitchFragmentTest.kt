/*
 * Drives the account switch screen in two ways. In the first, a real MAP account manager registers
 * two anonymous accounts, one before and one after the identity manager enters isolation mode, so
 * the second is the guest. The switch screen is then created through the app's external component
 * entry and the main looper is run. The test then checks the React Native preferences, the
 * identity mode, the new directed id, the removed fragment and the last three events sent to JS.
 * In the second, a proxy guest auth manager records the options passed when converting an account,
 * and the test reads the requested orientation from them.
 */
package com.amazon.imdb.tv.mobile.app.accountSwitch

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.ViewGroup
import com.amazon.identity.auth.device.api.MAPAccountManager
import com.amazon.identity.auth.device.api.RegistrationType
import com.amazon.imdb.tv.identity.IdentityMode
import com.amazon.imdb.tv.mobile.app.MainApplication
import com.amazon.imdb.tv.mobile.app.PlatformApplication
import com.amazon.imdb.tv.mobile.app.authentication.guest.GuestAuthManager
import com.amazon.imdb.tv.mobile.app.dagger.DaggerAppComponent
import com.amazon.imdb.tv.mobile.app.rn.PlatformReactNativeActivity
import java.lang.reflect.Proxy
import javax.inject.Provider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = PlatformApplication::class)
class AccountSwitchFragmentTest {
    /**
     * A guest (isolated account, while another app's account is the device's shared one) whom JS sends to the
     * switch screen signs in, becomes the app's identity, leaves guest mode, tells JS and closes the screen.
     */
    @Test
    fun guestSwitchesToAFullAccount() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        // Registers an anonymous account and returns its account id from the result bundle; get
        // blocks until the registration has finished.
        fun register() = MAPAccountManager(app).registerAccount(RegistrationType.ANONYMOUS, Bundle(), null).get().getString(
            "com.amazon.dcp.sso.property.account.acctId")
        // Registered before isolation mode, so this is the account the test treats as the device's
        // shared one.
        val shared = register()
        app.identityManager.switchIdentityMode(app, IdentityMode.ISOLATION)
        val guest = register()
        assertEquals(guest, app.identityManager.directedId?.id)
        val prefs = app.getSharedPreferences("react-native", Context.MODE_PRIVATE)
        // Stored as the string "1", matching the getString read used later.
        prefs.edit().putString("isGuest", "1").commit()
        val activity = Robolectric.buildActivity(PlatformReactNativeActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()

        // The screen is built from a JSON argument naming the AccountSwitch activity, then its
        // view is added to the content root.
        val screen = app.externalComponents["MyExternalComponent"]!!.create(activity, app.reactNativeHost.reactInstanceManager,
            JSONObject("""{"activityName":"AccountSwitch"}"""))
        activity.requireViewById<ViewGroup>(android.R.id.content).addView(screen.asView())
        // Runs the tasks queued on the main looper, so the sign-in, preference writes and events
        // happen before the asserts.
        shadowOf(activity.mainLooper).idle()

        // The expected values are isGuest "0", shouldSyncGuestData "1", isGuestTransitioning "0"
        // and startedGuestConversionToRealAccount false. The boolean's default is true, so a
        // missing key fails the assert.
        assertEquals(listOf("0", "1", "0", false), listOf(prefs.getString("isGuest", null), prefs.getString("shouldSyncGuestData", null),
            prefs.getString("isGuestTransitioning", null), prefs.getBoolean("startedGuestConversionToRealAccount", true)))
        assertEquals(IdentityMode.SSO, app.identityManager.getCurrentIdentityMode(app))
        // The id after sign-in must differ from both accounts registered above.
        assertTrue(app.identityManager.directedId!!.id !in listOf(guest, shared))
        assertNull(activity.supportFragmentManager.findFragmentByTag("AccountSwitch"))
        val events = app.reactNativeHost.reactInstanceManager.currentReactContext!!.emittedEvents.map { it.key }
        // Only the last three events are compared, in order, so events sent earlier during
        // start-up do not matter.
        assertEquals(listOf("RefetchGuestSettingsEvent", "DeeplinkEvent", "DismissModalEvent"), events.takeLast(3))
    }

    /** On a phone, the switch screen's sign-in asks the auth portal to stay in portrait. */
    @Test
    fun phoneSignInIsLockedToPortrait() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        val regOptions = mutableListOf<Bundle>()
        // Boolean-returning methods answer false and every other method answers null; only the
        // bundle passed to the conversion call is recorded.
        val guestAuth = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(GuestAuthManager::class.java)) { _, method, args ->
            if (method.name == "convertAnonymousAccountToRealAccount") regOptions.add(args[2] as Bundle)
            if (method.returnType == java.lang.Boolean.TYPE) false else null
        } as GuestAuthManager
        val activity = Robolectric.buildActivity(PlatformReactNativeActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        (app.appComponent as DaggerAppComponent).providesGuestAuthManagerProvider = Provider { guestAuth }

        // The provider was swapped after the activity was set up, so the fragment gets the proxy.
        // commitNow attaches the fragment before returning, so any call made while it is attached
        // is done before the assert.
        activity.supportFragmentManager.beginTransaction().add(AccountSwitchFragment(), "AccountSwitch").commitNow()
        // single fails unless exactly one conversion was requested; -1 is the default, so a
        // missing orientation key also fails.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, regOptions.single().getInt("AuthPortalActivityUIOptions.requestedOrientation", -1))
    }
}
