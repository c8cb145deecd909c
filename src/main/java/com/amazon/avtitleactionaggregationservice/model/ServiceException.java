/*
 * Defines an error model holding one optional message, with a mutable Builder and a JSON Parser
 * that builds instances from either a streaming JsonParser or a JsonNode tree. Both Parser entry
 * points wrap a private parseInternal in a trace span closed by finally. Each parseInternal fills
 * a fresh Builder from "message" alone and skips other fields. A field that fails to parse is
 * reported through ServiceTypesProxy rather than thrown. The constructor then turns a null builder
 * message into Optional.absent(), so the field itself is never null.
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
import java.util.Iterator;

/**
 * Instances are made only from a Builder through the private constructor; the message is fixed
 * once built.
 */
public class ServiceException {
    
    
    /**
     * A message about the exception that occurred during processing the request.
     */
    public final Optional<String> message;
    
    /**
     * ServiceException Constructor
     *
     * @param builder ServiceExceptionBuilder object
     */
    private ServiceException(final Builder builder) {
        // fromNullable maps a null builder message, for example after a JSON null or a reported
        // parse failure, to Optional.absent() instead of a null field.
        this.message = Optional.fromNullable(builder.message);
    }
    
    @Override
    public boolean equals(final Object object) {
        if (object == this) { return true; }
        if (!(object instanceof ServiceException)) { return false; }
        final ServiceException other = (ServiceException) object;
        // Optionals compare by content, so two instances with absent messages are equal, and so
        // are two with the same text.
        return Objects.equal(this.message, other.message);
    }
    
    @Override
    public int hashCode() {
        // A one-element array hashes to 31 + message.hashCode(), keeping equal messages on equal
        // hashes.
        return Arrays.hashCode(new Object[]{this.message});
    }
    
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        // The Optional is printed as is, so the output shows its wrapper form, for instance
        // message=Optional.absent() when there is no message.
        toStringHelper.add("message", this.message);
        return toStringHelper.toString();
    }
    
    /**
     * ServiceException Builder
     */
    public static class Builder {
        /**
         * A message about the exception that occurred during processing the request.
         */
        public String message;
        
        /**
         * Empty constructor
         */
        public Builder() {
            super();
        }
    
    }
    
    
    /**
     * ServiceException Parser
     */
    public static class Parser extends JacksonJsonParserBase<ServiceException> {
        
        /**
         * One shared string parser instance reads "message" on both parse paths.
         */
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
        
        /**
         * ServiceException Parser Constructor
         *
         * @param mapper injectable ObjectMapper
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper);
        }
        
        private ServiceException parseInternal(final JsonNode node) throws IOException, JsonContractException
        {
            JsonParsingUtils.throwIfNotObject(node, "ServiceException");
            final Builder builder = new Builder();
            // An object node has unique field names, so "message" is handled at most once on this
            // path.
            final Iterator<String> fieldNamesItr = node.fieldNames();
            while (fieldNamesItr.hasNext()) {
                final String fieldName = fieldNamesItr.next();
                final JsonNode fieldNode = node.get(fieldName);
                try {
                    switch(fieldName) {
                        case "message":
                            // JSON null gives null without calling the string parser; other values
                            // may make it throw JsonContractException.
                            builder.message = !fieldNode.isNull() ? mStringParser.parse(fieldNode) : null;
                            break;
                        default:
                            // Ignore fields not declared by the schema
                    }
                } catch (final JsonContractException jsonContractException) {
                    // The failure is reported and the loop continues, so the built object simply
                    // has an absent message.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jsonContractException, "" + fieldName + " failed to parse when parsing ServiceException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new ServiceException(builder);
        }
        
        @Override
        public ServiceException parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
    
            // The trace token is closed in finally, so a parse that throws still ends its span.
            Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("ServiceException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }
        
        @Override
        public ServiceException parse(final JsonNode node) throws IOException, JsonContractException
        {
            Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("ServiceException:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }
        
        private ServiceException parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();
            // The parser must already sit on START_OBJECT when this is called, or the check fails.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken t = parser.nextToken(); JsonValidator.isInsideObject(t); t = parser.nextToken()) {
                if (t != JsonToken.FIELD_NAME) { continue; }
                final String fieldName = parser.getCurrentName();
                // Moves from the field name to its value token.
                parser.nextToken();
                final JsonToken fieldValueToken = parser.getCurrentToken();
                try {
                    switch(fieldName) {
                        case "message":
                            // A stream that repeats "message" keeps the last value, so
                            // {"message":"a","message":"b"} gives Optional.of("b").
                            builder.message = fieldValueToken != JsonToken.VALUE_NULL ? mStringParser.parse(parser) : null;
                            break;
                        // skipChildren passes over a nested object or array in one step. Without
                        // it, the value's inner tokens would be read as fields of this object.
                        default:
                            // Skip unknown properties
                            parser.skipChildren();
                    }
                } catch (final JsonContractException jsonContractException) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jsonContractException, "" + fieldName + " failed to parse when parsing ServiceException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new ServiceException(builder);
        }
    }
}
