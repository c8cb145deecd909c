package com.amazon.video.sdk.player.timeline

/**
 * Specifies a playable range on the timeline.
 *
 * @param unit A unit type for [start] and [end]
 * @property start The start of the playable range in [unit]
 * @property end The end of the playable range in [unit]
 */
class PlayableRangeData(
    unit: TimeUnit = TimeUnit.CONTENT_MILLIS,
    override val start: Long? = null,
    override val end: Long? = null
) : PlayableRange
