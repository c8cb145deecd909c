package com.amazon.video.sdk.player.timeline

/**
 * One item of a [Timeline] and where it lies on it.
 */
interface TimelineItem {
    /**
     * Start of the item, or null when not known.
     */
    val startTime: Long?

    /**
     * End of the item, or null when not known.
     */
    val endTime: Long?

    /**
     * What the item plays.
     */
    val contentInfo: ContentInfo
}
