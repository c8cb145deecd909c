/*
 * Holds a request for title actions data whose fields all live in the parent
 * TitleActionsDataRequest, and builds it from JSON through a nested Parser. Parser has two entry
 * points, one for a streaming JsonParser and one for a JsonNode tree. Each entry point opens a
 * trace span and hands off to a matching parseInternal. Both parseInternal versions fill a fresh
 * Builder key by key, turn JSON null into null, pass over unknown keys, and report a
 * JsonContractException on one field while they keep going. At the end, both check identifiers,
 * deviceId and deviceTypeId before they build the request.
 */
package com.amazon.avtitleactionaggregationservice.model;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Iterator;

/**
 * Declares no fields of its own, so its state comes from TitleActionsDataRequest, and with it what
 * equals and hashCode compare.
 */
public class GetTitleActionsDataRequest extends TitleActionsDataRequest {
    /**
     * Protected constructor passes Builder object to super
     * @param builder Builder object used to construct this object
     */
    protected GetTitleActionsDataRequest(final Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        // The instanceof check rejects null and any object that is not this type or a subclass.
        // From this side, then, a plain parent-type object never equals a
        // GetTitleActionsDataRequest, whatever its fields.
        if (!(obj instanceof GetTitleActionsDataRequest)) {
            return false;
        }
        final GetTitleActionsDataRequest object = (GetTitleActionsDataRequest) obj;
        // Field comparison is left wholly to the parent's equals.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Wraps the parent's hash in a one-element array hash, which gives 31 + super.hashCode()
        // with int overflow. Two requests that are equal by the parent's fields still get the same
        // value.
        return java.util.Arrays.hashCode(new Object[] {super.hashCode()});
    }

    @Override
    public String toString() {
        // No fields are added to the helper, so the result is only the simple class name with
        // empty braces, GetTitleActionsDataRequest{}. No request values such as tokens or IDs
        // appear in it.
        final com.google.common.base.MoreObjects.ToStringHelper toStringHelper = com.google.common.base.MoreObjects.toStringHelper(this);
        return toStringHelper.toString();
    }

    /**
     * Class that should be used to build GetTitleActionsDataRequest 
     * objects
     */
    public static class Builder extends TitleActionsDataRequest.Builder {
    }


    /**
     * Holds one sub-parser per request field, built once in the constructor and reused by every
     * parse call. Both entry points share these parsers and the same field switch, so a new field
     * must be added to the constructor and to both switches.
     */
    public static class Parser extends JacksonJsonParserBase<GetTitleActionsDataRequest> {
        /**
         * Features has its own nested parser, and it needs the ObjectMapper passed in here.
         */
        private final Features.Parser mFeaturesParser;
        private final ListParser<String> mIdentifiersParser;
        private final ListParser<String> mLocaleListParser;
        /**
         * Each list element is read as a DebugMode enum constant by EnumParser.
         */
        private final ListParser<DebugMode> mEnabledDebugModesParser;
        private final SimpleParsers.StringParser mDeviceTypeIdParser;
        private final SimpleParsers.StringParser mTerritoryParser;
        private final SimpleParsers.StringParser mSessionIdParser;
        private final SimpleParsers.StringParser mDeviceIdParser;
        private final SimpleParsers.StringParser mCustomerAccessTokenParser;
        private final SimpleParsers.StringParser mMarketplaceIdParser;
        private final SimpleParsers.StringParser mIdentityContextParser;
        private final SimpleParsers.StringParser mGeoTokenParser;
        private final SimpleParsers.StringParser mIpAddressParser;
        private final SimpleParsers.StringParser mCustomerIdParser;
        /**
         * Reads a JSON object whose keys and values are both plain strings.
         */
        private final MapParser<String,String> mWeblabOverridesParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mFeaturesParser = new Features.Parser(objectMapper);
            final SimpleParsers.StringParser identifiersParser = SimpleParsers.StringParser.INSTANCE;
            mIdentifiersParser = ListParser.newParser(identifiersParser);
            final SimpleParsers.StringParser preferredLocaleListParser = SimpleParsers.StringParser.INSTANCE;
            mLocaleListParser = ListParser.newParser(preferredLocaleListParser);
            final EnumParser<DebugMode> enabledDebugModesParser = new EnumParser<>(DebugMode.class);
            mEnabledDebugModesParser = ListParser.newParser(enabledDebugModesParser);
            mDeviceTypeIdParser = SimpleParsers.StringParser.INSTANCE;
            // This one territory parser serves both homeTerritory and currentTerritory; there is
            // no separate parser field for currentTerritory.
            mTerritoryParser = SimpleParsers.StringParser.INSTANCE;
            mSessionIdParser = SimpleParsers.StringParser.INSTANCE;
            mDeviceIdParser = SimpleParsers.StringParser.INSTANCE;
            mCustomerAccessTokenParser = SimpleParsers.StringParser.INSTANCE;
            mMarketplaceIdParser = SimpleParsers.StringParser.INSTANCE;
            mIdentityContextParser = SimpleParsers.StringParser.INSTANCE;
            mGeoTokenParser = SimpleParsers.StringParser.INSTANCE;
            mIpAddressParser = SimpleParsers.StringParser.INSTANCE;
            mCustomerIdParser = SimpleParsers.StringParser.INSTANCE;
            mWeblabOverridesParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
        }

        /**
         * Precondition: p must already sit on the request's START_OBJECT, and the first check
         * enforces this. Builder fields are set as their keys appear, and any key that never
         * appears stays null.
         */
        private GetTitleActionsDataRequest parseInternal(final JsonParser p) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p);

            JsonToken currentToken;
            // Each pass moves the parser on by one token, and the loop stops once
            // JsonValidator.isInsideObject rejects that token.
            while (JsonValidator.isInsideObject(currentToken = p.nextToken())) {
                // Only a key starts a field, so any other token that reaches here is passed over
                // without action.
                if (currentToken != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = p.getCurrentName();
                // Steps from the key to its value, so the value's first token can be tested and
                // handed to a sub-parser.
                p.nextToken();

                currentToken = p.getCurrentToken();
                try {
                    // If a key repeats, each occurrence is parsed and the later value overwrites
                    // the earlier one in the builder.
                    switch(fieldName) {
                        case "homeTerritory":
                            // A JSON null is stored as null without calling the sub-parser. For
                            // example, "homeTerritory": null leaves builder.homeTerritory null,
                            // exactly as if the key were absent.
                            builder.homeTerritory = currentToken == JsonToken.VALUE_NULL ? null : mTerritoryParser.parse(p);
                            break;
                        case "sessionId":
                            builder.sessionId = currentToken == JsonToken.VALUE_NULL ? null : mSessionIdParser.parse(p);
                            break;
                        case "weblabOverrides":
                            builder.weblabOverrides = currentToken == JsonToken.VALUE_NULL ? null : mWeblabOverridesParser.parse(p);
                            break;
                        case "identifiers":
                            builder.identifiers = currentToken == JsonToken.VALUE_NULL ? null : mIdentifiersParser.parse(p);
                            break;
                        case "preferredLocaleList":
                            builder.preferredLocaleList = currentToken == JsonToken.VALUE_NULL ? null : mLocaleListParser.parse(p);
                            break;
                        case "features":
                            builder.features = currentToken == JsonToken.VALUE_NULL ? null : mFeaturesParser.parse(p);
                            break;
                        case "enabledDebugModes":
                            builder.enabledDebugModes = currentToken == JsonToken.VALUE_NULL ? null : mEnabledDebugModesParser.parse(p);
                            break;
                        case "deviceId":
                            builder.deviceId = currentToken == JsonToken.VALUE_NULL ? null : mDeviceIdParser.parse(p);
                            break;
                        case "currentTerritory":
                            builder.currentTerritory = currentToken == JsonToken.VALUE_NULL ? null : mTerritoryParser.parse(p);
                            break;
                        case "customerAccessToken":
                            builder.customerAccessToken = currentToken == JsonToken.VALUE_NULL ? null : mCustomerAccessTokenParser.parse(p);
                            break;
                        case "marketplaceId":
                            builder.marketplaceId = currentToken == JsonToken.VALUE_NULL ? null : mMarketplaceIdParser.parse(p);
                            break;
                        case "identityContext":
                            builder.identityContext = currentToken == JsonToken.VALUE_NULL ? null : mIdentityContextParser.parse(p);
                            break;
                        case "deviceTypeId":
                            builder.deviceTypeId = currentToken == JsonToken.VALUE_NULL ? null : mDeviceTypeIdParser.parse(p);
                            break;
                        case "geoToken":
                            builder.geoToken = currentToken == JsonToken.VALUE_NULL ? null : mGeoTokenParser.parse(p);
                            break;
                        case "ipAddress":
                            builder.ipAddress = currentToken == JsonToken.VALUE_NULL ? null : mIpAddressParser.parse(p);
                            break;
                        case "customerId":
                            builder.customerId = currentToken == JsonToken.VALUE_NULL ? null : mCustomerIdParser.parse(p);
                            break;
                        default:
                            // For an unknown key, skipChildren jumps over a nested object or array
                            // to its closing token and does nothing for a scalar. The next
                            // nextToken call then moves on past the skipped value.
                            p.skipChildren();
                            break;
                    }
                } catch (JsonContractException jce) {
                    // The failing field is reported and keeps whatever value the builder already
                    // held, which is null unless an earlier duplicate set it. Parsing then goes on
                    // with the next token. IOException and JsonParseException are not caught here,
                    // so they end the parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing GetTitleActionsDataRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Required fields are checked only after the loop. A field that was missing, JSON
            // null, or failed to parse above reaches this check as null. No other field is
            // checked, so the rest may stay null.
            JsonParsingUtils.checkNotNull(builder.identifiers, this, "identifiers");
            JsonParsingUtils.checkNotNull(builder.deviceId, this, "deviceId");
            JsonParsingUtils.checkNotNull(builder.deviceTypeId, this, "deviceTypeId");

            return new GetTitleActionsDataRequest(builder);
        }

        @Override
        public GetTitleActionsDataRequest parse(final JsonParser p) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is ended in finally, so it closes whether parsing returns or throws.
            final Object traceToken = serviceTypesProxy.beginTrace("GetTitleActionsDataRequest:Parse");

            try {
                return parseInternal(p);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }
        }

        @Override
        public GetTitleActionsDataRequest parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Tree input is traced under its own name, ParseTree, apart from streaming input.
            final Object traceToken = serviceTypesProxy.beginTrace("GetTitleActionsDataRequest:ParseTree");

            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }
        }

        /**
         * Gives the same field handling as the streaming version, but over a JsonNode that is
         * already built. The node must be a JSON object, and that is checked first.
         */
        private GetTitleActionsDataRequest parseInternal(final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "GetTitleActionsDataRequest");
            final Builder builder = new Builder();

            final Iterator<String> fieldNames = node.fieldNames();
            // Keys are visited in the node's own order, and the object node holds each key once,
            // so this loop needs no handling for repeated keys.
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();

                final JsonNode child = node.get(fieldName);
                try {
                    switch(fieldName) {
                        case "homeTerritory":
                            // isNull() is true only for an explicit JSON null; an absent key never
                            // reaches the switch at all.
                            builder.homeTerritory = child.isNull() ? null : mTerritoryParser.parse(child);
                            break;
                        case "sessionId":
                            builder.sessionId = child.isNull() ? null : mSessionIdParser.parse(child);
                            break;
                        case "weblabOverrides":
                            builder.weblabOverrides = child.isNull() ? null : mWeblabOverridesParser.parse(child);
                            break;
                        case "identifiers":
                            builder.identifiers = child.isNull() ? null : mIdentifiersParser.parse(child);
                            break;
                        case "preferredLocaleList":
                            builder.preferredLocaleList = child.isNull() ? null : mLocaleListParser.parse(child);
                            break;
                        case "features":
                            builder.features = child.isNull() ? null : mFeaturesParser.parse(child);
                            break;
                        case "enabledDebugModes":
                            builder.enabledDebugModes = child.isNull() ? null : mEnabledDebugModesParser.parse(child);
                            break;
                        case "deviceId":
                            builder.deviceId = child.isNull() ? null : mDeviceIdParser.parse(child);
                            break;
                        case "currentTerritory":
                            builder.currentTerritory = child.isNull() ? null : mTerritoryParser.parse(child);
                            break;
                        case "customerAccessToken":
                            builder.customerAccessToken = child.isNull() ? null : mCustomerAccessTokenParser.parse(child);
                            break;
                        case "marketplaceId":
                            builder.marketplaceId = child.isNull() ? null : mMarketplaceIdParser.parse(child);
                            break;
                        case "identityContext":
                            builder.identityContext = child.isNull() ? null : mIdentityContextParser.parse(child);
                            break;
                        case "deviceTypeId":
                            builder.deviceTypeId = child.isNull() ? null : mDeviceTypeIdParser.parse(child);
                            break;
                        case "geoToken":
                            builder.geoToken = child.isNull() ? null : mGeoTokenParser.parse(child);
                            break;
                        case "ipAddress":
                            builder.ipAddress = child.isNull() ? null : mIpAddressParser.parse(child);
                            break;
                        case "customerId":
                            builder.customerId = child.isNull() ? null : mCustomerIdParser.parse(child);
                            break;
                        // A tree needs no skipping past unknown values, so unknown keys are simply
                        // ignored.
                        default:
                            break;
                    }
                } catch (final JsonContractException jce) {
                    // As in the streaming path, the failure is reported and the field keeps its
                    // earlier value, so the loop carries on with the next key.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing GetTitleActionsDataRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // These are the same three required-field checks as the streaming path, kept identical
            // so both inputs are held to the same required fields.
            JsonParsingUtils.checkNotNull(builder.identifiers, this, "identifiers");
            JsonParsingUtils.checkNotNull(builder.deviceId, this, "deviceId");
            JsonParsingUtils.checkNotNull(builder.deviceTypeId, this, "deviceTypeId");

            return new GetTitleActionsDataRequest(builder);
        }
    }
}
