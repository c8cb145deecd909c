/*
 * Builds an immutable Treatments value from a JSON object whose discountTreatment, rentalTreatment
 * and creditsTreatment keys each hold a nested value handed to its own parser. The nested Parser
 * reads either a streaming JsonParser or a JsonNode tree, and each public parse method wraps a
 * matching parseInternal in a trace that is ended in a finally block. Both paths fill a mutable
 * Builder key by key and then construct the value, which turns every unset or JSON-null key into
 * Optional.absent(). A JsonContractException in one key is reported and that key skipped, while
 * the remaining keys still parse.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.acquisition;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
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

public class Treatments {
    /**
     * None of the three Optionals is ever null; absent means the key was missing, held JSON null,
     * or failed its contract check.
     */
    public final Optional<DiscountTreatment> discountTreatment;
    public final Optional<CreditsTreatment> creditsTreatment;
    public final Optional<RentalTreatment> rentalTreatment;

    private Treatments(Builder builder) {
        this.discountTreatment = Optional.fromNullable(builder.discountTreatment);
        this.creditsTreatment = Optional.fromNullable(builder.creditsTreatment);
        this.rentalTreatment = Optional.fromNullable(builder.rentalTreatment);
    }

    /**
     * Every field defaults to null, which the constructor maps to absent when a key never appears.
     */
    public static class Builder {
        public DiscountTreatment discountTreatment;
        public CreditsTreatment creditsTreatment;
        public RentalTreatment rentalTreatment;
    }

    public static class Parser extends JacksonJsonParserBase<Treatments> {

        /**
         * The three sub-parsers are built in the constructor from the same ObjectMapper and reused
         * across parse calls.
         */
        private final DiscountTreatment.Parser mDiscountTreatmentParser;

        private final RentalTreatment.Parser mRentalTreatmentParser;

        private final CreditsTreatment.Parser mCreditsTreatmentParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mDiscountTreatmentParser = new DiscountTreatment.Parser(objectMapper);
            mRentalTreatmentParser = new RentalTreatment.Parser(objectMapper);
            mCreditsTreatmentParser = new CreditsTreatment.Parser(objectMapper);
        }

        @Override
        public Treatments parse(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy servicetypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // This label marks streaming parses; tree parses use Treatments:ParseTree instead, so
            // the two paths are traced separately.
            final Object handle = servicetypesProxy.beginTrace("Treatments:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                servicetypesProxy.endTrace(handle);
            }
        }

        @Override
        public Treatments parse(JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy servicetypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object handle = servicetypesProxy.beginTrace("Treatments:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                servicetypesProxy.endTrace(handle);
            }
        }

        private Treatments parseInternal(JsonNode node) throws IOException, JsonContractException {
            // Throws before building anything when the node is not a JSON object, so arrays,
            // scalars and null never reach the key loop.
            JsonParsingUtils.throwIfNotObject(node, "Treatments");
            Builder treatmentsBuilder = new Builder();
            Iterator<String> fieldIterator = node.fieldNames();
            // fieldNames yields the object's keys and node.get returns the value for each; keys
            // not matched below are dropped by the default case.
            while (fieldIterator.hasNext()) {
                String fieldName = fieldIterator.next();
                JsonNode subNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "discountTreatment":
                            // A JSON null stores null rather than calling the sub-parser. Example:
                            // {"rentalTreatment": null, "creditsTreatment": {...}} leaves
                            // rentalTreatment and discountTreatment absent and parses only
                            // creditsTreatment.
                            treatmentsBuilder.discountTreatment =
                                    subNode.isNull()
                                        ? null
                                        : mDiscountTreatmentParser.parse(subNode);
                            break;
                        case "rentalTreatment":
                            treatmentsBuilder.rentalTreatment =
                                    subNode.isNull()
                                        ? null
                                        : mRentalTreatmentParser.parse(subNode);
                            break;
                        case "creditsTreatment":
                            treatmentsBuilder.creditsTreatment =
                                    subNode.isNull()
                                        ? null
                                        : mCreditsTreatmentParser.parse(subNode);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // Reports the failed key together with the exception and keeps going; that
                    // key's Builder field stays null unless an earlier duplicate key had set it,
                    // so the built value may simply lack that treatment.
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                            .exception(
                                e,
                                fieldName + " failed to parse when parsing Treatments so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new Treatments(treatmentsBuilder);
        }

        private Treatments parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder treatmentsBuilder = new Builder();
            // Streaming precondition: the current token must be START_OBJECT, so the caller has to
            // position the parser on the object before calling parse.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken jsonToken = parser.nextToken(); JsonValidator.isInsideObject(jsonToken); jsonToken = parser.nextToken()) {
                // Only FIELD_NAME tokens start work; any other token seen at this level is stepped
                // over by the loop's nextToken.
                if (jsonToken == JsonToken.FIELD_NAME) {
                    String fieldName = parser.getCurrentName();
                    parser.nextToken();
                    // jsonToken is reused to hold the value token, which is what the VALUE_NULL
                    // checks below test.
                    jsonToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "discountTreatment":
                                treatmentsBuilder.discountTreatment =
                                        jsonToken == JsonToken.VALUE_NULL
                                            ? null
                                            : mDiscountTreatmentParser.parse(parser);
                                break;
                            case "rentalTreatment":
                                treatmentsBuilder.rentalTreatment =
                                        jsonToken == JsonToken.VALUE_NULL
                                            ? null
                                            : mRentalTreatmentParser.parse(parser);
                                break;
                            case "creditsTreatment":
                                treatmentsBuilder.creditsTreatment =
                                        jsonToken == JsonToken.VALUE_NULL
                                            ? null
                                            : mCreditsTreatmentParser.parse(parser);
                                break;
                            default:
                                // Without this skip, the tokens of an unknown nested object or
                                // array would be read as if they belonged to Treatments, and its
                                // inner keys could be taken for the three known ones.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE
                                .exception(
                                    e,
                                    fieldName + " failed to parse when parsing Treatments so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Reached once the loop leaves the object; for an empty object {} all three treatments
            // end up absent.
            return new Treatments(treatmentsBuilder);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof Treatments)) return false;
        Treatments v = (Treatments) obj;
        // Equal only when all three Optionals are equal, each compared by its wrapped value.
        return !(!Objects.equal(discountTreatment, v.discountTreatment)
                || !Objects.equal(creditsTreatment, v.creditsTreatment)
                || !Objects.equal(rentalTreatment, v.rentalTreatment));
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, in the same order, so equal values hash alike.
        return Arrays.hashCode(new Object[]{discountTreatment, creditsTreatment, rentalTreatment});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        // Each Optional is printed as it stands, so absent and present treatments both appear by
        // name in the output.
        helper.add("discountTreatment", discountTreatment);
        helper.add("creditsTreatment", creditsTreatment);
        helper.add("rentalTreatment", rentalTreatment);
        return helper.toString();
    }
}
