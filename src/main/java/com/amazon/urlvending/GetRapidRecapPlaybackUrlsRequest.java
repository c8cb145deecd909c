/*
 * Holds a rapid recap playback URL request with eight fields: two primitive booleans, and six
 * values that are each wrapped in an Optional. It is parsed from either a Jackson tree node or a
 * streaming parser into a mutable Builder, which the private constructor then freezes.
 * Object-valued and string fields treat a JSON null as absent. The two booleans reject null with a
 * JsonContractException, which the per-field handler reports to the ServiceTypesProxy singleton
 * before parsing continues, so those flags stay false unless a valid value was read. Unknown
 * fields are ignored.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.urlvending.types.VideoQuality;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class GetRapidRecapPlaybackUrlsRequest {
    public final Optional<RapidRecapPlaybackUrlsDevice> device;
    public final Optional<String> fulfillmentId;
    public final Optional<VideoQuality> capVideoDefinition;
    /**
     * A primitive, so it cannot be absent. It is false when the field is missing, null or fails to
     * parse, because the Builder default is false.
     */
    public final boolean withDebugInfo;
    public final Optional<String> requestTag;
    /**
     * Follows the same rule as withDebugInfo: false unless a valid boolean was read.
     */
    public final boolean withMetadata;
    public final Optional<RapidRecapPlaybackUrlsCustomer> customer;
    public final Optional<String> playbackSessionTicket;

    /**
     * The two booleans are copied directly, while the other fields are wrapped so that null
     * becomes Optional.absent().
     */
    private GetRapidRecapPlaybackUrlsRequest(final Builder builder) {
        this.device = Optional.fromNullable(builder.device);
        this.fulfillmentId = Optional.fromNullable(builder.fulfillmentId);
        this.capVideoDefinition = Optional.fromNullable(builder.capVideoDefinition);
        this.withDebugInfo = builder.withDebugInfo;
        this.requestTag = Optional.fromNullable(builder.requestTag);
        this.withMetadata = builder.withMetadata;
        this.customer = Optional.fromNullable(builder.customer);
        this.playbackSessionTicket = Optional.fromNullable(builder.playbackSessionTicket);
    }

    /**
     * The boolean fields are autoboxed for Objects.equal, which gives the same result as comparing
     * them with ==.
     */
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof GetRapidRecapPlaybackUrlsRequest)) {
            return false;
        }

        final GetRapidRecapPlaybackUrlsRequest that =
                (GetRapidRecapPlaybackUrlsRequest) other;

        return (Objects.equal(this.device, that.device))
                && (Objects.equal(this.fulfillmentId, that.fulfillmentId))
                && (Objects.equal(this.capVideoDefinition, that.capVideoDefinition))
                && (Objects.equal(this.withDebugInfo, that.withDebugInfo))
                && (Objects.equal(this.requestTag, that.requestTag))
                && (Objects.equal(this.withMetadata, that.withMetadata))
                && (Objects.equal(this.customer, that.customer))
                && (Objects.equal(this.playbackSessionTicket, that.playbackSessionTicket));
    }

    /**
     * The booleans are boxed into the array, so the hash stays consistent with equals over all
     * eight fields.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(
                new Object[] {
                    this.device,
                    this.fulfillmentId,
                    this.capVideoDefinition,
                    this.withDebugInfo,
                    this.requestTag,
                    this.withMetadata,
                    this.customer,
                    this.playbackSessionTicket
                });
    }

    /**
     * Optional fields print with their Optional wrapper, and the booleans print as plain true or
     * false.
     */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("device", this.device);
        stringHelper.add("fulfillmentId", this.fulfillmentId);
        stringHelper.add("capVideoDefinition", this.capVideoDefinition);
        stringHelper.add("withDebugInfo", this.withDebugInfo);
        stringHelper.add("requestTag", this.requestTag);
        stringHelper.add("withMetadata", this.withMetadata);
        stringHelper.add("customer", this.customer);
        stringHelper.add("playbackSessionTicket", this.playbackSessionTicket);
        return stringHelper.toString();
    }

    /**
     * Object fields start as null and the booleans start as false, which are the values a request
     * gets for any field that is never assigned.
     */
    public static class Builder {
        public RapidRecapPlaybackUrlsDevice device;
        public String fulfillmentId;
        public VideoQuality capVideoDefinition;
        public boolean withDebugInfo;
        public String requestTag;
        public boolean withMetadata;
        public RapidRecapPlaybackUrlsCustomer customer;
        public String playbackSessionTicket;

        public Builder() {
        }
    }

    public static class Parser extends JacksonJsonParserBase<GetRapidRecapPlaybackUrlsRequest> {
        /**
         * Points at the same StringParser instance as mStringParser (assigned in the constructor),
         * so requestTag, fulfillmentId and playbackSessionTicket are all decoded the same way.
         */
        private final SimpleParsers.StringParser mRequestTagParser;
        private final RapidRecapPlaybackUrlsDevice.Parser
                mRapidRecapPlaybackUrlsDeviceParser;
        /**
         * Decodes capVideoDefinition into a VideoQuality constant. It is the only non-string
         * scalar parser here apart from the boolean helper.
         */
        private final EnumParser<VideoQuality>
                mVideoQualitySupportedParser;
        private final SimpleParsers.StringParser mStringParser;
        private final RapidRecapPlaybackUrlsCustomer.Parser
                mRapidRecapPlaybackUrlsCustomerParser;

        /**
         * The nested parsers are built once here from the shared ObjectMapper and are reused for
         * every parse call.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mRapidRecapPlaybackUrlsCustomerParser =
                    new RapidRecapPlaybackUrlsCustomer.Parser(objectMapper);
            this.mRapidRecapPlaybackUrlsDeviceParser =
                    new RapidRecapPlaybackUrlsDevice.Parser(objectMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            this.mRequestTagParser = this.mStringParser;
            this.mVideoQualitySupportedParser = new EnumParser<VideoQuality>(VideoQuality.class);
        }

        private GetRapidRecapPlaybackUrlsRequest parseInternal(final JsonNode rootNode) throws IOException, JsonContractException {
            // A root that is not a JSON object throws here, outside the per-field handler, so the
            // whole parse fails.
            JsonParsingUtils.throwIfNotObject(rootNode, "GetRapidRecapPlaybackUrlsRequest");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = rootNode.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldValueNode = rootNode.get(fieldName);
                try {
                    switch (fieldName) {
                    case "device":
                        // A JSON null leaves the field null, and the nested parser is not called.
                        builder.device = fieldValueNode.isNull()
                                ? null
                                : this.mRapidRecapPlaybackUrlsDeviceParser.parse(fieldValueNode);
                        break;
                    case "fulfillmentId":
                        builder.fulfillmentId = fieldValueNode.isNull()
                                ? null
                                : this.mStringParser.parse(fieldValueNode);
                        break;
                    case "capVideoDefinition":
                        builder.capVideoDefinition = fieldValueNode.isNull()
                                ? null
                                : this.mVideoQualitySupportedParser.parse(fieldValueNode);
                        break;
                    case "withDebugInfo":
                        // A primitive boolean has no null value, so an explicit null is turned
                        // into a contract failure. That failure is caught below and only reported.
                        // For example, {"withDebugInfo": null, "withMetadata": true} yields
                        // withDebugInfo false and withMetadata true, with one exception reported.
                        if (fieldValueNode.isNull()) {
                            throw new JsonContractException("primitive field withDebugInfo can't be null");
                        }
                        // A non-null value that parsePrimitiveBoolean cannot accept surfaces
                        // through the same catch, which also leaves the flag at its earlier value.
                        builder.withDebugInfo =
                                SimpleParsers.parsePrimitiveBoolean(fieldValueNode);
                        break;
                    case "requestTag":
                        builder.requestTag = fieldValueNode.isNull()
                                ? null
                                : this.mRequestTagParser.parse(fieldValueNode);
                        break;
                    case "withMetadata":
                        // Follows the same null rule as withDebugInfo: the flag stays false unless
                        // it was already set earlier.
                        if (fieldValueNode.isNull()) {
                            throw new JsonContractException("primitive field withMetadata can't be null");
                        }
                        builder.withMetadata =
                                SimpleParsers.parsePrimitiveBoolean(fieldValueNode);
                        break;
                    case "customer":
                        builder.customer = fieldValueNode.isNull()
                                ? null
                                : this.mRapidRecapPlaybackUrlsCustomerParser.parse(fieldValueNode);
                        break;
                    case "playbackSessionTicket":
                        builder.playbackSessionTicket = fieldValueNode.isNull()
                                ? null
                                : this.mStringParser.parse(fieldValueNode);
                        break;
                    // Unknown field names are ignored, so extra properties do not fail the
                    // request.
                    default:
                        break;
                    }
                }
                catch (final JsonContractException ex) {
                    // Only JsonContractException is handled, and the failing field keeps its
                    // earlier builder value. An IOException propagates and ends the parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing GetRapidRecapPlaybackUrlsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // An empty object still yields a request whose Optionals are all absent and whose two
            // flags are false.
            return new GetRapidRecapPlaybackUrlsRequest(builder);
        }

        /**
         * The trace is ended in finally, so it is closed whether parsing returns or throws.
         */
        @Override
        public GetRapidRecapPlaybackUrlsRequest parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("GetRapidRecapPlaybackUrlsRequest:Parse");
            try {
                return parseInternal(parser);
            }
            finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * This is the tree-based entry point and is traced under the "ParseTree" label.
         */
        @Override
        public GetRapidRecapPlaybackUrlsRequest parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("GetRapidRecapPlaybackUrlsRequest:ParseTree");
            try {
                return parseInternal(jsonNode);
            }
            finally {
                proxy.endTrace(trace);
            }
        }

        private GetRapidRecapPlaybackUrlsRequest parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The caller must leave the parser on START_OBJECT; checkEqual enforces this before
            // the loop starts advancing tokens.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                // Only field-name tokens start a name/value pair; any other token inside the
                // object is skipped.
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Advances onto the value token so that both the null test and the nested parsers
                // read from it. If a name repeats, the last occurrence wins.
                final JsonToken nextToken = parser.nextToken();
                try {
                    switch (fieldName) {
                    case "device":
                        builder.device = nextToken == JsonToken.VALUE_NULL
                                ? null
                                : this.mRapidRecapPlaybackUrlsDeviceParser
                                    .parse(parser);
                        continue;
                    case "fulfillmentId":
                        builder.fulfillmentId = nextToken == JsonToken.VALUE_NULL
                                ? null
                                : this.mStringParser.parse(parser);
                        continue;
                    case "capVideoDefinition":
                        builder.capVideoDefinition = nextToken == JsonToken.VALUE_NULL
                                ? null
                                : this.mVideoQualitySupportedParser
                                    .parse(parser);
                        continue;
                    case "withDebugInfo":
                        // Mirrors the tree path: an explicit null for a primitive flag becomes a
                        // reported contract failure, and the flag keeps its previous value.
                        if (nextToken == JsonToken.VALUE_NULL) {
                            throw new JsonContractException("primitive field withDebugInfo can't be null");
                        }
                        // Reads the boolean from the current value token that nextToken positioned
                        // above.
                        builder.withDebugInfo =
                            SimpleParsers.parsePrimitiveBoolean(parser);
                        continue;
                    case "requestTag":
                        builder.requestTag = nextToken == JsonToken.VALUE_NULL
                                ? null
                                : this.mRequestTagParser.parse(parser);
                        continue;
                    case "withMetadata":
                        // Follows the same null rule as withDebugInfo: the flag stays at its
                        // earlier value, false by default.
                        if (nextToken == JsonToken.VALUE_NULL) {
                            throw new JsonContractException("primitive field withMetadata can't be null");
                        }
                        builder.withMetadata =
                            SimpleParsers.parsePrimitiveBoolean(parser);
                        continue;
                    case "customer":
                        builder.customer = nextToken == JsonToken.VALUE_NULL
                                ? null
                                : this.mRapidRecapPlaybackUrlsCustomerParser
                                    .parse(parser);
                        continue;
                    case "playbackSessionTicket":
                        builder.playbackSessionTicket = nextToken == JsonToken.VALUE_NULL
                                ? null
                                : this.mStringParser.parse(parser);
                        continue;
                    default:
                        // Skips an unknown field's nested object or array in full so that its
                        // inner names are not mistaken for request fields. A scalar value needs no
                        // skipping.
                        parser.skipChildren();
                        continue;
                    }
                }
                catch (final JsonContractException ex) {
                    // After a failure, the loop continues from wherever the nested parser stopped
                    // in the token stream.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing GetRapidRecapPlaybackUrlsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Fields that were never matched keep the Builder defaults: absent for the Optionals
            // and false for the two flags.
            return new GetRapidRecapPlaybackUrlsRequest(builder);
        }
    }
}
