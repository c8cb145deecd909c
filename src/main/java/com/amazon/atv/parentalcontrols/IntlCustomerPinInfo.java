/*
 * Turns a customer PIN info JSON object into an immutable value holding whether a PIN is set up,
 * whether usages are defined, optional usage details and an optional PIN length. The nested Parser
 * accepts either a Jackson tree node or a streaming JsonParser. Both paths fill a mutable Builder
 * field by field and hand it to the private constructor, which wraps the nullable values in
 * Optional. A field that fails its contract is reported through the ServiceTypesProxy singleton
 * and skipped, so the rest of the object still parses. Usage details are delegated to
 * IntlPinUsages.Parser.
 */
package com.amazon.atv.parentalcontrols;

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
import java.util.Arrays;
import java.util.Iterator;

/** Representation of customer pin info response. */
public class IntlCustomerPinInfo {

    /**
     * Stays false when the JSON omits pinSetup, sends it as null, or sends a value that fails to
     * parse, because the Builder field defaults to false and failures are only reported.
     */
    public final boolean pinSetup;
    /**
     * Absent when the JSON omits usages or sets it to null; otherwise holds the result of
     * IntlPinUsages.Parser.
     */
    public final Optional<IntlPinUsages> usages;
    /**
     * Absent for a missing or null length; otherwise holds the parsed integer, e.g. {"length": 4}
     * gives Optional.of(4).
     */
    public final Optional<Integer> length;
    /**
     * Like pinSetup, this is false whenever the key is missing, null or unparseable.
     */
    public final boolean usagesDefined;

    /**
     * Copies the builder's values once; the nullable object fields become Optional, so callers
     * never see null here.
     */
    private IntlCustomerPinInfo(Builder builder) {
        pinSetup = builder.pinSetup;
        usages = Optional.fromNullable(builder.usages);
        length = Optional.fromNullable(builder.length);
        usagesDefined = builder.usagesDefined;
    }

    /**
     * Two instances are equal when all four fields match; the booleans are boxed for Objects.equal
     * and the Optionals compare by their contents.
     */
    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof IntlCustomerPinInfo)) {
            return false;
        }

        IntlCustomerPinInfo rhs = (IntlCustomerPinInfo) other;

        return Objects.equal(pinSetup, rhs.pinSetup)
                && Objects.equal(usages, rhs.usages)
                && Objects.equal(length, rhs.length)
                && Objects.equal(usagesDefined, rhs.usagesDefined);
    }

    /**
     * Hashes the same four values that equals compares, so equal instances get equal hash codes.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{pinSetup, usages, length,usagesDefined});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("pinSetup", pinSetup);
        helper.add("usages", usages);
        helper.add("length", length);
        helper.add("usagesDefined", usagesDefined);
        return helper.toString();
    }


    /**Builder for IntlCustomerPinInfo. */
    public static class Builder {
        /**
         * These fields are written directly by Parser, since a nested class may reach private
         * fields and there are no setters; any key the JSON never mentions keeps the Java default
         * of false or null.
         */
        private boolean pinSetup;
        private IntlPinUsages usages;
        private Integer length;
        private boolean usagesDefined;

    }

    /** Parser for IntlCustomerPinInfo. */
    public static class Parser extends JacksonJsonParserBase<IntlCustomerPinInfo> {

        /**
         * One nested parser instance serves every usages value in both parsing paths.
         */
        private final IntlPinUsages.Parser mIntlPinUsagesParser;
        private final SimpleParsers.IntegerParser mnullableIntegerParser;


        /**Parser Constructor. */
        public Parser(final ObjectMapper objectMapper) {
            // The same ObjectMapper goes to the base class and to the nested usages parser.
            super(objectMapper);
            mIntlPinUsagesParser = new IntlPinUsages.Parser(objectMapper);
            mnullableIntegerParser = SimpleParsers.IntegerParser.INSTANCE;
        }

        /**
         * Tree entry point: runs the work inside a trace span labelled ParseTree, and the finally
         * block ends the span even when parsing throws.
         */
        @Override
        public IntlCustomerPinInfo parse(final JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object cookie = serviceTypesProxy.beginTrace("IntlCustomerPinInfo:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(cookie);
            }
        }

        private IntlCustomerPinInfo parseInternal(final JsonNode node)
                throws IOException, JsonContractException {
            // A non-object node fails here before any field is read; this check sits outside the
            // per-field try, so its exception reaches the caller.
            JsonParsingUtils.throwIfNotObject(node, IntlCustomerPinInfo.class.getSimpleName());

            final Builder builder = new Builder();

            // Walks the node's field names and looks each one up again with get to fetch its value
            // node.
            for (final Iterator<String> iterator = node.fieldNames(); iterator.hasNext();) {
                final String fieldName = iterator.next();
                final JsonNode fieldNode = node.get(fieldName);

                // Only JsonContractException is caught per field, so one bad field is reported and
                // skipped, while an IOException still aborts the whole parse.
                try {
                    switch (fieldName) {

                        case "pinSetup":
                            // A null primitive is turned into a contract failure that the catch
                            // below reports, so pinSetup keeps its default. Example: {"pinSetup":
                            // null, "usagesDefined": true} yields pinSetup false, usagesDefined
                            // true and one report naming pinSetup.
                            if (fieldNode.isNull()) {
                                throw new com.amazon.avod.util.json.JsonContractException("primitive field pinSetup can't be null");
                            }
                            builder.pinSetup = SimpleParsers.parsePrimitiveBoolean(fieldNode);
                            break;

                        case "usages":
                            // JSON null maps to null here and to an absent Optional in the
                            // constructor.
                            builder.usages = fieldNode.isNull()
                                    ? null
                                    : mIntlPinUsagesParser.parse(fieldNode)
                            ;
                            break;

                        case "length":
                            builder.length = fieldNode.isNull()
                                    ? null
                                    : mnullableIntegerParser.parse(fieldNode)
                            ;
                            break;
                        case "usagesDefined":
                            if (fieldNode.isNull()) {
                                throw new com.amazon.avod.util.json.JsonContractException("primitive field usagesDefined can't be null");
                            }
                            builder.usagesDefined = SimpleParsers.parsePrimitiveBoolean(fieldNode);
                            break;
                        // Tree mode needs no skipping for unknown keys, because the node already
                        // holds the whole value.
                        default:

                            // ignoring unknown fields
                            break;
                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            ex,
                            fieldName + " failed to parse when parsing IntlCustomerPinInfo so we may drop this from the response (if field was required). Will try "
                                    + "to continue parsing."
                    );
                }
            }


            JsonParsingUtils.checkNotNull(builder.pinSetup, this, "pinSetup");


            // The result is built even if some fields failed; those fields keep their defaults.
            return new IntlCustomerPinInfo(builder);
        }


        /**
         * Streaming entry point, traced under the Parse label with the same finally-based cleanup
         * as the tree path.
         */
        @Override
        public IntlCustomerPinInfo parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object cookie = serviceTypesProxy.beginTrace("IntlCustomerPinInfo:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(cookie);
            }
        }

        private IntlCustomerPinInfo parseInternal(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // The caller must have positioned the parser on this object's START_OBJECT token; any
            // other token fails here.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Advances one token per pass and stops once JsonValidator says the token is no longer
            // inside this object.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                final JsonToken currentToken = parser.getCurrentToken();
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Steps from the field name onto its value, so the null checks and nested
                    // parsers below start at the value token.
                    parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();

                    try {
                        // Duplicate keys are handled in stream order, so the last occurrence that
                        // parses overwrites earlier ones.
                        switch (fieldName) {

                            case "pinSetup":
                                if (valueToken == JsonToken.VALUE_NULL) {
                                    throw new com.amazon.avod.util.json.JsonContractException("primitive field pinSetup can't be null");
                                }
                                builder.pinSetup = SimpleParsers.parsePrimitiveBoolean(parser);
                                break;

                            case "usages":
                                if (valueToken == JsonToken.VALUE_NULL) {
                                    builder.usages = null;
                                } else {
                                    // The loop relies on the nested parser ending on the last
                                    // token of the usages value, so that the next nextToken
                                    // reaches the following field name.
                                    builder.usages = mIntlPinUsagesParser.parse(parser);
                                }
                                break;

                            case "length":
                                if (valueToken == JsonToken.VALUE_NULL) {
                                    builder.length = null;
                                } else {
                                    builder.length = mnullableIntegerParser.parse(parser);
                                }
                                break;
                            case "usagesDefined":
                                if (valueToken == JsonToken.VALUE_NULL) {
                                    throw new com.amazon.avod.util.json.JsonContractException("primitive field usagesDefined can't be null");
                                }
                                builder.usagesDefined = SimpleParsers.parsePrimitiveBoolean(parser);
                                break;
                            // Unknown keys are passed over with skipChildren, which jumps past a
                            // nested object or array value and leaves a scalar alone, so the loop
                            // resumes at the next field name.
                            default:

                                // ignoring unknown fields
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException ex) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                                ex,
                                fieldName + " failed to parse when parsing IntlCustomerPinInfo so we may drop this from the response (if field was required). Will try "
                                        + "to continue parsing."
                        );
                    }
                }
            }
            JsonParsingUtils.checkNotNull(builder.pinSetup, this, "pinSetup");


            return new IntlCustomerPinInfo(builder);
        }
    }
}
