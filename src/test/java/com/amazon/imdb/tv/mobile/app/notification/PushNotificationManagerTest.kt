/*
 * Tests how PushNotificationManager keeps a new push token and when it tells the back end. The
 * manager is built over a real identity manager, a test metrics logger and a weblab fetcher with a
 * fresh WeblabManagerImpl, which is not in the push treatment. A second test checks that separate
 * PushNotificationDataStore instances see the same data.
 */
package com.amazon.imdb.tv.mobile.app.notification

import com.amazon.identity.auth.device.api.DeviceDataStore
import com.amazon.identity.auth.device.api.MAPAccountManager
import com.amazon.imdb.tv.map.IdentityManagerImpl
import com.amazon.imdb.tv.mobile.app.metrics.testMetricsLogger
import com.amazon.imdb.tv.mobile.app.weblab.WeblabTreatmentFetcher
import com.amazon.imdb.tv.weblab.impl.WeblabManagerImpl
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PushNotificationManagerTest {
    /** A push token from the device is kept for the push back end, which is told only in the push treatment. */
    @Test
    fun newTokenIsKeptForTheNextRegistration() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val logger = testMetricsLogger(app)
        val push = PushNotificationManager(app, IdentityManagerImpl(app, MAPAccountManager(app), DeviceDataStore.getInstance(app)),
            logger, WeblabTreatmentFetcher(WeblabManagerImpl(), logger))

        // A new token is stored and marks the back end as needing an update. It does not register
        // anything by itself.
        push.onNewTokenReceived("token-1")
        assertEquals("token-1", push.pushNotificationDataStore.get(PushNotificationManager.PUSH_PROVIDER_TOKEN_KEY, ""))
        // The update-needed flag defaults to false here, so reading true shows the token change
        // set it.
        assertEquals(true, push.pushNotificationDataStore.get(PushNotificationManager.KIANG_UPDATE_NEEDED_KEY, false))

        // With a fresh weblab manager the push treatment is off, so the later context call must
        // not register.
        assertFalse(push.isInPushWeblabTreatment())
        push.onAppContextAvailable()
        // The install id still reads as the default passed in, so outside the treatment no
        // registration stored one.
        assertEquals("", push.pushNotificationDataStore.get(PushNotificationManager.APP_INSTALL_ID_KEY, ""))
    }

    /** A second store in the process reads what the first one kept. */
    @Test
    fun storesInOneProcessShareTheirData() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        // The two stores are separate instances over the same context, so reading the token back
        // shows their data is shared.
        PushNotificationDataStore(app).set(PushNotificationManager.PUSH_PROVIDER_TOKEN_KEY, "token-2")
        assertEquals("token-2", PushNotificationDataStore(app).get(PushNotificationManager.PUSH_PROVIDER_TOKEN_KEY, ""))
    }
}
