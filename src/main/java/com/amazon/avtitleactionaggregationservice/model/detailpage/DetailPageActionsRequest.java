/*
 * Models the JSON request for detail page actions, with five required fields (deviceTypeId,
 * identifiers, deviceId, geoToken, identityContext) and seven optional ones, including nested
 * DetailPageFeatures, debug modes, a locale list and a weblab overrides map. The Parser reads
 * either a streaming JsonParser or a Jackson tree node into a mutable Builder, sends each known
 * field name to its own sub-parser, and treats JSON null as unset. After the loop, the five
 * required fields are checked through JsonParsingUtils before the private constructor runs. That
 * constructor wraps optional values in Guava Optional and rejects a null required value with
 * Preconditions. Field-level contract failures are reported and skipped, so a bad optional field
 * degrades to absent rather than failing the request.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.avtitleactionaggregationservice.model.DebugMode;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class DetailPageActionsRequest {
    /**
     * Nested feature block; absent when omitted, null, or rejected by DetailPageFeatures.Parser.
     */
    public final Optional<DetailPageFeatures> features;
    public final String deviceTypeId;
    public final Optional<String> sessionId;
    /**
     * Required list; it may be empty, since the constructor rejects only null.
     */
    public final ImmutableList<String> identifiers;
    public final String deviceId;
    /**
     * Debug modes parsed through an EnumParser over DebugMode; absent when the key is missing or
     * null.
     */
    public final Optional<ImmutableList<DebugMode>> enabledDebugModes;
    public final String geoToken;
    public final Optional<String> journeyIngressContext;
    public final Optional<ImmutableList<String>> preferredLocaleList;
    /**
     * String-to-string overrides map; absent unless the JSON supplied a non-null value that the
     * MapParser accepted.
     */
    public final Optional<ImmutableMap<String, String>> weblabOverrides;
    public final String identityContext;
    /**
     * Optional token carried with the request; absent when omitted or null.
     */
    public final Optional<String> customerAccessToken;

    /**
     * Copies the Builder's values into final fields, wrapping the seven optional ones with
     * Optional.fromNullable so null becomes absent.
     */
    private DetailPageActionsRequest(final Builder builder) {
        features = Optional.fromNullable(builder.features);
        // Preconditions.checkNotNull throws NullPointerException with this message when a request
        // is built without deviceTypeId; the Parser checks the same five required fields before
        // reaching this constructor.
        deviceTypeId = Preconditions.checkNotNull(builder.deviceTypeId,"Unexpected null field: deviceTypeId");
        sessionId = Optional.fromNullable(builder.sessionId);
        identifiers = Preconditions.checkNotNull(builder.identifiers,"Unexpected null field: identifiers");
        deviceId = Preconditions.checkNotNull(builder.deviceId,"Unexpected null field: deviceId");
        enabledDebugModes = Optional.fromNullable(builder.enabledDebugModes);
        geoToken = Preconditions.checkNotNull(builder.geoToken,"Unexpected null field: geoToken");
        journeyIngressContext = Optional.fromNullable(builder.journeyIngressContext);
        preferredLocaleList = Optional.fromNullable(builder.preferredLocaleList);
        weblabOverrides = Optional.fromNullable(builder.weblabOverrides);
        identityContext = Preconditions.checkNotNull(builder.identityContext,"Unexpected null field: identityContext");
        customerAccessToken = Optional.fromNullable(builder.customerAccessToken);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof DetailPageActionsRequest)) return false;

        DetailPageActionsRequest other = (DetailPageActionsRequest) o;

        // Compares all twelve fields; Optional fields match absent to absent and present values by
        // their contents.
        return  Objects.equal(features, other.features)
            && Objects.equal(deviceTypeId, other.deviceTypeId)
            && Objects.equal(sessionId, other.sessionId)
            && Objects.equal(identifiers, other.identifiers)
            && Objects.equal(deviceId, other.deviceId)
            && Objects.equal(enabledDebugModes, other.enabledDebugModes)
            && Objects.equal(geoToken, other.geoToken)
            && Objects.equal(journeyIngressContext, other.journeyIngressContext)
            && Objects.equal(preferredLocaleList, other.preferredLocaleList)
            && Objects.equal(weblabOverrides, other.weblabOverrides)
            && Objects.equal(identityContext, other.identityContext)
            && Objects.equal(customerAccessToken, other.customerAccessToken);
    }

    @Override
    public int hashCode() {
        // Hashes the same twelve fields that equals compares, so equal requests get equal hash
        // codes.
        return Arrays.hashCode(new Object[]{
            features,
            deviceTypeId,
            sessionId,
            identifiers,
            deviceId,
            enabledDebugModes,
            geoToken,
            journeyIngressContext,
            preferredLocaleList,
            weblabOverrides,
            identityContext,
            customerAccessToken
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("features", features);
        toStringHelper.add("deviceTypeId", deviceTypeId);
        toStringHelper.add("sessionId", sessionId);
        toStringHelper.add("identifiers", identifiers);
        toStringHelper.add("deviceId", deviceId);
        toStringHelper.add("enabledDebugModes", enabledDebugModes);
        toStringHelper.add("geoToken", geoToken);
        toStringHelper.add("journeyIngressContext", journeyIngressContext);
        toStringHelper.add("preferredLocaleList", preferredLocaleList);
        toStringHelper.add("weblabOverrides", weblabOverrides);
        toStringHelper.add("identityContext", identityContext);
        toStringHelper.add("customerAccessToken", customerAccessToken);
        return toStringHelper.toString();
    }

    /**
     * Public mutable fields let the Parser assign each value as its JSON key is met.
     */
    public static class Builder {
        public DetailPageFeatures features;
        public String deviceTypeId;
        public String sessionId;
        public ImmutableList<String> identifiers;
        public String deviceId;
        public ImmutableList<DebugMode> enabledDebugModes;
        public String geoToken;
        public String journeyIngressContext;
        public ImmutableList<String> preferredLocaleList;
        public ImmutableMap<String, String> weblabOverrides;
        public String identityContext;
        public String customerAccessToken;

        /**
         * Starting every field at null is what lets the post-parse checks detect a required key
         * that never arrived.
         */
        public Builder() {
            features = null;
            deviceTypeId = null;
            sessionId = null;
            identifiers = null;
            deviceId = null;
            enabledDebugModes = null;
            geoToken = null;
            journeyIngressContext = null;
            preferredLocaleList = null;
            weblabOverrides = null;
            identityContext = null;
            customerAccessToken = null;
        }
    }

    /**
     * Holds one sub-parser per field, built once in the constructor and reused for every parse.
     */
    public static class Parser extends JacksonJsonParserBase<DetailPageActionsRequest> {
        private final DetailPageFeatures.Parser mDetailPageFeaturesParser;
        private final ListParser<String> mIdentifiersParser;
        private final ListParser<DebugMode> mEnabledDebugModesParser;
        private final ListParser<String> mLocaleListParser;
        private final MapParser<String, String> mWeblabOverridesParser;
        private final SimpleParsers.StringParser mDeviceTypeIdParser;
        private final SimpleParsers.StringParser mSessionIdParser;
        private final SimpleParsers.StringParser mDeviceIdParser;
        private final SimpleParsers.StringParser mGeoTokenParser;
        private final SimpleParsers.StringParser mJourneyIngressContextParser;
        private final SimpleParsers.StringParser mIdentityContextParser;
        private final SimpleParsers.StringParser mCustomerAccessTokenParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            // The nested features parser shares this parser's ObjectMapper.
            mDetailPageFeaturesParser = new DetailPageFeatures.Parser(objectMapper);
            // Identifiers and the locale list each get their own ListParser over the shared string
            // parser.
            mIdentifiersParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
            mEnabledDebugModesParser = ListParser.newParser(new EnumParser<>(DebugMode.class));
            mLocaleListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
            mWeblabOverridesParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            // All seven plain string fields use the same shared StringParser instance; the
            // separate fields only name the role.
            mDeviceTypeIdParser = SimpleParsers.StringParser.INSTANCE;
            mSessionIdParser = SimpleParsers.StringParser.INSTANCE;
            mDeviceIdParser = SimpleParsers.StringParser.INSTANCE;
            mGeoTokenParser = SimpleParsers.StringParser.INSTANCE;
            mJourneyIngressContextParser = SimpleParsers.StringParser.INSTANCE;
            mIdentityContextParser = SimpleParsers.StringParser.INSTANCE;
            mCustomerAccessTokenParser = SimpleParsers.StringParser.INSTANCE;
        }

        private DetailPageActionsRequest parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Requires the caller to have positioned jp on the request's opening brace.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            // Each iteration advances one token, and the loop ends once isInsideObject reports
            // false for the token just read.
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                // Passes over any token that is not a field name, so only keys start a case below.
                if (jp.getCurrentToken() != JsonToken.FIELD_NAME) continue;
                final String fieldName = jp.getCurrentName();
                // Steps onto the value; for an object or array this is its start token, which is
                // where the sub-parser begins.
                jp.nextToken();
                final JsonToken token = jp.getCurrentToken();

                try {
                    // If a key appears twice, the later value overwrites the earlier one in the
                    // Builder.
                    switch (fieldName) {
                        // A JSON null never reaches a sub-parser and leaves the field null. An
                        // optional field then becomes absent, while a required field fails the
                        // check after the loop.
                        case "features":
                            builder.features = (token == JsonToken.VALUE_NULL) ? null : mDetailPageFeaturesParser.parse(jp);
                            break;
                        case "deviceTypeId":
                            builder.deviceTypeId = (token == JsonToken.VALUE_NULL) ? null : mDeviceTypeIdParser.parse(jp);
                            break;
                        case "sessionId":
                            builder.sessionId = (token == JsonToken.VALUE_NULL) ? null : mSessionIdParser.parse(jp);
                            break;
                        case "identifiers":
                            builder.identifiers = (token == JsonToken.VALUE_NULL) ? null : mIdentifiersParser.parse(jp);
                            break;
                        case "deviceId":
                            builder.deviceId = (token == JsonToken.VALUE_NULL) ? null : mDeviceIdParser.parse(jp);
                            break;
                        case "enabledDebugModes":
                            builder.enabledDebugModes = (token == JsonToken.VALUE_NULL) ? null : mEnabledDebugModesParser.parse(jp);
                            break;
                        case "geoToken":
                            builder.geoToken = (token == JsonToken.VALUE_NULL) ? null : mGeoTokenParser.parse(jp);
                            break;
                        case "journeyIngressContext":
                            builder.journeyIngressContext = (token == JsonToken.VALUE_NULL) ? null : mJourneyIngressContextParser.parse(jp);
                            break;
                        case "preferredLocaleList":
                            // The JSON key preferredLocaleList is read with the parser named for
                            // the locale list.
                            builder.preferredLocaleList = (token == JsonToken.VALUE_NULL) ? null : mLocaleListParser.parse(jp);
                            break;
                        case "weblabOverrides":
                            builder.weblabOverrides = (token == JsonToken.VALUE_NULL) ? null : mWeblabOverridesParser.parse(jp);
                            break;
                        case "identityContext":
                            builder.identityContext = (token == JsonToken.VALUE_NULL) ? null : mIdentityContextParser.parse(jp);
                            break;
                        case "customerAccessToken":
                            builder.customerAccessToken = (token == JsonToken.VALUE_NULL) ? null : mCustomerAccessTokenParser.parse(jp);
                            break;
                        default:
                            // Unrecognized keys are skipped with their whole subtree, so a nested
                            // object's keys are not read as request fields.
                            jp.skipChildren();
                    }
                } catch (JsonContractException e) {
                    // If deviceId holds a value the string parser rejects with
                    // JsonContractException, the failure is reported here, deviceId stays null,
                    // and the check after the loop rejects the request. A failing optional field
                    // such as sessionId just ends up absent.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing DetailPageActionsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }

            }

            // Required fields are checked only after every key is read, because JSON keys may come
            // in any order.
            JsonParsingUtils.checkNotNull(builder.deviceTypeId, this, "deviceTypeId");
            JsonParsingUtils.checkNotNull(builder.identifiers, this, "identifiers");
            JsonParsingUtils.checkNotNull(builder.deviceId, this, "deviceId");
            JsonParsingUtils.checkNotNull(builder.geoToken, this, "geoToken");
            JsonParsingUtils.checkNotNull(builder.identityContext, this, "identityContext");
            return new DetailPageActionsRequest(builder);
        }

        @Override
        public DetailPageActionsRequest parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            // The trace ends in finally, so it is closed even when a required field is missing.
            final Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("DetailPageActionsRequest:Parse");
            try {
                return parseInternal(jp);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }

        private DetailPageActionsRequest parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Non-object input fails here, before a Builder is made.
            JsonParsingUtils.throwIfNotObject(node, "DetailPageActionsRequest");

            final Builder builder = new Builder();

            // Iterates only the keys present in the node, so a key absent from the JSON never
            // touches its Builder field.
            final Iterator<String> properties = node.fieldNames();

            while (properties.hasNext()) {
                final String fieldName = properties.next();
                // fieldNode is not null here, because the name came from this node's own key set.
                final JsonNode fieldNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "features":
                            // Same null handling as the streaming path: JSON null leaves the
                            // Builder field unset.
                            builder.features = (fieldNode.isNull()) ? null : mDetailPageFeaturesParser.parse(fieldNode);
                            break;
                        case "deviceTypeId":
                            builder.deviceTypeId = (fieldNode.isNull()) ? null : mDeviceTypeIdParser.parse(fieldNode);
                            break;
                        case "sessionId":
                            builder.sessionId = (fieldNode.isNull()) ? null : mSessionIdParser.parse(fieldNode);
                            break;
                        case "identifiers":
                            // For identifiers: [] this stores an empty list, which passes the
                            // required check because only null fails it.
                            builder.identifiers = (fieldNode.isNull()) ? null : mIdentifiersParser.parse(fieldNode);
                            break;
                        case "deviceId":
                            builder.deviceId = (fieldNode.isNull()) ? null : mDeviceIdParser.parse(fieldNode);
                            break;
                        case "enabledDebugModes":
                            builder.enabledDebugModes = (fieldNode.isNull()) ? null : mEnabledDebugModesParser.parse(fieldNode);
                            break;
                        case "geoToken":
                            builder.geoToken = (fieldNode.isNull()) ? null : mGeoTokenParser.parse(fieldNode);
                            break;
                        case "journeyIngressContext":
                            builder.journeyIngressContext = (fieldNode.isNull()) ? null : mJourneyIngressContextParser.parse(fieldNode);
                            break;
                        case "preferredLocaleList":
                            builder.preferredLocaleList = (fieldNode.isNull()) ? null : mLocaleListParser.parse(fieldNode);
                            break;
                        case "weblabOverrides":
                            builder.weblabOverrides = (fieldNode.isNull()) ? null : mWeblabOverridesParser.parse(fieldNode);
                            break;
                        case "identityContext":
                            builder.identityContext = (fieldNode.isNull()) ? null : mIdentityContextParser.parse(fieldNode);
                            break;
                        case "customerAccessToken":
                            builder.customerAccessToken = (fieldNode.isNull()) ? null : mCustomerAccessTokenParser.parse(fieldNode);
                            break;
                        default:
                            // Unknown keys are ignored; the tree is already built, so there is
                            // nothing to skip.
                            break;
                    }
                } catch (JsonContractException e) {
                    // Reports the failure and continues, so the required checks below decide
                    // whether the request is built.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing DetailPageActionsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Same five required checks as the streaming path, so both entry points are equally
            // strict.
            JsonParsingUtils.checkNotNull(builder.deviceTypeId, this, "deviceTypeId");
            JsonParsingUtils.checkNotNull(builder.identifiers, this, "identifiers");
            JsonParsingUtils.checkNotNull(builder.deviceId, this, "deviceId");
            JsonParsingUtils.checkNotNull(builder.geoToken, this, "geoToken");
            JsonParsingUtils.checkNotNull(builder.identityContext, this, "identityContext");
            return new DetailPageActionsRequest(builder);
        }

        @Override
        public DetailPageActionsRequest parse(final JsonNode node) throws IOException, JsonContractException {
            // Uses a trace name distinct from the streaming entry point, so the two paths can be
            // told apart.
            final Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("DetailPageActionsRequest:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }

    }
}
