/*
 * Holds one TVOD acquisition offer read from JSON, as twelve Optional fields that are absent when
 * the input lacked the key or gave it a JSON null. The nested Parser builds an instance from
 * either a streaming JsonParser or a JsonNode tree. Each entry point opens a trace, walks the
 * object's fields into a mutable Builder, and hands that Builder to the private constructor. Field
 * values are passed to child parsers that the Parser constructor creates once and reuses for every
 * call. A field that throws JsonContractException is reported and left unset, and the rest of the
 * object is still parsed. Adding a field means updating the Builder, the constructor, equals,
 * hashCode, toString and both switch statements.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.acquisition;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.avtitleactionaggregationservice.model.acquisitions.TvodOfferType;
import com.amazon.avtitleactionaggregationservice.model.detailpage.Price;
import com.amazon.avtitleactionaggregationservice.model.detailpage.ReferencePrice;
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

/**
 * Every field is final and is assigned only in the private constructor, so instances come only
 * from a Builder, in practice the one filled by the Parser below.
 */
public class TvodAcquisition {
    public final Optional<String> offerAsin;
    public final Optional<String> contractId;
    public final Optional<String> offerToken;
    public final Optional<ReferencePrice> referencePrice;
    public final Optional<Price> originalPrice;
    public final Optional<Long> offerStartDate;
    public final Optional<Treatments> treatments;
    /**
     * Absent when the key was missing, held null, or its list failed with JsonContractException
     * and no earlier duplicate key had set it.
     */
    public final Optional<ImmutableList<TvodAcquisitionOfferLevelSuppression>> suppressionList;
    public final Optional<TvodOfferMetadata> metadata;
    public final Optional<Price> finalPrice;
    public final Optional<TvodOfferType> offerType;
    public final Optional<Integer> rank;

    /**
     * Each null Builder field becomes Optional.absent(), so no field of this class is ever null
     * itself; reassigning a Builder field after construction does not change this object.
     */
    private TvodAcquisition(final Builder builder) {
        offerAsin = Optional.fromNullable(builder.offerAsin);
        contractId = Optional.fromNullable(builder.contractId);
        offerToken = Optional.fromNullable(builder.offerToken);
        referencePrice = Optional.fromNullable(builder.referencePrice);
        originalPrice = Optional.fromNullable(builder.originalPrice);
        offerStartDate = Optional.fromNullable(builder.offerStartDate);
        treatments = Optional.fromNullable(builder.treatments);
        suppressionList = Optional.fromNullable(builder.suppressionList);
        metadata = Optional.fromNullable(builder.metadata);
        finalPrice = Optional.fromNullable(builder.finalPrice);
        offerType = Optional.fromNullable(builder.offerType);
        rank = Optional.fromNullable(builder.rank);
    }

    /**
     * Compares all twelve Optionals with Objects.equal, so two absent fields match and present
     * fields match by their contents' equals; null or any object that is not a TvodAcquisition is
     * unequal.
     */
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof TvodAcquisition)) {
            return false;
        }
        final TvodAcquisition acquisition = (TvodAcquisition) other;
        return Objects.equal(offerAsin, acquisition.offerAsin)
                && Objects.equal(contractId, acquisition.contractId)
                && Objects.equal(offerToken, acquisition.offerToken)
                && Objects.equal(referencePrice, acquisition.referencePrice)
                && Objects.equal(originalPrice, acquisition.originalPrice)
                && Objects.equal(offerStartDate, acquisition.offerStartDate)
                && Objects.equal(treatments, acquisition.treatments)
                && Objects.equal(suppressionList, acquisition.suppressionList)
                && Objects.equal(metadata, acquisition.metadata)
                && Objects.equal(finalPrice, acquisition.finalPrice)
                && Objects.equal(offerType, acquisition.offerType)
                && Objects.equal(rank, acquisition.rank);
    }

    /**
     * Hashes the same twelve fields that equals compares, so equal instances get equal hashes; a
     * field added to equals must be added here as well.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{offerAsin, contractId, offerToken, referencePrice, originalPrice,
                offerStartDate, treatments, suppressionList, metadata, finalPrice, offerType, rank});
    }

    @Override
    public String toString() {
        // Each field prints as its Optional wrapper, so an absent field shows as Optional.absent()
        // rather than as null.
        return MoreObjects.toStringHelper(this)
                .add("offerAsin", offerAsin)
                .add("contractId", contractId)
                .add("offerToken", offerToken)
                .add("referencePrice", referencePrice)
                .add("originalPrice", originalPrice)
                .add("offerStartDate", offerStartDate)
                .add("treatments", treatments)
                .add("suppressionList", suppressionList)
                .add("metadata", metadata)
                .add("finalPrice", finalPrice)
                .add("offerType", offerType)
                .add("rank", rank)
                .toString();
    }

    /**
     * Deserializer class. Parses values from JSON.
     */
    public static class Parser extends JacksonJsonParserBase<TvodAcquisition> {

        /**
         * Created once per Parser and reused for every parse call, so a Parser can be kept and
         * used for many objects.
         */
        private final SimpleParsers.StringParser mStringParser;
        private final com.amazon.avtitleactionaggregationservice.model.detailpage.ReferencePrice.Parser mReferencePriceParser;
        /**
         * This one Price parser serves both originalPrice and finalPrice.
         */
        private final com.amazon.avtitleactionaggregationservice.model.detailpage.Price.Parser mPriceParser;
        private final SimpleParsers.LongParser mLongParser;
        private final Treatments.Parser mTreatmentsParser;
        private final ListParser<TvodAcquisitionOfferLevelSuppression> mTvodAcquisitionOfferLevelSuppressionListParser;
        private final TvodOfferMetadata.Parser mTvodOfferMetadataParser;
        private final EnumParser<TvodOfferType> mTvodOfferTypeParser;
        private final SimpleParsers.IntegerParser mIntegerParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mReferencePriceParser = new com.amazon.avtitleactionaggregationservice.model.detailpage.ReferencePrice.Parser(objectMapper);
            mPriceParser = new com.amazon.avtitleactionaggregationservice.model.detailpage.Price.Parser(objectMapper);
            mLongParser = SimpleParsers.LongParser.INSTANCE;
            mTreatmentsParser = new Treatments.Parser(objectMapper);
            // Wraps the per-element suppression parser in a ListParser that yields the
            // ImmutableList stored in suppressionList.
            mTvodAcquisitionOfferLevelSuppressionListParser = ListParser.newParser(new TvodAcquisitionOfferLevelSuppression.Parser(objectMapper));
            mTvodOfferMetadataParser = new TvodOfferMetadata.Parser(objectMapper);
            mTvodOfferTypeParser = new EnumParser<>(TvodOfferType.class);
            mIntegerParser = SimpleParsers.IntegerParser.INSTANCE;
        }

        /**
         * Deserialize from a JSON stream.
         *
         * @param parser JSON parser
         *
         * @return deserialized object
         */
        @Override
        public TvodAcquisition parse(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            // Begins a trace for the streaming path; the finally block ends it whether
            // parseInternal returns or throws, so a failed parse does not leave the trace open.
            final ServiceTypesProxy mServiceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = mServiceTypesProxy.beginTrace("TvodAcquisition:Parse");
            try {
                return parseInternal(parser);
            } finally {
                mServiceTypesProxy.endTrace(trace);
            }
        }

        /**
         * Deserialize from a JSON tree.
         *
         * @param tree JSON tree
         *
         * @return deserialized object
         */
        @Override
        public TvodAcquisition parse(final JsonNode tree)
                throws IOException, JsonContractException {
            final ServiceTypesProxy mServiceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Uses a different trace name from the streaming path, so the two entry points can be
            // told apart in traces.
            final Object trace = mServiceTypesProxy.beginTrace("TvodAcquisition:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                mServiceTypesProxy.endTrace(trace);
            }
        }

        private TvodAcquisition parseInternal(final JsonNode rootItem)
                throws IOException, JsonContractException {
            // A root that is not a JSON object is rejected before any Builder is made; keys
            // outside the twelve known names fall to the default branch and are ignored.
            JsonParsingUtils.throwIfNotObject(rootItem, "TvodAcquisition");
            final Builder tvodAcquisitionBuilder = new Builder();

            for (final Iterator<String> rootItr = rootItem.fieldNames(); rootItr.hasNext();) {
                final String childField = rootItr.next();
                final JsonNode childNode = rootItem.get(childField);
                try {
                    switch (childField) {
                        case "offerAsin":
                            // A JSON null returns null without calling the child parser, which
                            // leaves the Optional absent; for example {"offerAsin": null} yields
                            // offerAsin == Optional.absent().
                            tvodAcquisitionBuilder.offerAsin = childNode.isNull() ? null : mStringParser.parse(childNode);
                            break;
                        case "contractId":
                            tvodAcquisitionBuilder.contractId = childNode.isNull() ? null : mStringParser.parse(childNode);
                            break;
                        case "offerToken":
                            tvodAcquisitionBuilder.offerToken = childNode.isNull() ? null : mStringParser.parse(childNode);
                            break;
                        case "referencePrice":
                            tvodAcquisitionBuilder.referencePrice = childNode.isNull() ? null : mReferencePriceParser.parse(childNode);
                            break;
                        case "originalPrice":
                            tvodAcquisitionBuilder.originalPrice = childNode.isNull() ? null : mPriceParser.parse(childNode);
                            break;
                        case "offerStartDate":
                            tvodAcquisitionBuilder.offerStartDate = childNode.isNull() ? null : mLongParser.parse(childNode);
                            break;
                        case "treatments":
                            tvodAcquisitionBuilder.treatments = childNode.isNull() ? null : mTreatmentsParser.parse(childNode);
                            break;
                        case "suppressionList":
                            tvodAcquisitionBuilder.suppressionList = childNode.isNull() ? null : mTvodAcquisitionOfferLevelSuppressionListParser.parse(childNode);
                            break;
                        case "metadata":
                            tvodAcquisitionBuilder.metadata = childNode.isNull() ? null : mTvodOfferMetadataParser.parse(childNode);
                            break;
                        case "finalPrice":
                            tvodAcquisitionBuilder.finalPrice = childNode.isNull() ? null : mPriceParser.parse(childNode);
                            break;
                        case "offerType":
                            tvodAcquisitionBuilder.offerType = childNode.isNull() ? null : mTvodOfferTypeParser.parse(childNode);
                            break;
                        case "rank":
                            tvodAcquisitionBuilder.rank = childNode.isNull() ? null : mIntegerParser.parse(childNode);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // Only JsonContractException is caught, and only for this one field: it is
                    // reported, the loop goes on to the next key, and this Builder field keeps
                    // whatever it held before. IOException and other errors still end the whole
                    // parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, childField + " failed to parse when parsing TvodAcquisition so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Keys that never appeared stay null in the Builder, so an empty object {} produces an
            // instance with all twelve fields absent.
            return new TvodAcquisition(tvodAcquisitionBuilder);
        }

        private TvodAcquisition parseInternal(final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            // The caller must position the parser on this object's START_OBJECT token; the check
            // below verifies this before anything is consumed.
            final Builder tvodAcquisitionBuilder = new Builder();

            // validate this token is the start of the object
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            // Moves to the first FIELD_NAME, or straight to END_OBJECT for {}; the loop continues
            // while the validator reports the token is still inside this object.
            JsonToken currentToken = jsonParser.nextToken();
            while (JsonValidator.isInsideObject(currentToken)) {
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String childField = jsonParser.getCurrentName();
                    // Steps from the name onto its value token, so the VALUE_NULL test sees the
                    // value's type and each child parser starts on the value itself.
                    jsonParser.nextToken();
                    currentToken = jsonParser.getCurrentToken();
                    try {
                        //CHECKSTYLE.OFF: IllegalToken
                        switch (childField) {
                            case "offerAsin":
                                tvodAcquisitionBuilder.offerAsin = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                                break;
                            case "contractId":
                                tvodAcquisitionBuilder.contractId = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                                break;
                            case "offerToken":
                                tvodAcquisitionBuilder.offerToken = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                                break;
                            case "referencePrice":
                                tvodAcquisitionBuilder.referencePrice = currentToken == JsonToken.VALUE_NULL ? null : mReferencePriceParser.parse(jsonParser);
                                break;
                            case "originalPrice":
                                tvodAcquisitionBuilder.originalPrice = currentToken == JsonToken.VALUE_NULL ? null : mPriceParser.parse(jsonParser);
                                break;
                            case "offerStartDate":
                                tvodAcquisitionBuilder.offerStartDate = currentToken == JsonToken.VALUE_NULL ? null : mLongParser.parse(jsonParser);
                                break;
                            case "treatments":
                                tvodAcquisitionBuilder.treatments = currentToken == JsonToken.VALUE_NULL ? null : mTreatmentsParser.parse(jsonParser);
                                break;
                            case "suppressionList":
                                tvodAcquisitionBuilder.suppressionList = currentToken == JsonToken.VALUE_NULL ? null : mTvodAcquisitionOfferLevelSuppressionListParser.parse(jsonParser);
                                break;
                            case "metadata":
                                tvodAcquisitionBuilder.metadata = currentToken == JsonToken.VALUE_NULL ? null : mTvodOfferMetadataParser.parse(jsonParser);
                                break;
                            case "finalPrice":
                                // finalPrice shares the Price parser with originalPrice; both
                                // accept the same JSON shape.
                                tvodAcquisitionBuilder.finalPrice = currentToken == JsonToken.VALUE_NULL ? null : mPriceParser.parse(jsonParser);
                                break;
                            case "offerType":
                                tvodAcquisitionBuilder.offerType = currentToken == JsonToken.VALUE_NULL ? null : mTvodOfferTypeParser.parse(jsonParser);
                                break;
                            case "rank":
                                tvodAcquisitionBuilder.rank = currentToken == JsonToken.VALUE_NULL ? null : mIntegerParser.parse(jsonParser);
                                break;
                            default:
                                // Unknown keys are skipped: skipChildren moves to the matching end
                                // of an object or array value and does nothing for a scalar. For
                                // example, with "extra": {"a": [1, 2]} the parser ends on the
                                // closing brace, and the nextToken at the loop's end reaches the
                                // next field name or END_OBJECT.
                                jsonParser.skipChildren();
                                break;
                        }
                        //CHECKSTYLE.ON: IllegalToken
                    } catch (JsonContractException e) {
                        // The same per-field recovery as the tree path. With duplicate keys, a
                        // later valid value overwrites an earlier one, while a later value that
                        // throws leaves the earlier one in place, because the assignment never
                        // runs.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, childField + " failed to parse when parsing TvodAcquisition so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                // Advances past the value just handled; the loop ends once the validator reports
                // the token is no longer inside the object.
                currentToken = jsonParser.nextToken();
            }

            // Fields left null in the Builder become absent Optionals in the constructor.
            return new TvodAcquisition(tvodAcquisitionBuilder);
        }
    }

    /**
     * Mutable holder for the parsed field values; null means absent.
     */
    public static class Builder {
        /**
         * The fields are public and unchecked; the constructor accepts any combination, including
         * all null.
         */
        public String contractId;
        public Price finalPrice;
        public TvodOfferMetadata metadata;
        public String offerAsin;
        public Long offerStartDate;
        public String offerToken;
        public TvodOfferType offerType;
        public Price originalPrice;
        public Integer rank;
        public ReferencePrice referencePrice;
        public ImmutableList<TvodAcquisitionOfferLevelSuppression> suppressionList;
        public Treatments treatments;
    }
}
