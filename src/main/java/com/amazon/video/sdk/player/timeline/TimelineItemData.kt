package com.amazon.video.sdk.player.timeline

/**
 * Specifies a timeline item, or object.
 *
 * @property timeUnit The time unit value for [TimelineItem.startTime] and
 * [TimelineItem.endTime]
 * @property startTime The start time for this object in [timeUnit]
 * @property endTime The end time for this object in [timeUnit]
 * @property contentInfo The [ContentInfo] instance
 * @property absoluteStartTime The start time for this object in absolute time
 * - uses playable range values (see [PlayableRange.start], [PlayableRange.end]) as the reference.
 * @property absoluteEndTime The end time for this object in absolute time.
 * - uses playable range values (see [PlayableRange.start], [PlayableRange.end]) as the reference.
 */
data class TimelineItemData(
    val timeUnit: TimeUnit = TimeUnit.CONTENT_MILLIS,
    override val startTime: Long? = null,
    override val endTime: Long? = null,
    override val contentInfo: ContentInfo,
    val absoluteStartTime: Long? = startTime,
    val absoluteEndTime: Long? = endTime
) : TimelineItem
