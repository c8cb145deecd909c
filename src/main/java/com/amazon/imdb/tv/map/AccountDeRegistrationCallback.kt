/*
 * Turns the outcome of a MAP account deregistration into exactly one call on a SignOutCallback.
 * onSuccess first checks the result bundle for an error code and hands the bundle to onError if
 * one is present; otherwise it reports success. onError reads the numeric code and the message
 * from the bundle and maps the code to a RegistrationError. It logs both, then picks the callback
 * method that matches the error's category.
 */
package com.amazon.imdb.tv.map

import com.amazon.imdb.tv.logging.piiAwareLogger
import android.os.Bundle
import com.amazon.identity.auth.device.api.Callback
import com.amazon.identity.auth.device.api.MAPAccountManager
import com.amazon.imdb.tv.identity.callback.SignOutCallback

internal class AccountDeRegistrationCallback(private val signOutCallback: SignOutCallback) :
    Callback {
    private val logger by piiAwareLogger()

    override fun onError(result: Bundle) {
        val errorCode = result.getInt("com.amazon.dcp.sso.ErrorCode")
        // Bundle.getInt gives 0 when the key is absent, and any value fromValue does not recognise
        // becomes UNRECOGNIZED, so such results end in onUncategorizedError.
        val registrationError = MAPAccountManager.RegistrationError.fromValue(
            errorCode,
            MAPAccountManager.RegistrationError.UNRECOGNIZED
        )
        // Null when the bundle holds no message; it is passed on to the callbacks as it is.
        val errorMsg = result.getString("com.amazon.dcp.sso.ErrorMessage")
        logger.error(
            "MAP returned error: {} and error message: {}. Signing out was unsuccessful",
            registrationError.name,
            errorMsg
        )
        // Both already-deregistered variants count as a sign-out that already happened, not as a
        // failure.
        when (registrationError) {
            MAPAccountManager.RegistrationError.DELEGATEE_ACCOUNT_ALREADY_DEREGISTERED,
            MAPAccountManager.RegistrationError.ALREADY_DEREGISTERED -> signOutCallback.onAlreadySignedOut()
            MAPAccountManager.RegistrationError.NETWORK_FAILURE -> {
                // The MAP onError bundle may contain an SSLError for the WebView failure, which we want
                // to propagate to the client to handle accordingly
                if (result.containsKey("com.amazon.identity.WebViewSSLErrorCode")) {
                    // The containsKey check comes first because getInt would return 0 for a
                    // missing key, which could not be told apart from a real code.
                    val errorCodeWebView = result.getInt(
                        "com.amazon.identity.WebViewSSLErrorCode"
                    )
                    signOutCallback.onSslError(errorCodeWebView, errorMsg)
                } else {
                    signOutCallback.onNetworkFailure(errorMsg)
                }
            }
            // DEREGISTER_FAILED is reported without the message, while every other category,
            // UNRECOGNIZED included, reaches onUncategorizedError with it.
            MAPAccountManager.RegistrationError.DEREGISTER_FAILED -> signOutCallback.onSignOutError()
            else -> signOutCallback.onUncategorizedError(errorMsg)
        }
    }

    override fun onSuccess(result: Bundle) {
        // A success result may still carry an error code, which is then handled as an error
        if (result.containsKey("com.amazon.dcp.sso.ErrorCode")) {
            logger.error("Found error code in onSuccess")
            onError(result)
        } else {
            signOutCallback.onSuccess()
        }
    }
}
