/*
 * Holds the device details of a playback request as an immutable value in which every field is an
 * Optional that is absent when no value was supplied. Values are collected in the mutable Builder
 * and copied by the private constructor. The nested Parser fills a Builder from either a streaming
 * JsonParser or a prebuilt JsonNode tree. It sends each known field name to a string parser or a
 * string-to-string map parser, ignores unknown names, and logs a field that fails to parse before
 * moving on to the next one. equals, hashCode and toString each cover the same sixteen fields.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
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
 * <p>Device details such as the app bundle ID, URL, manufacturer, platform, version, and device ID.
 */
public class SyeDevice {
    /**
     * Absent when the builder held null, which covers a missing JSON field, a JSON null, and a
     * value that failed to parse; otherwise it holds the string read from the field of the same
     * name.
     */
    public final Optional<String> sursDataPassthrough;

    /**
     * Filled from the JSON field of the same name by the plain string parser; absent under the
     * same conditions as every other field.
     */
    public final Optional<String> playerType;

    /**
     * Read as a plain string from the JSON field of the same name, so any nested structure must
     * already be encoded in that string.
     */
    public final Optional<String> syeDevicePropertiesPassthrough;

    /**
     * Read as a plain string; absent when the JSON field is missing, null, or fails to parse.
     */
    public final Optional<String> deviceId;

    /**
     * <p>Player operating system name of the watch device.
     */
    public final Optional<String> operatingSystemName;

    /**
     * <p>Location of the app store that the player downloaded from.
     */
    public final Optional<String> appStoreUrl;

    /**
     * <p>Player device platform of watch device.</p>
     */
    public final Optional<String> devicePlatform;

    /**
     * Read as a plain string from the JSON field of the same name; absent under the same
     * conditions as the other fields.
     */
    public final Optional<String> appBundleId;

    /**
     * <p>Player device manufacturer of watch device.</p>
     */
    public final Optional<String> manufacturer;

    /**
     * <p>Player User Agent of watch device.</p>
     */
    public final Optional<String> userAgent;

    /**
     * String keys mapped to string values, read by the map parser built in the Parser constructor;
     * absent when the JSON field is missing or null, while an empty JSON object would presumably
     * give a present empty map.
     */
    public final Optional<ImmutableMap<String, String>> playerAttributes;

    /**
     * <p>URL of the webpage that hosted the player at the time of request.
     */
    public final Optional<String> sitePageUrl;

    /**
     * <p>Player device category of the device used to request for playback. This is an
     * optional field. An example of which is `PC`, `Android Phone`, `Android Tablet`.</p>
     */
    public final Optional<String> deviceCategory;

    /**
     * <p>Identifier which uniquely identifies the device the video will be played back on.</p>
     */
    public final Optional<String> deviceTypeId;

    /**
     * <p>Version of the firmware that is currently installed on the device.
     */
    public final Optional<String> firmware;

    /**
     * <p>Player operating system version of the device.
     */
    public final Optional<String> operatingSystemVersion;

    /**
     * Private, so instances can be created only by code inside this class, such as the nested
     * Parser. Optional.fromNullable turns each null builder field into Optional.absent(), so a
     * field that was never set and a field that was explicitly null look the same afterwards.
     * Every copied value is a String or an ImmutableMap, so changes made to the Builder later do
     * not alter the built instance.
     */
    private SyeDevice(Builder builder) {
        this.sursDataPassthrough = Optional.fromNullable(builder.sursDataPassthrough);
        this.playerType = Optional.fromNullable(builder.playerType);
        this.syeDevicePropertiesPassthrough = Optional.fromNullable(builder.syeDevicePropertiesPassthrough);
        this.deviceId = Optional.fromNullable(builder.deviceId);
        this.operatingSystemName = Optional.fromNullable(builder.operatingSystemName);
        this.appStoreUrl = Optional.fromNullable(builder.appStoreUrl);
        this.devicePlatform = Optional.fromNullable(builder.devicePlatform);
        this.appBundleId = Optional.fromNullable(builder.appBundleId);
        this.manufacturer = Optional.fromNullable(builder.manufacturer);
        this.userAgent = Optional.fromNullable(builder.userAgent);
        this.playerAttributes = Optional.fromNullable(builder.playerAttributes);
        this.sitePageUrl = Optional.fromNullable(builder.sitePageUrl);
        this.deviceCategory = Optional.fromNullable(builder.deviceCategory);
        this.deviceTypeId = Optional.fromNullable(builder.deviceTypeId);
        this.firmware = Optional.fromNullable(builder.firmware);
        this.operatingSystemVersion = Optional.fromNullable(builder.operatingSystemVersion);
    }

    @Override
    public boolean equals(Object o) {
        // The identity shortcut skips the sixteen field comparisons; the instanceof test also
        // returns false for a null argument.
        if (o == this) {return true; }
        if (!(o instanceof SyeDevice)) { return false; }
        SyeDevice ref = (SyeDevice) o;

        // Optional equality compares contents, so two absent fields are equal and Optional.of("x")
        // equals Optional.of("x"). Any field added to the class must be added here, in hashCode
        // and in toString, or equal objects could produce different hashes.
        if (!Objects.equal(sursDataPassthrough, ref.sursDataPassthrough)) { return false; }
        if (!Objects.equal(playerType, ref.playerType)) { return false; }
        if (!Objects.equal(syeDevicePropertiesPassthrough, ref.syeDevicePropertiesPassthrough)) { return false; }
        if (!Objects.equal(deviceId, ref.deviceId)) { return false; }
        if (!Objects.equal(operatingSystemName, ref.operatingSystemName)) { return false; }
        if (!Objects.equal(appStoreUrl, ref.appStoreUrl)) { return false; }
        if (!Objects.equal(devicePlatform, ref.devicePlatform)) { return false; }
        if (!Objects.equal(appBundleId, ref.appBundleId)) { return false; }
        if (!Objects.equal(manufacturer, ref.manufacturer)) { return false; }
        if (!Objects.equal(userAgent, ref.userAgent)) { return false; }
        if (!Objects.equal(playerAttributes, ref.playerAttributes)) { return false; }
        if (!Objects.equal(sitePageUrl, ref.sitePageUrl)) { return false; }
        if (!Objects.equal(deviceCategory, ref.deviceCategory)) { return false; }
        if (!Objects.equal(deviceTypeId, ref.deviceTypeId)) { return false; }
        if (!Objects.equal(firmware, ref.firmware)) { return false; }
        if (!Objects.equal(operatingSystemVersion, ref.operatingSystemVersion)) { return false; }

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same sixteen fields that equals compares, which keeps objects that are equal
        // under equals hashing alike. Arrays.hashCode combines the values in order, so the order
        // of the array matters to the result but not to correctness.
        return Arrays.hashCode(new Object[] {
                sursDataPassthrough,
                playerType,
                syeDevicePropertiesPassthrough,
                deviceId,
                operatingSystemName,
                appStoreUrl,
                devicePlatform,
                appBundleId,
                manufacturer,
                userAgent,
                playerAttributes,
                sitePageUrl,
                deviceCategory,
                deviceTypeId,
                firmware,
                operatingSystemVersion
        });
    }

    @Override
    public String toString() {
        // Prints each field through Guava Optional's own toString, so output reads like
        // deviceId=Optional.of(abc) or firmware=Optional.absent(). Absent fields are still listed
        // because no omit option is set.
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("sursDataPassthrough", sursDataPassthrough);

        helper.add("playerType", playerType);

        helper.add("syeDevicePropertiesPassthrough", syeDevicePropertiesPassthrough);

        helper.add("deviceId", deviceId);

        helper.add("operatingSystemName", operatingSystemName);

        helper.add("appStoreUrl", appStoreUrl);

        helper.add("devicePlatform", devicePlatform);

        helper.add("appBundleId", appBundleId);

        helper.add("manufacturer", manufacturer);

        helper.add("userAgent", userAgent);

        helper.add("playerAttributes", playerAttributes);

        helper.add("sitePageUrl", sitePageUrl);

        helper.add("deviceCategory", deviceCategory);

        helper.add("deviceTypeId", deviceTypeId);

        helper.add("firmware", firmware);

        helper.add("operatingSystemVersion", operatingSystemVersion);

        return helper.toString();
    }

    /**
     * Mutable holder whose public fields all start as null, meaning absent. The parser sets a
     * field only when the matching JSON name is seen, and a later occurrence of the same name
     * overwrites an earlier one.
     */
    public static class Builder {

        public String sursDataPassthrough;

        public String playerType;

        public String syeDevicePropertiesPassthrough;

        public String deviceId;

        /**
         * <p>Player operating system name of the watch device.
         */
        public String operatingSystemName;

        /**
         * <p>Location of the app store that the player downloaded from.
         */
        public String appStoreUrl;

        /**
         * <p>Player device platform of watch device.</p>
         */
        public String devicePlatform;

        public String appBundleId;


        public String manufacturer;


        public String userAgent;

        /**
         * Stored as an ImmutableMap, so the built object can share this reference directly.
         */
        public ImmutableMap<String, String> playerAttributes;

        /**
         * <p>URL of the webpage that hosted the player at the time of request.
         */
        public String sitePageUrl;

        /**
         * <p>Player device category of the device used to request for playback. This is an
         * optional field. An example of which is `PC`, `Android Phone`, `Android Tablet`.</p>
         */
        public String deviceCategory;

        /**
         * <p>Identifier which uniquely identifies the device the video will be played back on.</p>
         */
        public String deviceTypeId;

        /**
         * <p>Version of the firmware that is currently installed on the device.
         */
        public String firmware;

        /**
         * <p>Player operating system version of the device.
         */
        public String operatingSystemVersion;

    }

    /**
     * JacksonJsonParser for Json string and Json tree that can parse {@link SyeDevice} objects.
     */
    public static class Parser extends JacksonJsonParserBase<SyeDevice> {
        /**
         * Reads a JSON object whose keys and values are both parsed by the shared string parser.
         */
        private final MapParser<String, String> mPlayerAttributesMapParser;
        private final SimpleParsers.StringParser mStringParser;
        /**
         * Refers to the same StringParser instance as mStringParser through the assignments in the
         * constructor, so devicePlatform is parsed exactly like any other string field.
         */
        private final SimpleParsers.StringParser mSyeDevicePlatformParser;
        /**
         * Also the same StringParser instance, so deviceCategory is read as a plain string with no
         * check against a fixed set of values.
         */
        private final SimpleParsers.StringParser mSyeDeviceCategoryParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            final SimpleParsers.StringParser stringParser = SimpleParsers.StringParser.INSTANCE;
            // A single StringParser.INSTANCE serves as both the key parser and the value parser of
            // the map, and the same instance backs all three string parser fields.
            mPlayerAttributesMapParser = MapParser.newParser(stringParser, stringParser);
            mStringParser = stringParser;
            mSyeDevicePlatformParser = mStringParser;
            mSyeDeviceCategoryParser = mSyeDevicePlatformParser;
        }

        /**
         * Wraps the streaming parse in a trace named SyeDevice:Parse. endTrace runs in the finally
         * block, so the trace is closed even when parsing throws. Exceptions are not caught here
         * and reach the caller, so a normal return always carries the object built by
         * parseInternal.
         */
        @Override
        public SyeDevice parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            SyeDevice tSyeDevice = null;
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceId = proxy.beginTrace("SyeDevice:Parse");
            try {
                tSyeDevice = parseInternal(parser);
            } finally {
                proxy.endTrace(traceId);
            }
            return tSyeDevice;
        }

        /**
         * Same tracing wrapper as the streaming overload, but under the name SyeDevice:ParseTree
         * and delegating to the JsonNode version of parseInternal.
         */
        @Override
        public SyeDevice parse(final JsonNode node) throws IOException, JsonContractException {
            SyeDevice tSyeDevice = null;
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceId = proxy.beginTrace("SyeDevice:ParseTree");
            try {
                tSyeDevice = parseInternal(node);
            } finally {
                proxy.endTrace(traceId);
            }
            return tSyeDevice;
        }

        /* Shared parse implementation for tree and stream-type when reading with Parser directly */
        private SyeDevice parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            SyeDevice.Builder builder = new SyeDevice.Builder();
            // The caller must already have advanced the parser onto the object's START_OBJECT
            // token, because the loop below starts by moving to the next token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Each pass advances by one token. Because every value is fully consumed, either by a
            // field parser or by skipChildren, the following nextToken lands on the next field
            // name or on the end of this object.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                // Parse all the children
                final JsonToken jt = parser.getCurrentToken();
                // Tokens that are not field names are passed over without any action.
                if (jt == JsonToken.FIELD_NAME) {
                    final String field = parser.getCurrentName();
                    // Moves onto the value so that ct is the value's first token, which is the
                    // position the field parsers and skipChildren start from.
                    parser.nextToken();
                    final JsonToken ct = parser.getCurrentToken();
                    // A JsonContractException for one field is logged and the loop goes on,
                    // leaving that builder field as it was: null, or the value from an earlier
                    // occurrence of the same name. For example, {"deviceId":"a","deviceId":"b"}
                    // ends with deviceId "b".
                    try {
                        switch (field) {
                             case "sursDataPassthrough":
                                                             // A JSON null gives null, and so an absent Optional,
                                                             // without calling the string parser on the null
                                                             // token.
                                                             builder.sursDataPassthrough = ct == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                                            break;
                             case "playerType":
                                                             builder.playerType = ct == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                                            break;
                             case "syeDevicePropertiesPassthrough":
                                                             builder.syeDevicePropertiesPassthrough = ct == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                                            break;
                             case "deviceId":
                                                             builder.deviceId = ct == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                                            break;
                             case "operatingSystemName":
                                                             builder.operatingSystemName = ct == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                                            break;
                             case "appStoreUrl":
                                                             builder.appStoreUrl = ct == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                                            break;
                             case "devicePlatform":
                                                             // Uses the devicePlatform parser field, which is the
                                                             // same string parser as the other fields.
                                                             builder.devicePlatform = ct == JsonToken.VALUE_NULL ? null : mSyeDevicePlatformParser.parse(parser);
                                                            break;
                             case "appBundleId":
                                                             builder.appBundleId = ct == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                                            break;
                             case "manufacturer":
                                                             builder.manufacturer = ct == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                                            break;
                             case "userAgent":
                                                             builder.userAgent = ct == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                                            break;
                             case "playerAttributes":
                                                             // The whole nested object is handed to the map
                                                             // parser, which reads the value from its current
                                                             // token.
                                                             builder.playerAttributes = ct == JsonToken.VALUE_NULL ? null : mPlayerAttributesMapParser.parse(parser);
                                                            break;
                             case "sitePageUrl":
                                                             builder.sitePageUrl = ct == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                                            break;
                             case "deviceCategory":
                                                             // Uses the deviceCategory parser field, which again
                                                             // is the shared string parser.
                                                             builder.deviceCategory = ct == JsonToken.VALUE_NULL ? null : mSyeDeviceCategoryParser.parse(parser);
                                                            break;
                             case "deviceTypeId":
                                                             builder.deviceTypeId = ct == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                                            break;
                             case "firmware":
                                                             builder.firmware = ct == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                                            break;
                             case "operatingSystemVersion":
                                                             builder.operatingSystemVersion = ct == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                                            break;
                            default:
                                // For an unknown field whose value is an object or array,
                                // skipChildren jumps past the whole value, so its inner names are
                                // never mistaken for SyeDevice fields. For a scalar value it does
                                // nothing, and the next nextToken moves past it.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException ex) {
                        // Only JsonContractException is caught. IOException and JsonParseException
                        // from the parser are not caught, so they end the parse and propagate
                        // through the trace wrapper.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, field + " failed to parse when parsing SyeDevice so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // The object is built even when some fields failed, and those fields come out absent.
            return new SyeDevice(builder);
        }

        /* Shared parse implementation for tree and stream-type when reading with pre-created JsonNode */
        private SyeDevice parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Makes sure the node is an object, reporting it under the name SyeDevice, before any
            // field name is read.
            JsonParsingUtils.throwIfNotObject(node, "SyeDevice");
            SyeDevice.Builder builder = new SyeDevice.Builder();
            // An object node keeps one value per name, so duplicate keys were already settled when
            // the tree was built and each name is visited once.
            final Iterator<String> iter = node.fieldNames();
            String field;
            JsonNode childNode;
            while (iter.hasNext()) {
                // Parse all the children
                field = iter.next();
                // Never null here, because the name comes from this node's own field names. isNull
                // below tests for a JSON null literal.
                childNode = node.get(field);

                try {
                    switch (field) {
                         case "sursDataPassthrough":
                                                             // A JSON null becomes null and therefore absent; any
                                                             // other node is handed to the string parser.
                                                             builder.sursDataPassthrough = childNode.isNull() ? null : mStringParser.parse(childNode);
                                                            break;
                         case "playerType":
                                                             builder.playerType = childNode.isNull() ? null : mStringParser.parse(childNode);
                                                            break;
                         case "syeDevicePropertiesPassthrough":
                                                             builder.syeDevicePropertiesPassthrough = childNode.isNull() ? null : mStringParser.parse(childNode);
                                                            break;
                         case "deviceId":
                                                             builder.deviceId = childNode.isNull() ? null : mStringParser.parse(childNode);
                                                            break;
                         case "operatingSystemName":
                                                             builder.operatingSystemName = childNode.isNull() ? null : mStringParser.parse(childNode);
                                                            break;
                         case "appStoreUrl":
                                                             builder.appStoreUrl = childNode.isNull() ? null : mStringParser.parse(childNode);
                                                            break;
                         case "devicePlatform":
                                                             builder.devicePlatform = childNode.isNull() ? null : mSyeDevicePlatformParser.parse(childNode);
                                                            break;
                         case "appBundleId":
                                                             builder.appBundleId = childNode.isNull() ? null : mStringParser.parse(childNode);
                                                            break;
                         case "manufacturer":
                                                             builder.manufacturer = childNode.isNull() ? null : mStringParser.parse(childNode);
                                                            break;
                         case "userAgent":
                                                             builder.userAgent = childNode.isNull() ? null : mStringParser.parse(childNode);
                                                            break;
                         case "playerAttributes":
                                                             // The child object node goes to the same map parser
                                                             // the streaming path uses, and a null literal leaves
                                                             // the map absent.
                                                             builder.playerAttributes = childNode.isNull() ? null : mPlayerAttributesMapParser.parse(childNode);
                                                            break;
                         case "sitePageUrl":
                                                             builder.sitePageUrl = childNode.isNull() ? null : mStringParser.parse(childNode);
                                                            break;
                         case "deviceCategory":
                                                             builder.deviceCategory = childNode.isNull() ? null : mSyeDeviceCategoryParser.parse(childNode);
                                                            break;
                         case "deviceTypeId":
                                                             builder.deviceTypeId = childNode.isNull() ? null : mStringParser.parse(childNode);
                                                            break;
                         case "firmware":
                                                             builder.firmware = childNode.isNull() ? null : mStringParser.parse(childNode);
                                                            break;
                         case "operatingSystemVersion":
                                                             builder.operatingSystemVersion = childNode.isNull() ? null : mStringParser.parse(childNode);
                                                            break;
                     // Unknown names are simply ignored; unlike the streaming path, there is
                     // nothing to skip because the tree is already fully read.
                     default:
                        break;
                    }
                } catch (final JsonContractException ex) {
                    // Same handling as the streaming path: the failure is logged, the field stays
                    // null, and the remaining names are still processed.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, field + " failed to parse when parsing SyeDevice so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Builds the object from whatever fields were set, so a tree that had only unknown or
            // failing fields yields an instance with every field absent.
            return new SyeDevice(builder);
        }
    }
}
