/*
 * Defines the invalid-request error for an encrypted marketplace id, which adds no fields of its
 * own, so its only data is the message held in the inherited builder state. The nested Parser
 * turns a JSON object into an instance from either a streaming JsonParser or a JsonNode tree. Both
 * paths fill one Builder, read only the "message" key and finish with build(). Each public parse
 * wraps its work in a trace that is begun first and ended in a finally block. A contract error on
 * a field is reported and parsing carries on, so a bad message still yields an exception object,
 * just without that message.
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

public class TTSInvalidEncryptedMarketplaceIdException extends TTSInvalidRequestException {

    /**
     * All state comes from the builder; instances are normally made through Builder.build, which
     * is also what the parser calls.
     */
    public TTSInvalidEncryptedMarketplaceIdException(Builder builder) {
        super(builder);
    }

    public static class Builder extends TTSInvalidRequestException.Builder {

        /**
         * Returns this subtype rather than the parent, because TTSInvalidRequestException.Builder
         * declares no build method of its own.
         */
        public TTSInvalidEncryptedMarketplaceIdException build() {

            return new TTSInvalidEncryptedMarketplaceIdException(this);
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) { return true; }
        // The instanceof test also admits subclasses; since this type adds no fields, equality is
        // then decided wholly by the superclass comparison.
        if (!(obj instanceof TTSInvalidEncryptedMarketplaceIdException)) { return false; }
        final TTSInvalidEncryptedMarketplaceIdException that = (TTSInvalidEncryptedMarketplaceIdException)obj;
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode over one boxed int h gives 31 + h; here h is
        // TTSInvalidRequestException.hashCode, itself 31 plus the TTSException hash, so the result
        // is 62 plus that hash, wrapping on int overflow.
        return Arrays.hashCode(new Object[] {
            super.hashCode()
        });
    }

    @Override
    public String toString() {
        // With no fields added, the helper prints only the simple class name and empty braces, so
        // the message never appears in this string.
        return MoreObjects.toStringHelper(this)

            .toString();
    }

    public static class Parser extends JacksonJsonParserBase<TTSInvalidEncryptedMarketplaceIdException> {

        /**
         * One shared string parser reads the "message" value in both the streaming and the tree
         * path.
         */
        private final SimpleParsers.StringParser merrorMessageParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(final ObjectMapper objectMapper) {
             super(objectMapper);
        }

        private TTSInvalidEncryptedMarketplaceIdException parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the caller must leave the parser on the object's START_OBJECT token,
            // or this check fails before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Each pass advances one token and only FIELD_NAME tokens do work; the loop stops once
            // isInsideObject rejects a token.
            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                switch (token) {
                    case FIELD_NAME:
                        final String fieldName = jp.getCurrentName();
                        // Moves from the name to its value so the string parser and skipChildren
                        // both start on the value token.
                        jp.nextToken();
                        final JsonToken currentToken = jp.getCurrentToken();
                        try {
                            switch (fieldName) {
                                case "message":
                                    // A JSON null sets the message to null instead of passing
                                    // VALUE_NULL to the string parser; if "message" appears twice,
                                    // the later value overwrites the earlier.
                                    builder.message = currentToken == JsonToken.VALUE_NULL ? null : merrorMessageParser.parse(jp);
                                    break;
                                default:
                                    // For an object or array value this jumps to its matching end
                                    // token, so nested names are not mistaken for fields of this
                                    // object; for a scalar it does nothing.
                                    jp.skipChildren();
                            }
                        } catch (JsonContractException jce) {
                            // The error is passed to the proxy with the field name and then
                            // swallowed, so the message keeps whatever it held before, possibly
                            // never set.
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing TTSInvalidEncryptedMarketplaceIdException so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
                    default:
                        break;
                }
            }
            // An empty object {} ends the loop at once and yields an instance whose message was
            // never assigned.
            return builder.build();
        }

        private TTSInvalidEncryptedMarketplaceIdException parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException {
            // A node that is not an object is rejected before any field is visited.
            JsonParsingUtils.throwIfNotObject(jsonNode, "TTSInvalidEncryptedMarketplaceIdException");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                // Unknown keys need no skipping here because the tree is already fully built, and
                // a key absent from the node is simply never visited.
                final JsonNode currentNode = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "message":
                            builder.message = currentNode.isNull() ? null : merrorMessageParser.parse(currentNode);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing TTSInvalidEncryptedMarketplaceIdException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Override
        public TTSInvalidEncryptedMarketplaceIdException parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            // The trace is started before parsing, and the finally below ends it even when
            // parseInternal throws.
            final Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("TTSInvalidEncryptedMarketplaceIdException:Parse");
            try {
                return parseInternal(jp);
            }
            finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }

        @Override
        public TTSInvalidEncryptedMarketplaceIdException parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            // The ":ParseTree" label keeps tree-based parses apart from the streaming ":Parse"
            // ones in the trace.
            final Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("TTSInvalidEncryptedMarketplaceIdException:ParseTree");
            try {
                return parseInternal(jsonNode);
            }
            finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }
    }
}
