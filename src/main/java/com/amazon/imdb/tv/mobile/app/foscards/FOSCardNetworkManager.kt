/*
 * Fetches out-of-app content groups through a NetworkManager GraphQL call, records latency,
 * attempt, error and success counters through MetricsLogger, and hands callers a plain list.
 * getOutAppContentGroupsForCardsWithRetry calls getOutAppContentGroupsForCards, passes the
 * response to parseGraphqlResponse, and fetches once more when the parser reports a failed but
 * retryable GraphQL error. A caught ApolloException or AccessTokenUnavailableException becomes a
 * null response, which the retry method turns into an empty list. The class holds no mutable state
 * of its own, so its methods need no call order.
 */
package com.amazon.imdb.tv.mobile.app.foscards

import com.amazon.imdb.tv.logging.piiAwareLogger
import com.amazon.imdb.tv.GetOutAppContentGroupsQuery
import com.amazon.imdb.tv.identity.exceptions.AccessTokenUnavailableException
import com.amazon.imdb.tv.mobile.app.appcontext.GraphqlResponseParserStatus
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger
import com.amazon.imdb.tv.network.NetworkManager
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import com.bugsnag.android.Bugsnag
import com.bugsnag.android.Severity
import java.math.BigDecimal
import java.util.LinkedHashMap
import org.slf4j.Logger

/**
 * Manages network calls to FOS backend
 * */
class FOSCardNetworkManager(
    private val networkManager: NetworkManager,
    private val metricsLogger: MetricsLogger
) {
    private val logger: Logger by piiAwareLogger()
    /**
     * Returns null when either caught exception is thrown; any other exception propagates, but the
     * finally block still stops the timer first.
     */
    suspend fun getOutAppContentGroupsForCards(): Response<GetOutAppContentGroupsQuery.Data>? {
        var response: Response<GetOutAppContentGroupsQuery.Data>? = null
        // The timer starts before the try so that the finally block can stop and record it on the
        // success, caught-failure and propagating-failure paths alike.
        val oeTimerMetric = metricsLogger.getAndStartOETimerMetric(GET_OUT_APP_CONTENT_GROUPS_FOR_FOS_LIBRARY_TAB_LATENCY_METRIC)
        try {
            metricsLogger.recordOECounterMetric(GET_OUT_APP_CONTENT_GROUPS_FOR_FOS_LIBRARY_TAB_ATTEMPT_METRIC)
            response = networkManager.getOutAppContentGroupsForFosLibraryTab()
        } catch (e: ApolloException) {
            logger.error("getOutAppContentGroupsForFosLibraryTab call failed", e)
            // The counter name is the prefix followed by the concrete exception's class name, so
            // each ApolloException subclass is counted separately.
            metricsLogger.recordOECounterMetric("$GET_OUT_APP_CONTENT_GROUPS_FOR_FOS_LIBRARY_TAB_ERROR_METRIC_PREFIX${e::class.simpleName}")
        } catch (e: AccessTokenUnavailableException) {
            // The event is sent to Bugsnag with severity raised to ERROR; returning true from the
            // callback keeps the event for delivery.
            Bugsnag.notify(e) { event ->
                event.severity = Severity.ERROR
                true
            }
            metricsLogger.recordOECounterMetric("$GET_OUT_APP_CONTENT_GROUPS_FOR_FOS_LIBRARY_TAB_ERROR_METRIC_PREFIX${e::class.java.simpleName}")
            logger.error("AccessTokenUnavailableException thrown when calling getOutAppContentGroupsForFosLibraryTab",e)
        } finally {
            metricsLogger.stopAndRecordOETimerMetric(oeTimerMetric)
        }
        return response
    }

    /**
     * Retrieve the out of app content groups through either cache or the network
     * If there is no response or the graphql response has error, empty list is returned
     * */
    suspend fun getOutAppContentGroupsForCardsWithRetry(): List<GetOutAppContentGroupsQuery.OutAppContentGroup> {
        // check if the first call has hit
        val response = getOutAppContentGroupsForCards() ?: return emptyList()
        // fromCache tells whether this response was served from cache rather than the network.
        logger.info("OutAppContentGroups response from cache: ${response.fromCache}")
        var parserStatus = parseGraphqlResponse(response)
        // Retry in one case: graphql response has error and errorCode is retryable
        if (!parserStatus.success && parserStatus.retryable) {
            logger.info("Retrying the getOutAppContentGroupsForFosLibraryTab since GraphQL error is retryable")
            // If the second fetch also yields null, an empty list is returned without parsing.
            val secondResponse = getOutAppContentGroupsForCards() ?: return emptyList()
            // The second status is not checked for retryable again, so there is at most one retry.
            parserStatus = parseGraphqlResponse(secondResponse)
            // A failed retry gives an empty list even if the first response had data.
            return if (parserStatus.success && secondResponse.data != null){
                secondResponse.data!!.getOutAppContentGroups.outAppContentGroups
            } else {
                listOf<GetOutAppContentGroupsQuery.OutAppContentGroup>()
            }
        }

        // Reached when the first parse succeeded, or when it failed without a retryable flag; null
        // data also yields an empty list.
        return if (parserStatus.success && response.data != null){
            response.data!!.getOutAppContentGroups.outAppContentGroups
        } else {
            listOf<GetOutAppContentGroupsQuery.OutAppContentGroup>()
        }
    }

    /**
     *  Parse the graphql response.
     *  Retryable will be set in the GraphqlResponseParserStatus if retrieved a GraphQL errorCode and retryable flag
     * */
    fun parseGraphqlResponse(
        response: Response<GetOutAppContentGroupsQuery.Data>
    ): GraphqlResponseParserStatus {
        logger.debug("The getOutAppContentGroupsForFosLibraryTab response is: $response")
        return if (response.hasErrors()) {
            logger.error("getOutAppContentGroupsForFosLibraryTab call has GraphQL error")
            // Only the first error is inspected; without a message it returns a non-retryable
            // failure and records no metric.
            val errorMessage = response.errors?.get(0)?.message
                ?: return GraphqlResponseParserStatus(false, false)
            logger.error("getOutAppContentGroupsForFosLibraryTab GQL errorMessage: $errorMessage ")
            // errorCode, retryable are set in the customAttributes
            var retryable = false
            val customerAttribute =
                response.errors?.get(0)?.customAttributes?.get("extensions")
            if (customerAttribute != null) {
                customerAttribute as LinkedHashMap<*, *>
                logger.error("getOutAppContentGroupsForFosLibraryTab GQL error customAttributes: $customerAttribute ")
                // For example, an errorCode of 500 records the counter
                // "GetOutAppContentGroupsForFosLibraryTabGraphQLError_500".
                val errorCode: BigDecimal? = customerAttribute["errorCode"] as BigDecimal?
                val retryableAttribute = (customerAttribute)["retryable"] as Boolean?
                if(errorCode != null && retryableAttribute != null) {
                    logger.error("getOutAppContentGroupsForFosLibraryTab GQL errorCode: $errorCode  retryable: $retryableAttribute")
                    metricsLogger.recordOECounterMetric("$GET_OUT_APP_CONTENT_GROUPS_FOR_FOS_LIBRARY_TAB_GRAPHQL_ERROR_PREFIX$errorCode")
                    // retryable is taken from the response only when both errorCode and retryable
                    // are present; otherwise it stays false and the generic GraphQL error counter
                    // is recorded.
                    retryable = retryableAttribute
                }else {
                    metricsLogger.recordOECounterMetric(GET_OUT_APP_CONTENT_GROUPS_FOR_FOS_LIBRARY_TAB_GRAPHQL_ERROR)
                }

            }else {
                // record a general GraphQL metric
                metricsLogger.recordOECounterMetric(GET_OUT_APP_CONTENT_GROUPS_FOR_FOS_LIBRARY_TAB_GRAPHQL_ERROR)
            }

            // Every error path reaching here reports failure, with retryable true only when the
            // extensions flag said so.
            GraphqlResponseParserStatus(false, retryable)
        } else {
            metricsLogger.recordOECounterMetric(GET_OUT_APP_CONTENT_GROUPS_FOR_FOS_LIBRARY_TAB_SUCCESS_METRIC)
            GraphqlResponseParserStatus(true)
        }
    }

    /**
     * These names are passed to MetricsLogger; the two prefixes get an exception class name or a
     * GraphQL error code appended.
     */
    private companion object {
        const val GET_OUT_APP_CONTENT_GROUPS_FOR_FOS_LIBRARY_TAB_LATENCY_METRIC = "GetOutAppContentGroupsForFosLibraryTabLatency"
        const val GET_OUT_APP_CONTENT_GROUPS_FOR_FOS_LIBRARY_TAB_ATTEMPT_METRIC = "GetOutAppContentGroupsForFosLibraryTabAttempt"
        const val GET_OUT_APP_CONTENT_GROUPS_FOR_FOS_LIBRARY_TAB_ERROR_METRIC_PREFIX = "GetOutAppContentGroupsForFosLibraryTabError_"
        const val GET_OUT_APP_CONTENT_GROUPS_FOR_FOS_LIBRARY_TAB_GRAPHQL_ERROR_PREFIX = "GetOutAppContentGroupsForFosLibraryTabGraphQLError_"
        const val GET_OUT_APP_CONTENT_GROUPS_FOR_FOS_LIBRARY_TAB_GRAPHQL_ERROR = "GetOutAppContentGroupsForFosLibraryTabGraphQLError"
        const val GET_OUT_APP_CONTENT_GROUPS_FOR_FOS_LIBRARY_TAB_SUCCESS_METRIC = "GetOutAppContentGroupsForFosLibraryTabSuccess"
    }
}
