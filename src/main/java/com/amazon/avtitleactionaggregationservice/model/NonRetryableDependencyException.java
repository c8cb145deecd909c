/*
 * Models a non-retryable dependency error that carries only a message, built through the inherited
 * TitleActionAggregationNonRetryableException builder, and reads it from JSON. The nested Parser
 * fills Builder.message from either a Jackson tree node or a token stream, then passes the builder
 * to the private constructor, which hands it to the superclass. Each public parse overload wraps
 * its work in a trace on the ServiceTypesProxy singleton. If the message value fails with
 * JsonContractException, the failure is reported through the proxy and the exception object is
 * still built, with message left null.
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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class NonRetryableDependencyException extends TitleActionAggregationNonRetryableException {

    /**
     * All state is handed to the superclass; this subclass adds no fields of its own.
     */
    private NonRetryableDependencyException(final Builder builder) {
        super(builder);

    }


    /**
     * Compares the given object with this exception for equality.
     *
     * @param o object to compare this with
     * @return true if the given object represents an exception equivalent to this.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof NonRetryableDependencyException)) {
            return false;
        }
        final NonRetryableDependencyException other = (NonRetryableDependencyException) o;
        // An object that is not a NonRetryableDependencyException is rejected before super.equals
        // runs; past that check, the superclass comparison decides.
        return super.equals(other);
    }


    /**
     * An algorithm consistent with equals.<br>
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Wrapping super.hashCode() in a one-element array gives 31 + super.hashCode(), so objects
        // that are equal under super.equals still hash equally.
        return Arrays.hashCode(new Object[]{super.hashCode()});
    }

    @Override
    public String toString() {
        // Nothing is added to the helper, so the result is just the simple class name with empty
        // braces, NonRetryableDependencyException{}, and the message is not shown.
        final MoreObjects.ToStringHelper sb = MoreObjects.toStringHelper(this);
        return sb.toString();
    }

    /**
     * Adds nothing to the parent builder; the parser sets the inherited message field on it.
     */
    public static class Builder extends TitleActionAggregationNonRetryableException.Builder {

    }

    public static class Parser extends JacksonJsonParserBase<NonRetryableDependencyException> {

        /**
         * Only one field is parsed, so a string parser is the only value parser needed.
         */
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * The tree path requires an object node, and keys other than message are ignored.
         */
        private NonRetryableDependencyException parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "NonRetryableDependencyException");

            final Builder builder = new Builder();

            final Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode childNode = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "message":
                            // JSON null is checked first so the string parser never sees it. A
                            // null value and a missing key both leave message null.
                            builder.message = childNode.isNull() ? null : mStringParser.parse(childNode);
                            break;
                        default:
                            // ignore unknown fields
                    }
                } catch (final JsonContractException jsonContractException) {
                    // After the failure is reported, message stays as it was and the exception
                    // object is still returned.
                    final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    serviceTypesProxy.exception(
                            jsonContractException,
                            fieldName + " failed to parse when parsing NonRetryableDependencyException so we may drop this from the response " +
                                    "(if field was required). Will try to continue parsing.");
                }
            }
            return new NonRetryableDependencyException(builder);
        }

        public NonRetryableDependencyException parse(final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // finally ends the trace even if parseInternal throws.
            final Object newTrace = serviceTypesProxy.beginTrace("NonRetryableDependencyException:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                serviceTypesProxy.endTrace(newTrace);
            }
        }

        public NonRetryableDependencyException parse(final JsonNode jsonNode)
                throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Tree parsing is traced under ParseTree, separate from the streaming label.
            final Object newTrace = serviceTypesProxy.beginTrace("NonRetryableDependencyException:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(newTrace);
            }
        }


        /**
         * The caller must have the parser on START_OBJECT. The loop reads each field name, moves
         * to its value and dispatches on the name.
         */
        private NonRetryableDependencyException parseInternal(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            JsonToken token;
            while (JsonValidator.isInsideObject(token = jsonParser.nextToken())) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = jsonParser.getCurrentName();
                // Moves onto the value, so both the null check and the string parser see the value
                // token.
                jsonParser.nextToken();
                final JsonToken currentToken = jsonParser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "message":
                            builder.message = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                            break;
                        default:
                            // skipChildren passes over an unknown nested object or array. For a
                            // scalar it does nothing, and the loop simply advances.
                            jsonParser.skipChildren();
                    }
                } catch (final JsonContractException jsonContractException) {
                    final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    serviceTypesProxy.exception(
                            jsonContractException,
                            fieldName + " failed to parse when parsing NonRetryableDependencyException so we may drop this from the response (if field was required). " +
                                    "Will try to continue parsing.");
                }

            }
            return new NonRetryableDependencyException(builder);
        }
    }
}
