/*
 * Models a request for live-playback URLs as eleven optional fields and builds it from JSON,
 * either from a Jackson token stream or from an already-parsed JsonNode tree. Both parsing paths
 * fill a mutable Builder one JSON key at a time and then pass it to the constructor, which wraps
 * each value with Optional.fromNullable. As a result, a missing key, an explicit JSON null and a
 * field that failed to parse all end up as an absent Optional. Nested objects, the ad-parameter
 * map, booleans, strings and the consumption-type enum are handed to sub-parsers that are created
 * once per Parser. Each public parse call is bracketed by a begin/end trace on the shared
 * ServiceTypesProxy instance.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.urlvending.types.GetLivePlaybackUrlsConsumptionType;
import com.android.tools.r8.GeneratedOutlineSupport;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Immutable value holder: every field is final and is set once in the constructor, and equals,
 * hashCode and toString all cover the same eleven fields.
 */
public class GetLivePlaybackUrlsRequest {
    /**
     * Fields are never null; a value that was not supplied is represented by Optional.absent().
     */
    public final Optional<GetLivePlaybackUrlsCustomerInfo> customerInfo;
    public final Optional<GetLivePlaybackUrlsTitleInfo> titleInfo;
    public final Optional<ImmutableMap<String, String>> adParams;
    public final Optional<Boolean> withDebugInfo;
    public final Optional<GetLivePlaybackUrlsConsumptionType> consumptionType;
    public final Optional<String> capVideoQuality;
    public final Optional<String> marketplaceId;
    public final Optional<GetLivePlaybackUrlsDeviceInfo> deviceInfo;
    public final Optional<Boolean> daiDesired;
    public final Optional<String> playbackSessionTicket;
    public final Optional<String> passthroughAdParams;

    /**
     * Reads each Builder field once, so changing the Builder afterwards does not affect this
     * request. Any null Builder field becomes Optional.absent(). Both parsers pass null for the
     * Void argument.
     */
    public GetLivePlaybackUrlsRequest(Builder builder, Void unused) {
        this.customerInfo = Optional.fromNullable(builder.customerInfo);
        this.titleInfo = Optional.fromNullable(builder.titleInfo);
        this.adParams = Optional.fromNullable(builder.adParams);
        this.withDebugInfo = Optional.fromNullable(builder.withDebugInfo);
        this.consumptionType = Optional.fromNullable(builder.consumptionType);
        this.capVideoQuality = Optional.fromNullable(builder.capVideoQuality);
        this.marketplaceId = Optional.fromNullable(builder.marketplaceId);
        this.deviceInfo = Optional.fromNullable(builder.deviceInfo);
        this.daiDesired = Optional.fromNullable(builder.daiDesired);
        this.playbackSessionTicket = Optional.fromNullable(builder.playbackSessionTicket);
        this.passthroughAdParams = Optional.fromNullable(builder.passthroughAdParams);
    }

    @Override
    public boolean equals(Object obj) {
        // Starts as true and is cleared only if some field comparison fails, so the method returns
        // true exactly when all eleven Optionals match.
        boolean z = true;
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GetLivePlaybackUrlsRequest)) {
            return false;
        }
        GetLivePlaybackUrlsRequest getLivePlaybackUrlsRequest = (GetLivePlaybackUrlsRequest) obj;
        // Objects.equal is null-safe, and two absent Optionals compare equal, so requests that
        // omit the same keys can still be equal. The first mismatching field short-circuits the
        // rest.
        if (!Objects.equal(this.customerInfo, getLivePlaybackUrlsRequest.customerInfo)
                || !Objects.equal(this.titleInfo, getLivePlaybackUrlsRequest.titleInfo)
                || !Objects.equal(this.adParams, getLivePlaybackUrlsRequest.adParams)
                || !Objects.equal(this.withDebugInfo, getLivePlaybackUrlsRequest.withDebugInfo)
                || !Objects.equal(this.consumptionType, getLivePlaybackUrlsRequest.consumptionType)
                || !Objects.equal(this.capVideoQuality, getLivePlaybackUrlsRequest.capVideoQuality)
                || !Objects.equal(this.marketplaceId, getLivePlaybackUrlsRequest.marketplaceId)
                || !Objects.equal(this.deviceInfo, getLivePlaybackUrlsRequest.deviceInfo)
                || !Objects.equal(this.daiDesired, getLivePlaybackUrlsRequest.daiDesired)
                || !Objects.equal(this.playbackSessionTicket, getLivePlaybackUrlsRequest.playbackSessionTicket)
                || !Objects.equal(this.passthroughAdParams, getLivePlaybackUrlsRequest.passthroughAdParams)) {
            z = false;
        }
        return z;
    }

    @Override
    public int hashCode() {
        // Hashes the same eleven fields that equals compares, which keeps equal requests at equal
        // hash codes. Adding a field to one of the two methods without the other would break that
        // contract.
        return Arrays.hashCode(new Object[]{this.customerInfo, this.titleInfo, this.adParams, this.withDebugInfo, this.consumptionType, this.capVideoQuality, this.marketplaceId, this.deviceInfo, this.daiDesired, this.playbackSessionTicket, this.passthroughAdParams});
    }

    @Override
    public String toString() {
        // Each entry prints the Optional wrapper itself, so a missing marketplace shows as
        // Optional.absent() rather than null.
        MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("customerInfo", this.customerInfo);
        stringHelper.add("titleInfo", this.titleInfo);
        stringHelper.add("adParams", this.adParams);
        stringHelper.add("withDebugInfo", this.withDebugInfo);
        stringHelper.add("consumptionType", this.consumptionType);
        stringHelper.add("capVideoQuality", this.capVideoQuality);
        stringHelper.add("marketplaceId", this.marketplaceId);
        stringHelper.add("deviceInfo", this.deviceInfo);
        stringHelper.add("daiDesired", this.daiDesired);
        stringHelper.add("playbackSessionTicket", this.playbackSessionTicket);
        stringHelper.add("passthroughAdParams", this.passthroughAdParams);
        return stringHelper.toString();
    }

    /**
     * Mutable staging area used by both parse paths. All fields start null and are overwritten
     * each time their key is seen, so for a duplicate key the last occurrence wins.
     */
    public static class Builder {
        public ImmutableMap<String, String> adParams;
        public String capVideoQuality;
        public GetLivePlaybackUrlsConsumptionType consumptionType;
        public GetLivePlaybackUrlsCustomerInfo customerInfo;
        public Boolean daiDesired;
        public GetLivePlaybackUrlsDeviceInfo deviceInfo;
        public String marketplaceId;
        public String passthroughAdParams;
        public String playbackSessionTicket;
        public GetLivePlaybackUrlsTitleInfo titleInfo;
        public Boolean withDebugInfo;
    }

    /**
     * Turns a JSON object into a GetLivePlaybackUrlsRequest. Sub-parsers are built once in the
     * constructor and reused for every parse call on this instance.
     */
    public static class Parser extends JacksonJsonParserBase<GetLivePlaybackUrlsRequest> {
        public final MapParser<String, String> mAdParamMapParser;
        public final SimpleParsers.BooleanParser mbooleanParser;
        public final EnumParser<GetLivePlaybackUrlsConsumptionType> mGetLivePlaybackUrlsConsumptionTypeParser;
        public final GetLivePlaybackUrlsCustomerInfo.Parser mGetLivePlaybackUrlsCustomerInfoParser;
        public final GetLivePlaybackUrlsDeviceInfo.Parser mGetLivePlaybackUrlsDeviceInfoParser;
        public final GetLivePlaybackUrlsTitleInfo.Parser mGetLivePlaybackUrlsTitleInfoParser;
        public final SimpleParsers.StringParser mStringParser;

        /**
         * The ObjectMapper is passed to the three nested-object parsers so that they can parse
         * with the same mapper.
         */
        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            this.mGetLivePlaybackUrlsDeviceInfoParser = new GetLivePlaybackUrlsDeviceInfo.Parser(objectMapper);
            SimpleParsers.StringParser stringParser = SimpleParsers.StringParser.INSTANCE;
            // The same string parser instance decodes both the keys and the values of the adParams
            // map.
            this.mAdParamMapParser = MapParser.newParser(stringParser, stringParser);
            this.mbooleanParser = SimpleParsers.BooleanParser.INSTANCE;
            this.mGetLivePlaybackUrlsTitleInfoParser = new GetLivePlaybackUrlsTitleInfo.Parser(objectMapper);
            this.mGetLivePlaybackUrlsConsumptionTypeParser = new EnumParser<>(GetLivePlaybackUrlsConsumptionType.class);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            this.mGetLivePlaybackUrlsCustomerInfoParser = new GetLivePlaybackUrlsCustomerInfo.Parser(objectMapper);
        }

        @Override
        public GetLivePlaybackUrlsRequest parse(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            // The trace is ended in the finally block, so it is closed even when parseInternal
            // throws an IOException or JsonContractException.
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object obj = serviceTypesProxy.beginTrace("GetLivePlaybackUrlsRequest:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                serviceTypesProxy.endTrace(obj);
            }
        }

        /**
         * Tree variant of parse; it uses a separate trace label so that stream and tree parsing
         * can be told apart.
         */
        @Override
        public GetLivePlaybackUrlsRequest parse(JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object obj = serviceTypesProxy.beginTrace("GetLivePlaybackUrlsRequest:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(obj);
            }
        }

        private GetLivePlaybackUrlsRequest parseInternal(JsonNode jsonNode) throws IOException, JsonContractException {
            // Precondition: the node must be a JSON object; any other node type is rejected before
            // a Builder is created.
            JsonParsingUtils.throwIfNotObject(jsonNode, "GetLivePlaybackUrlsRequest");
            Builder builder = new Builder();
            // An object node yields each field name once, so this loop never visits the same key
            // twice.
            Iterator<String> fieldNames = jsonNode.fieldNames();
            // Each pass handles one key. The loop exits only through the return once all names
            // have been consumed.
            while (true) {
                boolean hasNext = fieldNames.hasNext();
                // These locals are reset to null on every pass. Without the reset, a JSON null in
                // one field would copy a value left over from an earlier field of the same type,
                // for example marketplaceId inheriting the capVideoQuality string.
                GetLivePlaybackUrlsDeviceInfo deviceInfo = null;
                GetLivePlaybackUrlsConsumptionType consumptionType = null;
                ImmutableMap<String, String> adParams = null;
                GetLivePlaybackUrlsTitleInfo titleInfo = null;
                GetLivePlaybackUrlsCustomerInfo customerInfo = null;
                Boolean booleanValue = null;
                String stringValue = null;
                // With no names left, the request is built from whatever the Builder holds. An
                // empty object {} gives a request whose eleven fields are all absent.
                if (!hasNext) {
                    return new GetLivePlaybackUrlsRequest(builder, null);
                }
                String fieldName = fieldNames.next();
                JsonNode fieldNode = jsonNode.get(fieldName);
                // Stays -1 for any key not listed below, which sends it to the default branch.
                int fieldIndex = -1;
                try {
                    // Maps each known key to an index that follows the declaration order of the
                    // fields, from customerInfo 0 to passthroughAdParams 10. For example,
                    // "deviceInfo" becomes 7.
                    switch (fieldName) {
                        case "titleInfo":
                            fieldIndex = 1;
                            break;
                        case "adParams":
                            fieldIndex = 2;
                            break;
                        case "playbackSessionTicket":
                            fieldIndex = 9;
                            break;
                        case "capVideoQuality":
                            fieldIndex = 5;
                            break;
                        case "daiDesired":
                            fieldIndex = 8;
                            break;
                        case "consumptionType":
                            fieldIndex = 4;
                            break;
                        case "withDebugInfo":
                            fieldIndex = 3;
                            break;
                        case "deviceInfo":
                            fieldIndex = 7;
                            break;
                        case "customerInfo":
                            fieldIndex = 0;
                            break;
                        case "passthroughAdParams":
                            fieldIndex = 10;
                            break;
                        case "marketplaceId":
                            fieldIndex = 6;
                            break;
                        default:
                            break;
                    }
                    // Each case parses a value only when it is not JSON null, then always assigns
                    // the result. Given {"daiDesired":null,"marketplaceId":"X"}, daiDesired
                    // becomes absent and marketplaceId becomes Optional.of("X").
                    switch (fieldIndex) {
                        case 0:
                            if (!fieldNode.isNull()) {
                                customerInfo = mGetLivePlaybackUrlsCustomerInfoParser.parse(fieldNode);
                            }
                            // The assignment happens even when the value was null, so the Builder
                            // field is explicitly cleared rather than left as it was.
                            builder.customerInfo = customerInfo;
                            continue;
                        case 1:
                            if (!fieldNode.isNull()) {
                                titleInfo = mGetLivePlaybackUrlsTitleInfoParser.parse(fieldNode);
                            }
                            builder.titleInfo = titleInfo;
                            continue;
                        case 2:
                            if (!fieldNode.isNull()) {
                                adParams = mAdParamMapParser.parse(fieldNode);
                            }
                            builder.adParams = adParams;
                            continue;
                        case 3:
                            if (!fieldNode.isNull()) {
                                booleanValue = mbooleanParser.parse(fieldNode);
                            }
                            builder.withDebugInfo = booleanValue;
                            continue;
                        case 4:
                            if (!fieldNode.isNull()) {
                                consumptionType = mGetLivePlaybackUrlsConsumptionTypeParser.parse(fieldNode);
                            }
                            builder.consumptionType = consumptionType;
                            continue;
                        case 5:
                            if (!fieldNode.isNull()) {
                                stringValue = mStringParser.parse(fieldNode);
                            }
                            builder.capVideoQuality = stringValue;
                            continue;
                        case 6:
                            if (!fieldNode.isNull()) {
                                stringValue = mStringParser.parse(fieldNode);
                            }
                            builder.marketplaceId = stringValue;
                            continue;
                        case 7:
                            if (!fieldNode.isNull()) {
                                deviceInfo = mGetLivePlaybackUrlsDeviceInfoParser.parse(fieldNode);
                            }
                            builder.deviceInfo = deviceInfo;
                            continue;
                        case 8:
                            if (!fieldNode.isNull()) {
                                booleanValue = mbooleanParser.parse(fieldNode);
                            }
                            builder.daiDesired = booleanValue;
                            continue;
                        case 9:
                            if (!fieldNode.isNull()) {
                                stringValue = mStringParser.parse(fieldNode);
                            }
                            builder.playbackSessionTicket = stringValue;
                            continue;
                        case 10:
                            if (!fieldNode.isNull()) {
                                stringValue = mStringParser.parse(fieldNode);
                            }
                            builder.passthroughAdParams = stringValue;
                            continue;
                        // Unknown keys are ignored. Nothing needs to be skipped here because the
                        // tree already holds the whole value.
                        default:
                            continue;
                    }
                } catch (JsonContractException e) {
                    // A malformed field is reported and skipped; parsing continues with the next field.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            GeneratedOutlineSupport.outline21(fieldName,
                            " failed to parse when parsing GetLivePlaybackUrlsRequest so we may drop this from the response (if field was required). Will try to continue parsing."));
                }
            }
        }

        /**
         * Streaming variant. It reads tokens directly from the parser and returns once the
         * enclosing object has been consumed.
         */
        private GetLivePlaybackUrlsRequest parseInternal(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // Precondition: the caller must already have advanced the parser onto the START_OBJECT
            // token. The checkEqual call compares that token with START_OBJECT before any field is
            // read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            while (true) {
                // Advances one token per pass. A key is read here as a FIELD_NAME, and its value
                // is consumed below by a sub-parser or by skipChildren.
                JsonToken token = jsonParser.nextToken();
                // Once isInsideObject reports that the token is no longer inside the object, the
                // loop stops and the request is built.
                boolean insideObject = JsonValidator.isInsideObject(token);
                // Reset on every pass for the same reason as in the tree variant, so a null value
                // never reuses a result from a previous field.
                GetLivePlaybackUrlsDeviceInfo deviceInfo = null;
                GetLivePlaybackUrlsConsumptionType consumptionType = null;
                ImmutableMap<String, String> adParams = null;
                GetLivePlaybackUrlsTitleInfo titleInfo = null;
                GetLivePlaybackUrlsCustomerInfo customerInfo = null;
                Boolean booleanValue = null;
                String stringValue = null;
                if (!insideObject) {
                    return new GetLivePlaybackUrlsRequest(builder, null);
                }
                // Any token other than a field name is passed over without touching the Builder.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                // The key name is captured before moving on, because it is needed both for
                // dispatch and for the message in the failure handler.
                String currentName = jsonParser.getCurrentName();
                // Moves onto the value token, so the null check and the sub-parsers below see the
                // value and not the key.
                jsonParser.nextToken();
                JsonToken currentToken = jsonParser.getCurrentToken();
                // Stays -1 for unrecognised keys, which routes them to the branch that skips the
                // value.
                int fieldIndex = -1;
                try {
                    // Uses the same key-to-index mapping as the tree variant, so both paths fill
                    // the same Builder fields.
                    switch (currentName) {
                        case "titleInfo":
                            fieldIndex = 1;
                            break;
                        case "adParams":
                            fieldIndex = 2;
                            break;
                        case "playbackSessionTicket":
                            fieldIndex = 9;
                            break;
                        case "capVideoQuality":
                            fieldIndex = 5;
                            break;
                        case "daiDesired":
                            fieldIndex = 8;
                            break;
                        case "consumptionType":
                            fieldIndex = 4;
                            break;
                        case "withDebugInfo":
                            fieldIndex = 3;
                            break;
                        case "deviceInfo":
                            fieldIndex = 7;
                            break;
                        case "customerInfo":
                            fieldIndex = 0;
                            break;
                        case "passthroughAdParams":
                            fieldIndex = 10;
                            break;
                        case "marketplaceId":
                            fieldIndex = 6;
                            break;
                        default:
                            break;
                    }
                    // Every sub-parser is handed the parser positioned on the value token. A
                    // VALUE_NULL token needs no consuming, because the next nextToken call steps
                    // past it.
                    switch (fieldIndex) {
                        case 0:
                            // If a nested parser throws JsonContractException, the assignment
                            // below is skipped. customerInfo then keeps whatever an earlier
                            // duplicate key set, or null, and the error is reported before the
                            // next key is read.
                            if (currentToken != JsonToken.VALUE_NULL) {
                                customerInfo = mGetLivePlaybackUrlsCustomerInfoParser.parse(jsonParser);
                            }
                            builder.customerInfo = customerInfo;
                            continue;
                        case 1:
                            if (currentToken != JsonToken.VALUE_NULL) {
                                titleInfo = mGetLivePlaybackUrlsTitleInfoParser.parse(jsonParser);
                            }
                            builder.titleInfo = titleInfo;
                            continue;
                        case 2:
                            if (currentToken != JsonToken.VALUE_NULL) {
                                adParams = mAdParamMapParser.parse(jsonParser);
                            }
                            // Like every branch, a later duplicate key overwrites the earlier
                            // value, and a later JSON null clears it.
                            builder.adParams = adParams;
                            continue;
                        case 3:
                            if (currentToken != JsonToken.VALUE_NULL) {
                                booleanValue = mbooleanParser.parse(jsonParser);
                            }
                            builder.withDebugInfo = booleanValue;
                            continue;
                        case 4:
                            if (currentToken != JsonToken.VALUE_NULL) {
                                consumptionType = mGetLivePlaybackUrlsConsumptionTypeParser.parse(jsonParser);
                            }
                            // The enum parser decides how an unrecognised enum value is treated.
                            // Any JsonContractException it throws ends up in the same per-field
                            // handler.
                            builder.consumptionType = consumptionType;
                            continue;
                        case 5:
                            if (currentToken != JsonToken.VALUE_NULL) {
                                stringValue = mStringParser.parse(jsonParser);
                            }
                            builder.capVideoQuality = stringValue;
                            continue;
                        case 6:
                            if (currentToken != JsonToken.VALUE_NULL) {
                                stringValue = mStringParser.parse(jsonParser);
                            }
                            builder.marketplaceId = stringValue;
                            continue;
                        case 7:
                            if (currentToken != JsonToken.VALUE_NULL) {
                                deviceInfo = mGetLivePlaybackUrlsDeviceInfoParser.parse(jsonParser);
                            }
                            builder.deviceInfo = deviceInfo;
                            continue;
                        case 8:
                            if (currentToken != JsonToken.VALUE_NULL) {
                                booleanValue = mbooleanParser.parse(jsonParser);
                            }
                            // Uses the same boolean parser as withDebugInfo. The local was reset
                            // at the start of the pass, so a null here cannot reuse the debug
                            // flag.
                            builder.daiDesired = booleanValue;
                            continue;
                        case 9:
                            if (currentToken != JsonToken.VALUE_NULL) {
                                stringValue = mStringParser.parse(jsonParser);
                            }
                            builder.playbackSessionTicket = stringValue;
                            continue;
                        case 10:
                            if (currentToken != JsonToken.VALUE_NULL) {
                                stringValue = mStringParser.parse(jsonParser);
                            }
                            // Last known index. A new field would need its own key case, index and
                            // branch here, and matching changes in the tree variant, the Builder,
                            // equals, hashCode and toString.
                            builder.passthroughAdParams = stringValue;
                            continue;
                        default:
                            {
                                // Unknown field: skip its value, including nested structures.
                                jsonParser.skipChildren();
                                // For {"foo":{"a":1},"marketplaceId":"X"}, the value token for foo
                                // is START_OBJECT. skipChildren moves to its matching END_OBJECT,
                                // so the next nextToken lands on the marketplaceId field name. For
                                // a scalar value, skipChildren leaves the position unchanged.
                                continue;
                            }
                    }
                } catch (JsonContractException e) {
                    // A malformed field is reported and skipped; parsing continues with the next field.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            GeneratedOutlineSupport.outline21(currentName,
                            " failed to parse when parsing GetLivePlaybackUrlsRequest so we may drop this from the response (if field was required). Will try to continue parsing."));
                }
            }
        }
    }
}
