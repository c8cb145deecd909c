/*
 * Runs as a WorkManager coroutine job that, on the IO dispatcher, logs the call, records a counter
 * metric, asks the library card manager to push library cards and then reports success.
 */
package com.amazon.imdb.tv.mobile.app.foscards.library.worker

import com.amazon.imdb.tv.logging.piiAwareLogger
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.amazon.imdb.tv.mobile.app.foscards.library.LibraryCardManager
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * This worker calls the Library Card Manager to push the library cards.
 */
class LibraryCardUpdateWorker
constructor(
    context: Context,
    workerParameters: WorkerParameters,
    private val libraryCardManager: LibraryCardManager,
    private val metricsLogger: MetricsLogger,
) : CoroutineWorker(context, workerParameters) {

    private val logger by piiAwareLogger()

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        logger.info("Calling libraryCardManager.pushLibraryCards()")

        metricsLogger.recordOECounterMetric("LibraryCardUpdateWorkerCalled")
        // The push finishes before success is returned, and an exception it throws leaves doWork
        // uncaught instead of becoming a failure result.
        libraryCardManager.pushLibraryCards()
        Result.success()
    }
}
