/*
 * Turns a JSON object into an immutable DisplayTreatments value with up to four optional parts:
 * subscription, rental and discount treatments, and a list of eligible treatment enums. The nested
 * Parser fills a mutable Builder from either a streaming JsonParser or a JsonNode tree. Each known
 * key goes to its own sub-parser, and the private constructor then wraps every Builder field in an
 * Optional. A key whose value breaks its contract is reported through ServiceTypesProxy and left
 * unset, so one bad field does not abort the whole object. Both public parse entry points run
 * inside a begin/end trace pair.
 */
package com.amazon.atv.title.v1.fragment.acquisition.v1;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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

public class DisplayTreatments {

    /**
     * Each of these Optionals is absent when its key was missing, held JSON null, or failed to
     * parse; the parsers treat all three cases the same way.
     */
    public final Optional<DiscountTreatment> DISCOUNT;
    public final Optional<RentalTreatment> RENTAL;
    /**
     * Filled by a ListParser that applies an EnumParser of TreatmentEnum to each element of the
     * JSON array.
     */
    public final Optional<ImmutableList<TreatmentEnum>> eligibleTreatments;
    public final Optional<SubscriptionTreatment> SUBSCRIPTION;

    /**
     * Optional.fromNullable turns each null Builder field into absent, so a fresh Builder with
     * nothing set yields an instance whose four fields are all absent.
     */
    private DisplayTreatments(DisplayTreatments.Builder builder) {
        this.SUBSCRIPTION = Optional.fromNullable(builder.SUBSCRIPTION);
        this.eligibleTreatments = Optional.fromNullable(builder.eligibleTreatments);
        this.RENTAL = Optional.fromNullable(builder.RENTAL);
        this.DISCOUNT = Optional.fromNullable(builder.DISCOUNT);
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof DisplayTreatments)) {
            return false;
        } else {
            DisplayTreatments o = (DisplayTreatments) obj;
            // Compares the same four fields, in the same order, that hashCode feeds to
            // Arrays.hashCode, so equal instances also hash alike.
            return Objects.equal(this.SUBSCRIPTION, o.SUBSCRIPTION) &&
                    Objects.equal(this.eligibleTreatments, o.eligibleTreatments) &&
                    Objects.equal(this.RENTAL, o.RENTAL) &&
                    Objects.equal(this.DISCOUNT, o.DISCOUNT);
        }
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() { return Arrays.hashCode(new Object[] { this.SUBSCRIPTION, this.eligibleTreatments, this.RENTAL, this.DISCOUNT}); }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper builder = com.google.common.base.MoreObjects.toStringHelper(this);
        builder.add("SUBSCRIPTION", this.SUBSCRIPTION);
        builder.add("eligibleTreatments", this.eligibleTreatments);
        builder.add("RENTAL", this.RENTAL);
        builder.add("DISCOUNT", this.DISCOUNT);
        return builder.toString();
    }

    /**
     * Mutable staging object written only by Parser; a null field means "not set" and becomes
     * absent in the built instance.
     */
    public static class Builder {
        public SubscriptionTreatment SUBSCRIPTION;
        public ImmutableList<TreatmentEnum> eligibleTreatments;
        public RentalTreatment RENTAL;
        public DiscountTreatment DISCOUNT;

        public Builder() {
        }
    }

    public static class Parser extends JacksonJsonParserBase<DisplayTreatments> {
        /**
         * Sub-parsers are created once in the constructor and reused for every object this Parser
         * reads.
         */
        private final ListParser<TreatmentEnum> mTreatmentListParser;
        private final RentalTreatment.Parser mRentalTreatmentParser;
        private final DiscountTreatment.Parser mDiscountTreatmentParser;
        private final SubscriptionTreatment.Parser mSubscriptionTreatmentParser;

        public Parser(ObjectMapper om) {
            super(om);
            mRentalTreatmentParser = new RentalTreatment.Parser(om);
            mDiscountTreatmentParser = new DiscountTreatment.Parser(om);
            mTreatmentListParser = ListParser.newParser(new EnumParser<>(TreatmentEnum.class));
            mSubscriptionTreatmentParser = new SubscriptionTreatment.Parser(om);
        }

        private DisplayTreatments parseInternal(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            Builder structBuilder = new Builder();
            // Precondition: jp must already sit on the object's START_OBJECT token; otherwise the
            // check fails before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Each pass advances one token, and the loop stops once isInsideObject reports that
            // the object has closed.
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                JsonToken token = jp.getCurrentToken();
                if (token == JsonToken.FIELD_NAME) {
                    String fieldName = jp.getCurrentName();
                    // Steps from the key to its value, so that both the null test and the
                    // sub-parser see the value token.
                    jp.nextToken();
                    token = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "SUBSCRIPTION":
                                // A JSON null leaves the field null, which ends up absent; any
                                // other token is handed to the sub-parser, which consumes the
                                // whole value.
                                structBuilder.SUBSCRIPTION = (token == JsonToken.VALUE_NULL) ? null : mSubscriptionTreatmentParser.parse(jp);
                                break;
                            case "eligibleTreatments":
                                structBuilder.eligibleTreatments = (token == JsonToken.VALUE_NULL) ? null : mTreatmentListParser.parse(jp);
                                break;
                            case "RENTAL":
                                structBuilder.RENTAL = (token == JsonToken.VALUE_NULL) ? null : mRentalTreatmentParser.parse(jp);
                                break;
                            case "DISCOUNT":
                                structBuilder.DISCOUNT = (token == JsonToken.VALUE_NULL) ? null : mDiscountTreatmentParser.parse(jp);
                                break;
                            default:
                                // Unknown keys are ignored. skipChildren jumps to the closing
                                // token of a nested object or array and does nothing for a scalar,
                                // so in either case the next nextToken lands on the following key.
                                jp.skipChildren();
                                break;
                        }
                    }catch (JsonContractException jce) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing DisplayTreatments so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            return new DisplayTreatments(structBuilder);
        }

        @Override
        public DisplayTreatments parse(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            // The key returned here must be passed back to endTrace, and the finally block ensures
            // that happens even when parsing throws.
            final Object traceKey = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("DisplayTreatments:Parse");
            try {
                return parseInternal(jp);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceKey);
            }
        }

        @Override
        public DisplayTreatments parse(JsonNode jn) throws IOException, JsonContractException {
            final Object traceKey = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("DisplayTreatments:ParseTree");
            try {
                return parseInternal(jn);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceKey);
            }
        }

        /**
         * Tree counterpart of the streaming parser: same four keys, same null handling and same
         * per-field recovery, but it reads each value by name from an already built JsonNode.
         */
        private DisplayTreatments parseInternal(JsonNode jn) throws IOException, JsonContractException {
            // A node that is not a JSON object is checked here, before any Builder is created.
            JsonParsingUtils.throwIfNotObject(jn, "DisplayTreatments");
            Builder structBuilder = new Builder();
            Iterator<String> fieldNames = jn.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                JsonNode node = jn.get(fieldName);
                try {
                    // There is no default branch, so keys other than the four listed are passed
                    // over; the tree needs no skipping.
                    switch (fieldName) {
                        case "SUBSCRIPTION":
                            structBuilder.SUBSCRIPTION = (node.isNull()) ? null : mSubscriptionTreatmentParser.parse(node);
                            break;
                        case "eligibleTreatments":
                            structBuilder.eligibleTreatments = (node.isNull()) ? null : mTreatmentListParser.parse(node);
                            break;
                        case "RENTAL":
                            structBuilder.RENTAL = (node.isNull()) ? null : mRentalTreatmentParser.parse(node);
                            break;
                        case "DISCOUNT":
                            structBuilder.DISCOUNT = (node.isNull()) ? null : mDiscountTreatmentParser.parse(node);
                            break;
                    }
                } catch (JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing DisplayTreatments so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new DisplayTreatments(structBuilder);
        }
    }

}
