/*
 * Checks that StartUpStore emits NativeComponentsInitializedEvent through EventEmitter only once
 * both statuses are set, and only once until it is reset. The context is given an instance first,
 * so emitted events are recorded in emittedEvents and can be counted.
 */
package com.amazon.imdb.tv.mobile.app.rn.startup

import com.amazon.imdb.tv.mobile.app.metrics.testMetricsLogger
import com.amazon.imdb.tv.mobile.app.rn.nativemodules.EventEmitter
import com.amazon.imdb.tv.mobile.app.rn.nativemodules.NativeComponentsInitNativeModule
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartUpStoreTest {
    /** JS hears NativeComponentsInitialized once user info and weblab sync are both in, and again after a reset. */
    @Test
    fun startUpEventWaitsForBothStatuses() {
        val app = RuntimeEnvironment.getApplication()
        val js = ReactApplicationContext(app).apply { initializeWithInstance(emptyList()) }
        val logger = testMetricsLogger(app)
        EventEmitter(js, logger)
        val store = StartUpStore(logger)

        store.setUserInfoAvailableStatus(true)
        // One status on its own emits nothing.
        assertEquals(0, js.emittedEvents.size)
        store.setWeblabSyncCompleteStatus(true)
        // Setting the weblab status a second time does not emit a second event.
        store.setWeblabSyncCompleteStatus(true)
        assertEquals(listOf("NativeComponentsInitializedEvent"), js.emittedEvents.map { it.key })
        val promise = PromiseImpl()
        // The JS-facing module reads the same store, and reports true once the event has gone out.
        NativeComponentsInitNativeModule(js, store, logger).isNativeComponentsInitialized(promise)
        assertEquals(true, promise.value)

        // After the reset, one more status set emits again because both statuses are still true,
        // giving two events in all.
        store.resetNativeComponentsInitializedEventEmittedStatus()
        store.setUserInfoAvailableStatus(true)
        assertEquals(2, js.emittedEvents.size)
    }
}
