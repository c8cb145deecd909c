/*
 * Holds an optional list of strings read from JSON. The nested Parser fills a mutable Builder
 * field by field, and the private constructor then freezes it. Parser accepts either a streaming
 * JsonParser positioned on an object start or an already-built JsonNode tree. Each public parse
 * wraps its private counterpart in a trace span named by one of two metric constants. Only the
 * "dataList" key is read and other keys are ignored; a contract failure on that key is reported,
 * parsing continues, and the list ends up absent.
 */
package com.amazon.atvtransitiontimecodeservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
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

public class EventData {
    /**
     * Absent when the key was missing, was JSON null, or failed to parse; the object gives no way
     * to tell these cases apart.
     */
    public final Optional<ImmutableList<String>> dataList;

    private EventData(EventData.Builder builder) {
        // fromNullable turns the builder's null into Optional.absent(), so this field itself is
        // never null.
        this.dataList = Optional.fromNullable(builder.dataList);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof EventData)) {
            return false;
        }
        EventData other = (EventData) o;
        return Objects.equal(dataList, other.dataList);
    }

    @Override
    public int hashCode() {
        // Hashing a one-element array gives 31 + dataList.hashCode(), which stays consistent with
        // equals comparing only dataList.
        return Arrays.hashCode(new Object[]{dataList});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("dataList", dataList)
                .toString();
    }

    public static class Parser extends JacksonJsonParserBase<EventData> {
        /**
         * One list parser built from the string element parser, reused for every parse call made
         * on this Parser instance.
         */
        private final ListParser<String> mdataListParser
         = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);

        public Parser(final ObjectMapper mapper) {
            super(mapper);
        }

        @Override
        public EventData parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy stProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block ends the trace even when parseInternal throws, so each begun trace
            // is closed.
            final Object traceToken = stProxy.beginTrace(EVENT_DATA_PARSE_METRIC);
            try {
                return parseInternal(jp);
            } finally {
                stProxy.endTrace(traceToken);
            }
        }

        @Override
        public EventData parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy stProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceToken = stProxy.beginTrace(EVENT_DATA_PARSE_TREE_METRIC);
            try {
                return parseInternal(jsonNode);
            } finally {
                stProxy.endTrace(traceToken);
            }
        }

        private EventData parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Rejects a non-object node up front; a JSON array here throws rather than yielding an
            // empty EventData.
            JsonParsingUtils.throwIfNotObject(node, "EventData");
            EventData.Builder builder = new EventData.Builder();
            Iterator<String> fieldNames = node.fieldNames();

            while (fieldNames.hasNext()) {
                String field = fieldNames.next();
                JsonNode fieldNode = node.get(field);
                try {
                    switch (field) {
                        case "dataList":
                            // An explicit JSON null leaves the list null without calling the list
                            // parser; keys other than dataList fall through the switch with no
                            // effect.
                            builder.dataList = fieldNode.isNull() ? null : mdataListParser.parse(fieldNode);
                            break;

                    }
                } catch (JsonContractException ex) {
                    // Only JsonContractException is caught, so a malformed dataList yields an
                    // EventData with an absent list, while IOException still propagates.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex,
                        field
                        + " failed to parse when parsing EventData so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new EventData(builder);
        }

        private EventData parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            EventData.Builder builder = new EventData.Builder();
            // The stream must already sit on START_OBJECT; the caller is responsible for advancing
            // to it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken token = jp.nextToken();
            while (JsonValidator.isInsideObject(token)) {
                switch (token) {
                    case FIELD_NAME:
                        final String fieldName = jp.getCurrentName();
                        // Moves from the field name onto its value, so both the null check and the
                        // list parser see the value token.
                        jp.nextToken();
                        final JsonToken nextToken = jp.getCurrentToken();
                        try {
                            switch (fieldName)
                            {
                                case "dataList":
                                    builder.dataList = (nextToken == JsonToken.VALUE_NULL ? null : mdataListParser.parse(jp));
                                    break;

                                default:
                                    // skipChildren jumps past a nested object or array so the next
                                    // nextToken lands on the following field name; for a scalar
                                    // value the stream stays where it is.
                                    jp.skipChildren();
                                    break;
                            }
                        } catch (JsonContractException e) {
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                                fieldName
                                + " failed to parse when parsing EventData so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
                    default:
                       break;
                }
                // Advances after each value; the loop stops once JsonValidator.isInsideObject
                // returns false for the token.
                token = jp.nextToken();
            }

            return new EventData(builder);
        }
    }

    public static class Builder {
        /**
         * Left null when the key is absent; the constructor wraps it in an Optional.
         */
        public ImmutableList<String> dataList;
    }

    /**
     * The ParseTree name traces JsonNode input, and the plain name traces streaming input.
     */
    private static final String EVENT_DATA_PARSE_TREE_METRIC = "EventData:ParseTree";
    private static final String EVENT_DATA_PARSE_METRIC = "EventData:Parse";
}
