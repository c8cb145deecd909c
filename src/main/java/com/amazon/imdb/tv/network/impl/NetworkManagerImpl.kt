/*
 * Implements NetworkManager by sending GraphQL queries through a lazily built Apollo client backed
 * by a 1 MiB disk HTTP cache, and stream updates through a separate plain OkHttp client. Each
 * query method switches to the IO dispatcher, wraps the shared Apollo client and identity manager
 * in a new per-call request object, and returns its Response. Each query carries the constructor's
 * device locale. The two stream-update methods read an endpoint that only
 * updateBookmarkingEndpoint sets, so that call must come first; without it each attempt throws
 * EndpointMissingException.
 */
package com.amazon.imdb.tv.network.impl

import com.amazon.imdb.tv.GetApplicationContextQuery
import com.amazon.imdb.tv.GetApplicationContextTokenRefreshQuery
import com.amazon.imdb.tv.GetLinearContentQuery
import com.amazon.imdb.tv.GetNextUpQuery
import com.amazon.imdb.tv.GetOutAppContentGroupsQuery
import com.amazon.imdb.tv.PlaybackContent
import com.amazon.imdb.tv.identity.IdentityManager
import com.amazon.imdb.tv.network.NetworkManager
import com.amazon.imdb.tv.network.api.garfield.GarfieldAPIBase
import com.amazon.imdb.tv.network.api.garfield.GetApplicationContext
import com.amazon.imdb.tv.network.api.garfield.GetApplicationContextTokenRefresh
import com.amazon.imdb.tv.network.api.garfield.GetLinearContent
import com.amazon.imdb.tv.network.api.garfield.GetNextUp
import com.amazon.imdb.tv.network.api.okhttp.UpdateStream
import com.amazon.imdb.tv.network.api.okhttp.UpdateStreamEventType
import com.amazon.imdb.tv.network.exceptions.EndpointMissingException
import com.amazon.imdb.tv.network.exceptions.ServiceDataUnavailableException
import com.amazon.imdb.tv.type.ApplicationContextInput
import com.amazon.imdb.tv.type.DeviceParameters
import com.amazon.imdb.tv.type.OutAppFeatureCapability
import com.amazon.imdb.tv.utils.RetryUtils
import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.api.Input
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.coroutines.toFlow
import com.apollographql.apollo.cache.http.ApolloHttpCache
import com.apollographql.apollo.cache.http.DiskLruHttpCacheStore
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

class NetworkManagerImpl(
    private var identityManager: IdentityManager,
    private var garfieldEndpoint: String,
    private var deviceLocale: Locale,
    cacheDir: File
) : NetworkManager {

    /**
     * Lazy, so cacheStore, which is declared below but set during construction, is already
     * initialized on first use. This client builds its own OkHttpClient rather than reusing
     * httpClient.
     */
    private val apolloClient: ApolloClient by lazy {
        ApolloClient.builder()
            .serverUrl(garfieldEndpoint)
            .httpCache(ApolloHttpCache(cacheStore))
            .okHttpClient(OkHttpClient.Builder().build())
            .build()
    }

    private val httpClient: OkHttpClient by lazy {
        OkHttpClient()
    }

    /**
     * The cache lives in an "apolloCache" subdirectory of cacheDir and is capped at 1024 * 1024 =
     * 1,048,576 bytes.
     */
    private val cacheStore: DiskLruHttpCacheStore =
        DiskLruHttpCacheStore(File(cacheDir, "apolloCache"), 1024L * 1024L)

    /**
     * Set only by updateBookmarkingEndpoint; both update methods check isInitialized before
     * reading it.
     */
    private lateinit var bookmarkingEndpoint: String

    @Throws(ServiceDataUnavailableException::class)
    override suspend fun getApplicationContext(
        stringIds: List<String>?,
        weblabIds: List<String>?,
        deviceParameters: DeviceParameters?
    ): Response<GetApplicationContextQuery.Data> = withContext(Dispatchers.IO) {
        val getApplicationContext = GetApplicationContext(apolloClient, identityManager)
        getApplicationContext.execute(
            ApplicationContextInput.builder()
                .deviceLocale(deviceLocale.toString()).stringIds(stringIds).weblabIds(weblabIds)
                .deviceParameters(deviceParameters).build()
        )
    }

    @Throws(ServiceDataUnavailableException::class)
    override suspend fun getApplicationContextTokenRefresh(
        deviceParameters: DeviceParameters?
    ): Response<GetApplicationContextTokenRefreshQuery.Data> = withContext(Dispatchers.IO) {
        val getApplicationContextTokenRefresh = GetApplicationContextTokenRefresh(apolloClient, identityManager)
        // Unlike getApplicationContext, this input sets only the locale and device parameters,
        // with no string or weblab ids.
        getApplicationContextTokenRefresh.execute(
            ApplicationContextInput.builder()
                .deviceLocale(deviceLocale.toString())
                .deviceParameters(deviceParameters).build()
        )
    }

    override suspend fun getNextUp(contentId: String?, contentSize: Int):
        Response<GetNextUpQuery.Data> = withContext(Dispatchers.IO) {
        val nextUp = GetNextUp(apolloClient, identityManager)
        nextUp.execute(deviceLocale, contentId, contentSize)
    }

    override suspend fun getLinearContent(contentId: String?): Response<GetLinearContentQuery.Data> =
        withContext(Dispatchers.IO) {
            val linearContent = GetLinearContent(apolloClient, identityManager)
            linearContent.execute(deviceLocale, contentId)
        }

    @Suppress("UNCHECKED_CAST")
    override suspend fun getOutAppContentGroupsForFosLibraryTab(): Response<GetOutAppContentGroupsQuery.Data> =
        withContext(Dispatchers.IO) {
            // Adds the generic headers to the query call, turns it into a flow and takes only the
            // first emitted response. first() throws NoSuchElementException if the flow completes
            // with nothing. The cast is unchecked because the returned type is not tied to this
            // query's Data.
            GarfieldAPIBase().addGenericHeaders(
                apolloClient.query(
                    GetOutAppContentGroupsQuery(Input.fromNullable(deviceLocale.toString()), OutAppFeatureCapability.FIREOS_LIBRARY_CARD)
                ),
                identityManager
            ).toFlow().first() as Response<GetOutAppContentGroupsQuery.Data>
        }

    /**
     * Overwrites any earlier value, so later update calls use the newest URL.
     */
    override fun updateBookmarkingEndpoint(bookmarkingURL: String) {
        bookmarkingEndpoint = bookmarkingURL
    }

    @Throws(EndpointMissingException::class)
    override fun updateStreamForLinear(
        event: UpdateStreamEventType,
        playbackContent: PlaybackContent,
        currentEpochTimeInSec: Long?
    ): okhttp3.Response {
        var response: okhttp3.Response? = null
        // The endpoint check sits inside the block handed to RetryUtils.retry with a count of 3,
        // so it runs on every attempt.
        RetryUtils.retry(3, {
            if (!::bookmarkingEndpoint.isInitialized) {
                throw EndpointMissingException("Bookmarking Service endpoint is not provided")
            }

            val updateStream = UpdateStream(httpClient, identityManager, bookmarkingEndpoint)
            val urlBuilder = (updateStream.endpoint + "/cdp/usage/UpdateStream").toHttpUrlOrNull()?.newBuilder()
            // A null time becomes the literal value "null" through toString.
            urlBuilder?.addQueryParameter("epochUtc", currentEpochTimeInSec.toString())
            response = updateStream.execute(urlBuilder, event, playbackContent)
        })
        // If no attempt assigned response, this cast of null throws instead of returning.
        return response as okhttp3.Response
    }

    @Throws(EndpointMissingException::class)
    override fun updateStreamForVod(
        event: UpdateStreamEventType,
        playbackContent: PlaybackContent,
        currentPositioninSec: Double?
    ): okhttp3.Response {
        var response: okhttp3.Response? = null
        RetryUtils.retry(3, {
            if (!::bookmarkingEndpoint.isInitialized) {
                throw EndpointMissingException("Bookmarking Service endpoint is not provided")
            }

            val updateStream = UpdateStream(httpClient, identityManager, bookmarkingEndpoint)
            val urlBuilder = (updateStream.endpoint + "/cdp/usage/UpdateStream").toHttpUrlOrNull()?.newBuilder()
            // The position is sent as a decimal string, so 12.5 becomes timecode=12.5, and null
            // becomes "null".
            urlBuilder?.addQueryParameter("timecode", currentPositioninSec.toString())
            response = updateStream.execute(urlBuilder, event, playbackContent)
        })
        return response as okhttp3.Response
    }

    private companion object

}
