/*
 * Models the tenant-scoped playback resources response and builds it from JSON. The Parser fills a
 * Builder from a JsonNode tree or a streaming JsonParser, handing each known field to its own
 * sub-parser, and the private constructor wraps each value in Guava Optional. No field is
 * required, so an empty object, or one whose fields all fail with JsonContractException, still
 * yields a response with all four fields absent. The public parse methods run inside a
 * ServiceTypesProxy trace.
 */
package com.amazon.atvplaybackresource;

import com.amazon.atvplaybackresource.debug.DebugInfo;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Immutable once built; no check ties error to the other fields, so a response may carry an error
 * and results together, or neither.
 */
public class PlaybackResourcesForTenantResponse {
    public final Optional<CuepointPlaylistForTenantResponse> cuepointPlaylistResponse;
    public final Optional<PlaybackUrlsForTenantResponse> playbackUrlsResponse;
    public final Optional<DebugInfo> debugInfo;
    public final Optional<PRSException> error;
    
    /**
     * Performs no validation, and a null Builder field becomes Optional.absent(). Only code in
     * this class can call it, and the parseInternal methods are its callers here.
     */
    private PlaybackResourcesForTenantResponse(final Builder builder) {
        this.playbackUrlsResponse = Optional.fromNullable(builder.playbackUrlsResponse);
        this.error = Optional.fromNullable(builder.error);
        this.debugInfo = Optional.fromNullable(builder.debugInfo);
        this.cuepointPlaylistResponse = Optional.fromNullable(builder.cuepointPlaylistResponse);
    }
    
    /**
     * Plain mutable holder; assigning a field twice keeps the last value, which is how a duplicate
     * JSON key behaves during parsing.
     */
    public static class Builder {
        public PlaybackUrlsForTenantResponse playbackUrlsResponse;
        public PRSException error;
        public DebugInfo debugInfo;
        public CuepointPlaylistForTenantResponse cuepointPlaylistResponse;
        
        public Builder() {
        }
    }
    
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof PlaybackResourcesForTenantResponse)) {
            return false;
        }
        final PlaybackResourcesForTenantResponse other = (PlaybackResourcesForTenantResponse)obj;
        // Compares all four Optionals by content, the same fields hashed below, so equal responses
        // hash alike.
        return Objects.equal(this.playbackUrlsResponse, other.playbackUrlsResponse) && Objects.equal(this.error, other.error) && Objects.equal(this.debugInfo, other.debugInfo) && Objects.equal(this.cuepointPlaylistResponse, other.cuepointPlaylistResponse);
    }
    
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] { this.playbackUrlsResponse, this.error, this.debugInfo, this.cuepointPlaylistResponse });
    }
    
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("playbackUrlsResponse", this.playbackUrlsResponse);
        helper.add("error", this.error);
        helper.add("debugInfo", this.debugInfo);
        helper.add("cuepointPlaylistResponse", this.cuepointPlaylistResponse);
        return helper.toString();
    }
    
    /**
     * Sub-parsers are created once per Parser and share the given ObjectMapper;
     * PRSException.Parser handles the error field and DebugInfo.Parser the debugInfo field.
     */
    public static class Parser extends JacksonJsonParserBase<PlaybackResourcesForTenantResponse>
    {
        private final PlaybackUrlsForTenantResponse.Parser mPlaybackUrlsForTenantResponseParser;
        private final CuepointPlaylistForTenantResponse.Parser mCuepointPlaylistForTenantResponseParser;
        private final PRSException.Parser mPRSExceptionParser;
        private final DebugInfo.Parser mDebugInfoParser;
        
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mPlaybackUrlsForTenantResponseParser = new PlaybackUrlsForTenantResponse.Parser(objectMapper);
            this.mDebugInfoParser = new DebugInfo.Parser(objectMapper);
            this.mCuepointPlaylistForTenantResponseParser = new CuepointPlaylistForTenantResponse.Parser(objectMapper);
            this.mPRSExceptionParser = new PRSException.Parser(objectMapper);
        }
        
        /**
         * Tree path: unknown names fall to the default case and are ignored, since their values
         * already sit in the tree and need no skipping.
         */
        private PlaybackResourcesForTenantResponse parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "PlaybackResourcesForTenantResponse");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = jsonNode.fieldNames();
            String next = null;
            JsonNode node = null;
            while (fieldNames.hasNext()) {
                next = fieldNames.next();
                node = jsonNode.get(next);
                // A JsonContractException from any sub-parser is logged by the catch below, and
                // that field keeps its prior value, normally null and so absent. No required-field
                // check follows, so the response is still built. IOException is not caught.
                try {
                    // Maps the name to an index; the numbers only pair up with the cases of the
                    // next switch, and -1 sends unknown names to default.
                    int n = -1;
                    switch (next) {
                        case "debugInfo":
                            n = 2;
                            break;
                        case "cuepointPlaylistResponse":
                            n = 3;
                            break;
                        case "error":
                            n = 1;
                            break;
                        case "playbackUrlsResponse":
                            n = 0;
                            break;
                        default:
                            break;
                    }
                    switch (n) {
                        case 0: {
                            // A JSON null skips the sub-parser and gives the same absent result as
                            // a missing key. Example: {"error":null,"debugInfo":{...}} yields
                            // error absent and debugInfo filled by DebugInfo.Parser.
                            builder.playbackUrlsResponse = (node.isNull() ? null : this.mPlaybackUrlsForTenantResponseParser.parse(node));
                            break;
                        }
                        case 1: {
                            builder.error = (node.isNull() ? null : this.mPRSExceptionParser.parse(node));
                            break;
                        }
                        case 2: {
                            builder.debugInfo = (node.isNull() ? null : this.mDebugInfoParser.parse(node));
                            break;
                        }
                        case 3: {
                            builder.cuepointPlaylistResponse = (node.isNull() ? null : this.mCuepointPlaylistForTenantResponseParser.parse(node));
                            break;
                        }
                        default: {
                            // Unknown fields are ignored
                            break;
                        }
                    }
                }
                catch (JsonContractException ex) {
                    // Report the bad field and keep parsing the rest
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, next + " failed to parse when parsing PlaybackResourcesForTenantResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new PlaybackResourcesForTenantResponse(builder);
        }
        
        /**
         * The trace is closed in finally, so a thrown exception does not leave it open.
         */
        @Override
        public PlaybackResourcesForTenantResponse parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy instance = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object beginTrace = instance.beginTrace("PlaybackResourcesForTenantResponse:ParseTree");
            try {
                return this.parseInternal(jsonNode);
            }
            finally {
                instance.endTrace(beginTrace);
            }
        }
        
        @Override
        public PlaybackResourcesForTenantResponse parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy instance = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object beginTrace = instance.beginTrace("PlaybackResourcesForTenantResponse:Parse");
            try {
                return this.parseInternal(jsonParser);
            }
            finally {
                instance.endTrace(beginTrace);
            }
        }
        
        /**
         * Streaming path: requires the parser to sit on START_OBJECT, then reads tokens until
         * JsonValidator.isInsideObject rejects one, dispatching on each field name.
         */
        private PlaybackResourcesForTenantResponse parseInternal(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            String s = null;
            JsonToken nextValue = null;
            while (JsonValidator.isInsideObject(nextValue = jsonParser.nextToken())) {
                if (nextValue != JsonToken.FIELD_NAME) {
                    continue;
                }
                s = jsonParser.getCurrentName();
                // Steps onto the field's value, so nextValue is that value's first token, checked
                // for VALUE_NULL before any sub-parser runs.
                jsonParser.nextToken();
                nextValue = jsonParser.getCurrentToken();
                try {
                    int n = -1;
                    switch (s) {
                        case "debugInfo":
                            n = 2;
                            break;
                        case "cuepointPlaylistResponse":
                            n = 3;
                            break;
                        case "error":
                            n = 1;
                            break;
                        case "playbackUrlsResponse":
                            n = 0;
                            break;
                        default:
                            break;
                    }
                    switch (n) {
                        case 0: {
                            builder.playbackUrlsResponse = ((nextValue == JsonToken.VALUE_NULL) ? null : this.mPlaybackUrlsForTenantResponseParser.parse(jsonParser));
                            break;
                        }
                        case 1: {
                            builder.error = ((nextValue == JsonToken.VALUE_NULL) ? null : this.mPRSExceptionParser.parse(jsonParser));
                            break;
                        }
                        case 2: {
                            builder.debugInfo = ((nextValue == JsonToken.VALUE_NULL) ? null : this.mDebugInfoParser.parse(jsonParser));
                            break;
                        }
                        case 3: {
                            builder.cuepointPlaylistResponse = ((nextValue == JsonToken.VALUE_NULL) ? null : this.mCuepointPlaylistForTenantResponseParser.parse(jsonParser));
                            break;
                        }
                        // skipChildren moves past a nested object or array, so its inner field
                        // names, such as an error key inside an unknown object, are not dispatched
                        // as top-level fields. For a scalar value it does nothing.
                        default: {
                            // Skip the value of an unknown field
                            jsonParser.skipChildren();
                            break;
                        }
                    }
                }
                catch (JsonContractException ex) {
                    // Report the bad field and keep parsing the rest
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, s + " failed to parse when parsing PlaybackResourcesForTenantResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Reached with any mix of present and absent fields, including none at all.
            return new PlaybackResourcesForTenantResponse(builder);
        }
    }
}
