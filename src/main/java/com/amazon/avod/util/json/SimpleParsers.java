package com.amazon.avod.util.json;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * Parsers for simple types like numbers and simple Strings that require no special Jackson types.
 */
public class SimpleParsers {

    /**
     * Parses the given {@code parser}'s current value as a boolean.
     *
     * @param parser positioned at the value to parse
     * @return the parsed value, as a boolean primitive
     * @throws NullPointerException if {@code parser} is {@code null}
     */
    public static final boolean parsePrimitiveBoolean(final JsonParser parser) throws IOException {
        Preconditions.checkNotNull(parser, "parser");
        // There is no token check here. Jackson throws JsonParseException if the current token
        // isn't true or false.
        return parser.getBooleanValue();
    }

    /**
     * Parses the given {@code parser}'s current value as a double.
     *
     * @param parser positioned at the value to parse
     * @return the parsed value, as a double primitive
     * @throws NullPointerException if {@code parser} is {@code null}
     */
    public static final double parsePrimitiveDouble(final JsonParser parser) throws IOException {
        Preconditions.checkNotNull(parser, "parser");
        // Integer tokens are converted to double. Non-numeric tokens make Jackson throw.
        return parser.getDoubleValue();
    }

    /**
     * Parses the given {@code parser}'s current value as an int.
     *
     * @param parser positioned at the value to parse
     * @return the parsed value, as an int primitive
     * @throws NullPointerException if {@code parser} is {@code null}
     */
    public static final int parsePrimitiveInt(final JsonParser parser) throws IOException {
        Preconditions.checkNotNull(parser, "parser");
        // Jackson throws if the number is out of int range or the token isn't numeric.
        return parser.getIntValue();
    }

    /**
     * Parses the given {@code parser}'s current value as a long.
     *
     * @param parser positioned at the value to parse
     * @return the parsed value, as a long primitive
     * @throws NullPointerException if {@code parser} is {@code null}
     */
    public static final long parsePrimitiveLong(final JsonParser parser) throws IOException {
        Preconditions.checkNotNull(parser, "parser");
        return parser.getLongValue();
    }

    /**
     * Parse a {@link JsonNode}'s boolean value.
     *
     * @param jsonNode a node from jackson-databind to parse
     * @return the parsed value as a primitive boolean
     * @throws NullPointerException if {@code jsonNode} is null
     */
    public static final boolean parsePrimitiveBoolean(final JsonNode jsonNode) {
        Preconditions.checkNotNull(jsonNode, "jsonNode");
        // Jackson returns false for non-boolean nodes instead of failing.
        return jsonNode.booleanValue();
    }

    /**
     * Parse a {@link JsonNode}'s int value.
     *
     * @param jsonNode a node from jackson-databind to parse
     * @return the parsed value as a primitive int
     * @throws NullPointerException if {@code jsonNode} is null
     */
    public static final int parsePrimitiveInt(final JsonNode jsonNode) {
        Preconditions.checkNotNull(jsonNode, "jsonNode");
        // Jackson returns 0 for non-numeric nodes, so a missing or text value reads as 0.
        return jsonNode.intValue();
    }

    /**
     * Parse a {@link JsonNode}'s long value.
     *
     * @param jsonNode a node from jackson-databind to parse
     * @return the parsed value as a primitive long
     * @throws NullPointerException if {@code jsonNode} is null
     */
    public static final long parsePrimitiveLong(final JsonNode jsonNode) {
        Preconditions.checkNotNull(jsonNode, "jsonNode");
        // Jackson returns 0 for non-numeric nodes.
        return jsonNode.longValue();
    }

    /**
     * Default parser for all Boolean types.
     *
     * @throws JsonContractException if the current token isn't a boolean
     */
    public static class BooleanParser implements JacksonJsonParser<Boolean> {

        public static final BooleanParser INSTANCE = new BooleanParser();

        @Override
        public Boolean parse(final JsonNode jsonNode)
            throws IOException, JsonParseException, JsonContractException {
            Preconditions.checkNotNull(jsonNode, "jsonNode");
            // The tree path accepts only boolean nodes. Text such as "true" is rejected.
            if (!jsonNode.isBoolean()) {
                throw new JsonContractException("expected boolean");
            }
            return jsonNode.booleanValue();
        }

        @Override
        public Boolean parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Preconditions.checkNotNull(parser, "parser");
            final JsonToken token = parser.getCurrentToken();

            if (token != JsonToken.VALUE_FALSE && token != JsonToken.VALUE_TRUE) {
                throw new JsonContractException("expected boolean");
            }
            return parser.getBooleanValue();
        }
    }

    /**
     * Default parser for all BigDecimal types.
     *
     * @throws NullPointerException if {@code parser} is {@code null}
     * @throws JsonContractException if the current token isn't a number (int or float)
     */
    public static class BigDecimalParser implements JacksonJsonParser<BigDecimal> {

        public static final BigDecimalParser INSTANCE = new BigDecimalParser();

        @Override
        public BigDecimal parse(final JsonNode jsonNode)
            throws IOException, JsonParseException, JsonContractException {
            Preconditions.checkNotNull(jsonNode, "jsonNode");
            if (!jsonNode.isNumber()) {
                throw new JsonContractException("expected big decimal");
            }
            // Integer nodes are accepted too. For example, 5 becomes BigDecimal 5.
            return jsonNode.decimalValue();
        }

        @Override
        public BigDecimal parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Preconditions.checkNotNull(parser, "parser");
            final JsonToken token = parser.getCurrentToken();

            // Both integer and fractional tokens are accepted.
            if (token != JsonToken.VALUE_NUMBER_FLOAT && token != JsonToken.VALUE_NUMBER_INT) {
                throw new JsonContractException("expected big decimal");
            }
            return parser.getDecimalValue();
        }
    }

    /**
     * Parser for UNIX epoch date values (fractional seconds).
     *
     * @throws NullPointerException if {@code parser} is {@code null}
     * @throws JsonContractException if the current token isn't an int or double
     */
    public static class DateParser implements JacksonJsonParser<Date> {

        public static final DateParser INSTANCE = new DateParser();

        @Override
        public Date parse(final JsonNode jsonNode)
            throws IOException, JsonParseException, JsonContractException {
            Preconditions.checkNotNull(jsonNode, "jsonNode");
            if (!jsonNode.isNumber()) {
                throw new JsonContractException("expected date");
            }
            // Seconds are converted to milliseconds, and the cast truncates toward zero. For
            // example, 1.5 becomes 1500 ms and 1.0005 becomes 1000 ms.
            return new Date((long) (jsonNode.doubleValue() * 1000.0));
        }

        @Override
        public Date parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Preconditions.checkNotNull(parser, "parser");

            final JsonToken token = parser.getCurrentToken();

            if (token != JsonToken.VALUE_NUMBER_INT && token != JsonToken.VALUE_NUMBER_FLOAT) {
                throw new JsonContractException("expected date");
            }
            // The same seconds-to-milliseconds conversion as the tree path, e.g. 2 becomes 2000
            // ms.
            return new Date((long) (parser.getValueAsDouble() * 1000.0));
        }
    }

    /**
     * Default parser for Doubles.
     *
     * @throws NullPointerException if {@code parser} is null
     * @throws JsonContractException if the current token isn't a float
     */
    public static class DoubleParser implements JacksonJsonParser<Double> {

        public static final DoubleParser INSTANCE = new DoubleParser();

        @Override
        public Double parse(final JsonNode jsonNode)
            throws IOException, JsonParseException, JsonContractException {
            Preconditions.checkNotNull(jsonNode, "jsonNode");
            // isDouble is true only for nodes held as doubles, so an integer such as 3 is rejected
            // and 3.0 is accepted.
            if (!jsonNode.isDouble()) {
                throw new JsonContractException("expected double");
            }
            return jsonNode.doubleValue();
        }

        @Override
        public Double parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Preconditions.checkNotNull(parser, "parser");

            // Only fractional tokens are accepted. An integer literal such as 3 is rejected.
            if (parser.getCurrentToken() != JsonToken.VALUE_NUMBER_FLOAT) {
                throw new JsonContractException("expected double", parser.getCurrentLocation());
            }
            return parser.getDoubleValue();

        }
    }

    /**
     * Default parser for Long types.
     *
     * @throws NullPointerException if {@code parser} is null
     * @throws JsonContractException if the current token isn't an int
     */
    public static class LongParser implements JacksonJsonParser<Long> {

        public static final LongParser INSTANCE = new LongParser();

        @Override
        public Long parse(final JsonNode jsonNode)
            throws IOException, JsonParseException, JsonContractException {
            Preconditions.checkNotNull(jsonNode, "jsonNode");
            // Any integral node is accepted, including ones above int range. Fractional numbers
            // are rejected.
            if (!jsonNode.isIntegralNumber()) {
                throw new JsonContractException("expected long");
            }
            return jsonNode.longValue();
        }

        @Override
        public Long parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Preconditions.checkNotNull(parser, "parser");

            if (parser.getCurrentToken() != JsonToken.VALUE_NUMBER_INT) {
                throw new JsonContractException("expected long", parser.getCurrentLocation());
            }
            // Jackson throws if the integer exceeds long range.
            return parser.getLongValue();
        }
    }

    /**
     * Default parser for Integer types.
     *
     * @throws NullPointerException if {@code parser} is null
     * @throws JsonContractException if the current token isn't an int
     */
    public static class IntegerParser implements JacksonJsonParser<Integer> {

        public static final IntegerParser INSTANCE = new IntegerParser();

        @Override
        public Integer parse(final JsonNode jsonNode)
            throws IOException, JsonParseException, JsonContractException {
            Preconditions.checkNotNull(jsonNode, "jsonNode");
            // isInt is false for integers held as long, so values outside int range are rejected
            // here.
            if (!jsonNode.isInt()) {
                throw new JsonContractException("expected int");
            }
            return jsonNode.intValue();
        }

        @Override
        public Integer parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Preconditions.checkNotNull(parser, "parser");

            if (parser.getCurrentToken() != JsonToken.VALUE_NUMBER_INT) {
                throw new JsonContractException("expected int", parser.getCurrentLocation());
            }
            // Jackson throws if the integer exceeds int range.
            return parser.getIntValue();
        }
    }

    /**
     * Default parser for String types.
     *
     * @throws NullPointerException if {@code parser} is null
     * @throws JsonContractException if the current token isn't a string or field name
     */
    public static class StringParser implements JacksonJsonParser<String> {

        public static final StringParser INSTANCE = new StringParser();

        @Override
        public String parse(final JsonNode jsonNode)
            throws IOException, JsonParseException, JsonContractException {
            Preconditions.checkNotNull(jsonNode, "jsonNode");
            if (!jsonNode.isTextual()) {
                throw new JsonContractException("expected string");
            }
            return jsonNode.textValue();
        }

        @Override
        public String parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Preconditions.checkNotNull(parser, "parser");

            final JsonToken token = parser.getCurrentToken();

            if (token != JsonToken.VALUE_STRING) {
              // FIELD_NAME is accepted so this parser can read map keys, and getText then returns
              // the name.
              if (token != JsonToken.FIELD_NAME) {
                throw new JsonContractException("Expected string", parser.getCurrentLocation());
              }
            }
            return parser.getText();
        }
    }

    /**
     * Default parser for ByteBuffer types.
     *
     * @throws NullPointerException if {@code parser} is null
     * @throws JsonContractException if the current token isn't a blob
     */
    public static class BlobParser implements JacksonJsonParser<ByteBuffer> {

        public static final BlobParser INSTANCE = new BlobParser();

        @Override
        public ByteBuffer parse(final JsonNode jsonNode)
            throws IOException, JsonParseException, JsonContractException {
            Preconditions.checkNotNull(jsonNode, "jsonNode");
            if (!jsonNode.isTextual()) {
                // Only text nodes are accepted, so JSON null fails here.
                throw new JsonContractException("expected blob");
            }
            // The text is decoded as Base64, and malformed text makes Jackson throw.
            return ByteBuffer.wrap(jsonNode.binaryValue());
        }

        @Override
        public ByteBuffer parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Preconditions.checkNotNull(parser, "parser");

            if (parser.getCurrentToken() != JsonToken.VALUE_STRING) {
                throw new JsonContractException("expected blob");
            }
            // Jackson decodes the string token as Base64.
            return ByteBuffer.wrap(parser.getBinaryValue());
        }
    }
}
