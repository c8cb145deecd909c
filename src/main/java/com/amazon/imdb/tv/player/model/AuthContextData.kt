/*
 * Supplies Rothko with request headers on demand. Each getHeaders call rebuilds the same headers
 * map from IdentityManager, adding a bearer access token and a session id.
 */
package com.amazon.imdb.tv.player.model

import com.amazon.imdb.tv.identity.IdentityManager
import com.amazon.imdb.tv.identity.exceptions.AccessTokenUnavailableException
import com.amazon.imdb.tv.identity.exceptions.SessionIdUnavailableException
import com.amazon.imdb.tv.logging.piiAwareLogger
import com.amazon.video.sdk.AuthContext

internal class AuthContextData constructor(
    var headers: MutableMap<String, String>,
    var identityManager: IdentityManager
) : AuthContext {
    val logger by piiAwareLogger()

    override fun getHeaders(sessionContext: Map<String, String>): Map<String, String> {
        // Clearing first keeps a stale token from surviving a failed call. The same map instance
        // is returned every time, so a returned map changes on the next call.
        this.headers.clear()
        // If the token lookup throws, the session id is skipped too and an empty map is returned.
        // If only the session id fails, the Authorization header stays.
        try {
            this.headers[HEADER_AUTHORIZATION] =
                BEARER_PREFIX + identityManager.getAccessToken()
            this.headers[HEADER_X_ATV_SESSION_ID] =
                identityManager.getGarfieldSessionId().id
        } catch (exception: AccessTokenUnavailableException) {
            logger.error(
                "Having issues to get access token, the device may not be registered with account",
                exception
            )
        } catch (exception: SessionIdUnavailableException) {
            logger.error("Cannot pass session id in Player headers", exception)
        }
        // Only the header names are logged; the values carry the access token.
        logger.debug("The headers read by Rothko: ${this.headers.keys}")
        return this.headers
    }

    public companion object {
        private const val HEADER_AUTHORIZATION = "Authorization"
        private const val BEARER_PREFIX = "Bearer "
        private const val HEADER_X_ATV_SESSION_ID = "x-atv-session-id"
    }
}
