/*
 * Holds two optional string-to-string maps, local and cascade, read from a JSON object. The nested
 * Parser fills a Builder from either a streaming JsonParser or a JsonNode tree, using one shared
 * map parser. The constructor wraps each map in Optional. No key is required, so an empty object
 * still yields an Analytics, and a JsonContractException on one key is logged and leaves that map
 * absent rather than failing the whole object.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

/** * Container for all analytics data (local and cascade) * */
public class Analytics {
    /**
     * Gets the local field
     */
    @Nonnull
    public final Optional<ImmutableMap<String, String>> local;
    
    /**
     * Gets the cascade field
     */
    @Nonnull
    public final Optional<ImmutableMap<String, String>> cascade;
    
    /**
     * A null map in the builder becomes Optional.absent(), so a missing key, an explicit null and
     * a key that failed to parse cannot be told apart afterwards.
     */
    protected Analytics(final Builder builder) {
        
        local = Optional.fromNullable(builder.local);
        cascade = Optional.fromNullable(builder.cascade);
    }
    
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Analytics)) {
            return false;
        }
        final Analytics that = (Analytics)obj;
        
        // Compares the two Optionals, so two instances are equal only when each map is absent in
        // both or present in both with equal entries.
        return 
        Objects.equal(local, that.local) &&
        Objects.equal(cascade, that.cascade);
    }
    
    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, keeping the two consistent.
        return Arrays.hashCode(new Object[] {
            
            local,
            cascade,
        });
    }
    
    @Override
    @Nonnull
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("local", local)
            .add("cascade", cascade)
            .toString();
    }
    
    /**
     * Public mutable fields with no checks; either may be left null and the constructor accepts
     * that.
     */
    public static class Builder {
        public ImmutableMap<String, String> local;
        public ImmutableMap<String, String> cascade;
    }
    
    /**
     * JSON parser for the {@link Analytics} type.
     */
    public static class Parser extends JacksonJsonParserBase<Analytics> {
        /**
         * One map parser, built once per Parser, reads both local and cascade because they share
         * the same string-to-string shape.
         */
        private final MapParser<String, String> mStringMapParser;
        
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
        }
        
        /**
         * The trace is closed in finally so it ends even when parsing throws; the tree overload
         * below does the same under its own trace name.
         */
        @Nonnull
        @Override
        public Analytics parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Object decodeTraceToken =
                ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("Analytics:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(decodeTraceToken);
            }
        }
        
        @Nonnull
        @Override
        public Analytics parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final Object decodeTraceToken =
                ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("Analytics:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(decodeTraceToken);
            }
        }
        
        /**
         * Precondition: the parser must be positioned on the START_OBJECT token. After each
         * FIELD_NAME, nextToken makes the value token current before the map parser or
         * skipChildren runs.
         */
        private Analytics parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            
            // check that the JSON tokenizer pointer is at the beginning
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token;
            while (true) {
                token = parser.nextToken();
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                if (token == JsonToken.FIELD_NAME) {
                    final String key = parser.getCurrentName();
                    
                    // Set current token to the token following the field name
                    parser.nextToken();
                    // obtain the underlying token that composes the next entity
                    token = parser.getCurrentToken();
                    
                    // A JsonContractException on a single key/value pair is caught and reported, so the
                    // response is treated as missing that field instead of completely invalid.
                    try {
                        switch (key) {
                            case "local":
                                // An explicit null skips the map parser and leaves the field null;
                                // a repeated key overwrites the earlier map.
                                builder.local = ((token == JsonToken.VALUE_NULL)) ? null : mStringMapParser.parse(parser);
                                break;
                            case "cascade":
                                builder.cascade = ((token == JsonToken.VALUE_NULL)) ? null : mStringMapParser.parse(parser);
                                break;
                            // Unknown keys, including nested objects or arrays, are skipped whole
                            // so the loop resumes at the next field name.
                            default:
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException jsonException) {
                        // Only JsonContractException is caught per key; malformed JSON and other
                        // IOExceptions still escape parse.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jsonException, key + " failed to parse when parsing Analytics so we may drop "
                        + "this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            
            
            // There are no required-field checks, so {} produces an Analytics with both maps
            // absent.
            return new Analytics(builder);
        }
        
        /**
         * Tree counterpart of the streaming parse; throwIfNotObject replaces the START_OBJECT
         * check, and unknown keys need no skipping because the tree is already fully read.
         */
        private Analytics parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "Analytics");
            
            final Builder builder = new Builder();
            for (final Iterator<String> iterator = node.fieldNames(); iterator.hasNext();) {
                final String key = iterator.next();
                final JsonNode fieldNode = node.get(key);
                
                // A JsonContractException on a single key/value pair is caught and reported, so the
                // response is treated as missing that field instead of completely invalid.
                try {
                    switch (key) {
                        case "local":
                            builder.local = fieldNode.isNull() ? null : mStringMapParser.parse(fieldNode);
                            break;
                        case "cascade":
                            builder.cascade = fieldNode.isNull() ? null : mStringMapParser.parse(fieldNode);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException jsonException) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jsonException, key + " failed to parse when parsing Analytics so we may drop "
                    + "this from the response (if field was required). Will try to continue parsing.");
                }
            }
            
            // Like the streaming path, this returns whatever maps were read, and a field whose
            // parse failed is simply absent.
            return new Analytics(builder);
        }
    }
}
