/*
 * Nullable Long start and end positions that TimeData reports as its playableRange.
 */
package com.amazon.video.sdk.player.timeline

/**
 * The range of positions that can be played; a null bound is open.
 */
interface PlayableRange {
    val start: Long?

    val end: Long?
}
