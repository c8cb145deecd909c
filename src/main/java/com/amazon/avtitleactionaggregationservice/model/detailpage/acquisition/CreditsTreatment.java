/*
 * Holds three optional prices that describe a credits offer, and builds them from JSON. The nested
 * Parser reads either a streaming JsonParser or a JsonNode tree and fills a mutable Builder one
 * field at a time, using a single Price parser for all three fields. It then hands the Builder to
 * the private constructor, which wraps each value in an Optional. Both public parse methods run
 * the work inside a trace that is opened first and closed in a finally block. equals, hashCode and
 * toString all cover the same three fields.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.acquisition;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avtitleactionaggregationservice.model.detailpage.Price;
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

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

@Immutable
public class CreditsTreatment {
    /**
     * None of these fields is ever null. A key that is missing, set to JSON null, or fails to
     * parse leaves its Builder field null, and that null becomes Optional.absent().
     */
    public final Optional<Price> priceWithCredits;
    public final Optional<Price> priceWithoutCredits;
    public final Optional<Price> totalCreditAmount;

    /**
     * Mutable holder that the parsers fill field by field. Any field still null when the object is
     * built becomes absent.
     */
    public static class Builder {
        public Price priceWithCredits;
        public Price priceWithoutCredits;
        public Price totalCreditAmount;
    }

    /**
     * The constructor is private, so instances come only from code inside this class, such as its
     * Parser. fromNullable turns each null Builder field into an absent Optional.
     */
    private CreditsTreatment(@Nonnull final Builder builder) {
        priceWithCredits = Optional.fromNullable(builder.priceWithCredits);
        priceWithoutCredits = Optional.fromNullable(builder.priceWithoutCredits);
        totalCreditAmount = Optional.fromNullable(builder.totalCreditAmount);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof CreditsTreatment)) {
            return false;
        }
        final CreditsTreatment rhs = (CreditsTreatment) obj;
        // Optional equality compares the wrapped Price values with Price.equals when both are
        // present, and two absent fields count as equal.
        return (Objects.equal(priceWithCredits, rhs.priceWithCredits)
                && Objects.equal(priceWithoutCredits, rhs.priceWithoutCredits)
                && Objects.equal(totalCreditAmount, rhs.totalCreditAmount));
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal objects always get equal hash
        // codes.
        return Arrays.hashCode(new Object[]{priceWithCredits, priceWithoutCredits, totalCreditAmount});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("priceWithCredits", priceWithCredits);
        helper.add("priceWithoutCredits", priceWithoutCredits);
        helper.add("totalCreditAmount", totalCreditAmount);
        return helper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<CreditsTreatment> {
        /**
         * Built from the same ObjectMapper as this parser and reused for all three price fields.
         */
        private final Price.Parser mPriceParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mPriceParser = new Price.Parser(objectMapper);
        }

        /**
         * The parser must sit on the object's START_OBJECT token. Tokens are then read until
         * JsonValidator reports that the object has ended, and each known field is parsed in place
         * as it is met.
         */
        private CreditsTreatment parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                final JsonToken token = parser.nextToken();
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                // Only a field name starts a field, so any other token here is passed over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Steps onto the value so that fieldToken can be tested for JSON null before the
                // Price parser is called.
                parser.nextToken();
                final JsonToken fieldToken = parser.getCurrentToken();
                // A field that fails to parse is reported and skipped; parsing goes on with the next field.
                try {
                    switch (fieldName) {
                        case "priceWithCredits":
                        	// An explicit JSON null is stored as null, which later becomes absent
                        	// just like a missing key. If the key appears twice, the later value
                        	// overwrites the earlier one.
                        	builder.priceWithCredits = (fieldToken == JsonToken.VALUE_NULL)
                                    ? null 
                                    : mPriceParser.parse(parser);
                            break;
                        case "priceWithoutCredits":
                        	builder.priceWithoutCredits = (fieldToken == JsonToken.VALUE_NULL)
                                    ? null 
                                    : mPriceParser.parse(parser);
                            break;
                        case "totalCreditAmount":
                        	builder.totalCreditAmount = (fieldToken == JsonToken.VALUE_NULL)
                                    ? null 
                                    : mPriceParser.parse(parser);
                            break;
                        default:
                            // Unknown fields are passed over. skipChildren jumps to the end of a
                            // nested object or array and does nothing for a scalar, so for
                            // {"extra":[1,2]} the loop resumes just after the array's end token.
                            parser.skipChildren();
                    }
                } catch (JsonContractException e) {
                    // Only JsonContractException is caught, so an IOException or
                    // JsonParseException still aborts the whole parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                            .exception(e, "" + fieldName + " failed to parse when parsing CreditsTreatment so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // For {"priceWithCredits":null,"totalCreditAmount":{...}}, priceWithCredits and
            // priceWithoutCredits come out absent and totalCreditAmount comes out present.
            return new CreditsTreatment(builder);
        }

        @Override
        public CreditsTreatment parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is closed in finally, so it ends even when parsing throws.
            final Object traceToken = proxy.beginTrace("CreditsTreatment:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        private CreditsTreatment parseInternal(@Nonnull final JsonNode objectNode) throws IOException, JsonContractException {
            // A node that is not an object is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(objectNode, "CreditsTreatment");
            final Builder builder = new Builder();

            for (final Iterator<String> fieldIt = objectNode.fieldNames(); fieldIt.hasNext();) {
                final String fieldName = fieldIt.next();
                // An object node holds each key once, so this path never sees a repeated key.
                final JsonNode fieldNode = objectNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "priceWithCredits":
                        	builder.priceWithCredits = (fieldNode.isNull())
                                    ? null 
                                    : mPriceParser.parse(fieldNode);
                            break;
                        case "priceWithoutCredits":
                        	builder.priceWithoutCredits = (fieldNode.isNull())
                                    ? null 
                                    : mPriceParser.parse(fieldNode);
                            break;
                        case "totalCreditAmount":
                        	builder.totalCreditAmount = (fieldNode.isNull())
                                    ? null 
                                    : mPriceParser.parse(fieldNode);
                            break;
                        default:
                            // Unknown keys are ignored without touching their subtree, and the
                            // loop moves on to the next key.
                            continue;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                            .exception(e, "" + fieldName + " failed to parse when parsing CreditsTreatment so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new CreditsTreatment(builder);
        }

        @Override
        public CreditsTreatment parse(@Nonnull final JsonNode objectNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // A separate trace name sets tree parses apart from streaming parses.
            final Object traceToken = proxy.beginTrace("CreditsTreatment:ParseTree");
            try {
                return parseInternal(objectNode);
            } finally {
                proxy.endTrace(traceToken);
            }
        }
    }
}
