/*
 * Holds one optional message string and builds it from JSON, either from a streaming JsonParser or
 * from a JsonNode tree already in memory. Each public parse method wraps a private parseInternal
 * in a begin/end trace. Each parseInternal fills a fresh Builder field by field and hands it to
 * the private constructor, which turns a null message into an absent Optional. A field that fails
 * with JsonContractException is reported and skipped, so the rest of the object still parses.
 */
package com.amazon.dv.xray.game.runtime.service.generated;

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

/**
 * Plain value type with no superclass, so it is never thrown; outside code gets instances only
 * through the Parser, since the constructor is private.
 */
public class InvalidQuestionStateException {
    /**
     * Absent when the JSON had no message field, when its value was JSON null, or when parsing
     * that field failed.
     */
    public final Optional<String> message;

    /**
     * Reads the builder once; a null builder.message becomes Optional.absent(), so this field
     * itself is never null.
     */
    private InvalidQuestionStateException(final Builder builder) {
        message = Optional.fromNullable(builder.message);
    }

    /**
     * Equality rests only on message, compared by Optional value equality, so two instances with
     * absent messages are equal.
     */
    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        } else if (!(object instanceof InvalidQuestionStateException)) {
            return false;
        } else {
            InvalidQuestionStateException rhs = (InvalidQuestionStateException) object;
            return Objects.equal(this.message, rhs.message);
        }
    }

    /**
     * Hashing a one-element array gives 31 + message.hashCode(), which keeps equal instances at
     * equal hashes.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{message});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("message", message);
        return helper.toString();
    }

    /**
     * Mutable scratch holder; each parseInternal call makes its own, and a repeated message key
     * overwrites the value read before it.
     */
    public static class Builder {
        public String message;
    }

    /**
     * Turns JSON into an instance; the ObjectMapper goes to the base class and is not used
     * directly here.
     */
    public static class Parser extends JacksonJsonParserBase<InvalidQuestionStateException> {
        private final SimpleParsers.StringParser merrorMessageParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
        }

        /**
         * Streaming entry: the parser must already sit on the object's START_OBJECT token, or the
         * check in parseInternal fails.
         */
        @Override
        public InvalidQuestionStateException parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            // endTrace runs in finally, so the trace is closed even when parsing throws.
            Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("InvalidQuestionStateException:Parse");

            InvalidQuestionStateException result;
            try {
                result = parseInternal(jsonParser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }

            return result;
        }

        /**
         * Tree entry for a node already read into memory, traced under a label distinct from the
         * streaming path.
         */
        @Override
        public InvalidQuestionStateException parse(final JsonNode node) throws IOException, JsonContractException {
            Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("InvalidQuestionStateException:ParseTree");

            InvalidQuestionStateException result;
            try {
                result = parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }

            return result;
        }

        /**
         * Visits every field name of the object node; names other than message have no case and
         * are ignored.
         */
        private InvalidQuestionStateException parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // A non-object node, such as an array or a bare string, fails here before any field is
            // read.
            JsonParsingUtils.throwIfNotObject(node, "InvalidQuestionStateException");
            Builder builder = new Builder();

            String fieldName;
            Iterator fields;
            JsonNode fieldNode;
            for(fields = node.fieldNames(); fields.hasNext(); fieldName = null) {
                fieldName = (String)fields.next();
                fieldNode = node.get(fieldName);

                try {
                    byte fieldIndex = -1;
                    // The hash switch narrows the name and equals confirms it, so a different name
                    // with the same hash keeps index -1 and is ignored.
                    switch(fieldName.hashCode()) {
                        case 954925063:
                            if (fieldName.equals("message")) {
                                fieldIndex = 0;
                            }
                            break;
                    }


                    switch(fieldIndex) {
                        case 0:
                            // A JSON null gives null without calling the string parser, and the
                            // constructor turns it into an absent message.
                            String messageVal = fieldNode.isNull() ? null : merrorMessageParser.parse(fieldNode);

                            builder.message = messageVal;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // Only JsonContractException is caught per field: it is reported with the
                    // field name and the loop moves on, while IOException still escapes.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing InvalidQuestionStateException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new InvalidQuestionStateException(builder);
        }

        /**
         * Reads tokens after START_OBJECT and stops at the first token for which isInsideObject is
         * false.
         */
        private InvalidQuestionStateException parseInternal(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            for(JsonToken token = jsonParser.nextToken(); JsonValidator.isInsideObject(token); token = jsonParser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    String fieldName = jsonParser.getCurrentName();
                    // Steps from the field name to its value, so the value token can be tested for
                    // null before it is parsed.
                    jsonParser.nextToken();
                    JsonToken value = jsonParser.getCurrentToken();

                    try {
                        byte fieldIndex = -1;
                        switch(fieldName.hashCode()) {
                            case 954925063:
                                if (fieldName.equals("message")) {
                                    fieldIndex = 0;
                                }
                                break;
                        }

                        switch(fieldIndex) {
                            case 0:
                                String messageVal = value == JsonToken.VALUE_NULL ? null : merrorMessageParser.parse(jsonParser);

                                builder.message = messageVal;
                                break;
                            default:
                                // Unknown fields are passed over whole: skipChildren jumps past a
                                // nested object or array so the next token is the following field,
                                // and a scalar needs no skipping.
                                jsonParser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing InvalidQuestionStateException so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            return new InvalidQuestionStateException(builder);
        }
    }
}
