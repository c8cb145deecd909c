/*
 * Holds one TVOD acquisition option as eleven optional fields and reads it from JSON, either from
 * a token stream or from a tree. Both Parser paths fill a fresh, mutable Builder one field at a
 * time, then pass it to the private constructor, which wraps each value so that an omitted key and
 * an explicit JSON null both end up absent. Each known key goes to a nested parser that the Parser
 * constructor builds once. A JsonContractException from one field is logged and that field
 * skipped, so one bad value does not fail the whole object, and unknown keys are ignored.
 */
package com.amazon.avtitleactionaggregationservice.model.acquisitions;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.avtitleactionaggregationservice.model.LanguageProperties;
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
 * Represents a single TVOD acquisition mode
 */
public class TvodAcquisition {
    /**
     * No field is ever null itself. Absent covers an omitted key, an explicit JSON null, or a
     * value that failed to parse when no earlier value was set for that key.
     */
    public final Optional<VideoQuality> videoQuality;
    public final Optional<Integer> rank;
    public final Optional<TvodOfferType> tvodOfferType;
    public final Optional<String> offerAsin;
    public final Optional<Family> family;
    public final Optional<Price> originalPrice;
    public final Optional<ReferencePrice> referencePrice;
    public final Optional<String> offerToken;
    public final Optional<LanguageProperties> languageProperties;
    public final Optional<Treatments> treatments;
    public final Optional<Price> price;

    /**
     * Each builder field goes through Optional.fromNullable, so the builder may leave any field
     * null; reassigning builder fields afterwards does not affect this object.
     */
    private TvodAcquisition(final Builder builder) {
        videoQuality = Optional.fromNullable(builder.videoQuality);
        rank = Optional.fromNullable(builder.rank);
        tvodOfferType = Optional.fromNullable(builder.tvodOfferType);
        offerAsin = Optional.fromNullable(builder.offerAsin);
        family = Optional.fromNullable(builder.family);
        originalPrice = Optional.fromNullable(builder.originalPrice);
        referencePrice = Optional.fromNullable(builder.referencePrice);
        offerToken = Optional.fromNullable(builder.offerToken);
        languageProperties = Optional.fromNullable(builder.languageProperties);
        treatments = Optional.fromNullable(builder.treatments);
        price = Optional.fromNullable(builder.price);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof TvodAcquisition)) {
            return false;
        }
        final TvodAcquisition that = (TvodAcquisition) other;
        // Compares all eleven Optional wrappers; two absent values are equal, and present values
        // compare by their contents' equals.
        return Objects.equal(videoQuality, that.videoQuality)
                && Objects.equal(rank, that.rank)
                && Objects.equal(tvodOfferType, that.tvodOfferType)
                && Objects.equal(offerAsin, that.offerAsin)
                && Objects.equal(family, that.family)
                && Objects.equal(originalPrice, that.originalPrice)
                && Objects.equal(referencePrice, that.referencePrice)
                && Objects.equal(offerToken, that.offerToken)
                && Objects.equal(languageProperties, that.languageProperties)
                && Objects.equal(treatments, that.treatments)
                && Objects.equal(price, that.price);
    }

    @Override
    public int hashCode() {
        // Hashes the same eleven fields that equals compares, so equal objects get equal hash
        // codes.
        return Arrays.hashCode(new Object[]{videoQuality, rank, tvodOfferType, offerAsin, family,
                originalPrice, referencePrice, offerToken, languageProperties, treatments, price});
    }

    @Override
    public String toString() {
        // Prints each Optional as is, so absent fields show as Optional.absent() and present ones
        // as Optional.of(...).
        return MoreObjects.toStringHelper(this)
                .add("videoQuality", videoQuality)
                .add("rank", rank)
                .add("tvodOfferType", tvodOfferType)
                .add("offerAsin", offerAsin)
                .add("family", family)
                .add("originalPrice", originalPrice)
                .add("referencePrice", referencePrice)
                .add("offerToken", offerToken)
                .add("languageProperties", languageProperties)
                .add("treatments", treatments)
                .add("price", price)
                .toString();
    }

    /**
     * Mutable staging area that the parsers fill one field at a time; any field left null becomes
     * absent in the constructor. Each parse makes a new Builder, so no state carries over between
     * parses.
     */
    public static class Builder {

        public VideoQuality videoQuality;
        public Integer rank;
        public TvodOfferType tvodOfferType;
        public String offerAsin;
        public Family family;
        public Price originalPrice;
        public ReferencePrice referencePrice;
        public String offerToken;
        public LanguageProperties languageProperties;
        public Treatments treatments;
        public Price price;
    }

    /**
     * Turns one JSON object into a TvodAcquisition. The nested parsers are built once here and
     * reused for every call, and both price and originalPrice go through the single mPriceParser.
     */
    public static class Parser extends JacksonJsonParserBase<TvodAcquisition> {
        private final Price.Parser mPriceParser;
        private final ReferencePrice.Parser mReferencePriceParser;

        private final SimpleParsers.IntegerParser mIntegerParser;

        private final EnumParser<Family> mFamilyParser;
        private final Treatments.Parser mTreatmentsParser;
        private final EnumParser<TvodOfferType> mTvodOfferTypeParser;

        private final SimpleParsers.StringParser mStringParser;
        private final EnumParser<VideoQuality> mVideoQualityParser;
        private final LanguageProperties.Parser mLanguagePropertiesParser;

        /**
         * The given ObjectMapper goes to the base class and to each nested object parser; the
         * integer and string parsers are shared INSTANCE singletons, and the enum parsers are
         * keyed by enum class.
         */
        public Parser(final ObjectMapper factory) {
            super(factory);
            mPriceParser = new Price.Parser(factory);
            mReferencePriceParser = new ReferencePrice.Parser(factory);
            mIntegerParser = SimpleParsers.IntegerParser.INSTANCE;
            mFamilyParser = new EnumParser<>(Family.class);
            mTreatmentsParser = new Treatments.Parser(factory);
            mTvodOfferTypeParser = new EnumParser<>(TvodOfferType.class);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mVideoQualityParser = new EnumParser<>(VideoQuality.class);
            mLanguagePropertiesParser = new LanguageProperties.Parser(factory);
        }

        /**
         * Streaming entry point: the parser must already sit on the object's START_OBJECT token.
         * The finally block ends the trace on a normal return and on any thrown exception, so
         * every beginTrace is paired with one endTrace.
         */
        @Override
        public TvodAcquisition parse(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Object eventHandle = ServiceTypesProxy.SingletonHolder.INSTANCE
                    .beginTrace("TvodAcquisition:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(eventHandle);
            }
        }

        /**
         * Tree entry point, traced the same way under a separate name.
         */
        @Override
        public TvodAcquisition parse(final JsonNode tree)
                throws IOException, JsonContractException {
            final Object eventHandle = ServiceTypesProxy.SingletonHolder.INSTANCE
                    .beginTrace("TvodAcquisition:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(eventHandle);
            }
        }

        /**
         * Walks the object's keys and dispatches each one by exact, case-sensitive name. Because a
         * tree object holds each key once, every builder field is assigned at most once here.
         */
        private TvodAcquisition parseInternal(final JsonNode element)
                throws IOException, JsonContractException {
            // This check runs outside the per-field try, so whatever it throws for a non-object
            // element, such as an array, is not caught below and reaches the caller.
            JsonParsingUtils.throwIfNotObject(element, "TvodAcquisition");
            final Builder builder = new Builder();
            for (final Iterator<String> fieldNames = element.fieldNames(); fieldNames.hasNext(); ) {
                final String fieldName = fieldNames.next();
                final JsonNode value = element.get(fieldName);
                try {
                    switch (fieldName) {
                        case "videoQuality":
                            // An explicit JSON null is stored as null rather than sent to the enum
                            // parser, so it ends up absent just like an omitted key; the same null
                            // check comes before every case.
                            builder.videoQuality = value.isNull() ? null
                                    : mVideoQualityParser.parse(value);
                            break;
                        case "rank":
                            builder.rank = value.isNull() ? null : mIntegerParser.parse(value);
                            break;
                        case "tvodOfferType":
                            builder.tvodOfferType = value.isNull() ? null
                                    : mTvodOfferTypeParser.parse(value);
                            break;
                        case "offerAsin":
                            builder.offerAsin = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        case "family":
                            builder.family = value.isNull() ? null : mFamilyParser.parse(value);
                            break;
                        case "originalPrice":
                            builder.originalPrice = value.isNull() ? null
                                    : mPriceParser.parse(value);
                            break;
                        case "referencePrice":
                            builder.referencePrice = value.isNull() ? null
                                    : mReferencePriceParser.parse(value);
                            break;
                        case "offerToken":
                            builder.offerToken = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        case "languageProperties":
                            builder.languageProperties = value.isNull() ? null
                                    : mLanguagePropertiesParser.parse(value);
                            break;
                        case "treatments":
                            builder.treatments = value.isNull() ? null
                                    : mTreatmentsParser.parse(value);
                            break;
                        case "price":
                            builder.price = value.isNull() ? null : mPriceParser.parse(value);
                            break;
                        // Unrecognized keys leave the builder untouched; a tree has nothing to
                        // consume here, unlike the streaming path, which must skip the value.
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // A contract failure is reported with the key name and swallowed, leaving that
                    // builder field null so it becomes absent. Other exception types, including
                    // IOException, are not caught and still propagate.
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                            .exception(e,
                                    fieldName + " failed to parse when parsing TvodAcquisition so " +
                                            "we may drop this from the response (if field was required)."
                                            + " Will try to continue parsing.");
                }
            }
            // Returns an object whenever no exception escaped, even if every field failed or none
            // was present; in that case every field is absent.
            return new TvodAcquisition(builder);
        }

        /**
         * Streaming variant: reads tokens after START_OBJECT until the validator reports the
         * object has ended, assigning fields in the order they appear. If a key repeats, the later
         * value overwrites the earlier one; if the later one fails to parse, the earlier one
         * stays.
         */
        private TvodAcquisition parseInternal(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Any current token other than START_OBJECT fails here, outside the per-field try, so
            // that failure reaches the caller.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                // Only FIELD_NAME tokens start a field; any other token at this level is passed
                // over with no effect.
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Moves from the name to the value's first token, which is the token the null
                // check reads and the field parser starts from.
                parser.nextToken();
                final JsonToken token = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "videoQuality":
                            builder.videoQuality = token == JsonToken.VALUE_NULL ? null
                                    : mVideoQualityParser.parse(parser);
                            break;
                        case "rank":
                            builder.rank = token == JsonToken.VALUE_NULL ? null : mIntegerParser.parse(parser);
                            break;
                        case "tvodOfferType":
                            builder.tvodOfferType = token == JsonToken.VALUE_NULL ? null
                                    : mTvodOfferTypeParser.parse(parser);
                            break;
                        case "offerAsin":
                            builder.offerAsin = token == JsonToken.VALUE_NULL ? null
                                    : mStringParser.parse(parser);
                            break;
                        case "family":
                            builder.family = token == JsonToken.VALUE_NULL ? null
                                    : mFamilyParser.parse(parser);
                            break;
                        case "originalPrice":
                            builder.originalPrice = token == JsonToken.VALUE_NULL ? null
                                    : mPriceParser.parse(parser);
                            break;
                        case "referencePrice":
                            builder.referencePrice = token == JsonToken.VALUE_NULL ? null
                                    : mReferencePriceParser.parse(parser);
                            break;
                        case "offerToken":
                            builder.offerToken = token == JsonToken.VALUE_NULL ? null
                                    : mStringParser.parse(parser);
                            break;
                        case "languageProperties":
                            builder.languageProperties = token == JsonToken.VALUE_NULL ? null
                                    : mLanguagePropertiesParser.parse(parser);
                            break;
                        case "treatments":
                            builder.treatments = token == JsonToken.VALUE_NULL ? null
                                    : mTreatmentsParser.parse(parser);
                            break;
                        case "price":
                            builder.price = token == JsonToken.VALUE_NULL ? null : mPriceParser.parse(parser);
                            break;
                        default:
                            // For an unknown key, skipChildren consumes a nested object or array
                            // up to its closing token, so its inner names are not mistaken for
                            // this object's keys; for a scalar it does nothing.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Handled as in the tree path: logged with the key name, parsing continues,
                    // and the field keeps whatever value it already had.
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                            .exception(e, fieldName + " failed to parse when parsing " +
                                    "TvodAcquisition so we may drop this from the " +
                                    "response (if field was required). Will try to continue " +
                                    "parsing.");
                }
            }
            // Keys that never appeared in the stream stay null in the builder and come out absent.
            return new TvodAcquisition(builder);
        }

    }
}
