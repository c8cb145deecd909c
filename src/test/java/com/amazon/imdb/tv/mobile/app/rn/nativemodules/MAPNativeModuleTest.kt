/*
 * Exercises the native module that JS uses for the signed-in identity. First an anonymous account
 * is registered with the account manager, then the React Native host activity is started so that a
 * React context and the module exist. Every module method settles a promise, and the local call
 * helper passes a PromiseImpl and waits for it. The second test destroys the activity before
 * sign-out, to show that removing the account does not depend on an open screen.
 */
package com.amazon.imdb.tv.mobile.app.rn.nativemodules

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.webkit.CookieManager
import com.amazon.identity.auth.device.api.MAPAccountManager
import com.amazon.identity.auth.device.api.RegistrationType
import com.amazon.imdb.tv.mobile.app.MainApplication
import com.amazon.imdb.tv.mobile.app.PlatformApplication
import com.amazon.imdb.tv.mobile.app.rn.PlatformReactNativeActivity
import com.amazon.imdb.tv.mobile.app.rn.exceptions.DirectedIdUnavailableException
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
class MAPNativeModuleTest {
    /** JS gets the signed-in identity, session id and auth cookies; sign-out removes the account and brings back the sign-in screen. */
    @Test
    fun identityForJsAndSignOut() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        // The account id is read from the registration result bundle so it can be compared with
        // the directed id JS receives.
        val account = MAPAccountManager(app).registerAccount(RegistrationType.ANONYMOUS, Bundle(), null)
            .get().getString("com.amazon.dcp.sso.property.account.acctId")
        val activity = Robolectric.buildActivity(PlatformReactNativeActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        // Idles the main looper so the React context is created before the module is fetched from
        // it.
        shadowOf(Looper.getMainLooper()).idle()
        val module = app.reactNativeHost.reactInstanceManager.currentReactContext!!
            .getNativeModule("MAPNativeModule") as MAPNativeModule
        // Passes a fresh promise to the module method and fails unless that promise is resolved or
        // rejected within 5000 ms.
        fun call(method: (Promise) -> Unit) = PromiseImpl().also { method(it); assertTrue(it.await(5000)) }

        assertEquals(account, call(module::getDirectedId).value)
        assertNotNull(call(module::getAccessToken).value)
        assertNotNull(call(module::getDeviceId).value)
        assertNotNull(call(module::getSessionId).value)
        // For cookies, success means no rejection. The effect is then checked on the WebView
        // CookieManager, which must hold both x-main and at-main for the queried domain.
        assertNull(call(module::getAuthCookies).rejection)
        assertTrue(CookieManager.getInstance().getCookie("amazon.com").let { "x-main=" in it && "at-main=" in it })

        assertNull(call(module::logout).rejection)
        // After logout the account manager has no account, and the fragment tagged Homescreen is
        // visible again.
        assertNull(MAPAccountManager(app).account)
        assertTrue(activity.supportFragmentManager.findFragmentByTag("Homescreen")!!.isVisible)
        // With the account gone, asking for the directed id is rejected with
        // DirectedIdUnavailableException rather than resolved.
        assertTrue(call(module::getDirectedId).rejection is DirectedIdUnavailableException)
    }

    /** Sign-out while no screen of the app is open removes the account. */
    @Test
    fun signOutWithNoScreenOpen() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        MAPAccountManager(app).registerAccount(RegistrationType.ANONYMOUS, Bundle(), null)
        val activity = Robolectric.buildActivity(PlatformReactNativeActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val module = app.reactNativeHost.reactInstanceManager.currentReactContext!!
            .getNativeModule("MAPNativeModule") as MAPNativeModule
        // The activity is gone before logout, so the module cannot rely on an open screen.
        activity.pause().stop().destroy()

        // Nothing is awaited here; the rejection and the account are checked as soon as logout
        // returns.
        val promise = PromiseImpl().also { module.logout(it) }
        assertNull(promise.rejection)
        assertNull(MAPAccountManager(app).account)
    }
}
