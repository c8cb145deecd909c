/*
 * Supplies Minerva with access tokens taken from the manager's IdentityManager, logging each
 * attempt. When the token cannot be fetched with AccessTokenUnavailableException, it logs the
 * exception message and returns null; any other exception reaches the caller.
 */
package com.amazon.imdb.tv.metrics.minerva

import com.amazon.imdb.tv.identity.exceptions.AccessTokenUnavailableException
import com.amazon.minerva.client.common.transport.OAuthProvider

internal class MinervaMetricsManagerOAuthProvider(private val manager: MinervaMetricsManager) : OAuthProvider {
    override fun getAccessToken(): String? {
        return try {
            val accessToken = manager.identityManager.accessToken
            // Only the fact that a token was fetched is logged, never the token itself.
            manager.logger.info("Fetched an access token")
            accessToken
        } catch (e: AccessTokenUnavailableException) {
            // Without an access token, null is returned instead of failing
            manager.logger.error("Unable to fetch access token: ${e.message}")
            null
        }
    }
}
