/*
 * Defines the closed set of events a player can report; each variant carries one payload of state,
 * time data, timeline or error, except TimelineEnded.
 */
package com.amazon.video.sdk.player

import com.amazon.video.sdk.player.error.PlaybackError
import com.amazon.video.sdk.player.timeline.TimeData
import com.amazon.video.sdk.player.timeline.Timeline

sealed class PlayerEvent {
    data class ContentStateChange(val contentState: ContentState) : PlayerEvent()
    data class PlaybackStateChange(val playbackState: PlaybackState) : PlayerEvent()
    data class TimeDataChange(val timeData: TimeData) : PlayerEvent()
    data class TimelineChange(val timeline: Timeline) : PlayerEvent()
    /**
     * ContentError and PlayerError wrap the same PlaybackError type, so receivers must tell them
     * apart by the variant, not by the payload.
     */
    data class ContentError(val playbackError: PlaybackError) : PlayerEvent()
    data class PlayerError(val playbackError: PlaybackError) : PlayerEvent()
    /**
     * A singleton object, so every emission is the same instance and carries no data.
     */
    object TimelineEnded : PlayerEvent()
}
