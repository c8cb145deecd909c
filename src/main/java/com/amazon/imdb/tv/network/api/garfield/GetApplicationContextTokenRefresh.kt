/*
 * Runs the token-refresh variant of the application context query through the same steps:
 * oauthToken header, network-only cache, then a flow whose Apollo errors are retried up to two
 * times, waiting 1200 ms and then 2400 ms.
 */
package com.amazon.imdb.tv.network.api.garfield

import com.amazon.imdb.tv.GetApplicationContextTokenRefreshQuery
import com.amazon.imdb.tv.identity.IdentityManager
import com.amazon.imdb.tv.type.ApplicationContextInput
import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.api.cache.http.HttpCachePolicy
import com.apollographql.apollo.coroutines.toFlow
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.retry

class GetApplicationContextTokenRefresh(
    private val apolloClient: ApolloClient,
    private val identityManager: IdentityManager
) : GarfieldAPIBase() {
    /**
     * The delay is kept on this instance and is never reset, so after two retries here, the first
     * retry of a later call waits 4800 ms.
     */
    @ExperimentalCoroutinesApi
    suspend fun execute(input: ApplicationContextInput): Response<GetApplicationContextTokenRefreshQuery.Data> =
        addGenericHeaders(apolloClient.query(GetApplicationContextTokenRefreshQuery(input)), identityManager)
            .httpCachePolicy(HttpCachePolicy.NETWORK_ONLY)
            .toFlow()
            // Number of retries before giving up
            .retry(2L) { e ->
                retryWhen(e)
            }
            .first() as Response<GetApplicationContextTokenRefreshQuery.Data>
}
