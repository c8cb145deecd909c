/*
 * Drives sign-in for the login screen: when the identity manager has no directedId, it builds a
 * Bundle of sign-in page UI and request options and hands it, with a SignInCallback, to the
 * LoginView, which opens the sign-in page. Each callback outcome records an OE counter and a
 * Login-page engagement metric, then calls the matching LoginView method. On success the weblab
 * client gets the new account's id, weblab sync is marked complete in StartUpStore, and
 * callGetAppContextQuery fetches application context on the IO dispatcher before notifying the
 * push notification manager. emitStartUpEventIfAuthenticated separately flags user info as
 * available in StartUpStore for an already signed-in user.
 */
package com.amazon.imdb.tv.mobile.app.rn.presenter

import com.amazon.imdb.tv.logging.piiAwareLogger
import android.content.pm.ActivityInfo
import android.os.Bundle
import com.amazon.artnative.metrics.TimerMetric
import com.amazon.identity.auth.device.api.MAPAccountManager
import com.amazon.imdb.tv.identity.IdentityManager
import com.amazon.imdb.tv.identity.callback.SignInCallback
import com.amazon.imdb.tv.metrics.impl.ARTNativeMetricsManager
import com.amazon.imdb.tv.mobile.app.appcontext.GetApplicationContextDataFetcher
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger
import com.amazon.imdb.tv.mobile.app.metrics.nexus.NexusMetricData
import com.amazon.imdb.tv.mobile.app.notification.PushNotificationManager
import com.amazon.imdb.tv.mobile.app.rn.startup.StartUpMetrics
import com.amazon.imdb.tv.mobile.app.rn.startup.StartUpStore
import com.amazon.imdb.tv.mobile.app.rn.view.LoginView
import com.amazon.imdb.tv.mobile.app.translation.IMDbTVStrings
import com.amazon.imdb.tv.mobile.app.translation.TranslationManager
import com.amazon.imdb.tv.mobile.app.util.MarketplaceUtil
import com.amazon.imdb.tv.network.NetworkManager
import com.amazon.imdb.tv.weblab.WeblabManager
import com.amazon.imdb.tv.weblab.exceptions.WeblabClientUnavailableException
import com.google.gson.Gson
import cylavio.Action
import java.util.Locale
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * loginView is a var, and the callback reads the property when an outcome arrives, so a view
 * assigned after navigateToLoginPage still receives the sign-in result.
 */
class LoginPresenterImpl(
    var loginView: LoginView,
    protected val identityManager: IdentityManager,
    networkManager: NetworkManager,
    protected val startUpStore: StartUpStore,
    protected val metricsLogger: MetricsLogger,
    protected val weblabManager: WeblabManager,
    protected val coroutineScope: CoroutineScope,
    artNativeMetricsManager: ARTNativeMetricsManager,
    protected val translationManager: TranslationManager,
    protected val pushNotificationManager: PushNotificationManager
) : LoginPresenter {
    /**
     * Built once per presenter; networkManager and artNativeMetricsManager are plain constructor
     * parameters used only here, so the presenter keeps no reference of its own to them.
     */
    private val getApplicationContextDataFetcher: GetApplicationContextDataFetcher =
        GetApplicationContextDataFetcher(
            networkManager, identityManager, weblabManager, metricsLogger, artNativeMetricsManager
        )
    /**
     * Every coroutine this class launches runs on IO instead of the scope's own dispatcher.
     */
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
    private val logger by piiAwareLogger()
    /**
     * One Gson instance is reused to serialize every engagement metric payload.
     */
    private val gson = Gson()

    /**
     * Method that authenticates the user if they're not already authenticated.
     *
     * @param timerMetric: TimerMetric handle that needs to be stopped on login page
     * @param allowRotation: Value used to potentially set the orientation of the login page
     */
    override fun authenticateUser(timerMetric: TimerMetric?, allowRotation: Boolean) {
        // A non-null directedId skips everything: no callback, no navigation, timerMetric is left
        // running and loginPageLaunched is not set.
        if (identityManager.directedId == null) {
            logger.debug("Login not available, prompting user to login")
            // Bundle does not check keys, so a misspelled key still compiles and is simply not
            // found by whatever reads it.
            val parameters = Bundle().apply {
                putInt(
                    "splashscreen_resource",
                    android.R.color.background_dark
                )
                putSerializable(
                    "progressbar_state",
                    MAPAccountManager.AuthPortalActivityUIOptions.ProgressBarState.SPINNER_MEDIUM
                )
                putSerializable(
                    "progressbar_position",
                    MAPAccountManager.AuthPortalActivityUIOptions.ScreenPosition.CENTER_CENTER
                )
                // Portrait is forced only when rotation is disallowed; with allowRotation true no
                // orientation key is written, leaving the page's default behaviour.
                if (!allowRotation) {
                    putInt(
                        "AuthPortalActivityUIOptions.requestedOrientation",
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    )
                }
                // The domain and the association handle below both come from
                // getMarketplaceByCountry(Locale.getDefault()), evaluated separately, so they
                // match only while the default locale stays the same during this build.
                putString(
                    "com.amazon.identity.ap.domain",
                    MarketplaceUtil.getMarketplaceByCountry(Locale.getDefault()).domain
                )
                // An empty Bundle is supplied for this key instead of leaving it out.
                putBundle("marketplace_bundle", Bundle())
                putBundle(
                    "com.amazon.identity.ap.request.parameters",
                    Bundle().apply {
                        // Locale.toString yields the underscore form, so a US English default
                        // gives "en_US", not the BCP 47 tag "en-US".
                        putString(
                            "language",
                            Locale.getDefault().toString()
                        )
                        putString("pageId", "amzn_imdb_tv_mobile")
                        putString(
                            "openid.assoc_handle",
                            MarketplaceUtil.getAssociationHandleValue(
                                MarketplaceUtil.getMarketplaceByCountry(Locale.getDefault())
                            ).associationHandleValue
                        )
                    }
                )
            }

            // Every callback method follows the same order: log, OE counter, engagement metric,
            // then the view call, so metrics are recorded even if the view call throws.
            val signInCallback: SignInCallback = object : SignInCallback {
                override fun onSuccess(customerId: String) {
                    logger.info("SignInCallback#onSuccess")
                    metricsLogger.recordOECounterMetric("SignInSuccess")
                    recordNexusMetric(
                        "sign_in_success"
                    )
                    // The finally block marks weblab sync complete even when the weblab client is
                    // unavailable; any other exception type still runs finally but then
                    // propagates, skipping onLoginSuccess and the context query.
                    try {
                        weblabManager.updateCustomerId(identityManager.directedId)
                    } catch (exception: WeblabClientUnavailableException) {
                        logger.error("Unable to update the weblab client", exception)
                    } finally {
                        logger.info("Marking weblab sync as complete")
                        startUpStore.setWeblabSyncCompleteStatus(true)
                    }
                    // The view is told about success first; the context query that follows only
                    // launches a coroutine and returns at once, so it never delays the view.
                    loginView.onLoginSuccess()
                    // retrieve context params
                    callGetAppContextQuery()
                }

                override fun onUserCancelled() {
                    logger.error("SignInCallback#onUserCancelled")
                    metricsLogger.recordOECounterMetric("SignInFailed_UserCancelled")
                    recordNexusMetric(
                        "sign_in_cancelled"
                    )
                    // Cancellation is reported separately from failures, so the view shows no
                    // error dialog for it.
                    loginView.onLoginCanceled()
                }

                override fun onAccountAlreadyExists() {
                    logger.error("SignInCallback#onAccountAlreadyExists")
                    metricsLogger.recordOECounterMetric("SignInFailed_AccountExists")
                    recordNexusMetric(
                        "sign_in_failed" + "_AccountAlreadyExists"
                    )
                    // This and the other non-network failures share the generic MAP_ERROR strings;
                    // changing those strings changes every one of these dialogs.
                    loginView.onLoginFailure(
                        translationManager.getString(IMDbTVStrings.MAP_ERROR_TITLE),
                        translationManager.getString(IMDbTVStrings.MAP_ERROR_MSG),
                        translationManager.getString(IMDbTVStrings.MAP_ERROR_BUTTON)
                    )
                }

                override fun onAuthenticationFailure() {
                    logger.error("SignInCallback#onAuthenticationFailure")
                    metricsLogger.recordOECounterMetric("SignInFailed_AuthenticationFailed")
                    recordNexusMetric(
                        "sign_in_failed" + "_AuthenticationFailure"
                    )
                    loginView.onLoginFailure(
                        translationManager.getString(IMDbTVStrings.MAP_ERROR_TITLE),
                        translationManager.getString(IMDbTVStrings.MAP_ERROR_MSG),
                        translationManager.getString(IMDbTVStrings.MAP_ERROR_BUTTON)
                    )
                }

                override fun onDeviceRegistrationError() {
                    logger.error("SignInCallback#onDeviceRegistrationError")
                    metricsLogger.recordOECounterMetric("SignInFailed_DeviceRegistrationError")
                    recordNexusMetric(
                        "sign_in_failed" + "_DeviceRegistrationError"
                    )
                    loginView.onLoginFailure(
                        translationManager.getString(IMDbTVStrings.MAP_ERROR_TITLE),
                        translationManager.getString(IMDbTVStrings.MAP_ERROR_MSG),
                        translationManager.getString(IMDbTVStrings.MAP_ERROR_BUTTON)
                    )
                }

                override fun onFailedRegistration() {
                    logger.error("SignInCallback#onFailedRegistration")
                    metricsLogger.recordOECounterMetric("SignInFailed_FailedRegistration")
                    recordNexusMetric(
                        "sign_in_failed" + "_FailedRegistration"
                    )
                    loginView.onLoginFailure(
                        translationManager.getString(IMDbTVStrings.MAP_ERROR_TITLE),
                        translationManager.getString(IMDbTVStrings.MAP_ERROR_MSG),
                        translationManager.getString(IMDbTVStrings.MAP_ERROR_BUTTON)
                    )
                }

                override fun onNetworkFailure(error: String?) {
                    logger.error("SignInCallback#onNetworkFailure")
                    metricsLogger.recordOECounterMetric("SignInFailed_NetworkFailure")
                    recordNexusMetric(
                        "sign_in_failed" + "_NetworkFailure"
                    )
                    // Network failure is the only outcome with its own title, message and button
                    // strings.
                    loginView.onLoginFailure(
                        translationManager.getString(IMDbTVStrings.MAP_NETWORK_ERROR_TITLE),
                        translationManager.getString(IMDbTVStrings.MAP_NETWORK_ERROR_MSG),
                        translationManager.getString(IMDbTVStrings.MAP_NETWORK_ERROR_BUTTON)
                    )
                }

                override fun onSslError(errorCode: Int, error: String?) {
                    logger.error("SignInCallback#onSslError")
                    metricsLogger.recordOECounterMetric("SignInFailed_SslError")
                    recordNexusMetric(
                        "sign_in_failed" + "_SslError"
                    )
                    loginView.onLoginFailure(
                        translationManager.getString(IMDbTVStrings.MAP_ERROR_TITLE),
                        translationManager.getString(IMDbTVStrings.MAP_ERROR_MSG),
                        translationManager.getString(IMDbTVStrings.MAP_ERROR_BUTTON)
                    )
                }

                override fun onUncategorizedError(error: String?) {
                    logger.error("SignInCallback#onUncategorizedError")
                    metricsLogger.recordOECounterMetric("SignInFailed_UncategorizedError")
                    recordNexusMetric(
                        "sign_in_failed" + "_UncategorizedError"
                    )
                    loginView.onLoginFailure(
                        translationManager.getString(IMDbTVStrings.MAP_ERROR_TITLE),
                        translationManager.getString(IMDbTVStrings.MAP_ERROR_MSG),
                        translationManager.getString(IMDbTVStrings.MAP_ERROR_BUTTON)
                    )
                }
            }

            // Recorded before the timer stop and navigation, so every attempt to open the sign-in
            // page is counted whatever happens next.
            recordNexusMetric(
                "sign_in_initiated"
            )

            // After sign in has been initiated, stop the login page timer metric if non-null
            timerMetric?.let {
                logger.debug("LoginPage: Login page has been initiated")
                metricsLogger.stopAndRecordOETimerMetric(it)
            }

            // Flag the login page startup metric to be set
            StartUpMetrics.loginPageLaunched.set(true)

            // Navigation comes last, after the metrics and the startup flag, so those are already
            // set when the sign-in page opens.
            loginView.navigateToLoginPage(parameters, signInCallback)
        }
    }

    /**
     * Called from the success callback and available to other callers through LoginPresenter; a
     * null directedId makes it a no-op.
     */
    override fun callGetAppContextQuery() {
        // perform GetAppContext Business call only if signed in.
        if (identityManager.directedId != null) {
            // The fetch runs inside this coroutine, and the push notification step is reached only
            // after the fetch call returns.
            coroutineScope.launch(dispatcher) {
                getApplicationContextDataFetcher.launchGetApplicationContextAtStartUp()

                // directedId is checked again because the user may have signed out while the fetch
                // was running.
                if (identityManager.directedId != null) {
                    // Launched on coroutineScope and not as a child of the enclosing coroutine, so
                    // it is a sibling job tied to the scope's lifetime, and the outer coroutine
                    // does not wait for it.
                    coroutineScope.launch(dispatcher) {
                        pushNotificationManager.onAppContextAvailable()
                    }
                }
            }
        }
    }

    /**
     * Only ever sets the status to true; once the native-components-initialized event has been
     * emitted, or while no user is signed in, it does nothing.
     */
    override fun emitStartUpEventIfAuthenticated() {
        // Update the start up status to indicate whether the user has been authenticated
        if (!startUpStore.getNativeComponentsInitializedEventEmittedStatus() &&
            identityManager.directedId != null
        ) {
            startUpStore.setUserInfoAvailableStatus(true)
        }
    }

    /**
     * Wraps the action name in a NexusMetricData with fixed page type "Login" and the literal
     * subtype "empty", then logs its JSON; for example onSslError passes "sign_in_failed" +
     * "_SslError", which becomes the action type "sign_in_failed_SslError".
     */
    private fun recordNexusMetric(action: String) {
        val nexusInteractiveMetricData = NexusMetricData(
            pageType = "Login",
            pageSubType = "empty",
            Action = Action.newBuilder().setType(action).build()
        )
        metricsLogger.recordEngagmentMetric(gson.toJson(nexusInteractiveMetricData))
    }

    companion object
}
