package com.amazon.video.sdk.stream

/**
 * Enum defining the value of the `subtype` property of a audio stream.
 *
 */
enum class AudioType {
    Commentary,
    Descriptive,
    Dialog;

    /**
     * This is empty, but it gives extension functions a Companion to attach to.
     */
    companion object
}
