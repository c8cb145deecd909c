/*
 * Answers identity questions through the device account library: it finds the signed-in account's
 * directed id, then uses that id as the key for token, cookie and customer-attribute lookups. Each
 * of those lookups blocks on a future and turns any failure into the matching unavailable
 * exception, while the DSN and device type reads log and return null instead. Two values are kept
 * by the app itself: the marketplace, held in memory after saveCurrentMarketplace, and the
 * Garfield session id, written to default shared preferences by saveGarfieldSessionId and read
 * back by getGarfieldSessionId. The app session id is one random UUID per process.
 */
package com.amazon.imdb.tv.identity

import com.amazon.imdb.tv.logging.piiAwareLogger

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle

import androidx.preference.PreferenceManager

import com.amazon.identity.auth.device.api.CustomerAttributeStore
import com.amazon.identity.auth.device.api.DeviceDataKeys
import com.amazon.identity.auth.device.api.DeviceDataStore
import com.amazon.identity.auth.device.api.DeviceDataStoreException
import com.amazon.identity.auth.device.api.MAPAccountManager
import com.amazon.identity.auth.device.api.MAPIsolationManager
import com.amazon.identity.auth.device.api.TokenKeys
import com.amazon.identity.auth.device.api.TokenManagement
import com.amazon.imdb.tv.Marketplace
import com.amazon.imdb.tv.identity.exceptions.AccessTokenUnavailableException
import com.amazon.imdb.tv.identity.exceptions.CookiesUnavailableException
import com.amazon.imdb.tv.identity.exceptions.CountryOfResidenceUnavailableException
import com.amazon.imdb.tv.identity.exceptions.MarketplaceUnavailableException
import com.amazon.imdb.tv.identity.exceptions.PreferredMarketplaceUnavailableException
import com.amazon.imdb.tv.identity.exceptions.SessionIdUnavailableException
import com.amazon.imdb.tv.identity.exceptions.UsernameUnavailableException
import com.amazon.imdb.tv.identity.identity.DeviceSerialNumber
import com.amazon.imdb.tv.identity.identity.DeviceType
import com.amazon.imdb.tv.identity.identity.DirectedId
import com.amazon.imdb.tv.identity.identity.SessionId
import com.amazon.imdb.tv.identity.identity.impl.ImmutableDeviceSerialNumberImpl
import com.amazon.imdb.tv.identity.identity.impl.ImmutableDeviceTypeImpl
import com.amazon.imdb.tv.identity.identity.impl.ImmutableDirectedIdImpl
import com.amazon.imdb.tv.identity.identity.impl.ImmutableSessionIdImpl

import java.net.HttpCookie
import java.util.UUID

import org.slf4j.Logger

/**
 * Common identity manager implementation for both SSO and Isolation mode.
 */
abstract class AbstractIdentityManager constructor(
        protected val context: Context,
        protected val mapAccountManager: MAPAccountManager,
        private val deviceDataStore: DeviceDataStore) : IdentityManager {

    /**
     * Protected so subclasses can make their own token calls with the same instance.
     */
    protected val tokenManagement = TokenManagement(this.context)
    private val customerAttributeStore = CustomerAttributeStore.getInstance(this.context)
    /**
     * The default preferences file of the app, so the Garfield session id outlives process
     * restarts.
     */
    private val sharedPreferences: SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(this.context)

    private val logger by piiAwareLogger()
    /**
     * Held only in memory: it is null after every process start until saveCurrentMarketplace runs,
     * and getCurrentMarketplace throws until then.
     */
    private var garfieldMarketplace: Marketplace? = null

    @Throws(AccessTokenUnavailableException::class)
    override fun getAccessToken(): String {
        // Allows at most two attempts: if attempt 0 fails, it waits 500 ms and tries again; if
        // attempt 1 fails, the same exception is rethrown to the caller.
        for (i in 0L..1L) {
            var token: String? = null
            try {
                token = getAccessTokenFromMap()
            } catch (e: AccessTokenUnavailableException) {
                if (i + 1 == 2L) {
                    logger.error("Access Token is not available. Max retries exhausted", e)
                    throw e
                }
                logger.error("Access Token is not available. Retrying ...", e)
                // Blocks the calling thread, on top of the blocking future.get() inside
                // getAccessTokenFromMap.
                Thread.sleep(500L)
            }

            if (token != null) {
                return token
            }
        }

        // We will never reach here. This is just a way for the compiler
        // to tell us that the function can only return or throw an exception
        throw AccessTokenUnavailableException("Failed to get access token")
    }

    /**
     * Fetches the token scoped to this app's package for the current account, and waits for the
     * result. A missing account fails before the try block, so that exception is not wrapped; a
     * null value or any lookup error ends up as an AccessTokenUnavailableException.
     */
    private fun getAccessTokenFromMap(): String {
        val accountId = getDirectedId()?.id ?: // if accountId is null
            throw AccessTokenUnavailableException("No directed id found")

        val tokenKey = TokenKeys.getAccessTokenKeyForPackage(context.packageName)
        val tokenFuture = tokenManagement.getToken(accountId, tokenKey, Bundle(), null)

        try {
            val tokenBundle = tokenFuture.get()

            return tokenBundle.getString("value_key") ?: // if accessToken is null
                throw AccessTokenUnavailableException("Access Token unavailable")
        } catch (e: Exception) {
            // This also catches the null-value exception thrown just above, so that exception is
            // wrapped as the cause of a new one.
            throw AccessTokenUnavailableException(e)
        }
    }

    /**
     * Returns the same value for every instance and every call until the process restarts, because
     * the UUID is created once when the companion object is initialised.
     */
    override fun getAppSessionId(): SessionId =
        ImmutableSessionIdImpl(APP_SESSION_ID.toString())


    @Throws(CookiesUnavailableException::class)
    override fun getCookies(): Array<String> {
        val accountID = getDirectedId()?.id ?: // if accountId is null
            throw CookiesUnavailableException("No directed id found")

        // Blocks on the cookie future for the current account and the fixed domain; a null or
        // empty array is treated as a failure.
        val future = tokenManagement.getCookies(accountID, "amazon.com", null, null)

        try {
            val cookieResult: Bundle = future.get()
            val cookies = cookieResult.getStringArray("com.amazon.identity.auth.device.api.cookiekeys.all")

            if (cookies != null && cookies.isNotEmpty()) {
                return cookies
            }

            // Thrown inside the try block, so the catch below wraps it as the cause of a new
            // CookiesUnavailableException.
            throw CookiesUnavailableException("Failed to get cookies")
        } catch (e: Exception) {
            throw CookiesUnavailableException(e)
        }
    }


    /**
     * Uses the context passed in, not the constructor's context field.
     */
    override fun getCurrentIdentityMode(context: Context): IdentityMode {
        return when {
            MAPIsolationManager.isAppInIsolatedMode(context) -> IdentityMode.ISOLATION
            else -> IdentityMode.SSO
        }
    }

    override fun getCurrentMarketplace(): Marketplace =
        garfieldMarketplace ?: // if garfieldMarketplace is null
            throw MarketplaceUnavailableException("Garfield Current Marketplace is not set")

    /**
     * Returns null both when the store has no serial number and when the read throws; only the
     * throwing case is logged.
     */
    override fun getDSN(): DeviceSerialNumber? {
            var value: String? = null
            try {
                value = deviceDataStore.getValue("Device Serial Number")
            } catch (e: DeviceDataStoreException) {
                logger.error(
                    "Failed to fetch DSN from MAP: {}",
                    e.message,
                    e
                )
            }
            return if (value != null) ImmutableDeviceSerialNumberImpl(value) else null
        }

    /**
     * Tries the key specific to this package first and falls back to the shared DeviceType key
     * only when that value is null. If either read throws, the method returns null and does not
     * try the other key.
     */
    override fun getDeviceType(): DeviceType? {
            var value: String? = null
            val packageSpecificDeviceTypeKey =
                DeviceDataKeys.getDeviceTypeKeyForPackage(context.packageName)
            try {
                value = deviceDataStore.getValue(packageSpecificDeviceTypeKey)
                if (value == null) {
                    // Fall back to the device type shared by other packages
                    value = deviceDataStore.getValue("DeviceType")
                }
            } catch (e: DeviceDataStoreException) {
                logger.error(
                    "Failed to fetch deviceType from MAP: {}",
                    e.message,
                    e
                )
            }
            return if (value != null) ImmutableDeviceTypeImpl(value) else null
        }

    /**
     * Null when the account manager reports no signed-in account; every account-based method below
     * depends on this.
     */
    override fun getDirectedId(): DirectedId? {
        return when(mapAccountManager.account) {
            null -> {
                null
            }
            else -> {
                ImmutableDirectedIdImpl(mapAccountManager.account)
            }
        }
    }

    /**
     * Reads only what saveGarfieldSessionId stored, so it throws until that has been called at
     * least once on this device.
     */
    @Throws(SessionIdUnavailableException::class)
    override fun getGarfieldSessionId(): SessionId {
        return when (val storedSessionId = sharedPreferences.getString(
            "GarfieldSessionId",
            null
        )) {
            null -> { // if storedSessionId is null
                throw SessionIdUnavailableException("Session Not found in Shared Prefs")
            }
            else -> {
                ImmutableSessionIdImpl(storedSessionId)
            }
        }
    }

    @Throws(SessionIdUnavailableException::class)
    override fun getSessionId(): SessionId {
        val customerID = getDirectedId()?.id ?: // if customerId is null
            throw SessionIdUnavailableException("Failed to get session id since customer id is empty")

        // Sends the same cookie request as getCookies, but returns only the session-id cookie.
        val future = tokenManagement.getCookies(customerID, "amazon.com", null, null)

        try {
            val cookieResult: Bundle = future.get()

            // Each cookie string is parsed into a list of HttpCookie objects, the lists are
            // flattened, and the first cookie named session-id supplies the value. A missing
            // array, no matching cookie or a parse error all end in SessionIdUnavailableException.
            return cookieResult.getStringArray("com.amazon.identity.auth.device.api.cookiekeys.all") // if cookies contains session id
                ?.map { HttpCookie.parse(it) }?.flatten()?.firstOrNull { it.name == "session-id" }?.value?.
                    let { sessionId -> ImmutableSessionIdImpl(sessionId) }?:
                throw SessionIdUnavailableException("Failed to get session id")
        } catch (e: Exception) {
            throw SessionIdUnavailableException(e)
        }
    }

    @Throws(CountryOfResidenceUnavailableException::class)
    override fun getCOR(): String {
        val userID = getDirectedId()?.id ?: throw CountryOfResidenceUnavailableException("No directed id found")
        try {
            // Blocks on the attribute future; a null value is thrown inside the try block and is
            // wrapped again by the catch.
            return customerAttributeStore.getAttribute(userID, "COR", null).get().getString("value_key")
                ?: throw CountryOfResidenceUnavailableException("COR unavailable")
        } catch (e: Exception) {
            throw CountryOfResidenceUnavailableException(e)
        }
    }

    @Throws(PreferredMarketplaceUnavailableException::class)
    override fun getPFM(): String {
        val userID = getDirectedId()?.id ?: throw PreferredMarketplaceUnavailableException("No directed id found")
        try {
            // Works the same way as getCOR, but reads the PFM attribute.
            return customerAttributeStore.getAttribute(userID, "PFM", null).get().getString("value_key")
                ?: throw PreferredMarketplaceUnavailableException("PFM unavailable")
        } catch (e: Exception) {
            throw PreferredMarketplaceUnavailableException(e)
        }
    }

    @Throws(UsernameUnavailableException::class)
    override fun getUsername(): String {
        val userID = getDirectedId()?.id ?: // if userId is null
            throw UsernameUnavailableException("Failed to get username since customer id is empty")

        try {
            // Looks up the username attribute for the current account; any error from the lookup
            // or from future.get() is wrapped in UsernameUnavailableException.
            val future = customerAttributeStore.getAttribute(userID, "com.amazon.dcp.sso.property.username", null)

            val usernameBundle = future.get()

            return usernameBundle.getString("value_key") ?: // if username is null
                throw UsernameUnavailableException("Failed to get username ")
        } catch (e: Exception) {
            throw UsernameUnavailableException(e)
        }
    }



    override fun saveCurrentMarketplace(marketplace: Marketplace) {
        garfieldMarketplace = marketplace
    }

    /**
     * Returns the result of commit: true only if the value was written to storage.
     */
    override fun saveGarfieldSessionId(garfieldSessionId: String): Boolean {
        return sharedPreferences.edit()
            .putString("GarfieldSessionId", garfieldSessionId)
            .commit() // Synchronous.
    }

    companion object {
        /**
         * Created once per process when the class is loaded, and shared by all instances.
         */
        private val APP_SESSION_ID: UUID = UUID.randomUUID()
    }

}
