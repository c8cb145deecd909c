package com.amazon.imdb.tv.mobile.app.notification

import com.amazon.imdb.tv.logging.piiAwareLogger
import androidx.annotation.VisibleForTesting
import com.amazon.CoralAndroidClient.Connector.HttpURLConnectionFactory
import com.amazon.imdb.tv.identity.IdentityManager
import com.amazon.imdb.tv.identity.exceptions.AccessTokenUnavailableException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.util.Locale

/**
 * A [HttpURLConnectionFactory] that authorizes every connection with a bearer token
 */
class MapBasedHttpURLConnectionFactory @VisibleForTesting constructor(
    private val identityManager: IdentityManager,
) : HttpURLConnectionFactory {

    companion object {
        /**
         * The scheme is sent in lower case. Example: token "abc" gives the header value "bearer
         * abc".
         */
        private const val BEARER_TOKEN_FORMAT = "bearer %s"
        private const val AUTHORIZATION = "Authorization"
    }

    private val logger by piiAwareLogger()

    /**
     * Holds the value from the latest create call only; each call overwrites it.
     */
    private var bearerToken: String = ""

    /**
     * Create an [HttpURLConnection] pointed at [url], with the Bearer Token of the current customer set.
     * IdentityManager is asked for the access token on every call, so the token follows the signed-in account.
     * @param url the target of the HTTP Connection
     */
    override fun create(url: URL, proxy: Proxy?): HttpURLConnection = try {
        // Cast open Connection to an HttpURLConnection
        val httpURLConnection: HttpURLConnection = if (proxy == null) {
            url.openConnection()
        } else {
            // The cast throws ClassCastException for non-HTTP URLs such as file:, and neither
            // catch below handles it.
            url.openConnection(proxy)
        } as HttpURLConnection

        // Authorize request with a Bearer Token.

        // 1. Only ask the identityManager for an access token when a directed id is present,
        //    otherwise the bearer token carries an empty token
        val accessToken = identityManager.directedId?.let { _ ->
            // 2. Get the access token from the identityManager
            identityManager.getAccessToken()
        }.orEmpty()

        // 3. Set the AT in the Locale aware Bearer Token
        bearerToken = BEARER_TOKEN_FORMAT.format(Locale.getDefault(), accessToken)


        // 4. Make the Bearer Token part of the Authorization Header
        httpURLConnection.apply {
            // Only sets the header; the request is not sent until the caller connects.
            setRequestProperty(AUTHORIZATION, bearerToken)
        }
    } catch (e: AccessTokenUnavailableException) {
        // it is rethrown to prevent initiation of the HTTP request but still log the error
        logger.error("Token is unavailable $e")
        // No connection is returned when the token lookup fails, so the caller gets the exception
        // instead.
        throw e
    } catch (e: IOException) {
        // it is rethrown to prevent initiation of the HTTP request but still log the error
        logger.error("Error reading token $e")
        throw e
    }
}
