/*
 * Lets JavaScript ask whether the native-components-initialized event has already been emitted.
 * The answer is read from the shared `StartUpStore` flag, which `MAPNativeModule.logout` resets.
 */
package com.amazon.imdb.tv.mobile.app.rn.nativemodules

import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger
import com.amazon.imdb.tv.mobile.app.rn.startup.StartUpStore
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class NativeComponentsInitNativeModule(
    reactApplicationContext: ReactApplicationContext,
    private val startUpStore: StartUpStore,
    private val metricsLogger: MetricsLogger
) : ReactContextBaseJavaModule(reactApplicationContext) {

    override fun getName(): String = NativeComponentsInitNativeModule::class.java.simpleName

    @ReactMethod
    fun isNativeComponentsInitialized(promise: Promise) {
        // The status is resolved immediately on the calling thread, and the counter metric is
        // recorded afterwards on every call.
        val isEventEmitted = startUpStore.getNativeComponentsInitializedEventEmittedStatus()
        promise.resolve(isEventEmitted)
        metricsLogger.recordOECounterMetric("isNativeComponentsInitializedCalled")
    }
}
