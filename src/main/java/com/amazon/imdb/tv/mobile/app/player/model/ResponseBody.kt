package com.amazon.imdb.tv.mobile.app.player.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Body of the bookmarking service's answer: how many seconds to wait before the next heartbeat.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class ResponseBody(
    @JsonProperty("statusCallbackIntervalSeconds") val statusCallbackIntervalSeconds: Int?
)
