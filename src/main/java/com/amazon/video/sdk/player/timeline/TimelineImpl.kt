package com.amazon.video.sdk.player.timeline

/**
 * Identifies an ordered timeline object
 *
 * @property items An optional list of objects on the timeline
 */
data class TimelineImpl(
    override val items: List<TimelineItem> = emptyList()
) : Timeline {
    /**
     * Lets extension functions be declared on TimelineImpl.Companion.
     */
    companion object
}
