/*
 * Holds per-offer TVOD metadata: video quality, family, a preorder flag and a preorder release
 * date held as a Long, and reads them from JSON. The nested Parser combines two enum parsers with
 * the shared Boolean and Long parsers and dispatches on field name. Both the stream and the tree
 * parse paths run inside a trace span, fill a mutable Builder, and hand it to the private
 * constructor, which wraps each field in an Optional. A field that is missing, JSON null or fails
 * to parse comes out absent; the failure is reported and parsing continues with the other fields.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.acquisition;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.avtitleactionaggregationservice.model.VideoQuality;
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
 * Metadata about a TVOD offer
 */
public class TvodOfferMetadata {
    /**
     * Absent unless "videoQuality" was present, non-null and accepted by the VideoQuality enum
     * parser.
     */
    public final Optional<VideoQuality> videoQuality;

    /**
     * Filled from "preorderReleaseDate" by the Long parser; nothing here ties it to preorder, so
     * either one may be present alone.
     */
    public final Optional<Long> preorderReleaseDate;

    /**
     * Parsed from "family" by an EnumParser over Family; absent on null or on a value that fails
     * to parse.
     */
    public final Optional<Family> family;

    /** Determines if this is a TVOD preorder */
    public final Optional<Boolean> preorder;

    /** Private constructor; use Builder to create an instance. */
    private TvodOfferMetadata(final Builder builder) {
        // Every field goes through fromNullable, so none is ever null; a null builder slot becomes
        // absent.
        this.videoQuality = Optional.fromNullable(builder.videoQuality);
        this.preorderReleaseDate = Optional.fromNullable(builder.preorderReleaseDate);
        this.family = Optional.fromNullable(builder.family);
        this.preorder = Optional.fromNullable(builder.preorder);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof TvodOfferMetadata)) {
            return false;
        }

        final TvodOfferMetadata rhs =
                (TvodOfferMetadata)other;

        // All four Optionals must match; for example, two instances that differ only in preorder
        // being absent or false are unequal.
        return (Objects.equal(videoQuality, rhs.videoQuality) && Objects.equal(preorderReleaseDate, rhs.preorderReleaseDate) && Objects.equal(family, rhs.family) && Objects.equal(preorder, rhs.preorder));
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal instances hash alike.
        return Arrays.hashCode(new Object[] {videoQuality, preorderReleaseDate, family, preorder});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("videoQuality", videoQuality);
        toStringHelper.add("preorderReleaseDate", preorderReleaseDate);
        toStringHelper.add("family", family);
        toStringHelper.add("preorder", preorder);
        return toStringHelper.toString();
    }

    /**
     * Builder type for {@link TvodOfferMetadata}.
     */
    public static class Builder {
        /**
         * Builder slots are public and assigned directly by the parser; declaration order here has
         * no effect on parsing.
         */
        public Family family;

        public Boolean preorder;

        public Long preorderReleaseDate;

        public VideoQuality videoQuality;
    }

    /** Parser for {@link TvodOfferMetadata}. */
    public static class Parser extends JacksonJsonParserBase<TvodOfferMetadata> {
        /**
         * An enum parser built for each Parser instance, while the Boolean and Long parsers below
         * are shared INSTANCE singletons.
         */
        private final EnumParser<Family> mFamilyParser =
            new EnumParser<>(Family.class);

        /** Parsers for {@link java.lang.Boolean}. */
        private final SimpleParsers.BooleanParser mBooleanParser = SimpleParsers.BooleanParser.INSTANCE;

        /** Parsers for {@link java.lang.Long}. */
        private final SimpleParsers.LongParser mLongParser = SimpleParsers.LongParser.INSTANCE;

        /**
         * Reads "videoQuality" into the VideoQuality enum; like mFamilyParser it is created once
         * and reused for every object.
         */
        private final EnumParser<VideoQuality> mVideoQualityParser =
            new EnumParser<>(VideoQuality.class);

        /**
         * Only stores the ObjectMapper in the base class; the field parsers need no mapper.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Stream entry point; the trace span is ended in finally, so it closes even when parsing
         * fails.
         */
        @Override
        public TvodOfferMetadata parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;

            final Object _traceHandle = serviceTypesProxy.beginTrace("TvodOfferMetadata:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                serviceTypesProxy.endTrace(_traceHandle);
            }
        }

        /**
         * Tree entry point with its own trace name, kept apart from the stream path.
         */
        @Override
        public TvodOfferMetadata parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;

            final Object _traceHandle = serviceTypesProxy.beginTrace("TvodOfferMetadata:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(_traceHandle);
            }
        }

        /**
         * Parse a TvodOfferMetadata object using a tree-based parser.
         */
        private TvodOfferMetadata parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException {
            // Stops at once with an error if the node is not an object, before any field is
            // parsed.
            JsonParsingUtils.throwIfNotObject(jsonNode, "TvodOfferMetadata");
            final Builder builder = new Builder();
            // Only fields present in the node are visited, so missing fields keep their null
            // builder values; names outside the four cases are ignored.
            for (final Iterator<String> fieldNameIter = jsonNode.fieldNames(); fieldNameIter.hasNext(); ) {
                final String fieldName = fieldNameIter.next();
                final JsonNode fieldNode = jsonNode.get(fieldName);
                try {
                    // Each case checks isNull before parsing, so a JSON null yields absent instead
                    // of a parse attempt.
                    switch (fieldName) {
                        case "family":
                        builder.family = fieldNode.isNull() ? null : mFamilyParser.parse(fieldNode);
                        break;
                        case "preorder":
                        builder.preorder = fieldNode.isNull() ? null : mBooleanParser.parse(fieldNode);
                        break;
                        case "preorderReleaseDate":
                        // The Long parser receives the node as is; a value it rejects with a
                        // JsonContractException is reported below and leaves the date absent.
                        builder.preorderReleaseDate = fieldNode.isNull() ? null : mLongParser.parse(fieldNode);
                        break;
                        case "videoQuality":
                        builder.videoQuality = fieldNode.isNull() ? null : mVideoQualityParser.parse(fieldNode);
                        break;
                    }
                } catch (final JsonContractException ex) {
                    // Catches per-field contract failures only, so the other three fields can
                    // still be filled; IOException is not caught.
                    final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    serviceTypesProxy.exception(ex, fieldName + " failed to parse when parsing TvodOfferMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new TvodOfferMetadata(builder);
        }

        /**
         * Parse a TvodOfferMetadata object using a stream-based parser.
         */
        private TvodOfferMetadata parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The parser must already be on START_OBJECT; callers advance to the object before
            // calling.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            Inside:
            for (JsonToken current = jp.nextToken(); JsonValidator.isInsideObject(current); current = jp.nextToken()) {
                if (current != JsonToken.FIELD_NAME) {
                    continue Inside;
                }
                final String fieldName = jp.getCurrentName();
                // Advances from the field name to its value, so fieldToken and the chosen parser
                // both see the value token.
                jp.nextToken();
                final JsonToken fieldToken = jp.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "family":
                        builder.family = fieldToken == JsonToken.VALUE_NULL ? null : mFamilyParser.parse(jp);
                        break;
                        case "preorder":
                        // The null test is done on the token, so the Boolean parser runs only for
                        // a non-null value.
                        builder.preorder = fieldToken == JsonToken.VALUE_NULL ? null : mBooleanParser.parse(jp);
                        break;
                        case "preorderReleaseDate":
                        // A repeated key overwrites the earlier value, so the last value that
                        // parses successfully wins.
                        builder.preorderReleaseDate = fieldToken == JsonToken.VALUE_NULL ? null : mLongParser.parse(jp);
                        break;
                        case "videoQuality":
                        builder.videoQuality = fieldToken == JsonToken.VALUE_NULL ? null : mVideoQualityParser.parse(jp);
                        break;
                        default:
                            // Skips any unknown value whole, including nested objects and arrays,
                            // so its inner field names are not read as TvodOfferMetadata fields.
                            jp.skipChildren();
                    }
                } catch (final JsonContractException ex) {
                    final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    serviceTypesProxy.exception(ex, fieldName + " failed to parse when parsing TvodOfferMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Reached when JsonValidator reports the object has closed; fields never seen stay
            // absent in the result.
            return new TvodOfferMetadata(builder);
        }
    }
}
