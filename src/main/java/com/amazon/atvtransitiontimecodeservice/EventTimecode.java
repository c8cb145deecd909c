/*
 * Holds two long values, e and s, read from JSON. The nested Parser sets them on a mutable
 * Builder, and the private constructor copies them. Parser reads either a streaming JsonParser at
 * an object start or a JsonNode tree, and each public parse wraps its private counterpart in a
 * trace span. Both fields are primitives, so a JSON null for either is a contract failure. Like
 * any failure on one key, it is logged, parsing continues, and that field keeps the default 0.
 * Unknown keys are ignored.
 */
package com.amazon.atvtransitiontimecodeservice;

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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class EventTimecode {
    /**
     * 0 when the key is missing, null or unparseable, so a zero value cannot be told apart from
     * absence.
     */
    public final long e;

    public final long s;

    private EventTimecode(EventTimecode.Builder builder) {
        // Copies primitives straight from the builder; no null check applies because unset builder
        // fields default to 0.
        this.e = builder.e;
        this.s = builder.s;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof EventTimecode)) {
            return false;
        }
        EventTimecode other = (EventTimecode) o;
        // Objects.equal autoboxes both longs and compares the Long values, so equal numbers
        // compare equal.
        return Objects.equal(e, other.e) && Objects.equal(s, other.s);
    }

    @Override
    public int hashCode() {
        // Boxes both longs into an array; e=1, s=2 gives 31*(31*1+1)+2 = 994.
        return Arrays.hashCode(new Object[]{e, s});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("e", e)
                .add("s", s)
                .toString();
    }

    /**
     * Needs no field parsers; both longs are read directly through SimpleParsers.
     */
    public static class Parser extends JacksonJsonParserBase<EventTimecode> {
        public Parser(final ObjectMapper mapper) {
            super(mapper);
        }

        @Override
        public EventTimecode parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy stProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Ended in the finally block, so the trace closes even when parsing throws.
            final Object traceToken = stProxy.beginTrace(EVENT_TIMECODE_PARSE_METRIC);
            try {
                return parseInternal(jp);
            } finally {
                stProxy.endTrace(traceToken);
            }
        }

        @Override
        public EventTimecode parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy stProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceToken = stProxy.beginTrace(EVENT_TIMECODE_PARSE_TREE_METRIC);
            try {
                return parseInternal(jsonNode);
            } finally {
                stProxy.endTrace(traceToken);
            }
        }

        private EventTimecode parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // A non-object node throws here before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "EventTimecode");
            EventTimecode.Builder builder = new EventTimecode.Builder();
            Iterator<String> fieldNames = node.fieldNames();

            while (fieldNames.hasNext()) {
                String field = fieldNames.next();
                JsonNode fieldNode = node.get(field);
                try {
                    switch (field) {
                        case "e":
                            // The null check must come before parsePrimitiveLong because a
                            // primitive long cannot hold null; the exception is caught below,
                            // leaving e at 0.
                            if (fieldNode.isNull()) {
                                throw new JsonContractException("primitive field e can't be null");
                            }
                            builder.e = SimpleParsers.parsePrimitiveLong(fieldNode);
                            break;

                        case "s":
                            if (fieldNode.isNull()) {
                                throw new JsonContractException("primitive field s can't be null");
                            }
                            builder.s = SimpleParsers.parsePrimitiveLong(fieldNode);
                            break;

                    }
                } catch (JsonContractException ex) {
                    // Only the failing field is lost; {"e":null,"s":5} yields e=0 and s=5.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex,
                        field
                        + " failed to parse when parsing EventTimecode so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new EventTimecode(builder);
        }

        private EventTimecode parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            EventTimecode.Builder builder = new EventTimecode.Builder();
            // Precondition: the stream must already be positioned on START_OBJECT.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken token = jp.nextToken();
            while (JsonValidator.isInsideObject(token)) {
                switch (token) {
                    case FIELD_NAME:
                        final String fieldName = jp.getCurrentName();
                        // Steps from the field name onto its value; the value token is captured
                        // next for the null checks.
                        jp.nextToken();
                        final JsonToken nextToken = jp.getCurrentToken();
                        try {
                            switch (fieldName)
                            {
                                case "e":
                                    // Throwing skips parsePrimitiveLong, leaving the stream on the
                                    // null token, which the loop's next nextToken moves past.
                                    if (nextToken == JsonToken.VALUE_NULL) {
                                        throw new JsonContractException("primitive field e can't be null");
                                    }
                                    // A repeated "e" key in the stream overwrites the earlier
                                    // value.
                                    builder.e = SimpleParsers.parsePrimitiveLong(jp);
                                    break;

                                case "s":
                                    if (nextToken == JsonToken.VALUE_NULL) {
                                        throw new JsonContractException("primitive field s can't be null");
                                    }
                                    builder.s = SimpleParsers.parsePrimitiveLong(jp);
                                    break;

                                default:
                                    // Skips a nested object or array under an unknown key so the
                                    // loop resumes at the next field name.
                                    jp.skipChildren();
                                    break;
                            }
                        } catch (JsonContractException ex) {
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex,
                                fieldName
                                + " failed to parse when parsing EventTimecode so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
                    default:
                       break;
                }
                // The loop ends once JsonValidator.isInsideObject returns false for the new token.
                token = jp.nextToken();
            }

            return new EventTimecode(builder);
        }
    }

    public static class Builder {
        /**
         * Defaults to 0 and stays 0 unless the parser sets it.
         */
        public long e;

        public long s;
    }

    /**
     * Trace names: ParseTree for JsonNode input, Parse for streaming input.
     */
    private static final String EVENT_TIMECODE_PARSE_TREE_METRIC = "EventTimecode:ParseTree";
    private static final String EVENT_TIMECODE_PARSE_METRIC = "EventTimecode:Parse";
}
