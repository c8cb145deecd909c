package com.amazon.avod.content.smoothstream.streamstate.retentionpolicy

import com.amazon.avod.content.ContentSessionContext
import com.amazon.avod.content.ContentSessionState
import com.amazon.avod.content.config.LiveStreamingPlaybackConfig
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig
import com.amazon.avod.content.dash.quality.heuristic.Heuristics
import com.amazon.avod.content.smoothstream.SmoothStreamingURI
import com.amazon.avod.media.downloadservice.DownloadService
import com.amazon.avod.util.DLog
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

/**
 * This [RetentionPolicy] keeps a future buffer that may reach up to the live edge. The end of the retention window
 * does not move backwards unless playback falls behind it by more than the streaming future buffer size.
 */
class AscendingLiveEdgeSlidingWindowPolicy(private val contentSessionState: ContentSessionState,
                                           private val heuristics: Heuristics?,
                                           private val downloadService: DownloadService) : RetentionPolicy {
        private val playbackConfig: SmoothStreamingPlaybackConfig = SmoothStreamingPlaybackConfig.INSTANCE
        private val liveStreamingConfig: LiveStreamingPlaybackConfig = LiveStreamingPlaybackConfig.SingletonHolder.INSTANCE
        /**
         * The last computed window as (start, end), where only the end is read back. (0, 0) stands
         * for no earlier window. Each call updates it, so results depend on the order of calls.
         */
        private var prevLiveWindow: Pair<Long, Long>
        init {
            prevLiveWindow = Pair(0L,0L)
        }


    override fun shouldRetain(uri: SmoothStreamingURI?, playbackTimeNanos: Long, context: ContentSessionContext): Boolean {
        return try {
            if (uri == null || uri.isExpired) {
                return false
            }
            // The end of the media time window of the content session state is used as the live edge
            val currentLiveEdgeNanos = contentSessionState.mediaTimeWindowEndNanos
            val futureBufferInNanos = TimeUnit.SECONDS.toNanos(liveStreamingConfig.getLiveStreamingFutureBufferSizeSeconds(heuristics).toLong())
            val streamingFutureBufferNanos = TimeUnit.SECONDS.toNanos(playbackConfig.getStreamingFutureBufferSizeSeconds(heuristics).toLong())
            // The smaller of the streaming future buffer and the room left before the live edge.
            // Example: live edge 100 s, live future buffer 10 s, playback 90 s and front margin 5
            // s give 15 s. With a 30 s streaming future buffer, the cap is 15 s.
            val maxBufferInNano = min(streamingFutureBufferNanos,
                    currentLiveEdgeNanos + futureBufferInNanos - playbackTimeNanos - contentSessionState.mLiveDynamicFrontMargin.mCurrentFrontMarginNanos)

            val windowStartTime: Long
            var windowEndTime: Long
            downloadService.setMaxPrimaryContentBufferInNanos(maxBufferInNano)
            // Example: previous end 120 s, streaming future buffer 30 s. Playback at 80 s resets
            // the window, while playback at 95 s keeps the old end. Without this reset, a seek
            // back would keep the end far ahead of playback.
            if (playbackTimeNanos < prevLiveWindow.second - streamingFutureBufferNanos) {
                // Playback is far behind the previous window end, so the previous window is dropped
                prevLiveWindow = Pair(0L,0L)
            }
            val playbackPastBufferSizeNanos: Long = TimeUnit.SECONDS.toNanos(playbackConfig.getStreamingPastBufferSizeSeconds(heuristics).toLong())
            windowStartTime = max(playbackTimeNanos - playbackPastBufferSizeNanos, 0L)
            // The window end is kept at least at the previous window end
            windowEndTime = max(playbackTimeNanos + maxBufferInNano, prevLiveWindow.second)
            prevLiveWindow = Pair(windowStartTime, windowEndTime)

            val contentStartTime = uri.presentationTimeInNanos
            val contentEndTime = contentStartTime + uri.durationInNanos
            val overlapEnd = min(windowEndTime, contentEndTime)
            val overlapStart = max(windowStartTime, contentStartTime)
            // Both bounds are inclusive, so a fragment that only touches a window edge is
            // retained.
            overlapStart <= overlapEnd
        } catch (e: IndexOutOfBoundsException) {
            // On an index error the fragment is not retained.
            DLog.exceptionf(e, "AscendingLiveEdgeSlidingWindowPolicy throwing IOOBE: ")
            false
        }
    }
}
