/*
 * Holds one Prime acquisition offer read from JSON as eight optional values, with value equality,
 * hashing and a readable string over them. The nested Parser reads either a streaming token source
 * or an already built tree. Both routes fill a fresh Builder field by field and hand it to the
 * private constructor, which wraps each Builder value with Optional.fromNullable. A key that is
 * missing, holds JSON null or fails with a JsonContractException leaves its Builder slot
 * untouched, so the field ends up absent unless an earlier occurrence of that key set it. The rest
 * of the object is still read.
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
import com.amazon.avtitleactionaggregationservice.model.detailpage.OfferStage;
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Every field is final and set once from the Builder in the private constructor, so an instance's
 * field references never change after construction.
 */
public class PrimeAcquisition {

    public final Optional<String> benefitId;
    public final Optional<String> offerToken;
    public final Optional<String> benefitName;
    public final Optional<ImmutableList<OfferStage>> offerStages;
    public final Optional<Integer> rank;
    public final Optional<ImmutableList<PrimeAcquisitionOfferLevelSuppression>> suppression;
    public final Optional<Boolean> isFreeTrialOffered;
    public final Optional<PrimeOfferType> offerType;

    /**
     * Each nullable Builder slot becomes an Optional, with null turning into Optional.absent().
     * The Builder is read once and not kept, so assigning to its slots later does not change this
     * object.
     */
    private PrimeAcquisition(Builder builder) {
        this.benefitId = Optional.fromNullable(builder.benefitId);
        this.offerToken = Optional.fromNullable(builder.offerToken);
        this.benefitName = Optional.fromNullable(builder.benefitName);
        this.offerStages = Optional.fromNullable(builder.offerStages);
        this.rank = Optional.fromNullable(builder.rank);
        this.suppression = Optional.fromNullable(builder.suppression);
        this.isFreeTrialOffered = Optional.fromNullable(builder.isFreeTrialOffered);
        this.offerType = Optional.fromNullable(builder.offerType);
    }

    /**
     * Two instances are equal when all eight Optionals are equal pairwise. Missing and null inputs
     * both become absent, so an object parsed from {} equals one parsed from {"rank": null}.
     */
    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof PrimeAcquisition)) {
            return false;
        }

        final PrimeAcquisition other = (PrimeAcquisition) obj;
        return Objects.equal(this.benefitId, other.benefitId)
            && Objects.equal(this.offerToken, other.offerToken)
            && Objects.equal(this.benefitName, other.benefitName)
            && Objects.equal(this.offerStages, other.offerStages)
            && Objects.equal(this.rank, other.rank)
            && Objects.equal(this.suppression, other.suppression)
            && Objects.equal(this.isFreeTrialOffered, other.isFreeTrialOffered)
            && Objects.equal(this.offerType, other.offerType);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, so equal objects give equal hash
        // codes.
        return Arrays.hashCode(new Object[] {
            this.benefitId,
            this.offerToken,
            this.benefitName,
            this.offerStages,
            this.rank,
            this.suppression,
            this.isFreeTrialOffered,
            this.offerType
        });
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Each field is printed as its Optional, so absent values show as Optional.absent() and
        // present ones as Optional.of(...).
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("benefitId", this.benefitId);
        helper.add("offerToken", this.offerToken);
        helper.add("benefitName", this.benefitName);
        helper.add("offerStages", this.offerStages);
        helper.add("rank", this.rank);
        helper.add("suppression", this.suppression);
        helper.add("isFreeTrialOffered", this.isFreeTrialOffered);
        helper.add("offerType", this.offerType);
        return helper.toString();
    }

    /**
     * Mutable holder of the field values used to build a PrimeAcquisition.
     */
    public static class Builder {
        /**
         * A null slot means the value was missing, JSON null or failed to parse; the constructor
         * turns it into Optional.absent().
         */
        public String benefitId;
        public String offerToken;
        public String benefitName;
        public ImmutableList<OfferStage> offerStages;
        public Integer rank;
        public ImmutableList<PrimeAcquisitionOfferLevelSuppression> suppression;
        public Boolean isFreeTrialOffered;
        public PrimeOfferType offerType;
    }

    /*
     * Parses a PrimeAcquisition from json.
     */
    public static class Parser extends JacksonJsonParserBase<PrimeAcquisition> {
        /**
         * Sub-parsers are built once per Parser and reused for every object this Parser reads.
         */
        private final SimpleParsers.StringParser mStringParser;
        private final ListParser<OfferStage> mOfferStageListParser;
        private final SimpleParsers.IntegerParser mIntegerParser;
        private final ListParser<PrimeAcquisitionOfferLevelSuppression> mPrimeAcquisitionOfferLevelSuppressionListParser;
        private final SimpleParsers.BooleanParser mBooleanParser;
        private final EnumParser<PrimeOfferType> mPrimeOfferTypeParser;

        /**
         * The mapper goes both to the base class and to the nested OfferStage and suppression
         * parsers that the two list parsers wrap. The string, integer and boolean parsers are
         * shared INSTANCE singletons.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            this.mOfferStageListParser = ListParser.newParser(new OfferStage.Parser(mapper));
            this.mPrimeAcquisitionOfferLevelSuppressionListParser = ListParser.newParser(new PrimeAcquisitionOfferLevelSuppression.Parser(mapper));
            this.mIntegerParser = SimpleParsers.IntegerParser.INSTANCE;
            this.mBooleanParser = SimpleParsers.BooleanParser.INSTANCE;
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            this.mPrimeOfferTypeParser = new EnumParser<PrimeOfferType>(PrimeOfferType.class);
        }

        /**
         * Wraps the streaming parse in a trace named PrimeAcquisition:Parse. The finally block
         * ends the trace even when parseInternal throws, so each beginTrace is paired with an
         * endTrace.
         */
        @Nonnull
        @Override
        public PrimeAcquisition parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object tracer = proxy.beginTrace("PrimeAcquisition:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(tracer);
            }
        }

        /**
         * Same pairing as the streaming overload, but under the trace name
         * PrimeAcquisition:ParseTree, so the two input forms can be told apart in traces.
         */
        @Nonnull
        @Override
        public PrimeAcquisition parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object tracer = proxy.beginTrace("PrimeAcquisition:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(tracer);
            }
        }

        @Nonnull
        private PrimeAcquisition parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Precondition: the caller must have positioned the parser on the object's
            // START_OBJECT token; checkEqual is given that expectation before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            for (JsonToken tok = jp.nextToken(); JsonValidator.isInsideObject(tok); tok = jp.nextToken()) {
                // Only FIELD_NAME tokens start a field, and any other token met at this level is
                // passed over.
                if (tok != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = jp.getCurrentName();
                jp.nextToken(); // advance token from field name to field value.
                // The value token is read before dispatch so that an explicit JSON null is stored
                // as null without calling a sub-parser.
                final JsonToken fieldValue = jp.getCurrentToken();

                try {
                    // Each known key stores into its Builder slot, and a repeated key overwrites
                    // the earlier value. Example: {"rank": 3, "offerType": null, "extra": {"a":
                    // 1}} gives rank 3, leaves offerType absent and skips extra.
                    switch (fieldName) {
                        case "benefitId":
                            builder.benefitId = fieldValue != JsonToken.VALUE_NULL ? this.mStringParser.parse(jp) : null;
                            break;
                        case "offerToken":
                            builder.offerToken = fieldValue != JsonToken.VALUE_NULL ? this.mStringParser.parse(jp) : null;
                            break;
                        case "benefitName":
                            builder.benefitName = fieldValue != JsonToken.VALUE_NULL ? this.mStringParser.parse(jp) : null;
                            break;
                        case "offerStages":
                            builder.offerStages = fieldValue != JsonToken.VALUE_NULL ? this.mOfferStageListParser.parse(jp) : null;
                            break;
                        case "rank":
                            builder.rank = fieldValue != JsonToken.VALUE_NULL ? this.mIntegerParser.parse(jp) : null;
                            break;
                        case "suppression":
                            builder.suppression = fieldValue != JsonToken.VALUE_NULL ? this.mPrimeAcquisitionOfferLevelSuppressionListParser.parse(jp) : null;
                            break;
                        case "isFreeTrialOffered":
                            builder.isFreeTrialOffered = fieldValue != JsonToken.VALUE_NULL ? this.mBooleanParser.parse(jp) : null;
                            break;
                        case "offerType":
                            builder.offerType = fieldValue != JsonToken.VALUE_NULL ? this.mPrimeOfferTypeParser.parse(jp) : null;
                            break;
                        default:
                            // skipChildren moves past a nested object or array under an unknown
                            // key, so its inner field names are not mistaken for this object's
                            // keys. For a scalar value it does nothing.
                            jp.skipChildren();
                            break;
                    }
                } catch (final JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing PrimeAcquisition so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Returned even if no key matched, in which case every field is absent.
            return new PrimeAcquisition(builder);
        }

        @Nonnull
        private PrimeAcquisition parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects a non-object node before any field is read, naming PrimeAcquisition in the
            // failure.
            JsonParsingUtils.throwIfNotObject(node, "PrimeAcquisition");
            final Builder builder = new Builder();

            for (Iterator<String> it = node.fieldNames(); it.hasNext(); ) {
                final String fieldName = it.next();
                // node.get cannot miss here because the name came from this node's own field
                // iterator; isNull below then checks for an explicit JSON null.
                final JsonNode fieldValue = node.get(fieldName);

                try {
                    switch (fieldName) {
                        case "benefitId":
                            builder.benefitId = fieldValue.isNull() ? null : this.mStringParser.parse(fieldValue);
                            break;
                        case "offerToken":
                            builder.offerToken = fieldValue.isNull() ? null : this.mStringParser.parse(fieldValue);
                            break;
                        case "benefitName":
                            builder.benefitName = fieldValue.isNull() ? null : this.mStringParser.parse(fieldValue);
                            break;
                        case "offerStages":
                            builder.offerStages = fieldValue.isNull() ? null : this.mOfferStageListParser.parse(fieldValue);
                            break;
                        case "rank":
                            builder.rank = fieldValue.isNull() ? null : this.mIntegerParser.parse(fieldValue);
                            break;
                        case "suppression":
                            builder.suppression = fieldValue.isNull() ? null
                                : this.mPrimeAcquisitionOfferLevelSuppressionListParser.parse(fieldValue);
                            break;
                        case "isFreeTrialOffered":
                            builder.isFreeTrialOffered = fieldValue.isNull() ? null : this.mBooleanParser.parse(fieldValue);
                            break;
                        case "offerType":
                            builder.offerType = fieldValue.isNull() ? null : this.mPrimeOfferTypeParser.parse(fieldValue);
                            break;
                        // The tree is already fully built, so unknown keys need no skipping and
                        // are simply ignored.
                        default:
                            break;
                    }
                } catch (final JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing PrimeAcquisition so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new PrimeAcquisition(builder);
        }
    }

}
