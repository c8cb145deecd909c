/*
 * Exposes the app's identity data and sign-out to React Native JavaScript through promise-based
 * methods. Most getters run on `executorService`, a single thread, so their identity lookups run
 * one at a time in call order and off the calling thread. Each getter either resolves the promise
 * with a value or rejects it with an exception. `logout` instead relies on `IdentityManager`'s
 * sign-out callback. On success it resets the shared `StartUpStore` flags and the weblab customer,
 * switches identity mode and reroutes the current screen.
 */
package com.amazon.imdb.tv.mobile.app.rn.nativemodules

import com.amazon.imdb.tv.logging.piiAwareLogger
import android.webkit.CookieManager
import com.amazon.imdb.tv.identity.IdentityManager
import com.amazon.imdb.tv.identity.IdentityMode
import com.amazon.imdb.tv.identity.callback.SignOutCallback
import com.amazon.imdb.tv.identity.exceptions.AccessTokenUnavailableException
import com.amazon.imdb.tv.identity.exceptions.CookiesUnavailableException
import com.amazon.imdb.tv.identity.exceptions.SessionIdUnavailableException
import com.amazon.imdb.tv.identity.exceptions.UsernameUnavailableException
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger
import com.amazon.imdb.tv.mobile.app.notification.PushNotificationManager
import com.amazon.imdb.tv.mobile.app.rn.ReactNativeActivity
import com.amazon.imdb.tv.mobile.app.rn.exceptions.DSNUnavailableException
import com.amazon.imdb.tv.mobile.app.rn.exceptions.DeviceTypeUnavailableException
import com.amazon.imdb.tv.mobile.app.rn.exceptions.DirectedIdUnavailableException
import com.amazon.imdb.tv.mobile.app.rn.exceptions.SignOutFailedException
import com.amazon.imdb.tv.mobile.app.rn.startup.StartUpMetrics
import com.amazon.imdb.tv.mobile.app.rn.startup.StartUpStore
import com.amazon.imdb.tv.weblab.WeblabManager
import com.amazon.imdb.tv.weblab.exceptions.WeblabClientUnavailableException
import com.bugsnag.android.Bugsnag
import com.bugsnag.android.Severity
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.net.HttpCookie
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.slf4j.Logger

class MAPNativeModule(
    reactApplicationContext: ReactApplicationContext,
    private val identityManager: IdentityManager,
    private val startUpStore: StartUpStore,
    private val metricsLogger: MetricsLogger,
    private val weblabManager: WeblabManager,
    val pushNotificationManager: PushNotificationManager,
    private val executorService: ExecutorService,
    private val applicationScope: CoroutineScope
) : ReactContextBaseJavaModule(reactApplicationContext) {
    /**
     * Secondary constructor that supplies a new single-thread executor, so every queued lookup in
     * this instance is serialized.
     */
    constructor(
        reactApplicationContext: ReactApplicationContext,
        identityManager: IdentityManager,
        startUpStore: StartUpStore,
        metricsLogger: MetricsLogger,
        weblabManager: WeblabManager,
        pushNotificationManager: PushNotificationManager,
        applicationScope: CoroutineScope
    ) : this(
        reactApplicationContext,
        identityManager,
        startUpStore,
        metricsLogger,
        weblabManager,
        pushNotificationManager,
        Executors.newSingleThreadExecutor(),
        applicationScope
    )

    private val logger: Logger by piiAwareLogger()

    /**
     * React Native registers the module under this name, and JavaScript looks it up by the same
     * string.
     */
    override fun getName(): String {
        return "MAPNativeModule"
    }

    @ReactMethod
    fun getAccessToken(promise: Promise) {
        // The token lookup runs on the executor, and the promise is settled from that thread once
        // it returns or throws.
        executorService.execute {
            try {
                promise.resolve(identityManager.getAccessToken())
            } catch (ex: AccessTokenUnavailableException) {
                // Only access-token failures are reported to Bugsnag, tagged with the calling
                // method. The promise is rejected after the report is queued.
                Bugsnag.notify(ex) {
                    it.addMetadata(
                        "Details",
                        "Called",
                        "getAccessToken()"
                    )
                    it.severity = Severity.ERROR
                    true // indicate that the Bugsnag error report should be sent.
                }
                promise.reject(ex)
            }
        }
    }

    /**
     * Copies the x-main and at-main cookies into the WebView cookie manager.
     * Rejects the promise if either cookie is unavailable.
     *
     * @param promise
     */
    @ReactMethod
    fun getAuthCookies(promise: Promise) {
        executorService.execute {
            try {
                val cookieManager = CookieManager.getInstance()
                // A null cookie list is treated like a missing x-main cookie, so it gets the same
                // exception and message.
                val setCookieStrings =
                    identityManager.getCookies() ?: throw CookiesUnavailableException(
                        "Failed to get x-main cookie"
                    )
                val cookies = arrayListOf<HttpCookie>()
                // One Set-Cookie string can parse into several `HttpCookie` objects, so all of
                // them are collected before searching by name.
                for (s in setCookieStrings) {
                    cookies.addAll(HttpCookie.parse(s))
                }
                // Only the first cookie with each name is used. x-main is written before at-main
                // is checked, so if at-main is missing, x-main is already in the CookieManager
                // even though the promise is rejected.
                cookies.firstOrNull { it.name == X_MAIN_COOKIE_KEY }
                    ?.let {
                        // Only `name=value` is written, under the parsed cookie's domain.
                        // Attributes such as path or expiry from the original string are not
                        // carried over.
                        cookieManager.setCookie(
                            it.domain,
                            "${it.name}=${it.value}"
                        )
                    }
                        ?: throw CookiesUnavailableException("Failed to get x-main cookie")
                cookies.firstOrNull { it.name == AT_MAIN_COOKIE_KEY }
                    ?.let {
                        cookieManager.setCookie(
                            it.domain,
                            "${it.name}=${it.value}"
                        )
                    }
                        ?: throw CookiesUnavailableException("Failed to get at-main cookie")

                // Resolves with null because the result is the side effect on the WebView cookie
                // store, not a value.
                promise.resolve(null)
            } catch (ex: CookiesUnavailableException) {
                promise.reject(ex)
            }
        }
    }

    @ReactMethod
    fun getDeviceId(promise: Promise) {
        executorService.execute {
            logger.info("MAPNativeModule#getDeviceId called")
            // A null DSN object and a null id both lead to the same rejection.
            val id = identityManager.getDSN()?.id
            if (id != null) {
                promise.resolve(id)
            } else {
                promise.reject(DSNUnavailableException("Null DeviceId returned"))
            }
        }
    }

    @ReactMethod
    fun getDeviceTypeId(promise: Promise) {
        executorService.execute {
            logger.info("MAPNativeModule#getDeviceTypeId called")
            val id = identityManager.getDeviceType()?.id
            if (id != null) {
                promise.resolve(id)
            } else {
                promise.reject(DeviceTypeUnavailableException("Null DeviceTypeId returned"))
            }
        }
    }

    @ReactMethod
    fun getDirectedId(promise: Promise) {
        executorService.execute {
            val id = identityManager.getDirectedId()?.id
            if (id != null) {
                promise.resolve(id)
            } else {
                promise.reject(DirectedIdUnavailableException("Null DirectedId returned"))
            }
        }
    }

    @ReactMethod
    fun getSessionId(promise: Promise) {
        executorService.execute {
            try {
                // `getSessionId` returns a non-null object here, so a missing session shows up
                // only as the caught exception.
                promise.resolve(identityManager.getSessionId().id)
            } catch (ex: SessionIdUnavailableException) {
                promise.reject(ex)
            }
        }
    }

    @ReactMethod
    fun getUsername(promise: Promise) {
        executorService.execute {
            try {
                promise.resolve(identityManager.getUsername())
            } catch (ex: UsernameUnavailableException) {
                promise.reject(ex)
            }
        }
    }

    @ReactMethod
    fun logout(promise: Promise) {
        // Unlike the getters, sign-out is not queued on the executor. The promise is settled from
        // whichever thread `IdentityManager` uses to invoke the callback.
        identityManager.logout(object : SignOutCallback {
            override fun onSuccess() {
                // The promise resolves before the local cleanup below runs, so JavaScript can
                // continue while state is still being reset.
                promise.resolve(null)
                // Push-notification sign-out runs as a coroutine in the application scope and is
                // not awaited.
                applicationScope.launch {
                    pushNotificationManager.onSignOut()
                }
                // These three flags are cleared so the startup state no longer reports user info,
                // the native-init event or weblab sync as done.
                startUpStore.setUserInfoAvailableStatus(false)
                startUpStore.resetNativeComponentsInitializedEventEmittedStatus()
                startUpStore.setWeblabSyncCompleteStatus(false)
                try {
                    // A weblab failure is only logged, so the identity-mode switch and navigation
                    // still happen.
                    weblabManager.updateCustomerId(null)
                } catch (exception: WeblabClientUnavailableException) {
                    logger.error("Unable to update the weblab client", exception)
                }
                // The app returns to SSO mode, and the screen is rerouted only when the current
                // activity is a `ReactNativeActivity`.
                identityManager.switchIdentityMode(reactApplicationContext, IdentityMode.SSO)
                (currentActivity as? ReactNativeActivity)?.displayHomescreenOrAuthActivity()
            }

            // Every failure callback logs and rejects with a `SignOutFailedException`. None of
            // them runs the cleanup done on success.
            override fun onNetworkFailure(httpsUrlString: String?) {
                logger.error("SignOutCallback#onNetworkFailure")
                promise.reject(SignOutFailedException("Network Failure: $httpsUrlString"))
            }

            override fun onSslError(errorCode: Int, errorString: String?) {
                logger.error("SignOutCallback#onSslError")
                promise.reject(SignOutFailedException("SSL error: $errorString"))
            }

            override fun onAlreadySignedOut() {
                logger.error("SignOutCallback#onAlreadySignedOut")
                promise.reject(SignOutFailedException("User is already signed out"))
            }

            override fun onSignOutError() {
                logger.error("SignOutCallback#onSignOutError")
                promise.reject(SignOutFailedException("Sign Out error occurred"))
            }

            override fun onUncategorizedError(errorString: String?) {
                logger.error("SignOutCallback#onUncategorizedError")
                promise.reject(SignOutFailedException("UncategorizedError occurred: $errorString"))
            }
        })
    }

    @ReactMethod
    fun recordAppStartMetric() {
        // The metric is recorded only on a cold start where the login page was never shown. If the
        // timer is null, nothing is recorded.
        if (!StartUpMetrics.loginPageLaunched.get() && StartUpMetrics.isColdStart.get()) {
            StartUpMetrics.appStartTimeUserLoggedInColdStart?.let {
                metricsLogger.stopAndRecordOETimerMetric(it)
            }
        }
    }

    /**
     * These names are compared with the names of the parsed `HttpCookie` objects in
     * `getAuthCookies`.
     */
    companion object {
        const val X_MAIN_COOKIE_KEY = "x-main"
        const val AT_MAIN_COOKIE_KEY = "at-main"
    }
}
