package com.amazon.imdb.tv.network.api.garfield

import com.amazon.imdb.tv.identity.IdentityManager
import com.apollographql.apollo.ApolloClient

class GetLinearContent(
    private val apolloClient: ApolloClient,
    private val identityManager: IdentityManager
) : GarfieldAPIBase() {
    /**
     * Empty companion object gives a receiver for companion extension functions.
     */
    companion object
}
