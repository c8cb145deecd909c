/*
 * Bridges JavaScript calls into library card work that runs on an injected coroutine scope and
 * dispatcher, which default to GlobalScope and Dispatchers.IO. updateLibraryCards guards
 * LibraryCardManager.pushLibraryCards with an atomic flag, so at most one push is pending or
 * running at once and calls arriving meanwhile are dropped. updateContinueWatchingCards makes no
 * manager call and only logs its input.
 */
package com.amazon.imdb.tv.mobile.app.rn.nativemodules

import com.amazon.imdb.tv.logging.piiAwareLogger
import com.amazon.imdb.tv.mobile.app.foscards.library.LibraryCardManager
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Exposes an API for RN apps to set and update LibraryCards data.
 */
class LibraryCardModule(
    reactContext: ReactApplicationContext,
    private val libraryCardManager: LibraryCardManager,
    private val coroutineScope: CoroutineScope,
    private val dispatcher: CoroutineDispatcher,
    private val metricsLogger: MetricsLogger
) : ReactContextBaseJavaModule(reactContext) {
    private val logger by piiAwareLogger()
    /**
     * True from the moment updateLibraryCards launches a push until pushLibraryCards returns.
     */
    private val inProgress = AtomicBoolean(false)

    /**
     * Supplies GlobalScope and Dispatchers.IO so callers need pass only the manager and the
     * metrics logger.
     */
    constructor(
        reactContext: ReactApplicationContext,
        libraryCardManager: LibraryCardManager,
        metricsLogger: MetricsLogger
    ) : this(
        reactContext,
        libraryCardManager,
        GlobalScope,
        Dispatchers.IO,
        metricsLogger
    )

    override fun getName() = LibraryCardModule::class.java.simpleName

    @ReactMethod
    fun updateContinueWatchingCards(input: String) {
        // The launched coroutine only writes the input to the log, once at info and once at warn
        // level.
        coroutineScope.launch(dispatcher) {
            logger.info("Calling continueWatchingCardManager.addAndRefreshCards with: $input")
            logger.warn("IMDbTvMobileApp no longer updates continue watching cards on Fire Tablets: $input")
        }
    }


    @ReactMethod
    fun updateLibraryCards() {
        logger.info("updateLibraryCards method called")
        // Make sure only one update library cards request is in progress at the same time
        if(inProgress.compareAndSet(false, true)) {
            // compareAndSet succeeds only while no earlier push is pending, so a call during a
            // push returns without launching or counting anything.
            coroutineScope.launch(dispatcher) {
                logger.info("Calling LibraryCardManager#pushLibraryCards")
                // Counts each push actually launched, not each call from JavaScript.
                metricsLogger.recordOECounterMetric("UpdateLibraryCardsCalled")
                libraryCardManager.pushLibraryCards()
                // Cleared only after pushLibraryCards returns, which lets the next
                // updateLibraryCards call start a new push.
                inProgress.set(false)
            }
        }
    }
}
