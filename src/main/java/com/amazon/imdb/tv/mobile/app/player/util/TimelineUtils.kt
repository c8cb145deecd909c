/*
 * Formats millisecond values as zero-padded hours:minutes:seconds text and measures durations on a
 * player Timeline, either summed over its feature items or for one item picked by index.
 */
package com.amazon.imdb.tv.mobile.app.player.util

import com.amazon.video.sdk.player.timeline.ContentType
import com.amazon.video.sdk.player.timeline.Timeline
import java.util.concurrent.TimeUnit

object TimelineUtils {

    /**
     * Utility function to convert time in milliseconds to string ex: 12:23:34
     */
    fun convertTimeInMsToString(milliseconds: Long): String {
        // Minutes and seconds subtract the whole hours and whole minutes already counted. For
        // example, 3,725,000 ms gives 1 hour, 62 − 60 = 2 minutes and 3725 − 3720 = 5 seconds, so
        // "01:02:05"; hours are not capped at 24.
        return String.format("%02d:%02d:%02d",
            TimeUnit.MILLISECONDS.toHours(milliseconds),
            TimeUnit.MILLISECONDS.toMinutes(milliseconds) - TimeUnit.HOURS.toMinutes(
                TimeUnit.MILLISECONDS.toHours(milliseconds)
            ),
            TimeUnit.MILLISECONDS.toSeconds(milliseconds) - TimeUnit.MINUTES.toSeconds(
                TimeUnit.MILLISECONDS.toMinutes(milliseconds)
            )
        )
    }

    fun getFeatureDurationMillis(timeline: Timeline): Long {
        var durationMs : Long = 0
        for (timelineItem in timeline.items) {
            val offsetMs = timelineItem.startTime
            val endOffsetMs = timelineItem.endTime
            // Only FEATURE items with both bounds set add to the sum, so a timeline with no such
            // items returns 0.
            if (timelineItem.contentInfo.contentType == ContentType.FEATURE && offsetMs != null && endOffsetMs != null) {
                durationMs += endOffsetMs - offsetMs
            }
        }
        return durationMs
    }

    fun getTimelineItemDurationMillis(timeline : Timeline, index : Int) : Long {
        // Returns 0 when either bound is null; index must lie within timeline.items.
        return timeline.items[index].startTime?.toLong()
            ?.let { timeline.items[index].endTime?.minus(it) }
            ?: 0
    }
}
