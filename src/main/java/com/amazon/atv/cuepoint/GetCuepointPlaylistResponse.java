/*
 * Builds an immutable response that holds at most one cuepoint playlist, from either a streaming
 * JsonParser or a ready JsonNode tree. Each public parse method wraps a private parseInternal in a
 * begin/end trace. That method fills a fresh Builder key by key and passes it to the private
 * constructor, which wraps the value in a Guava Optional. A CuepointPlaylist.Parser, made once per
 * Parser, decodes the nested playlist. If the key is missing, holds JSON null, or its nested parse
 * throws JsonContractException, the playlist ends up absent and the response is still returned.
 */
package com.amazon.atv.cuepoint;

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
 * Immutable data object.
 */
public class GetCuepointPlaylistResponse {
    
    /**
     * Absent for a missing key, a JSON null, or a failed nested parse, so callers cannot tell
     * these three cases apart.
     */
    public final Optional<CuepointPlaylist> cuepointPlaylist;
    
    /**
     * Private constructor to force construction through {@link GetCuepointPlaylistResponse.Builder}
     * @param builder Local builder instance to construct the object with.
     */
    private GetCuepointPlaylistResponse(final Builder builder) {
        // fromNullable turns the builder's null into Optional.absent(), so this field is never
        // null itself.
        this.cuepointPlaylist = Optional.fromNullable(builder.cuepointPlaylist);
    }
    
    public static class Parser extends JacksonJsonParserBase<GetCuepointPlaylistResponse> {

        /**
         * Built once with the same mapper and reused on every call made on this Parser instance.
         */
        private final CuepointPlaylist.Parser mCuepointPlaylistParser;

        /**
         * Construct a {@link GetCuepointPlaylistResponse.Parser} instance
         * @param mapper The ObjectMapper to use for parsing.
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper);
            
            mCuepointPlaylistParser = new CuepointPlaylist.Parser(mapper);
        }

        private GetCuepointPlaylistResponse parseInternal(final JsonParser jp)
                   throws IOException, JsonParseException, JsonContractException {

            final Builder builder = new Builder();

            // The streaming path expects the parser to be on the opening brace already, so the
            // caller must advance to it before calling parse.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                // Only a field name starts a case; any other token met here is passed over.
                if (jp.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String field = jp.getCurrentName();
                // Moves onto the value, so the null test and the nested parser both see the
                // value's first token rather than the key.
                jp.nextToken();
                final JsonToken currentToken = jp.getCurrentToken();
                try {
                    switch (field) {
                        case "cuepointPlaylist":
                            // JSON null is stored as null and becomes absent, the same as a
                            // missing key; if the key appears twice, the later value overwrites
                            // the earlier one.
                            builder.cuepointPlaylist = (currentToken != JsonToken.VALUE_NULL)
                                  ? mCuepointPlaylistParser.parse(jp)
                                  : null;
                            break;                   
                        default:
                            // Unknown keys are ignored. skipChildren jumps past a whole nested
                            // object or array such as "extra":{"a":[1,2]} and does nothing for a
                            // scalar, so the next nextToken lands on the following key.
                            jp.skipChildren();
                    }
                } catch (final JsonContractException ex) {
                    // A contract failure is only reported; the field keeps what the builder
                    // already held, null unless an earlier duplicate set it, and the loop goes on.
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                            .exception(ex, field + " failed to parse when parsing "
                                           + GetCuepointPlaylistResponse.class.getSimpleName()
                                           + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new GetCuepointPlaylistResponse(builder);
        }

        @Override
        public GetCuepointPlaylistResponse parse(final JsonParser jp)
                   throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object obj = proxy.beginTrace("GetCuepointPlaylistResponse:Parse");
            try {
                return parseInternal(jp);
            } finally {
                // Ending the trace in finally closes it even when parsing throws.
                proxy.endTrace(obj);
            }
        }

        private GetCuepointPlaylistResponse parseInternal(final JsonNode node) throws IOException, JsonContractException {

            // The tree path rejects a node that is not an object before reading anything, and
            // names this class in the error.
            JsonParsingUtils.throwIfNotObject(node, GetCuepointPlaylistResponse.class.getSimpleName());

            final Builder builder = new Builder();

            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String field = fieldNames.next();
                final JsonNode child = node.get(field);
                try {
                    switch (field) {
                        case "cuepointPlaylist":
                            builder.cuepointPlaylist = (!child.isNull())
                                  ? mCuepointPlaylistParser.parse(child)
                                  : null;
                            break;
                        // Unknown keys in a tree take no consuming, so the default case is left
                        // empty.
                        default:
                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                            .exception(ex, field + " failed to parse when parsing "
                                           + GetCuepointPlaylistResponse.class.getSimpleName()
                                           + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new GetCuepointPlaylistResponse(builder);
        }

        @Override
        public GetCuepointPlaylistResponse parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object obj = proxy.beginTrace("GetCuepointPlaylistResponse:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(obj);
            }
        }
    }
    
    /**
     * Builder holding the values the object is constructed from.
     */
     public static class Builder {
       
        /**
         * Public and mutable; the parser writes it directly and the constructor reads it once.
         */
        public CuepointPlaylist cuepointPlaylist;
    }
    
    /**
     * Test equality to another object.
     * 
     * @param obj The object reference to perform equality check with.
     * @return true if the object is equal to the current, false otherwise.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
    
        if (!(obj instanceof GetCuepointPlaylistResponse)) {
            return false;
        }
    
        final GetCuepointPlaylistResponse other = (GetCuepointPlaylistResponse) obj;
    
        // Objects.equal is null-safe and Optional compares what it holds, so two responses with
        // equal playlists, or both absent, are equal.
        return Objects.equal(this.cuepointPlaylist, other.cuepointPlaylist);
    }
    
    /**
     * Returns a suitable hashcode for this object.
     * 
     * @return The hashcode.
     */
    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, which keeps hashCode consistent with
        // equals.
        return Arrays.hashCode(new Object[] { cuepointPlaylist });
    }
    
    /**
     * Returns a string representation of the {@link GetCuepointPlaylistResponse}.
     * 
     * @return The {@link GetCuepointPlaylistResponse} represented as a String.
     */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("cuepointPlaylist", cuepointPlaylist);
        return helper.toString();
    }
    
}
