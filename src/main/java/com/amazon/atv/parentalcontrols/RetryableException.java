/*
 * Defines a retryable subtype of PCSException and builds it from JSON. Parser reads a token stream
 * or a JsonNode tree into a Builder that adds nothing to PCSException.Builder, fills only its
 * message field, and passes it to the public constructor. There are no required fields, so even an
 * empty JSON object yields an exception. A contract failure on message is reported to
 * ServiceTypesProxy and parsing continues.
 */
package com.amazon.atv.parentalcontrols;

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
 * Exception type for Retryable.
 */
public class RetryableException extends PCSException {
    
    /**
     * Gives the parser and the constructor a builder type of their own; message is inherited from
     * PCSException.Builder.
     */
    public static class Builder extends PCSException.Builder {}
    
    /**
     * Public, so code outside Parser can also create one from a Builder. All state is handled by
     * PCSException.
     */
    public RetryableException(final Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(final Object obj) {
        // The other object must be a RetryableException before super.equals is consulted, so a
        // plain PCSException or another of its subtypes is never equal to one.
        if (obj == this) {
            return true;
        } else if (!(obj instanceof RetryableException)) {
            return false;
        }
        final RetryableException other = (RetryableException) obj;
        return (super.equals(obj));
    }
    
    @Override
    public int hashCode() {
        // Arrays.hashCode over one element gives 31 + super.hashCode(). For example, a parent hash
        // of 5 yields 36, so equal objects still get equal hashes.
        return (Arrays.hashCode(new Object[]{
            super.hashCode()
        }));
    }
    
    @Override
    public String toString() {
        // No fields are added to the helper, so this prints only the simple class name with empty
        // braces, RetryableException{}, and leaves out message.
        return MoreObjects.toStringHelper(this).toString();
    }
    
    /**
     * Parser to generate {@link RetryableException} objects
     * from parsing JSON data.
     */
    public static class Parser extends JacksonJsonParserBase<RetryableException> {
        
        /**
         * The only sub-parser, because message is the only field read.
         */
        private final SimpleParsers.StringParser merrorMessageParser;
        
        /** 
         * @param parentMapper The {@link ObjectMapper} used for parsing. 
         */
        public Parser(ObjectMapper parentMapper) {
            super(parentMapper);
            merrorMessageParser = SimpleParsers.StringParser.INSTANCE;
        }
                
        /**
         * Streaming path. Parsing must start on START_OBJECT, and every name other than "message"
         * is skipped.
         */
        private RetryableException parseInternal(final JsonParser parser) 
        		throws IOException, JsonParseException, JsonContractException {
            
            final RetryableException.Builder builder = new RetryableException.Builder();
            
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Steps onto the value, so the null check and the string parser see the
                    // value's first token.
                    parser.nextToken();
                    final JsonToken currentToken = parser.getCurrentToken();
        
                    
                    try {
                        // A JSON null sets message to null. For a repeated "message", the last
                        // value that parses wins.
                        switch (fieldName) {
                
                            case "message":
                                builder.message =
                                    (currentToken == JsonToken.VALUE_NULL
                                            ? null
                                            : merrorMessageParser.parse(parser));
                                break;
                
                            default:
                                // skipChildren steps over an unknown object or array value, so its
                                // inner names are not read as fields here.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException ex) {
                        final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                        proxy.exception(ex, fieldName + " failed to parse when parsing " + RetryableException.class.getSimpleName() 
                        								+ " so we may drop this from the response (if field was required). Will try to "
                        								+ "continue parsing.");
                    }
                        
                }
            }
            
            // No required-field check runs, so {} produces an exception whose message is whatever
            // PCSException.Builder starts with.
            return new RetryableException(builder);
        }
    
        @Override
        public RetryableException parse(JsonParser parser) 
        		throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is ended in finally, so it closes even on a thrown exception.
            final Object trace = proxy.beginTrace("RetryableException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }    
        
        /**
         * Tree path with the same rules. It walks the node's field names, so unknown fields just
         * fall through to default.
         */
        private RetryableException parseInternal(final JsonNode rootNode) 
				throws IOException, JsonContractException {
			
			// Rejects an array or scalar root before reading fields.
			JsonParsingUtils.throwIfNotObject(rootNode, RetryableException.class.getSimpleName());
			final RetryableException.Builder builder = new RetryableException.Builder();
			
			final Iterator<String> fieldsIterator = rootNode.fieldNames();
			while (fieldsIterator.hasNext()) {
			    final String fieldName = fieldsIterator.next();
			    final JsonNode currentNode = rootNode.get(fieldName);
			
			    try {
			        switch (fieldName) {
			
			            case "message":
			                builder.message =
			                    (currentNode.isNull()
			                            ? null
			                            : merrorMessageParser.parse(currentNode));
			                break;
			
			            default:
			                break;
			        }
			    } catch (JsonContractException ex) {
			        final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
			        proxy.exception(ex, fieldName + " failed to parse when parsing " + RetryableException.class.getSimpleName() 
			        								+ " so we may drop this from the response (if field was required). Will try to "
			        								+ "continue parsing.");
			    }
			        
			}
			
			// As in the streaming path, there is no required-field check before construction.
			return new RetryableException(builder);
		}
		
		@Override
		public RetryableException parse(JsonNode rootNode) throws IOException, JsonContractException {
			final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
			// The "ParseTree" label distinguishes tree parses from streaming "Parse" traces.
			final Object trace = proxy.beginTrace("RetryableException:ParseTree");
			try {
			    return parseInternal(rootNode);
			} finally {
			    proxy.endTrace(trace);
			}
		}    
            
    }
}
