package com.amazon.video.sdk.player.timeline

/**
 * Specifies playback time data
 *
 * @property unit A unit type for [currentPosition] and
 * - [PlayableRange.start]
 * - [PlayableRange.end]
 * @property currentPosition The current playback position in [unit]
 * @property playableRange [PlayableRange] instance applicable to the current position.
 * @property currentTimelineItemIndex Timeline item index at the [currentPosition]
 */
data class TimeDataImpl(
    override val unit: TimeUnit,
    override val currentPosition: Long,
    override val playableRange: PlayableRange,
    override val currentTimelineItemIndex: Long
) : TimeData
