/*
 * Holds the body of a JSON response message bound through Jackson.
 */
package com.amazon.imdb.tv.mobile.app.player.model

import com.fasterxml.jackson.annotation.JsonProperty

class ResponseMessage(
	@JsonProperty("statusCode") statusCode: String,
	@JsonProperty("timestamp") timestamp: Long,
	@JsonProperty("body") val body: ResponseBody?
)
