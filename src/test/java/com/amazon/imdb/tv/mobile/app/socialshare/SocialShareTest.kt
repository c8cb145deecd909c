/*
 * Starts the host activity so that the React context and SocialShareModule exist, then calls
 * startShare and polls for the chooser intent the module starts. It reads the share text from the
 * wrapped intent. It then fires the chooser's result IntentSender with a chosen component,
 * standing for the user's pick, and checks the metrics recorded for that pick.
 */
package com.amazon.imdb.tv.mobile.app.socialshare

import android.content.ComponentName
import android.content.Intent
import android.content.IntentSender
import com.amazon.imdb.tv.mobile.app.MainApplication
import com.amazon.imdb.tv.mobile.app.PlatformApplication
import com.amazon.imdb.tv.mobile.app.dagger.DaggerAppComponent
import com.amazon.imdb.tv.mobile.app.metrics.RecordedMetrics
import com.amazon.imdb.tv.mobile.app.rn.PlatformReactNativeActivity
import com.amazon.imdb.tv.mobile.app.rn.nativemodules.SocialShareModule
import org.junit.Assert.assertEquals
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
class SocialShareTest {
    /**
     * JS shares a title; without a short link the share sheet offers the web link to its details page, and
     * the target the user picks is counted by the app's receiver.
     */
    @Test
    fun shareSheetOffersTheLinkAndCountsTheTarget() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        // The recorder is created before the share so that the pick's metrics are captured.
        val metrics = RecordedMetrics((app.appComponent as DaggerAppComponent).providesARTNativeMetricsManagerProvider.get())
        val activity = Robolectric.buildActivity(PlatformReactNativeActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        val module = app.reactNativeHost.reactInstanceManager.currentReactContext!!.getNativeModule("SocialShareModule") as SocialShareModule

        // The arguments are title id, image URL, name, description and content type.
        module.startShare("tt0000001", "https://img.example/a.jpg", "A Title", "About it", "MOVIE")
        var chooser: Intent? = null
        val end = System.currentTimeMillis() + 20_000
        // The chooser may start only after later looper work, so each pass idles the main looper,
        // sleeps 20 ms and checks the started activities, for up to 20 s.
        while (chooser == null && System.currentTimeMillis() < end) {
            shadowOf(activity.mainLooper).idle()
            Thread.sleep(20)
            chooser = shadowOf(activity).nextStartedActivity
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        // EXTRA_INTENT holds the inner send intent, whose text carries the share message.
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // With no short link, the text names the title and carries the details deep link for this
        // id and type, tagged social_share.
        assertTrue(text, text.contains("A Title") &&
            text.contains("https://tv-app.example/deeplink?destination=Details&contentId=tt0000001&type=MOVIE&ref_tag=social_share"))

        val picked = chooser.getParcelableExtra<IntentSender>(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER)!!
        // Sends the chooser result as the system would after a pick, naming the chosen component.
        picked.sendIntent(app, 0, Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName("com.example.chat", "Share")), null, null)
        // Lets the app's receiver handle the result before the metrics are read.
        shadowOf(activity.mainLooper).idle()
        val recorded = metrics.get()
        // Expects a metric named ShareTo_ followed by the chosen package, plus an entry carrying
        // the title id and the share_success_ name for that package.
        assertTrue(recorded.toString(), "ShareTo_com.example.chat" in recorded &&
            recorded.any { it.contains("\"name\":\"tt0000001\"") && it.contains("share_success_ShareTo_com.example.chat") })
    }
}
