/*
 * Holds two optional Date values, a linear start time and end time, and reads them from JSON
 * through the nested Parser. Parser either walks a Jackson tree node or streams tokens, storing
 * each recognised field in a mutable Builder that the private constructor turns into Optionals.
 * Both public parse overloads bracket the work with a begin and end trace on the ServiceTypesProxy
 * singleton. A JsonContractException on one field is reported through that proxy and that field
 * stays unset, so a bad start time does not stop the end time from being read.
 */
package com.amazon.avtitleactionaggregationservice.model;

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
    public final Optional<Date> linearStartTime;
    public final Optional<Date> linearEndTime;

    /**
     * A null Date in the builder becomes Optional.absent(), whether it came from a missing key, a
     * JSON null or a failed parse. The builder's Date references are wrapped, not copied.
     */
    private LinearData(final Builder builder) {
        this.linearStartTime = Optional.fromNullable(builder.linearStartTime);
        this.linearEndTime = Optional.fromNullable(builder.linearEndTime);
    }


    /**
     * Compares the given object with this linear data for equality.
     *
     * @param o object to compare this with
     * @return true if the given object represents linear data equivalent to this.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof LinearData)) {
            return false;
        }
        final LinearData other = (LinearData) o;
        // Optional compares the wrapped Dates by value, so two times with the same millisecond
        // instant compare equal.
        return Objects.equal(this.linearStartTime, other.linearStartTime) &&
               Objects.equal(this.linearEndTime, other.linearEndTime);
    }


    /**
     * An algorithm consistent with equals.<br>
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Uses the same two fields as equals, which keeps hashing and equality consistent.
        return Arrays.hashCode(new Object[]{linearStartTime, linearEndTime});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper sb = MoreObjects.toStringHelper(this);
        sb.add("linearStartTime", linearStartTime);
        sb.add("linearEndTime", linearEndTime);
        return sb.toString();
    }

    /**
     * Filled by either parse path. Both fields start null and stay null if their keys are absent.
     */
    public static class Builder {
        public Date linearStartTime;

        public Date linearEndTime;

    }

    public static class Parser extends JacksonJsonParserBase<LinearData> {

        /**
         * A single shared INSTANCE converts a JSON value into a Date for both time fields.
         */
        private final SimpleParsers.DateParser mDateTimeParser = SimpleParsers.DateParser.INSTANCE;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Requires an object node. Each key is matched by exact, case-sensitive name, so
         * linearStartTime and LinearStartTime are different keys.
         */
        private LinearData parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "LinearData");

            final Builder builder = new Builder();

            final Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode childNode = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "linearStartTime":
                            // The null check comes first, which keeps a JSON null from reaching
                            // the date parser.
                            builder.linearStartTime = childNode.isNull() ? null : mDateTimeParser.parse(childNode);
                            break;
                        case "linearEndTime":
                            builder.linearEndTime = childNode.isNull() ? null : mDateTimeParser.parse(childNode);
                            break;
                        default:
                            // ignore unknown fields
                    }
                } catch (final JsonContractException jsonContractException) {
                    // A date that fails to parse is reported under this field name and leaves the
                    // field null; the other field is still read.
                    final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    serviceTypesProxy.exception(
                            jsonContractException,
                            fieldName + " failed to parse when parsing LinearData so we may drop this from the response " +
                                    "(if field was required). Will try to continue parsing.");
                }
            }
            return new LinearData(builder);
        }

        public LinearData parse(final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Ending the trace in finally keeps each begin paired with an end, even when
            // parseInternal throws.
            final Object newTrace = serviceTypesProxy.beginTrace("LinearData:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                serviceTypesProxy.endTrace(newTrace);
            }
        }

        public LinearData parse(final JsonNode jsonNode)
                throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The ParseTree label separates tree parsing from token streaming in the trace.
            final Object newTrace = serviceTypesProxy.beginTrace("LinearData:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(newTrace);
            }
        }


        /**
         * The caller must position the parser on START_OBJECT. The loop then reads a field name,
         * then its value, and repeats until isInsideObject stops it.
         */
        private LinearData parseInternal(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            JsonToken token;
            while (JsonValidator.isInsideObject(token = jsonParser.nextToken())) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = jsonParser.getCurrentName();
                // Steps onto the value token, where both the null check and the date parser read.
                jsonParser.nextToken();
                final JsonToken currentToken = jsonParser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "linearStartTime":
                            builder.linearStartTime = currentToken == JsonToken.VALUE_NULL ? null : mDateTimeParser.parse(jsonParser);
                            break;
                        case "linearEndTime":
                            builder.linearEndTime = currentToken == JsonToken.VALUE_NULL ? null : mDateTimeParser.parse(jsonParser);
                            break;

                        default:
                            // Unknown fields are skipped with skipChildren, so nested objects or
                            // arrays under them do not feed stray tokens into the loop.
                            jsonParser.skipChildren();
                    }
                } catch (final JsonContractException jsonContractException) {
                    // The failure is reported and the loop continues with the next token.
                    final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    serviceTypesProxy.exception(
                            jsonContractException,
                            fieldName + " failed to parse when parsing LinearData so we may drop this from the response (if field was required). " +
                                    "Will try to continue parsing.");
                }

            }
            return new LinearData(builder);
        }
    }
}
