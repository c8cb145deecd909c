package com.amazon.video.sdk.stream

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A data class to hold values that can be used to identify [AudioStream] objects.
 *
 * @param language the language of the audio stream.
 * @param subType the subtype of the audio stream.
 */
data class AudioStreamMatcher @JsonCreator constructor(
        @JsonProperty("language") val language: String,
        @JsonProperty("subType") val subType: AudioType) {
    /**
     * This is empty, but it gives extension functions a Companion to attach to.
     */
    companion object
}
