/*
 * Holds one device's description as an immutable value and builds it from JSON. The nested Parser
 * fills a mutable Builder from either a streaming JsonParser or a JsonNode tree, using one shared
 * set of per-type sub-parsers. It then passes the Builder to the private constructor, which wraps
 * twenty optional fields in Guava Optional and rejects a null dsn, amazonDeviceId, deviceTypeId,
 * rawDeviceId or firmware. Both parse paths log a field that breaks its contract and keep reading.
 * Only after the whole object has been read do they check the five required fields and construct
 * the Device.
 */
package com.amazon.atvplaybackresource;

import com.amazon.atvplaybackdevice.types.DRMKeyScheme;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Within this file the private constructor is called only by the nested Parser, so every Device
 * seen here has its five required fields set. The equals, hashCode and toString methods each cover
 * all 25 fields in the same order.
 */
public class Device {

    /**
     * Builder class is used to construct an immutable {@link Device} instance.
     */
    public static class Builder {
        /**
         * Every Builder field starts as null, meaning not supplied. The parser leaves a field null
         * when its key is absent or its JSON value is null, and a later duplicate key overwrites
         * an earlier value.
         */
        public String deviceModel;

        public String deviceApplicationName;

        /**
         * Required, as are amazonDeviceId, deviceTypeId, rawDeviceId and firmware. If any of these
         * is still null, the Device constructor throws NullPointerException with an "Unexpected
         * null field" message.
         */
        public String dsn;

        public String amazonDeviceId;

        public Boolean daiSupportsEmbeddedTrickplay;

        public String userAgent;

        public String playerType;

        /**
         * Filled by the string-to-string MapParser; playerAttributes has the same shape and uses
         * the same parser instance.
         */
        public ImmutableMap<String, String> weblabTreatments;

        public String operatingSystemVersion;

        public String authStatus;

        public String manufacturer;

        public String deviceTypeId;

        public String version;

        public String operatingSystemName;

        public String clientId;

        public String deviceChipset;

        public String preprocessed;

        public String playerVersion;

        /**
         * Filled by the nested DeviceCapabilitiesOverrides.Parser, so the JSON value under this
         * key must meet that parser's contract.
         */
        public DeviceCapabilitiesOverrides deviceCapabilitiesOverrides;

        public Boolean supportsEmbeddedTrickplay;

        /**
         * Filled by an EnumParser over DRMKeyScheme. If that parser throws JsonContractException,
         * the parse loop logs it and this field keeps its previous value, which is null unless an
         * earlier duplicate key set it.
         */
        public DRMKeyScheme supportedDRMKeyScheme;

        public ImmutableMap<String, String> playerAttributes;

        public String softwareVersion;

        public String rawDeviceId;

        public String firmware;

    }

    /**
     * Optional-typed fields are absent when the Builder field was null and present otherwise, so
     * callers never receive null from them.
     */
    public final Optional<String> deviceModel;

    public final Optional<String> deviceApplicationName;

    /**
     * A plain String rather than an Optional because the constructor guarantees it is non-null.
     * The same holds for amazonDeviceId, deviceTypeId, rawDeviceId and firmware.
     */
    public final String dsn;

    public final String amazonDeviceId;

    public final Optional<Boolean> daiSupportsEmbeddedTrickplay;

    public final Optional<String> userAgent;

    public final Optional<String> playerType;

    public final Optional<ImmutableMap<String, String>> weblabTreatments;

    public final Optional<String> operatingSystemVersion;

    public final Optional<String> authStatus;

    public final Optional<String> manufacturer;

    public final String deviceTypeId;

    public final Optional<String> version;

    public final Optional<String> operatingSystemName;

    public final Optional<String> clientId;

    public final Optional<String> deviceChipset;

    public final Optional<String> preprocessed;

    public final Optional<String> playerVersion;

    public final Optional<DeviceCapabilitiesOverrides> deviceCapabilitiesOverrides;

    public final Optional<Boolean> supportsEmbeddedTrickplay;

    public final Optional<DRMKeyScheme> supportedDRMKeyScheme;

    public final Optional<ImmutableMap<String, String>> playerAttributes;

    public final Optional<String> softwareVersion;

    public final String rawDeviceId;

    public final String firmware;

    /**
     * Converts each nullable Builder field: optional ones go through Optional.fromNullable,
     * required ones through Preconditions.checkNotNull. The Builder is read but not kept, so
     * changing it afterwards does not change this Device.
     */
    private Device(final Device.Builder builder) {
        this.deviceModel = Optional.fromNullable(builder.deviceModel);
        this.deviceApplicationName = Optional.fromNullable(builder.deviceApplicationName);
        // The null checks run in declaration order: dsn, amazonDeviceId, deviceTypeId,
        // rawDeviceId, then firmware. The exception therefore names the first missing field in
        // that order, even if others are missing too.
        this.dsn = Preconditions.checkNotNull(builder.dsn, "Unexpected null field: dsn");
        this.amazonDeviceId = Preconditions.checkNotNull(builder.amazonDeviceId, "Unexpected null field: amazonDeviceId");
        this.daiSupportsEmbeddedTrickplay = Optional.fromNullable(builder.daiSupportsEmbeddedTrickplay);
        this.userAgent = Optional.fromNullable(builder.userAgent);
        this.playerType = Optional.fromNullable(builder.playerType);
        // Optional.fromNullable wraps the reference, so the Device shares the Builder's
        // ImmutableMap instance. Sharing is harmless because the map cannot be changed.
        this.weblabTreatments = Optional.fromNullable(builder.weblabTreatments);
        this.operatingSystemVersion = Optional.fromNullable(builder.operatingSystemVersion);
        this.authStatus = Optional.fromNullable(builder.authStatus);
        this.manufacturer = Optional.fromNullable(builder.manufacturer);
        this.deviceTypeId = Preconditions.checkNotNull(builder.deviceTypeId, "Unexpected null field: deviceTypeId");
        this.version = Optional.fromNullable(builder.version);
        this.operatingSystemName = Optional.fromNullable(builder.operatingSystemName);
        this.clientId = Optional.fromNullable(builder.clientId);
        this.deviceChipset = Optional.fromNullable(builder.deviceChipset);
        this.preprocessed = Optional.fromNullable(builder.preprocessed);
        this.playerVersion = Optional.fromNullable(builder.playerVersion);
        this.deviceCapabilitiesOverrides = Optional.fromNullable(builder.deviceCapabilitiesOverrides);
        this.supportsEmbeddedTrickplay = Optional.fromNullable(builder.supportsEmbeddedTrickplay);
        this.supportedDRMKeyScheme = Optional.fromNullable(builder.supportedDRMKeyScheme);
        this.playerAttributes = Optional.fromNullable(builder.playerAttributes);
        this.softwareVersion = Optional.fromNullable(builder.softwareVersion);
        this.rawDeviceId = Preconditions.checkNotNull(builder.rawDeviceId, "Unexpected null field: rawDeviceId");
        this.firmware = Preconditions.checkNotNull(builder.firmware, "Unexpected null field: firmware");
    }

    @Override
    public boolean equals(final Object object) {
        // The identity check short-circuits the 25 field comparisons when a Device is compared
        // with itself.
        if (object == this) {
            return true;
        } else if (!(object instanceof Device)) {
            return false;
        } else {
            Device that = (Device) object;
            // Optional fields compare as equal when both are absent, or both are present with
            // equal contents. Maps compare by entries, so two Devices parsed from the same JSON
            // with reordered map keys are still equal.
            return Objects.equal(this.deviceModel, that.deviceModel) &&
                   Objects.equal(this.deviceApplicationName, that.deviceApplicationName) &&
                   Objects.equal(this.dsn, that.dsn) &&
                   Objects.equal(this.amazonDeviceId, that.amazonDeviceId) &&
                   Objects.equal(this.daiSupportsEmbeddedTrickplay, that.daiSupportsEmbeddedTrickplay) &&
                   Objects.equal(this.userAgent, that.userAgent) &&
                   Objects.equal(this.playerType, that.playerType) &&
                   Objects.equal(this.weblabTreatments, that.weblabTreatments) &&
                   Objects.equal(this.operatingSystemVersion, that.operatingSystemVersion) &&
                   Objects.equal(this.authStatus, that.authStatus) &&
                   Objects.equal(this.manufacturer, that.manufacturer) &&
                   Objects.equal(this.deviceTypeId, that.deviceTypeId) &&
                   Objects.equal(this.version, that.version) &&
                   Objects.equal(this.operatingSystemName, that.operatingSystemName) &&
                   Objects.equal(this.clientId, that.clientId) &&
                   Objects.equal(this.deviceChipset, that.deviceChipset) &&
                   Objects.equal(this.preprocessed, that.preprocessed) &&
                   Objects.equal(this.playerVersion, that.playerVersion) &&
                   Objects.equal(this.deviceCapabilitiesOverrides, that.deviceCapabilitiesOverrides) &&
                   Objects.equal(this.supportsEmbeddedTrickplay, that.supportsEmbeddedTrickplay) &&
                   Objects.equal(this.supportedDRMKeyScheme, that.supportedDRMKeyScheme) &&
                   Objects.equal(this.playerAttributes, that.playerAttributes) &&
                   Objects.equal(this.softwareVersion, that.softwareVersion) &&
                   Objects.equal(this.rawDeviceId, that.rawDeviceId) &&
                   Objects.equal(this.firmware, that.firmware);
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same 25 fields that equals compares, keeping the two consistent. A field
        // added to or removed from one method must be changed in the other as well.
        return Arrays.hashCode(new Object[]{deviceModel, deviceApplicationName, dsn, amazonDeviceId, daiSupportsEmbeddedTrickplay, userAgent, playerType, weblabTreatments, operatingSystemVersion, authStatus, manufacturer, deviceTypeId, version, operatingSystemName, clientId, deviceChipset, preprocessed, playerVersion, deviceCapabilitiesOverrides, supportsEmbeddedTrickplay, supportedDRMKeyScheme, playerAttributes, softwareVersion, rawDeviceId, firmware });
    }

    @Override
    public String toString() {
        // Optional fields print in Guava's form, such as Optional.of(value) or Optional.absent();
        // required fields print as plain strings.
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("deviceModel", deviceModel);
        toStringHelper.add("deviceApplicationName", deviceApplicationName);
        toStringHelper.add("dsn", dsn);
        toStringHelper.add("amazonDeviceId", amazonDeviceId);
        toStringHelper.add("daiSupportsEmbeddedTrickplay", daiSupportsEmbeddedTrickplay);
        toStringHelper.add("userAgent", userAgent);
        toStringHelper.add("playerType", playerType);
        toStringHelper.add("weblabTreatments", weblabTreatments);
        toStringHelper.add("operatingSystemVersion", operatingSystemVersion);
        toStringHelper.add("authStatus", authStatus);
        toStringHelper.add("manufacturer", manufacturer);
        toStringHelper.add("deviceTypeId", deviceTypeId);
        toStringHelper.add("version", version);
        toStringHelper.add("operatingSystemName", operatingSystemName);
        toStringHelper.add("clientId", clientId);
        toStringHelper.add("deviceChipset", deviceChipset);
        toStringHelper.add("preprocessed", preprocessed);
        toStringHelper.add("playerVersion", playerVersion);
        toStringHelper.add("deviceCapabilitiesOverrides", deviceCapabilitiesOverrides);
        toStringHelper.add("supportsEmbeddedTrickplay", supportsEmbeddedTrickplay);
        toStringHelper.add("supportedDRMKeyScheme", supportedDRMKeyScheme);
        toStringHelper.add("playerAttributes", playerAttributes);
        toStringHelper.add("softwareVersion", softwareVersion);
        toStringHelper.add("rawDeviceId", rawDeviceId);
        toStringHelper.add("firmware", firmware);
        return toStringHelper.toString();
    }

    /**
     * Parses a Device out of a JSON format.
     */
    public static class Parser extends JacksonJsonParserBase<Device> {

        /**
         * Sub-parser for the nested overrides object, built from the same ObjectMapper as this
         * parser.
         */
        private final DeviceCapabilitiesOverrides.Parser mDeviceCapabilitiesOverridesParser;

        /**
         * The string and boolean parsers are shared singletons, so this Parser holds no per-call
         * state in them.
         */
        private final SimpleParsers.BooleanParser mbooleanTargetParser;

        /**
         * Used for both weblabTreatments and playerAttributes; both keys and values are read as
         * strings.
         */
        private final MapParser<String, String> mstringMapParser;

        private final SimpleParsers.StringParser mstringTargetParser;

        private final EnumParser<DRMKeyScheme> mDRMKeySchemeParser;

        /**
         * The ObjectMapper goes to the base class and to the nested overrides parser; the other
         * sub-parsers do not use it.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mDeviceCapabilitiesOverridesParser = new DeviceCapabilitiesOverrides.Parser(objectMapper);
            this.mbooleanTargetParser = SimpleParsers.BooleanParser.INSTANCE;
            this.mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
            // The map parser reuses the string parser for both keys and values, so it is created
            // after that field has been assigned.
            this.mstringMapParser = MapParser.newParser(this.mstringTargetParser, this.mstringTargetParser);
            // Bound to DRMKeyScheme.class, so it can only produce constants of that enum.
            this.mDRMKeySchemeParser = new EnumParser<DRMKeyScheme>(DRMKeyScheme.class);
        }

        @Override
        public Device parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            // beginTrace returns a token that must be handed back to endTrace. The finally block
            // closes the trace even when parsing throws, including when a required field is
            // missing.
            Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("Device:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }
        @Override
        public Device parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            // Uses a separate trace name from the streaming path, so the two entry points can be
            // told apart in the trace output.
            Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("Device:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally  {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }

        /**
         * Reads one object from a parser that is already positioned on its opening brace. The
         * parse leaves the parser at the token that ended the loop, so the caller can keep reading
         * the enclosing document.
         */
        private Device parseInternal(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // The method does not advance to the opening brace itself. A fresh parser whose
            // current token is still null, or one positioned on a field name, fails this check.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            // Each pass advances one token and continues while JsonValidator treats that token as
            // still inside this object. Nested values are consumed by sub-parsers or skipChildren,
            // so only this object's own field names are seen here.
            while(JsonValidator.isInsideObject(jsonParser.nextToken())) {
                final JsonToken jsonToken = jsonParser.getCurrentToken();
                // Tokens other than field names are passed over; a value token is never reached
                // here because each field's value is consumed in the same pass as its name.
                if(!JsonToken.FIELD_NAME.equals(jsonToken)) {
                    continue;
                }
                final String fieldName = jsonParser.getCurrentName();
                // Moves onto the value so that the sub-parsers and skipChildren start at the
                // value's first token, and so the null test below can inspect it.
                jsonParser.nextToken();
                final JsonToken currentToken = jsonParser.getCurrentToken();
                try{
                    switch (fieldName) {
                        case "deviceModel": {
                            // An explicit JSON null stores null without calling the sub-parser. It
                            // also clears any value set by an earlier duplicate key: with
                            // {"deviceModel":"a","deviceModel":null} the result is
                            // Optional.absent().
                            if (currentToken != JsonToken.VALUE_NULL) { builder.deviceModel = mstringTargetParser.parse(jsonParser); } else { builder.deviceModel = null; }
                            break;
                        }
                        case "deviceApplicationName": {
                            if (currentToken != JsonToken.VALUE_NULL) { builder.deviceApplicationName = mstringTargetParser.parse(jsonParser); } else { builder.deviceApplicationName = null; }
                            break;
                        }
                        case "dsn": {
                            // A null or missing dsn is accepted during the loop and rejected only
                            // after it. For example, {"dsn":"x","dsn":null} ends with dsn null and
                            // fails the check below.
                            if (currentToken != JsonToken.VALUE_NULL) { builder.dsn = mstringTargetParser.parse(jsonParser); } else { builder.dsn = null; }
                            break;
                        }
                        case "amazonDeviceId": {
                            if (currentToken != JsonToken.VALUE_NULL) { builder.amazonDeviceId = mstringTargetParser.parse(jsonParser); } else { builder.amazonDeviceId = null; }
                            break;
                        }
                        case "daiSupportsEmbeddedTrickplay": {
                            if (currentToken != JsonToken.VALUE_NULL) { builder.daiSupportsEmbeddedTrickplay = mbooleanTargetParser.parse(jsonParser); } else { builder.daiSupportsEmbeddedTrickplay = null; }
                            break;
                        }
                        case "userAgent": {
                            if (currentToken != JsonToken.VALUE_NULL) { builder.userAgent = mstringTargetParser.parse(jsonParser); } else { builder.userAgent = null; }
                            break;
                        }
                        case "playerType": {
                            if (currentToken != JsonToken.VALUE_NULL) { builder.playerType = mstringTargetParser.parse(jsonParser); } else { builder.playerType = null; }
                            break;
                        }
                        case "weblabTreatments": {
                            // The value must be a JSON object of string values for the map parser;
                            // an explicit null yields an absent map rather than an empty one.
                            if (currentToken != JsonToken.VALUE_NULL) { builder.weblabTreatments = mstringMapParser.parse(jsonParser); } else { builder.weblabTreatments = null; }
                            break;
                        }
                        case "operatingSystemVersion": {
                            if (currentToken != JsonToken.VALUE_NULL) { builder.operatingSystemVersion = mstringTargetParser.parse(jsonParser); } else { builder.operatingSystemVersion = null; }
                            break;
                        }
                        case "authStatus": {
                            if (currentToken != JsonToken.VALUE_NULL) { builder.authStatus = mstringTargetParser.parse(jsonParser); } else { builder.authStatus = null; }
                            break;
                        }
                        case "manufacturer": {
                            if (currentToken != JsonToken.VALUE_NULL) { builder.manufacturer = mstringTargetParser.parse(jsonParser); } else { builder.manufacturer = null; }
                            break;
                        }
                        case "deviceTypeId": {
                            if (currentToken != JsonToken.VALUE_NULL) { builder.deviceTypeId = mstringTargetParser.parse(jsonParser); } else { builder.deviceTypeId = null; }
                            break;
                        }
                        case "version": {
                            if (currentToken != JsonToken.VALUE_NULL) { builder.version = mstringTargetParser.parse(jsonParser); } else { builder.version = null; }
                            break;
                        }
                        case "operatingSystemName": {
                            if (currentToken != JsonToken.VALUE_NULL) { builder.operatingSystemName = mstringTargetParser.parse(jsonParser); } else { builder.operatingSystemName = null; }
                            break;
                        }
                        case "clientId": {
                            if (currentToken != JsonToken.VALUE_NULL) { builder.clientId = mstringTargetParser.parse(jsonParser); } else { builder.clientId = null; }
                            break;
                        }
                        case "deviceChipset": {
                            if (currentToken != JsonToken.VALUE_NULL) { builder.deviceChipset = mstringTargetParser.parse(jsonParser); } else { builder.deviceChipset = null; }
                            break;
                        }
                        case "preprocessed": {
                            if (currentToken != JsonToken.VALUE_NULL) { builder.preprocessed = mstringTargetParser.parse(jsonParser); } else { builder.preprocessed = null; }
                            break;
                        }
                        case "playerVersion": {
                            if (currentToken != JsonToken.VALUE_NULL) { builder.playerVersion = mstringTargetParser.parse(jsonParser); } else { builder.playerVersion = null; }
                            break;
                        }
                        case "deviceCapabilitiesOverrides": {
                            // The nested parser receives the parser positioned on the value's
                            // first token, matching the start-of-object precondition that this
                            // method enforces for itself.
                            if (currentToken != JsonToken.VALUE_NULL) { builder.deviceCapabilitiesOverrides = mDeviceCapabilitiesOverridesParser.parse(jsonParser); } else { builder.deviceCapabilitiesOverrides = null; }
                            break;
                        }
                        case "supportsEmbeddedTrickplay": {
                            if (currentToken != JsonToken.VALUE_NULL) { builder.supportsEmbeddedTrickplay = mbooleanTargetParser.parse(jsonParser); } else { builder.supportsEmbeddedTrickplay = null; }
                            break;
                        }
                        case "supportedDRMKeyScheme": {
                            // An unrecognised enum text can surface as a JsonContractException
                            // from the enum parser; the catch below logs it and moves on to the
                            // next field.
                            if (currentToken != JsonToken.VALUE_NULL) { builder.supportedDRMKeyScheme = mDRMKeySchemeParser.parse(jsonParser); } else { builder.supportedDRMKeyScheme = null; }
                            break;
                        }
                        case "playerAttributes": {
                            if (currentToken != JsonToken.VALUE_NULL) { builder.playerAttributes = mstringMapParser.parse(jsonParser); } else { builder.playerAttributes = null; }
                            break;
                        }
                        case "softwareVersion": {
                            if (currentToken != JsonToken.VALUE_NULL) { builder.softwareVersion = mstringTargetParser.parse(jsonParser); } else { builder.softwareVersion = null; }
                            break;
                        }
                        case "rawDeviceId": {
                            if (currentToken != JsonToken.VALUE_NULL) { builder.rawDeviceId = mstringTargetParser.parse(jsonParser); } else { builder.rawDeviceId = null; }
                            break;
                        }
                        case "firmware": {
                            if (currentToken != JsonToken.VALUE_NULL) { builder.firmware = mstringTargetParser.parse(jsonParser); } else { builder.firmware = null; }
                            break;
                        }
                        default: {
                            // Unknown keys are tolerated. skipChildren jumps over a whole nested
                            // object or array, and does nothing for a scalar, so the next
                            // nextToken lands after the unknown value.
                            jsonParser.skipChildren();
                            break;
                        }
                    }
                }
                catch(JsonContractException e) {
                    // Contract failures are reported through ServiceTypesProxy instead of
                    // aborting, so one bad optional field does not lose the whole Device. A failed
                    // required field stays null and is still rejected by the checks after the
                    // loop.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing Device so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // The required checks run only after every field has been read, so a required key may
            // appear anywhere in the object. They mirror the constructor's checks but report
            // through JsonParsingUtils before construction.
            JsonParsingUtils.checkNotNull(builder.dsn, this, "dsn");
            JsonParsingUtils.checkNotNull(builder.amazonDeviceId, this, "amazonDeviceId");
            JsonParsingUtils.checkNotNull(builder.deviceTypeId, this, "deviceTypeId");
            JsonParsingUtils.checkNotNull(builder.rawDeviceId, this, "rawDeviceId");
            JsonParsingUtils.checkNotNull(builder.firmware, this, "firmware");
            // Reached only when the five checks above have passed, so the constructor's own null
            // checks do not fire on this path.
            return new Device(builder);
        }

        /**
         * Tree version of the same field mapping. The whole object is already in memory, so there
         * is no parser position to manage or restore.
         */
        private Device parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object, such as an array, string or null node,
            // before any field is read.
            JsonParsingUtils.throwIfNotObject(jsonNode, "Device" );
            Builder builder = new Builder();
            // Iterates the node's field names in the tree's order and looks up each value with
            // get, so each name is handled once per distinct key in the tree.
            Iterator<String> fieldNamesIterator = jsonNode.fieldNames();
            while(fieldNamesIterator.hasNext()) {
                String fieldName = fieldNamesIterator.next();
                final JsonNode jsonField = jsonNode.get(fieldName);
                try{
                    switch(fieldName) {
                        case "deviceModel": {
                            // isNull is true only for an explicit JSON null. Such a value stores
                            // null without calling the sub-parser, which gives the same result as
                            // the streaming path.
                            if (!jsonField.isNull()) { builder.deviceModel = mstringTargetParser.parse(jsonField); } else { builder.deviceModel = null; }
                            break;
                        }
                        case "deviceApplicationName": {
                            if (!jsonField.isNull()) { builder.deviceApplicationName = mstringTargetParser.parse(jsonField); } else { builder.deviceApplicationName = null; }
                            break;
                        }
                        case "dsn": {
                            if (!jsonField.isNull()) { builder.dsn = mstringTargetParser.parse(jsonField); } else { builder.dsn = null; }
                            break;
                        }
                        case "amazonDeviceId": {
                            if (!jsonField.isNull()) { builder.amazonDeviceId = mstringTargetParser.parse(jsonField); } else { builder.amazonDeviceId = null; }
                            break;
                        }
                        case "daiSupportsEmbeddedTrickplay": {
                            if (!jsonField.isNull()) { builder.daiSupportsEmbeddedTrickplay = mbooleanTargetParser.parse(jsonField); } else { builder.daiSupportsEmbeddedTrickplay = null; }
                            break;
                        }
                        case "userAgent": {
                            if (!jsonField.isNull()) { builder.userAgent = mstringTargetParser.parse(jsonField); } else { builder.userAgent = null; }
                            break;
                        }
                        case "playerType": {
                            if (!jsonField.isNull()) { builder.playerType = mstringTargetParser.parse(jsonField); } else { builder.playerType = null; }
                            break;
                        }
                        case "weblabTreatments": {
                            // The map parser receives the value node itself; a null node yields an
                            // absent map rather than an empty one.
                            if (!jsonField.isNull()) { builder.weblabTreatments = mstringMapParser.parse(jsonField); } else { builder.weblabTreatments = null; }
                            break;
                        }
                        case "operatingSystemVersion": {
                            if (!jsonField.isNull()) { builder.operatingSystemVersion = mstringTargetParser.parse(jsonField); } else { builder.operatingSystemVersion = null; }
                            break;
                        }
                        case "authStatus": {
                            if (!jsonField.isNull()) { builder.authStatus = mstringTargetParser.parse(jsonField); } else { builder.authStatus = null; }
                            break;
                        }
                        case "manufacturer": {
                            if (!jsonField.isNull()) { builder.manufacturer = mstringTargetParser.parse(jsonField); } else { builder.manufacturer = null; }
                            break;
                        }
                        case "deviceTypeId": {
                            if (!jsonField.isNull()) { builder.deviceTypeId = mstringTargetParser.parse(jsonField); } else { builder.deviceTypeId = null; }
                            break;
                        }
                        case "version": {
                            if (!jsonField.isNull()) { builder.version = mstringTargetParser.parse(jsonField); } else { builder.version = null; }
                            break;
                        }
                        case "operatingSystemName": {
                            if (!jsonField.isNull()) { builder.operatingSystemName = mstringTargetParser.parse(jsonField); } else { builder.operatingSystemName = null; }
                            break;
                        }
                        case "clientId": {
                            if (!jsonField.isNull()) { builder.clientId = mstringTargetParser.parse(jsonField); } else { builder.clientId = null; }
                            break;
                        }
                        case "deviceChipset": {
                            if (!jsonField.isNull()) { builder.deviceChipset = mstringTargetParser.parse(jsonField); } else { builder.deviceChipset = null; }
                            break;
                        }
                        case "preprocessed": {
                            if (!jsonField.isNull()) { builder.preprocessed = mstringTargetParser.parse(jsonField); } else { builder.preprocessed = null; }
                            break;
                        }
                        case "playerVersion": {
                            if (!jsonField.isNull()) { builder.playerVersion = mstringTargetParser.parse(jsonField); } else { builder.playerVersion = null; }
                            break;
                        }
                        case "deviceCapabilitiesOverrides": {
                            // The overrides parser's tree entry point is used here, so its checks
                            // apply to the subtree exactly as they would to a stream.
                            if (!jsonField.isNull()) { builder.deviceCapabilitiesOverrides = mDeviceCapabilitiesOverridesParser.parse(jsonField); } else { builder.deviceCapabilitiesOverrides = null; }
                            break;
                        }
                        case "supportsEmbeddedTrickplay": {
                            if (!jsonField.isNull()) { builder.supportsEmbeddedTrickplay = mbooleanTargetParser.parse(jsonField); } else { builder.supportsEmbeddedTrickplay = null; }
                            break;
                        }
                        case "supportedDRMKeyScheme": {
                            if (!jsonField.isNull()) { builder.supportedDRMKeyScheme = mDRMKeySchemeParser.parse(jsonField); } else { builder.supportedDRMKeyScheme = null; }
                            break;
                        }
                        case "playerAttributes": {
                            if (!jsonField.isNull()) { builder.playerAttributes = mstringMapParser.parse(jsonField); } else { builder.playerAttributes = null; }
                            break;
                        }
                        case "softwareVersion": {
                            if (!jsonField.isNull()) { builder.softwareVersion = mstringTargetParser.parse(jsonField); } else { builder.softwareVersion = null; }
                            break;
                        }
                        case "rawDeviceId": {
                            if (!jsonField.isNull()) { builder.rawDeviceId = mstringTargetParser.parse(jsonField); } else { builder.rawDeviceId = null; }
                            break;
                        }
                        case "firmware": {
                            if (!jsonField.isNull()) { builder.firmware = mstringTargetParser.parse(jsonField); } else { builder.firmware = null; }
                            break;
                        }
                        // Unknown keys are ignored. Nothing needs skipping because the value is
                        // already a separate node in the tree.
                        default: break;
                    }
                }
                catch(JsonContractException e){
                    // Same logging-and-continue policy as the streaming path: the failing field
                    // keeps its previous value, null on first sight, and parsing moves to the next
                    // name.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing Device so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // As in the streaming path, required fields are checked after all names have been
            // visited. A tree missing, say, firmware fails here even if every other field parsed
            // cleanly.
            JsonParsingUtils.checkNotNull(builder.dsn, this, "dsn");
            JsonParsingUtils.checkNotNull(builder.amazonDeviceId, this, "amazonDeviceId");
            JsonParsingUtils.checkNotNull(builder.deviceTypeId, this, "deviceTypeId");
            JsonParsingUtils.checkNotNull(builder.rawDeviceId, this, "rawDeviceId");
            JsonParsingUtils.checkNotNull(builder.firmware, this, "firmware");
            // Builds the Device only after the five required fields have been confirmed non-null,
            // so the constructor's checks pass on this path.
            return new Device(builder);
        }
    }
}
