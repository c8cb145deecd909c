/*
 * Holds a client request for title-action cues for a list of identifiers on one device, and turns
 * JSON into that request. Instances are built only by the nested Parser. It reads either a
 * streaming Jackson JsonParser or a JsonNode tree into a mutable Builder, one field at a time.
 * Once the whole object is read, the private constructor copies the Builder into final fields: it
 * rejects null for the five required fields and wraps every other field in a Guava Optional. Both
 * parse paths share the same field names and the same rules for null, unknown and failing fields.
 */
package com.amazon.avtitleactionaggregationservice.model.visualcues;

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

/**
 * Request to get the title action cues for the given identifiers on a device.
 */
public class GetTitleActionsCuesRequest {
    
    /**
     * Device ID.
     */
    public final String deviceId;
    
    /**
     * Weblab overrides.
     */
    public final Optional<ImmutableMap<String, String>> weblabOverrides;
    
    /**
     * Debug modes to enable.
     */
    public final Optional<ImmutableList<DebugMode>> enabledDebugModes;
    
    /**
     * Preferred locale of the client.
     */
    public final Optional<String> preferredLocale;
    
    /**
     * Visual cues features.
     */
    public final Optional<VisualCuesFeatures> features;
    
    /**
     * GeoToken value.
     */
    public final String geoToken;
    
    /**
     * Journey ingress context.
     */
    public final Optional<String> journeyIngressContext;
    
    /**
     * Identity context.
     */
    public final String identityContext;
    
    /**
     * Device Type ID of the calling device.
     */
    public final String deviceTypeId;
    
    /**
     * List of identifiers to retrieve cues for.
     */
    public final ImmutableList<String> identifiers;
    
    /**
     * Customer access token of the customer.
     */
    public final Optional<String> customerAccessToken;
    
    /**
     * Private, so the nested Parser is the only caller; Builder has no build method of its own.
     * Required fields go through Guava's Preconditions.checkNotNull, which throws
     * NullPointerException with the given message on null. Optional fields become
     * Optional.absent() whether the JSON key was missing, was JSON null, or failed to parse.
     */
    private GetTitleActionsCuesRequest(final Builder builder) {
        this.deviceId = Preconditions.checkNotNull(builder.deviceId, "Unexpected null field: deviceId");
        this.weblabOverrides = Optional.fromNullable(builder.weblabOverrides);
        this.enabledDebugModes = Optional.fromNullable(builder.enabledDebugModes);
        this.preferredLocale = Optional.fromNullable(builder.preferredLocale);
        this.features = Optional.fromNullable(builder.features);
        this.geoToken = Preconditions.checkNotNull(builder.geoToken, "Unexpected null field: geoToken");
        this.journeyIngressContext = Optional.fromNullable(builder.journeyIngressContext);
        this.identityContext = Preconditions.checkNotNull(builder
                .identityContext, "Unexpected null field: identityContext");
        this.deviceTypeId = Preconditions.checkNotNull(builder.deviceTypeId, "Unexpected null field: deviceTypeId");
        // The list is kept as given: an empty JSON array passes this check and gives an empty
        // list, not an error.
        this.identifiers = Preconditions.checkNotNull(builder.identifiers, "Unexpected null field: identifiers");
        this.customerAccessToken = Optional.fromNullable(builder.customerAccessToken);
    }
    
    /**
     * Compares all eleven fields, with Optional fields compared as Optionals, so two absent values
     * count as equal. This must stay in step with hashCode whenever a field is added.
     */
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof GetTitleActionsCuesRequest)) {
            return false;
        }
        final GetTitleActionsCuesRequest that = (GetTitleActionsCuesRequest) other;
        return Objects.equal(this.deviceId, that.deviceId) && Objects
                .equal(this.weblabOverrides, that.weblabOverrides) && Objects
                .equal(this.enabledDebugModes, that.enabledDebugModes) && Objects
                .equal(this.preferredLocale, that.preferredLocale) && Objects
                .equal(this.features, that.features) && Objects
                .equal(this.geoToken, that.geoToken) && Objects
                .equal(this.journeyIngressContext, that.journeyIngressContext) && Objects
                .equal(this.identityContext, that.identityContext) && Objects
                .equal(this.deviceTypeId, that.deviceTypeId) && Objects
                .equal(this.identifiers, that.identifiers) && Objects
                .equal(this.customerAccessToken, that.customerAccessToken);
    }
    
    @Override
    public int hashCode() {
        // Hashes the same eleven fields in the same order that equals compares, so equal requests
        // give equal hash codes.
        return Arrays.hashCode(new Object[] {this.deviceId, this.weblabOverrides, this.enabledDebugModes, this.preferredLocale, this.features, this.geoToken, this.journeyIngressContext, this.identityContext, this.deviceTypeId, this.identifiers, this.customerAccessToken});
    }
    
    @Override
    public String toString() {
        // Prints every field by name, with Optional fields shown in their Optional form.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("deviceId", this.deviceId);
        helper.add("weblabOverrides", this.weblabOverrides);
        helper.add("enabledDebugModes", this.enabledDebugModes);
        helper.add("preferredLocale", this.preferredLocale);
        helper.add("features", this.features);
        helper.add("geoToken", this.geoToken);
        helper.add("journeyIngressContext", this.journeyIngressContext);
        helper.add("identityContext", this.identityContext);
        helper.add("deviceTypeId", this.deviceTypeId);
        helper.add("identifiers", this.identifiers);
        helper.add("customerAccessToken", this.customerAccessToken);
        return helper.toString();
    }
    
    /**
     * Builder for GetTitleActionsCuesRequest.
     */
    public static class Builder {
        /**
         * Mutable holder that the Parser fills as it meets each JSON key. Any field left null here
         * becomes absent in the request, or is rejected if it is required.
         */
        public String deviceId;
        public ImmutableMap<String, String> weblabOverrides;
        public ImmutableList<DebugMode> enabledDebugModes;
        public String preferredLocale;
        public VisualCuesFeatures features;
        public String geoToken;
        public String journeyIngressContext;
        public String identityContext;
        public String deviceTypeId;
        public ImmutableList<String> identifiers;
        public String customerAccessToken;
    }
    
    /**
     * Parser for GetTitleActionsCuesRequest.
     */
    public static class Parser extends 
            JacksonJsonParserBase<GetTitleActionsCuesRequest> {
        
        /**
         * Keeps one sub-parser per JSON field, built once in the constructor and reused for every
         * parse. The plain string fields all point to the same shared StringParser.INSTANCE.
         */
        private final ListParser<String> mIdentifiersParser;
        
        private final ListParser<DebugMode> mEnabledDebugModesParser;
        
        private final MapParser<String, String> mWeblabOverridesParser;
        
        private final SimpleParsers.StringParser mDeviceIdParser;
        
        private final SimpleParsers.StringParser mPreferredLocaleParser;
        
        private final VisualCuesFeatures.Parser mFeaturesParser;
        
        private final SimpleParsers.StringParser mGeoTokenParser;
        
        private final SimpleParsers.StringParser mJourneyIngressContextParser;
        
        private final SimpleParsers.StringParser mIdentityContextParser;
        
        private final SimpleParsers.StringParser mDeviceTypeIdParser;
        
        private final SimpleParsers.StringParser mCustomerAccessTokenParser;
        
        /**
         * The mapper goes to the base class and to the nested VisualCuesFeatures parser; the list
         * and map parsers are composed from element parsers.
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper);
            this.mIdentifiersParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
            // Each array element is mapped onto a DebugMode constant by EnumParser.
            this.mEnabledDebugModesParser = ListParser.newParser(new EnumParser<>(DebugMode.class));
            // Both keys and values of weblabOverrides are parsed as strings.
            this.mWeblabOverridesParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            this.mDeviceIdParser = SimpleParsers.StringParser.INSTANCE;
            this.mPreferredLocaleParser = SimpleParsers.StringParser.INSTANCE;
            this.mFeaturesParser = new VisualCuesFeatures.Parser(mapper);
            this.mGeoTokenParser = SimpleParsers.StringParser.INSTANCE;
            this.mJourneyIngressContextParser = SimpleParsers.StringParser.INSTANCE;
            this.mIdentityContextParser = SimpleParsers.StringParser.INSTANCE;
            this.mDeviceTypeIdParser = SimpleParsers.StringParser.INSTANCE;
            this.mCustomerAccessTokenParser = SimpleParsers.StringParser.INSTANCE;
        }
        
        /**
         * Streaming path. Fills a Builder by walking tokens from the opening brace to its matching
         * close. Each known key sends its value to the matching sub-parser. JSON null is stored as
         * null without calling a sub-parser. Unknown keys are skipped whole. After the loop, the
         * required fields are checked and the request is built.
         */
        private GetTitleActionsCuesRequest parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final GetTitleActionsCuesRequest.Builder builder = new GetTitleActionsCuesRequest.Builder();
            // Precondition: the caller must already have moved the parser onto the object's
            // START_OBJECT token; this method does not advance to it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Each call to nextToken moves one token forward. The loop keeps going while
            // isInsideObject reports that the token still lies inside this object.
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                // Only FIELD_NAME tokens start a field; any other token at this level is passed
                // over.
                if (jp.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = jp.getCurrentName();
                // Moves onto the value so that the sub-parser starts on the value's first token
                // (for example START_ARRAY for identifiers). currentToken then holds that token,
                // which is used to spot JSON null.
                jp.nextToken();
                final JsonToken currentToken = jp.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "deviceId": {
                            // JSON null is treated the same as a missing key, so an explicit null
                            // for deviceId later fails the required-field check. If a key appears
                            // twice, the later value overwrites the earlier one.
                            builder.deviceId = ((currentToken != JsonToken.VALUE_NULL) ? this.mDeviceIdParser.parse(jp) : null);
                            continue;
                        }
                        case "weblabOverrides": {
                            builder.weblabOverrides = ((currentToken != JsonToken.VALUE_NULL) ? this.mWeblabOverridesParser.parse(jp) : null);
                            continue;
                        }
                        case "enabledDebugModes": {
                            // An unknown enum name makes this sub-parser fail; if that failure is
                            // a JsonContractException, the catch below logs it and
                            // enabledDebugModes stays unset.
                            builder.enabledDebugModes = ((currentToken != JsonToken.VALUE_NULL) ? this.mEnabledDebugModesParser.parse(jp) : null);
                            continue;
                        }
                        case "preferredLocale": {
                            builder.preferredLocale = ((currentToken != JsonToken.VALUE_NULL) ? this.mPreferredLocaleParser.parse(jp) : null);
                            continue;
                        }
                        case "features": {
                            builder.features = ((currentToken != JsonToken.VALUE_NULL) ? this.mFeaturesParser.parse(jp) : null);
                            continue;
                        }
                        case "geoToken": {
                            builder.geoToken = ((currentToken != JsonToken.VALUE_NULL) ? this.mGeoTokenParser.parse(jp) : null);
                            continue;
                        }
                        case "journeyIngressContext": {
                            builder.journeyIngressContext = ((currentToken != JsonToken.VALUE_NULL) ? this.mJourneyIngressContextParser.parse(jp) : null);
                            continue;
                        }
                        case "identityContext": {
                            builder.identityContext = ((currentToken != JsonToken.VALUE_NULL) ? this.mIdentityContextParser.parse(jp) : null);
                            continue;
                        }
                        case "deviceTypeId": {
                            builder.deviceTypeId = ((currentToken != JsonToken.VALUE_NULL) ? this.mDeviceTypeIdParser.parse(jp) : null);
                            continue;
                        }
                        case "identifiers": {
                            builder.identifiers = ((currentToken != JsonToken.VALUE_NULL) ? this.mIdentifiersParser.parse(jp) : null);
                            continue;
                        }
                        case "customerAccessToken": {
                            builder.customerAccessToken = ((currentToken != JsonToken.VALUE_NULL) ? this.mCustomerAccessTokenParser.parse(jp) : null);
                            continue;
                        }
                        default: {
                            // skipChildren consumes a nested object or array, so the next
                            // nextToken lands after it. For example, "extra":{"a":[1,2]} is
                            // dropped whole and its inner "a" is never mistaken for a field of
                            // this request.
                            jp.skipChildren();
                            continue;
                        }
                    }
                }
                catch (JsonContractException jsonContractException) {
                    // A JsonContractException in one field is reported through ServiceTypesProxy
                    // and the loop moves on. The failed field keeps its earlier Builder value,
                    // usually null. Other exceptions, such as IOException, are not caught here and
                    // leave this method.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jsonContractException, fieldName + " failed to parse when parsing GetTitleActionsCuesRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Required fields are checked only after the whole object has been read, so keys may
            // arrive in any order.
            JsonParsingUtils.checkNotNull(builder.deviceId, this, "deviceId");
            JsonParsingUtils.checkNotNull(builder.geoToken, this, "geoToken");
            JsonParsingUtils.checkNotNull(builder.identityContext, this, "identityContext");
            JsonParsingUtils.checkNotNull(builder.deviceTypeId, this, "deviceTypeId");
            JsonParsingUtils.checkNotNull(builder.identifiers, this, "identifiers");
            // The constructor checks the same five fields again with Preconditions; both checks
            // must stay aligned if the set of required fields changes.
            return new GetTitleActionsCuesRequest(builder);
        }
        
        @Override
        public GetTitleActionsCuesRequest parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            // Wraps the streaming parse in a named trace; the returned token is the handle that
            // endTrace needs.
            final Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetTitleActionsCuesRequest:Parse");
            try {
                return this.parseInternal(jp);
            }
            finally {
                // Runs in finally, so the trace is closed both on success and when parsing throws.
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }
        
        @Override
        public GetTitleActionsCuesRequest parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            // Same tracing pattern as the streaming parse, but with a separate trace name for the
            // tree path.
            final Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetTitleActionsCuesRequest:ParseTree");
            try {
                return this.parseInternal(jsonNode);
            }
            finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }
        
        /**
         * Tree path, with the same field rules as the streaming parse. It rejects a node that is
         * not a JSON object, then visits each field name in the node. Each value is sent to the
         * same sub-parsers used by the streaming parse. JSON null is stored as null.
         */
        private GetTitleActionsCuesRequest parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "GetTitleActionsCuesRequest");
            final GetTitleActionsCuesRequest.Builder builder = new GetTitleActionsCuesRequest.Builder();
            final Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                // get returns the value node for a name that fieldNames just produced, so it is
                // not null; a JSON null shows up as a node whose isNull is true.
                final JsonNode fieldValue = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "deviceId": {
                            builder.deviceId = (fieldValue.isNull() ? null : this.mDeviceIdParser.parse(fieldValue));
                            continue;
                        }
                        case "weblabOverrides": {
                            builder.weblabOverrides = (fieldValue.isNull() ? null : this.mWeblabOverridesParser.parse(fieldValue));
                            continue;
                        }
                        case "enabledDebugModes": {
                            builder.enabledDebugModes = (fieldValue.isNull() ? null : this.mEnabledDebugModesParser.parse(fieldValue));
                            continue;
                        }
                        case "preferredLocale": {
                            builder.preferredLocale = (fieldValue.isNull() ? null : this.mPreferredLocaleParser.parse(fieldValue));
                            continue;
                        }
                        case "features": {
                            builder.features = (fieldValue.isNull() ? null : this.mFeaturesParser.parse(fieldValue));
                            continue;
                        }
                        case "geoToken": {
                            builder.geoToken = (fieldValue.isNull() ? null : this.mGeoTokenParser.parse(fieldValue));
                            continue;
                        }
                        case "journeyIngressContext": {
                            builder.journeyIngressContext = (fieldValue.isNull() ? null : this.mJourneyIngressContextParser.parse(fieldValue));
                            continue;
                        }
                        case "identityContext": {
                            builder.identityContext = (fieldValue.isNull() ? null : this.mIdentityContextParser.parse(fieldValue));
                            continue;
                        }
                        case "deviceTypeId": {
                            builder.deviceTypeId = (fieldValue.isNull() ? null : this.mDeviceTypeIdParser.parse(fieldValue));
                            continue;
                        }
                        case "identifiers": {
                            builder.identifiers = (fieldValue.isNull() ? null : this.mIdentifiersParser.parse(fieldValue));
                            continue;
                        }
                        case "customerAccessToken": {
                            builder.customerAccessToken = (fieldValue.isNull() ? null : this.mCustomerAccessTokenParser.parse(fieldValue));
                            continue;
                        }
                        // Unknown fields need no skipping here, because each value is a separate
                        // node rather than a position in a stream.
                        default: {
                            continue;
                        }
                    }
                }
                catch (JsonContractException jsonContractException) {
                    // Same per-field reporting as the streaming path: the failed field stays unset
                    // and parsing goes on with the next name.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jsonContractException, fieldName + " failed to parse when parsing GetTitleActionsCuesRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // For example, a node
            // {"deviceId":"d","geoToken":"g","identityContext":"i","deviceTypeId":"t"} passes
            // every field above but leaves identifiers null, so this check on identifiers is
            // reached with null.
            JsonParsingUtils.checkNotNull(builder.deviceId, this, "deviceId");
            JsonParsingUtils.checkNotNull(builder.geoToken, this, "geoToken");
            JsonParsingUtils.checkNotNull(builder.identityContext, this, "identityContext");
            JsonParsingUtils.checkNotNull(builder.deviceTypeId, this, "deviceTypeId");
            JsonParsingUtils.checkNotNull(builder.identifiers, this, "identifiers");
            return new GetTitleActionsCuesRequest(builder);
        }
    }
}
