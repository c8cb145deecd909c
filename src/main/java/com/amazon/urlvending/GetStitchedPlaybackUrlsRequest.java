/*
 * Turns a JSON object into an immutable request value holding the asset, ad, entitlement, device,
 * customer and tenant details used to ask for stitched playback URLs. Parser reads either a
 * streaming JsonParser or an already-built JsonNode tree. Both paths fill a fresh Builder key by
 * key, hand nested objects, maps, lists and enums to sub-parsers created once in the Parser
 * constructor, and then pass the Builder to the private constructor. The constructor wraps each
 * reference field in Optional, so a missing key, an explicit JSON null and a key whose value
 * failed to parse all become absent. A JsonContractException on one key is reported through
 * ServiceTypesProxy, and parsing then moves on to the next key.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.urlvending.types.AdStitchingSegmentInfoType;
import com.amazon.urlvending.types.AdStitchingType;
import com.amazon.urlvending.types.ConsumptionType;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Holds nineteen public final fields, and equals, hashCode and toString all cover the same
 * nineteen. Every field except withDebInfo is a Guava Optional, so callers test isPresent()
 * instead of checking for null. An instance can only be built through the private constructor from
 * a Builder, which in this class means through Parser.
 */
public class GetStitchedPlaybackUrlsRequest {
    public final Optional<Asset> asset;
    public final Optional<ImmutableMap<String, String>> adParams;
    public final Optional<Entitlements> entitlements;
    public final Optional<ImmutableList<AdStitchingSegmentInfoType>> adStitchingSegmentInfoTypes;
    public final Optional<String> videoServiceProvider;
    public final Optional<Device> device;
    public final Optional<AdStitchingType> adStitchingType;
    /**
     * This is a plain boolean, not an Optional, so it cannot be absent. It is false when the key
     * is missing, and the parsers reject a JSON null for it.
     */
    public final boolean withDebInfo;
    public final Optional<Customer> customer;
    public final Optional<String> materialType;
    public final Optional<String> sessionId;
    public final Optional<String> passthroughAdParams;
    public final Optional<String> siteSectionId;
    public final Optional<String> tenantId;
    public final Optional<String> marketplaceId;
    public final Optional<String> fulfillmentId;
    public final Optional<CompressedAssetProperties> compressedAssetProperties;
    public final Optional<AssetProperties> assetProperties;
    public final Optional<ConsumptionType> consumptionType;

    /**
     * Reads every Builder field once, at construction. Reassigning a Builder field afterwards does
     * not change this request, although any mutable object it refers to is still shared.
     * Optional.fromNullable turns each null into Optional.absent(), so a request built from an
     * empty Builder has eighteen absent fields and withDebInfo false.
     */
    private GetStitchedPlaybackUrlsRequest(@Nonnull Builder builder) {
        this.asset = Optional.fromNullable(builder.asset);
        this.adParams = Optional.fromNullable(builder.adParams);
        this.entitlements = Optional.fromNullable(builder.entitlements);
        this.adStitchingSegmentInfoTypes = Optional.fromNullable(builder.adStitchingSegmentInfoTypes);
        this.videoServiceProvider = Optional.fromNullable(builder.videoServiceProvider);
        this.device = Optional.fromNullable(builder.device);
        this.adStitchingType = Optional.fromNullable(builder.adStitchingType);
        // Copied as is with no Optional wrapping, because a primitive cannot be null.
        this.withDebInfo = builder.withDebInfo;
        this.customer = Optional.fromNullable(builder.customer);
        this.materialType = Optional.fromNullable(builder.materialType);
        this.sessionId = Optional.fromNullable(builder.sessionId);
        this.passthroughAdParams = Optional.fromNullable(builder.passthroughAdParams);
        this.siteSectionId = Optional.fromNullable(builder.siteSectionId);
        this.tenantId = Optional.fromNullable(builder.tenantId);
        this.marketplaceId = Optional.fromNullable(builder.marketplaceId);
        this.fulfillmentId = Optional.fromNullable(builder.fulfillmentId);
        this.compressedAssetProperties = Optional.fromNullable(builder.compressedAssetProperties);
        this.assetProperties = Optional.fromNullable(builder.assetProperties);
        this.consumptionType = Optional.fromNullable(builder.consumptionType);
    }

    /**
     * Two requests are equal when all nineteen fields match. Since null and a missing key both
     * become Optional.absent(), {"device":null} and {} produce equal requests.
     */
    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }

        if (!(object instanceof GetStitchedPlaybackUrlsRequest)) {
            return false;
        }

        GetStitchedPlaybackUrlsRequest that = (GetStitchedPlaybackUrlsRequest) object;
        // Guava Objects.equal on two Optionals compares the wrapped values, so two Optional.of(x)
        // holding equal objects match. withDebInfo is autoboxed and compared by value.
        return Objects.equal(this.asset, that.asset)
                && Objects.equal(this.adParams, that.adParams)
                && Objects.equal(this.entitlements, that.entitlements)
                && Objects.equal(this.adStitchingSegmentInfoTypes, that.adStitchingSegmentInfoTypes)
                && Objects.equal(this.videoServiceProvider, that.videoServiceProvider)
                && Objects.equal(this.device, that.device)
                && Objects.equal(this.adStitchingType, that.adStitchingType)
                && Objects.equal(this.withDebInfo, that.withDebInfo)
                && Objects.equal(this.customer, that.customer)
                && Objects.equal(this.materialType, that.materialType)
                && Objects.equal(this.sessionId, that.sessionId)
                && Objects.equal(this.passthroughAdParams, that.passthroughAdParams)
                && Objects.equal(this.siteSectionId, that.siteSectionId)
                && Objects.equal(this.tenantId, that.tenantId)
                && Objects.equal(this.marketplaceId, that.marketplaceId)
                && Objects.equal(this.fulfillmentId, that.fulfillmentId)
                && Objects.equal(this.compressedAssetProperties, that.compressedAssetProperties)
                && Objects.equal(this.assetProperties, that.assetProperties)
                && Objects.equal(this.consumptionType, that.consumptionType);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields, in the same order, that equals compares, which keeps equal
        // requests hashing alike. A new field must be added here, in equals, in toString, in the
        // constructor, in Builder and in both parseInternal switches, or these methods fall out of
        // step.
        return Objects.hashCode(
                this.asset,
                this.adParams,
                this.entitlements,
                this.adStitchingSegmentInfoTypes,
                this.videoServiceProvider,
                this.device,
                this.adStitchingType,
                this.withDebInfo,
                this.customer,
                this.materialType,
                this.sessionId,
                this.passthroughAdParams,
                this.siteSectionId,
                this.tenantId,
                this.marketplaceId,
                this.fulfillmentId,
                this.compressedAssetProperties,
                this.assetProperties,
                this.consumptionType);
    }

    @Override
    @Nonnull
    public String toString() {
        // Each Optional prints through its own toString, for example Optional.absent() or
        // Optional.of(value), so absent fields still appear by name in the output.
        return MoreObjects.toStringHelper(this)
                .add("asset", this.asset)
                .add("adParams", this.adParams)
                .add("entitlements", this.entitlements)
                .add("adStitchingSegmentInfoTypes", this.adStitchingSegmentInfoTypes)
                .add("videoServiceProvider", this.videoServiceProvider)
                .add("device", this.device)
                .add("adStitchingType", this.adStitchingType)
                .add("withDebInfo", this.withDebInfo)
                .add("customer", this.customer)
                .add("materialType", this.materialType)
                .add("sessionId", this.sessionId)
                .add("passthroughAdParams", this.passthroughAdParams)
                .add("siteSectionId", this.siteSectionId)
                .add("tenantId", this.tenantId)
                .add("marketplaceId", this.marketplaceId)
                .add("fulfillmentId", this.fulfillmentId)
                .add("compressedAssetProperties", this.compressedAssetProperties)
                .add("assetProperties", this.assetProperties)
                .add("consumptionType", this.consumptionType)
                .toString();
    }

    /**
     * Parses one GetStitchedPlaybackUrlsRequest per call. It holds no per-call state, only the
     * sub-parsers built in its constructor, so one instance can be reused for many inputs.
     */
    public static class Parser extends JacksonJsonParserBase<GetStitchedPlaybackUrlsRequest> {

        private final Asset.Parser mAssetParser;
        /**
         * Parses a JSON object whose keys and values are both read as strings into an ImmutableMap
         * for adParams.
         */
        private final MapParser<String, String> mAdParamMapParser;
        private final Entitlements.Parser mEntitlementsParser;
        /**
         * Parses a JSON array into an ImmutableList, reading each element with an EnumParser for
         * AdStitchingSegmentInfoType.
         */
        private final ListParser<AdStitchingSegmentInfoType> mAdStitchingSegmentInfoTypesParser;
        /**
         * Shared string parser for videoServiceProvider, sessionId, passthroughAdParams,
         * siteSectionId, tenantId, marketplaceId and fulfillmentId.
         */
        private final SimpleParsers.StringParser mStringParser;
        private final Device.Parser mDeviceParser;
        private final EnumParser<AdStitchingType> mAdStitchingTypeParser;
        private final Customer.Parser mCustomerParser;
        /**
         * Holds the same StringParser.INSTANCE as mStringParser, kept under its own name for
         * materialType only.
         */
        private final SimpleParsers.StringParser mMaterialTypeParser;
        private final CompressedAssetProperties.Parser mCompressedAssetPropertiesParser;
        private final AssetProperties.Parser mAssetPropertiesParser;
        private final EnumParser<ConsumptionType> mConsumptionTypeParser;

        // ------------------- PUBLIC PARSE FUNCTIONS -----------------

        public Parser(@Nonnull ObjectMapper objectMapper) {
            // The ObjectMapper goes to the base class and to each nested object parser, so every
            // level of the request is read with the same mapper.
            super(objectMapper);
            mAssetParser = new Asset.Parser(objectMapper);
            // Both the key parser and the value parser are the string singleton, so adParams
            // values must parse as strings.
            mAdParamMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            mEntitlementsParser = new Entitlements.Parser(objectMapper);
            mAdStitchingSegmentInfoTypesParser = ListParser.newParser(new EnumParser<>(AdStitchingSegmentInfoType.class));
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mDeviceParser = new Device.Parser(objectMapper);
            mAdStitchingTypeParser = new EnumParser<>(AdStitchingType.class);
            mCustomerParser = new Customer.Parser(objectMapper);
            mMaterialTypeParser = SimpleParsers.StringParser.INSTANCE;
            mCompressedAssetPropertiesParser = new CompressedAssetProperties.Parser(objectMapper);
            mAssetPropertiesParser = new AssetProperties.Parser(objectMapper);
            mConsumptionTypeParser = new EnumParser<>(ConsumptionType.class);
        }

        @Override
        @Nonnull
        public GetStitchedPlaybackUrlsRequest parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // Streaming entry point. It wraps parseInternal in a trace named for this type, which
            // tells it apart from the tree path's trace name.
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;

            Object context = serviceTypesProxy.beginTrace("GetStitchedPlaybackUrlsRequest:Parse");
            // The finally block ends the trace even when parseInternal throws, so a failed parse
            // still closes the context it opened.
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(context);
            }
        }

        @Override
        @Nonnull
        public GetStitchedPlaybackUrlsRequest parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            // Tree entry point. It runs the same tracing pattern as the streaming parse, but under
            // its own trace name.
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;

            Object context = serviceTypesProxy.beginTrace("GetStitchedPlaybackUrlsRequest:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                serviceTypesProxy.endTrace(context);
            }
        }

        @Nonnull
        private GetStitchedPlaybackUrlsRequest parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // A new Builder for every call keeps values from one input out of the next. A key that
            // never appears leaves its Builder field at null, or false for withDebInfo.
            final Builder builder = new Builder();

            // Precondition: the caller must have already moved the parser onto the opening brace
            // of the request object. If it has not, this check fails before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            JsonToken token;

            // Each pass reads one token. The loop stops as soon as JsonValidator.isInsideObject
            // reports that the token is no longer inside this object.
            while (true) {
                token = parser.nextToken();
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                // Only FIELD_NAME tokens start a key/value pair. Any other token inside the object
                // is passed over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                String fieldName = parser.getCurrentName();
                // Moves from the key to the first token of its value. token then holds, for
                // example, VALUE_STRING, START_OBJECT or VALUE_NULL, and the case below chooses
                // its handling from that.
                parser.nextToken();
                token = parser.getCurrentToken();

                // The try covers a single key, so a contract failure on one value does not throw
                // away the keys already parsed or the ones still to come.
                try {
                    switch (fieldName) {
                        case "asset":
                            // An explicit null clears the Builder field, so the request gets
                            // Optional.absent(). If a key appears twice, the later occurrence
                            // wins: {"asset":{...},"asset":null} ends with no asset.
                            if (token == JsonToken.VALUE_NULL) {
                                builder.asset = null;
                                break;
                            }
                            // Each sub-parser starts at the value's first token, which is already
                            // the current token, and reads the whole value.
                            builder.asset = mAssetParser.parse(parser);
                            break;
                        case "adParams":
                            if (token == JsonToken.VALUE_NULL) {
                                builder.adParams = null;
                                break;
                            }
                            // A string-to-string map. The MapParser built in the constructor reads
                            // each entry of the object.
                            builder.adParams = mAdParamMapParser.parse(parser);
                            break;
                        case "entitlements":
                            if (token == JsonToken.VALUE_NULL) {
                                builder.entitlements = null;
                                break;
                            }
                            builder.entitlements = mEntitlementsParser.parse(parser);
                            break;
                        case "adStitchingSegmentInfoTypes":
                            if (token == JsonToken.VALUE_NULL) {
                                builder.adStitchingSegmentInfoTypes = null;
                                break;
                            }
                            // A list of AdStitchingSegmentInfoType values, each read by the
                            // EnumParser given to the ListParser.
                            builder.adStitchingSegmentInfoTypes = mAdStitchingSegmentInfoTypesParser.parse(parser);
                            break;
                        case "videoServiceProvider":
                            if (token == JsonToken.VALUE_NULL) {
                                builder.videoServiceProvider = null;
                                break;
                            }
                            builder.videoServiceProvider = mStringParser.parse(parser);
                            break;
                        case "device":
                            if (token == JsonToken.VALUE_NULL) {
                                builder.device = null;
                                break;
                            }
                            builder.device = mDeviceParser.parse(parser);
                            break;
                        case "adStitchingType":
                            if (token == JsonToken.VALUE_NULL) {
                                builder.adStitchingType = null;
                                break;
                            }
                            // The value is turned into an AdStitchingType constant by an
                            // EnumParser bound to that enum class.
                            builder.adStitchingType = mAdStitchingTypeParser.parse(parser);
                            break;
                        case "withDebInfo":
                            // A primitive boolean has no null form, so a JSON null is a contract
                            // error here. The catch below reports it and withDebInfo keeps its
                            // earlier value, false if the key had not appeared before.
                            if (token == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field withDebInfo can't be null");
                            }
                            // Reads a JSON boolean straight into the primitive Builder field.
                            builder.withDebInfo = SimpleParsers.parsePrimitiveBoolean(parser);
                            break;
                        case "customer":
                            if (token == JsonToken.VALUE_NULL) {
                                builder.customer = null;
                                break;
                            }
                            builder.customer = mCustomerParser.parse(parser);
                            break;
                        case "materialType":
                            if (token == JsonToken.VALUE_NULL) {
                                builder.materialType = null;
                                break;
                            }
                            // materialType goes through its own field name but the same string
                            // singleton as the other string keys.
                            builder.materialType = mMaterialTypeParser.parse(parser);
                            break;
                        case "sessionId":
                            if (token == JsonToken.VALUE_NULL) {
                                builder.sessionId = null;
                                break;
                            }
                            // The remaining string keys from here to fulfillmentId follow the same
                            // pattern: null clears the field, otherwise the shared string parser
                            // reads the value.
                            builder.sessionId = mStringParser.parse(parser);
                            break;
                        case "passthroughAdParams":
                            if (token == JsonToken.VALUE_NULL) {
                                builder.passthroughAdParams = null;
                                break;
                            }
                            builder.passthroughAdParams = mStringParser.parse(parser);
                            break;
                        case "siteSectionId":
                            if (token == JsonToken.VALUE_NULL) {
                                builder.siteSectionId = null;
                                break;
                            }
                            builder.siteSectionId = mStringParser.parse(parser);
                            break;
                        case "tenantId":
                            if (token == JsonToken.VALUE_NULL) {
                                builder.tenantId = null;
                                break;
                            }
                            builder.tenantId = mStringParser.parse(parser);
                            break;
                        case "marketplaceId":
                            if (token == JsonToken.VALUE_NULL) {
                                builder.marketplaceId = null;
                                break;
                            }
                            builder.marketplaceId = mStringParser.parse(parser);
                            break;
                        case "fulfillmentId":
                            if (token == JsonToken.VALUE_NULL) {
                                builder.fulfillmentId = null;
                                break;
                            }
                            builder.fulfillmentId = mStringParser.parse(parser);
                            break;
                        case "compressedAssetProperties":
                            if (token == JsonToken.VALUE_NULL) {
                                builder.compressedAssetProperties = null;
                                break;
                            }
                            // Delegates to the nested CompressedAssetProperties parser, which
                            // reads the whole object value.
                            builder.compressedAssetProperties = mCompressedAssetPropertiesParser.parse(parser);
                            break;
                        case "assetProperties":
                            if (token == JsonToken.VALUE_NULL) {
                                builder.assetProperties = null;
                                break;
                            }
                            builder.assetProperties = mAssetPropertiesParser.parse(parser);
                            break;
                        case "consumptionType":
                            if (token == JsonToken.VALUE_NULL) {
                                builder.consumptionType = null;
                                break;
                            }
                            // The value is turned into a ConsumptionType constant by an EnumParser
                            // bound to that enum class.
                            builder.consumptionType = mConsumptionTypeParser.parse(parser);
                            break;
                        default:
                            // Unknown keys are ignored. skipChildren jumps past a nested object or
                            // array value so its inner tokens are not taken as keys of this
                            // object. A scalar value needs no skipping, because the next nextToken
                            // moves past it. For example, {"extra":{"a":1},"sessionId":"s"} skips
                            // extra and still reads sessionId.
                            parser.skipChildren();
                            break;
                    }
                } catch (JsonContractException e) {
                    // Report the failure and keep parsing the remaining fields.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing " + "GetStitchedPlaybackUrlsRequest" + " so we may drop this from the response (if field was required). " + "Will try to continue parsing.");
                }
            }

            // Worked trace: {"sessionId":"s1","withDebInfo":null,"extra":[1]} gives sessionId
            // Optional.of("s1"). withDebInfo stays false, with its contract error reported. extra
            // is skipped, and the other seventeen fields are absent.
            GetStitchedPlaybackUrlsRequest result = new GetStitchedPlaybackUrlsRequest(builder);
            return result;
        }

        @Nonnull
        private GetStitchedPlaybackUrlsRequest parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            // Precondition: the node must be a JSON object. Arrays, scalars and null nodes are
            // rejected here before any Builder is created.
            JsonParsingUtils.throwIfNotObject(tree, "GetStitchedPlaybackUrlsRequest");

            final Builder builder = new Builder();

            // Walks the object's keys in the tree's own order. Unknown keys are matched against
            // the same switch as in the streaming path.
            Iterator<String> fieldNameIterator = tree.fieldNames();

            while (fieldNameIterator.hasNext()) {
                String fieldName = fieldNameIterator.next();
                // tree.get returns the value node for the current key. Each sub-parser receives
                // only that subtree, so no cursor has to be moved.
                JsonNode fieldNode = tree.get(fieldName);

                try {
                    switch (fieldName) {
                        case "asset":
                            // isNull() is true only for an explicit JSON null. Missing keys never
                            // reach this switch, so both cases end as Optional.absent() through
                            // the constructor.
                            if (fieldNode.isNull()) {
                                builder.asset = null;
                                break;
                            }
                            // Nested object parsers get the subtree node in place of a stream
                            // position, using the JsonNode overload of parse.
                            builder.asset = mAssetParser.parse(fieldNode);
                            break;
                        case "adParams":
                            if (fieldNode.isNull()) {
                                builder.adParams = null;
                                break;
                            }
                            builder.adParams = mAdParamMapParser.parse(fieldNode);
                            break;
                        case "entitlements":
                            if (fieldNode.isNull()) {
                                builder.entitlements = null;
                                break;
                            }
                            builder.entitlements = mEntitlementsParser.parse(fieldNode);
                            break;
                        case "adStitchingSegmentInfoTypes":
                            if (fieldNode.isNull()) {
                                builder.adStitchingSegmentInfoTypes = null;
                                break;
                            }
                            builder.adStitchingSegmentInfoTypes = mAdStitchingSegmentInfoTypesParser.parse(fieldNode);
                            break;
                        case "videoServiceProvider":
                            if (fieldNode.isNull()) {
                                builder.videoServiceProvider = null;
                                break;
                            }
                            builder.videoServiceProvider = mStringParser.parse(fieldNode);
                            break;
                        case "device":
                            if (fieldNode.isNull()) {
                                builder.device = null;
                                break;
                            }
                            builder.device = mDeviceParser.parse(fieldNode);
                            break;
                        case "adStitchingType":
                            if (fieldNode.isNull()) {
                                builder.adStitchingType = null;
                                break;
                            }
                            builder.adStitchingType = mAdStitchingTypeParser.parse(fieldNode);
                            break;
                        case "withDebInfo":
                            // Same rule as the streaming path: a null for the primitive flag
                            // raises a contract error. The catch reports it and withDebInfo is
                            // left unchanged.
                            if (fieldNode.isNull()) {
                                throw new JsonContractException("primitive field withDebInfo can't be null");
                            }
                            // Reads the boolean node into the primitive Builder field.
                            builder.withDebInfo = SimpleParsers.parsePrimitiveBoolean(fieldNode);
                            break;
                        case "customer":
                            if (fieldNode.isNull()) {
                                builder.customer = null;
                                break;
                            }
                            builder.customer = mCustomerParser.parse(fieldNode);
                            break;
                        case "materialType":
                            if (fieldNode.isNull()) {
                                builder.materialType = null;
                                break;
                            }
                            builder.materialType = mMaterialTypeParser.parse(fieldNode);
                            break;
                        case "sessionId":
                            if (fieldNode.isNull()) {
                                builder.sessionId = null;
                                break;
                            }
                            builder.sessionId = mStringParser.parse(fieldNode);
                            break;
                        case "passthroughAdParams":
                            if (fieldNode.isNull()) {
                                builder.passthroughAdParams = null;
                                break;
                            }
                            builder.passthroughAdParams = mStringParser.parse(fieldNode);
                            break;
                        case "siteSectionId":
                            if (fieldNode.isNull()) {
                                builder.siteSectionId = null;
                                break;
                            }
                            builder.siteSectionId = mStringParser.parse(fieldNode);
                            break;
                        case "tenantId":
                            if (fieldNode.isNull()) {
                                builder.tenantId = null;
                                break;
                            }
                            builder.tenantId = mStringParser.parse(fieldNode);
                            break;
                        case "marketplaceId":
                            if (fieldNode.isNull()) {
                                builder.marketplaceId = null;
                                break;
                            }
                            builder.marketplaceId = mStringParser.parse(fieldNode);
                            break;
                        case "fulfillmentId":
                            if (fieldNode.isNull()) {
                                builder.fulfillmentId = null;
                                break;
                            }
                            builder.fulfillmentId = mStringParser.parse(fieldNode);
                            break;
                        case "compressedAssetProperties":
                            if (fieldNode.isNull()) {
                                builder.compressedAssetProperties = null;
                                break;
                            }
                            builder.compressedAssetProperties = mCompressedAssetPropertiesParser.parse(fieldNode);
                            break;
                        case "assetProperties":
                            if (fieldNode.isNull()) {
                                builder.assetProperties = null;
                                break;
                            }
                            builder.assetProperties = mAssetPropertiesParser.parse(fieldNode);
                            break;
                        case "consumptionType":
                            if (fieldNode.isNull()) {
                                builder.consumptionType = null;
                                break;
                            }
                            builder.consumptionType = mConsumptionTypeParser.parse(fieldNode);
                            break;
                        // An unknown key needs no skipping here, because its value is a separate
                        // node in the tree and is just not read.
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // Report the failure and keep parsing the remaining fields.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing " + "GetStitchedPlaybackUrlsRequest" + " so we may drop this from the response (if field was required). " + "Will try to continue parsing.");
                }
            }

            // Same handoff as the streaming path: every field the switch did not set stays null in
            // the Builder and becomes absent in the request.
            GetStitchedPlaybackUrlsRequest result = new GetStitchedPlaybackUrlsRequest(builder);

            return result;
        }
    }

    /**
     * Mutable holder that the Parser fills while reading. The fields use plain nullable types, and
     * the request constructor turns them into Optionals, so a null here means the field is absent.
     */
    public static class Builder {
        public Asset asset;
        public ImmutableMap<String, String> adParams;
        public Entitlements entitlements;
        public ImmutableList<AdStitchingSegmentInfoType> adStitchingSegmentInfoTypes;
        public String videoServiceProvider;
        public Device device;
        public AdStitchingType adStitchingType;
        /**
         * Java's default is false, so a request built without the key has withDebInfo false.
         */
        public boolean withDebInfo;
        public Customer customer;
        public String materialType;
        public String sessionId;
        public String passthroughAdParams;
        public String siteSectionId;
        public String tenantId;
        public String marketplaceId;
        public String fulfillmentId;
        public CompressedAssetProperties compressedAssetProperties;
        public AssetProperties assetProperties;
        public ConsumptionType consumptionType;
    }
}
