/*
 * Carries out AbstractIdentityManager's identity operations through the MAP account and isolation
 * APIs. Web sign-in and anonymous sign-in both go through MAPAccountManager, with an
 * AccountRegistrationCallback wrapping the caller's SignInCallback. Sign-out deregisters the
 * current directed id and reports back through AccountDeRegistrationCallback. switchIdentityMode
 * reads the current mode from MAPIsolationManager and asks for a switch only when it differs from
 * the requested one.
 */
package com.amazon.imdb.tv.map

import com.amazon.imdb.tv.logging.piiAwareLogger
import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.amazon.identity.auth.device.api.DeviceDataStore
import com.amazon.identity.auth.device.api.MAPAccountManager
import com.amazon.identity.auth.device.api.MAPIsolationManager
import com.amazon.identity.auth.device.api.RegistrationType
import com.amazon.identity.auth.device.api.SigninOption
import com.amazon.imdb.tv.identity.AbstractIdentityManager
import com.amazon.imdb.tv.identity.IdentityMode
import com.amazon.imdb.tv.identity.callback.AccountRegistrationCallback
import com.amazon.imdb.tv.identity.callback.SignInCallback
import com.amazon.imdb.tv.identity.callback.SignOutCallback
import com.amazon.imdb.tv.identity.identity.impl.ImmutableDirectedIdImpl

internal class IdentityManagerImpl(
    context: Context,
    mapAccountManager: MAPAccountManager,
    deviceDataStore: DeviceDataStore
) : AbstractIdentityManager(context, mapAccountManager, deviceDataStore) {
    private val logger by piiAwareLogger()

    override fun loginWithWebUI(
        activity: Activity,
        options: Bundle,
        signInCallback: SignInCallback
    ) {
        // Starts the webview sign-in flow on the given activity; the result arrives later on
        // signInCallback, not as a return value.
        mapAccountManager.registerAccountWithUI(
            activity, SigninOption.WebviewSignin, options,
            AccountRegistrationCallback(signInCallback)
        )
    }

    override fun logout(signOutCallback: SignOutCallback) {
        // The inherited directedId is cast to ImmutableDirectedIdImpl to read its id; when
        // directedId is null, null is passed as the account id.
        mapAccountManager.deregisterAccount(
            (directedId as ImmutableDirectedIdImpl?)?.id,
            AccountDeRegistrationCallback(signOutCallback)
        )
    }

    override fun registerAnonymousAccount(
        options: Bundle,
        signInCallback: SignInCallback
    ) {
        // Uses the ANONYMOUS registration type, so no user credentials are collected.
        mapAccountManager.registerAccount(
            RegistrationType.ANONYMOUS, options,
            AccountRegistrationCallback(signInCallback)
        )
    }

    override fun switchIdentityMode(
        context: Context,
        identityMode: IdentityMode
    ): Boolean {
        // Only isolation is tested, so any app not in isolated mode is treated as SSO.
        val currentIdentityMode = if (MAPIsolationManager.isAppInIsolatedMode(context)) {
            IdentityMode.ISOLATION
        } else {
            IdentityMode.SSO
        }
        // A request for the mode already in effect skips MAP entirely and reports success.
        if (currentIdentityMode == identityMode) {
            logger.info("App is already in the requested identity mode: {}", identityMode.name)
            return true
        }

        // The when covers both IdentityMode values, and the Boolean from the MAP switch call
        // becomes the result.
        return when (identityMode) {
            IdentityMode.SSO -> MAPIsolationManager.clientDrivenSwitchAppToSSOMode(context)
            IdentityMode.ISOLATION -> MAPIsolationManager.clientDrivenSwitchAppToIsolatedMode(
                context
            )
        }
    }

    /**
     * Fixed to true for every instance of this implementation.
     */
    override fun isThirdPartyDevice(): Boolean = true
}
