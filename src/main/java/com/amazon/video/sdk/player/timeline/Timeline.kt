package com.amazon.video.sdk.player.timeline

/**
 * The ordered items (feature and ad clips) that make up what the player plays.
 */
interface Timeline {
    /**
     * Items in play order.
     */
    val items: List<TimelineItem>
}
