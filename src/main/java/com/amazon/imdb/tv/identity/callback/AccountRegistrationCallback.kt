/*
 * Turns the registration result bundles from the account manager library into calls on a
 * SignInCallback. onError reads the error code and message from the bundle, logs them, and maps
 * each registration error to one handler method. onSuccess forwards the account id, but first
 * sends any bundle that still carries an error code through onError, so both entry points share
 * one error mapping.
 */
package com.amazon.imdb.tv.identity.callback

import com.amazon.imdb.tv.logging.piiAwareLogger
import android.os.Bundle
import com.amazon.identity.auth.device.api.Callback
import com.amazon.identity.auth.device.api.MAPAccountManager
import org.slf4j.Logger

/**
 * [Callback] implementation used to register an Amazon account.
 * Calls back to [SignInCallback] for certain callbacks.
 *
 * @property signInCallback External callback fn class.
 */
class AccountRegistrationCallback(var signInCallback: SignInCallback) : Callback {

    private val logger: Logger by piiAwareLogger()

    override fun onError(result: Bundle) {

        // MAP error code
        val rawErrorCode = result.getInt("com.amazon.dcp.sso.ErrorCode")
        // Codes that fromValue cannot match become UNRECOGNIZED, which falls through to the else
        // branch and onUncategorizedError.
        val registrationError: MAPAccountManager.RegistrationError = MAPAccountManager.RegistrationError.fromValue(
            rawErrorCode, MAPAccountManager.RegistrationError.UNRECOGNIZED
        )

        // MAP error message
        val errorMessage = result.getString("com.amazon.dcp.sso.ErrorMessage")

        logger.error("MAP returned error: {} and error message: {}. Signing In was unsuccessful", registrationError.name, errorMessage)

        when (registrationError) {

            MAPAccountManager.RegistrationError.NETWORK_FAILURE -> {
                // A network failure that carries a WebView SSL error code is reported as an SSL
                // error with that code; without the key it is treated as a plain network failure.
                if (result.containsKey("com.amazon.identity.WebViewSSLErrorCode")) {
                    val sslErrorCode: Int = result.getInt("com.amazon.identity.WebViewSSLErrorCode")
                    signInCallback.onSslError(sslErrorCode, errorMessage)
                } else {
                    signInCallback.onNetworkFailure(errorMessage)
                }
            }

            MAPAccountManager.RegistrationError.ACCOUNT_ALREADY_EXISTS -> signInCallback.onAccountAlreadyExists()

            MAPAccountManager.RegistrationError.AUTHENTICATION_FAILED -> signInCallback.onAuthenticationFailure()

            MAPAccountManager.RegistrationError.CANCELED -> {

                // Bundle.getInt returns 0 when the key is absent, so a cancel bundle without
                // errorCode goes to onFailedRegistration; only a value of exactly 4 is reported as
                // the user cancelling.
                val errorCode = result.getInt("errorCode")
                if (errorCode == 4) {
                    signInCallback.onUserCancelled()
                } else {
                    signInCallback.onFailedRegistration()
                }

            }

            MAPAccountManager.RegistrationError.DEVICE_IS_DEREGISTERED,
            MAPAccountManager.RegistrationError.DEVICE_NOT_REGISTERED -> signInCallback.onDeviceRegistrationError()

            else -> signInCallback.onUncategorizedError(errorMessage)

        }

    }

    override fun onSuccess(result: Bundle) {
        if (result.containsKey("com.amazon.dcp.sso.ErrorCode")) {
            logger.error("Found error code in onSuccess")
            onError(result)
        } else {
            val accountId = result.getString("com.amazon.dcp.sso.property.account.acctId")
            // The !! throws NullPointerException if a bundle without an error code also lacks the
            // account id.
            signInCallback.onSuccess(accountId!!)
        }
    }

}
