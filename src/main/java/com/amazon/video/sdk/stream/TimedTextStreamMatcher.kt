/*
 * Pairs a language code with a timed text subtype; Jackson builds and writes it under the JSON
 * keys "language" and "subType".
 */
package com.amazon.video.sdk.stream

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class TimedTextStreamMatcher @JsonCreator constructor (
    @param:JsonProperty(value = "language")
    @get:JsonProperty(value = "language")
    val language: String,
    @param:JsonProperty(value = "subType")
    @get:JsonProperty(value = "subType")
    val subType: TimedTextSubtype
) {
    companion object
}
