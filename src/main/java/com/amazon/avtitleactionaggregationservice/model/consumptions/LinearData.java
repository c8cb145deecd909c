/*
 * Holds a station identifier and a linear start and end time as optional, immutable fields and
 * reads them from JSON. The nested Parser fills a mutable Builder from either a Jackson streaming
 * parser or a JsonNode tree. The private constructor then wraps each value in a Guava Optional.
 * Each public parse method brackets its work with a ServiceTypesProxy trace. A value that throws
 * JsonContractException is reported and skipped, so the other fields are still read.
 */
package com.amazon.avtitleactionaggregationservice.model.consumptions;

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
import java.util.Date;
import java.util.Iterator;

public class LinearData {
    public final Optional<String> stationId;
    /**
     * Nothing ties the two times together: an end before the start, or only one of the two, is
     * kept exactly as parsed.
     */
    public final Optional<Date> linearStartTime;
    public final Optional<Date> linearEndTime;

    /**
     * Null Builder fields become Optional.absent(), so a missing key, a JSON null and a failed
     * parse all read as absent.
     */
    private LinearData(Builder builder) {
        this.stationId = Optional.fromNullable(builder.stationId);
        this.linearStartTime = Optional.fromNullable(builder.linearStartTime);
        this.linearEndTime = Optional.fromNullable(builder.linearEndTime);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof LinearData)) {
            return false;
        } 
        final LinearData other = (LinearData) obj;
        // Dates are compared through Optional.equals, which defers to Date.equals, so two times
        // match only when their millisecond values are identical.
        return Objects.equal(stationId, other.stationId)
                && Objects.equal(linearStartTime, other.linearStartTime)
                && Objects.equal(linearEndTime, other.linearEndTime);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares.
        return Arrays.hashCode(new Object[] {stationId, linearStartTime, linearEndTime});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("stationId", this.stationId)
            .add("linearStartTime", this.linearStartTime)
            .add("linearEndTime", this.linearEndTime)
            .toString();
    }


    /**
     * Mutable holder filled during parsing; all fields start null, and no field is required.
     */
    public static class Builder {
        public String stationId;
        public Date linearStartTime;
        public Date linearEndTime;
    }


    public static class Parser extends JacksonJsonParserBase<LinearData> {
        /**
         * One shared date parser instance serves both the start and the end time.
         */
        private final SimpleParsers.DateParser mDateTimeParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(final ObjectMapper pObjectMapper) {
            super(pObjectMapper);
            mDateTimeParser = SimpleParsers.DateParser.INSTANCE;
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Tree form: unknown keys fall into the empty default and are ignored, and each key
         * appears once in a JsonNode.
         */
        private LinearData parseInternal(JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "LinearData");

            LinearData.Builder builder = new LinearData.Builder();

            Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                JsonNode fieldNode = node.get(fieldName);

                try {
                    switch (fieldName) {
                        case "stationId":
                            builder.stationId = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "linearStartTime":
                            // A JSON null skips the date parser and leaves the time absent, the
                            // same as omitting the key.
                            builder.linearStartTime = fieldNode.isNull() ? null : mDateTimeParser.parse(fieldNode);
                            break;
                        case "linearEndTime":
                            builder.linearEndTime = fieldNode.isNull() ? null : mDateTimeParser.parse(fieldNode);
                            break;
                        default:
                    }
                } catch (JsonContractException ex) {
                    // Only JsonContractException is caught, so the field keeps its earlier value
                    // and parsing moves on; IOException still escapes.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, "" + fieldName + " failed to parse when parsing LinearData so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new LinearData(builder);
        }
        @Override
        public LinearData parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            // endTrace runs in finally, so the trace is closed whether parsing returns or throws.
            final Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("LinearData:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }

        @Override
        public LinearData parse(JsonNode node) throws IOException, JsonContractException {
            final Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("LinearData:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }
        private LinearData parseInternal(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final LinearData.Builder builder = new LinearData.Builder();

            // Precondition: the parser must be positioned on this object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            while (JsonValidator.isInsideObject(jsonParser.nextToken())) {
                if (jsonParser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String fieldName = jsonParser.getCurrentName();
                    // Moves from the field name to the value's first token, which the null checks
                    // and sub-parsers then read.
                    jsonParser.nextToken();
                    final JsonToken currentToken = jsonParser.getCurrentToken();

                    try {
                        // Each branch must leave the parser on its value's last token so the
                        // loop's next nextToken reaches the following key; a repeated key
                        // overwrites the earlier value.
                        switch (fieldName) {
                            case "stationId":
                                builder.stationId = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                                break;
                            case "linearStartTime":
                                builder.linearStartTime = currentToken == JsonToken.VALUE_NULL ? null : mDateTimeParser.parse(jsonParser);
                                break;
                            case "linearEndTime":
                                builder.linearEndTime = currentToken == JsonToken.VALUE_NULL ? null : mDateTimeParser.parse(jsonParser);
                                break;
                            default:
                                // Unknown key: skipChildren passes over a nested object or array
                                // so its inner keys are not taken for this object's fields; for a
                                // scalar value it does nothing.
                                jsonParser.skipChildren();
                        }
                    } catch (JsonContractException ex) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, "" + fieldName + " failed to parse when parsing LinearData so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            return new LinearData(builder);
        }
    }


}
