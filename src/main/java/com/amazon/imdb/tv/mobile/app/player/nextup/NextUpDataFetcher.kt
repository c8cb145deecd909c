package com.amazon.imdb.tv.mobile.app.player.nextup

import com.amazon.imdb.tv.GetNextUpQuery
import com.amazon.imdb.tv.TitleId
import com.amazon.imdb.tv.identity.exceptions.AccessTokenUnavailableException
import com.amazon.imdb.tv.logging.piiAwareLogger
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger
import com.amazon.imdb.tv.mobile.app.player.model.PlayableContentType
import com.amazon.imdb.tv.mobile.app.player.model.StartPlaybackProps
import com.amazon.imdb.tv.network.NetworkManager
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import com.bugsnag.android.Bugsnag
import com.bugsnag.android.Severity
import java.math.BigDecimal
import kotlin.math.roundToLong
import org.slf4j.Logger

class NextUpDataFetcher(val networkManager: NetworkManager, val metricsLogger: MetricsLogger) {

    val logger: Logger by piiAwareLogger()
    var nextUp: NextUp? = null

    /**
     * Returns the Up Next content from cache if it exists, otherwise requests it from the network
     *
     *  @param titleId  TitleID of the current item that is playing
     *  @return NextUp - data object regarding the Up Next content for the current title.
     */
    suspend fun getNextUpContent(titleId: TitleId): NextUp? {
        // The cache holds a single result whatever titleId is passed, so once set, every later
        // call returns it without a request.
        nextUp?.let {
            logger.debug("Already have next up contents in cache, NOT calling backend")
            return nextUp
        }
        val response = getNextUpContentFromNetwork(titleId)
        // If any link in this chain is null, nextUp stays null, null is returned and no metric is
        // recorded.
        if (response != null
            && response.data != null
            && response.data?.getNextUp != null
            && response.data?.getNextUp?.prioritizedContent != null
        )
            // Only the first prioritized item is used; an empty list records the empty-response
            // metric and returns null.
            if (response.data?.getNextUp?.prioritizedContent?.isNotEmpty()!!) {
                logger.debug("Next Up content response to be returned")
                // The success metric is recorded before parsing, so it counts even when parsing
                // returns null for an unsupported type.
                metricsLogger.recordOECounterMetric(NEXT_UP_SUCCESS)
                val nextUpData: GetNextUpQuery.PrioritizedContent =
                    response.data?.getNextUp?.prioritizedContent?.get(0)!!
                nextUp = parseNextUpData(nextUpData)
            } else {
                metricsLogger.recordOECounterMetric(NEXT_UP_EMPTY_RESPONSE)
            }
        return nextUp
    }

    /**
     * Returns a response object of the Up Next request made to the GetNextUp endpoint and through NetworkManager
     *
     *  @param titleId  TitleID of the current item that is playing
     *  @return Response<GetNextUpQuery.Data> - Apollo API response object from the GetNextUp endpoint
     */
    suspend fun getNextUpContentFromNetwork(titleId: TitleId): Response<GetNextUpQuery.Data>? {
        // Stays null when an Apollo or access-token exception is caught; any other exception
        // propagates to the caller.
        var response: Response<GetNextUpQuery.Data>? = null
        logger.debug("Make the request to get Next Up contents")
        val getNextUpTimer = metricsLogger.getAndStartOETimerMetric(NEXT_UP_LATENCY)
        try {
            val currentTitle = titleId.id
            response = networkManager.getNextUp(currentTitle, 1)
        } catch (e: ApolloException) {
            // The counter name carries the exception type, e.g. "NextUpError_" followed by the
            // exception's simple class name.
            metricsLogger.recordOECounterMetric(NEXT_UP_ERROR + e.javaClass.simpleName)
            logger.error("Apollo exception thrown when calling Next Up", e)
        } catch (error: AccessTokenUnavailableException) {
            metricsLogger.recordOECounterMetric(NEXT_UP_ERROR + error.javaClass.simpleName)
            logger.error("AccessTokenUnavailableException thrown when calling Next Up", error)
            // Only access-token failures are reported to Bugsnag; returning true lets the event be
            // sent.
            Bugsnag.notify(error) { event ->
                event.addMetadata("Details", "Called", "getNextUpContentFromNetwork()")
                event.severity = Severity.ERROR
                true
            }
        } finally {
            logger.debug("getNextUpContent completed")
            // Stopped in finally, so latency is recorded on success and on caught or propagating
            // failures alike.
            metricsLogger.stopAndRecordOETimerMetric(getNextUpTimer)
        }
        return response
    }

    /**
     *  @param contentLengthInSeconds Number of seconds within the length of the current content.
     *  @param videoProgressPercentage Percentage value ranging from 1.0 to 100.0 of the content already watched.
     *  @param endCreditsTime End credits start time in milliseconds
     *  @return Position in milliseconds at which the video will start playing, or 0 if it falls at or after the end credits.
     **/
    fun getStartPositionForNextUpContent(
        contentLengthInSeconds: Long,
        videoProgressPercentage: Double,
        endCreditsTime: BigDecimal?
    ): Long {
        // Example: 50.0% of 1200 s gives 0.5 × 1,200,000 = 600,000 ms.
        val startPositionMs =
            (videoProgressPercentage / 100 * (contentLengthInSeconds * 1000)).roundToLong()

        // Example: 96% of 1200 s gives 1,152,000 ms; with end credits at 1,150,000 ms the result
        // is 0. Without endCreditsTime the computed position is always returned. toLong() drops
        // any fractional milliseconds of the end-credits time.
        return if (endCreditsTime != null && startPositionMs >= endCreditsTime.toLong()) 0L else startPositionMs
    }

    /**
     * Returns a NextUp object from the response mapped from the Up Next request to the GetNextUp endpoint
     *
     *  @param prioritizedContent  Object from the Up Next response
     *  @return NextUp containing both NextUpViewData and StartPlaybackProps model classes based on the response provided,
     *  or null for an unsupported content type
     */
    fun parseNextUpData(prioritizedContent: GetNextUpQuery.PrioritizedContent): NextUp? {
        logger.debug("Parse PrioritizedContent from response to construct a NextUp model object")
        // Dispatches on the GraphQL type name; any type other than Episode or MovieContent yields
        // null.
        when (prioritizedContent.__typename()) {
            "Episode" -> {
                val nextUpEpisode: GetNextUpQuery.AsEpisode = prioritizedContent as GetNextUpQuery.AsEpisode
                val name =
                    "S" + nextUpEpisode.seasonNumber + ", E" + nextUpEpisode.episodeNumber + " • " + nextUpEpisode.name
                val regulatoryRating = nextUpEpisode.regulatoryRating
                val image = nextUpEpisode.episodeImages as LinkedHashMap<* ,*>
                val endCreditsTime = nextUpEpisode.timecode?.endCreditsTime as BigDecimal?
                val durationInSeconds = nextUpEpisode.description.contentLengthInSeconds?.toLong() ?: 0
                val watchedPercentage = nextUpEpisode.watchedPercentage
                var startAtMillis: Long = 0
                // With no watched percentage, playback starts at 0.
                if (watchedPercentage != null) {
                    startAtMillis = getStartPositionForNextUpContent(
                        durationInSeconds,
                        watchedPercentage,
                        endCreditsTime
                    )
                }
                val itemProducerId = nextUpEpisode.itemProducerID
                logger.info("Next Up Episode : {}", name)
                return NextUp(
                    NextUpViewData(name, regulatoryRating, image),
                    StartPlaybackProps(
                        contentId = nextUpEpisode.contentId,
                        name = nextUpEpisode.name,
                        playableContentType = PlayableContentType.EPISODE,
                        seriesName = nextUpEpisode.seriesName,
                        seasonNumber = nextUpEpisode.seasonNumber,
                        episodeNumber = nextUpEpisode.episodeNumber,
                        position = startAtMillis,
                        contentLengthInSeconds = durationInSeconds,
                        endCreditsTime = endCreditsTime?.toLong(),
                        itemProducerID = itemProducerId
                    )
                )
            }
            "MovieContent" -> {
                val nextUpMovie: GetNextUpQuery.AsMovieContent = prioritizedContent as GetNextUpQuery.AsMovieContent
                val regulatoryRating = nextUpMovie.regulatoryRating
                val image = nextUpMovie.images as LinkedHashMap<* ,*>
                val endCreditsTime = nextUpMovie.timecode?.endCreditsTime as BigDecimal?
                val durationInSeconds = nextUpMovie.description.contentLengthInSeconds?.toLong() ?: 0
                val watchedPercentage = nextUpMovie.watchedPercentage
                var startAtMillis: Long = 0
                // With no watched percentage, playback starts at 0.
                if (watchedPercentage != null) {
                    startAtMillis = getStartPositionForNextUpContent(
                        durationInSeconds,
                        watchedPercentage,
                        endCreditsTime
                    )
                }
                val itemProducerId = nextUpMovie.itemProducerID
                logger.info("Next Up Movie : {}", nextUpMovie.name)
                return NextUp(
                    NextUpViewData(nextUpMovie.name, regulatoryRating, image),
                    StartPlaybackProps(
                        contentId = nextUpMovie.contentId,
                        name = nextUpMovie.name,
                        playableContentType = PlayableContentType.MOVIE,
                        seriesName = null,
                        seasonNumber = null,
                        episodeNumber = null,
                        position = startAtMillis,
                        contentLengthInSeconds = durationInSeconds,
                        endCreditsTime = endCreditsTime?.toLong(),
                        itemProducerID = itemProducerId
                    )
                )
            }
            else -> { return null }
        }
    }

    /**
     * Counter and timer names sent to metricsLogger; NEXT_UP_ERROR is a prefix completed with the
     * exception class name.
     */
    companion object {
        private const val NEXT_UP_SUCCESS = "NextUpSuccess"
        private const val NEXT_UP_EMPTY_RESPONSE = "NextUpEmptyResponse"
        private const val NEXT_UP_LATENCY = "NextUpLatency"
        private const val NEXT_UP_ERROR = "NextUpError_"
    }
}
