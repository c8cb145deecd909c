/*
 * Turns a JSON object describing a TVOD offer into an immutable value with optional price, video
 * quality and family. The nested Parser reads either a Jackson token stream or an already-built
 * JsonNode tree. Both paths fill a Builder field by field and then hand it to the private
 * constructor, which wraps each field in a Guava Optional. A field that is missing, JSON null or
 * fails its own sub-parser ends up absent, and the rest of the object is still read.
 */
package com.amazon.avtitleactionaggregationservice.model.visualcues.acquisition;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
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
 * A container holding metadata information about a given TVOD offer.
 */
public class TvodOfferMetadata {
    /**
     * Each field is absent when its key was missing, was JSON null, or its sub-parser threw a
     * JsonContractException; callers must check isPresent before get.
     */
    public final Optional<Price> price;
    public final Optional<VideoQuality> videoQuality;
    public final Optional<Family> family;

    /**
     * Private, so instances come only from the nested Parser; fromNullable maps each null Builder
     * field to Optional.absent().
     */
    private TvodOfferMetadata(final Builder builder) {
        this.price = Optional.fromNullable(builder.price);
        this.videoQuality = Optional.fromNullable(builder.videoQuality);
        this.family = Optional.fromNullable(builder.family);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TvodOfferMetadata)) {
            return false;
        }

        final TvodOfferMetadata rhs = (TvodOfferMetadata) obj;
        // Guava Optional equality treats two absent values as equal, so two offers that both lack
        // a price still match on that field.
        return Objects.equal(price, rhs.price) &&
               Objects.equal(videoQuality, rhs.videoQuality) &&
               Objects.equal(family, rhs.family);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, in a fixed order, so equal instances
        // always produce equal hash codes.
        return Arrays.hashCode(new Object[] {
            price,
            videoQuality,
            family
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper buffer = MoreObjects.toStringHelper(this);
        buffer.add("price", price);
        buffer.add("videoQuality", videoQuality);
        buffer.add("family", family);
        return buffer.toString();
    }

    /**
     * A Builder used to construct a TvodOfferMetadata.
     */
    public static class Builder {
        /**
         * Plain mutable slots with no build method; they start as null, which the constructor
         * turns into absent.
         */
        public Price price;
        public VideoQuality videoQuality;
        public Family family;
    }

    /**
     * The sub-parsers are created once per Parser instance and reused for every object it reads.
     */
    public static class Parser extends JacksonJsonParserBase<TvodOfferMetadata> {

        private final Price.Parser mPriceParser;
        private final EnumParser<Family> mFamilyParser;
        private final EnumParser<VideoQuality> mVideoQualityParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mPriceParser = new Price.Parser(objectMapper);
            mFamilyParser = new EnumParser<>(Family.class);
            mVideoQualityParser = new EnumParser<>(VideoQuality.class);
        }

        @Override
        public TvodOfferMetadata parse(final JsonParser jp)
            throws IOException, JsonParseException, JsonContractException {

            // The trace is ended in finally, so it closes even when parseInternal throws; the
            // "Parse" label marks the streaming path and "ParseTree" marks the tree path.
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object _traceToken = proxy.beginTrace("TvodOfferMetadata:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(_traceToken);
            }
        }

        @Override
        public TvodOfferMetadata parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object _traceToken = proxy.beginTrace("TvodOfferMetadata:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(_traceToken);
            }
        }

        private TvodOfferMetadata parseInternal(final JsonNode rootNode)
            throws IOException, JsonContractException {
            // This check sits outside the per-field try, so a root that is not an object is not
            // caught here and fails the whole parse.
            JsonParsingUtils.throwIfNotObject(rootNode, "TvodOfferMetadata");
            final Builder builder = new Builder();
            // Fields are visited in the tree's own order; names not matched in the switch fall to
            // default and are ignored without any work.
            for (final Iterator<String> fieldNames = rootNode.fieldNames(); fieldNames.hasNext();) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldValueNode = rootNode.get(fieldName);

                try {
                    switch (fieldName) {
                        case "price":
                            // An explicit null never reaches the sub-parser: {"price": null}
                            // leaves builder.price null, so the result's price is absent, just as
                            // if the key were missing.
                            builder.price = fieldValueNode.isNull()
                                            ? null : mPriceParser.parse(fieldValueNode);
                            break;
                        case "videoQuality":
                            builder.videoQuality = fieldValueNode.isNull() ? null :
                                                   mVideoQualityParser.parse(fieldValueNode);
                            break;
                        case "family":
                            builder.family = fieldValueNode.isNull() ? null :
                                             mFamilyParser.parse(fieldValueNode);
                            break;
                        default:
                            // ignore unknown fields
                    }
                } catch (final JsonContractException e) {
                    // Only contract failures are caught, and the failing field keeps whatever the
                    // builder already held. IOException is not caught and still aborts the whole
                    // parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing TvodOfferMetadata so we may" +
                                                " drop this from the response (if field was required). Will try to" +
                                                " continue parsing.");
                }
            }
            return new TvodOfferMetadata(builder);
        }

        private TvodOfferMetadata parseInternal(final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The caller must leave the parser on the object's START_OBJECT token. This check is
            // outside the per-field try, so any failure it raises goes straight to the caller.
            JsonValidator.checkEqual(
                JsonToken.START_OBJECT,
                parser.getCurrentToken(),
                parser
            );
            // Each pass advances one token, and the loop runs while isInsideObject accepts it.
            // Tokens that are not field names are passed over by the if below.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                final JsonToken token = parser.getCurrentToken();
                if (token == JsonToken.FIELD_NAME) {
                    final String field = parser.getCurrentName();

                    // Moves from the field name to its value, so the null test and the sub-parser
                    // both start on the value token.
                    parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();

                    try {
                        switch (field) {
                            case "price":
                                builder.price = valueToken == JsonToken.VALUE_NULL ? null : mPriceParser.parse(parser);
                                break;
                            case "videoQuality":
                                builder.videoQuality = valueToken == JsonToken.VALUE_NULL ? null :
                                                       mVideoQualityParser.parse(parser);
                                break;
                            case "family":
                                builder.family = valueToken == JsonToken.VALUE_NULL ? null :
                                                 mFamilyParser.parse(parser);
                                break;
                            default:
                                // For an unknown field, skipChildren jumps past a whole nested
                                // object or array, such as "extra": [1, {"a": 2}]. For a scalar
                                // value it does nothing, so the next loop step lands on the
                                // following field.
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, field + " failed to parse when parsing TvodOfferMetadata so we may" +
                                                       " drop this from the response (if field was required). Will try to" +
                                                       " continue parsing.");
                    }
                }
            }
            // Fields never seen or never parsed are still null in the builder and become absent.
            return new TvodOfferMetadata(builder);
        }
    }
}
