/*
 * Runs as a WorkManager coroutine job that reads a content id from its input data and adds it to
 * the hidden-titles string set in the shared preferences of the library data store. The read, add
 * and write all happen on the IO dispatcher, and the job reports success whether or not an id was
 * given.
 */
package com.amazon.imdb.tv.mobile.app.foscards.library.worker

import com.amazon.imdb.tv.logging.piiAwareLogger
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.amazon.imdb.tv.mobile.app.foscards.library.LibraryCardDataStoreManager
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.LinkedHashSet

/**
 * This worker adds the given content id to the hidden titles kept in the library data store.
 */
class RemoveFromLibraryHomeWorker (
    context: Context,
    workerParameters: WorkerParameters,
    private val metricsLogger: MetricsLogger,
) : CoroutineWorker(context, workerParameters) {
    private val logger by piiAwareLogger()

    private var libraryCardDataStoreManager: LibraryCardDataStoreManager = LibraryCardDataStoreManager(context)

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        metricsLogger.recordOECounterMetric("RemoveFromHomeWorkerCalled")

        val contentId = inputData.getString("ContentId")

        logger.debug("The content id to be removed is $contentId")

        // With no ContentId in the input data, nothing is read or written.
        contentId?.let {
            // The stored set is copied into a new mutable set before adding, because the instance
            // getStringSet returns must not be modified. An id that is already hidden leaves the
            // set unchanged.
            val hiddenTitles: MutableSet<String> =
                libraryCardDataStoreManager.sharedPreferences.getStringSet("HIDDEN_TITLES", emptySet())?.toMutableSet()
                    ?: LinkedHashSet()
            libraryCardDataStoreManager.logger.debug("The set of hidden titles in data store are: $hiddenTitles")
            hiddenTitles.add(it)
            val editor = libraryCardDataStoreManager.sharedPreferences.edit()
            editor.putStringSet("HIDDEN_TITLES", hiddenTitles)
            // apply writes asynchronously, so the change may not be on disk yet when success is
            // returned.
            editor.apply()
        }

        return@withContext Result.success()
    }
}
