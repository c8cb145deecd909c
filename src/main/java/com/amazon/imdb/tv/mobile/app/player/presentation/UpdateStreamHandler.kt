/*
 * Reports playback progress to a remote stream-update service and keeps reporting it on a timer.
 * updateStream is the entry point and hands work to execute. execute runs each network call on the
 * single-thread scheduler, records latency and outcome metrics, and adopts the server's callback
 * interval. For non-STOP events it also replaces the scheduler with a fresh one that repeats PLAY
 * or PAUSE reports. A STOP sets a flag that blocks further rescheduling, and the scheduler is shut
 * down after the STOP request runs.
 */
package com.amazon.imdb.tv.mobile.app.player.presentation

import com.amazon.imdb.tv.PlaybackContent
import com.amazon.imdb.tv.PlaybackContentType
import com.amazon.imdb.tv.logging.piiAwareLogger
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger
import com.amazon.imdb.tv.mobile.app.player.model.UpdateStreamResponse
import com.amazon.imdb.tv.network.NetworkManager
import com.amazon.imdb.tv.network.api.okhttp.UpdateStreamEventType
import com.amazon.imdb.tv.player.PlayerManager
import com.fasterxml.jackson.databind.ObjectMapper
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Response

/**
 * Entity which schedules and calls stream update api
 *
 * @property networkManager - interface for calling api to update stream/bookmark
 */
class UpdateStreamHandler(
    private val networkManager: NetworkManager,
    private val playerManager: PlayerManager,
    private val playbackContent: PlaybackContent,
    private val metricsLogger: MetricsLogger,
    private var updateStreamScheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(),
) {
    private val logger by piiAwareLogger()
    private val objectMapper = ObjectMapper()
    /**
     * Seconds between periodic reports; replaced by the server's statusCallbackIntervalSeconds
     * after each 200 response and read only when a new fixed-rate schedule is built.
     */
    private var updateStreamInterval = 30
    var isAdsPlaying = AtomicBoolean(false)
    /**
     * Set by a STOP and never cleared in this class, so once stopped the handler never reschedules
     * again.
     */
    private val isStopRequested = AtomicBoolean(false)
    /**
     * Position sent by every periodic report; -1 means unset, in which case the first reschedule
     * fills it from the player, and after that this class leaves it to the caller.
     */
    var lastFeaturePosition = -1L

    private fun execute(
        eventType: UpdateStreamEventType,
        position: Long,
        shouldReschedule: Boolean,
    ) {
        logger.debug(
            "Submitting update stream request. position: $position, eventType: ${eventType.name}, " +
                "shouldReschedule: $shouldReschedule, isAdsPlaying: $isAdsPlaying"
        )
        // The outer catch covers the submit itself, such as a RejectedExecutionException when the
        // scheduler has already been shut down.
        try {
            updateStreamScheduler
                .submit {
                    val updateStreamTimer =
                        metricsLogger.getAndStartOETimerMetric("UpdateStreamLatency")
                    var response: Response? = null
                    try {
                        // Positions arrive in milliseconds and are truncated to whole seconds,
                        // e.g. 45900 ms becomes 45 (sent as 45.0 for VOD).
                        response =
                            when (playbackContent.contentType) {
                                PlaybackContentType.VOD ->
                                    networkManager.updateStreamForVod(
                                        eventType,
                                        playbackContent,
                                        TimeUnit.MILLISECONDS.toSeconds(position).toDouble()
                                    )
                                PlaybackContentType.LINEAR ->
                                    networkManager.updateStreamForLinear(
                                        eventType,
                                        playbackContent,
                                        TimeUnit.MILLISECONDS.toSeconds(position)
                                    )
                            }
                    } catch (ex: Exception) {
                        // A failed call leaves response null, so neither status branch below runs,
                        // but the rescheduling step still does.
                        logger.error("Exception while doing updateStream", ex)
                        metricsLogger.recordOECounterMetric("UpdateStreamError_${ex::class.java.simpleName}")
                    } finally {
                        // The timer is stopped whether or not the call threw, so failed calls are
                        // included in the latency metric.
                        metricsLogger.stopAndRecordOETimerMetric(updateStreamTimer)
                    }

                    if (response?.code == 200) {
                        metricsLogger.recordOECounterMetric("UpdateStreamSuccess")
                        val body = response.body?.string()
                        logger.debug(
                            "UpdateStream Result: eventType: $eventType, shouldResechedule: " +
                                "$shouldReschedule, response: $body"
                        )
                        val updateStreamResponse =
                            objectMapper.readValue<UpdateStreamResponse>(
                                body,
                                UpdateStreamResponse::class.java
                            )
                        // A missing message, body or interval falls back to 30 seconds; e.g. a
                        // server value of 60 makes the next schedule wait 60 s before the first
                        // report and between reports.
                        val updatedInterval =
                            updateStreamResponse?.message?.body?.statusCallbackIntervalSeconds
                                ?: 30
                        if (updateStreamInterval != updatedInterval) {
                            updateStreamInterval = updatedInterval
                        }
                    } else if (response != null) {
                        logger.debug(
                            "Error while calling bookmarking service, status code: ${response.code}"
                        )
                        metricsLogger.recordOECounterMetric("UpdateStreamError_${response.code}")
                    }

                    // Only calls from updateStream with a non-STOP event pass true; periodic
                    // reports pass false, so an interval the server changes during them takes
                    // effect only at the next PLAY or PAUSE update.
                    if (shouldReschedule && !isStopRequested.get()) {
                        if (!updateStreamScheduler.isShutdown) {
                            // Ends the previous periodic schedule before a new executor replaces
                            // the field, so only the newest fixed-rate task keeps running.
                            updateStreamScheduler.shutdownNow()
                        }
                        if (lastFeaturePosition == -1L) {
                            lastFeaturePosition = playerManager.getCurrentPosition()
                        }
                        updateStreamScheduler = Executors.newSingleThreadScheduledExecutor()
                        updateStreamScheduler.scheduleAtFixedRate(
                            {
                                // Each tick picks the event from the player's current state and
                                // goes through execute, which submits onto the newly created
                                // scheduler.
                                if (playerManager.isPlaying) {
                                    execute(UpdateStreamEventType.PLAY, lastFeaturePosition, false)
                                } else {
                                    execute(UpdateStreamEventType.PAUSE, lastFeaturePosition, false)
                                }
                            },
                            updateStreamInterval.toLong(),
                            updateStreamInterval.toLong(),
                            TimeUnit.SECONDS
                        )
                    }
                    // A STOP shuts the scheduler down after its own request has run, which also
                    // cancels the periodic task.
                    if (eventType == UpdateStreamEventType.STOP && !updateStreamScheduler.isShutdown) {
                        updateStreamScheduler.shutdownNow()
                    }
                }
        } catch (ex: Exception) {
            logger.error("Exception while doing updateStream", ex)
            metricsLogger.recordOECounterMetric("UpdateStreamError_${ex::class.java.simpleName}")
        }
    }

    /**
     * Method which stops existing scheduler, executes update stream in a new thread and
     * schedules new update stream at configure interval.
     *
     * @param eventType - valid event types are Play, Pause and Stop.
     * @param position - current playback position of the item.
     */
    @Synchronized
    fun updateStream(
        eventType: UpdateStreamEventType,
        position: Long,
    ) {
        // Setting the flag before execute means any task still running that checks it afterwards
        // skips rescheduling.
        if (eventType == UpdateStreamEventType.STOP) {
            isStopRequested.set(true)
            execute(eventType, position, false)
        } else {
            execute(eventType, position, true)
        }
    }

    companion object
}
