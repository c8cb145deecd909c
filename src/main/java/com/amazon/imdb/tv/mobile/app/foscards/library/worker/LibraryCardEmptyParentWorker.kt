/*
 * Background job that runs on the IO dispatcher. It logs, records a counter metric and asks
 * LibraryCardManager to push an empty parent library card, then reports success.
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

class LibraryCardEmptyParentWorker(
    context: Context,
    workerParameters: WorkerParameters,
    private val libraryCardManager: LibraryCardManager,
    private val metricsLogger: MetricsLogger
) : CoroutineWorker(context, workerParameters) {
    private val logger by piiAwareLogger()
    override suspend fun doWork() = withContext(Dispatchers.IO) {
        logger.info("Calling libraryCardManager.pushEmptyParentLibraryCard()")
        metricsLogger.recordOECounterMetric("LibraryCardEmptyParentWorkerCalled")
        // Nothing here catches an exception from the push, so a failure leaves doWork without
        // reaching Result.success().
        libraryCardManager.pushEmptyParentLibraryCard()
        // Success is reported whenever the push returns normally, and no retry is ever requested.
        Result.success()
    }
}
