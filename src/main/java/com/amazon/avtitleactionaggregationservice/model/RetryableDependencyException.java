/*
 * Defines an error model that adds no data of its own and keeps its message in its parent type.
 * Instances are created through the nested Builder and read from JSON by the nested Parser. Both
 * Parser entry points, streaming JsonParser and JsonNode tree, wrap a private parseInternal in a
 * trace span that is closed in finally. Each parseInternal copies only the "message" field into a
 * fresh Builder and ignores the rest. It reports a field that fails to parse through
 * ServiceTypesProxy and keeps reading.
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
 * Construction is private and goes through Builder, which the Parser fills from JSON.
 */
public class RetryableDependencyException extends TitleActionAggregationRetryableException {
    
    
    /**
     * RetryableDependencyException Constructor
     *
     * @param builder RetryableDependencyExceptionBuilder object
     */
    private RetryableDependencyException(final Builder builder) {
        super(builder);
    }
    
    @Override
    public boolean equals(final Object object) {
        if (object == this) { return true; }
        if (!(object instanceof RetryableDependencyException)) { return false; }
        final RetryableDependencyException other = (RetryableDependencyException) object;
        // Only an object of this type passes the instanceof check; the parent's equals then
        // decides on the message.
        return super.equals(object);
    }
    
    @Override
    public int hashCode() {
        // Arrays.hashCode over the single parent hash yields 31 + super.hashCode(); a parent hash
        // of 5 becomes 36.
        return Arrays.hashCode(new Object[]{super.hashCode()});
    }
    
    @Override
    public String toString() {
        // With nothing added to the helper, this prints only the class name and empty braces, and
        // the message is not shown.
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        return toStringHelper.toString();
    }
    
    /**
     * RetryableDependencyException Builder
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
     * RetryableDependencyException Parser
     */
    public static class Parser extends JacksonJsonParserBase<RetryableDependencyException> {
        
        /**
         * A single string parser instance serves the "message" field on both paths.
         */
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
        
        /**
         * RetryableDependencyException Parser Constructor
         *
         * @param mapper injectable ObjectMapper
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper);
        }
        
        private RetryableDependencyException parseInternal(final JsonNode node) throws IOException, JsonContractException
        {
            JsonParsingUtils.throwIfNotObject(node, "RetryableDependencyException");
            final Builder builder = new Builder();
            // The tree was read before this call, so each name appears once and unknown fields
            // need no skipping.
            final Iterator<String> fieldNamesItr = node.fieldNames();
            while (fieldNamesItr.hasNext()) {
                final String fieldName = fieldNamesItr.next();
                final JsonNode fieldNode = node.get(fieldName);
                try {
                    switch(fieldName) {
                        case "message":
                            // A JSON null yields a null message and the string parser is not
                            // called; other values go through the parser, which may throw
                            // JsonContractException.
                            builder.message = !fieldNode.isNull() ? mStringParser.parse(fieldNode) : null;
                            break;
                        default:
                            // Ignore fields not declared by the schema
                    }
                } catch (final JsonContractException jsonContractException) {
                    // The error is logged rather than thrown, so parsing goes on and the builder's
                    // message stays unset.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jsonContractException, "" + fieldName + " failed to parse when parsing RetryableDependencyException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new RetryableDependencyException(builder);
        }
        
        @Override
        public RetryableDependencyException parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
    
            // The trace token is closed in finally, so the span ends even when parseInternal
            // throws.
            Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("RetryableDependencyException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }
        
        @Override
        public RetryableDependencyException parse(final JsonNode node) throws IOException, JsonContractException
        {
            Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("RetryableDependencyException:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }
        
        private RetryableDependencyException parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();
            // This path needs the parser already on START_OBJECT; a parser left before the object
            // fails here.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken t = parser.nextToken(); JsonValidator.isInsideObject(t); t = parser.nextToken()) {
                if (t != JsonToken.FIELD_NAME) { continue; }
                final String fieldName = parser.getCurrentName();
                // Steps from the field name onto its value so the value token can be checked and
                // parsed.
                parser.nextToken();
                final JsonToken fieldValueToken = parser.getCurrentToken();
                try {
                    switch(fieldName) {
                        case "message":
                            // A repeated "message" in the stream is parsed again, and the later
                            // value replaces the earlier one.
                            builder.message = fieldValueToken != JsonToken.VALUE_NULL ? mStringParser.parse(parser) : null;
                            break;
                        // skipChildren passes over a whole nested object or array. Without it, the
                        // loop would step inside the value and could treat the value's inner
                        // fields as fields of this object.
                        default:
                            // Skip unknown properties
                            parser.skipChildren();
                    }
                } catch (final JsonContractException jsonContractException) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jsonContractException, "" + fieldName + " failed to parse when parsing RetryableDependencyException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new RetryableDependencyException(builder);
        }
    }
}
