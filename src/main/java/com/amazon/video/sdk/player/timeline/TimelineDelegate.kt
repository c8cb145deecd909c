/*
 * Turns a video presentation and its ad plan into a Timeline. A null presentation gives an empty
 * timeline, and a live stream gives one feature item in epoch time. On-demand content becomes
 * feature segments interleaved with one item per ad clip, built in a single pass over the breaks
 * that carries the previous break's relative start and absolute end forward.
 */
package com.amazon.video.sdk.player.timeline

import com.amazon.avod.media.ads.AdPlan
import com.amazon.avod.media.playback.VideoPresentation
import com.amazon.video.sdk.player.timeline.metadata.AdMetadataData

open class TimelineDelegate {

    /**
     * Update the instance of [Timeline] based on new presentation and ad plan.
     */
    internal fun updateTimeline(
        presentation: VideoPresentation?,
        adPlan: AdPlan
    ): Timeline {
        return if (presentation != null) {
            // A live item sets no start or end, so its range stays open, in epoch milliseconds.
            if (presentation.specification.isLiveStream) {
                TimelineImpl(
                    mutableListOf(
                        TimelineItemData(
                            timeUnit = TimeUnit.EPOCH_MILLIS,
                            contentInfo = ContentInfoData(
                                titleId = presentation.specification.mTitleId,
                                contentType = ContentType.FEATURE
                            )
                        )
                    )
                )
            } else {
                val timelineItems = mutableListOf<TimelineItem>()
                val isCountdownEnabled = adPlan.showCountdownTimer()
                val contentInfo = ContentInfoData(
                    titleId = presentation.specification.mTitleId,
                    contentType = ContentType.FEATURE
                )

                // Example: duration 60000 and one break at relative and absolute 20000, lasting
                // 10000, with clips of 4000 and 6000. This yields a feature item 0..20000
                // (absolute 0..20000), clips at absolute 20000..24000 and 24000..30000, then a
                // feature item 20000..60000 (absolute 30000..70000).
                val contentDuration = presentation.player.duration
                // Starts at the content length and grows by each break's duration, ending as the
                // absolute end of the whole timeline, 70000 in the example.
                var totalAdDuration = contentDuration

                // These hold the last break's relative start and absolute end; both are 0 before
                // any break, so the first feature segment starts at 0 on both clocks.
                var lastTimelineItemUnadjustedStartTime = 0L
                var lastTimelineItemUnadjustedEndTime = 0L

                // Never reset between breaks, so offsetInMs counts all earlier clips, including
                // those of earlier breaks, plus the current clip: 4000, then 10000 in the example.
                var totalBreakDuration = 0L
                adPlan.breaks.forEach { adBreak ->
                    val adBreakStartTime = adBreak.relativeStartTime.totalMilliseconds
                    val originalBreakStartTime = adBreak.absoluteStartTime.totalMilliseconds
                    val breakDuration = adBreak.duration.totalMilliseconds
                    val originalBreakEndTime = originalBreakStartTime + breakDuration

                    // A break starting at or before the previous break's absolute end adds no
                    // feature segment between the two.
                    if (originalBreakStartTime > lastTimelineItemUnadjustedEndTime) {
                        timelineItems.add(
                            TimelineItemData(
                                startTime = lastTimelineItemUnadjustedStartTime,
                                endTime = adBreakStartTime,
                                contentInfo = contentInfo,
                                absoluteStartTime = lastTimelineItemUnadjustedEndTime,
                                absoluteEndTime = originalBreakStartTime
                            )
                        )
                    }
                    lastTimelineItemUnadjustedStartTime = adBreakStartTime
                    lastTimelineItemUnadjustedEndTime = originalBreakEndTime

                    totalAdDuration += breakDuration
                    var clipStartTime = 0L
                    adBreak.clips.forEach { clip ->
                        val clipDuration = clip.duration.totalMilliseconds
                        val adBreakClipOriginalStartTime = originalBreakStartTime + clipStartTime
                        // Increase the break duration for this clip
                        totalBreakDuration += clipDuration

                        // Each clip item runs 0..duration on its own clock, and only its absolute
                        // times place it in the timeline. The title is the ad id, or an empty
                        // string when the id is null.
                        timelineItems.add(
                            TimelineItemData(
                                timeUnit = TimeUnit.CONTENT_MILLIS,
                                startTime = 0L,
                                endTime = clipDuration,
                                contentInfo = ContentInfoData(
                                    titleId = clip.adId ?: "",
                                    contentType = ContentType.ADVERTISEMENT,
                                    AdMetadataData(
                                        showCountdownTimer = isCountdownEnabled,
                                        skipOffset = clip.adSkipInfo?.mSkipOffset,
                                        showSkipCountdownTimer = clip.adSkipInfo?.mShowTimer,
                                        clickThroughUri = clip.infoUrl,
                                        extensions = clip.extensions,
                                        offsetInMs = totalBreakDuration
                                    )
                                ),
                                absoluteStartTime = adBreakClipOriginalStartTime,
                                absoluteEndTime = adBreakClipOriginalStartTime + clipDuration
                            )
                        )
                        clipStartTime += clipDuration
                    }
                }

                // Last timeline item
                if (lastTimelineItemUnadjustedEndTime < totalAdDuration) {
                    // The trailing feature segment runs from the last break's relative start to
                    // the content end, and is added only while the last break ends before
                    // totalAdDuration.
                    timelineItems.add(
                        TimelineItemData(
                            startTime = lastTimelineItemUnadjustedStartTime,
                            endTime = contentDuration,
                            contentInfo = contentInfo,
                            absoluteStartTime = lastTimelineItemUnadjustedEndTime,
                            absoluteEndTime = totalAdDuration
                        )
                    )
                }
                TimelineImpl(timelineItems)
            }
        } else {
            TimelineImpl()
        }
    }
}
