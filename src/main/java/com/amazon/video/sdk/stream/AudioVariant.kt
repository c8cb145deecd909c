/*
 * An audio variant adds only an Int bitrate to Variant.
 */
package com.amazon.video.sdk.stream

/**
 * One encoding of an audio stream.
 */
interface AudioVariant : Variant {
    val bitrate: Int
}
