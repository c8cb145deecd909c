/*
 * Schedules the empty-parent library card job through the app's JobManager and then runs its
 * worker by hand, checking that the card reaches the device's card provider. A fake provider
 * registered at the device agent authority records every inserted row, and WorkManager is
 * initialized with the app's worker factory so the job is built the way the app builds it. The job
 * stays enqueued until its constraints are met. The test therefore builds WorkerParameters itself,
 * runs doWork in runBlocking, and reads the single row the publisher inserted.
 */
package com.amazon.imdb.tv.mobile.app.foscards

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Bundle
import androidx.work.Configuration
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ProgressUpdater
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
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
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LibraryCardJobTest {
    /** The device's card provider: keeps the rows it is given. */
    class CardProvider : ContentProvider() {
        /**
         * Every inserted row, in insertion order; the final check reads the single row stored
         * here.
         */
        val rows = mutableListOf<ContentValues>()
        override fun onCreate() = true
        override fun call(method: String, arg: String?, extras: Bundle?) =
            Bundle().apply { putString("com.amazon.firecard.key.PROVIDER_CDA_FULL_VERSION", "1.4.0") }
        /**
         * Records the values and returns the given uri; the !! throws on a null row.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri = uri.also { rows.add(values!!) }
        /**
         * Returns how many rows were removed, then clears the list.
         */
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = rows.size.also { rows.clear() }
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
        override fun getType(uri: Uri): String? = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    /** A card job the app schedules is built by its worker factory and publishes the library card. */
    @Test
    fun scheduledCardJobPublishesTheLibraryCard() {
        // Registers the fake under the authority the card client looks for, and returns the
        // instance so its rows can be read.
        val provider = Robolectric.setupContentProvider(CardProvider::class.java, "com.amazon.firecard.deviceagent.provider")
        val app = RuntimeEnvironment.getApplication()
        val logger = testMetricsLogger(app)
        val identity = IdentityManagerImpl(app, MAPAccountManager(app), DeviceDataStore.getInstance(app))
        val network = NetworkManagerImpl(identity, "http://localhost/graphql", Locale.US, app.cacheDir)
        // The publisher writes through the real card client and fetches card data over the network
        // manager wrapped for cards.
        val manager = LibraryCardManagerImpl(LibraryCardPublisher(CardProducerClient.create(app),
            LibraryCardsDataFetcher(FOSCardNetworkManager(network, logger)), LibraryCardDataStoreManager(app)))
        val factory = LibraryCardWorkerFactory(manager, logger)
        // Must run before getInstance below; WorkManager accepts a single initialization per
        // process, so this factory builds all of its workers.
        WorkManager.initialize(app, Configuration.Builder().setWorkerFactory(factory).build())

        // Zero delay; the job is still held back by its constraints.
        JobManager(app, identity, logger).scheduleOneTimeJob("push-empty-parent-library-card", 0L, LibraryCardEmptyParentWorker::class.java)
        // single() requires exactly one job under the tag.
        val job = WorkManager.getInstance(app).getWorkInfosByTag("push-empty-parent-library-card").get().single()
        // ENQUEUED shows that the job was accepted but has not run.
        assertEquals(WorkInfo.State.ENQUEUED, job.state)

        // WorkManager runs the job once the device reports storage; here the job runs as it would then.
        val executor = Executors.newSingleThreadExecutor()
        // The parameters reuse the job's id and tags with no input data. The run attempt and
        // generation are both zero, and the executor backs both the background and task executors.
        // The updaters return futures that never complete.
        val worker = factory.createWorker(app, LibraryCardEmptyParentWorker::class.java.name, WorkerParameters(job.id, Data.EMPTY,
            job.tags, WorkerParameters.RuntimeExtras(), 0, 0, executor, WorkManagerTaskExecutor(executor), factory,
            ProgressUpdater { _, _, _ -> SettableFuture.create() }, ForegroundUpdater { _, _, _ -> SettableFuture.create() })) as CoroutineWorker
        // The worker must finish with success and no output data.
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        // The publisher inserted exactly one row, and its card_id is the library target.
        assertEquals(LibraryCardPublisher.LIBRARY_TARGET, provider.rows.single().getAsString("card_id"))
    }
}
