/*
 * Turns a JSON object into an immutable response holding up to six optional parts, and gives it
 * value equality and a readable string form. The nested Parser reads either a streaming JsonParser
 * or an already built JsonNode tree. Both paths fill a mutable Builder field by field, using one
 * child parser per part, and then hand the Builder to the private constructor, which wraps each
 * slot in an Optional. Each public parse call opens a trace on the shared ServiceTypesProxy
 * instance and closes it when parseInternal returns or throws. A part whose child parser throws
 * JsonContractException is passed to the proxy and left as it was, instead of failing the whole
 * response.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Response object for GetRapidRecapPlaybackUrls
 */
public class GetRapidRecapPlaybackUrlsResponse {
    /**
     * A field is absent when the JSON lacked the key, held an explicit null, or held a value its
     * child parser rejected with a contract exception, so callers must check isPresent before
     * calling get.
     */
    public final Optional<RapidRecapResponseMetadata> responseMetadata;
    /**
     * Keys are plain strings, and each value is a list whose elements are parsed one by one with
     * DebStep.Parser.
     */
    public final Optional<ImmutableMap<String, ImmutableList<DebStep>>> debugInfo;
    public final Optional<ImmutableList<Slate>> slates;
    public final Optional<RapidRecapPlaybackUrls> playbackUrls;
    public final Optional<RapidRecapPlaybackMetadata> playbackMetadata;
    public final Optional<RapidRecapAssetMetadata> vendedAssetMetadata;

    /**
     * Only the nested Parser builds instances. Each null Builder slot becomes Optional.absent(),
     * and the other references are wrapped as they are, so the stored collections are the objects
     * the child parsers returned.
     */
    private GetRapidRecapPlaybackUrlsResponse(@Nonnull final Builder builder) {
        this.responseMetadata = Optional.fromNullable(builder.responseMetadata);
        this.debugInfo = Optional.fromNullable(builder.debugInfo);
        this.slates = Optional.fromNullable(builder.slates);
        this.playbackUrls = Optional.fromNullable(builder.playbackUrls);
        this.playbackMetadata = Optional.fromNullable(builder.playbackMetadata);
        this.vendedAssetMetadata = Optional.fromNullable(builder.vendedAssetMetadata);
    }

    /**
     * A mutable, unvalidated holder filled by parseInternal. In the streaming path a later
     * assignment to the same slot replaces an earlier one, so when a JSON key repeats, its last
     * occurrence wins.
     */
    public static class Builder {
        @Nullable
        public RapidRecapResponseMetadata responseMetadata;

        @Nullable
        public ImmutableMap<String, ImmutableList<DebStep>> debugInfo;

        @Nullable
        public ImmutableList<Slate> slates;

        @Nullable
        public RapidRecapPlaybackUrls playbackUrls;

        @Nullable
        public RapidRecapPlaybackMetadata playbackMetadata;

        @Nullable
        public RapidRecapAssetMetadata vendedAssetMetadata;
    }

    /**
     * Holds one child parser per part, all created once in the constructor with the same
     * ObjectMapper and reused for every parse, so one Parser instance can read many responses.
     */
    public static class Parser extends JacksonJsonParserBase<GetRapidRecapPlaybackUrlsResponse> {
        private final RapidRecapResponseMetadata.Parser mRapidRecapResponseMetadataParser;
        private final MapParser<String, ImmutableList<DebStep>> mDebInfoMapParser;
        private final ListParser<Slate> mRapidRecapSlatesParser;
        private final RapidRecapPlaybackUrls.Parser mRapidRecapPlaybackUrlsParser;
        private final RapidRecapPlaybackMetadata.Parser mRapidRecapPlaybackMetadataParser;
        private final RapidRecapAssetMetadata.Parser mRapidRecapAssetMetadataParser;

        public Parser(final ObjectMapper jackson) {
            super(jackson);
            this.mRapidRecapSlatesParser = ListParser.newParser(new Slate.Parser(jackson));
            this.mRapidRecapPlaybackUrlsParser = new RapidRecapPlaybackUrls.Parser(jackson);
            // The debugInfo parser nests two levels: keys go through the shared StringParser
            // instance, and values go through a list parser that wraps DebStep.Parser.
            this.mDebInfoMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE,
                    ListParser.newParser(new DebStep.Parser(jackson)));
            this.mRapidRecapAssetMetadataParser = new RapidRecapAssetMetadata.Parser(jackson);
            this.mRapidRecapPlaybackMetadataParser = new RapidRecapPlaybackMetadata.Parser(jackson);
            this.mRapidRecapResponseMetadataParser = new RapidRecapResponseMetadata.Parser(jackson);
        }

        /**
         * Precondition: the parser must sit on the START_OBJECT of the response, or checkEqual
         * rejects it. The loop expects each child parser and skipChildren to leave the parser on
         * the last token of the value, so that the nextToken at the bottom lands on the next
         * FIELD_NAME or on the closing brace that ends the loop.
         */
        private GetRapidRecapPlaybackUrlsResponse parseInternal(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken nextToken = jp.nextToken();
            while (JsonValidator.isInsideObject(nextToken)) {
                if (nextToken == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Steps from the field name onto its value, so the null check and the child
                    // parser both see the first token of the value.
                    jp.nextToken();
                    final JsonToken token = jp.getCurrentToken();

                    try {
                        switch (fieldName) {
                            case "responseMetadata":
                                // An explicit JSON null clears the slot without reaching the child
                                // parser; for example, {"responseMetadata":null} yields an absent
                                // responseMetadata.
                                if (token != JsonToken.VALUE_NULL) {
                                    builder.responseMetadata = mRapidRecapResponseMetadataParser.parse(jp);
                                } else {
                                    builder.responseMetadata = null;
                                }
                                break;

                            case "debugInfo":
                                if (token != JsonToken.VALUE_NULL) {
                                    builder.debugInfo = mDebInfoMapParser.parse(jp);
                                } else {
                                    builder.debugInfo = null;
                                }
                                break;

                            case "slates":
                                if (token != JsonToken.VALUE_NULL) {
                                    builder.slates = mRapidRecapSlatesParser.parse(jp);
                                } else {
                                    builder.slates = null;
                                }
                                break;

                            case "playbackUrls":
                                if (token != JsonToken.VALUE_NULL) {
                                    builder.playbackUrls = mRapidRecapPlaybackUrlsParser.parse(jp);
                                } else {
                                    builder.playbackUrls = null;
                                }
                                break;

                            case "playbackMetadata":
                                if (token != JsonToken.VALUE_NULL) {
                                    builder.playbackMetadata = mRapidRecapPlaybackMetadataParser.parse(jp);
                                } else {
                                    builder.playbackMetadata = null;
                                }
                                break;

                            case "vendedAssetMetadata":
                                if (token != JsonToken.VALUE_NULL) {
                                    builder.vendedAssetMetadata = mRapidRecapAssetMetadataParser.parse(jp);
                                } else {
                                    builder.vendedAssetMetadata = null;
                                }
                                break;

                            // Unknown keys are consumed whole. For an object or array value,
                            // skipChildren moves to its closing token; for a scalar it leaves the
                            // parser where it is. Either way the loop stays aligned on field
                            // boundaries.
                            default:
                                jp.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        final String message = fieldName + " failed to parse when parsing GetRapidRecapPlaybackUrlsResponse so we may drop this from the response (if field was required). Will try to continue parsing.";
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, message);
                    }
                }
                nextToken = jp.nextToken();
            }

            // An empty object {} reaches this point with all six slots null, giving a response
            // whose fields are all absent.
            return new GetRapidRecapPlaybackUrlsResponse(builder);
        }

        /**
         * Wraps the streaming parse in a trace named for this type. The finally block ends the
         * trace even when parseInternal throws.
         */
        @Override
        public GetRapidRecapPlaybackUrlsResponse parse(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("GetRapidRecapPlaybackUrlsResponse:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * Tree variant: throwIfNotObject rejects any node that is not a JSON object before a
         * Builder is made. Fields are visited in the node's own iteration order and looked up by
         * name, so no token cursor has to be kept aligned.
         */
        private GetRapidRecapPlaybackUrlsResponse parseInternal(@Nonnull final JsonNode jn)
                throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jn, "GetRapidRecapPlaybackUrlsResponse");
            final Builder builder = new Builder();

            final Iterator<String> fieldNameIterator = jn.fieldNames();
            while (fieldNameIterator.hasNext()) {
                final String fieldName = fieldNameIterator.next();
                final JsonNode node = jn.get(fieldName);

                try {
                    switch (fieldName) {
                        case "responseMetadata":
                            // A present key whose value is JSON null gives a null node, so isNull
                            // is true and the slot stays null. Keys that are missing are never
                            // visited.
                            if (!node.isNull()) {
                                builder.responseMetadata = mRapidRecapResponseMetadataParser.parse(node);
                            } else {
                                builder.responseMetadata = null;
                            }
                            break;

                        case "debugInfo":
                            if (!node.isNull()) {
                                builder.debugInfo = mDebInfoMapParser.parse(node);
                            } else {
                                builder.debugInfo = null;
                            }
                            break;

                        case "slates":
                            if (!node.isNull()) {
                                builder.slates = mRapidRecapSlatesParser.parse(node);
                            } else {
                                builder.slates = null;
                            }
                            break;

                        case "playbackUrls":
                            if (!node.isNull()) {
                                builder.playbackUrls = mRapidRecapPlaybackUrlsParser.parse(node);
                            } else {
                                builder.playbackUrls = null;
                            }
                            break;

                        case "playbackMetadata":
                            if (!node.isNull()) {
                                builder.playbackMetadata = mRapidRecapPlaybackMetadataParser.parse(node);
                            } else {
                                builder.playbackMetadata = null;
                            }
                            break;

                        case "vendedAssetMetadata":
                            if (!node.isNull()) {
                                builder.vendedAssetMetadata = mRapidRecapAssetMetadataParser.parse(node);
                            } else {
                                builder.vendedAssetMetadata = null;
                            }
                            break;

                        // Unknown keys need no skipping here because the tree has already been
                        // fully read, so they are simply ignored.
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    final String message = fieldName + " failed to parse when parsing GetRapidRecapPlaybackUrlsResponse so we may drop this from the response (if field was required). Will try to continue parsing.";
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, message);
                }
            }

            return new GetRapidRecapPlaybackUrlsResponse(builder);
        }

        @Override
        public GetRapidRecapPlaybackUrlsResponse parse(@Nonnull final JsonNode jn)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace name differs from the streaming parse, so the two input forms show up
            // under distinct names. The trace is closed in finally whether or not parsing
            // succeeds.
            final Object trace = proxy.beginTrace("GetRapidRecapPlaybackUrlsResponse:ParseTree");
            try {
                return parseInternal(jn);
            } finally {
                proxy.endTrace(trace);
            }
        }
    }

    /**
     * Value equality over all six Optional fields: two absent values are equal, and present values
     * are compared with their own equals, so responses with the same missing parts and equal
     * present parts are equal.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof GetRapidRecapPlaybackUrlsResponse)) return false;
        final GetRapidRecapPlaybackUrlsResponse other = (GetRapidRecapPlaybackUrlsResponse) obj;
        return Objects.equal(this.responseMetadata, other.responseMetadata) &&
                Objects.equal(this.debugInfo, other.debugInfo) &&
                Objects.equal(this.slates, other.slates) &&
                Objects.equal(this.playbackUrls, other.playbackUrls) &&
                Objects.equal(this.playbackMetadata, other.playbackMetadata) &&
                Objects.equal(this.vendedAssetMetadata, other.vendedAssetMetadata);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, in a fixed order, so equal responses
        // always produce the same hash.
        return Arrays.hashCode(new Object[]{responseMetadata, debugInfo, slates, playbackUrls, playbackMetadata, vendedAssetMetadata});
    }

    @Override
    public String toString() {
        // Prints each field as its Optional wrapper, so a missing part appears as
        // Optional.absent() instead of being left out.
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("responseMetadata", responseMetadata);
        toStringHelper.add("debugInfo", debugInfo);
        toStringHelper.add("slates", slates);
        toStringHelper.add("playbackUrls", playbackUrls);
        toStringHelper.add("playbackMetadata", playbackMetadata);
        toStringHelper.add("vendedAssetMetadata", vendedAssetMetadata);
        return toStringHelper.toString();
    }
}
