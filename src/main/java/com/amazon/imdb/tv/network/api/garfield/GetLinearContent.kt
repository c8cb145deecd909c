/*
 * Fetches a channel's linear content for a device locale and an optional content id, from the
 * network only and with the oauthToken header. A GetLinearContentRetry bound to this instance
 * decides retries, so Apollo failures are retried at most twice with the doubling delay, and any
 * other error ends the call at once.
 */
package com.amazon.imdb.tv.network.api.garfield

import com.amazon.imdb.tv.identity.IdentityManager
import com.amazon.imdb.tv.GetLinearContentQuery
import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.api.cache.http.HttpCachePolicy
import com.apollographql.apollo.coroutines.toFlow
import java.util.Locale
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.retry

class GetLinearContent(
    private val apolloClient: ApolloClient,
    private val identityManager: IdentityManager
) : GarfieldAPIBase() {
    companion object

    /**
     * Fetches the channel's current and coming programmes; at most three attempts, network only.
     */
    @ExperimentalCoroutinesApi
    suspend fun execute(deviceLocale: Locale, contentId: String?): Response<GetLinearContentQuery.Data> {
        // A new wrapper is built on each call, but it delegates to this object's retryWhen, so
        // every execute shares one delay.
        val retry = GetLinearContentRetry(this)
        // The locale is sent through toString, so English US becomes en_US.
        @Suppress("UNCHECKED_CAST")
        return addGenericHeaders(apolloClient.query(GetLinearContentQuery(deviceLocale.toString(), contentId)), identityManager)
            .httpCachePolicy(HttpCachePolicy.NETWORK_ONLY)
            .toFlow()
            .retry(2L) { retry(it) }
            .first() as Response<GetLinearContentQuery.Data>
    }
}
