/*
 * Models a batch watch-party decoration reply as a string-keyed map of decorations plus a list of
 * errors. The nested Parser deserializes it from a streaming Jackson parser through the shared
 * object mapper.
 */
package com.amazon.avod.watchparty

import com.amazon.avod.json.JacksonCache
import com.amazon.avod.util.json.JacksonJsonStreamParser
import com.amazon.avod.util.json.JsonContractException
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.JsonParser

import java.io.IOException

data class BatchGetWatchPartyDecorationResponse @JsonCreator constructor(
        @JsonProperty("wpDecorations") val watchPartyDecorations: Map<String, Any>,
        @JsonProperty("errors") val errors: List<Any>,
) {
    class Parser : JacksonJsonStreamParser<BatchGetWatchPartyDecorationResponse> {
        @Throws(IOException::class, JsonContractException::class)
        override fun parse(parser: JsonParser): BatchGetWatchPartyDecorationResponse {
            // Reads one value from the parser's current position into the JsonCreator constructor,
            // with map values and error entries left untyped.
            return JacksonCache.OBJECT_MAPPER.readValue(parser, BatchGetWatchPartyDecorationResponse::class.java)
        }
    }
}
