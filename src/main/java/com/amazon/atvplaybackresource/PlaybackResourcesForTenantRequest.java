/*
 * Models a tenant-scoped playback resources request and builds it from JSON. The nested Parser
 * reads either a JsonNode tree or a streaming JsonParser. Both paths map each field name to an
 * index, fill a mutable Builder through per-field sub-parsers, and log and pass over any field
 * whose sub-parser throws JsonContractException. They then check ipAddress and tenantId and call
 * the private constructor, which wraps the three optional fields in Guava Optional and rejects
 * null for the two required strings. The public parse methods run inside a ServiceTypesProxy
 * trace.
 */
package com.amazon.atvplaybackresource;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Immutable value type whose fields are final and set once in the private constructor; equals,
 * hashCode and toString all cover the same five fields.
 */
public class PlaybackResourcesForTenantRequest {
    public final Optional<CuepointPlaylistForTenantRequest> cuepointPlaylistRequest;
    public final Optional<PlaybackUrlsForTenantRequest> playbackUrlsRequest;
    /**
     * Absent when the JSON omits includeDebugInfo or sends null; no default value of false is
     * filled in.
     */
    public final Optional<Boolean> includeDebugInfo;
    /**
     * ipAddress and tenantId are never null on a built instance, because the constructor's
     * Preconditions checks throw NullPointerException for either.
     */
    public final String ipAddress;
    public final String tenantId;
    
    /**
     * Only code inside this class can call this, and here the two parseInternal methods are its
     * callers. Optional.fromNullable turns a null Builder field into Optional.absent().
     */
    private PlaybackResourcesForTenantRequest(final Builder builder) {
        includeDebugInfo = Optional.fromNullable(builder.includeDebugInfo);
        cuepointPlaylistRequest = Optional.fromNullable(builder.cuepointPlaylistRequest);
        ipAddress = Preconditions.checkNotNull(builder.ipAddress, "Unexpected null field: ipAddress");
        tenantId = Preconditions.checkNotNull(builder.tenantId, "Unexpected null field: tenantId");
        playbackUrlsRequest = Optional.fromNullable(builder.playbackUrlsRequest);
    }
    
    /**
     * Mutable holder with public fields and no checks of its own; parseInternal fills it field by
     * field, so a later duplicate key overwrites an earlier value.
     */
    public static class Builder {
        public CuepointPlaylistForTenantRequest cuepointPlaylistRequest;
        public PlaybackUrlsForTenantRequest playbackUrlsRequest;
        public Boolean includeDebugInfo;
        public String ipAddress;
        public String tenantId;
        
        public Builder() {
        }
    }
    
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof PlaybackResourcesForTenantRequest)) {
            return false;
        }
        final PlaybackResourcesForTenantRequest other = (PlaybackResourcesForTenantRequest)obj;
        // The Optional fields compare by content, so two absent values are equal and an absent
        // value never equals a present one.
        return Objects.equal(this.includeDebugInfo, other.includeDebugInfo) && Objects.equal(this.cuepointPlaylistRequest, other.cuepointPlaylistRequest) && Objects.equal(this.ipAddress, other.ipAddress) && Objects.equal(this.tenantId, other.tenantId) && Objects.equal(this.playbackUrlsRequest, other.playbackUrlsRequest);
    }
    
    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal objects get equal hashes.
        return Arrays.hashCode(new Object[] { this.includeDebugInfo, this.cuepointPlaylistRequest, this.ipAddress, this.tenantId, this.playbackUrlsRequest });
    }
    
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("includeDebugInfo", this.includeDebugInfo);
        helper.add("cuepointPlaylistRequest", this.cuepointPlaylistRequest);
        helper.add("ipAddress", this.ipAddress);
        helper.add("tenantId", this.tenantId);
        helper.add("playbackUrlsRequest", this.playbackUrlsRequest);
        return helper.toString();
    }
    
    /**
     * Holds one sub-parser per field, created once per Parser; the nested request parsers receive
     * the same ObjectMapper.
     */
    public static class Parser extends JacksonJsonParserBase<PlaybackResourcesForTenantRequest>
    {
        private final CuepointPlaylistForTenantRequest.Parser mCuepointPlaylistForTenantRequestParser;
        private final PlaybackUrlsForTenantRequest.Parser mPlaybackUrlsForTenantRequestParser;
        private final SimpleParsers.BooleanParser mIncludeDebugInfoParser;
        private final SimpleParsers.StringParser mipParser;
        private final SimpleParsers.StringParser mstringTargetParser;
        
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mCuepointPlaylistForTenantRequestParser = new CuepointPlaylistForTenantRequest.Parser(objectMapper);
            this.mIncludeDebugInfoParser = SimpleParsers.BooleanParser.INSTANCE;
            // mipParser and mstringTargetParser hold the same StringParser.INSTANCE and differ
            // only in which Builder field they fill.
            this.mipParser = SimpleParsers.StringParser.INSTANCE;
            this.mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
            this.mPlaybackUrlsForTenantRequestParser = new PlaybackUrlsForTenantRequest.Parser(objectMapper);
        }
        
        /**
         * Tree path: every value is already in the JsonNode, so an unknown field needs no
         * skipping.
         */
        private PlaybackResourcesForTenantRequest parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "PlaybackResourcesForTenantRequest");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = jsonNode.fieldNames();
            String s = null;
            JsonNode node = null;
            while (fieldNames.hasNext()) {
                s = fieldNames.next();
                node = jsonNode.get(s);
                // If a sub-parser throws JsonContractException, the catch below logs it and the
                // field keeps its prior value, which is null unless an earlier duplicate key set
                // it. For a required field the failure surfaces at the null checks after the loop.
                // IOException is not caught and ends the parse.
                try {
                    // The first switch turns the name into an index, with -1 for unknown names.
                    // The numbers only have to match the cases of the second switch, which is why
                    // playbackUrlsRequest is 4 although it is tested third.
                    int n = -1;
                    switch (s) {
                        case "includeDebugInfo":
                            n = 0;
                            break;
                        case "cuepointPlaylistRequest":
                            n = 1;
                            break;
                        case "playbackUrlsRequest":
                            n = 4;
                            break;
                        case "ipAddress":
                            n = 2;
                            break;
                        case "tenantId":
                            n = 3;
                            break;
                        default:
                            break;
                    }
                    switch (n) {
                        case 0: {
                            // A JSON null skips the sub-parser and leaves the field null, which
                            // becomes Optional.absent(), the same result as an omitted key.
                            builder.includeDebugInfo = (node.isNull() ? null : this.mIncludeDebugInfoParser.parse(node));
                            break;
                        }
                        case 1: {
                            builder.cuepointPlaylistRequest = (node.isNull() ? null : this.mCuepointPlaylistForTenantRequestParser.parse(node));
                            break;
                        }
                        case 2: {
                            builder.ipAddress = (node.isNull() ? null : this.mipParser.parse(node));
                            break;
                        }
                        case 3: {
                            builder.tenantId = (node.isNull() ? null : this.mstringTargetParser.parse(node));
                            break;
                        }
                        case 4: {
                            builder.playbackUrlsRequest = (node.isNull() ? null : this.mPlaybackUrlsForTenantRequestParser.parse(node));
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
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, s + " failed to parse when parsing PlaybackResourcesForTenantRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Both required strings are checked only after the loop, so their order in the JSON
            // does not matter. Example: with {"tenantId":"t","ipAddress":5}, if the ipAddress
            // sub-parser throws JsonContractException, ipAddress stays null. The parse then fails
            // at these checks, or failing that at the constructor's Preconditions check.
            JsonParsingUtils.checkNotNull(builder.ipAddress, this, "ipAddress");
            JsonParsingUtils.checkNotNull(builder.tenantId, this, "tenantId");
            return new PlaybackResourcesForTenantRequest(builder);
        }
        
        /**
         * The trace is ended in finally, so it closes even when parsing throws; the "ParseTree"
         * label tells tree input apart from the streaming "Parse" label below.
         */
        @Override
        public PlaybackResourcesForTenantRequest parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy instance = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object beginTrace = instance.beginTrace("PlaybackResourcesForTenantRequest:ParseTree");
            try {
                return this.parseInternal(jsonNode);
            }
            finally {
                instance.endTrace(beginTrace);
            }
        }
        
        @Override
        public PlaybackResourcesForTenantRequest parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy instance = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object beginTrace = instance.beginTrace("PlaybackResourcesForTenantRequest:Parse");
            try {
                return this.parseInternal(jsonParser);
            }
            finally {
                instance.endTrace(beginTrace);
            }
        }
        
        /**
         * Streaming path: the caller must leave the parser on the object's START_OBJECT token,
         * which checkEqual verifies. Each sub-parser is handed the parser on the first token of
         * its value.
         */
        private PlaybackResourcesForTenantRequest parseInternal(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            String s = null;
            JsonToken nextValue = null;
            // Each pass reads one token. Tokens that are not field names are passed over by the
            // check below, and the loop stops once JsonValidator.isInsideObject rejects a token.
            while (JsonValidator.isInsideObject(nextValue = jsonParser.nextToken())) {
                if (nextValue != JsonToken.FIELD_NAME) {
                    continue;
                }
                s = jsonParser.getCurrentName();
                // Moves from the field name onto its value, so nextValue holds the value's first
                // token, used to spot JSON null without calling a sub-parser.
                jsonParser.nextToken();
                nextValue = jsonParser.getCurrentToken();
                try {
                    int n = -1;
                    switch (s) {
                        case "includeDebugInfo":
                            n = 0;
                            break;
                        case "cuepointPlaylistRequest":
                            n = 1;
                            break;
                        case "playbackUrlsRequest":
                            n = 4;
                            break;
                        case "ipAddress":
                            n = 2;
                            break;
                        case "tenantId":
                            n = 3;
                            break;
                        default:
                            break;
                    }
                    switch (n) {
                        case 0: {
                            builder.includeDebugInfo = ((nextValue == JsonToken.VALUE_NULL) ? null : this.mIncludeDebugInfoParser.parse(jsonParser));
                            break;
                        }
                        case 1: {
                            builder.cuepointPlaylistRequest = ((nextValue == JsonToken.VALUE_NULL) ? null : this.mCuepointPlaylistForTenantRequestParser.parse(jsonParser));
                            break;
                        }
                        case 2: {
                            builder.ipAddress = ((nextValue == JsonToken.VALUE_NULL) ? null : this.mipParser.parse(jsonParser));
                            break;
                        }
                        case 3: {
                            builder.tenantId = ((nextValue == JsonToken.VALUE_NULL) ? null : this.mstringTargetParser.parse(jsonParser));
                            break;
                        }
                        case 4: {
                            builder.playbackUrlsRequest = ((nextValue == JsonToken.VALUE_NULL) ? null : this.mPlaybackUrlsForTenantRequestParser.parse(jsonParser));
                            break;
                        }
                        // Without skipChildren, an unknown object or array would be walked token
                        // by token, and its inner field names would be read as fields of this
                        // object. Example: for "extra":{"tenantId":"x"}, skipChildren jumps to the
                        // matching END_OBJECT, so the inner tenantId never reaches the switch. For
                        // a scalar value it does nothing.
                        default: {
                            // Skip the value of an unknown field
                            jsonParser.skipChildren();
                            break;
                        }
                    }
                }
                catch (JsonContractException ex) {
                    // Report the bad field and keep parsing the rest
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, s + " failed to parse when parsing PlaybackResourcesForTenantRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.ipAddress, this, "ipAddress");
            JsonParsingUtils.checkNotNull(builder.tenantId, this, "tenantId");
            return new PlaybackResourcesForTenantRequest(builder);
        }
    }
}
