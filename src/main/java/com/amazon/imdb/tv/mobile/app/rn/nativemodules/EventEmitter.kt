package com.amazon.imdb.tv.mobile.app.rn.nativemodules

import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * This EventEmitter native module is used to send events from the native side to the JavaScript side.
 * RN apps require an explicit implementation of `RCTDeviceEventEmitter` module in order for it
 * to send the payload to listeners.
 */
class EventEmitter(reactApplicationContext: ReactApplicationContext, metricsLogger: MetricsLogger) :
    ReactContextBaseJavaModule(reactApplicationContext) {
    companion object {
        /**
         * These are static so sendEvent works without a module instance. They hold whatever the
         * most recently constructed module passed in.
         */
        private var reactContext: ReactApplicationContext? = null
        private lateinit var metricsLogger: MetricsLogger
        /**
         * Sends an event to be handled by JavaScript
         * @param eventName - The type of the event
         * @param data - WritableMap object if event has any data associated with it, otherwise [Arguments.createMap()]
         * @return - Whether the event was successfully sent to JS or not
         */
        fun sendEvent(eventName: String, data: WritableMap): Boolean {
            // Returns false instead of throwing when no module has been constructed yet or no JS
            // instance is active.
            if (reactContext == null || reactContext?.hasActiveCatalystInstance() == false) {
                return false
            }
            reactContext!!.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(eventName, data)
            return true
        }
    }

    init {
        reactContext = reactApplicationContext
        Companion.metricsLogger = metricsLogger
    }

    /**
     * JS looks the emitter up under this name, not the class name.
     */
    override fun getName() = "IMDbTVEventEmitter"



}
