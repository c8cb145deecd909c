/*
 * Models the unknown-error case of TTSException, whose only recognised JSON field is "message".
 * Parser reads a JSON object either token by token or as a JsonNode tree. It stores "message" in
 * the inherited Builder field, or null when the value is JSON null, and then calls
 * Builder.build(), which hands the Builder to the TTSException constructor. Other fields are
 * ignored. A JsonContractException while reading "message" is reported, and parsing goes on with
 * the message left unset.
 */
package com.amazon.atvtransitiontimecodeservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.android.tools.r8.GeneratedOutlineSupport;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class TTSUnknownException extends TTSException {
    /**
     * The Void parameter is unused, and build() passes null for it.
     */
    public TTSUnknownException(Builder builder, Void unused) {
        super(builder);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TTSUnknownException)) {
            return false;
        }
        // No fields are declared here, so once the type matches, equality rests entirely on
        // TTSException.equals.
        if (super.equals(obj)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Wraps the base hash in a one-element array, so it follows TTSException.hashCode and
        // stays consistent with equals.
        return Arrays.hashCode(new Object[]{Integer.valueOf(super.hashCode())});
    }

    @Override
    public String toString() {
        // No fields are added to the helper, so the output shows only the class name and leaves
        // the message out.
        return MoreObjects.toStringHelper(this).toString();
    }

    public static class Parser extends JacksonJsonParserBase<TTSUnknownException> {
        private final SimpleParsers.StringParser merrorMessageParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Override
        public TTSUnknownException parse(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object beginTrace = serviceTypesProxy.beginTrace("TTSUnknownException:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                serviceTypesProxy.endTrace(beginTrace);
            }
        }

        private TTSUnknownException parseInternal(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // Precondition: the parser must already be on the object's START_OBJECT token when
            // this is called.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            while (true) {
                JsonToken nextToken = jsonParser.nextToken();
                if (!JsonValidator.isInsideObject(nextToken)) {
                    return builder.build();
                }
                if (nextToken == JsonToken.FIELD_NAME) {
                    String currentName = jsonParser.getCurrentName();
                    jsonParser.nextToken();
                    JsonToken currentToken = jsonParser.getCurrentToken();
                    try {
                        char c = 65535;
                        // Only "message" is recognised. The hash test narrows the match and equals
                        // confirms it, so any other name leaves c at 65535.
                        if (currentName.hashCode() == 954925063 && currentName.equals("message")) {
                            c = 0;
                        }
                        if (c != 0) {
                            // Skips an unknown field's nested value, so the next nextToken reaches
                            // the following field name.
                            jsonParser.skipChildren();
                        } else {
                            // A JSON null stores null without calling the string parser.
                            builder.message = currentToken == JsonToken.VALUE_NULL ? null : this.merrorMessageParser.parse(jsonParser);
                        }
                    } catch (JsonContractException e) {
                        // A failure on "message" is reported with the field name, and the loop
                        // continues, so the exception is still built without a message.
                        ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                        serviceTypesProxy.exception(e, GeneratedOutlineSupport.outline26(currentName, " failed to parse when parsing TTSUnknownException so we may drop this from the response (if field was required). Will try to continue parsing."));
                    }
                }
            }
        }

        @Override
        public TTSUnknownException parse(JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object beginTrace = serviceTypesProxy.beginTrace("TTSUnknownException:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(beginTrace);
            }
        }

        private TTSUnknownException parseInternal(JsonNode jsonNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "TTSUnknownException");
            Builder builder = new Builder();
            Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                String next = fieldNames.next();
                JsonNode jsonNode2 = jsonNode.get(next);
                try {
                    char c = 65535;
                    if (next.hashCode() == 954925063 && next.equals("message")) {
                        c = 0;
                    }
                    // In the tree path, unknown names need no skipping and are simply passed over.
                    if (c == 0) {
                        builder.message = jsonNode2.isNull() ? null : this.merrorMessageParser.parse(jsonNode2);
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    serviceTypesProxy.exception(e, GeneratedOutlineSupport.outline26(next, " failed to parse when parsing TTSUnknownException so we may drop this from the response (if field was required). Will try to continue parsing."));
                }
            }
            return builder.build();
        }
    }

    public static class Builder extends TTSException.Builder {
        public Builder() {
        }

        /**
         * This is the single route both parse paths use to build the exception; the message has to
         * be set on the Builder before this call.
         */
        public TTSUnknownException build() {
            return new TTSUnknownException(this, null);
        }
    }
}
