/*
 * Receives the player SDK's initialization outcome and stops a latency timer if one was attached.
 * It publishes SUCCESS or FAILED through LiveData for observers and counts each outcome as a
 * metric.
 */
package com.amazon.imdb.tv.mobile.app.player.sdk

import androidx.lifecycle.MutableLiveData
import com.amazon.artnative.metrics.TimerMetric
import com.amazon.imdb.tv.logging.piiAwareLogger
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger
import com.amazon.imdb.tv.player.callback.PlayerSdkInitializationListener

/**
 * Player SDK initialization callback wrapper for success and error callback
 *
 */
class PlayerSdkInitializationWrapper(private val metricsLogger: MetricsLogger) :
    PlayerSdkInitializationListener {
    private val logger by piiAwareLogger()
    /**
     * Assigned by the caller before initialization starts; if it stays null, no latency is
     * recorded.
     */
    var latencyMetric: TimerMetric? = null
    /**
     * Starts at NOT_STARTED; postValue lets the callbacks run on any thread, with observers seeing
     * the change on the main thread.
     */
    val playerSdkStatus =
        MutableLiveData<PlayerSdkInitializationStatus>(PlayerSdkInitializationStatus.NOT_STARTED)

    override fun onSuccess() {
        latencyMetric?.let { metricsLogger.stopAndRecordOETimerMetric(it) }
        playerSdkStatus.postValue(PlayerSdkInitializationStatus.SUCCESS)
        logger.info("PlayerSdk initialization success")
        metricsLogger.recordOECounterMetric("PlayerSdkInitializationSuccess")
    }

    override fun onFailure(errorCode: String) {
        latencyMetric?.let { metricsLogger.stopAndRecordOETimerMetric(it) }
        playerSdkStatus.postValue(PlayerSdkInitializationStatus.FAILED)
        logger.error("PlayerSDK initialization failed")
        // The error code becomes part of the counter name, giving one counter per distinct code.
        metricsLogger.recordOECounterMetric("PlayerSdkInitializationFailure_${errorCode}")

    }
}
