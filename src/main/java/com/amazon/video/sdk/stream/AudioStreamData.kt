package com.amazon.video.sdk.stream

/**
 * A data class to represent an audio stream.
 *
 * This is the default implementation of [AudioStream] interface used internally by this SDK.
 * @param id the id of the audio stream.
 * @param language the language of the audio stream.
 * @param type the subtype of the audio stream.
 * @param matcher the matcher that can be used to match another [AudioStream].
 * @param label the optional label for the audio stream.
 * @param variants a list of [AudioVariant] available in this stream.
 * @param activeVariant the current [AudioVariant] being played back.
 */
data class AudioStreamData (
    override val id: String,
    override val language: String,
    override val type: AudioType?,
    val matcher: AudioStreamMatcher,
    override val label: String?,
    val variants: List<AudioVariant>,
    val activeVariant: AudioVariant?
) : AudioStream
