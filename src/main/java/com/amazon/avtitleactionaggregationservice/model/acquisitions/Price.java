/*
 * Holds an optional currency code and BigDecimal amount taken from a JSON object, with value
 * equality and hashing. Price.Parser reads the object either from a JsonNode tree or from a
 * streaming Jackson parser. In both cases it collects fields into a new Builder and ends by
 * calling the Price constructor, which turns each null into an absent Optional. Fields other than
 * currencyCode and value are ignored, and a field whose value fails with JsonContractException is
 * reported to the ServiceTypesProxy singleton and left unset.
 */
package com.amazon.avtitleactionaggregationservice.model.acquisitions;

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
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Iterator;

public class Price {

    
    /**
     * Absent if the field was missing, null or failed to parse; no check of the code's form
     * happens in this class.
     */
    public final Optional<String> currencyCode;

    
    /**
     * Held as a BigDecimal, so the parsed amount keeps its decimal digits and scale exactly.
     */
    public final Optional<BigDecimal> value;


    /**
     * Construct a Price object.
     *
     * @param builder The Builder instance
     */
    
    public Price(final Builder builder) {
        this.currencyCode = Optional.fromNullable(builder.currencyCode);
        // Missing, null and failed values all become absent here, so {} and {"value":null} produce
        // equal Prices.
        this.value = Optional.fromNullable(builder.value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof Price)) {
            return false;
        }
        final Price rhs = (Price) object;
        boolean result = true;
        result = result && Objects.equal(this.currencyCode, rhs.currencyCode);
        // BigDecimal.equals also compares scale, so a value of 1.0 and a value of 1.00 make two
        // Prices unequal even though the amounts match.
        result = result && Objects.equal(this.value, rhs.value);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Uses the same two fields as equals, and BigDecimal hashing is scale-sensitive too, which
        // keeps it consistent with equals.
        return Arrays.hashCode(new Object[]{this.currencyCode, this.value});
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("currencyCode", this.currencyCode);
        helper.add("value", this.value);
        return helper.toString();
    }

    /** Mutable holder for the values of a Price under construction. */
    public static class Builder {
        public String currencyCode;

        public BigDecimal value;
    }

    public static class Parser extends JacksonJsonParserBase<Price> {

        /**
         * One BigDecimal parser instance serves the value field on both the tree and streaming
         * paths.
         */
        private final SimpleParsers.BigDecimalParser mValueParser = SimpleParsers.BigDecimalParser.INSTANCE;
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * Constructor for Price.Parser
         *
         * @param mapper The ObjectMapper to use
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper);
        }

        private Price parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // The object check runs before any field lookup, so a non-object node is handled here
            // before a Builder is made.
            JsonParsingUtils.throwIfNotObject(node, "Price");

            final Builder builder = new Builder();
            final Iterator<String> fieldNameIter = node.fieldNames();
            while (fieldNameIter.hasNext()) {
                final String fieldName = fieldNameIter.next();
                final JsonNode fieldNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "currencyCode":
                            builder.currencyCode = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "value":
                            // A null node short-circuits to null before the BigDecimal parser is
                            // called.
                            builder.value = fieldNode.isNull() ? null : mValueParser.parse(fieldNode);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException exception) {
                    // Catching per field means a bad value such as a non-numeric amount, if its
                    // parser throws JsonContractException, loses only that field while
                    // currencyCode is still read.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(exception, fieldName + " failed to parse when parsing Price so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new Price(builder);
        }


        @Override
        public Price parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The streaming and tree entry points open differently named traces, and each closes
            // its scope in finally even when parsing throws.
            final Object traceScope = proxy.beginTrace("Price:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(traceScope);
            }
        }


        @Override
        public Price parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceScope = proxy.beginTrace("Price:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(traceScope);
            }
        }

        private Price parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // Entry requires the parser to sit on START_OBJECT; the first nextToken in the loop
            // then moves to the first field name or the closing brace.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                final JsonToken nextToken = parser.getCurrentToken();
                if (nextToken == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Advances from the name to its value, so the null test and the parsers act on
                    // the value token.
                    parser.nextToken();
                    final JsonToken fieldToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "currencyCode":
                                builder.currencyCode = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            case "value":
                                builder.value = fieldToken == JsonToken.VALUE_NULL ? null : mValueParser.parse(parser);
                                break;
                            default:
                                // Unknown fields are skipped as whole subtrees so the loop's next
                                // nextToken lands on the following field name and not inside a
                                // nested value.
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException exception) {
                        // The exception and the field name go to the proxy and the loop carries on
                        // with the next token; an IOException is not caught and stops parsing.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(exception, fieldName + " failed to parse when parsing Price so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            return new Price(builder);
        }

    }
}
