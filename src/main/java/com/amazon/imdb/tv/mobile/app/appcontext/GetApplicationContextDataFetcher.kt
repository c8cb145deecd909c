/*
 * Calls the application-context GraphQL queries through the network manager and turns their
 * responses into app state: a playback token kept in PlaybackTokenStore, the session id, the
 * current marketplace, string translations and the bookmarking endpoint. Both network methods time
 * their call. They turn Apollo and access-token failures into a null result with a counter metric,
 * and stop the timer in finally. At startup launchGetApplicationContextAtStartUp fetches and
 * parses once, then repeats once if the first GraphQL error is marked retryable.
 * getValidPlaybackToken serves the stored token first and falls back to the token-refresh query
 * only on a miss, saving what it gets.
 */
package com.amazon.imdb.tv.mobile.app.appcontext

import com.amazon.imdb.tv.logging.piiAwareLogger
import com.amazon.artnative.dcmmetricscollector.DCMCollector
import com.amazon.artnative.metrics.ARTNativeMetricCollector
import com.amazon.artnative.metrics.EventType
import com.amazon.imdb.tv.GetApplicationContextQuery
import com.amazon.imdb.tv.GetApplicationContextTokenRefreshQuery
import com.amazon.imdb.tv.identity.IdentityManager
import com.amazon.imdb.tv.identity.exceptions.AccessTokenUnavailableException
import com.amazon.imdb.tv.identity.exceptions.SessionIdUnavailableException
import com.amazon.imdb.tv.identity.identity.impl.ImmutableSessionIdImpl
import com.amazon.imdb.tv.metrics.impl.ARTNativeMetricsManager
import com.amazon.imdb.tv.mobile.app.ads.DeviceParameters
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger
import com.amazon.imdb.tv.mobile.app.metrics.minerva.MinervaCollector
import com.amazon.imdb.tv.mobile.app.metrics.nexus.IdentityManagerUpdater
import com.amazon.imdb.tv.mobile.app.player.playback.PlaybackToken
import com.amazon.imdb.tv.mobile.app.translation.StringStore
import com.amazon.imdb.tv.mobile.app.util.MarketplaceUtil
import com.amazon.imdb.tv.network.NetworkManager
import com.amazon.imdb.tv.weblab.WeblabManager
import com.amazon.imdb.tv.weblab.exceptions.WeblabClientUnavailableException
import com.apollographql.apollo.api.Error
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import com.bugsnag.android.Bugsnag
import java.math.BigDecimal
import java.util.Locale
import org.joda.time.DateTime
import org.joda.time.Instant
import org.joda.time.format.ISODateTimeFormat

// This class takes care of calling the GetApplicationContext API
class GetApplicationContextDataFetcher(
    val networkManager: NetworkManager,
    val identityManager: IdentityManager,
    val weblabManager: WeblabManager,
    val metricsLogger: MetricsLogger,
    val artNativeMetricsManager: ARTNativeMetricsManager
) {

    val logger by piiAwareLogger()

    /**
     * Sends every string id the StringStore knows so the response can carry their translations. It
     * returns null instead of throwing on ApolloException or AccessTokenUnavailableException;
     * other exceptions propagate, and the finally block still records the latency.
     */
    suspend fun getApplicationContextFromNetwork(): Response<GetApplicationContextQuery.Data>? {
        val timerMetric = metricsLogger.getAndStartOETimerMetric("GetApplicationContextLatency")
        return try {
            networkManager.getApplicationContext(
                StringStore.INSTANCE.allStringIds,
                emptyList(),
                DeviceParameters.getDeviceParameters()
            )
        } catch (apolloException: ApolloException) {
            logger.error("GetApplicationContext call failed", apolloException)
            // The counter name ends with the exception's simple class name, so each
            // ApolloException subclass gets its own counter.
            metricsLogger.recordOECounterMetric("GetApplicationContextError_${apolloException::class.simpleName}")
            null
        } catch (e: AccessTokenUnavailableException) {
            // The callback returns true, which lets Bugsnag send the report.
            Bugsnag.notify(e) { true }
            metricsLogger.recordOECounterMetric("GetApplicationContextError_${e.javaClass.simpleName}")
            logger.error("AccessTokenUnavailableException thrown when calling Next Up", e)
            null
        } finally {
            // Runs on success, on the caught failures and on uncaught ones, so the started timer
            // is stopped exactly once per call.
            metricsLogger.stopAndRecordOETimerMetric(timerMetric)
        }
    }

    /**
     * Needs only the device parameters and has the same error contract as
     * getApplicationContextFromNetwork: null on Apollo or access-token failures, with latency
     * recorded in every case.
     */
    suspend fun getApplicationContextTokenRefreshFromNetwork(): Response<GetApplicationContextTokenRefreshQuery.Data>? {
        val timerMetric = metricsLogger.getAndStartOETimerMetric("GetApplicationContextTokenRefreshLatency")
        return try {
            networkManager.getApplicationContextTokenRefresh(DeviceParameters.getDeviceParameters())
        } catch (apolloException: ApolloException) {
            logger.error("GetApplicationContext call for Token Refresh failed", apolloException)
            metricsLogger.recordOECounterMetric("GetApplicationContextTokenRefreshError_${apolloException::class.simpleName}")
            null
        } catch (e: AccessTokenUnavailableException) {
            logger.error("GetApplicationContext call for Token Refresh failed", e)
            Bugsnag.notify(e) { true }
            metricsLogger.recordOECounterMetric("GetApplicationContextTokenRefreshError_${e::class.simpleName}")
            null
        } finally {
            metricsLogger.stopAndRecordOETimerMetric(timerMetric)
        }
    }

    /**
     * Yields a token only when the response has no GraphQL errors and carries
     * getApplicationContext. A null response, reported errors or missing data all end at the final
     * return null.
     */
    suspend fun getPlaybackTokenFromNetwork(): PlaybackToken? {
        val response = getApplicationContextTokenRefreshFromNetwork()
        if (response != null) {
            if (response.hasErrors()) {
                logger.error("GetApplicationContext call for Playback Token Refresh has GraphQL error")
                // Only the first GraphQL error is logged and counted, through isErrorRetryable
                // under the token-refresh metric name.
                response.errors()?.get(0)?.let { error ->
                    isErrorRetryable(error, "GetApplicationContextTokenRefreshGraphQLError")
                }
            } else {
                metricsLogger.recordOECounterMetric("GetAppLicationContextTokenRefreshSuccess")
                val appContext = response.data()?.getApplicationContext
                if (appContext != null) {
                    // Turns the ISO-8601 expiry string into epoch milliseconds. The parser accepts
                    // date-only and date-time forms with offsets, and a malformed value throws out
                    // of this method because nothing here catches it.
                    val playbackTokenExp = DateTime.parse(
                        appContext.playbackTokenExp,
                        ISODateTimeFormat.dateTimeParser()
                    ).millis
                    // The Instant round trip gives back the same millisecond value as
                    // playbackTokenExp.
                    val playbackTokenExpInstant = Instant(playbackTokenExp)
                    val expirationTime = playbackTokenExpInstant.millis
                    // Points bookmarking at the marketplace the server reports, so a token refresh
                    // keeps that endpoint in step even without the full context call.
                    val currMarketplace = appContext.customerInformation.currentLocationAVMarketplaceId
                    val currMarketplaceBookmarkingUrl =
                        MarketplaceUtil.getBookmarkingURL(MarketplaceUtil.getMarketplaceById(currMarketplace)).url
                    networkManager.updateBookmarkingEndpoint(currMarketplaceBookmarkingUrl)
                    return PlaybackToken(appContext.playbackToken, expirationTime)
                }
            }
        }
        return null
    }

    /**
     * Cache-first. The store is consulted with the metrics logger; on a miss the refresh query
     * runs and a non-null token is saved, so the next call is served from the store. A null from
     * the network is returned as is, and nothing is stored.
     */
    suspend fun getValidPlaybackToken(): PlaybackToken? {
        val storedPlaybackToken = PlaybackTokenStore.getPlaybackToken(metricsLogger)
        return if (storedPlaybackToken != null) {
            logger.info("Playback token is available")
            storedPlaybackToken
        } else {
            logger.info("Playback token is not available")
            val playBackToken = getPlaybackTokenFromNetwork()
            if (playBackToken != null) {
                PlaybackTokenStore.savePlaybackToken(playBackToken)
            }
            playBackToken
        }
    }

    /**
     * Reads the error's extensions map. Only when both errorCode and retryable are present does it
     * count under errorMetric_errorCode and return the server's flag. For example, code 500 with
     * retryable true counts GetApplicationContextGraphQLError_500 and returns true. Otherwise it
     * counts the bare errorMetric and returns false.
     */
    fun isErrorRetryable(error: Error, errorMetric: String): Boolean {
        logger.error("GetApplicationContext GQL errorMessage: ${error.message()} ")
        val errorCustomAttributes = error.customAttributes()["extensions"]
        if (errorCustomAttributes != null) {
            // Expects extensions to be a LinkedHashMap whose errorCode is a BigDecimal and whose
            // retryable is a Boolean; a value of another type makes these casts throw
            // ClassCastException to the caller.
            val errorMap = errorCustomAttributes as LinkedHashMap<*, *>
            logger.error("GetApplicationContext GQL error customAttributes: $errorCustomAttributes ")
            val errorCode = errorMap["errorCode"] as BigDecimal?
            val retryable = errorMap["retryable"] as Boolean?
            if (errorCode != null && retryable != null) {
                logger.error("GetApplicationContext GQL errorCode: $errorCode  retryable: $retryable")
                metricsLogger.recordOECounterMetric("${errorMetric}_$errorCode")
                return retryable
            }
        }
        metricsLogger.recordOECounterMetric(errorMetric)
        return false
    }

    /**
     * Makes at most two calls. A null response stops at once, and a second call is made only when
     * the first parsed as a failed, retryable GraphQL error. The retry's result is parsed but not
     * checked again, which caps the attempts at two.
     */
    suspend fun launchGetApplicationContextAtStartUp() {
        val response = getApplicationContextFromNetwork() ?: return
        val graphqlResponseParserStatus = parseGetApplicationContextResponse(response)
        if (!graphqlResponseParserStatus.success && graphqlResponseParserStatus.retryable) {
            logger.info("Retrying the GetApplicationContextCall since GraphQL error is retryable")
            val retryResponse = getApplicationContextFromNetwork() ?: return
            parseGetApplicationContextResponse(retryResponse)
        }
    }

    /**
     * With errors, it reports failure carrying the first error's retryable flag, or failure
     * without retry when errors() is null. Without errors, it applies the context to app state and
     * reports success, even when data or getApplicationContext is null.
     */
    fun parseGetApplicationContextResponse(response: Response<GetApplicationContextQuery.Data>): GraphqlResponseParserStatus {
        if (response.hasErrors()) {
            logger.error("GetApplicationContext call has GraphQL error")
            response.errors()?.get(0)?.let { error ->
                val isRetryable = isErrorRetryable(error, "GetApplicationContextGraphQLError")
                return GraphqlResponseParserStatus(false, isRetryable)
            }
            return GraphqlResponseParserStatus(false, false)
        } else { // No Graphql errors
            metricsLogger.recordOECounterMetric("GetAppLicationContextSuccess")

            // Save Playback Token & Exp
            val appContext = response.data()?.getApplicationContext
            // The token is saved before the session and marketplace work, so it is stored even if
            // a later step throws.
            if (appContext != null) {
                val playbackTokenExp = DateTime.parse(
                    appContext.playbackTokenExp,
                    ISODateTimeFormat.dateTimeParser()
                ).millis
                val playbackTokenExpInstant = Instant(playbackTokenExp)
                val expirationTime = playbackTokenExpInstant.millis
                val playbackToken = PlaybackToken(appContext.playbackToken, expirationTime)
                PlaybackTokenStore.savePlaybackToken(playbackToken)

                val sessionId = appContext.sessionId
                val currMarketplace = appContext.customerInformation.currentLocationAVMarketplaceId
                // Save Garfield Session Id and update weblabs client
                try {
                    // If any step in this try throws SessionIdUnavailableException, the remaining
                    // steps are skipped, and the finally block still stores the server's session
                    // id and marketplace.
                    if (identityManager.garfieldSessionId.id != sessionId) {
                        logger.info("Garfield session id doesn't match saved session id")
                        metricsLogger.recordOECounterMetric("GarfieldSessionIdMismatch")
                        // Only the weblab client learns the new id here; the identity manager
                        // receives it in finally.
                        weblabManager.updateSessionid(ImmutableSessionIdImpl(sessionId))
                    }

                    // Compares the marketplace derived from the device's default locale with the
                    // server's current one. On a mismatch, each operational DCMCollector or
                    // MinervaCollector is repointed to the server's marketplace, and other
                    // collectors are left alone.
                    val deviceLocalMarketplace = MarketplaceUtil.getMarketplaceByCountry(Locale.getDefault()).obfuscatedMarketplaceId
                    if (deviceLocalMarketplace != currMarketplace) {
                        logger.info("Garfield currentMarketplace doesn't match device locale generated marketplace")
                        metricsLogger.recordOECounterMetric("GarfieldMarketplaceMismatch")

                        val collectors: List<ARTNativeMetricCollector> = artNativeMetricsManager.getCollectors(EventType.OPERATIONAL)
                        collectors.forEach {
                            if (it is DCMCollector) {
                                it.setPreferredMarketplace(
                                    MarketplaceUtil.getMarketplaceById(currMarketplace).obfuscatedMarketplaceId
                                )
                            } else if (it is MinervaCollector) {
                                // MinervaCollector takes the whole marketplace object, while
                                // DCMCollector above takes only its id string.
                                it.marketplace = MarketplaceUtil.getMarketplaceById(currMarketplace)
                            }
                        }
                    }

                    // Save translations
                    appContext.stringTranslationMap?.let { stringTranslationMap ->
                        StringStore.INSTANCE.saveTranslations((stringTranslationMap as Map<*, *>).values.toList() as List<Map<String, String>>)
                    }
                } catch (sessionIdEx: SessionIdUnavailableException) {
                    // Caught so that a missing stored id does not fail the parse; finally then
                    // stores the server's id.
                    logger.error("No Garfield session id saved")
                } catch (ex: WeblabClientUnavailableException) {
                    // A weblab update failure likewise skips the later steps in the try but still
                    // reaches finally.
                    logger.error("Unable to update weblab client", ex)
                } finally {
                    // Runs even when the try failed, so the server's session id and marketplace
                    // replace the stored values whenever a context was returned.
                    identityManager.saveGarfieldSessionId(sessionId)
                    updateMarketplaceInfo(currMarketplace)
                }
            }
        }
        return GraphqlResponseParserStatus(true)
    }

    /**
     * Saves the marketplace, then notifies every registered identity listener to update its
     * context, then redirects bookmarking and tags Bugsnag reports with the marketplace id, in
     * that order.
     */
    fun updateMarketplaceInfo(currMarketplace: String) {
        identityManager.saveCurrentMarketplace(
            MarketplaceUtil.getMarketplaceById(currMarketplace)
        )
        // Listeners run after saveCurrentMarketplace, so any that read the identity manager see
        // the new marketplace.
        for (identityManagerListener in IdentityManagerUpdater.identityManagerListeners) {
            identityManagerListener.updateContext()
        }
        // Update bookmarking url when marketplace changes
        networkManager.updateBookmarkingEndpoint(MarketplaceUtil.getBookmarkingURL(MarketplaceUtil.getMarketplaceById(currMarketplace)).url)
        // Add marketplace Id as Bugsnag metadata
        var obfuscatedMarketplaceId = MarketplaceUtil.getMarketplaceById(currMarketplace).obfuscatedMarketplaceId
        // The metadata is attached to later Bugsnag error reports under the section Region and the
        // key MarketplaceID.
        Bugsnag.getClient().addMetadata(
            "Region",
            "MarketplaceID",
            obfuscatedMarketplaceId
        )
    }
}
