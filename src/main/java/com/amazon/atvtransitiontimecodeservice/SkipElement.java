/*
 * Holds one skip element: three optional long values, a start timecode, an end timecode and a
 * button showtime, plus an optional element type. The nested Parser reads these from either a JSON
 * tree node or a streaming token parser. In both cases it fills a Builder by field name, logs and
 * moves past any field that fails to parse, and then builds the immutable element. No field is
 * required and no check runs after the loop, so a missing, null or unparseable value simply ends
 * up absent. Equality, hashing and toString all use the same four fields.
 */
package com.amazon.atvtransitiontimecodeservice;

import com.amazon.atvtransitiontimecodeservice.types.ElementType;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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

/**
 * Immutable value whose four fields are all Optional, absent whenever the JSON did not supply a
 * usable value.
 */
public class SkipElement {

    public final Optional<Long> startTimecodeMs;

    public final Optional<Long> endTimecodeMs;

    public final Optional<Long> buttonShowtimeMs;

    public final Optional<ElementType> elementType;

    /**
     * Wraps each Builder field with Optional.fromNullable; for example, a Builder with only
     * endTimecodeMs set to 9000 gives an element whose endTimecodeMs holds 9000 and whose other
     * three fields are absent.
     */
    public SkipElement(final Builder builder) {
        this.startTimecodeMs = Optional.fromNullable(builder.startTimecodeMs);
        this.endTimecodeMs = Optional.fromNullable(builder.endTimecodeMs);
        this.buttonShowtimeMs = Optional.fromNullable(builder.buttonShowtimeMs);
        this.elementType = Optional.fromNullable(builder.elementType);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof SkipElement)) {
            return false;
        }

        final SkipElement other = (SkipElement)obj;
        // Absent equals absent, so two elements parsed from {} are equal; hashCode below covers
        // the same four fields.
        return Objects.equal(startTimecodeMs, other.startTimecodeMs)
                && Objects.equal(endTimecodeMs, other.endTimecodeMs)
                && Objects.equal(buttonShowtimeMs, other.buttonShowtimeMs)
                && Objects.equal(elementType, other.elementType);    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {startTimecodeMs, endTimecodeMs, buttonShowtimeMs, elementType});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("startTimecodeMs", startTimecodeMs);
        stringHelper.add("endTimecodeMs", endTimecodeMs);
        stringHelper.add("buttonShowtimeMs", buttonShowtimeMs);
        stringHelper.add("elementType", elementType);
        return stringHelper.toString();
    }

    /**
     * Mutable holder filled by the parser; the boxed Long fields let null mean the value was not
     * set, which is distinct from zero.
     */
    public static class Builder {

        public Long startTimecodeMs;

        public Long endTimecodeMs;

        public Long buttonShowtimeMs;

        public ElementType elementType;
    }

    public static class Parser extends JacksonJsonParserBase<SkipElement> {

        /**
         * Created once in the constructor and reused for every element this Parser reads.
         */
        private final EnumParser<ElementType> mElementTypeParser;
        /**
         * One shared LongParser.INSTANCE serves all three timecode fields.
         */
        private final SimpleParsers.LongParser mLongParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            mElementTypeParser = new EnumParser<>(ElementType.class);
            mLongParser = SimpleParsers.LongParser.INSTANCE;
        }

        @Override
        public SkipElement parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is ended in the finally block, so it closes even when parsing throws.
            Object traceData = proxy.beginTrace("SkipElement:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(traceData);
            }
        }

        @Override
        public SkipElement parse(final JsonNode rootNode) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceData = proxy.beginTrace("SkipElement:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                proxy.endTrace(traceData);
            }

        }

        private SkipElement parseInternal(final JsonNode rootNode) throws IOException, JsonContractException {
            // Checks that the root is a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(rootNode, "SkipElement");

            final Builder builder = new Builder();
            final Iterator<String> fieldNamesIterator = rootNode.fieldNames();
            // Visits each field once, in the node's order; unknown names reach the default branch
            // and are ignored.
            while (fieldNamesIterator.hasNext()) {
                final String fieldName = fieldNamesIterator.next();
                final JsonNode subNode = rootNode.get(fieldName);

                try {
                    switch (fieldName) {
                        case "startTimecodeMs":
                            // For example, {"startTimecodeMs": 5000, "elementType": null} sets
                            // startTimecodeMs to 5000 here and leaves elementType null, so the
                            // built element has startTimecodeMs present and the other three fields
                            // absent.
                            builder.startTimecodeMs = subNode.isNull() ? null : mLongParser.parse(subNode);
                            break;
                        case "endTimecodeMs":
                            builder.endTimecodeMs = subNode.isNull() ? null : mLongParser.parse(subNode);
                            break;
                        case "buttonShowtimeMs":
                            builder.buttonShowtimeMs = subNode.isNull() ? null : mLongParser.parse(subNode);
                            break;
                        case "elementType":
                            // The element type goes through the EnumParser built for ElementType;
                            // a JSON null skips that parser and leaves the field null.
                            builder.elementType = subNode.isNull() ? null : mElementTypeParser.parse(subNode);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing SkipElement so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }


            // There is no required-field check, so an empty object {} still produces an element
            // with all four fields absent.
            return new SkipElement(builder);
        }

        private SkipElement parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The streaming parser must already be on the opening token of the object when this is
            // called.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            // Advances one token per pass and stops once the token is no longer inside this
            // object.
            while (JsonValidator.isInsideObject(jp.nextToken())) {

                final JsonToken token = jp.getCurrentToken();
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = jp.getCurrentName();
                // Moves from the field name onto its value, so the null test and the sub-parser
                // both start at the value.
                jp.nextToken();
                final JsonToken subToken = jp.getCurrentToken();

                try {
                    switch (fieldName) {
                        case "startTimecodeMs":
                            // If a field appears twice, the later value overwrites the earlier
                            // one.
                            builder.startTimecodeMs = subToken == JsonToken.VALUE_NULL ? null : mLongParser.parse(jp);
                            break;
                        case "endTimecodeMs":
                            builder.endTimecodeMs = subToken == JsonToken.VALUE_NULL ? null : mLongParser.parse(jp);
                            break;
                        case "buttonShowtimeMs":
                            builder.buttonShowtimeMs = subToken == JsonToken.VALUE_NULL ? null : mLongParser.parse(jp);
                            break;
                        case "elementType":
                            builder.elementType = subToken == JsonToken.VALUE_NULL ? null : mElementTypeParser.parse(jp);
                            break;
                        default:
                            // skipChildren passes over a nested object or array under an unknown
                            // name as a whole, keeping its inner names from being read as this
                            // element's fields; on a scalar it does nothing.
                            jp.skipChildren();
                            break;
                    }
                } catch (JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing SkipElement so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new SkipElement(builder);
        }
    }
}
