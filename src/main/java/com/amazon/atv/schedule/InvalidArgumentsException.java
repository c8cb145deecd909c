/*
 * Carries the optional message of an invalid-arguments error reply and builds it from JSON, either
 * from a streaming JsonParser or from a parsed JsonNode tree. Each public parse wraps its
 * parseInternal in a trace, and the trace is closed in finally. Each parseInternal reads only
 * "message" into a mutable Builder and ignores other fields. It then hands the builder to the
 * constructor, which turns a null message into an absent Optional. A per-field contract failure is
 * reported and parsing goes on with the next field.
 */
package com.amazon.atv.schedule;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.android.tools.r8.GeneratedOutlineSupport;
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

public class InvalidArgumentsException {
    /**
     * Absent if "message" was missing, JSON null, or failed to parse.
     */
    public final Optional<String> message;

    /**
     * Takes the builder's message at construction time; callers in this file pass null for the
     * unused second parameter.
     */
    public InvalidArgumentsException(Builder builder, Void unused) {
        this.message = Optional.fromNullable(builder.message);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof InvalidArgumentsException)) {
            return false;
        }
        InvalidArgumentsException that = (InvalidArgumentsException) o;
        // Compares the Optional messages, so two absent messages are equal.
        return Objects.equal(this.message, that.message);
    }

    @Override
    public int hashCode() {
        // Built from the same field as equals, which keeps hashCode consistent with it.
        return Arrays.hashCode(new Object[]{this.message});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("message", this.message);
        return toStringHelper.toString();
    }

    /**
     * Filled by parseInternal and read once by the constructor; null means no message.
     */
    public static class Builder {
        public String message;
    }

    public static class Parser extends JacksonJsonParserBase<InvalidArgumentsException> {
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Override
        public InvalidArgumentsException parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // Ending the trace in finally closes it on both success and exception.
            Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("InvalidArgumentsException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }

        @Override
        public InvalidArgumentsException parse(JsonNode node) throws IOException, JsonContractException {
            Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("InvalidArgumentsException:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }

        private InvalidArgumentsException parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // Requires the current token to be the opening of an object; reading starts with the
            // token after it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                JsonToken currentToken = parser.nextToken();
                // Stops at the first token isInsideObject rejects, which ends the object;
                // non-FIELD_NAME tokens inside it are skipped by the loop.
                if (!JsonValidator.isInsideObject(currentToken)) {
                    break;
                } else if (currentToken == JsonToken.FIELD_NAME) {
                    String field = parser.getCurrentName();
                    // Advances onto the field's value, which is then either parsed or skipped.
                    parser.nextToken();
                    JsonToken fieldValueToken = parser.getCurrentToken();
                    try {
                        // Starts as 65535, meaning no known field, and becomes 0 only for
                        // "message"; the hash test screens out most other names before equals
                        // runs.
                        char fieldIndex = 65535;
                        if (field.hashCode() == 954925063 && field.equals("message")) {
                            fieldIndex = 0;
                        }
                        if (fieldIndex != 0) {
                            // Skips the whole value, including any nested object or array, so the
                            // stream stays aligned on field boundaries.
                            parser.skipChildren();
                        } else {
                            // A null token keeps message null, which later becomes absent; if
                            // "message" appears twice, the last one wins.
                            builder.message = fieldValueToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser);
                        }
                    } catch (JsonContractException ex) {
                        // Reports the failure without rethrowing, so one bad field does not
                        // discard the whole object.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, GeneratedOutlineSupport.outline26(field, " failed to parse when parsing InvalidArgumentsException so we may drop this from the response (if field was required). Will try to continue parsing."));
                    }
                }
            }
            return new InvalidArgumentsException(builder, null);
        }

        private InvalidArgumentsException parseInternal(JsonNode node) throws IOException, JsonContractException {
            // Fails fast when the node is not a JSON object.
            JsonParsingUtils.throwIfNotObject(node, "InvalidArgumentsException");
            Builder builder = new Builder();
            Iterator<String> fieldNameIter = node.fieldNames();
            while (fieldNameIter.hasNext()) {
                String field = fieldNameIter.next();
                JsonNode value = node.get(field);
                try {
                    char fieldIndex = 65535;
                    if (field.hashCode() == 954925063 && field.equals("message")) {
                        fieldIndex = 0;
                    }
                    // Unknown fields need no skipping here, because the tree is already fully
                    // parsed.
                    if (fieldIndex == 0) {
                        // isNull maps a JSON null to a null message, so the result matches the
                        // streaming path.
                        builder.message = value.isNull() ? null : this.mStringParser.parse(value);
                    }
                } catch (JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, GeneratedOutlineSupport.outline26(field, " failed to parse when parsing InvalidArgumentsException so we may drop this from the response (if field was required). Will try to continue parsing."));
                }
            }
            return new InvalidArgumentsException(builder, null);
        }
    }
}
