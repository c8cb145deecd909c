/*
 * Carries an optional message string for a malformed-input error and builds it from JSON, taking
 * either a streaming JsonParser or a parsed JsonNode. The two public parse methods trace a call to
 * the matching private parseInternal. That method collects values into a fresh Builder and passes
 * it to the private constructor, which wraps the message in an Optional. Per-field contract
 * failures are logged and skipped, so one bad value does not stop the rest of the object.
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
 * Value type without a superclass, so it is never thrown; the private constructor means outside
 * code gets instances from the Parser.
 */
public class MalformedInputException {
    /**
     * Absent if the message key was missing, held JSON null, or failed to parse as a string.
     */
    public final Optional<String> message;

    /**
     * A null builder.message becomes Optional.absent(), so readers can test presence instead of
     * checking for null.
     */
    private MalformedInputException(final Builder builder) {
        message = Optional.fromNullable(builder.message);
    }

    /**
     * Compares only message, by Optional value equality; an absent message equals another absent
     * message.
     */
    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        } else if (!(object instanceof MalformedInputException)) {
            return false;
        } else {
            MalformedInputException rhs = (MalformedInputException) object;
            return Objects.equal(this.message, rhs.message);
        }
    }

    /**
     * Equals 31 + message.hashCode() for the single-element array, matching what equals compares.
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
     * Scratch state for one parse; if the JSON repeats the message key, the last value read wins.
     */
    public static class Builder {
        public String message;
    }

    /**
     * Reads instances from JSON; the mapper is only passed up to the base class.
     */
    public static class Parser extends JacksonJsonParserBase<MalformedInputException> {
        private final SimpleParsers.StringParser merrorMessageParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
        }

        /**
         * Streaming entry; the caller must have advanced the parser to START_OBJECT first.
         */
        @Override
        public MalformedInputException parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            // The finally block ends the trace whether parseInternal returns or throws.
            Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("MalformedInputException:Parse");

            MalformedInputException result;
            try {
                result = parseInternal(jsonParser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }

            return result;
        }

        /**
         * Tree entry for an already parsed node, traced under its own label.
         */
        @Override
        public MalformedInputException parse(final JsonNode node) throws IOException, JsonContractException {
            Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("MalformedInputException:ParseTree");

            MalformedInputException result;
            try {
                result = parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }

            return result;
        }

        /**
         * Iterates the node's field names; any name besides message gets no case and is dropped.
         */
        private MalformedInputException parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any field is looked at.
            JsonParsingUtils.throwIfNotObject(node, "MalformedInputException");
            Builder builder = new Builder();

            String fieldName;
            Iterator fields;
            JsonNode fieldNode;
            for(fields = node.fieldNames(); fields.hasNext(); fieldName = null) {
                fieldName = (String)fields.next();
                fieldNode = node.get(fieldName);

                try {
                    byte fieldIndex = -1;
                    // Hash match is confirmed with equals, so a colliding name stays at index -1
                    // and is not mistaken for message.
                    switch(fieldName.hashCode()) {
                        case 954925063:
                            if (fieldName.equals("message")) {
                                fieldIndex = 0;
                            }
                            break;
                    }


                    switch(fieldIndex) {
                        case 0:
                            // JSON null skips the string parser and yields null, later stored as
                            // an absent message.
                            String messageVal = fieldNode.isNull() ? null : merrorMessageParser.parse(fieldNode);

                            builder.message = messageVal;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // A JsonContractException for one field is reported with its name and parsing
                    // continues; IOException is not caught and propagates.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing MalformedInputException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new MalformedInputException(builder);
        }

        /**
         * Consumes tokens after START_OBJECT until isInsideObject reports a token outside the
         * object.
         */
        private MalformedInputException parseInternal(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            for(JsonToken token = jsonParser.nextToken(); JsonValidator.isInsideObject(token); token = jsonParser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    String fieldName = jsonParser.getCurrentName();
                    // Advances to the value token so it can be checked for VALUE_NULL before
                    // parsing.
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
                                // skipChildren steps past a whole nested object or array for an
                                // unknown field and leaves a scalar as it is, keeping the loop on
                                // field boundaries.
                                jsonParser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing MalformedInputException so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            return new MalformedInputException(builder);
        }
    }
}
