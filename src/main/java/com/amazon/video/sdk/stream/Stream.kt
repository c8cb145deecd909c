/*
 * Every stream, whatever its variant kind, carries a String id.
 */
package com.amazon.video.sdk.stream

/**
 * A stream of the content (audio, timed text or video) that the player can select; [V] is the
 * kind of its variants.
 */
interface Stream<V : Variant> {
    val id: String
}
