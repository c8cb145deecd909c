/*
 * Moves the app between an anonymous guest account and a real signed-in account. It does this by
 * switching the identity mode between ISOLATION and SSO and recording progress in a private shared
 * preferences file. registerAnonymousAccount switches to ISOLATION and asks IdentityManager to
 * create the guest account. convertAnonymousAccountToRealAccount switches to SSO and opens the
 * login page to add a real account. Both wrap their outcomes in GuestSignInCallback, and each
 * failure path switches back to the other mode and reports through GuestAuthCallback. A boolean
 * conversion-started flag is set before a conversion and cleared on success, so
 * resetIdentityModeOnStartup can return to ISOLATION after a conversion left unfinished in SSO
 * mode.
 */
package com.amazon.imdb.tv.mobile.app.authentication.guest

import com.amazon.imdb.tv.logging.piiAwareLogger

import android.content.Context
import android.os.Bundle

import com.amazon.artnative.metrics.TimerMetric
import com.amazon.identity.auth.device.api.MultipleAccountManager
import com.amazon.imdb.tv.identity.IdentityManager
import com.amazon.imdb.tv.identity.IdentityMode
import com.amazon.imdb.tv.identity.callback.SignInCallback
import com.amazon.imdb.tv.mobile.app.accountSwitch.AccountSwitchFragment
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger
import com.amazon.imdb.tv.mobile.app.metrics.nexus.NexusMetricData
import com.amazon.imdb.tv.mobile.app.rn.startup.StartUpStore
import com.amazon.imdb.tv.mobile.app.rn.view.LoginView
import com.amazon.imdb.tv.mobile.app.translation.IMDbTVStrings
import com.amazon.imdb.tv.weblab.WeblabManager
import com.amazon.imdb.tv.weblab.exceptions.WeblabClientUnavailableException
import com.google.gson.Gson

import cylavio.Action

/**
 * The only mutable state is the latency timer. Every flag read and write goes through the shared
 * preferences file named by REACT_NATIVE_SHARED_PREFS, opened with MODE_PRIVATE.
 */
class GuestAuthManagerImpl(
    private val identityManager: IdentityManager,
    private val metricsLogger: MetricsLogger,
    private val multipleAccountManager: MultipleAccountManager,
    private val weblabManager: WeblabManager,
    private val startUpStore: StartUpStore
) : GuestAuthManager {

    /**
     * Set just before each anonymous registration request and overwritten by the next one. Only
     * the registration success path stops and records it, and its null check lets that path run
     * even if no timer was started.
     */
    private var registerAnonAccountLatencyTimer: TimerMetric? = null
    private val logger by piiAwareLogger()
    private val gson: Gson = Gson()

    /**
     * Runs the guest-to-real conversion: set the conversion flag, switch to SSO, then give the
     * login page a callback whose lambdas later report the outcome. Any exception thrown before
     * navigation is caught and reported as a failure with reason UNKNOWN, including a
     * ClassCastException when loginView is not an AccountSwitchFragment.
     */
    override fun convertAnonymousAccountToRealAccount(
        context: Context,
        loginView: LoginView,
        regOptions: Bundle,
        callback: GuestAuthCallback
    ) {
        try {
            val localSharedPrefs = context.getSharedPreferences(
                REACT_NATIVE_SHARED_PREFS,
                Context.MODE_PRIVATE
            )
            // The flag is written before the switch to SSO. If the process stops mid-conversion,
            // resetIdentityModeOnStartup then finds the flag true together with SSO mode and
            // restores ISOLATION. apply() makes the value visible in memory at once while the disk
            // write happens asynchronously.
            localSharedPrefs.edit()
                .putBoolean(REACT_NATIVE_START_GUEST_CONVERSION_FLAG, true)
                .apply()

            recordNexusMetric("sign_in_initiated", null, null)
            metricsLogger.recordOECounterMetric(METRICS_ACTION_GUEST_TRANSITION_START)
            // A failed switch goes to the general branch of the failure helper, which keeps the
            // conversion flag set and switches back to ISOLATION.
            if (!identityManager.switchIdentityMode(context, IdentityMode.SSO)) {
                // If we failed to switch to SSO mode, then we can't continue
                convertAnonymousAccountToRealAccountFailure(
                    context,
                    callback,
                    failureReason = "Failed to switch to SSO",
                    loginView = loginView
                )
                return
            }

            // Maps the new customer to this app's package, then sets the string flags to the
            // signed-in state. The boolean conversion flag is cleared only after that and after
            // the metrics, just before calling back, so it stays set until every other step has
            // run. The guest flags are stored as the strings "1" and "0", not as booleans.
            val onSignInSuccess = { customerId: String ->
                logger.info("convertAnonymousAccountToRealAccount success")
                multipleAccountManager.setAccountMappings(
                    customerId,
                    MultipleAccountManager.PackageMappingType(
                        context.packageName
                    )
                )
                // clear the "isGuest" and "isGuestTransitioning" flags and set the "shouldSyncGuestData" flag
                localSharedPrefs.edit().apply {
                    putString(REACT_NATIVE_SHOULD_SYNC_GUEST_DATA_FLAG, "1")
                    putString(REACT_NATIVE_IS_GUEST_FLAG, "0")
                    putString(REACT_NATIVE_IS_GUEST_TRANSITIONING_FLAG, "0")
                    apply()
                }
                metricsLogger.recordOECounterMetric(METRICS_ACTION_GUEST_TRANSITION_SUCCESS)
                recordNexusMetric("sign_in_success", "GuestTransition", null)
                localSharedPrefs.edit()
                    .putBoolean(REACT_NATIVE_START_GUEST_CONVERSION_FLAG, false)
                    .apply()
                callback.success(customerId)
            }
            // Forwards every non-success outcome, with its reason string, to the failure helper.
            // There a reason of AccountAlreadyExists is treated as a completed transition rather
            // than an error.
            val onSignInFailure = { errMsgToDisplay: IMDbTVStrings, failureReason: String, isCancelled: Boolean ->
                convertAnonymousAccountToRealAccountFailure(
                    context,
                    callback,
                    failureCause = null,
                    errMsgToDisplay = errMsgToDisplay,
                    failureReason = failureReason,
                    isCancelled = isCancelled,
                    loginView = loginView
                )
            }

            val signInCallback = GuestSignInCallback(onSignInSuccess, onSignInFailure)
            // Sets the AddAsSecondary option in the caller's bundle, which is modified in place
            // and passed on to the login page.
            regOptions.putBoolean(OPTION_ADD_AS_SECONDARY, true)
            // isGuestTransitioning becomes "1" only here, just before navigation. Both the success
            // lambda and both branches of the failure helper set it back to "0".
            localSharedPrefs.edit().putString(
                REACT_NATIVE_IS_GUEST_TRANSITIONING_FLAG,
                "1"
            )
                .apply()
            (loginView as AccountSwitchFragment).navigateToLoginPage(regOptions, signInCallback)
        } catch (e: Exception) {
            convertAnonymousAccountToRealAccountFailure(
                context,
                callback,
                failureCause = e,
                loginView = loginView
            )
        }
    }

    /**
     * Creates the anonymous guest account in ISOLATION mode. A failed switch, a failed request or
     * any exception goes to registerAnonymousAccountFailure, which switches to SSO instead.
     */
    override fun registerAnonymousAccount(context: Context, callback: GuestAuthCallback) {
        try {
            if (!identityManager.switchIdentityMode(context, IdentityMode.ISOLATION)) {
                registerAnonymousAccountFailure(
                    context,
                    callback,
                    failureReason = "Failed to switch to ISOLATION"
                )
                return
            }

            val options = Bundle()

            // register the anonymous account with the US country of residence
            options.putString(
                "account_cor",
                "US"
            )

            // deregister all other accounts and register this one as primary
            options.putBoolean(OPTION_DEREGISTERALL_REGISTER_THIS_AS_PRIMARY, true)

            // On success this stops the latency timer, marks the user as a guest, and passes the
            // new identity to the weblab client before calling back.
            val onSignInSuccess = { customerId: String ->
                logger.info("registerAnonymousAccount success")
                registerAnonAccountLatencyTimer?.let {
                    metricsLogger.stopAndRecordOETimerMetric(it)
                }

                // setting the "isGuest" flag to "1" in localSharedPref
                context.getSharedPreferences(REACT_NATIVE_SHARED_PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString(REACT_NATIVE_IS_GUEST_FLAG, "1")
                    .apply()
                
                metricsLogger.recordOECounterMetric(METRICS_ACTION_GUEST_SIGN_IN_SUCCESS)
                recordNexusMetric("sign_in_success", "Interstitial:GuestSignin", "InterstitialSignInPage")

                try {
                    // The finally block marks weblab sync complete whether or not the update
                    // succeeded. An exception other than WeblabClientUnavailableException still
                    // propagates after that marking, and callback.success is then not reached.
                    weblabManager.updateCustomerId(identityManager.directedId)
                } catch (e: WeblabClientUnavailableException) {
                    logger.error("Unable to update the weblab client", e)
                } finally {
                    logger.info("Marking weblab sync as complete")
                    startUpStore.setWeblabSyncCompleteStatus(true)
                }
                callback.success(customerId)
            }

            // The cancelled flag from the sign-in callback is ignored, so registration failures
            // always reach the caller as not cancelled.
            val onSignInFailed = { errMsgToDisplay: IMDbTVStrings, failureReason: String, _: Boolean ->
                registerAnonymousAccountFailure(
                    context,
                    callback,
                    failureCause = null,
                    errMsgToDisplay,
                    failureReason
                )
            }

            val signInCallback = GuestSignInCallback(onSignInSuccess, onSignInFailed)
            // Keeping track of the latency of the registerAnonymousAccount call
            registerAnonAccountLatencyTimer =
                metricsLogger.getAndStartOETimerMetric(METRICS_TIMER_GUEST_SIGNIN_START)
            // The timer starts before the request is issued, so the recorded time spans from here
            // to the success lambda.
            identityManager.registerAnonymousAccount(options, signInCallback)
        } catch (e: Exception) {
            registerAnonymousAccountFailure(context, callback, failureCause = e)
        }
    }

    /**
     * Returns true only when the conversion flag is set and the current mode is SSO, meaning a
     * conversion began and neither its success nor its failure path cleared the flag. The flag is
     * cleared even when the switch to ISOLATION fails, so each unfinished conversion gets one
     * reset attempt. False means nothing was changed.
     */
    override fun resetIdentityModeOnStartup(context: Context): Boolean {
        val sharedPrefs = context.getSharedPreferences(
            REACT_NATIVE_SHARED_PREFS,
            Context.MODE_PRIVATE
        )
        if (sharedPrefs.getBoolean(
                REACT_NATIVE_START_GUEST_CONVERSION_FLAG,
                false
            ) && identityManager.getCurrentIdentityMode(context) == IdentityMode.SSO
        ) {
            // A guest conversion was left unfinished, so reset to ISOLATION mode
            if (!identityManager.switchIdentityMode(context, IdentityMode.ISOLATION)) {
                logger.error("Failed to switch to ISOLATION mode")
            }
            sharedPrefs
                .edit()
                .putBoolean(REACT_NATIVE_START_GUEST_CONVERSION_FLAG, false)
                .apply()
            return true
        }
        return false
    }

    /**
     * Logs the reason and switches to SSO, trying once more if the first switch fails. It then
     * records metrics and reports a non-cancelled failure. The counter name is the prefix plus the
     * reason: an exception gives GuestSigninFailed_register_anon_account_UNKNOWN, and a network
     * error gives GuestSigninFailed_register_anon_account_NetworkFailure.
     */
    private fun registerAnonymousAccountFailure(
        context: Context,
        callback: GuestAuthCallback,
        failureCause: Exception? = null,
        errMsgToDisplay: IMDbTVStrings = IMDbTVStrings.MAP_ERROR_MSG,
        failureReason: String = "UNKNOWN"
    ) {
        val errorMsg = "Failed to create anonymous account. Switching into SSO mode. Reason: $failureReason"
        if (failureCause != null) {
            logger.error(errorMsg, failureCause)
        } else {
            logger.error(errorMsg)
        }
        if (!identityManager.switchIdentityMode(context, IdentityMode.SSO)) {
            logger.error("Failed to switch back to SSO. Retrying...")
            identityManager.switchIdentityMode(context, IdentityMode.SSO)
        }
        metricsLogger.recordOECounterMetric("$METRICS_ACTION_GUEST_SIGN_IN_STARTED_FAILED$failureReason")
        recordNexusMetric("sign_in_failed", "Interstitial:GuestSignin", "InterstitialSignInPage")
        callback.failure(errMsgToDisplay, false)
    }

    /**
     * Handles real failures and the AccountAlreadyExists outcome, which ends as a success.
     * isCancelled changes only the Nexus action type, to sign_in_cancelled, and is passed through
     * to callback.failure.
     */
    private fun convertAnonymousAccountToRealAccountFailure(
        context: Context,
        callback: GuestAuthCallback,
        failureCause: Exception? = null,
        errMsgToDisplay: IMDbTVStrings = IMDbTVStrings.MAP_ERROR_MSG,
        failureReason: String = "UNKNOWN",
        isCancelled: Boolean = false,
        loginView: LoginView
    ) {
        // When the account already exists, the app stays in SSO and repeats the conversion's
        // success steps: clear the conversion flag, map the account to this package, set the
        // string flags, record success and notify both loginView and callback. The start-up
        // store's user-info status is set to false, weblab sync is marked complete, and the
        // native-components-emitted status is reset. The customer id is read from
        // identityManager.directedId rather than from a sign-in result.
        if (failureReason == "AccountAlreadyExists") { // an existing account completes the transition in SSO mode
            identityManager.switchIdentityMode(context, IdentityMode.SSO)
            startUpStore.setUserInfoAvailableStatus(false)
            startUpStore.setWeblabSyncCompleteStatus(true)
            startUpStore.resetNativeComponentsInitializedEventEmittedStatus()

            context.getSharedPreferences(REACT_NATIVE_SHARED_PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(REACT_NATIVE_START_GUEST_CONVERSION_FLAG, false)
                .apply()
            // set react-native localSharedPrefs prefs "shouldSyncGuestData" to 1, "isGuest" to 0, "isGuestTransitioning" to 0
            val localSharedPrefs = context.getSharedPreferences(
                REACT_NATIVE_SHARED_PREFS,
                Context.MODE_PRIVATE
            )
            logger.info("convertAnonymousAccountToRealAccount success")
            multipleAccountManager.setAccountMappings(
                identityManager.directedId?.id ?: "",
                MultipleAccountManager.PackageMappingType(
                    context.packageName
                )
            )
            localSharedPrefs.edit().apply {
                putString(REACT_NATIVE_SHOULD_SYNC_GUEST_DATA_FLAG, "1")
                putString(REACT_NATIVE_IS_GUEST_FLAG, "0")
                putString(REACT_NATIVE_IS_GUEST_TRANSITIONING_FLAG, "0")
                apply()
            }

            metricsLogger.recordOECounterMetric(METRICS_ACTION_GUEST_TRANSITION_SUCCESS)
            recordNexusMetric("sign_in_success", "GuestTransition", null)
            loginView.onLoginSuccess()
            callback.success(identityManager.directedId?.id ?: "")
        } else {
            val errorMsg =
                "Failed to convert anonymous account to full account. Switching into ISOLATION mode. Reason: $failureReason"
            if (failureCause != null) {
                logger.error(errorMsg, failureCause)
            } else {
                logger.error(errorMsg)
            }

            // The conversion flag is set true again here. If both switches to ISOLATION below
            // fail, this flag together with SSO mode makes resetIdentityModeOnStartup attempt the
            // switch on the next start.
            context.getSharedPreferences(REACT_NATIVE_SHARED_PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(REACT_NATIVE_START_GUEST_CONVERSION_FLAG, true)
                .apply()
            // set react-native localSharedPrefs prefs to clear "isGuestTransitioning"
            val localSharedPrefs = context.getSharedPreferences(
                REACT_NATIVE_SHARED_PREFS, Context.MODE_PRIVATE
            )
            localSharedPrefs.edit().putString(REACT_NATIVE_IS_GUEST_TRANSITIONING_FLAG, "0")
                .apply()
            if (!identityManager.switchIdentityMode(context, IdentityMode.ISOLATION)) {
                logger.error("Failed to switch back to ISOLATION. Retrying...")
                identityManager.switchIdentityMode(context, IdentityMode.ISOLATION)
            }
            // For example, a cancelled login records
            // GuestTransitionFailed_convert_anon_account_UserCancelled and the Nexus action
            // sign_in_cancelled.
            metricsLogger.recordOECounterMetric("$METRICS_ACTION_GUEST_TRANSITION_STARTED_FAILED$failureReason")
            recordNexusMetric(if (isCancelled) "sign_in_cancelled" else  "sign_in_failed", "GuestTransition", null)
            callback.failure(errMsgToDisplay, isCancelled)
        }
    }

    /**
     * Adapts SignInCallback to two lambdas: onSuccess goes to success, and every other event calls
     * failure with a fixed reason string. Detail arguments such as detailedMessage and the SSL
     * error code are dropped. Only a network failure selects MAP_NETWORK_ERROR_MSG for display.
     */
    private class GuestSignInCallback(
        private val success: (customerId: String) -> Unit,
        private val failure: (errMsgToDisplay: IMDbTVStrings, failureReason: String, isCancelled: Boolean) -> Unit
    ) : SignInCallback {
        override fun onSuccess(customerId: String) {
            success(customerId)
        }

        override fun onAccountAlreadyExists() {
            failure(IMDbTVStrings.MAP_ERROR_MSG, "AccountAlreadyExists", false)
        }

        override fun onUserCancelled() {
            // the only failure reported as cancelled
            failure(IMDbTVStrings.MAP_ERROR_MSG,"UserCancelled", true)
        }

        override fun onNetworkFailure(detailedMessage: String?) {
            failure(IMDbTVStrings.MAP_NETWORK_ERROR_MSG, "NetworkFailure", false)
        }

        override fun onAuthenticationFailure() {
            failure(IMDbTVStrings.MAP_ERROR_MSG, "AuthenticationFailure", false)
        }

        override fun onDeviceRegistrationError() {
            failure(IMDbTVStrings.MAP_ERROR_MSG, "DeviceRegistrationError", false)
        }

        override fun onFailedRegistration() {
            failure(IMDbTVStrings.MAP_ERROR_MSG, "FailedRegistration", false)
        }

        override fun onSslError(err: Int, details: String?) {
            failure(IMDbTVStrings.MAP_ERROR_MSG, "SslError", false)
        }

        override fun onUncategorizedError(detailedMessage: String?) {
            failure(IMDbTVStrings.MAP_ERROR_MSG, "UncategorizedError", false)
        }
    }

    /**
     * Builds an Action from the type and the optional name, wraps it with page type Login and the
     * optional sub-type, and sends it to recordEngagmentMetric as a JSON string. For
     * sign_in_initiated, both the name and the sub-type are null, and Gson's default settings omit
     * null fields from the JSON.
     */
    private fun recordNexusMetric(actionType: String, name: String?, pageType: String?) {
        val action = Action.newBuilder()
        .setType(actionType)
        .setName(name)
        .build()
        val nexusMetricData = NexusMetricData(
            pageType = "Login",
            pageSubType = pageType,
            Action = action
        )
        val nexusJsonData = gson.toJson(nexusMetricData)
        metricsLogger.recordEngagmentMetric(nexusJsonData)
    }

    /**
     * Holds preference keys, bundle option names and metric names. The two failure prefixes end in
     * an underscore because a failure reason is appended to them.
     */
    companion object {
        private const val REACT_NATIVE_SHARED_PREFS = "react-native"
        private const val REACT_NATIVE_START_GUEST_CONVERSION_FLAG = "startedGuestConversionToRealAccount"
        private const val REACT_NATIVE_SHOULD_SYNC_GUEST_DATA_FLAG = "shouldSyncGuestData"
        private const val REACT_NATIVE_IS_GUEST_FLAG = "isGuest"
        private const val REACT_NATIVE_IS_GUEST_TRANSITIONING_FLAG = "isGuestTransitioning"
        private const val OPTION_ADD_AS_SECONDARY = "com.amazon.dcp.sso.AddAccount.options.AddAsSecondary"
        private const val OPTION_DEREGISTERALL_REGISTER_THIS_AS_PRIMARY = "deregisterall_register_this_as_primary"
        private const val METRICS_ACTION_GUEST_TRANSITION_START = "GuestTransitionStarted"
        private const val METRICS_ACTION_GUEST_TRANSITION_SUCCESS = "GuestTransitionSuccess"
        private const val METRICS_ACTION_GUEST_TRANSITION_STARTED_FAILED = "GuestTransitionFailed_convert_anon_account_"
        private const val METRICS_ACTION_GUEST_SIGN_IN_SUCCESS = "GuestSigninSuccess"
        private const val METRICS_ACTION_GUEST_SIGN_IN_STARTED_FAILED = "GuestSigninFailed_register_anon_account_"
        private const val METRICS_TIMER_GUEST_SIGNIN_START = "GuestSigninCallTime"
    }
}
