/*
 * A playback snapshot whose current position and playable range bounds are all in its single unit.
 */
package com.amazon.video.sdk.player.timeline

/**
 * The player's position at a moment.
 */
interface TimeData {
    /**
     * Unit of the positions.
     */
    val unit: TimeUnit

    val currentPosition: Long

    val playableRange: PlayableRange

    /**
     * Index in [Timeline.items] of the item playing.
     */
    val currentTimelineItemIndex: Long
}
