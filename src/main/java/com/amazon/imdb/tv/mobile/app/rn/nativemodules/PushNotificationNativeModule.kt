/*
 * Connects React Native to the push notification manager for the device notification setting, the
 * weblab treatment, the subscription state and the in-app prompt. Most methods start a coroutine
 * on the injected application scope and resolve the JavaScript promise from inside it, so the
 * bridge call returns before the answer is known. Accepting the prompt records the prompt action
 * and then asks the OS for the notification permission. Declining only records the action.
 */
package com.amazon.imdb.tv.mobile.app.rn.nativemodules

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger
import com.amazon.imdb.tv.mobile.app.notification.PushNotificationManager
import com.amazon.imdb.tv.mobile.app.rn.PlatformReactNativeActivity
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PushNotificationNativeModule(
    reactContext: ReactApplicationContext,
    private val applicationScope: CoroutineScope,
    internal val pushNotificationManager: PushNotificationManager,
    private val metricsLogger: MetricsLogger
) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "PushNotificationNativeModule"

    /** Gets the notification settings of the user's device */
    @ReactMethod
    fun isDevicePushNotificationEnabled(promise: Promise) {
        // This runs synchronously and reflects the OS notification switch for the app, not the
        // subscription state.
        val isNotificationsEnabled = NotificationManagerCompat.from(reactApplicationContext).areNotificationsEnabled()
        promise.resolve(isNotificationsEnabled)
    }

    /** Checks if a user is in the push messages weblab treatment */
    @ReactMethod
    fun isInPushWeblabTreatment(promise: Promise) {
        applicationScope.launch { promise.resolve(pushNotificationManager.isInPushWeblabTreatment()) }
    }

    /** Checks if a user's GSS push subscription is active */
    @ReactMethod
    fun isPushSubscriptionActive(promise: Promise) {
        applicationScope.launch {
            // If the data store has no value for the key, false is returned, so an unknown
            // subscription reads as inactive.
            val isSubscriptionActive =
                pushNotificationManager.pushNotificationDataStore.get(
                    PushNotificationManager.GSS_SUBSCRIPTION_ACTIVE_KEY,
                    false
                )
            promise.resolve(isSubscriptionActive)
        }
    }

    /** Called when user accepts the RN Prompt */
    @ReactMethod
    fun onRNPromptAccept() {
        applicationScope.launch {
            pushNotificationManager.onRNPromptAction()
            // Both calls run in order inside one coroutine, so the prompt action is recorded
            // before the permission request.
            requestPermissions()
        }
    }

    /** Called when user denies the RN Prompt */
    @ReactMethod
    fun onRNPromptDecline() {
        applicationScope.launch {
            pushNotificationManager.onRNPromptAction()
        }
    }

    /** Checks if we should display the RN prompt */
    @ReactMethod
    fun shouldDisplayRNPrompt(promise: Promise) {
        applicationScope.launch {
            val shouldDisplayPrompt = pushNotificationManager.getShouldDisplayRNPrompt()
            promise.resolve(shouldDisplayPrompt)
        }
    }

    /** Sets the user's GSS push subscription */
    @ReactMethod
    fun togglePushSubscription(subscribed: Boolean, promise: Promise) {
        applicationScope.launch {
            // The promise resolves with the value setPushSubscription returns, not the requested
            // subscribed flag.
            val subscriptionActive = pushNotificationManager.setPushSubscription(subscribed)
            promise.resolve(subscriptionActive)
        }
    }

    private fun requestPermissions() {
        // With no current activity, no request is made, yet the metric below is still recorded.
        currentActivity?.let {
            // This checks the currentActivity property again rather than it, and only a
            // PlatformReactNativeActivity gets the permission request.
            if (currentActivity is PlatformReactNativeActivity) {
                ActivityCompat.requestPermissions(
                    it,
                    arrayOf("android.permission.POST_NOTIFICATIONS"),
                    3
                )
            }
        }
        // The counter is recorded whether or not the permission request was actually made.
        metricsLogger.recordOECounterMetric("PushOSPermissionPromptShown")
    }
}
