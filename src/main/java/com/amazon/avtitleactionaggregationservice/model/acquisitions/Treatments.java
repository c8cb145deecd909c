/*
 * Holds up to three optional treatments (discount, credits and rental) read from one JSON object,
 * either by streaming or from a JsonNode tree. The nested Parser keeps one sub-parser per
 * treatment, built from the same ObjectMapper. It dispatches each known key to the matching
 * sub-parser and stores the result in a mutable Builder. The private constructor then wraps each
 * builder field with Optional.fromNullable. For example, {"discountTreatment": {...},
 * "rentalTreatment": null, "x": [1]} yields a present discount, an absent credits (the key is
 * missing), an absent rental (the value is null), and the unknown "x" is skipped. Each public
 * parse call runs inside a trace opened and closed on the ServiceTypesProxy singleton.
 */
package com.amazon.avtitleactionaggregationservice.model.acquisitions;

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
import java.util.Iterator;

public class Treatments {

    /**
     * Absent when the key was missing, was JSON null, or its sub-parser threw a
     * JsonContractException.
     */
    public final Optional<DiscountTreatment> discountTreatment;

    public final Optional<CreditsTreatment> creditsTreatment;

    public final Optional<RentalTreatment> rentalTreatment;

    /**
     * The constructor is private, so a Treatments can only be created by the nested Parser; each
     * null builder field becomes Optional.absent().
     */
    private Treatments(final Builder builder) {
        this.discountTreatment = Optional.fromNullable(builder.discountTreatment);
        this.creditsTreatment = Optional.fromNullable(builder.creditsTreatment);
        this.rentalTreatment = Optional.fromNullable(builder.rentalTreatment);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Treatments)) {
            return false;
        }
        final Treatments other = (Treatments) o;
        // All three Optionals must match; an absent field equals only another absent field.
        return Objects.equal(discountTreatment, other.discountTreatment)
                && Objects.equal(creditsTreatment, other.creditsTreatment)
                && Objects.equal(rentalTreatment, other.rentalTreatment);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal objects share a hash code.
        return Objects.hashCode(discountTreatment, creditsTreatment, rentalTreatment);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("discountTreatment", discountTreatment)
                .add("creditsTreatment", creditsTreatment)
                .add("rentalTreatment", rentalTreatment)
                .toString();
    }

    public static class Parser extends JacksonJsonParserBase<Treatments> {
        /**
         * Each sub-parser is created once in the constructor and reused for every object this
         * Parser reads.
         */
        private final DiscountTreatment.Parser mDiscountTreatmentParser;
        private final CreditsTreatment.Parser mCreditsTreatmentParser;
        private final RentalTreatment.Parser mRentalTreatmentParser;


        public Parser(final ObjectMapper mapper) {
            super(mapper);
            mRentalTreatmentParser = new RentalTreatment.Parser(mapper);
            mDiscountTreatmentParser = new DiscountTreatment.Parser(mapper);
            mCreditsTreatmentParser = new CreditsTreatment.Parser(mapper);
        }

        @Override
        public Treatments parse(final JsonParser p) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The streaming and tree entry points use different trace labels, so the two paths can
            // be told apart in the trace.
            final Object trace = proxy.beginTrace("Treatments:Parse");
            try {
                return parseInternal(p);
            } finally {
                // The finally block guarantees the trace ends even when the internal parse throws.
                proxy.endTrace(trace);
            }
        }

        @Override
        public Treatments parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("Treatments:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        private Treatments parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Treatments.Builder builder = new Treatments.Builder();

            // Precondition: the parser must already sit on START_OBJECT when parse is called; the
            // loop below begins by advancing past it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            while (JsonValidator.isInsideObject(parser.nextToken())) {
                // Tokens that are not field names are passed over, so only a key starts the
                // dispatch below.
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) continue;

                final String fieldName = parser.getCurrentName();

                // After this step the current token is the field's value, which the null checks
                // and sub-parsers below read.
                parser.nextToken();

                final JsonToken fieldValueToken = parser.getCurrentToken();

                try {
                    switch (fieldName) {
                        // JSON null is checked before the sub-parser is called, so null never
                        // reaches DiscountTreatment.Parser and instead leaves the field absent. A
                        // repeated key overwrites the earlier value.
                        case "discountTreatment":
                            // may be null
                            builder.discountTreatment = fieldValueToken != JsonToken.VALUE_NULL ?
                                    mDiscountTreatmentParser.parse(parser) : null;
                            break;
                        case "creditsTreatment":
                            // may be null
                            builder.creditsTreatment = fieldValueToken != JsonToken.VALUE_NULL ?
                                    mCreditsTreatmentParser.parse(parser) : null;
                            break;
                        case "rentalTreatment":
                            // may be null
                            builder.rentalTreatment = fieldValueToken != JsonToken.VALUE_NULL ?
                                    mRentalTreatmentParser.parse(parser) : null;
                            break;
                        default:
                            // For an unknown key, skipChildren skips a nested object or array as a
                            // whole; a scalar value needs no skipping, since it is already the
                            // current token.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Only contract errors are reported and then swallowed, so a bad treatment
                    // leaves its builder field at its prior value while the remaining keys are
                    // still parsed. I/O and JSON syntax errors propagate.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            e, fieldName + " failed to parse when parsing Treatments " +
                                    "so we may drop this from the response " +
                                    "(if field was required). Will try to continue parsing.");
                }
            }

            return new Treatments(builder);
        }

        private Treatments parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // This is the tree path's counterpart of the START_OBJECT check, run before the
            // builder is created.
            JsonParsingUtils.throwIfNotObject(node, Treatments.class.getSimpleName());

            final Treatments.Builder builder = new Treatments.Builder();

            for (Iterator<String> fieldnames = node.fieldNames(); fieldnames.hasNext(); ) {
                final String fieldName = fieldnames.next();

                final JsonNode fieldNode = node.get(fieldName);

                try {
                    switch (fieldName) {
                        // Here the null test uses JsonNode.isNull(), which matches the streaming
                        // path's VALUE_NULL check. A key that never appears yields absent in both
                        // paths.
                        case "discountTreatment":
                            // may be null
                            builder.discountTreatment = fieldNode.isNull() ? null : mDiscountTreatmentParser.parse(fieldNode);
                            break;
                        case "creditsTreatment":
                            // may be null
                            builder.creditsTreatment = fieldNode.isNull() ? null : mCreditsTreatmentParser.parse(fieldNode);
                            break;
                        case "rentalTreatment":
                            // may be null
                            builder.rentalTreatment = fieldNode.isNull() ? null : mRentalTreatmentParser.parse(fieldNode);
                            break;
                        // An unknown key in a tree needs no skipping, because the whole document
                        // is already in memory.
                        default:
                            // Nothing todo
                            break;
                    }
                } catch (final JsonContractException e) {
                    // The same report-and-continue rule as the streaming path applies here, so
                    // both paths give the same result for the same input.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            fieldName + " failed to parse when parsing Treatments" +
                                    " so we may drop this from the response" +
                                    " (if field was required). Will try to continue parsing.");
                }
            }

            return new Treatments(builder);
        }
    }

    /**
     * A mutable holder filled only by the Parser; fields left null become absent in the built
     * Treatments.
     */
    public static class Builder {
        public CreditsTreatment creditsTreatment;
        public DiscountTreatment discountTreatment;
        public RentalTreatment rentalTreatment;
    }
}
