/*
 * An exception type that adds no fields of its own to TTSException, plus a JSON parser for it,
 * built the same way as its pid counterpart. Instances are created only through Builder.build(),
 * and the builder holds the inherited message field. Parser accepts either a streaming JsonParser
 * or a JsonNode tree, and each entry point runs its private parseInternal inside a trace. Only
 * "message" is read. Any other field is ignored, and a value that fails to parse is logged rather
 * than thrown.
 */
package com.amazon.atvtransitiontimecodeservice;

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

public class TTSNoTimecodeForPvidException extends TTSException {

    
    /**
     * Private, so instances are created only through Builder.build(); the builder's state is
     * handed to TTSException.
     */
    private TTSNoTimecodeForPvidException(final Builder builder) {
        super(builder);
    }
	
	/**
	 * Anything that is not a TTSNoTimecodeForPvidException, including the pid variant with an
	 * identical message, is unequal; otherwise the result is whatever the superclass equality
	 * returns.
	 */
	@Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TTSNoTimecodeForPvidException)) {
            return false;
        }
        final TTSNoTimecodeForPvidException rhs = (TTSNoTimecodeForPvidException) obj;
        return super.equals(obj);
    }

    /**
     * The single-element array makes the result 31 + super.hashCode(); a superclass hash of 10,
     * for example, gives 41. Equal objects therefore hash alike whenever the superclass hash
     * agrees with its own equals.
     */
    @Override
    public int hashCode() {
        return Arrays
                .hashCode(new Object[] {super.hashCode()});
    }

    /**
     * With no fields added, Guava prints just TTSNoTimecodeForPvidException{}, so the message does
     * not appear in the output.
     */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        return helper.toString();
    }
    
    
    /**
     * The parsers assign the inherited message field on this builder and then call build().
     */
    public static class Builder extends TTSException.Builder {

        
        public TTSNoTimecodeForPvidException build() {
            return new TTSNoTimecodeForPvidException(this);
        }
    }
    
    
    public static class Parser extends JacksonJsonParserBase<TTSNoTimecodeForPvidException> {
        private final SimpleParsers.StringParser merrorMessageParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(ObjectMapper jacksonMapper) {
            super(jacksonMapper);
        }
        
        
        /**
         * checkEqual requires the current token to be START_OBJECT before the loop starts. The
         * loop then reads one field per FIELD_NAME token until it leaves the object.
         */
        private TTSNoTimecodeForPvidException parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();

                    // Skip the name token.
                    parser.nextToken();

                    final JsonToken valueToken = parser.getCurrentToken();

                    try {
                        switch(fieldName) {
                             case "message": 
                                // A literal null leaves message null and skips the string parser;
                                // a repeated "message" key replaces the value read earlier.
                                builder.message = (valueToken == JsonToken.VALUE_NULL) ? null : merrorMessageParser.parse(parser);
                        
                                break;

                            default:
                                // skipChildren moves past a whole nested object or array, and is a
                                // no-op on a scalar, so the next loop step starts at the following
                                // field.
                                parser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // The failure is logged and parsing continues with message left unset, so
                        // a malformed value yields an exception object without a message instead
                        // of an error.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing TTSNoTimecodeForPvidException so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            return builder.build();
        }

        @Override
        public TTSNoTimecodeForPvidException parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Ending the trace in finally keeps it balanced when parseInternal throws.
            final Object timerId = proxy.beginTrace("TTSNoTimecodeForPvidException:Parse");

            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(timerId);
            }
        }

        private TTSNoTimecodeForPvidException parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException {
            // Tree variant: a non-object node is rejected before any field is read. Unrecognised
            // names hit the default case and are dropped, since nothing needs skipping in a tree.
            JsonParsingUtils.throwIfNotObject(jsonNode, "TTSNoTimecodeForPvidException");
            final Builder builder = new Builder();

            for (final Iterator<String> i = jsonNode.fieldNames(); i.hasNext();) {
                final String fieldName = i.next();
                final JsonNode nestedNode = jsonNode.get(fieldName);

                try {
                    switch(fieldName) {
                        case "message":
                            // A null node yields a null message; any other node is handed to the
                            // string parser.
                            builder.message = nestedNode.isNull() ? null : merrorMessageParser.parse(nestedNode);

                            break;

                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing TTSNoTimecodeForPvidException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Override
        public TTSNoTimecodeForPvidException parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object timerId = proxy.beginTrace("TTSNoTimecodeForPvidException:ParseTree");

            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(timerId);
            }
        }
    }
}
