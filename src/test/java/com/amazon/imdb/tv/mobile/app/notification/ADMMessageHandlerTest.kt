/*
 * Checks that the ADM message handler records a received-message metric for an intent carrying no
 * data. It listens on the same metrics manager the app's Dagger component hands to the handler.
 */
package com.amazon.imdb.tv.mobile.app.notification

import android.content.Intent
import com.amazon.imdb.tv.mobile.app.MainApplication
import com.amazon.imdb.tv.mobile.app.PlatformApplication
import com.amazon.imdb.tv.mobile.app.dagger.DaggerAppComponent
import com.amazon.imdb.tv.mobile.app.metrics.RecordedMetrics
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = PlatformApplication::class)
class ADMMessageHandlerTest {
    /** An ADM message without data shows nothing but still counts as received. */
    @Test
    fun messageWithoutDataIsCounted() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        // RecordedMetrics must wrap the component's own manager instance and be created before
        // handle is called, or it would miss the metric.
        val metrics = RecordedMetrics((app.appComponent as DaggerAppComponent).providesARTNativeMetricsManagerProvider.get())

        // The intent carries only the receive action and no extras.
        ADMMessageHandler().handle(app, Intent("com.amazon.device.messaging.intent.RECEIVE"))
        // get waits for the recording thread before the names are read.
        assertTrue("ADMMessageReceived" in metrics.get())
    }
}
