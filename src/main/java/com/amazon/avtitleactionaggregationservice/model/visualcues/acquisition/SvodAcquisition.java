/*
 * Represents one subscription acquisition entry as ten optional values: rank, a linear flag and
 * its LinearData, a benefit list, benefit name and id, a subscription product id, a change reason,
 * a free-trial flag and OfferStages. The nested Parser reads it from a streaming JsonParser or a
 * JsonNode. Each entry point opens a trace and hands off to a matching parseInternal, which fills
 * a Builder. Nested objects go to LinearData.Parser and OfferStages.Parser, and the string list
 * goes to a ListParser. The constructor wraps every Builder value in an Optional, so missing, null
 * and failed fields all end up absent.
 */
package com.amazon.avtitleactionaggregationservice.model.visualcues.acquisition;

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

public class SvodAcquisition {
    /**
     * Each of these ten Optionals is absent when its key was missing, was JSON null, or threw
     * JsonContractException on its only occurrence. Otherwise it holds the parsed value.
     */
    public final Optional<Integer> rank;
    public final Optional<Boolean> isLinear;
    public final Optional<LinearData> linearData;
    public final Optional<ImmutableList<String>> benefitList;
    public final Optional<String> changeReason;
    public final Optional<String> benefitName;
    public final Optional<String> benefitId;
    public final Optional<String> subscriptionProductId;
    public final Optional<Boolean> isFreeTrialOffered;
    public final Optional<OfferStages> offerStages;

    /**
     * Reads each builder field once, so later changes to the builder do not reach this instance.
     * Optional.fromNullable wraps the same objects, including the ImmutableList, LinearData and
     * OfferStages, without copying them.
     */
    public SvodAcquisition(Builder builder) {
        this.rank = Optional.fromNullable(builder.rank);
        this.isLinear = Optional.fromNullable(builder.isLinear);
        this.linearData = Optional.fromNullable(builder.linearData);
        this.benefitList = Optional.fromNullable(builder.benefitList);
        this.changeReason = Optional.fromNullable(builder.changeReason);
        this.benefitName = Optional.fromNullable(builder.benefitName);
        this.benefitId = Optional.fromNullable(builder.benefitId);
        this.subscriptionProductId = Optional.fromNullable(builder.subscriptionProductId);
        this.isFreeTrialOffered = Optional.fromNullable(builder.isFreeTrialOffered);
        this.offerStages = Optional.fromNullable(builder.offerStages);
    }

    /**
     * Covers the same ten fields, in the same order, as equals, so equal instances always share a
     * hash. LinearData and OfferStages contribute through their own hashCode.
     */
    public int hashCode() {
        return Arrays.hashCode(new Object[]{this.rank, this.isLinear, this.linearData, this.benefitList, this.changeReason, this.benefitName, this.benefitId, this.subscriptionProductId, this.isFreeTrialOffered, this.offerStages});
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SvodAcquisition)) {
            return false;
        }
        SvodAcquisition other = (SvodAcquisition) obj;
        // Each Optional compares its contents, so nested LinearData and OfferStages are compared
        // with their own equals. A key sent as null equals a key never sent.
        if (Objects.equal(this.rank, other.rank) && Objects.equal(this.isLinear, other.isLinear) && Objects.equal(this.linearData, other.linearData) && Objects.equal(this.benefitList, other.benefitList) && Objects.equal(this.changeReason, other.changeReason) && Objects.equal(this.benefitName, other.benefitName) && Objects.equal(this.benefitId, other.benefitId) && Objects.equal(this.subscriptionProductId, other.subscriptionProductId) && Objects.equal(this.isFreeTrialOffered, other.isFreeTrialOffered) && Objects.equal(this.offerStages, other.offerStages)) {
            return true;
        }
        return false;
    }

    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("rank", this.rank);
        helper.add("isLinear", this.isLinear);
        helper.add("linearData", this.linearData);
        helper.add("benefitList", this.benefitList);
        helper.add("changeReason", this.changeReason);
        helper.add("benefitName", this.benefitName);
        helper.add("benefitId", this.benefitId);
        helper.add("subscriptionProductId", this.subscriptionProductId);
        helper.add("isFreeTrialOffered", this.isFreeTrialOffered);
        helper.add("offerStages", this.offerStages);
        return helper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<SvodAcquisition> {
        /**
         * The boolean, integer and string parsers are the library's shared INSTANCE objects. The
         * nested LinearData and OfferStages parsers are built per Parser in the constructor.
         */
        private final SimpleParsers.BooleanParser mBooleanParser = SimpleParsers.BooleanParser.INSTANCE;
        private final SimpleParsers.IntegerParser mIntegerParser = SimpleParsers.IntegerParser.INSTANCE;
        private final LinearData.Parser mLinearDataParser;
        private final OfferStages.Parser mOfferStagesParser;
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
        /**
         * Java runs field initializers in textual order, so mStringParser is already set when this
         * list parser is built. If this line were moved above mStringParser, it would receive
         * null.
         */
        private final ListParser<String> mStringListParser = ListParser.newParser(this.mStringParser);

        public Parser(ObjectMapper objectMapper) {
            // The nested parsers get the same ObjectMapper as this parser, so the whole object
            // graph is read with one mapper.
            super(objectMapper);
            this.mLinearDataParser = new LinearData.Parser(objectMapper);
            this.mOfferStagesParser = new OfferStages.Parser(objectMapper);
        }

        @Override // com.amazon.avod.util.json.JacksonJsonParserBase
        public SvodAcquisition parse(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy stprox = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is ended in finally, so it is closed whether parseInternal returns or
            // throws.
            Object outerTrace = stprox.beginTrace("SvodAcquisition:Parse");
            try {
                return parseInternal(jp);
            } finally {
                stprox.endTrace(outerTrace);
            }
        }

        @Override // com.amazon.avod.util.json.JacksonJsonParserBase
        public SvodAcquisition parse(JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy stprox = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Uses a separate trace name for tree input, so the two paths can be told apart in
            // traces.
            Object outerTrace = stprox.beginTrace("SvodAcquisition:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                stprox.endTrace(outerTrace);
            }
        }

        /**
         * Precondition: jp must be on this object's START_OBJECT, as checkEqual requires. Fields
         * are read until a token is no longer inside the object. The result is then built, and
         * that closing token stays current for the caller.
         */
        private SvodAcquisition parseInternal(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            while (true) {
                JsonToken token = jp.nextToken();
                if (!JsonValidator.isInsideObject(token)) {
                    return new SvodAcquisition(builder);
                }
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                String fieldName = jp.getCurrentName();
                // Steps from the field name onto its value, so the null test and each sub-parser
                // start on the value token.
                jp.nextToken();
                JsonToken currentToken = jp.getCurrentToken();
                // Computed once per field. A VALUE_NULL token short-circuits before any sub-parser
                // runs, so a null linearData or offerStages never reaches the nested parsers.
                boolean isNull = currentToken == JsonToken.VALUE_NULL;
                try {
                    switch (fieldName) {
                        case "rank":
                            builder.rank = isNull ? null : this.mIntegerParser.parse(jp);
                            break;
                        case "isLinear":
                            builder.isLinear = isNull ? null : this.mBooleanParser.parse(jp);
                            break;
                        case "linearData":
                            // The nested parser consumes the whole LinearData object. If it throws
                            // JsonContractException, the catch below reports it and linearData
                            // keeps its earlier builder value.
                            builder.linearData = isNull ? null : this.mLinearDataParser.parse(jp);
                            break;
                        case "benefitList":
                            // Example:
                            // {"rank":3,"benefitList":["a","b"],"isLinear":null,"x":{"y":1}} gives
                            // rank Optional.of(3) and a benefit list holding the two strings.
                            // isLinear is absent, and "x" is skipped by the default branch. The
                            // other seven fields stay absent.
                            builder.benefitList = isNull ? null : this.mStringListParser.parse(jp);
                            break;
                        case "changeReason":
                            builder.changeReason = isNull ? null : this.mStringParser.parse(jp);
                            break;
                        case "benefitName":
                            builder.benefitName = isNull ? null : this.mStringParser.parse(jp);
                            break;
                        case "benefitId":
                            builder.benefitId = isNull ? null : this.mStringParser.parse(jp);
                            break;
                        case "subscriptionProductId":
                            builder.subscriptionProductId = isNull ? null : this.mStringParser.parse(jp);
                            break;
                        case "isFreeTrialOffered":
                            builder.isFreeTrialOffered = isNull ? null : this.mBooleanParser.parse(jp);
                            break;
                        case "offerStages":
                            builder.offerStages = isNull ? null : this.mOfferStagesParser.parse(jp);
                            break;
                        default:
                            // Unknown keys: skipChildren skips a whole nested object or array, so
                            // the next nextToken is the following field name. For a scalar it is a
                            // no-op, because the value is already current.
                            jp.skipChildren();
                            break;
                    }
                } catch (JsonContractException pe) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(pe, fieldName + " failed to parse when parsing SvodAcquisition so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
        }

        private SvodAcquisition parseInternal(JsonNode node) throws IOException, JsonContractException {
            // Tree variant: a non-object node is rejected with the label "SvodAcquisition". Only
            // the keys present are visited, and unknown ones need no skipping because their
            // subtrees are already built.
            JsonParsingUtils.throwIfNotObject(node, "SvodAcquisition");
            Builder builder = new Builder();
            Iterator<String> fieldsWithTypes = node.fieldNames();
            while (fieldsWithTypes.hasNext()) {
                String fieldName = fieldsWithTypes.next();
                JsonNode fieldNode = node.get(fieldName);
                // JSON null in the tree maps straight to a null builder field, matching the
                // streaming path.
                boolean isNull = fieldNode.isNull();
                try {
                    switch (fieldName) {
                        case "rank":
                            builder.rank = isNull ? null : this.mIntegerParser.parse(fieldNode);
                            break;
                        case "isLinear":
                            builder.isLinear = isNull ? null : this.mBooleanParser.parse(fieldNode);
                            break;
                        case "linearData":
                            builder.linearData = isNull ? null : this.mLinearDataParser.parse(fieldNode);
                            break;
                        case "benefitList":
                            builder.benefitList = isNull ? null : this.mStringListParser.parse(fieldNode);
                            break;
                        case "changeReason":
                            builder.changeReason = isNull ? null : this.mStringParser.parse(fieldNode);
                            break;
                        case "benefitName":
                            builder.benefitName = isNull ? null : this.mStringParser.parse(fieldNode);
                            break;
                        case "benefitId":
                            builder.benefitId = isNull ? null : this.mStringParser.parse(fieldNode);
                            break;
                        case "subscriptionProductId":
                            builder.subscriptionProductId = isNull ? null : this.mStringParser.parse(fieldNode);
                            break;
                        case "isFreeTrialOffered":
                            builder.isFreeTrialOffered = isNull ? null : this.mBooleanParser.parse(fieldNode);
                            break;
                        case "offerStages":
                            builder.offerStages = isNull ? null : this.mOfferStagesParser.parse(fieldNode);
                            break;
                        // Unknown keys in the tree are simply ignored.
                        default:
                            break;
                    }
                } catch (JsonContractException pe) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(pe, fieldName + " failed to parse when parsing SvodAcquisition so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Built after every present key has been visited. Keys that failed or were never seen
            // are still null in the builder, so they become absent.
            return new SvodAcquisition(builder);
        }
    }

    /**
     * Mutable holder with public fields that the parsers fill one key at a time. It can also be
     * filled directly and passed to the constructor, where any field left null becomes
     * Optional.absent().
     */
    public static class Builder {
        public String benefitId;
        public ImmutableList<String> benefitList;
        public String benefitName;
        public String changeReason;
        public Boolean isFreeTrialOffered;
        public Boolean isLinear;
        public LinearData linearData;
        public OfferStages offerStages;
        public Integer rank;
        public String subscriptionProductId;

        public Builder() {
        }
    }
}
