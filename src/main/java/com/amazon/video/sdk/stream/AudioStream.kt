/*
 * An audio stream with a required language, an optional type and an optional label.
 */
package com.amazon.video.sdk.stream

/**
 * Interface for an audio stream.
 */
interface AudioStream : Stream<AudioVariant> {
    val type: AudioType?

    val language: String

    val label: String?
}
