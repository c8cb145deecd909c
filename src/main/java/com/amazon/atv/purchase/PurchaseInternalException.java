/*
 * Represents an internal error from the purchase service that carries only the state of
 * PurchaseServiceException, and reads that error from JSON. Builder collects the inherited
 * errorAction and message values and hands them to the private constructor. Parser fills a Builder
 * from either a JsonNode tree or a streaming JsonParser. Each parse is wrapped in a trace on the
 * shared ServiceTypesProxy, logs and skips fields that break their contract, and requires
 * errorAction once all fields are read.
 */
package com.amazon.atv.purchase;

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

public class PurchaseInternalException extends PurchaseServiceException {
    /**
     * Private, so instances come only from Builder.build(), which passes the builder straight to
     * the parent constructor.
     */
    private PurchaseInternalException(Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof PurchaseInternalException)) {
            return false;
        }
        PurchaseInternalException other = (PurchaseInternalException) obj;

        // After the type check rejects anything that is not a PurchaseInternalException, equality
        // is decided by PurchaseServiceException.equals, since this class declares no fields of
        // its own.
        return super.equals(obj) && true;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode of a one-element array is 31 + h, so a parent hash of 10 gives 41; the
        // parent hash is the only input.
        return Arrays.hashCode(new Object[]{super.hashCode()});
    }

    @Override
    public String toString() {
        // No fields are added to the helper, so the result is just the simple class name with
        // empty braces, PurchaseInternalException{}.
        return MoreObjects.toStringHelper(this)
                .toString();
    }


    public static class Builder extends PurchaseServiceException.Builder {
        public PurchaseInternalException build() {
            return new PurchaseInternalException(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<PurchaseInternalException> {
        private final ErrorAction.Parser mErrorActionParser;
        private final SimpleParsers.StringParser mexceptionMessageParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            
            this.mErrorActionParser = new ErrorAction.Parser(objectMapper);
            this.mexceptionMessageParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public PurchaseInternalException parse(JsonNode objNode) throws IOException, JsonContractException {
            ServiceTypesProxy typesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is opened before parsing and closed in the finally block, so it is ended
            // even when parseInternal throws.
            Object trace = typesProxy.beginTrace("PurchaseInternalException:ParseTree");
            try {
                return parseInternal(objNode);
            } finally {
                typesProxy.endTrace(trace);
            }
        }

        @Override
        public PurchaseInternalException parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy typesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = typesProxy.beginTrace("PurchaseInternalException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                typesProxy.endTrace(trace);
            }
        }


        private PurchaseInternalException parseInternal(JsonNode objNode) throws IOException, JsonContractException {
            // Rejects a non-object node before any builder work, so the field loop only sees
            // object members.
            JsonParsingUtils.throwIfNotObject(objNode, "PurchaseInternalException");

            PurchaseInternalException.Builder builder = new PurchaseInternalException.Builder();
            
            Iterator<String> fieldNames = objNode.fieldNames();
            while (fieldNames.hasNext()) {
                String name = fieldNames.next();
                JsonNode fieldNode = objNode.get(name);
                
                try {
                    switch (name) {
                        case "errorAction":
                            // An explicit JSON null stores null without calling the nested parser,
                            // so it reaches the errorAction check after the loop as null.
                            builder.errorAction = fieldNode.isNull() ? null : mErrorActionParser.parse(fieldNode);
                            break;
                        case "message":
                            builder.message = fieldNode.isNull() ? null : mexceptionMessageParser.parse(fieldNode);
                            break;
                        default:
                            break;
                    }
                }
                catch (JsonContractException e) {
                    // Only JsonContractException is caught: the failure is reported with the field
                    // name and the loop moves on, leaving that builder field at its earlier value.
                    // IOException still propagates.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            e,
                            name + " failed to parse when parsing PurchaseInternalException" +
                                    " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
                    
            // Runs once after every field, so a missing key, an explicit null and a value whose
            // parse failed and was logged all arrive here as a null errorAction.
            JsonParsingUtils.checkNotNull(builder.errorAction, this, "errorAction");
            
            return builder.build();
        }

        private PurchaseInternalException parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            PurchaseInternalException.Builder builder = new PurchaseInternalException.Builder();
            
            // Precondition: the caller must already have moved the parser onto the object's
            // START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Process the fields
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                JsonToken token = parser.getCurrentToken();
                if (token != JsonToken.FIELD_NAME) {
                    // Skip anything that is not a field name
                    continue;
                }
                String name = parser.getCurrentName();
                // Advance to field value
                parser.nextToken();
                
                
                // Re-read after advancing to the value; a JSON null is a single VALUE_NULL token,
                // so storing null without a sub-parser leaves nothing of the value unread.
                token = parser.getCurrentToken();

                try {
                    switch (name) {
                        case "errorAction":
                            builder.errorAction = (token == JsonToken.VALUE_NULL) ? null : mErrorActionParser.parse(parser);
                            break;
                        case "message":
                            builder.message = (token == JsonToken.VALUE_NULL) ? null : mexceptionMessageParser.parse(parser);
                            break;
                        // skipChildren jumps a nested object or array to its closing token so the
                        // next nextToken lands on the following field name; a scalar value is one
                        // token and needs nothing skipped.
                        default:
                            // Gracefully skip unknown fields
                            parser.skipChildren();
                            break;
                    }
                }
                catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            e,
                            name + " failed to parse when parsing PurchaseInternalException" +
                                    " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            
            // In the stream a repeated errorAction key overwrites the earlier value unless its
            // parse fails.
            JsonParsingUtils.checkNotNull(builder.errorAction, this, "errorAction");
            
            return builder.build();
        }

    }
}
