/*
 * Models an acquisition offer with optional offer stages, a free-trial flag, a rank and a benefit
 * name and id, together with a parser that reads it from a Jackson stream or a JsonNode tree. The
 * parser delegates the nested offerStages object to an OfferStages.Parser built on the same
 * ObjectMapper, and the scalar keys to shared singleton parsers. Either path fills a Builder and
 * then calls the private constructor, where every null becomes Optional.absent(). A
 * JsonContractException on one key is reported, that key stays unset, and the remaining keys are
 * still read.
 */
package com.amazon.avtitleactionaggregationservice.model.visualcues.acquisition;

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
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class PrimeAcquisition {

    /**
     * Each field is absent when its key was missing, was JSON null, or failed to parse.
     */
    public final Optional<OfferStages> offerStages;
    public final Optional<Boolean> isFreeTrialOffered;
    public final Optional<Integer> rank;
    public final Optional<String> benefitName;
    public final Optional<String> benefitId;

    /**
     * Only this class's Parser calls this, after it has finished filling the Builder.
     */
    private PrimeAcquisition(Builder builder) {
        this.offerStages = Optional.fromNullable(builder.offerStages);
        this.isFreeTrialOffered = Optional.fromNullable(builder.isFreeTrialOffered);
        this.rank = Optional.fromNullable(builder.rank);
        this.benefitName = Optional.fromNullable(builder.benefitName);
        this.benefitId = Optional.fromNullable(builder.benefitId);
    }

    // Override: java.lang.Object

    @Override
    public boolean equals(Object other_) {
        if (other_ == this) {
            return true;
        }
        if (!(other_ instanceof PrimeAcquisition)) {
            return false;
        }
        PrimeAcquisition that_ = (PrimeAcquisition)other_;

        // Compares all five Optionals in turn and stops at the first mismatch; offerStages relies
        // on OfferStages' own equals.
        return com.google.common.base.Objects.equal(this.offerStages, that_.offerStages)
            && com.google.common.base.Objects.equal(this.isFreeTrialOffered, that_.isFreeTrialOffered)
            && com.google.common.base.Objects.equal(this.rank, that_.rank)
            && com.google.common.base.Objects.equal(this.benefitName, that_.benefitName)
            && com.google.common.base.Objects.equal(this.benefitId, that_.benefitId);
    }

    @Override
    public int hashCode() {
        // Covers the same five fields as equals, keeping hashCode consistent with it.
        return Arrays.hashCode(new Object[] {
            this.offerStages,
            this.isFreeTrialOffered,
            this.rank,
            this.benefitName,
            this.benefitId,
        });
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper_ = MoreObjects.toStringHelper(this);
        helper_.add("offerStages", this.offerStages);
        helper_.add("isFreeTrialOffered", this.isFreeTrialOffered);
        helper_.add("rank", this.rank);
        helper_.add("benefitName", this.benefitName);
        helper_.add("benefitId", this.benefitId);
        return helper_.toString();
    }

    public static class Parser extends JacksonJsonParserBase<PrimeAcquisition> {

        /**
         * Built once per Parser with the same mapper, so nested offer stages are parsed with the
         * same configuration as this object.
         */
        private final OfferStages.Parser offerStagesParser_;
        private final SimpleParsers.BooleanParser booleanParser_ = SimpleParsers.BooleanParser.INSTANCE;
        private final SimpleParsers.IntegerParser integerParser_ = SimpleParsers.IntegerParser.INSTANCE;
        private final SimpleParsers.StringParser stringParser_ = SimpleParsers.StringParser.INSTANCE;

        public Parser(ObjectMapper mapper_) {
            super(mapper_);
            this.offerStagesParser_ = new OfferStages.Parser(mapper_);
        }

        @Override
        public PrimeAcquisition parse(JsonParser jp_)
            throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy lens_ = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace closes in finally, so a throwing parse does not leave it open.
            final Object trace_ = lens_.beginTrace("PrimeAcquisition:Parse");
            try {
                return parseInternal(jp_);
            } finally {
                lens_.endTrace(trace_);
            }
        }

        @Override
        public PrimeAcquisition parse(JsonNode tree_)
            throws IOException, JsonContractException {
            final ServiceTypesProxy lens_ = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace_ = lens_.beginTrace("PrimeAcquisition:ParseTree");
            try {
                return parseInternal(tree_);
            } finally {
                lens_.endTrace(trace_);
            }
        }

        private PrimeAcquisition parseInternal(JsonParser jp_)
            throws IOException, JsonParseException, JsonContractException {
            final Builder b_ = new Builder();

            // The stream must be positioned on START_OBJECT when parse is called.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp_.getCurrentToken(), jp_);

            JsonToken subToken_;

            while (JsonValidator.isInsideObject(subToken_ = jp_.nextToken())) {
                if (subToken_ != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName_ = jp_.getCurrentName();
                // Moves from the key to its value token; the nested parser for offerStages then
                // starts on that value's START_OBJECT.
                jp_.nextToken();
                final JsonToken fieldValue_ = jp_.getCurrentToken();
                try {
                    // Example: {"rank":2,"isFreeTrialOffered":true,"benefitId":null} gives rank
                    // Optional.of(2), isFreeTrialOffered Optional.of(true) and an absent
                    // benefitId.
                    switch (fieldName_) {
                        case "offerStages":
                            b_.offerStages = fieldValue_ == JsonToken.VALUE_NULL ? null : offerStagesParser_.parse(jp_);
                            break;
                        case "isFreeTrialOffered":
                            b_.isFreeTrialOffered = fieldValue_ == JsonToken.VALUE_NULL ? null : booleanParser_.parse(jp_);
                            break;
                        case "rank":
                            b_.rank = fieldValue_ == JsonToken.VALUE_NULL ? null : integerParser_.parse(jp_);
                            break;
                        case "benefitName":
                            b_.benefitName = fieldValue_ == JsonToken.VALUE_NULL ? null : stringParser_.parse(jp_);
                            break;
                        case "benefitId":
                            b_.benefitId = fieldValue_ == JsonToken.VALUE_NULL ? null : stringParser_.parse(jp_);
                            break;
                        default:
                            // An unknown key's object or array is skipped whole, so its inner keys
                            // are not mistaken for this object's keys.
                            jp_.skipChildren();
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName_ + " failed to parse when parsing PrimeAcquisition so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new PrimeAcquisition(b_);
        }

        private PrimeAcquisition parseInternal(JsonNode tree_)
            throws IOException, JsonContractException {

            // The tree must be an object node; anything else is rejected before a Builder exists.
            JsonParsingUtils.throwIfNotObject(tree_, "PrimeAcquisition");
            final Builder b_ = new Builder();

            Iterator<String> fieldNames_ = tree_.fieldNames();

            while (fieldNames_.hasNext()) {
                final String fieldName_ = fieldNames_.next();
                final JsonNode fieldValue_ = tree_.get(fieldName_);
                try {
                    switch (fieldName_) {
                        case "offerStages":
                            b_.offerStages = fieldValue_.isNull() ? null : offerStagesParser_.parse(fieldValue_);
                            break;
                        case "isFreeTrialOffered":
                            b_.isFreeTrialOffered = fieldValue_.isNull() ? null : booleanParser_.parse(fieldValue_);
                            break;
                        case "rank":
                            b_.rank = fieldValue_.isNull() ? null : integerParser_.parse(fieldValue_);
                            break;
                        case "benefitName":
                            b_.benefitName = fieldValue_.isNull() ? null : stringParser_.parse(fieldValue_);
                            break;
                        case "benefitId":
                            // benefitName and benefitId share one string parser; a repeated key
                            // overwrites the earlier value.
                            b_.benefitId = fieldValue_.isNull() ? null : stringParser_.parse(fieldValue_);
                            break;
                        default:
                            // Unknown keys move straight to the next name without touching the
                            // Builder.
                            continue;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName_ + " failed to parse when parsing PrimeAcquisition so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new PrimeAcquisition(b_);
        }
    }

    public static class Builder {

        /**
         * Public mutable fields set by the parsers; a field left null becomes absent in the built
         * object.
         */
        public OfferStages offerStages;
        public Boolean isFreeTrialOffered;
        public Integer rank;
        public String benefitName;
        public String benefitId;
    }
}
