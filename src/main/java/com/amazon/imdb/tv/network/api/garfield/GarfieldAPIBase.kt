package com.amazon.imdb.tv.network.api.garfield

import com.amazon.imdb.tv.logging.piiAwareLogger
import com.amazon.imdb.tv.identity.IdentityManager
import com.amazon.imdb.tv.identity.exceptions.AccessTokenUnavailableException
import com.apollographql.apollo.ApolloQueryCall
import com.apollographql.apollo.exception.ApolloException
import com.apollographql.apollo.request.RequestHeaders
import kotlinx.coroutines.delay
import org.slf4j.Logger

open class GarfieldAPIBase {
    val logger: Logger by piiAwareLogger()

    /**
     * Kept per instance and never reset here, so waits keep growing across every retry on the same
     * instance, not just within one call.
     */
    private var currentDelay = INITIAL_RETRY_DELAY

    /** Helper function that adds the oauthToken header to every Garfield API request. */
    @Throws(AccessTokenUnavailableException::class)
    fun <T> addGenericHeaders(queryCall: ApolloQueryCall<T>, identityManager: IdentityManager):
            ApolloQueryCall<T> =
        queryCall.requestHeaders(
            try {
                RequestHeaders.builder().addHeader(
                    "oauthToken",
                    identityManager.getAccessToken()
                ).build()
            } catch (ate: AccessTokenUnavailableException) {
                logger.error("Access Token is not available", ate)
                // Rethrown after logging so the caller still fails; this happens before the flow
                // exists, so it is never retried.
                throw ate
            }
        )

    /** Logs the exception. ApolloExceptions are retried after a delay that doubles on every
     * retry; anything else is not retried and is left to the global exception handler. */
    suspend fun retryWhen(cause: Throwable): Boolean {
        logger.error("Exception from Garfield API: ", cause)
        return when (cause) {
            is ApolloException -> {
                delay(currentDelay)
                // Starting at 1200 ms, successive waits are 1200, 2400, 4800 ms.
                currentDelay *= 2
                true
            }
            else -> false
        }
    }

    companion object {
        /**
         * Initial delay between retries.
         */
        private const val INITIAL_RETRY_DELAY = 1200L // in m.s.
    }
}
