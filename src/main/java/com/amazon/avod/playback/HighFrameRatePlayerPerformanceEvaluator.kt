/*
 * Turns periodic renderer performance samples into high-frame-rate quality decisions. Each
 * accepted call to processPerformanceData compares the sample with the previous one, using
 * lastTimeStamp and lastFrameDropCount, to get a frame drop percentage. It records burst or
 * continual drop events in two sliding window trackers. When either tracker reaches its threshold,
 * it picks a lower bitrate cap from the codec's bitrate-to-resolution map and pushes it to the
 * quality holder, or it restarts for a standard-frame-rate fallback. Evaluation only happens while
 * playbackSessionContext is set, but the previous-sample state advances on every accepted call.
 */
package com.amazon.avod.playback

import com.amazon.avod.content.smoothstream.quality.HighFrameRateQualityHolder
import com.amazon.avod.content.smoothstream.quality.HighFrameRateQualityHolderInterface
import com.amazon.avod.event.PlaybackEventTransport
import com.amazon.avod.media.TimeSpan
import com.amazon.avod.media.VideoResolution
import com.amazon.avod.media.VideoStreamType
import com.amazon.avod.media.playback.support.RendererPerformanceData
import com.amazon.avod.media.playback.util.SlidingWindowEventTracker
import com.amazon.avod.playback.event.playback.HighFrameRateQualityEvent
import com.amazon.avod.playback.session.PlaybackSessionContext
import com.amazon.avod.util.DLog

import java.util.SortedMap

import kotlin.math.min

/** Util class to do player performance evaluation and decide dynamic bitrate capping. */
open class HighFrameRatePlayerPerformanceEvaluator(
    @JvmField val playbackEventBus: PlaybackEventTransport
) {
    /** HFR Player performance evaluation requires a number of states that are kept by this evaluator. **/
    @JvmField
    var lastFrameDropCount: Int = 0
    /**
     * Stays null until the first accepted sample, so that first call has no time delta and records
     * no drop events.
     */
    @JvmField
    var lastTimeStamp: TimeSpan? = null
    /**
     * Set from outside; while it is null, or has no content session, no evaluation runs but
     * lastTimeStamp and lastFrameDropCount still advance.
     */
    @JvmField
    var playbackSessionContext: PlaybackSessionContext? = null

    /** Interface for HFR related config parameters. **/
    @JvmField
    val qualityHolder: HighFrameRateQualityHolderInterface = HighFrameRateQualityHolder

    /** This is the main tracker for player performance evaluator which checks for frame drop burst events. **/
    @JvmField
    val burstFrameDropEventTracker = SlidingWindowEventTracker(
        HighFrameRateQualityHolder.burstFrameDropWindowLength,
        HighFrameRateQualityHolder.burstFrameDropWindowThreshold
    )

    /** This is the main tracker for player performance evaluator which checks for continual frame drop events. **/
    @JvmField
    val continualFrameDropEventTracker = SlidingWindowEventTracker(
        HighFrameRateQualityHolder.continualFrameDropWindowLength,
        HighFrameRateQualityHolder.continualFrameDropWindowThreshold
    )

    /** Guard variable to make sure whether or not HFR Performance Evaluator is enabled. **/
    @JvmField
    val isHFRPerformanceEvaluatorEnabled: Boolean

    /**
     * The enable flag is read once here, so changing the holder's flag later has no effect on an
     * existing evaluator.
     */
    init {
        // Enable HFR Performance Evaluator only when the main player perf eval guard switch is enabled.
        this.isHFRPerformanceEvaluatorEnabled = qualityHolder.isHFRPerformanceEvaluatorEnabled
    }

    /**
     * Expected to be called repeatedly with cumulative renderer counters; results depend on the
     * previous accepted call's timestamp and drop count.
     */
    fun processPerformanceData(eventTimeStamp: TimeSpan, data: RendererPerformanceData?) {
        if (!isHFRPerformanceEvaluatorEnabled) {
            return
        }

        // These early returns also skip the state update at the end, so the next delta spans back
        // to the last accepted sample.
        if (data == null || data.lastDecodedSampleBitrate <= 0) {
            return
        }

        // Milliseconds since the previous accepted sample; null on the first call, which skips
        // drop detection but not the threshold check below.
        val timeDelta: Long? = lastTimeStamp?.let { eventTimeStamp.totalMilliseconds - it.totalMilliseconds }
        val contentSession = playbackSessionContext?.contentSession

        // Leverage video stream information to make quality control decisions.
        if (contentSession != null) {
            // With no video stream in the manifest nothing is evaluated, though the
            // previous-sample state is still updated.
            val stream = contentSession.context.mManifest.videoStream
            if (stream != null) {
                val videoSteamType = stream.fourCC
                // No configured cap for this codec is treated as unlimited.
                val bitrateCap: Int =
                    qualityHolder.getBitrateCap(videoSteamType) ?: Int.MAX_VALUE
                // Effective current cap, the lower of the decoded bitrate and the configured cap;
                // for example 8000000 decoded with a 6000000 cap gives 6000000.
                val currentBitrateCap: Int =
                    min(data.lastDecodedSampleBitrate, bitrateCap)
                val fps: Float = stream.maxFrameRate

                // Drops since the previous sample, because totalRenderDropNum is cumulative.
                val totalFrameDropEvent: Int = data.totalRenderDropNum - lastFrameDropCount

                // Guard from bad data
                if (timeDelta != null && timeDelta > 0) {
                    // Frames expected in the interval; for example 500 ms at 60 fps gives 0.5 * 60
                    // = 30 frames.
                    val totalFrameEvent: Float = TimeSpan.fromMilliseconds(timeDelta).totalSeconds * fps
                    var outputger: StringBuilder

                    // Start evaluation the playback data to determine if any anomalies are detected.
                    // Filter out non-HFR or low FR playback data.
                    if (fps >= qualityHolder.minimumFrameRateRendererPerformanceEvaluation && qualityHolder.isHighFrameRate(fps)) {
                        // With 30 expected frames and 6 dropped, this is 6 * 100.0 / 30 = 20.0
                        // percent; the same value is checked against both the burst and the
                        // continual percentage.
                        val frameDropPercentage: Double = (totalFrameDropEvent * 100.0 / totalFrameEvent.toDouble())

                        // Burst frame drop tracking
                        if (qualityHolder.shouldTrackFrameDropBurst && frameDropPercentage >= qualityHolder.burstFrameDropDetectionPercentage) {
                            outputger = StringBuilder()
                            outputger.append("a burst of FrameDrop detected, ")
                            outputger.append("fps: $fps ")
                            outputger.append("%frameDrop: $frameDropPercentage ")
                            outputger.append("lastDecodedBitrate ${data.lastDecodedSampleBitrate}")
                            DLog.logf("HFRPerf " + outputger.toString())
                            // The event is stamped with the current time, not with eventTimeStamp,
                            // so the tracker windows run on wall-clock time.
                            burstFrameDropEventTracker.recordEvent(TimeSpan.now())
                            if (qualityHolder.shouldReportAllFrameDropAnomalies) {
                                playbackEventBus.postEvent(
                                    HighFrameRateQualityEvent(
                                        TimeSpan.now(),
                                        outputger.toString()
                                    )
                                )
                            }
                        }
                        // Continual frame drop tracking.
                        if (qualityHolder.shouldTrackFrameDropContinual && frameDropPercentage >= qualityHolder.continualFrameDropDetectionPercentage) {
                            outputger = StringBuilder()
                            outputger.append("a continual FrameDrop event detected, ")
                            outputger.append("fps: $fps ")
                            outputger.append("%frameDrop: $frameDropPercentage ")
                            outputger.append("lastDecodedBitrate: ${data.lastDecodedSampleBitrate}")
                            DLog.logf("HFRPerf " + " " + outputger.toString())
                            continualFrameDropEventTracker.recordEvent(TimeSpan.now())
                            if (qualityHolder.shouldReportAllFrameDropAnomalies) {
                                playbackEventBus.postEvent(
                                    HighFrameRateQualityEvent(
                                        TimeSpan.now(),
                                        outputger.toString()
                                    )
                                )
                            }
                        }
                    }
                }

                // By now, we already determine if frame drop burst / continual events occurred; check whether or not
                // the frequency of such events exceeds the threshold value.
                if (burstFrameDropEventTracker.isEventCountGreaterThanOrEqualToThreshold() || continualFrameDropEventTracker.isEventCountGreaterThanOrEqualToThreshold()) {
                    // Either tracker can trigger this branch; the log records which of the two was
                    // at or above its threshold.
                    val performanceMonitorLog = ("BurstFrameDropThresholdBreach: "
                            + burstFrameDropEventTracker.isEventCountGreaterThanOrEqualToThreshold() + " "
                            + "continualFrameDropThresholdBreach: "
                            + continualFrameDropEventTracker.isEventCountGreaterThanOrEqualToThreshold() + " "
                            + "lastDecodedBitrate " + data.lastDecodedSampleBitrate)
                    DLog.logf("HFRPerf " + performanceMonitorLog)
                    playbackEventBus.postEvent(
                        HighFrameRateQualityEvent(
                            TimeSpan.now(),
                            performanceMonitorLog
                        )
                    )
                    // Only H264 and H265 have a bitrate-to-resolution map; any other fourCC leaves
                    // this null, so the breach is posted and the trackers cleared without capping
                    // or restarting.
                    val sortedBitrateResMap: SortedMap<Int, VideoResolution>?
                    if ((videoSteamType == VideoStreamType.H264.fourCC)) {
                        sortedBitrateResMap =
                            qualityHolder.getAvcBitrateResolutionMap().toSortedMap()
                    } else if ((videoSteamType == VideoStreamType.H265.fourCC)) {
                        sortedBitrateResMap =
                            qualityHolder.getHevcBitrateResolutionMap().toSortedMap()
                    } else {
                        sortedBitrateResMap = null
                    }
                    if (sortedBitrateResMap != null) {
                        DLog.logf(
                            "HFRPerf currentBitrateCap " + currentBitrateCap + " for "
                                    + videoSteamType
                        )
                        // Starts at the current cap, so if no candidate qualifies the value is
                        // unchanged and the else branch below runs.
                        var newBitrateCap = currentBitrateCap
                        // Keys come in ascending order, and each qualifying bitrate below the
                        // current cap overwrites the last, so the loop ends on the highest
                        // qualifying one; with 2M SD, 4M HD, 6M HD and a current cap of 7M, the
                        // result is 6M.
                        for (bitrate in sortedBitrateResMap.keys) {
                            if (bitrate < currentBitrateCap) {
                                val resolution = sortedBitrateResMap.get(bitrate)
                                // Decide new capping. To care about user perceived video quality, we do not automatically
                                // apply capping below HD unless SD fallback is allowed.
                                if (qualityHolder.isSDHighFrameRateFallbackAllowed && VideoResolution.ResolutionBand.SD.satisfiesOrExceeds(
                                        resolution!!.mWidth, resolution.mHeight
                                    ) || VideoResolution.ResolutionBand.HD.satisfiesOrExceeds(
                                        resolution!!.mWidth, resolution.mHeight
                                    )
                                ) {
                                    // A bitrate qualifies if its resolution meets HD, or if it
                                    // meets SD and SD fallback is allowed; the && binds before the
                                    // ||.
                                    newBitrateCap = bitrate
                                }
                            }
                        }

                        // Equality means no lower bitrate qualifies, so the player is already at
                        // the lowest allowed HFR cap.
                        if (newBitrateCap < currentBitrateCap) {
                            val msg = ("apply dynamic quality capping "
                                    + videoSteamType + " currentBitrateCap "
                                    + currentBitrateCap + " newBitrateCap " + newBitrateCap
                                    + " newResolutionCap "
                                    + sortedBitrateResMap[newBitrateCap]!!.resolutionBand.name)

                            DLog.logf("HFRPerf $msg")
                            playbackEventBus.postEvent(
                                HighFrameRateQualityEvent(
                                    TimeSpan.now(),
                                    msg
                                )
                            )
                            // Both the bitrate cap and the matching resolution band name are
                            // stored for this codec.
                            qualityHolder.updateBitrateCap(newBitrateCap, videoSteamType);
                            qualityHolder.updateResolutionCap(
                                sortedBitrateResMap[newBitrateCap]!!.resolutionBand.name,
                                videoSteamType
                            )
                            // The broadcast comes after both updates, so anything it notifies can
                            // see the new bitrate and resolution caps together.
                            qualityHolder.broadcastBitrateCappingUpdate()
                            // Decide whether or not to restart the player on dynamic capping.
                            if (qualityHolder.shouldRestartPlayerOnHFRDynamicCapping) {
                                val restartInfo: String =
                                    "HFRPerf evaluator applying dynamic bitrate capping to $newBitrateCap, restarting..."
                                DLog.logf(restartInfo)
                                playbackEventBus.postEvent(
                                    PlaybackRestartEvent(
                                        PlaybackRestartEvent.PLAYER_PERF_EVALUATOR_HFR_DYNAMIC_CAPPING,
                                        -1,
                                        -1,
                                        null,
                                        null,
                                        null,
                                        false,
                                        null,
                                        restartInfo
                                    )
                                )
                            }
                        } else {
                            // Once no lower cap exists, a further breach either gives up on HFR
                            // playback with a restart or is only reported.
                            if (qualityHolder.isPlayerRestartOnHFRPerformanceAnomalyEnabled) {
                                val restartInfo: String =
                                    "HFRPerf evaluator identified frame drop anomalies at minimum allowed HFR bitrate $currentBitrateCap, restarting..."
                                DLog.logf(restartInfo)
                                // HFR playback is disabled in the holder before the SFR fallback
                                // restart event is posted.
                                qualityHolder.disableHFRPlaybackForPerfIssues()
                                playbackEventBus.postEvent(
                                    PlaybackRestartEvent(
                                        PlaybackRestartEvent.PLAYER_PERF_EVALUATOR_SFR_FALLBACK,
                                        -1,
                                        -1,
                                        null,
                                        null,
                                        null,
                                        false,
                                        null,
                                        restartInfo
                                    )
                                )
                            } else {
                                // Neither the caps nor HFR playback change on this path; the
                                // anomaly is only posted as an event.
                                val msg: String =
                                    "Ignoring frame drop anomaly as player capped to minimum allowed bitrate $currentBitrateCap"
                                playbackEventBus.postEvent(
                                    HighFrameRateQualityEvent(
                                        TimeSpan.now(),
                                        msg
                                    )
                                )
                            }
                        }
                    }
                    // Both trackers' event timestamp collections are emptied after every breach,
                    // whether a cap was applied, a restart requested, or nothing done.
                    burstFrameDropEventTracker.mEventTimeStamps.clear()
                    continualFrameDropEventTracker.mEventTimeStamps.clear()
                }
            }
        }
        // Reached by every call that passed the two early returns, even when no session or video
        // stream was available.
        lastTimeStamp = eventTimeStamp
        lastFrameDropCount = data.totalRenderDropNum
    }
}
