/*
 * Fetches what plays after a content id, for a device locale and a requested count, from the
 * network only and with the oauthToken header. A GetNextUpRetry bound to this instance decides
 * retries, so only Apollo errors are retried, at most twice, with the shared doubling delay.
 */
package com.amazon.imdb.tv.network.api.garfield

import com.amazon.imdb.tv.identity.IdentityManager
import com.amazon.imdb.tv.GetNextUpQuery
import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.api.Input
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.api.cache.http.HttpCachePolicy
import com.apollographql.apollo.coroutines.toFlow
import java.util.Locale
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.retry

class GetNextUp(
    private var apolloClient: ApolloClient,
    private var identityManager: IdentityManager
) : GarfieldAPIBase() {
    companion object

    /**
     * Fetches what plays after [contentId]; at most three attempts, network only.
     */
    @ExperimentalCoroutinesApi
    suspend fun execute(deviceLocale: Locale, contentId: String?, contentSize: Int): Response<GetNextUpQuery.Data> {
        val retry = GetNextUpRetry(this)
        // A null contentId makes the !! throw before any request is sent, and that error is not
        // retried. contentSize is always sent as a set optional input.
        @Suppress("UNCHECKED_CAST")
        return addGenericHeaders(
            apolloClient.query(GetNextUpQuery(deviceLocale.toString(), contentId!!, Input.fromNullable(contentSize))),
            identityManager
        )
            .httpCachePolicy(HttpCachePolicy.NETWORK_ONLY)
            .toFlow()
            .retry(2L) { retry(it) }
            .first() as Response<GetNextUpQuery.Data>
    }
}
