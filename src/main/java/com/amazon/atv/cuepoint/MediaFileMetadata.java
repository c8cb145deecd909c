/*
 * Builds an immutable description of one media file, holding three optional strings (type, url,
 * bitrate), from either a streaming JsonParser or a JsonNode tree. The two public parse methods
 * wrap a private parseInternal in a trace; that method reads the object's keys into a fresh
 * Builder, and the private constructor wraps each value in a Guava Optional. All three keys go
 * through the same shared string parser, and each is handled on its own. A key that is missing,
 * null, or fails with JsonContractException leaves only that value absent. Keys not listed are
 * ignored.
 */
package com.amazon.atv.cuepoint;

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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Immutable data object.
 */
public class MediaFileMetadata {
    
    /**
     * Absent when the key is missing, null, or fails to parse; otherwise the text as parsed.
     */
    public final Optional<String> type;
    public final Optional<String> url;
    /**
     * Kept as text: no numeric conversion or range check happens here, so for "bitrate":"800" this
     * holds the string "800".
     */
    public final Optional<String> bitrate;
    
    /**
     * Private constructor to force construction through {@link MediaFileMetadata.Builder}
     * @param builder Local builder instance to construct the object with.
     */
    private MediaFileMetadata(final Builder builder) {
        // Each builder field is wrapped on its own, so {"url":"u"} yields url present and type and
        // bitrate absent.
        this.type = Optional.fromNullable(builder.type);
        this.url = Optional.fromNullable(builder.url);
        this.bitrate = Optional.fromNullable(builder.bitrate);
    }
    
    public static class Parser extends JacksonJsonParserBase<MediaFileMetadata> {

        /**
         * One shared singleton serves all three fields.
         */
        private final SimpleParsers.StringParser mStringParser;

        /**
         * Construct a {@link MediaFileMetadata.Parser} instance
         * @param mapper The ObjectMapper to use for parsing.
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper);
            
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        private MediaFileMetadata parseInternal(final JsonParser jp)
                   throws IOException, JsonParseException, JsonContractException {

            final Builder builder = new Builder();

            // The stream must already be on the opening brace; parse does not advance to it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                // Tokens other than field names are passed over, so only keys reach the switch.
                if (jp.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String field = jp.getCurrentName();
                // Advances from the key to its value, so the null test and the string parser both
                // read the value token.
                jp.nextToken();
                final JsonToken currentToken = jp.getCurrentToken();
                try {
                    switch (field) {
                        case "type":
                            // JSON null is stored as null, and the constructor turns it into
                            // absent; a repeated key overwrites the earlier value.
                            builder.type = (currentToken != JsonToken.VALUE_NULL)
                                  ? mStringParser.parse(jp)
                                  : null;
                            break;                   
                        
                        case "url":
                            builder.url = (currentToken != JsonToken.VALUE_NULL)
                                  ? mStringParser.parse(jp)
                                  : null;
                            break;                   
                        
                        case "bitrate":
                            // Same null rule as the other keys: "bitrate":null ends as absent, not
                            // as an empty string.
                            builder.bitrate = (currentToken != JsonToken.VALUE_NULL)
                                  ? mStringParser.parse(jp)
                                  : null;
                            break;                   
                        default:
                            // Unknown keys are skipped. skipChildren passes over a nested object
                            // or array as a whole and leaves a scalar in place, so the next token
                            // read is the following key or the closing brace.
                            jp.skipChildren();
                    }
                } catch (final JsonContractException ex) {
                    // Reports the failure and carries on. The failing key keeps its previous
                    // builder value, null unless set by a duplicate, and the other two keys are
                    // unaffected.
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                            .exception(ex, field + " failed to parse when parsing "
                                           + MediaFileMetadata.class.getSimpleName()
                                           + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new MediaFileMetadata(builder);
        }

        @Override
        public MediaFileMetadata parse(final JsonParser jp)
                   throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The ":Parse" label marks the streaming path; the tree path below uses ":ParseTree".
            final Object obj = proxy.beginTrace("MediaFileMetadata:Parse");
            try {
                return parseInternal(jp);
            } finally {
                // Runs in finally so the trace ends even when parsing throws.
                proxy.endTrace(obj);
            }
        }

        private MediaFileMetadata parseInternal(final JsonNode node) throws IOException, JsonContractException {

            // The tree path checks that the node is an object before any key is read and names
            // this class in the error.
            JsonParsingUtils.throwIfNotObject(node, MediaFileMetadata.class.getSimpleName());

            final Builder builder = new Builder();

            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String field = fieldNames.next();
                // Each value is fetched by the key just iterated; with no stream to keep aligned,
                // unknown keys need no skipping.
                final JsonNode child = node.get(field);
                try {
                    switch (field) {
                        case "type":
                            builder.type = (!child.isNull())
                                  ? mStringParser.parse(child)
                                  : null;
                            break;
                        case "url":
                            builder.url = (!child.isNull())
                                  ? mStringParser.parse(child)
                                  : null;
                            break;
                        case "bitrate":
                            builder.bitrate = (!child.isNull())
                                  ? mStringParser.parse(child)
                                  : null;
                            break;
                        // Empty on purpose: unknown keys in a tree are simply not read.
                        default:
                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                            .exception(ex, field + " failed to parse when parsing "
                                           + MediaFileMetadata.class.getSimpleName()
                                           + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new MediaFileMetadata(builder);
        }

        @Override
        public MediaFileMetadata parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object obj = proxy.beginTrace("MediaFileMetadata:ParseTree");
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
         * Public builder fields are written directly by the parser and read once by the
         * constructor.
         */
        public String type;

        public String url;

        public String bitrate;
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
    
        if (!(obj instanceof MediaFileMetadata)) {
            return false;
        }
    
        final MediaFileMetadata other = (MediaFileMetadata) obj;
    
        // All three fields must match. Objects.equal is null-safe and Optional compares what it
        // holds, so two objects with every field absent are equal.
        return Objects.equal(this.type, other.type) && 
                Objects.equal(this.url, other.url) && 
                Objects.equal(this.bitrate, other.bitrate);
    }
    
    /**
     * Returns a suitable hashcode for this object.
     * 
     * @return The hashcode.
     */
    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, in the same order, which keeps the
        // two consistent.
        return Arrays.hashCode(new Object[] { type, url, bitrate });
    }
    
    /**
     * Returns a string representation of the {@link MediaFileMetadata}.
     * 
     * @return The {@link MediaFileMetadata} represented as a String.
     */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        // Prints each Optional directly, giving output such as type=Optional.absent() for a
        // missing key.
        helper.add("type", type);
        helper.add("url", url);
        helper.add("bitrate", bitrate);
        return helper.toString();
    }
    
}
