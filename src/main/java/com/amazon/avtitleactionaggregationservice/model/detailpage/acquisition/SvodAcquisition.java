/*
 * Reads one subscription acquisition record from JSON and holds it as an immutable object whose
 * thirteen properties are all optional. Parser accepts either a streaming JsonParser or an already
 * built JsonNode tree. Both paths fill the public fields of a Builder one key at a time, and the
 * private constructor then wraps each field with Optional.fromNullable. A missing key, an explicit
 * JSON null and a value whose parse failed therefore all end up absent. Unknown keys are ignored,
 * and a JsonContractException on one field is reported and skipped rather than failing the whole
 * object.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.acquisition;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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

import javax.annotation.Nonnull;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Instances are created only inside this class body, because the constructor is private, so
 * callers outside it get them from Parser.
 */
public class SvodAcquisition {

    /**
     * No field is ever a null reference: the constructor wraps every Builder value, so a missing
     * value is Optional.absent().
     */
    @Nonnull public final Optional<Boolean> isLinear;
    @Nonnull public final Optional<ImmutableList<String>> benefitList;
    @Nonnull public final Optional<BenefitAvailabilityWindow> benefitAvailabilityWindow;
    @Nonnull public final Optional<Boolean> isFreeTrialOffered;
    @Nonnull public final Optional<Integer> rank;
    @Nonnull public final Optional<String> benefitId;
    @Nonnull public final Optional<String> changeReason;
    @Nonnull public final Optional<String> benefitName;
    @Nonnull public final Optional<String> offerToken;
    @Nonnull public final Optional<String> subscriptionProductId;
    @Nonnull public final Optional<Boolean> familyHasMultipleEligibleOffers;
    @Nonnull public final Optional<ImmutableList<SvodAcquisitionOfferLevelSuppression>> suppression;
    @Nonnull public final Optional<ImmutableList<OfferStage>> offerStages;

    /**
     * Copies the Builder field by field, so a null Builder field becomes Optional.absent() and any
     * other value becomes Optional.of(value). Adding a property means changing this constructor,
     * the Builder, equals, hashCode, toString and both parseInternal methods; if any is missed,
     * the value is dropped or left out of comparisons.
     */
    private SvodAcquisition(@Nonnull final Builder builder) {
        isLinear = Optional.fromNullable(builder.isLinear);
        benefitList = Optional.fromNullable(builder.benefitList);
        benefitAvailabilityWindow = Optional.fromNullable(builder.benefitAvailabilityWindow);
        isFreeTrialOffered = Optional.fromNullable(builder.isFreeTrialOffered);
        rank = Optional.fromNullable(builder.rank);
        benefitId = Optional.fromNullable(builder.benefitId);
        changeReason = Optional.fromNullable(builder.changeReason);
        benefitName = Optional.fromNullable(builder.benefitName);
        offerToken = Optional.fromNullable(builder.offerToken);
        subscriptionProductId = Optional.fromNullable(builder.subscriptionProductId);
        familyHasMultipleEligibleOffers = Optional.fromNullable(builder.familyHasMultipleEligibleOffers);
        suppression = Optional.fromNullable(builder.suppression);
        offerStages = Optional.fromNullable(builder.offerStages);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SvodAcquisition)) {
            return false;
        }
        SvodAcquisition other = (SvodAcquisition) o;
        // Optional equality compares contents, so two instances parsed from the same values
        // compare equal, and absent equals only absent.
        return Objects.equal(isLinear, other.isLinear)
                && Objects.equal(benefitList, other.benefitList)
                && Objects.equal(benefitAvailabilityWindow, other.benefitAvailabilityWindow)
                && Objects.equal(isFreeTrialOffered, other.isFreeTrialOffered)
                && Objects.equal(rank, other.rank)
                && Objects.equal(benefitId, other.benefitId)
                && Objects.equal(changeReason, other.changeReason)
                && Objects.equal(benefitName, other.benefitName)
                && Objects.equal(offerToken, other.offerToken)
                && Objects.equal(subscriptionProductId, other.subscriptionProductId)
                && Objects.equal(familyHasMultipleEligibleOffers, other.familyHasMultipleEligibleOffers)
                && Objects.equal(suppression, other.suppression)
                && Objects.equal(offerStages, other.offerStages);
    }

    @Override
    public int hashCode() {
        // Hashes the same thirteen fields that equals compares, so equal objects get equal hash
        // codes; keep the two lists in step.
        return Arrays.hashCode(new Object[]{isLinear, benefitList, benefitAvailabilityWindow, isFreeTrialOffered, rank,
                benefitId, changeReason, benefitName, offerToken, subscriptionProductId,
                familyHasMultipleEligibleOffers, suppression, offerStages});
    }

    @Override
    public String toString() {
        // Each Optional is printed as it stands, so absent fields still appear in the output
        // instead of being left out.
        return MoreObjects.toStringHelper(this)
                .add("isLinear", isLinear)
                .add("benefitList", benefitList)
                .add("benefitAvailabilityWindow", benefitAvailabilityWindow)
                .add("isFreeTrialOffered", isFreeTrialOffered)
                .add("rank", rank)
                .add("benefitId", benefitId)
                .add("changeReason", changeReason)
                .add("benefitName", benefitName)
                .add("offerToken", offerToken)
                .add("subscriptionProductId", subscriptionProductId)
                .add("familyHasMultipleEligibleOffers", familyHasMultipleEligibleOffers)
                .add("suppression", suppression)
                .add("offerStages", offerStages)
                .toString();
    }

    /**
     * A mutable staging area with public fields and no build method, where null means not set.
     * Only the private SvodAcquisition constructor turns it into an instance.
     */
    public static class Builder {
        public Boolean isLinear;
        public ImmutableList<String> benefitList;
        public BenefitAvailabilityWindow benefitAvailabilityWindow;
        public Boolean isFreeTrialOffered;
        public Integer rank;
        public String benefitId;
        public String changeReason;
        public String benefitName;
        public String offerToken;
        public String subscriptionProductId;
        public Boolean familyHasMultipleEligibleOffers;
        public ImmutableList<SvodAcquisitionOfferLevelSuppression> suppression;
        public ImmutableList<OfferStage> offerStages;
    }

    /**
     * Parser for SvodAcquisition
     */
    public static class Parser extends JacksonJsonParserBase<SvodAcquisition> {

        /**
         * Sub-parsers are created once per Parser and reused for every object and every list
         * element it reads.
         */
        private final ListParser<String> mStringListParser;
        private final ListParser<SvodAcquisitionOfferLevelSuppression> mSvodAcquisitionOfferLevelSuppressionListParser;
        private final ListParser<OfferStage> mOfferStageListParser;
        private final BenefitAvailabilityWindow.Parser mBenefitAvailabilityWindowParser;
        private final SimpleParsers.BooleanParser mBooleanParser;
        private final SimpleParsers.IntegerParser mIntegerParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);

            // The next line reads mStringParser, so it has to be assigned first; Java rejects
            // reading a blank final field before it is definitely assigned.
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mStringListParser = ListParser.newParser(mStringParser);
            // The nested object parsers receive the same ObjectMapper that this Parser was given.
            mSvodAcquisitionOfferLevelSuppressionListParser
                = ListParser.newParser(new SvodAcquisitionOfferLevelSuppression.Parser(objectMapper));
            mOfferStageListParser = ListParser.newParser(new OfferStage.Parser(objectMapper));
            mBenefitAvailabilityWindowParser = new BenefitAvailabilityWindow.Parser(objectMapper);
            mBooleanParser = SimpleParsers.BooleanParser.INSTANCE;
            mIntegerParser = SimpleParsers.IntegerParser.INSTANCE;
        }

        @Override
        public SvodAcquisition parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            // endTrace sits in finally, so the trace opened here is closed even when parsing
            // throws. The trace name tells this streaming entry point apart from the tree one.
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object profiledCall = proxy.beginTrace("SvodAcquisition:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(profiledCall);
            }
        }

        /**
         * Tree entry point, traced under its own name and closed in finally in the same way as the
         * streaming one.
         */
        @Override
        public SvodAcquisition parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object profiledCall = proxy.beginTrace("SvodAcquisition:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(profiledCall);
            }
        }

        /**
         * Walks the node's field names and sends each one to the matching sub-parser. A non-object
         * node is checked before the loop and outside the try, so that failure reaches the caller
         * instead of being reported as a field failure.
         */
        private SvodAcquisition parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "SvodAcquisition");
            SvodAcquisition.Builder builder = new SvodAcquisition.Builder();
            final Iterator<String> fieldNames = node.fieldNames();
            while(fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "isLinear":
                            // A JSON null is caught here before any sub-parser runs, so
                            // sub-parsers never receive null nodes and the field ends up absent;
                            // every case below repeats this pattern.
                            builder.isLinear =
                                 !fieldNode.isNull() ? mBooleanParser.parse(fieldNode) : null;
                             break;
                        case "benefitList":
                            builder.benefitList =
                                 !fieldNode.isNull() ? mStringListParser.parse(fieldNode) : null;
                             break;
                        case "benefitAvailabilityWindow":
                            builder.benefitAvailabilityWindow =
                                 !fieldNode.isNull() ? mBenefitAvailabilityWindowParser.parse(fieldNode) : null;
                             break;
                        case "isFreeTrialOffered":
                            builder.isFreeTrialOffered =
                                 !fieldNode.isNull() ? mBooleanParser.parse(fieldNode) : null;
                             break;
                        case "rank":
                            builder.rank =
                                 !fieldNode.isNull() ? mIntegerParser.parse(fieldNode) : null;
                             break;
                        case "benefitId":
                            builder.benefitId =
                                 !fieldNode.isNull() ? mStringParser.parse(fieldNode) : null;
                             break;
                        case "changeReason":
                            builder.changeReason =
                                 !fieldNode.isNull() ? mStringParser.parse(fieldNode) : null;
                             break;
                        case "benefitName":
                            builder.benefitName =
                                 !fieldNode.isNull() ? mStringParser.parse(fieldNode) : null;
                             break;
                        case "offerToken":
                            builder.offerToken =
                                 !fieldNode.isNull() ? mStringParser.parse(fieldNode) : null;
                             break;
                        case "subscriptionProductId":
                            builder.subscriptionProductId =
                                 !fieldNode.isNull() ? mStringParser.parse(fieldNode) : null;
                             break;
                        case "familyHasMultipleEligibleOffers":
                            builder.familyHasMultipleEligibleOffers =
                                 !fieldNode.isNull() ? mBooleanParser.parse(fieldNode) : null;
                             break;
                        case "suppression":
                            builder.suppression =
                                 !fieldNode.isNull() ? mSvodAcquisitionOfferLevelSuppressionListParser.parse(fieldNode) : null;
                             break;
                        case "offerStages":
                            builder.offerStages =
                                 !fieldNode.isNull() ? mOfferStageListParser.parse(fieldNode) : null;
                             break;
                        default:
                            // Unknown keys need no skipping here, since each value is its own
                            // subtree and the iterator simply moves to the next name.
                            break;
                    }
                } catch (JsonContractException e) {
                    // Only JsonContractException is caught, one field at a time. The field keeps
                    // whatever the builder held (null unless an earlier key set it), the problem
                    // is reported through the proxy, and the loop goes on. An IOException from a
                    // sub-parser is not caught and aborts the whole object.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName
                            + " failed to parse when parsing SvodAcquisition so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Built even when the object was empty or every field failed, which gives an instance
            // with all thirteen fields absent.
            return new SvodAcquisition(builder);
        }

        /**
         * Expects the parser to sit on the object's START_OBJECT token and consumes tokens up to
         * the end of that object. Each sub-parser starts on the first token of its value and must
         * leave the parser on that value's last token. Only then does the next nextToken land on
         * the following field name or on the end of the object.
         */
        private SvodAcquisition parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException,
                JsonContractException {
            SvodAcquisition.Builder builder = new SvodAcquisition.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken token;
            // The loop ends when isInsideObject reports that the token just read no longer belongs
            // to this object.
            while (JsonValidator.isInsideObject(token  = jp.nextToken())) {
                if(token == JsonToken.FIELD_NAME) {
                    String fieldName = jp.getCurrentName();
                    // Moves from the key onto its value, so valueToken is the value's first token:
                    // VALUE_NUMBER_INT for "rank": 3, or START_ARRAY for a list such as
                    // "benefitList".
                    jp.nextToken();
                    JsonToken valueToken = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                        case "isLinear":
                            // Worked example: for {"rank": 3, "benefitId": null, "x": {"a": 1}},
                            // rank becomes Optional.of(3). benefitId sees VALUE_NULL and stays
                            // absent without a sub-parser call, and x goes to the default branch.
                            builder.isLinear = valueToken != JsonToken.VALUE_NULL ? mBooleanParser.parse(jp) : null;
                            break;
                        case "benefitList":
                            builder.benefitList = valueToken != JsonToken.VALUE_NULL ? mStringListParser.parse(jp) : null;
                            break;
                        case "benefitAvailabilityWindow":
                            builder.benefitAvailabilityWindow = valueToken != JsonToken.VALUE_NULL ? mBenefitAvailabilityWindowParser.parse(jp) : null;
                            break;
                        case "isFreeTrialOffered":
                            builder.isFreeTrialOffered = valueToken != JsonToken.VALUE_NULL ? mBooleanParser.parse(jp) : null;
                            break;
                        case "rank":
                            builder.rank = valueToken != JsonToken.VALUE_NULL ? mIntegerParser.parse(jp) : null;
                            break;
                        case "benefitId":
                            builder.benefitId = valueToken != JsonToken.VALUE_NULL ? mStringParser.parse(jp) : null;
                            break;
                        case "changeReason":
                            builder.changeReason = valueToken != JsonToken.VALUE_NULL ? mStringParser.parse(jp) : null;
                            break;
                        case "benefitName":
                            builder.benefitName = valueToken != JsonToken.VALUE_NULL ? mStringParser.parse(jp) : null;
                            break;
                        case "offerToken":
                            builder.offerToken = valueToken != JsonToken.VALUE_NULL ? mStringParser.parse(jp) : null;
                            break;
                        case "subscriptionProductId":
                            builder.subscriptionProductId = valueToken != JsonToken.VALUE_NULL ? mStringParser.parse(jp) : null;
                            break;
                        case "familyHasMultipleEligibleOffers":
                            builder.familyHasMultipleEligibleOffers = valueToken != JsonToken.VALUE_NULL ? mBooleanParser.parse(jp) : null;
                            break;
                        case "suppression":
                            builder.suppression = valueToken != JsonToken.VALUE_NULL ? mSvodAcquisitionOfferLevelSuppressionListParser.parse(jp) : null;
                            break;
                        case "offerStages":
                            builder.offerStages = valueToken != JsonToken.VALUE_NULL ? mOfferStageListParser.parse(jp) : null;
                            break;
                        default:
                            // skipChildren moves from a START_OBJECT or START_ARRAY to its
                            // matching end token and does nothing on a scalar. Without it, the
                            // keys inside an unknown nested value such as {"a": 1} would be read
                            // as keys of this object.
                            jp.skipChildren();
                            break;
                        }
                    } catch (JsonContractException e) {
                        // Reports and continues in the same way as the tree variant. A repeated
                        // key overwrites the earlier value, because each case simply reassigns the
                        // builder field.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing SvodAcquisition so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            
            // Keys that never appeared leave their builder fields null, so they come out absent in
            // the returned instance.
            return new SvodAcquisition(builder);
        }
    }
}
