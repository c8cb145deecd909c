/*
 * Defines the invalid-request error for a bad pid, which carries nothing beyond the message held
 * in the inherited builder state. Its Parser builds an instance either by walking JsonParser
 * tokens or by iterating a JsonNode's fields. Both routes put the value of "message" into a
 * Builder and call build(), and every other key is ignored. The public parse methods only open a
 * trace, delegate to parseInternal and close the trace in finally. A JsonContractException on a
 * field is reported rather than thrown, so the result can lack its message.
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

public class TTSInvalidPidException extends TTSInvalidRequestException {

    public TTSInvalidPidException(Builder builder) {
        super(builder);
    }

    public static class Builder extends TTSInvalidRequestException.Builder {

        /**
         * Overrides nothing in the parent builder, which has no build method, so this is how the
         * pid subtype is produced.
         */
        public TTSInvalidPidException build() {

            return new TTSInvalidPidException(this);
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) { return true; }
        // Subclass instances pass this test too; the decision then rests entirely on the
        // superclass equals because no fields are added here.
        if (!(obj instanceof TTSInvalidPidException)) { return false; }
        final TTSInvalidPidException that = (TTSInvalidPidException)obj;
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // The one-element array hashes to 31 + super.hashCode(); that parent value is in turn 31
        // plus the TTSException hash, so a hash of 5 there becomes 67 here.
        return Arrays.hashCode(new Object[] {
            super.hashCode()
        });
    }

    @Override
    public String toString() {
        // No fields are added to the helper, so the output is just the simple class name followed
        // by {}.
        return MoreObjects.toStringHelper(this)

            .toString();
    }

    public static class Parser extends JacksonJsonParserBase<TTSInvalidPidException> {

        /**
         * This string parser is reused for every "message" value this Parser reads.
         */
        private final SimpleParsers.StringParser merrorMessageParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(final ObjectMapper objectMapper) {
             super(objectMapper);
        }

        private TTSInvalidPidException parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The current token must already be START_OBJECT, so callers position the parser on
            // the object before calling.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // The loop reads one token at a time until isInsideObject no longer accepts it; tokens
            // other than FIELD_NAME are passed over.
            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                switch (token) {
                    case FIELD_NAME:
                        final String fieldName = jp.getCurrentName();
                        // Steps onto the value so that the token checked below and the parser
                        // calls that follow refer to the value, not the name.
                        jp.nextToken();
                        final JsonToken currentToken = jp.getCurrentToken();
                        try {
                            switch (fieldName) {
                                case "message":
                                    // A null value stores null without invoking the string parser;
                                    // a repeated "message" key leaves only its last value.
                                    builder.message = currentToken == JsonToken.VALUE_NULL ? null : merrorMessageParser.parse(jp);
                                    break;
                                default:
                                    // Skipping the children of an unknown object or array value
                                    // keeps the loop from treating its inner names as fields here;
                                    // scalar values need no skipping.
                                    jp.skipChildren();
                            }
                        } catch (JsonContractException jce) {
                            // The field's failure is handed to the proxy with its name, and the
                            // loop continues with the next token.
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing TTSInvalidPidException so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
                    default:
                        break;
                }
            }
            // An input of {} builds an instance whose message was never set.
            return builder.build();
        }

        private TTSInvalidPidException parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException {
            // Fails fast on arrays, scalars or other non-object nodes.
            JsonParsingUtils.throwIfNotObject(jsonNode, "TTSInvalidPidException");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                // The tree is already complete, so unknown keys need no skipping, and missing keys
                // never reach the switch.
                final JsonNode currentNode = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "message":
                            // JSON null maps to a null message; any other node goes to the string
                            // parser.
                            builder.message = currentNode.isNull() ? null : merrorMessageParser.parse(currentNode);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing TTSInvalidPidException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Override
        public TTSInvalidPidException parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            // The trace opened here is closed in the finally block whether parseInternal returns
            // or throws.
            final Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("TTSInvalidPidException:Parse");
            try {
                return parseInternal(jp);
            }
            finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }

        @Override
        public TTSInvalidPidException parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            // The ":ParseTree" label marks traces from the tree-based path.
            final Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("TTSInvalidPidException:ParseTree");
            try {
                return parseInternal(jsonNode);
            }
            finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }
    }
}
