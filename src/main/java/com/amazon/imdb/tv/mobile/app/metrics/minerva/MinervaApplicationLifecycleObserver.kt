/*
 * Flushes the Minerva client whenever the observed lifecycle reaches onStop. The flush runs as a
 * coroutine on the IO dispatcher in the application scope, so the lifecycle callback returns
 * without waiting for it.
 */
package com.amazon.imdb.tv.mobile.app.metrics.minerva

import com.amazon.imdb.tv.logging.piiAwareLogger

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.amazon.imdb.tv.metrics.minerva.MinervaClientUnavailableException
import com.amazon.imdb.tv.metrics.minerva.MinervaMetricsManager
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger
import com.bugsnag.android.Bugsnag

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.slf4j.Logger

class MinervaApplicationLifecycleObserver(
    private val applicationScope: CoroutineScope,
    private val minervaMetricsManager: MinervaMetricsManager,
    private val metricsLogger: MetricsLogger
) : DefaultLifecycleObserver {
    private val logger: Lazy<Logger> = piiAwareLogger(this)
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO

    override fun onStop(owner: LifecycleOwner) {
        applicationScope.launch(dispatcher) {
            try {
                logger.value.warn("onStop: Flushing MinervaMetricsManager")
                minervaMetricsManager.minervaClientWrapper.flush()
            } catch (e: Exception) {
                logger.value.error("Exception on calling flush: ${e.message}")
                Bugsnag.notify(MinervaClientUnavailableException(e))
                metricsLogger.recordOECounterMetricDcmOnly("MinervaClientFlushFailed_${e::class.simpleName}")
            }
        }
    }
}
