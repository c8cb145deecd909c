/*
 * Holds one linear asset read from JSON as an immutable value whose fields are Guava Optionals,
 * along with a mutable Builder and a Parser that fills it. The Parser reads either a Jackson tree
 * or a streaming JsonParser. Both paths walk the object's fields, set the matching Builder field,
 * and then pass the Builder to the private constructor, which turns each null into an absent
 * Optional. The urls array is handed to a ListParser built around LinearAssetUrl.Parser. When a
 * field's value fails with JsonContractException, the failure is reported to ServiceTypesProxy,
 * the field keeps its Builder default, and parsing goes on with the next field.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/** The description of a linear asset. */
public class LinearAsset {
    /** The duration of the asset. */
    public final Optional<Long> duration;
    /** The duration of the asset, in milliseconds. */
    public final Optional<Long> durationMs;
    /** The streaming technology of the asset. */
    public final Optional<String> streamingTechnology;
    /** The playback identifier of the asset. */
    public final Optional<String> playbackId;
    /** The sequence number of this asset. */
    public final Optional<Integer> sequence;
    /** Whether or not the asset is stitched. */
    public final boolean stitched;
    /** Streaming media URLs. */
    public final Optional<ImmutableList<LinearAssetUrl>> urls;
    
    
    /**
     * Each Builder field is read once, so setting Builder fields afterwards doesn't change this
     * instance. A null field becomes Optional.absent(), so a missing key and a key set to JSON
     * null give equal results. stitched is a primitive and takes the Builder's value directly,
     * which is false if it was never set.
     */
    private LinearAsset(final Builder builder) {
        this.duration = Optional.fromNullable(builder.duration);
        this.durationMs = Optional.fromNullable(builder.durationMs);
        this.streamingTechnology = Optional.fromNullable(builder.streamingTechnology);
        this.playbackId = Optional.fromNullable(builder.playbackId);
        this.sequence = Optional.fromNullable(builder.sequence);
        this.stitched = builder.stitched;
        this.urls = Optional.fromNullable(builder.urls);
    }
    
    /**
     * {@inheritDoc}
     *
     * <p>Equality is determined by comparing all fields of the object.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof LinearAsset)) {
            return false;
        }
        final LinearAsset other = (LinearAsset) obj;
        // Optionals compare by presence and contained value, so absent equals absent. stitched is
        // autoboxed for Objects.equal. The same seven fields feed hashCode, which keeps the two
        // methods consistent.
        return Objects.equal(duration, other.duration)
                && Objects.equal(durationMs, other.durationMs)
                && Objects.equal(streamingTechnology, other.streamingTechnology)
                && Objects.equal(playbackId, other.playbackId)
                && Objects.equal(sequence, other.sequence)
                && Objects.equal(stitched, other.stitched)
                && Objects.equal(urls, other.urls);
        
    }
    
    /**
     * {@inheritDoc}
     *
     * <p>The hash code accounts for all fields of the object.
     */
    @Override
    public int hashCode() {
        // stitched is autoboxed into the array. The trailing comma adds no element, so the array
        // holds exactly the seven fields in declaration order.
        final Object[] fields = {duration,
                durationMs,
                streamingTechnology,
                playbackId,
                sequence,
                stitched,
                urls,
        };
        return Arrays.hashCode(fields);
    }
    
    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Each Optional prints as Optional.of(value) or Optional.absent(), so an absent field
        // still appears by name in the output.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(LinearAsset.this);
        helper.add("duration", duration);
        helper.add("durationMs", durationMs);
        helper.add("streamingTechnology", streamingTechnology);
        helper.add("playbackId", playbackId);
        helper.add("sequence", sequence);
        helper.add("stitched", stitched);
        helper.add("urls", urls);
        return helper.toString();
    }
    
    
    /** The {@link LinearAsset.Builder} builds {@link LinearAsset} instances. */
    public static class Builder {
        /**
         * Every reference field starts as null and stays null when its key is missing, holds JSON
         * null, or fails to parse.
         */
        public Long duration;
        public Long durationMs;
        public String streamingTechnology;
        public String playbackId;
        public Integer sequence;
        /**
         * Because this is a primitive, it defaults to false when stitched is missing from the
         * input or fails to parse.
         */
        public boolean stitched;
        public ImmutableList<LinearAssetUrl> urls;
    }
    
    /** Parses {@link LinearAsset} instances from JSON input. */
    public static class Parser extends JacksonJsonParserBase<LinearAsset> {
        /**
         * Built around a LinearAssetUrl.Parser, which handles the elements of the urls array.
         */
        private final ListParser<LinearAssetUrl> mLinearAssetUrlListParser;
        private final SimpleParsers.IntegerParser mIntegerParser;
        private final SimpleParsers.LongParser mLongParser;
        private final SimpleParsers.StringParser mStringParser;
        
        /** Creates a new {@link Parser} instance with the provided {@link ObjectMapper}. */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            // The element parser shares this parser's ObjectMapper.
            mLinearAssetUrlListParser =
                    ListParser.newParser(new LinearAssetUrl.Parser(objectMapper));
            // The scalar parsers are shared singletons, not per-instance objects.
            mIntegerParser = SimpleParsers.IntegerParser.INSTANCE;
            mLongParser = SimpleParsers.LongParser.INSTANCE;
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }
        
        /**
         * Parses {@link LinearAsset} instances from a Jackson JSON tree.
         *
         * <p>Fields that fail to parse are reported and skipped.
         */
        @SuppressWarnings({
            "CyclomaticComplexity",
            "HiddenField",
            "NPathComplexity",
            "PMD.NcssMethodCount",
            "PMD.AvoidInstanceofChecksInCatchClause",
            "PMD.PreserveStackTrace",
            "PMD.CyclomaticComplexity",
            "ReturnCount"
        })
        private LinearAsset parseInternal(final JsonNode node)
                throws IOException, JsonContractException {
            // This check runs before the try, so a node that isn't an object ends the whole parse
            // instead of being reported and skipped like a bad field.
            JsonParsingUtils.throwIfNotObject(node, "LinearAsset");
            final Builder builder = new Builder();
            // Iterates the node's own keys, so keys this class doesn't know reach the empty
            // default case and are ignored.
            final Iterator<String> fieldNames = node.fieldNames();
            
            while (fieldNames.hasNext()) {
                final String name = fieldNames.next();
                final JsonNode value = node.get(name);
                try {
                    switch (name) {
                        case "duration": {
                            // For example, {"duration": null} leaves builder.duration null, which
                            // gives Optional.absent(), while {"duration": 3000} gives
                            // Optional.of(3000L).
                            builder.duration = value.isNull() ? null : mLongParser.parse(value);
                            break;
                        }
                        case "durationMs": {
                            builder.durationMs = value.isNull() ? null : mLongParser.parse(value);
                            break;
                        }
                        case "streamingTechnology": {
                            builder.streamingTechnology =
                                    value.isNull() ? null : mStringParser.parse(value);
                            break;
                        }
                        case "playbackId": {
                            builder.playbackId = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        }
                        case "sequence": {
                            builder.sequence = value.isNull() ? null : mIntegerParser.parse(value);
                            break;
                        }
                        case "stitched": {
                            // stitched has no null form, so JSON null is turned into a
                            // JsonContractException. The catch below reports it, and
                            // builder.stitched keeps false.
                            if (value.isNull()) {
                                throw new JsonContractException(
                                        "primitive field stitched can't be null");
                            }
                            builder.stitched = SimpleParsers.parsePrimitiveBoolean(value);
                            break;
                        }
                        case "urls": {
                            builder.urls =
                                    value.isNull() ? null : mLinearAssetUrlListParser.parse(value);
                            break;
                        }
                        default: {
                        }
                    }
                } catch (final JsonContractException e) {
                    // Reports the failure with the field name and keeps looping, so one bad field
                    // doesn't lose the others. The failed field keeps its Builder default of null
                    // or false.
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                            .exception(
                                    e,
                                    name
                                            + " failed to parse when parsing LinearAsset so we may "
                                            + "drop this from the response (if field was "
                                            + "required). Will try to continue parsing.");
                }
            }
            return new LinearAsset(builder);
        }
        
        /** Parses {@link LinearAsset} instances from a Jackson {@link JsonParser}. */
        @Override
        public LinearAsset parse(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            // Tagged :Parse for the streaming path, as opposed to :ParseTree for the tree path.
            // The finally closes the trace even when parsing throws.
            final Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("LinearAsset:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }
        
        /** Parses {@link LinearAsset} instances from a Jackson JSON tree. */
        @Override
        public LinearAsset parse(final JsonNode node) throws IOException, JsonContractException {
            // Same tracing as the streaming overload; the finally ends the trace whether parsing
            // returns or throws.
            final Object trace =
                    ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("LinearAsset:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }
        
        @SuppressWarnings({
            "CyclomaticComplexity",
            "PMD.NPathComplexity",
            "PMD.AvoidInstanceofChecksInCatchClause"
        })
        private LinearAsset parseInternal(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The caller must position the parser on this object's START_OBJECT token, and it is
            // checked before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            
            // Advances to the first field name, or to the token that closes an empty object.
            JsonToken currentToken = parser.nextToken();
            // Runs while JsonValidator.isInsideObject accepts the current token. Each case below
            // advances past its own value, so the next pass sees the following field name.
            while (JsonValidator.isInsideObject(currentToken)) {
                // Any token that isn't a field name, such as one left behind by a failed value, is
                // stepped over until a field name appears or the loop test stops.
                if (currentToken != JsonToken.FIELD_NAME) {
                    currentToken = parser.nextToken();
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Moves onto the value's first token. Sub-parsers are called from here, which for
                // an array or object is its START token, the same position this method requires
                // for its own object.
                currentToken = parser.nextToken();
                final JsonToken valueToken = parser.getCurrentToken();
                try {
                    // Each case only assigns its Builder field, so a key repeated in the stream
                    // keeps its last value.
                    switch (fieldName) {
                        case "duration": {
                            builder.duration =
                                    (valueToken == JsonToken.VALUE_NULL)
                                            ? null
                                            : mLongParser.parse(parser);
                            // Steps past the value's last token, or past the null, onto the next
                            // field name or the closing token.
                            currentToken = parser.nextToken();
                            break;
                        }
                        case "durationMs": {
                            builder.durationMs =
                                    (valueToken == JsonToken.VALUE_NULL)
                                            ? null
                                            : mLongParser.parse(parser);
                            currentToken = parser.nextToken();
                            break;
                        }
                        case "streamingTechnology": {
                            builder.streamingTechnology =
                                    (valueToken == JsonToken.VALUE_NULL)
                                            ? null
                                            : mStringParser.parse(parser);
                            currentToken = parser.nextToken();
                            break;
                        }
                        case "playbackId": {
                            builder.playbackId =
                                    (valueToken == JsonToken.VALUE_NULL)
                                            ? null
                                            : mStringParser.parse(parser);
                            currentToken = parser.nextToken();
                            break;
                        }
                        case "sequence": {
                            builder.sequence =
                                    (valueToken == JsonToken.VALUE_NULL)
                                            ? null
                                            : mIntegerParser.parse(parser);
                            currentToken = parser.nextToken();
                            break;
                        }
                        case "stitched": {
                            // As in the tree path, null is rejected, and stitched stays false
                            // after the catch reports the failure.
                            if (valueToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException(
                                        "primitive field stitched can't be null");
                            }
                            builder.stitched = SimpleParsers.parsePrimitiveBoolean(parser);
                            currentToken = parser.nextToken();
                            break;
                        }
                        case "urls": {
                            builder.urls =
                                    (valueToken == JsonToken.VALUE_NULL)
                                            ? null
                                            : mLinearAssetUrlListParser.parse(parser);
                            currentToken = parser.nextToken();
                            break;
                        }
                        default: {
                            // skipChildren jumps to the matching end token when the unknown value
                            // is an object or array and does nothing for a scalar. Either way, the
                            // nextToken that follows lands after the whole value; for example,
                            // "foo": [1, {"a": 2}] is skipped without its inner field name being
                            // seen.
                            parser.skipChildren();
                            currentToken = parser.nextToken();
                        }
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                            .exception(
                                    e,
                                    fieldName
                                            + " failed to parse when parsing LinearAsset so we may "
                                            + "drop this from the response (if field was "
                                            + "required). Will try to continue parsing.");
                    // Advances one token so the loop makes progress; the check at the top of the
                    // loop then skips ahead to the next field name.
                    currentToken = parser.nextToken();
                }
            }
            return new LinearAsset(builder);
        }
    }
}
