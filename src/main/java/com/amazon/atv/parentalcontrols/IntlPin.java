/*
 * Parses a JSON object holding a PIN string and its usage details into an immutable IntlPin whose
 * two fields are both Optional. The nested Parser reads either a Jackson tree node or a streaming
 * JsonParser. Either path fills a Builder that the private constructor turns into the value. A
 * field that breaks its contract is reported through the ServiceTypesProxy singleton and left
 * unset, so a partially valid object still yields an instance. Usage details are parsed by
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

/** A PIN value together with its usages. */
public class IntlPin {

    /**
     * Absent when value is missing, null or fails to parse; otherwise holds the string read by
     * SimpleParsers.StringParser.
     */
    public final Optional<String> value;
    /**
     * Absent when usages is missing, null or fails to parse.
     */
    public final Optional<IntlPinUsages> usages;

    /**
     * Optional.fromNullable turns each builder null into an absent Optional, so neither field is
     * ever null.
     */
    private IntlPin(final Builder builder) {
        value = Optional.fromNullable(builder.value);
        usages = Optional.fromNullable(builder.usages);
    }

    /**
     * Equality compares both Optionals by content, so two instances built from the same JSON are
     * equal.
     */
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof IntlPin)) {
            return false;
        }

        final IntlPin rhs = (IntlPin) other;

        return Objects.equal(value, rhs.value)
                && Objects.equal(usages, rhs.usages)
                ;
    }

    /**
     * Hashes the same two fields that equals compares, keeping equal instances on equal hash
     * codes.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{value, usages});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("value", value);
        toStringHelper.add("usages", usages);
        return toStringHelper.toString();
    }


    /**Builder for IntlPin. */
    public static class Builder {

        /**
         * Both builder fields start as null and are assigned directly by Parser; a key absent from
         * the JSON leaves its field null.
         */
        private String value;
        private IntlPinUsages usages;
    }

    /** Parser for IntlPin. */
    public static class Parser extends JacksonJsonParserBase<IntlPin> {

        private final IntlPinUsages.Parser mIntlPinUsagesParser;
        /**
         * A shared singleton string parser, reused for every value field.
         */
        private final SimpleParsers.StringParser mpinValueParser;

        /**Parser Constructor. */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mIntlPinUsagesParser = new IntlPinUsages.Parser(objectMapper);
            mpinValueParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Tree entry point; the trace started under IntlPin:ParseTree is always closed in the
         * finally block, even when parsing throws.
         */
        @Override
        public IntlPin parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object cookie = serviceTypesProxy.beginTrace("IntlPin:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(cookie);
            }
        }

        private IntlPin parseInternal(final JsonNode node)
                throws IOException, JsonContractException {
            // Rejects a non-object node before reading anything; because this check is outside the
            // per-field try, the caller sees the exception.
            JsonParsingUtils.throwIfNotObject(node, IntlPin.class.getSimpleName());

            final Builder builder = new Builder();

            // Each field name is looked up again with get to obtain its value node.
            for (final Iterator<String> iterator = node.fieldNames(); iterator.hasNext();) {
                final String fieldName = iterator.next();
                final JsonNode fieldNode = node.get(fieldName);

                // A JsonContractException from one field is caught and reported, and that field
                // stays null. Example: {"value": {}, "usages": null} can yield both Optionals
                // absent and a single report naming value.
                try {
                    switch (fieldName) {

                        case "value":
                            builder.value = fieldNode.isNull()
                                    ? null
                                    : mpinValueParser.parse(fieldNode)
                            ;
                            break;

                        case "usages":
                            builder.usages = fieldNode.isNull()
                                    ? null
                                    : mIntlPinUsagesParser.parse(fieldNode)
                            ;
                            break;

                        default:

                            // ignoring unknown fields
                            break;
                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            ex,
                            fieldName + " failed to parse when parsing IntlPin so we may drop this from the response (if field was required). Will try "
                                    + "to continue parsing."
                    );
                }
            }



            // Always returns an instance once the node is an object, even if every field failed.
            return new IntlPin(builder);
        }


        /**
         * Streaming entry point, traced under IntlPin:Parse with the same guaranteed end of the
         * trace.
         */
        @Override
        public IntlPin parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object cookie = serviceTypesProxy.beginTrace("IntlPin:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(cookie);
            }
        }

        private IntlPin parseInternal(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // The parser must already sit on this object's START_OBJECT token; anything else fails
            // before the loop starts.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Each pass advances one token; the loop ends when JsonValidator reports the token is
            // outside this object.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                final JsonToken currentToken = parser.getCurrentToken();
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves onto the field's value so that the null check and the nested parsers
                    // read the value, not the name.
                    parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();

                    try {
                        // A repeated key is processed again in stream order, so its last
                        // successfully parsed occurrence wins.
                        switch (fieldName) {

                            case "value":
                                if (valueToken == JsonToken.VALUE_NULL) {
                                    builder.value = null;
                                } else {
                                    builder.value = mpinValueParser.parse(parser);
                                }
                                break;

                            case "usages":
                                if (valueToken == JsonToken.VALUE_NULL) {
                                    builder.usages = null;
                                } else {
                                    // The next nextToken call must land on the following field
                                    // name, so the nested parser has to stop on the last token of
                                    // the usages value.
                                    builder.usages = mIntlPinUsagesParser.parse(parser);
                                }
                                break;

                            // skipChildren passes over a nested object or array under an unknown
                            // key; a scalar value needs no skipping, since the next nextToken
                            // moves past it.
                            default:

                                // ignoring unknown fields
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException ex) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                                ex,
                                fieldName + " failed to parse when parsing IntlPin so we may drop this from the response (if field was required). Will try "
                                        + "to continue parsing."
                        );
                    }
                }
            }


            return new IntlPin(builder);
        }
    }
}
