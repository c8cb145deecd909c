/*
 * Turns a JSON object into a GetLegacyClientParentalControlsSettingsRequest, which adds no state
 * of its own to CustomerClientRequest. The nested Parser has two entry points: a streaming one
 * over JsonParser and a tree one over JsonNode. Both fill a local Builder one field at a time. A
 * field whose value breaks the JSON contract is logged and left unset, and parsing goes on with
 * the next field. After the loop, marketplaceId and client must be non-null before the request is
 * built. Each parse runs inside a trace that is opened and closed on the shared ServiceTypesProxy
 * singleton.
 */
package com.amazon.atv.parentalcontrols.legacysupport;

import com.amazon.atv.parentalcontrols.Client;
import com.amazon.atv.parentalcontrols.CustomerClientRequest;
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class GetLegacyClientParentalControlsSettingsRequest extends CustomerClientRequest {

    /**
     * Hands the builder straight to CustomerClientRequest and adds no checks of its own here.
     */
    public GetLegacyClientParentalControlsSettingsRequest(
            @Nonnull final Builder builder) {
        super(builder);
    }

    /**
     * Per-call state lives only in a local Builder, so the field parsers below are the only state
     * an instance keeps between parses.
     */
    public static class Parser extends JacksonJsonParserBase<GetLegacyClientParentalControlsSettingsRequest> {
        private final SimpleParsers.StringParser midentityContextParser;
        private final SimpleParsers.StringParser mmarketplaceIdParser;
        private final SimpleParsers.StringParser mlegacyCustomerIdParser;
        private final Client.Parser mClientParser;

        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            // The nested client object is parsed with the same ObjectMapper that this parser
            // received.
            mClientParser = new Client.Parser(objectMapper);
            // All three string fields share the single StringParser instance.
            midentityContextParser = SimpleParsers.StringParser.INSTANCE;
            mmarketplaceIdParser = SimpleParsers.StringParser.INSTANCE;
            mlegacyCustomerIdParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        @Override
        public GetLegacyClientParentalControlsSettingsRequest parse(@Nonnull JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            // The trace is begun before any parsing and ended in the finally block, so it is
            // closed even when parsing throws.
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("GetLegacyClientParentalControlsSettingsRequest:Parse");
            try {
                Builder builder = new Builder();
                // Precondition: the JsonParser must already be positioned on the object's opening
                // token, or this check rejects the input before any field is read.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

                // Each pass reads one token, and the loop stops once the validator reports that
                // the token is no longer inside this object. Values are consumed by the field
                // parsers or by skipChildren, so the only tokens this branch acts on are field
                // names.
                while (JsonValidator.isInsideObject(jp.nextToken())) {
                    JsonToken currentToken = jp.getCurrentToken();
                    if (currentToken == JsonToken.FIELD_NAME) {
                        String currentFieldName = jp.getCurrentName();
                        // Steps from the field name onto its value, which is where the field
                        // parsers and skipChildren expect to start.
                        jp.nextToken();
                        currentToken = jp.getCurrentToken();
                        try {
                            switch (currentFieldName) {
                                case "marketplaceId":
                                    String marketplaceId;
                                    // An explicit JSON null stores null without calling the string
                                    // parser; for marketplaceId that null is then rejected by the
                                    // required check after the loop.
                                    if (currentToken == JsonToken.VALUE_NULL) {
                                        marketplaceId = null;
                                    }
                                    else {
                                        marketplaceId = mmarketplaceIdParser.parse(jp);
                                    }

                                    builder.marketplaceId = marketplaceId;
                                    break;
                                // The client field follows the same rule: a null or unparseable
                                // client leaves builder.client null, which fails the later check.
                                case "client":
                                    Client client;
                                    if (currentToken == JsonToken.VALUE_NULL) {
                                        client = null;
                                    }
                                    else {
                                        client = mClientParser.parse(jp);
                                    }

                                    builder.client = client;
                                    break;
                                // identityContext is optional, so a null, absent or failed value
                                // simply stays null and nothing checks it.
                                case "identityContext":
                                    String identityContext;
                                    if (currentToken == JsonToken.VALUE_NULL) {
                                        identityContext = null;
                                    }
                                    else {
                                        identityContext = midentityContextParser.parse(jp);
                                    }

                                    builder.identityContext = identityContext;
                                    break;
                                // The JSON key "customerId" is stored in builder.customerId, and
                                // it is optional in the same way as identityContext.
                                case "customerId":
                                    String legacyCustomerId;
                                    if (currentToken == JsonToken.VALUE_NULL) {
                                        legacyCustomerId = null;
                                    }
                                    else {
                                        legacyCustomerId = mlegacyCustomerIdParser.parse(jp);
                                    }

                                    builder.customerId = legacyCustomerId;
                                    break;
                                default:
                                    // For an unknown key, skipChildren moves past a nested object
                                    // or array so that the next nextToken lands on the following
                                    // key. On a scalar it does nothing, because the value token is
                                    // already current.
                                    jp.skipChildren();
                                    break;
                            }
                        }
                        catch (JsonContractException e) {
                            // Swallow any JsonContractException so we still have a chance to deserialize other
                            // fields. Missing required fields are caught by the checks below.
                            proxy.exception(e, currentFieldName
                                    + " failed to parse when parsing GetLegacyClientParentalControlsSettingsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                    }
                }

                // Only these two fields are required. Example: {"client":{...},"customerId":"x"}
                // with no marketplaceId gets through the loop but is rejected here.
                JsonParsingUtils.checkNotNull(builder.marketplaceId, this, "marketplaceId");
                JsonParsingUtils.checkNotNull(builder.client, this, "client");
                return new GetLegacyClientParentalControlsSettingsRequest(builder);
            } finally {
                // Runs on every exit path, including a failed required check.
                proxy.endTrace(trace);
            }
        }

        /**
         * Tree variant with the same fields and null rules. It has no default branch, so unknown
         * keys are not matched and are ignored; the whole tree is already in memory, so nothing
         * needs skipping.
         */
        @Nonnull
        @Override
        public GetLegacyClientParentalControlsSettingsRequest parse(@Nonnull JsonNode node)
                throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("GetLegacyClientParentalControlsSettingsRequest:ParseTree");
            try {
                // Rejects arrays, scalars and other non-object nodes before any field is read.
                JsonParsingUtils.throwIfNotObject(node, "GetLegacyClientParentalControlsSettingsRequest");
                final Builder builder = new Builder();

                Iterator<String> fieldsIterator = node.fieldNames();
                while (fieldsIterator.hasNext()) {
                    String fieldName = fieldsIterator.next();
                    // Because the name comes from this node's own field list, get returns that
                    // field's value, and a JSON null shows up as a node whose isNull is true.
                    JsonNode currentNode = node.get(fieldName);
                    try {
                        switch (fieldName) {
                            case "marketplaceId":
                                String marketplaceId;
                                if (currentNode.isNull()) {
                                    marketplaceId = null;
                                }
                                else {
                                    marketplaceId = mmarketplaceIdParser.parse(currentNode);
                                }

                                builder.marketplaceId = marketplaceId;
                                break;
                            case "client":
                                Client client;
                                if (currentNode.isNull()) {
                                    client = null;
                                }
                                else {
                                    client = mClientParser.parse(currentNode);
                                }

                                builder.client = client;
                                break;
                            case "identityContext":
                                String identityContext;
                                if (currentNode.isNull()) {
                                    identityContext = null;
                                }
                                else {
                                    identityContext = midentityContextParser.parse(currentNode);
                                }

                                builder.identityContext = identityContext;
                                break;
                            case "customerId":
                                String legacyCustomerId;
                                if (currentNode.isNull()) {
                                    legacyCustomerId = null;
                                }
                                else {
                                    legacyCustomerId = mlegacyCustomerIdParser.parse(currentNode);
                                }

                                builder.customerId = legacyCustomerId;
                                break;
                        }
                    }
                    catch (JsonContractException e) {
                        // Swallow any JsonContractException so we still have a chance to deserialize other
                        // fields. Missing required fields are caught by the checks below.
                        proxy.exception(e, fieldName
                                + " failed to parse when parsing GetLegacyClientParentalControlsSettingsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                // These are the same required-field checks as the streaming path, so both entry
                // points accept and reject the same inputs.
                JsonParsingUtils.checkNotNull(builder.marketplaceId, this, "marketplaceId");
                JsonParsingUtils.checkNotNull(builder.client, this, "client");
                return new GetLegacyClientParentalControlsSettingsRequest(builder);
            } finally {
                proxy.endTrace(trace);
            }
        }
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GetLegacyClientParentalControlsSettingsRequest)) {
            return false;
        }
        GetLegacyClientParentalControlsSettingsRequest that = (GetLegacyClientParentalControlsSettingsRequest) obj;
        // Equality rests entirely on the CustomerClientRequest comparison, since this class holds
        // no fields of its own.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Wraps the superclass hash in a one-element array. The number differs from
        // super.hashCode(), but equal objects still hash alike, which keeps hashCode consistent
        // with equals.
        return Arrays.hashCode(new Object[]{
                super.hashCode(),
        });
    }

    @Override
    public String toString() {
        // No fields are added, so the output is just
        // "GetLegacyClientParentalControlsSettingsRequest{}" and shows none of the inherited
        // values.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        return helper.toString();
    }

    /**
     * Adds nothing: the parser sets marketplaceId, client, identityContext and customerId, all
     * inherited from CustomerClientRequest.Builder.
     */
    public static class Builder
            extends CustomerClientRequest.Builder {
    }
}
