/*
 * Defines an error model with no fields of its own that keeps its message in its parent type.
 * Instances are built only via the nested Builder and are read from JSON by the nested Parser.
 * Parsing accepts a streaming JsonParser or a JsonNode tree, each traced with a span that a
 * finally block closes. Both paths copy just the "message" field into a new Builder and skip
 * everything else. Per-field contract failures are reported through ServiceTypesProxy while
 * parsing continues.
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

/**
 * The private constructor leaves Builder, typically filled by the Parser, as the only way to make
 * an instance.
 */
public class RetryableServiceException extends TitleActionAggregationRetryableException {
    
    
    /**
     * RetryableServiceException Constructor
     *
     * @param builder RetryableServiceExceptionBuilder object
     */
    private RetryableServiceException(final Builder builder) {
        super(builder);
    }
    
    @Override
    public boolean equals(final Object object) {
        if (object == this) { return true; }
        if (!(object instanceof RetryableServiceException)) { return false; }
        final RetryableServiceException other = (RetryableServiceException) object;
        // The instanceof check admits only this type, then the message comparison is left to the
        // parent's equals.
        return super.equals(object);
    }
    
    @Override
    public int hashCode() {
        // Hashing the one-element array gives 31 + super.hashCode(); for example, 0 becomes 31.
        return Arrays.hashCode(new Object[]{super.hashCode()});
    }
    
    @Override
    public String toString() {
        // No fields are added, so only the class name with empty braces is printed and the message
        // is left out.
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        return toStringHelper.toString();
    }
    
    /**
     * RetryableServiceException Builder
     */
    public static class Builder extends TitleActionAggregationRetryableException.Builder {
        /**
         * Empty constructor
         */
        public Builder() {
            super();
        }
    
    }
    
    
    /**
     * RetryableServiceException Parser
     */
    public static class Parser extends JacksonJsonParserBase<RetryableServiceException> {
        
        /**
         * The same string parser instance reads "message" in both the tree and streaming paths.
         */
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
        
        /**
         * RetryableServiceException Parser Constructor
         *
         * @param mapper injectable ObjectMapper
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper);
        }
        
        private RetryableServiceException parseInternal(final JsonNode node) throws IOException, JsonContractException
        {
            JsonParsingUtils.throwIfNotObject(node, "RetryableServiceException");
            final Builder builder = new Builder();
            // Field names in an object node are unique, so "message" is read at most once here.
            final Iterator<String> fieldNamesItr = node.fieldNames();
            while (fieldNamesItr.hasNext()) {
                final String fieldName = fieldNamesItr.next();
                final JsonNode fieldNode = node.get(fieldName);
                try {
                    switch(fieldName) {
                        case "message":
                            // A JSON null sets message to null without calling the string parser;
                            // other values go through the parser and may fail with
                            // JsonContractException.
                            builder.message = !fieldNode.isNull() ? mStringParser.parse(fieldNode) : null;
                            break;
                        default:
                            // Ignore fields not declared by the schema
                    }
                } catch (final JsonContractException jsonContractException) {
                    // Reporting instead of rethrowing means a malformed "message" still yields an
                    // object, with the builder's message left unset.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jsonContractException, "" + fieldName + " failed to parse when parsing RetryableServiceException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new RetryableServiceException(builder);
        }
        
        @Override
        public RetryableServiceException parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
    
            // The token is passed to endTrace in finally, so the span closes on success and on
            // failure.
            Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("RetryableServiceException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }
        
        @Override
        public RetryableServiceException parse(final JsonNode node) throws IOException, JsonContractException
        {
            Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("RetryableServiceException:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }
        
        private RetryableServiceException parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();
            // Callers must hand over a parser positioned on START_OBJECT; any other token fails
            // this check.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken t = parser.nextToken(); JsonValidator.isInsideObject(t); t = parser.nextToken()) {
                if (t != JsonToken.FIELD_NAME) { continue; }
                final String fieldName = parser.getCurrentName();
                // Advances from the field name to its value before that value is inspected.
                parser.nextToken();
                final JsonToken fieldValueToken = parser.getCurrentToken();
                try {
                    switch(fieldName) {
                        case "message":
                            // In a stream, a second "message" overwrites the first, so
                            // {"message":"x","message":"y"} ends with "y".
                            builder.message = fieldValueToken != JsonToken.VALUE_NULL ? mStringParser.parse(parser) : null;
                            break;
                        // skipChildren moves past an entire nested object or array. Otherwise the
                        // loop would read into that value and could treat a nested "message" as
                        // this object's own field.
                        default:
                            // Skip unknown properties
                            parser.skipChildren();
                    }
                } catch (final JsonContractException jsonContractException) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jsonContractException, "" + fieldName + " failed to parse when parsing RetryableServiceException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new RetryableServiceException(builder);
        }
    }
}
