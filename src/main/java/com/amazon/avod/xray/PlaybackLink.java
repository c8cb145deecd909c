/*
 * Holds a single timecode and builds it from JSON, either token by token from a streaming
 * JsonParser or from an already-built JsonNode tree. Both public parse methods wrap a private
 * parseInternal in a named trace that the finally block ends whether parsing returns or throws.
 * Each parseInternal fills a mutable Builder key by key. It reports a failure on any one field
 * through the service proxy without stopping, then passes the builder to the private constructor.
 * Unknown keys are ignored, so extra JSON fields do not break parsing.
 */
package com.amazon.avod.xray;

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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * The constructor is private, so instances are created only by code inside this class, such as its
 * Parser. The only state is the final timecode copied from the builder.
 */
public class PlaybackLink {

    public final long timecode;

    private PlaybackLink(Builder builder) {
        this.timecode = builder.timecode;
    }

    @Override
    public boolean equals(Object that) {
        if (that == this) return true;
        if (!(that instanceof PlaybackLink)) return false;
        PlaybackLink that2 = (PlaybackLink) that;
        // Objects.equal boxes both longs, so two links are equal exactly when their timecodes
        // match.
        return Objects.equal(this.timecode, that2.timecode);
    }

    @Override
    public int hashCode() {
        // Hashes a one-element array holding the boxed timecode, which stays consistent with
        // equals because both depend on timecode alone.
        return Arrays.hashCode(new Object[] { timecode });
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("timecode", this.timecode);
        return stringHelper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<PlaybackLink> {
        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * The caller must leave the parser positioned on the object's START_OBJECT token, or the
         * first check fails. Each loop pass advances one token and passes over any token that is
         * not a field name; after a name it steps once onto that field's value.
         */
        private PlaybackLink parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String nextKey = parser.getCurrentName();
                parser.nextToken();
                final JsonToken nextToken = parser.getCurrentToken();

                try {
                    switch (nextKey) {
                    case "timecode":
                        // A JSON null cannot fit a primitive long, so it is reported as a contract
                        // error instead of being stored, and the builder keeps its earlier value.
                        if (nextToken == JsonToken.VALUE_NULL) {
                            throw new JsonContractException("primitive field timecode can't be null");
                        }
                        builder.timecode = SimpleParsers.parsePrimitiveLong(parser);
                        break;
                    default:
                        // skipChildren moves past the nested object or array of an unknown key, so
                        // the next nextToken lands on the following field. For a scalar value it
                        // does nothing.
                        parser.skipChildren();
                    }
                } catch (JsonContractException e) {
                    // A failing field is reported and the loop moves on to the next key, so one
                    // malformed value does not abort the whole link.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, nextKey + " failed to parse when parsing PlaybackLink so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Builder.timecode is a primitive, so a missing or rejected timecode leaves it at its
            // default of 0 when this point is reached.
            JsonParsingUtils.checkNotNull(builder.timecode, this, "timecode");
            return new PlaybackLink(builder);
        }

        /**
         * Tree variant: it rejects a non-object node up front, then walks the node's field names.
         * Unknown keys need no skipping because the whole tree is already built.
         */
        private PlaybackLink parseInternal(JsonNode tree) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(tree, "PlaybackLink");
            Builder builder = new Builder();
            Iterator<String> fieldIterator = tree.fieldNames();
            while (fieldIterator.hasNext()) {
                final String nextKey = fieldIterator.next();
                final JsonNode nextNode = tree.get(nextKey);

                try {
                    switch (nextKey) {
                    case "timecode":
                        if (nextNode.isNull()) {
                            throw new JsonContractException("primitive field timecode can't be null");
                        }
                        builder.timecode = SimpleParsers.parsePrimitiveLong(nextNode);
                        break;
                    default:
                        // No need to skip children or capture anything if field is unknown since the node is already parsed.
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, nextKey + " failed to parse when parsing PlaybackLink so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.timecode, this, "timecode");
            return new PlaybackLink(builder);
        }

        @Override
        public PlaybackLink parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = serviceTypesProxy.beginTrace("PlaybackLink:Parse");

            try {
                return this.parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(token);
            }
        }

        @Override
        public PlaybackLink parse(JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = serviceTypesProxy.beginTrace("PlaybackLink:ParseTree");

            try {
                return this.parseInternal(tree);
            } finally {
                serviceTypesProxy.endTrace(token);
            }
        }
    }

    /**
     * Mutable holder written field by field during parsing. Its timecode starts at 0 until a value
     * is read.
     */
    public static class Builder {

        public long timecode;
    }
}
