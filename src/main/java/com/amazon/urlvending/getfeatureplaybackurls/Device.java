/*
 * Holds the optional attributes of one device (category, ids, platform, HDCP level, streaming
 * technologies, URL protocol, user agent and per-technology cuepoint capabilities) as an immutable
 * value, and reads that value from JSON. The nested Parser fills a mutable Builder one field at a
 * time. It does this either by walking a streaming JsonParser or by iterating over a JsonNode
 * tree. It then hands the Builder to the private constructor, which wraps each field in an
 * Optional. Both parse paths treat a JSON null and a missing key the same way and ignore unknown
 * keys. They report a field that breaks its contract and keep going.
 */
package com.amazon.urlvending.getfeatureplaybackurls;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.urlvending.StreamingTechnologyInfoV2;
import com.amazon.urlvending.types.DeviceCategory;
import com.amazon.urlvending.types.DevicePlatform;
import com.amazon.urlvending.types.Hdcp;
import com.amazon.urlvending.types.ProtocolType;
import com.amazon.urlvending.types.StreamingTechnology;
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
import java.util.Arrays;
import java.util.Iterator;

/**
 * No field is ever null. An absent Optional means the key was missing, held JSON null, or never
 * held a value that parsed.
 */
public class Device {
    public final Optional<DeviceCategory> deviceCategory;
    public final Optional<String> deviceId;
    public final Optional<DevicePlatform> devicePlatform;
    public final Optional<String> deviceTypeId;
    public final Optional<Hdcp> hdcpLevel;
    /**
     * The list type is a Guava ImmutableList, so the collection held here cannot be added to or
     * changed after construction.
     */
    public final Optional<ImmutableList<StreamingTechnologyInfoV2>> streamingTechnologies;
    public final Optional<ProtocolType> urlProtocol;
    public final Optional<String> userAgent;
    public final Optional<ImmutableMap<StreamingTechnology, CuepointCapability>> cuepointCapabilities;

    /**
     * The constructor is private, so only code inside Device, such as the nested Parser, can build
     * one. fromNullable turns each unset Builder field into Optional.absent(). For example, a
     * Builder with hdcpLevel == null gives a Device whose hdcpLevel.isPresent() is false.
     */
    private Device(final Builder builder) {
        deviceCategory = Optional.fromNullable(builder.deviceCategory);
        deviceId = Optional.fromNullable(builder.deviceId);
        devicePlatform = Optional.fromNullable(builder.devicePlatform);
        deviceTypeId = Optional.fromNullable(builder.deviceTypeId);
        hdcpLevel = Optional.fromNullable(builder.hdcpLevel);
        streamingTechnologies = Optional.fromNullable(builder.streamingTechnologies);
        urlProtocol = Optional.fromNullable(builder.urlProtocol);
        userAgent = Optional.fromNullable(builder.userAgent);
        cuepointCapabilities = Optional.fromNullable(builder.cuepointCapabilities);
    }

    /**
     * Compares all nine fields through Optional equality. Two Devices are equal only when each
     * field is absent in both, or present in both with equal contents.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Device)) {
            return false;
        }
        final Device other = (Device) obj;
        return Objects.equal(deviceCategory, other.deviceCategory)
                && Objects.equal(deviceId, other.deviceId)
                && Objects.equal(devicePlatform, other.devicePlatform)
                && Objects.equal(deviceTypeId, other.deviceTypeId)
                && Objects.equal(hdcpLevel, other.hdcpLevel)
                && Objects.equal(streamingTechnologies, other.streamingTechnologies)
                && Objects.equal(urlProtocol, other.urlProtocol)
                && Objects.equal(userAgent, other.userAgent)
                && Objects.equal(cuepointCapabilities, other.cuepointCapabilities);
    }

    /**
     * Hashes the same nine fields that equals compares, in a different order. The order changes
     * the hash value but keeps equal Devices hashing alike. A field added to one of the two
     * methods must also be added to the other.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] { userAgent, deviceCategory, deviceId, hdcpLevel, devicePlatform,
                urlProtocol, streamingTechnologies, deviceTypeId, cuepointCapabilities });
    }

    /**
     * Prints each Optional as it stands, so a missing field shows as absent rather than being left
     * out. The user agent and device ids appear in full.
     */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("userAgent", userAgent);
        toStringHelper.add("deviceCategory", deviceCategory);
        toStringHelper.add("deviceId", deviceId);
        toStringHelper.add("hdcpLevel", hdcpLevel);
        toStringHelper.add("devicePlatform", devicePlatform);
        toStringHelper.add("urlProtocol", urlProtocol);
        toStringHelper.add("streamingTechnologies", streamingTechnologies);
        toStringHelper.add("deviceTypeId", deviceTypeId);
        toStringHelper.add("cuepointCapabilities", cuepointCapabilities);
        return toStringHelper.toString();
    }

    /**
     * A mutable holder that the Parser writes into directly. A null field means "not set". Nothing
     * is validated here, so an untouched Builder produces a Device with every field absent.
     */
    public static class Builder {
        public DeviceCategory deviceCategory;
        public String deviceId;
        public DevicePlatform devicePlatform;
        public String deviceTypeId;
        public Hdcp hdcpLevel;
        public ImmutableList<StreamingTechnologyInfoV2> streamingTechnologies;
        public ProtocolType urlProtocol;
        public String userAgent;
        public ImmutableMap<StreamingTechnology, CuepointCapability> cuepointCapabilities;

        public Builder() {
        }
    }

    /**
     * The delegate parsers are built once in the constructor and reused for every parse call. The
     * enum parsers are each tied to the enum class they decode.
     */
    public static class Parser extends JacksonJsonParserBase<Device> {
        private final SimpleParsers.StringParser mStringParser;
        private final EnumParser<DeviceCategory> mDeviceCategoryParser;
        private final EnumParser<DevicePlatform> mDevicePlatformParser;
        private final EnumParser<Hdcp> mHdcpParser;
        private final ListParser<StreamingTechnologyInfoV2> mStreamingTechnologyInfoListV2Parser;
        private final EnumParser<ProtocolType> mProtocolTypeParser;
        private final MapParser<StreamingTechnology, CuepointCapability> mCuepointCapabilitiesParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mDeviceCategoryParser = new EnumParser<DeviceCategory>(DeviceCategory.class);
            mDevicePlatformParser = new EnumParser<DevicePlatform>(DevicePlatform.class);
            mHdcpParser = new EnumParser<Hdcp>(Hdcp.class);
            // Each element of the streamingTechnologies array is parsed as a
            // StreamingTechnologyInfoV2 by that type's own Parser.
            mStreamingTechnologyInfoListV2Parser =
                    ListParser.newParser(new StreamingTechnologyInfoV2.Parser(objectMapper));
            mProtocolTypeParser = new EnumParser<ProtocolType>(ProtocolType.class);
            // Map keys go through a StreamingTechnology enum parser and map values through
            // CuepointCapability.Parser, which gives a map from technology to capability.
            mCuepointCapabilitiesParser =
                    MapParser.newParser(new EnumParser<StreamingTechnology>(StreamingTechnology.class),
                                        new CuepointCapability.Parser(objectMapper));
        }

        /**
         * The streaming entry point. The parser must already sit on the START_OBJECT token of the
         * Device. The trace started here is ended in the finally block, so it closes even when
         * parseInternal throws.
         */
        @Override
        public Device parse(final JsonParser parser) throws IOException, JsonParseException,
                JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = proxy.beginTrace("Device:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(token);
            }
        }

        private Device parseInternal(final JsonParser parser) throws IOException, JsonParseException,
                JsonContractException {
            final Device.Builder builder = new Device.Builder();
            // Checked before any token is consumed, so callers must not advance past the opening
            // brace before calling parse.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Each pass reads one token. The loop stops once isInsideObject reports that the token
            // is no longer inside this object, which leaves the parser at this object's end for
            // the caller.
            for (;;) {
                final JsonToken token = parser.nextToken();
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                // Only FIELD_NAME tokens are handled. The name is read first, and then nextToken
                // moves onto the value so that the null check and the delegate parsers see the
                // value token.
                if (token == JsonToken.FIELD_NAME) {
                    final String currentName = parser.getCurrentName();
                    parser.nextToken();
                    final JsonToken currentToken = parser.getCurrentToken();
                    try {
                        // Each case tests for VALUE_NULL first, so a JSON null stores null without
                        // calling a delegate parser. If a key appears twice, the later value
                        // overwrites the earlier one in the Builder.
                        switch (currentName) {
                            case "deviceCategory":
                                builder.deviceCategory =
                                        currentToken == JsonToken.VALUE_NULL ? null
                                                : mDeviceCategoryParser.parse(parser);
                                break;
                            case "deviceId":
                                builder.deviceId =
                                        currentToken == JsonToken.VALUE_NULL ? null
                                                : mStringParser.parse(parser);
                                break;
                            case "devicePlatform":
                                builder.devicePlatform =
                                        currentToken == JsonToken.VALUE_NULL ? null
                                                : mDevicePlatformParser.parse(parser);
                                break;
                            case "deviceTypeId":
                                builder.deviceTypeId =
                                        currentToken == JsonToken.VALUE_NULL ? null
                                                : mStringParser.parse(parser);
                                break;
                            case "hdcpLevel":
                                builder.hdcpLevel =
                                        currentToken == JsonToken.VALUE_NULL ? null
                                                : mHdcpParser.parse(parser);
                                break;
                            case "streamingTechnologies":
                                builder.streamingTechnologies = currentToken == JsonToken.VALUE_NULL
                                        ? null : mStreamingTechnologyInfoListV2Parser.parse(parser);
                                break;
                            case "urlProtocol":
                                builder.urlProtocol = currentToken == JsonToken.VALUE_NULL ? null
                                        : mProtocolTypeParser.parse(parser);
                                break;
                            case "userAgent":
                                builder.userAgent = currentToken == JsonToken.VALUE_NULL ? null
                                        : mStringParser.parse(parser);
                                break;
                            case "cuepointCapabilities":
                                builder.cuepointCapabilities = currentToken == JsonToken.VALUE_NULL ? null
                                        : mCuepointCapabilitiesParser.parse(parser);
                                break;
                            default:
                                // For an unknown key, skipChildren jumps over a nested object or
                                // array so its inner field names are not mistaken for Device
                                // fields. For a scalar value it does nothing, and the next
                                // nextToken moves past it.
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentName
                                + " failed to parse when parsing Device so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            return new Device(builder);
        }

        /**
         * The tree entry point, with the same trace bracketing as the streaming one, under a
         * separate trace name.
         */
        @Override
        public Device parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = proxy.beginTrace("Device:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(token);
            }
        }

        private Device parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // A non-object node, such as an array or a scalar, is rejected before any field is
            // read.
            JsonParsingUtils.throwIfNotObject(node, "Device");
            final Device.Builder builder = new Device.Builder();
            // The tree gives each key once, together with its whole subtree. Unknown keys
            // therefore need no skipping and fall into the empty default case.
            final Iterator<String> fieldNamesIter = node.fieldNames();
            while (fieldNamesIter.hasNext()) {
                final String fieldName = fieldNamesIter.next();
                final JsonNode fieldNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "deviceCategory":
                            // isNull plays the same role as the VALUE_NULL test in the streaming
                            // path, so JSON null again leaves the field absent.
                            builder.deviceCategory =
                                    fieldNode.isNull() ? null : mDeviceCategoryParser.parse(fieldNode);
                            break;
                        case "deviceId":
                            builder.deviceId =
                                    fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "devicePlatform":
                            builder.devicePlatform =
                                    fieldNode.isNull() ? null : mDevicePlatformParser.parse(fieldNode);
                            break;
                        case "deviceTypeId":
                            builder.deviceTypeId =
                                    fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "hdcpLevel":
                            builder.hdcpLevel = fieldNode.isNull() ? null : mHdcpParser.parse(fieldNode);
                            break;
                        case "streamingTechnologies":
                            builder.streamingTechnologies =
                                    fieldNode.isNull() ? null : mStreamingTechnologyInfoListV2Parser
                                            .parse(fieldNode);
                            break;
                        case "urlProtocol":
                            builder.urlProtocol =
                                    fieldNode.isNull() ? null : mProtocolTypeParser.parse(fieldNode);
                            break;
                        case "userAgent":
                            builder.userAgent = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "cuepointCapabilities":
                            builder.cuepointCapabilities =
                                    fieldNode.isNull() ? null : mCuepointCapabilitiesParser
                                            .parse(fieldNode);
                            break;
                        default:
                    }
                } catch (final JsonContractException e) {
                    // As in the streaming path, the failing field is reported and left unset while
                    // the remaining keys are still parsed.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName
                            + " failed to parse when parsing Device so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new Device(builder);
        }
    }
}
