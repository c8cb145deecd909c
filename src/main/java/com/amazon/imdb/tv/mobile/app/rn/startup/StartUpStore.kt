/*
 * Sends NativeComponentsInitializedEvent to React Native once two startup conditions both hold:
 * user info is available and weblab sync is complete. Each condition is kept in its own
 * AtomicBoolean. Each synchronized setter stores its flag and then tries to emit, so whichever
 * condition arrives last triggers the event. A third flag records a successful send and blocks
 * repeats until reset clears it.
 */
package com.amazon.imdb.tv.mobile.app.rn.startup

import com.amazon.imdb.tv.logging.piiAwareLogger
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger
import com.amazon.imdb.tv.mobile.app.rn.nativemodules.EventEmitter
import com.facebook.react.bridge.Arguments
import java.util.concurrent.atomic.AtomicBoolean

class StartUpStore(private val metricsLogger :MetricsLogger) {
    private val nativeComponentsInitializedEventEmitted = AtomicBoolean(false)
    private val weblabSyncComplete = AtomicBoolean(false)
    private val userInfoAvailable = AtomicBoolean(false)
    val logger by piiAwareLogger()

    fun emitNativeComponentsInitializedEvent() {
        // All three checks must pass, and clearing a condition later does not clear the emitted
        // flag.
        if(userInfoAvailable.get() && weblabSyncComplete.get() && !nativeComponentsInitializedEventEmitted.get()) {
            logger.debug("Emitting NativeComponentsInitializedEvent")
            metricsLogger.recordOECounterMetric("NativeComponentsInitializedEventAttempted")
            val startUpCompletedEventNotification = Arguments.createMap()
            val success = EventEmitter.sendEvent("NativeComponentsInitializedEvent",startUpCompletedEventNotification)
            // The flag is set only when sendEvent reports success, so after a failed send the next
            // setter call, or a direct call, retries.
            if(success)
            {
                logger.debug("NativeComponentsInitializedEvent emitted and status set to true")
                nativeComponentsInitializedEventEmitted.set(true)
            }
        }
    }

    @Synchronized
    fun setUserInfoAvailableStatus(userInfoAvailableStatus: Boolean)
    {
        logger.debug("Setting the userInfoAvailable to $userInfoAvailableStatus")
        userInfoAvailable.set(userInfoAvailableStatus)
        emitNativeComponentsInitializedEvent()
    }

    @Synchronized
    fun setWeblabSyncCompleteStatus(weblabSyncCompleteStatus: Boolean)
    {
        logger.info("Setting the weblabSyncComplete to $weblabSyncCompleteStatus")
        weblabSyncComplete.set(weblabSyncCompleteStatus)
        emitNativeComponentsInitializedEvent()
    }

    @Synchronized
    fun getNativeComponentsInitializedEventEmittedStatus(): Boolean
    {
        return nativeComponentsInitializedEventEmitted.get()
    }
    @Synchronized
    fun resetNativeComponentsInitializedEventEmittedStatus()
    {
        logger.info("Resetting the nativeComponentsInitializedEventEmitted")
        // Once cleared, the event is sent again on the next emit attempt as long as both
        // conditions still hold.
        nativeComponentsInitializedEventEmitted.set(false)
    }
}
