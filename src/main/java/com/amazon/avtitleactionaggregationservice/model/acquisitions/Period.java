/*
 * Holds an optional unit string and integer duration read from a JSON object, compared by value.
 * The nested Parser accepts either a streaming Jackson parser or a JsonNode tree. Both paths fill
 * a fresh Builder field by field and pass it to the Period constructor, which wraps each value in
 * a Guava Optional. Unknown fields are ignored and JSON nulls end up as absent values. A
 * JsonContractException on one field is passed to the ServiceTypesProxy singleton while the
 * remaining fields are still read.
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
import java.util.Arrays;
import java.util.Iterator;

public class Period {

    /**
     * Absent when the JSON had no unit field, held null there, or its value failed to parse;
     * otherwise the parsed string.
     */
    public final Optional<String> unit;

    public final Optional<Integer> duration;


    /**
     * Construct a Period object.
     *
     * @param builder The Builder instance
     */
    
    public Period(final Builder builder) {
        // Optional.fromNullable turns a null builder value into absent, so {} and {"unit":null}
        // both give an absent unit. The builder is only read here, so changing it afterwards does
        // not alter this Period.
        this.unit = Optional.fromNullable(builder.unit);
        this.duration = Optional.fromNullable(builder.duration);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof Period)) {
            return false;
        }
        final Period rhs = (Period) object;
        boolean result = true;
        // Guava Optional equality compares the contained values, so two absent units match, and
        // two separate parses of "duration":3 give equal durations.
        result = result && Objects.equal(this.unit, rhs.unit);
        result = result && Objects.equal(this.duration, rhs.duration);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Hashes exactly the two fields that equals compares, so equal Periods get equal hash
        // codes.
        return Arrays.hashCode(new Object[]{this.unit, this.duration});
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("unit", this.unit);
        helper.add("duration", this.duration);
        return helper.toString();
    }

    /** Mutable holder for the values of a Period under construction. */
    public static class Builder {
        public String unit;

        public Integer duration;
    }

    /**
     * Holds only shared parser instances and no per-call state, because each parse call builds its
     * own Builder.
     */
    public static class Parser extends JacksonJsonParserBase<Period> {

        private final SimpleParsers.IntegerParser mIntegerParser = SimpleParsers.IntegerParser.INSTANCE;
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * Constructor for Period.Parser
         *
         * @param mapper The ObjectMapper to use
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper);
        }

        private Period parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Checks that the node is a JSON object before its field names are walked, since an
            // array or scalar node has no named fields to read.
            JsonParsingUtils.throwIfNotObject(node, "Period");

            final Builder builder = new Builder();
            final Iterator<String> fieldNameIter = node.fieldNames();
            while (fieldNameIter.hasNext()) {
                final String fieldName = fieldNameIter.next();
                final JsonNode fieldNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "unit":
                            // A JSON null is stored as null without calling the string parser, and
                            // the constructor later makes it absent.
                            builder.unit = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "duration":
                            builder.duration = fieldNode.isNull() ? null : mIntegerParser.parse(fieldNode);
                            break;
                        // Other names are ignored, and nothing needs skipping because the tree is
                        // already built.
                        default:
                            break;
                    }
                } catch (final JsonContractException exception) {
                    // Only the failing field is lost: its builder slot keeps whatever it held
                    // (null if not yet set), the exception and field name go to the proxy, and the
                    // loop moves to the next name. An IOException is not caught here and ends the
                    // whole parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(exception, fieldName + " failed to parse when parsing Period so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new Period(builder);
        }


        @Override
        public Period parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceScope = proxy.beginTrace("Period:Parse");
            // The trace scope opened above is closed in finally, so it ends even when
            // parseInternal throws.
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(traceScope);
            }
        }


        @Override
        public Period parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceScope = proxy.beginTrace("Period:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(traceScope);
            }
        }

        private Period parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // The caller must leave the parser on the object's START_OBJECT token, because the
            // loop advances from there rather than reading it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Each pass advances one token and continues while that token is still inside this
            // object, so the closing brace ends the loop.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                final JsonToken nextToken = parser.getCurrentToken();
                if (nextToken == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    parser.nextToken();
                    final JsonToken fieldToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "unit":
                                builder.unit = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            case "duration":
                                builder.duration = fieldToken == JsonToken.VALUE_NULL ? null : mIntegerParser.parse(parser);
                                break;
                            default:
                                // skipChildren jumps over a whole nested object or array and does
                                // nothing on a scalar, so the next nextToken reaches the following
                                // field name. For {"x":{"a":1},"duration":3} the x object is
                                // skipped and duration is still read as 3.
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException exception) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(exception, fieldName + " failed to parse when parsing Period so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            return new Period(builder);
        }

    }
}
