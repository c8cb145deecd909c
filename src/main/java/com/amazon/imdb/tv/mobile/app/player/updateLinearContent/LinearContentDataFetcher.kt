/*
 * Supplies channel data for a linear stream, keeping one ChannelData and advancing it locally
 * before going back to the network. getLinearContent moves the next queued program into
 * currentProgram while the queue has items. When the queue is empty or nothing is held, it calls
 * getLinearContentFromNetworkAndParseData, which maps the GraphQL result into ChannelData,
 * ProgramData and ScheduleTime. The network helper times each request and records success, error
 * and GraphQL error counters through MetricsLogger.
 */
package com.amazon.imdb.tv.mobile.app.player.updateLinearContent

import com.amazon.imdb.tv.logging.piiAwareLogger
import com.amazon.imdb.tv.GetLinearContentQuery
import com.amazon.imdb.tv.TitleId
import com.amazon.imdb.tv.identity.exceptions.AccessTokenUnavailableException
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger
import com.amazon.imdb.tv.network.NetworkManager
import com.apollographql.apollo.api.Error
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import com.bugsnag.android.Bugsnag
import com.bugsnag.android.Severity
import org.slf4j.Logger
import java.math.BigDecimal

class LinearContentDataFetcher(
    private val networkManager: NetworkManager,
    private val metricsLogger: MetricsLogger,
    ) {

    private val logger: Logger by piiAwareLogger(this)
    /**
     * Shared by all calls. comingUpNext is always non-null once parsed, so a null queue means
     * nothing is held or the last fetch produced no data.
     */
    private var channel: ChannelData? = null

    suspend fun getLinearContent(id: TitleId): ChannelData? {
        val comingUpNext = channel?.comingUpNext
        if (comingUpNext != null) {
            if (comingUpNext.isNotEmpty()) {
                logger.debug("Removing item from Coming Up Next Queue")
                // Each call consumes one queued program. With three queued, the next three calls
                // make no request, and the fourth finds the queue empty and refetches.
                channel!!.currentProgram = comingUpNext.removeFirst()
            } else {
                metricsLogger.recordOECounterMetric("LinearContentComingUpNextQueueEmpty")
                // A failed fetch stores null, so the next call goes straight to the network again.
                channel = getLinearContentFromNetworkAndParseData(id)
            }
        } else {
            channel = getLinearContentFromNetworkAndParseData(id)
        }
        return channel
    }

    suspend fun getLinearContentFromNetworkAndParseData(id: TitleId): ChannelData? {
        var respChannelData: ChannelData? = null

        // This is null when the request failed or returned no content, which leaves
        // respChannelData null.
        getLinearContentFromNetwork(id)?.data?.content?.let { data ->
            logger.debug("Data from network call: ${data}")
            // Requires the content to be the linear-content variant; any other type makes this
            // cast throw.
            val linearContentData = data as GetLinearContentQuery.AsLinearContent
            // Built even when comingUpNext is absent or empty, so the result always carries a
            // non-null queue, which may be empty.
            val queueData = ArrayDeque<ProgramData>()

            linearContentData.comingUpNext?.let { list ->
                if (list.isNotEmpty()) {
                    // List order is kept, so the first listed program sits at the front and is
                    // popped first.
                    list.forEach { upNext ->
                        queueData.addLast(ProgramData(
                            name = upNext.name,
                            scheduleTime = ScheduleTime(
                                startDateTimestampUTC = upNext.scheduleTime.startDateTimestampUTC.toString().toLong(),
                                endDateTimestampUTC = upNext.scheduleTime.endDateTimestampUTC.toString().toLong(),
                            ),
                        ))
                    }
                }
            }

            // Schedule timestamps are converted through their string form to Long: a scalar
            // printing as 1200 gives 1200L, and text that is not a whole number throws
            // NumberFormatException.
            respChannelData = ChannelData (
                contentId = linearContentData.contentId,
                name = linearContentData.name,
                currentProgram = ProgramData(
                    name = linearContentData.currentProgram.name,
                    scheduleTime = ScheduleTime(
                        startDateTimestampUTC = linearContentData.currentProgram.scheduleTime.startDateTimestampUTC.toString().toLong(),
                        endDateTimestampUTC = linearContentData.currentProgram.scheduleTime.endDateTimestampUTC.toString().toLong(),
                    ),
                ),
                comingUpNext = queueData
            )
        }

        return respChannelData
    }

    private suspend fun getLinearContentFromNetwork(id: TitleId): Response<GetLinearContentQuery.Data>? {
        val getLinearContentLatencyOETimerMetric =
            metricsLogger.getAndStartOETimerMetric(
                "GetLinearContentLatency"
            )
        // Only ApolloException and AccessTokenUnavailableException are caught. Any other exception
        // propagates, and finally still stops the timer.
        try {
            val response = networkManager.getLinearContent(id.id)
            if (response.hasErrors()) {
                logger.error("getLinearContent call has GraphQL error")
                // Only the first error is logged and counted, however many the response holds.
                response.errors?.get(0)?.let { logError(it) }
            } else {
                metricsLogger.recordOECounterMetric(
                    "GetLinearContentSuccess"
                )
            }
            // Returned even when it has errors, so the caller still parses whatever data came
            // back.
            return response
        } catch (e: ApolloException) {
            metricsLogger.recordOECounterMetric(
                "GetLinearContentError_${e.javaClass.simpleName}"
            )
            logger.error("Apollo exception thrown when calling getLinearContent", e)
            return null
        } catch (e: AccessTokenUnavailableException) {
            metricsLogger.recordOECounterMetric(
                "GetLinearContentError_${e.javaClass.simpleName}"
            )
            logger.error("AccessTokenUnavailableException thrown when calling Next Up", e)
            // Returning true from the callback lets Bugsnag send the report.
            Bugsnag.notify(e) {
                it.addMetadata("Details", "Called", "getLinearContentFromNetwork()")
                it.severity = Severity.ERROR
                true
            }
            return null
        } finally {
            // Runs on every path, so latency is recorded for successful, failed and thrown calls
            // alike.
            metricsLogger.stopAndRecordOETimerMetric(getLinearContentLatencyOETimerMetric)
        }
    }
    private fun logError(error: Error) {
        logger.error("getLinearContent GQL errorMessage: ${error.message} ")
        // Extensions must be a LinkedHashMap, and errorCode must be a BigDecimal or absent, or the
        // casts throw. An errorCode of 403 yields the counter GetLinearContentGraphQLError_403.
        error.customAttributes["extensions"]?.let { extensions ->
            extensions as LinkedHashMap<*, *>
            logger.error("getLinearContent GQL error customAttributes: $extensions ")
            (extensions["errorCode"] as BigDecimal?)?.let { errorCodeDecimal ->
                logger.error("getLinearContent GQL errorCode: $errorCodeDecimal ")
                metricsLogger.recordOECounterMetric("GetLinearContentGraphQLError_$errorCodeDecimal")
            }
        }
        // Recorded for every logged error, whether or not a code was found.
        metricsLogger.recordOECounterMetric("GetLinearContentGraphQLError")
    }
}
