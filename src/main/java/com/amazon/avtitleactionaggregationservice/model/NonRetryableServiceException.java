/*
 * Defines an error model whose only data is the message held by its parent type, created through
 * the nested Builder and read from JSON by the nested Parser. The Parser takes either a streaming
 * JsonParser or a JsonNode tree. Each entry point opens a trace span, runs the matching private
 * parseInternal, and closes the span in a finally block. Both parseInternal methods fill a fresh
 * Builder from the "message" field and pass over every other field. A field that breaks its
 * contract is reported through ServiceTypesProxy rather than aborting the parse.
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
 * The constructor is private, so instances can only be made from a Builder, normally the one the
 * Parser fills.
 */
public class NonRetryableServiceException extends TitleActionAggregationNonRetryableException {
    
    
    /**
     * NonRetryableServiceException Constructor
     *
     * @param builder NonRetryableServiceExceptionBuilder object
     */
    private NonRetryableServiceException(final Builder builder) {
        super(builder);
    }
    
    @Override
    public boolean equals(final Object object) {
        if (object == this) { return true; }
        if (!(object instanceof NonRetryableServiceException)) { return false; }
        final NonRetryableServiceException other = (NonRetryableServiceException) object;
        // The other object must be this exact type or a subtype, which the instanceof check above
        // ensures; the message comparison itself is left to the parent's equals.
        return super.equals(object);
    }
    
    @Override
    public int hashCode() {
        // A one-element array hashes to 31 + super.hashCode(), so a parent hash of 10 gives 41.
        return Arrays.hashCode(new Object[]{super.hashCode()});
    }
    
    @Override
    public String toString() {
        // No fields are added, so the text is just the simple class name with empty braces and
        // leaves out the message.
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        return toStringHelper.toString();
    }
    
    /**
     * NonRetryableServiceException Builder
     */
    public static class Builder extends TitleActionAggregationNonRetryableException.Builder {
        /**
         * Empty constructor
         */
        public Builder() {
            super();
        }
    
    }
    
    
    /**
     * NonRetryableServiceException Parser
     */
    public static class Parser extends JacksonJsonParserBase<NonRetryableServiceException> {
        
        /**
         * One shared string parser reads the "message" value on both parse paths.
         */
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
        
        /**
         * NonRetryableServiceException Parser Constructor
         *
         * @param mapper injectable ObjectMapper
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper);
        }
        
        private NonRetryableServiceException parseInternal(final JsonNode node) throws IOException, JsonContractException
        {
            JsonParsingUtils.throwIfNotObject(node, "NonRetryableServiceException");
            final Builder builder = new Builder();
            // An object node holds each field name once, so this path never sees a repeated
            // "message".
            final Iterator<String> fieldNamesItr = node.fieldNames();
            while (fieldNamesItr.hasNext()) {
                final String fieldName = fieldNamesItr.next();
                final JsonNode fieldNode = node.get(fieldName);
                try {
                    switch(fieldName) {
                        case "message":
                            // JSON null sets message to null without calling the string parser;
                            // any other value goes through the parser, which may throw
                            // JsonContractException.
                            builder.message = !fieldNode.isNull() ? mStringParser.parse(fieldNode) : null;
                            break;
                        default:
                            // Ignore fields not declared by the schema
                    }
                } catch (final JsonContractException jsonContractException) {
                    // The failure is only reported and the loop goes on, so a bad "message" leaves
                    // the builder's message unset while the object is still built.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jsonContractException, "" + fieldName + " failed to parse when parsing NonRetryableServiceException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new NonRetryableServiceException(builder);
        }
        
        @Override
        public NonRetryableServiceException parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
    
            // The token must be handed back to endTrace, and the finally block does that even when
            // parsing throws.
            Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("NonRetryableServiceException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }
        
        @Override
        public NonRetryableServiceException parse(final JsonNode node) throws IOException, JsonContractException
        {
            Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("NonRetryableServiceException:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }
        
        private NonRetryableServiceException parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();
            // The caller must already have moved the parser onto the object's START_OBJECT token,
            // or this check fails.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken t = parser.nextToken(); JsonValidator.isInsideObject(t); t = parser.nextToken()) {
                if (t != JsonToken.FIELD_NAME) { continue; }
                final String fieldName = parser.getCurrentName();
                parser.nextToken();
                final JsonToken fieldValueToken = parser.getCurrentToken();
                try {
                    switch(fieldName) {
                        case "message":
                            // If the stream repeats "message", each occurrence overwrites the
                            // last, so {"message":"a","message":"b"} ends with "b".
                            builder.message = fieldValueToken != JsonToken.VALUE_NULL ? mStringParser.parse(parser) : null;
                            break;
                        // skipChildren jumps over a nested object or array value; without it the
                        // loop would walk into the value and could take an inner field, such as a
                        // nested "message", for one of this object's own fields.
                        default:
                            // Skip unknown properties
                            parser.skipChildren();
                    }
                } catch (final JsonContractException jsonContractException) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jsonContractException, "" + fieldName + " failed to parse when parsing NonRetryableServiceException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new NonRetryableServiceException(builder);
        }
    }
}
