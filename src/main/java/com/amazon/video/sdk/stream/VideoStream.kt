package com.amazon.video.sdk.stream

/**
 * The video stream of the content.
 */
interface VideoStream : Stream<VideoVariant> {
    /**
     * The variant playing, or null when not known.
     */
    var activeVariant: VideoVariant?
}
