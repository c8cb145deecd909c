/*
 * Holds an optional discounted price and an optional list of promotion reason strings, and builds
 * them from JSON. The nested Parser accepts either a streaming JsonParser or a JsonNode tree and
 * fills a mutable Builder. For that it uses a Price parser and a ListParser of plain strings, then
 * passes the Builder to the private constructor, which wraps both values in Optional. Each public
 * parse method runs inside a trace that a finally block always closes. equals, hashCode and
 * toString all cover the same two fields.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.acquisition;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.avtitleactionaggregationservice.model.detailpage.Price;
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
import javax.annotation.concurrent.Immutable;

@Immutable
public class DiscountTreatment {
    public final Optional<Price> priceAfterDiscount;
    /**
     * Absent when the key is missing, set to JSON null, or fails to parse. An empty JSON array
     * gives a present but empty list instead.
     */
    public final Optional<ImmutableList<String>> promotionReasons;

    /**
     * The parsers set these fields directly, and any field left null becomes absent in the built
     * object.
     */
    public static class Builder {
        public Price priceAfterDiscount;
        public ImmutableList<String> promotionReasons;
    }

    /**
     * Only code inside this class can call the private constructor, and fromNullable maps each
     * null Builder field to Optional.absent().
     */
    private DiscountTreatment(@Nonnull final Builder builder) {
        priceAfterDiscount = Optional.fromNullable(builder.priceAfterDiscount);
        promotionReasons = Optional.fromNullable(builder.promotionReasons);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof DiscountTreatment)) {
            return false;
        }
        final DiscountTreatment rhs = (DiscountTreatment) obj;
        // Present values are compared through Price.equals and list equality, so two lists are
        // equal only when they hold the same strings in the same order.
        return (Objects.equal(priceAfterDiscount, rhs.priceAfterDiscount)
                && Objects.equal(promotionReasons, rhs.promotionReasons));
    }

    @Override
    public int hashCode() {
        // Covers the same two fields that equals compares, so equal objects always hash alike.
        return Arrays.hashCode(new Object[]{priceAfterDiscount, promotionReasons});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("priceAfterDiscount", priceAfterDiscount);
        helper.add("promotionReasons", promotionReasons);
        return helper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<DiscountTreatment> {
        private final Price.Parser mPriceParser;
        /**
         * Parses a JSON array of strings into an ImmutableList. Like the Price parser, it is
         * shared by both parse paths.
         */
        private final ListParser<String> mPromotionReasonListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mPriceParser = new Price.Parser(objectMapper);
        }

        /**
         * Requires the parser to be positioned on START_OBJECT, then reads tokens until
         * JsonValidator says the object has ended.
         */
        private DiscountTreatment parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                final JsonToken token = parser.nextToken();
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Moves onto the value so that a JSON null can be caught before either sub-parser
                // runs.
                parser.nextToken();
                final JsonToken fieldToken = parser.getCurrentToken();
                // A field that fails to parse is reported and skipped; parsing goes on with the next field.
                try {
                    switch (fieldName) {
                        case "priceAfterDiscount":
                        	builder.priceAfterDiscount = (fieldToken == JsonToken.VALUE_NULL)
                                    ? null 
                                    : mPriceParser.parse(parser);
                            break;
                        case "promotionReasons":
                        	// A null promotionReasons is stored as null and ends up absent. If the
                        	// key repeats, the last value read is the one kept.
                        	builder.promotionReasons = (fieldToken == JsonToken.VALUE_NULL)
                                    ? null 
                                    : mPromotionReasonListParser.parse(parser);
                            break;
                        default:
                            // Passes over an unknown field's whole value. A nested object or array
                            // is skipped up to its closing token, and a scalar needs no skipping.
                            parser.skipChildren();
                    }
                } catch (JsonContractException e) {
                    // A JsonContractException is reported and the loop goes on. Other exceptions
                    // propagate and end the parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                            .exception(e, "" + fieldName + " failed to parse when parsing DiscountTreatment so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // For {"priceAfterDiscount":{...},"promotionReasons":[]}, both fields come out
            // present, and the reason list is empty.
            return new DiscountTreatment(builder);
        }

        @Override
        public DiscountTreatment parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Closing the trace in finally means it ends even when the parse throws.
            final Object traceToken = proxy.beginTrace("DiscountTreatment:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        private DiscountTreatment parseInternal(@Nonnull final JsonNode objectNode) throws IOException, JsonContractException {
            // The node must be an object before any field lookup is attempted.
            JsonParsingUtils.throwIfNotObject(objectNode, "DiscountTreatment");
            final Builder builder = new Builder();

            for (final Iterator<String> fieldIt = objectNode.fieldNames(); fieldIt.hasNext();) {
                final String fieldName = fieldIt.next();
                // Each key is listed once, and get returns its value node, which may be a JSON
                // null node.
                final JsonNode fieldNode = objectNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "priceAfterDiscount":
                        	builder.priceAfterDiscount = (fieldNode.isNull())
                                    ? null 
                                    : mPriceParser.parse(fieldNode);
                            break;
                        case "promotionReasons":
                        	builder.promotionReasons = (fieldNode.isNull())
                                    ? null 
                                    : mPromotionReasonListParser.parse(fieldNode);
                            break;
                        default:
                            // Unknown keys go straight to the next iteration, skipping the try
                            // block entirely.
                            continue;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                            .exception(e, "" + fieldName + " failed to parse when parsing DiscountTreatment so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new DiscountTreatment(builder);
        }

        @Override
        public DiscountTreatment parse(@Nonnull final JsonNode objectNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Trace name differs from the streaming path, so tree and streaming parses can be told
            // apart.
            final Object traceToken = proxy.beginTrace("DiscountTreatment:ParseTree");
            try {
                return parseInternal(objectNode);
            } finally {
                proxy.endTrace(traceToken);
            }
        }
    }
}
