/*
 * Jackson-bound reply pairing an optional response message with a required signature string.
 */
package com.amazon.imdb.tv.mobile.app.player.model

import com.fasterxml.jackson.annotation.JsonProperty

data class UpdateStreamResponse(
    @JsonProperty("message") val message: ResponseMessage?,
    @JsonProperty("signature") val signature: String
)
