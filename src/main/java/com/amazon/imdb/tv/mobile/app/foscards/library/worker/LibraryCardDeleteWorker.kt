/*
 * Background job that runs on the IO dispatcher. It first records a counter metric, then asks
 * LibraryCardManager to delete the library cards. After that, it removes the hidden-titles entry
 * from the default SharedPreferences and reports success.
 */
package com.amazon.imdb.tv.mobile.app.foscards.library.worker

import com.amazon.imdb.tv.logging.piiAwareLogger

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.amazon.imdb.tv.mobile.app.foscards.library.LibraryCardDataStoreManager
import com.amazon.imdb.tv.mobile.app.foscards.library.LibraryCardManager
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LibraryCardDeleteWorker(
    context: Context,
    workerParameters: WorkerParameters,
    private val libraryCardManager: LibraryCardManager,
    private val metricsLogger: MetricsLogger
) : CoroutineWorker(context, workerParameters) {
    private val logger by piiAwareLogger()
    /**
     * A new store manager is created for each worker instance. This worker only uses its
     * preferences and its logger.
     */
    private var libraryCardDataStoreManager = LibraryCardDataStoreManager(context)
    override suspend fun doWork() = withContext(Dispatchers.IO) {
        logger.info("Calling libraryCardManager.deleteLibraryCards")
        metricsLogger.recordOECounterMetric("LibraryCardDeleteWorkerCalled")
        // The cards are deleted before the hidden-titles list is cleared. If the deletion throws,
        // doWork exits early and the stored list is left in place.
        libraryCardManager.deleteLibraryCards()
        libraryCardDataStoreManager.logger.info("Clearing the list of hidden titles")
        val editor = libraryCardDataStoreManager.sharedPreferences.edit()
        editor.remove(LibraryCardDataStoreManager.HIDDEN_TITLES_KEY)
        // apply() writes the change in the background, so doWork returns success without waiting
        // for the write to finish.
        editor.apply()
        Result.success()
    }
}
