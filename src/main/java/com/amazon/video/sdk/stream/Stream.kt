package com.amazon.video.sdk.stream

/**
 * A stream of the content (audio, timed text or video) that the player can select.
 */
interface Stream {
    val id: String
}
