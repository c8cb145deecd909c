/*
 * Models a PIN info request whose data is the identity context, customer id and marketplace id
 * held in the inherited CustomerRequest state. The subclass adds no fields of its own, and its
 * Builder inherits the same three fields. Parser reads those three string fields from a JsonNode
 * tree or a streaming JsonParser, and it wraps each public entry point in a trace that is closed
 * in finally. A field that fails its own parse is logged and left unset. After the loop,
 * marketplaceId is the only field checked with JsonParsingUtils.checkNotNull before the request is
 * built.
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

public class GetPinInfoRequest extends CustomerRequest {
    public GetPinInfoRequest(Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof GetPinInfoRequest))
            return false;
        GetPinInfoRequest other = (GetPinInfoRequest) obj;
        // After the type check, equality is delegated entirely to the superclass, so two requests
        // are equal exactly when their inherited state is equal.
        return (super.equals(obj));
    }

    @Override
    public int hashCode() {
        // Wraps the superclass hash in a one-element array. For example, a super hash of 10 gives
        // 31 * 1 + 10 = 41, which stays consistent with equals.
        return Arrays.hashCode(new Object[] { super.hashCode() });
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        // No fields are added to the helper, so the output is just the class name followed by
        // empty braces, even when ids are set.
        return helper.toString();
    }

    /**
     * Adds nothing to CustomerRequest.Builder. It gives Parser a builder to fill with the
     * inherited identityContext, customerId and marketplaceId fields.
     */
    public static class Builder extends CustomerRequest.Builder {

    }

    public static class Parser extends JacksonJsonParserBase<GetPinInfoRequest> {
        /**
         * All three fields point to the same shared StringParser singleton, so creating a Parser
         * allocates no string parsers.
         */
        private final SimpleParsers.StringParser midentityContextParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mlegacyCustomerIdParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mmarketplaceIdParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Override
        public GetPinInfoRequest parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypeProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = serviceTypeProxy.beginTrace("GetPinInfoRequest:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypeProxy.endTrace(trace);
            }
        }

        @Override
        public GetPinInfoRequest parse(JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypeProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = serviceTypeProxy.beginTrace("GetPinInfoRequest:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypeProxy.endTrace(trace);
            }
        }

        private GetPinInfoRequest parseInternal(JsonNode node) throws IOException, JsonContractException {
            // Rejects a non-object node before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "GetPinInfoRequest");
            Builder builder = new Builder();

            for (Iterator<String> f = node.fieldNames(); f.hasNext(); ) {
                final String fieldName = f.next();
                // A JSON null arrives as a node whose isNull() is true, and the matching builder
                // field is then set to null.
                JsonNode fieldNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "identityContext":
                            builder.identityContext = fieldNode.isNull() ? null : midentityContextParser.parse(fieldNode);
                            continue;
                        case "customerId":
                            // The JSON key "customerId" is decoded by mlegacyCustomerIdParser and
                            // stored in builder.customerId.
                            builder.customerId = fieldNode.isNull() ? null : mlegacyCustomerIdParser.parse(fieldNode);
                            continue;
                        case "marketplaceId":
                            builder.marketplaceId = fieldNode.isNull() ? null : mmarketplaceIdParser.parse(fieldNode);
                            continue;
                    }

                } catch (JsonContractException e) {
                    // Only JsonContractException is caught, so a malformed value in one field does
                    // not stop the remaining fields from being read.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            e,
                            fieldName + " failed to parse when parsing GetPinInfoRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    continue;
                }
            }
            // Runs after every key has been read, so a marketplaceId that is missing, JSON null,
            // or failed its own parse is caught here. identityContext and customerId may stay
            // null.
            JsonParsingUtils.checkNotNull(builder.marketplaceId, this, "marketplaceId");
            return new GetPinInfoRequest(builder);
        }

        private GetPinInfoRequest parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();

            // The caller must position the parser on the object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            for (JsonToken eventType = parser.nextToken(); JsonValidator.isInsideObject(eventType); eventType = parser.nextToken()) {
                if (eventType != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = parser.getCurrentName();
                // Moves to the value token so that VALUE_NULL can be tested and the string parser
                // starts on the value itself.
                eventType = parser.nextToken();
                try {
                    switch (fieldName) {
                        case "identityContext":
                            builder.identityContext = eventType == JsonToken.VALUE_NULL ? null : midentityContextParser.parse(parser);
                            continue;
                        case "customerId":
                            builder.customerId = eventType == JsonToken.VALUE_NULL ? null : mlegacyCustomerIdParser.parse(parser);
                            continue;
                        case "marketplaceId":
                            builder.marketplaceId = eventType == JsonToken.VALUE_NULL ? null : mmarketplaceIdParser.parse(parser);
                            continue;
                    }

                    // An unknown key's value is skipped; for an object or array, skipChildren
                    // moves past all of its nested tokens.
                    parser.skipChildren();

                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            e,
                            fieldName + " failed to parse when parsing GetPinInfoRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    continue;
                }
            }
            // Applies the same marketplaceId requirement as the tree path, so both input forms
            // accept and reject the same documents.
            JsonParsingUtils.checkNotNull(builder.marketplaceId, this, "marketplaceId");
            return new GetPinInfoRequest(builder);
        }

    }
}
