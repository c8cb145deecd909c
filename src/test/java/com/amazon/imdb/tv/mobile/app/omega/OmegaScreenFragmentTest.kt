/*
 * Checks the interstitial tagged "Omega" shown to a signed-in user on launch. It locks the screen
 * to portrait. Its partner-app button starts the store listing only when a store app resolves that
 * intent. Its continue button removes the interstitial and restores the full-sensor orientation.
 * RecordedMetrics is attached before launch, so the page view and every click are counted in
 * order.
 */
package com.amazon.imdb.tv.mobile.app.omega

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import com.amazon.identity.auth.device.api.MAPAccountManager
import com.amazon.identity.auth.device.api.RegistrationType
import com.amazon.imdb.tv.mobile.app.MainApplication
import com.amazon.imdb.tv.mobile.app.PlatformApplication
import com.amazon.imdb.tv.mobile.app.R
import com.amazon.imdb.tv.mobile.app.dagger.DaggerAppComponent
import com.amazon.imdb.tv.mobile.app.metrics.RecordedMetrics
import com.amazon.imdb.tv.mobile.app.rn.PlatformReactNativeActivity
import org.junit.Assert.assertEquals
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
class OmegaScreenFragmentTest {
    /**
     * A signed-in user opening the app sees the interstitial; "go to the partner app" opens nothing without the
     * app or the store and the store listing with the store; "continue" removes it and frees the orientation.
     */
    @Test
    fun interstitialLeadsToTheStoreOrBackToTheApp() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        // An anonymous account is enough to count as signed in, and signing in is what brings up
        // the interstitial.
        MAPAccountManager(app).registerAccount(RegistrationType.ANONYMOUS, Bundle(), null)
        // Created before launch so the page-view metric recorded at start-up is caught.
        val metrics = RecordedMetrics((app.appComponent as DaggerAppComponent).providesARTNativeMetricsManagerProvider.get())
        val activity = Robolectric.buildActivity(PlatformReactNativeActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        val omega = activity.supportFragmentManager.findFragmentByTag("Omega")!!
        assertTrue(omega.isVisible)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        val goToPartner = omega.requireView().requireViewById<Button>(R.id.go_to_prime_video)

        // No store app is installed yet, so the click starts no activity.
        goToPartner.performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        // The store listing is pinned to the store's package, so it resolves only once that
        // package is installed and registered for it.
        val listing = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.amazon.avod.thirdpartyclient"))
            .setPackage("com.android.vending")
        // Both steps are needed: the package must exist, and the listing intent must resolve to an
        // activity in it.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.vending" })
        shadowOf(app.packageManager).addResolveInfoForIntent(listing, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.vending"; name = "Store" }
        })
        goToPartner.performClick()
        // The started intent carries the same listing URI.
        assertEquals(listing.data, shadowOf(activity).nextStartedActivity.data)

        omega.requireView().requireViewById<Button>(R.id.back_to_freevee).performClick()
        // Commits the fragment removal the click posted, before the tag lookup.
        shadowOf(activity.mainLooper).idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("Omega"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, activity.requestedOrientation)
        // Both partner-app clicks are counted, including the one that opened nothing, between the
        // page view and the continue click.
        assertEquals(listOf("OmegaInterstitialPage", "Omega:GoToPrime", "Omega:GoToPrime", "Omega:ContinueWithFreevee"),
            metrics.get().filter { it.startsWith("Omega") })
    }
}
