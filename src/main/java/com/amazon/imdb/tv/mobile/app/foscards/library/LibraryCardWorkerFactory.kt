/*
 * Builds the library-card background workers for WorkManager, passing each one the
 * LibraryCardManager and MetricsLogger that this factory is constructed with. WorkManager calls
 * createWorker with the class name of the worker it needs to run. The factory compares that name
 * against four known worker classes and returns a new instance of the matching one. For any other
 * name it returns null, which lets WorkManager fall back to its default way of creating workers.
 */
package com.amazon.imdb.tv.mobile.app.foscards.library

import android.content.Context

import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters

import com.amazon.imdb.tv.mobile.app.foscards.library.worker.LibraryCardDeleteWorker
import com.amazon.imdb.tv.mobile.app.foscards.library.worker.LibraryCardEmptyParentWorker
import com.amazon.imdb.tv.mobile.app.foscards.library.worker.LibraryCardUpdateWorker
import com.amazon.imdb.tv.mobile.app.foscards.library.worker.RemoveFromLibraryHomeWorker
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger

class LibraryCardWorkerFactory(
    private val libraryCardManager: LibraryCardManager,
    private val metricsLogger: MetricsLogger
) : WorkerFactory() {

    /**
     * Each call builds a new worker, but every worker gets the same manager and logger instances
     * held by this factory.
     */
    override fun createWorker(
        appContext: Context,
        workerClassName: String,
        workerParameters: WorkerParameters
    ): ListenableWorker? {
        // The match uses the fully qualified Java class name, which is the same string that
        // WorkManager passes in as workerClassName.
        return when (workerClassName) {
            LibraryCardUpdateWorker::class.java.name -> LibraryCardUpdateWorker(
                appContext,
                workerParameters,
                libraryCardManager,
                metricsLogger
            )
            LibraryCardDeleteWorker::class.java.name -> LibraryCardDeleteWorker(
                appContext,
                workerParameters,
                libraryCardManager,
                metricsLogger
            )
            // Of the four branches, only this one builds its worker without libraryCardManager.
            RemoveFromLibraryHomeWorker::class.java.name -> RemoveFromLibraryHomeWorker(
                appContext,
                workerParameters,
                metricsLogger
            )
            LibraryCardEmptyParentWorker::class.java.name -> LibraryCardEmptyParentWorker(
                appContext,
                workerParameters,
                libraryCardManager,
                metricsLogger
            )
            else -> null
        }
    }
}
