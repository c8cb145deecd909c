/*
 * Carries one optional error message read from JSON; the class extends nothing, so it is a data
 * value rather than something that can be thrown. Parsing follows the same pattern in both paths:
 * a tree or streaming entry point opens a trace, fields are read into a Builder, and the private
 * constructor wraps the message in Optional. Only the message key is read; other keys are ignored,
 * and a failed parse of it is reported and leaves it absent.
 */
package com.amazon.atv.purchase;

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
 * Exception for Invalid Input.
 */
public class InputValidationException {

    /**
     *  Error Message describing the exception.
     */
    public final Optional<String> message;

    /**
     * Builder class for InputValidationException object.
     */
    public static class Builder {
        /**
         * Error Message describing the exception.
         */
        public String message;
    }

    /**
     * Constructs a new InputValidationException object.
     * @param builder Builder instance
     */
    private InputValidationException(final Builder builder) {
        // A null or unset message becomes Optional.absent(), never null.
        this.message = Optional.fromNullable(builder.message);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof InputValidationException)) {
            return false;
        }

        final InputValidationException rhs = (InputValidationException) other;
        // Equality rests on message alone, so two instances with absent messages are equal.
        return Objects.equal(message, rhs.message);
    }

    @Override
    public int hashCode() {
        // Wraps the single field in an array so the hash follows the one-field equals.
        return Arrays.hashCode(new Object[] {message});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("message", message)
            .toString();
    }

    /**
     * Jackson parser for InputValidationException.
     */
    public static class Parser extends JacksonJsonParserBase<InputValidationException> {
        /**
         * Reads the JSON key "message"; the StringParser singleton needs no setup, which is why
         * the constructor only calls super.
         */
        private final SimpleParsers.StringParser mexceptionMessageParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * Constructs a new InputValidationException.Parser object.
         * @param objectMapper ObjectMapper instance
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            
        }

        /**
         * Parses a JsonNode instance into a InputValidationException instance.
         * @param node JsonNode instance
         * @return A InputValidationException instance
         * @throws IOException
         * @throws JsonContractException
         */
        private InputValidationException parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Checks that node is a JSON object before any key is read.
            JsonParsingUtils.throwIfNotObject(node, "InputValidationException");
            final Builder builder = new Builder();
            final Iterator<String> iterator = node.fieldNames();
            while (iterator.hasNext()) {
                final String fieldName = iterator.next();
                final JsonNode fieldNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "message":
                            // JSON null leaves message null; for example {"message":null} and {}
                            // both give an absent message.
                            builder.message = fieldNode.isNull() ? null : mexceptionMessageParser.parse(fieldNode);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Only JsonContractException is caught; message stays unset, the failure is
                    // reported with the key name, and parsing continues.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing InputValidationException "
                            + "so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            
            // No field is required, so any object reaching this point yields an instance.
            return new InputValidationException(builder);
        }

        /**
         * Parses a JsonParser instance into a InputValidationException instance.
         * @param parser JsonParser instance
         * @return A InputValidationException instance
         * @throws IOException
         * @throws JsonParseException
         * @throws JsonContractException
         */
        private InputValidationException parseInternal(final JsonParser parser) throws IOException, JsonParseException, 
                JsonContractException {
            final Builder builder = new Builder();
            // Requires the current token to be START_OBJECT when called.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves from the key onto its value before the null test and the string parse.
                    parser.nextToken();
                    try {
                        switch (fieldName) {
                            case "message":
                                builder.message = 
                                    parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : mexceptionMessageParser.parse(parser);
                                break;
                            default:
                                // Skips the whole value of any other key, including a nested
                                // object or array, so its inner keys are not read as keys here.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing InputValidationException "
                                + "so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            
            // Returns even when message was never found or failed to parse, leaving it absent.
            return new InputValidationException(builder);
        }

        @Override
        public InputValidationException parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block ends the trace whether parseInternal returns or throws.
            final Object trace = proxy.beginTrace("InputValidationException:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }
        
        @Override
        public InputValidationException parse(final JsonParser parser) throws IOException, JsonParseException, 
                JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The streaming entry point uses its own trace label, also closed in finally.
            final Object trace = proxy.beginTrace("InputValidationException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }
    }
}
