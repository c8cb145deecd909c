package com.amazon.imdb.tv.mobile.app.foscards

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Bundle
import androidx.work.Configuration
import androidx.work.WorkManager
import com.amazon.firecard.producer.CardProducerClient
import com.amazon.identity.auth.device.api.DeviceDataStore
import com.amazon.identity.auth.device.api.MAPAccountManager
import com.amazon.imdb.tv.map.IdentityManagerImpl
import com.amazon.imdb.tv.mobile.app.foscards.library.LibraryCardDataStoreManager
import com.amazon.imdb.tv.mobile.app.foscards.library.LibraryCardManagerImpl
import com.amazon.imdb.tv.mobile.app.foscards.library.LibraryCardWorkerFactory
import com.amazon.imdb.tv.mobile.app.foscards.library.worker.LibraryCardEmptyParentWorker
import com.amazon.imdb.tv.mobile.app.foscards.librarycards.LibraryCardsDataFetcher
import com.amazon.imdb.tv.mobile.app.jobmanager.JobManager
import com.amazon.imdb.tv.mobile.app.metrics.testMetricsLogger
import com.amazon.imdb.tv.network.impl.NetworkManagerImpl
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LibraryCardJobTest {
    /** The device's card provider: keeps the rows it is given. */
    class CardProvider : ContentProvider() {
        val rows = mutableListOf<ContentValues>()
        override fun onCreate() = true
        override fun call(method: String, arg: String?, extras: Bundle?) =
            Bundle().apply { putString("com.amazon.firecard.key.PROVIDER_CDA_FULL_VERSION", "1.4.0") }
        override fun insert(uri: Uri, values: ContentValues?): Uri = uri.also { rows.add(values!!) }
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = rows.size.also { rows.clear() }
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
        override fun getType(uri: Uri): String? = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    /** A16: a card job the app schedules runs through its worker factory and publishes the library card. */
    @Test
    fun scheduledCardJobPublishesTheLibraryCard() {
        val provider = Robolectric.setupContentProvider(CardProvider::class.java, "com.amazon.firecard.deviceagent.provider")
        val app = RuntimeEnvironment.getApplication()
        val logger = testMetricsLogger(app)
        val identity = IdentityManagerImpl(app, MAPAccountManager(app), DeviceDataStore.getInstance(app))
        val network = NetworkManagerImpl(identity, "http://localhost/graphql", Locale.US, app.cacheDir)
        val manager = LibraryCardManagerImpl(LibraryCardPublisher(CardProducerClient.create(app),
            LibraryCardsDataFetcher(FOSCardNetworkManager(network, logger)), LibraryCardDataStoreManager(app)))
        WorkManager.initialize(app, Configuration.Builder().setExecutor { it.run() }
            .setWorkerFactory(LibraryCardWorkerFactory(manager, logger)).build())

        JobManager(app, identity, logger).scheduleOneTimeJob("push-empty-parent-library-card", 0L, LibraryCardEmptyParentWorker::class.java)
        val work = WorkManager.getInstance(app).getWorkInfosByTag("push-empty-parent-library-card")
        for (i in 0 until 50) {
            ShadowLooper.idleMainLooper()
            if (work.get().single().state.isFinished) break
            Thread.sleep(100)
        }
        assertEquals(LibraryCardPublisher.LIBRARY_TARGET, provider.rows.single().getAsString("card_id"))
    }
}
