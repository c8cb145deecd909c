package com.amazon.video.sdk.player

import com.amazon.avod.media.TimeSpan
import com.amazon.video.sdk.player.timeline.TimeUnit

interface PositionConfig {
    /**
     * The starting point one wants the playback to start from.
     */
    val position: Long?

    /**
     * Time unit for [PositionConfig.position].
     */
    val timeUnit: TimeUnit

    /**
     * LIVE_POINT uses the largest TimeSpan as a marker for the live edge, not as a real offset.
     */
    companion object {
        /**
         * Refers back to the current live point
         */
        val LIVE_POINT: TimeSpan = TimeSpan.MAX_VALUE
    }
}
