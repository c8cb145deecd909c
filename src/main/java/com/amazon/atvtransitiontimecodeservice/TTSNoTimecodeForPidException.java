/*
 * An exception type that adds no fields of its own to TTSException, plus a parser that builds it
 * from JSON. Instances come only from Builder.build(), and the builder carries the inherited
 * message field. Parser has two public entry points, one over a streaming JsonParser and one over
 * a JsonNode tree. Each wraps its private parseInternal in a trace. Both read only "message",
 * ignore other fields, and log a field that fails to parse instead of aborting, so the result may
 * carry no message.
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

public class TTSNoTimecodeForPidException extends TTSException {

    
    /**
     * Private, so the only way to get an instance is Builder.build(); all state passes to the
     * TTSException constructor.
     */
    private TTSNoTimecodeForPidException(final Builder builder) {
        super(builder);
    }
	
	/**
	 * The instanceof check rejects any other type first, so a sibling such as
	 * TTSNoTimecodeForPvidException is never equal to this one even with the same message; past
	 * that, the superclass decides.
	 */
	@Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TTSNoTimecodeForPidException)) {
            return false;
        }
        final TTSNoTimecodeForPidException rhs = (TTSNoTimecodeForPidException) obj;
        return super.equals(obj);
    }

    /**
     * Arrays.hashCode over a one-element array gives 31 + super.hashCode(); for example, a
     * superclass hash of 5 yields 36. This stays consistent with equals as long as the superclass
     * keeps its own hash consistent with its equals.
     */
    @Override
    public int hashCode() {
        return Arrays
                .hashCode(new Object[] {super.hashCode()});
    }

    /**
     * No fields are added to the helper, so Guava renders only the simple class name with empty
     * braces, TTSNoTimecodeForPidException{}, and the message is not shown.
     */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        return helper.toString();
    }
    
    
    /**
     * Callers, including the parsers below, set the inherited message field directly before
     * calling build().
     */
    public static class Builder extends TTSException.Builder {

        
        public TTSNoTimecodeForPidException build() {
            return new TTSNoTimecodeForPidException(this);
        }
    }
    
    
    public static class Parser extends JacksonJsonParserBase<TTSNoTimecodeForPidException> {
        private final SimpleParsers.StringParser merrorMessageParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(ObjectMapper jacksonMapper) {
            super(jacksonMapper);
        }
        
        
        /**
         * The parser must already sit on the object's START_OBJECT token, or checkEqual throws.
         * After that, each FIELD_NAME token is handled in turn until the object closes.
         */
        private TTSNoTimecodeForPidException parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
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
                                // An explicit JSON null sets message to null without calling the
                                // string parser. If "message" appears twice, the later value
                                // overwrites the earlier one.
                                builder.message = (valueToken == JsonToken.VALUE_NULL) ? null : merrorMessageParser.parse(parser);
                        
                                break;

                            default:
                                // Unknown fields are skipped whole: skipChildren jumps past a
                                // nested object or array so the next nextToken lands on the
                                // following field name, and does nothing for a scalar value.
                                parser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // A contract failure is logged and the loop keeps going, leaving message
                        // unset, so one bad value does not abort the whole parse.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing TTSNoTimecodeForPidException so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            return builder.build();
        }

        @Override
        public TTSNoTimecodeForPidException parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is ended in finally, so it closes even when parsing throws.
            final Object timerId = proxy.beginTrace("TTSNoTimecodeForPidException:Parse");

            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(timerId);
            }
        }

        private TTSNoTimecodeForPidException parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException {
            // Tree variant: rejects a non-object node up front, then visits each field name. No
            // cursor has to be advanced, so the default case simply ignores unknown names.
            JsonParsingUtils.throwIfNotObject(jsonNode, "TTSNoTimecodeForPidException");
            final Builder builder = new Builder();

            for (final Iterator<String> i = jsonNode.fieldNames(); i.hasNext();) {
                final String fieldName = i.next();
                final JsonNode nestedNode = jsonNode.get(fieldName);

                try {
                    switch(fieldName) {
                        case "message":
                            // A JSON null node gives a null message; any other node goes to the
                            // string parser.
                            builder.message = nestedNode.isNull() ? null : merrorMessageParser.parse(nestedNode);

                            break;

                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing TTSNoTimecodeForPidException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Override
        public TTSNoTimecodeForPidException parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object timerId = proxy.beginTrace("TTSNoTimecodeForPidException:ParseTree");

            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(timerId);
            }
        }
    }
}
