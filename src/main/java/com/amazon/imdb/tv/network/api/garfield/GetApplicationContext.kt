/*
 * Fetches the application context for an input from the network only, with the oauthToken header
 * added by the base class. Failures inside the flow go through retryWhen, which retries only
 * Apollo errors and at most twice, and then the first response is returned.
 */
package com.amazon.imdb.tv.network.api.garfield

import com.amazon.imdb.tv.GetApplicationContextQuery
import com.amazon.imdb.tv.identity.IdentityManager
import com.amazon.imdb.tv.type.ApplicationContextInput
import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.api.cache.http.HttpCachePolicy
import com.apollographql.apollo.coroutines.toFlow
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.retry

class GetApplicationContext(
    private val apolloClient: ApolloClient,
    private val identityManager: IdentityManager,
) : GarfieldAPIBase() {
    /**
     * A missing access token is thrown while the call is being built, outside the flow, so it is
     * never retried.
     */
    @ExperimentalCoroutinesApi
    suspend fun execute(input: ApplicationContextInput): Response<GetApplicationContextQuery.Data> =
        addGenericHeaders(apolloClient.query(GetApplicationContextQuery(input)), identityManager)
            .httpCachePolicy(HttpCachePolicy.NETWORK_ONLY)
            .toFlow()
            // Number of retries before giving up
            .retry(2L) { e ->
                retryWhen(e)
            }
            .first()
}
