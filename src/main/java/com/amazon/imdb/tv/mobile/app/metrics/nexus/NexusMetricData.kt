/*
 * Holds page and action details that Jackson reads from an event's "data" JSON. NexusCollector
 * copies every field except from into its MobileApp record.
 */
package com.amazon.imdb.tv.mobile.app.metrics.nexus

import com.fasterxml.jackson.annotation.JsonProperty
import cylavio.Action
import cylavio.impressions

data class NexusMetricData(
    @JsonProperty(value = "pageType")
    val pageType: String,
    @JsonProperty(value = "pageSubType")
    val pageSubType: String? = null,
    @JsonProperty(value = "from")
    val from: String? = null,
    @JsonProperty(value = "impressions")
    val impressions: impressions? = null,
    @JsonProperty(value = "Action")
    val Action: Action
)
