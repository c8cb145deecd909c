/*
 * Device is an immutable value describing a client device and player by fourteen string
 * attributes, of which firmware, deviceTypeId and dsn are required plain strings and the other
 * eleven are Guava Optionals. The nested Parser builds a Device either from a streaming Jackson
 * JsonParser or from an already parsed JsonNode tree. Both paths fill the public fields of a
 * mutable Builder key by key, verify the three required fields, then pass the Builder to the
 * private constructor, which wraps the optional values and checks the required ones again. Each
 * public parse call is bracketed by a trace opened and closed on the shared ServiceTypesProxy
 * singleton. equals, hashCode and toString all cover the same fourteen fields.
 */
package com.amazon.atvplaybackoptimizationservice;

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
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * <p>
 * Device model.
 * </p>
 */
public class Device {
    /**
     * <p>
     * deviceChipset.
     * </p>
     */
    public final Optional<String> deviceChipset;
    /**
     * <p>
     * playerVersion.
     * </p>
     */
    public final Optional<String> playerVersion;
    /**
     * <p>
     * firmware.
     * </p>
     */
    public final String firmware;
    /**
     * <p>
     * deviceTypeId.
     * </p>
     */
    public final String deviceTypeId;
    /**
     * <p>
     * operatingSystemName.
     * </p>
     */
    public final Optional<String> operatingSystemName;
    /**
     * <p>
     * clientVersion.
     * </p>
     */
    public final Optional<String> clientVersion;
    /**
     * <p>
     * softwareVersion.
     * </p>
     */
    public final Optional<String> softwareVersion;
    /**
     * <p>
     * playerType.
     * </p>
     */
    public final Optional<String> playerType;
    /**
     * <p>
     * operatingSystemVersion.
     * </p>
     */
    public final Optional<String> operatingSystemVersion;
    /**
     * <p>
     * deviceModel.
     * </p>
     */
    public final Optional<String> deviceModel;
    /**
     * <p>
     * playerName.
     * </p>
     */
    public final Optional<String> playerName;
    /**
     * <p>
     * dsn.
     * </p>
     */
    public final String dsn;
    /**
     * <p>
     * userAgent.
     * </p>
     */
    public final Optional<String> userAgent;
    /**
     * <p>
     * tenantId.
     * </p>
     */
    public final Optional<String> tenantId;
    /**
     * <p>Constructor for Device.</p>.
     *
     * @param builder a {@link com.amazon.atvplaybackoptimizationservice.Device.Builder} object.
     */
    private Device(
        final Builder builder) {
        // Each optional field turns a null Builder value into Optional.absent() and a non-null one
        // into Optional.of(value). So a key that was missing, sent as JSON null, or failed to
        // parse all end up the same: absent.
        this.deviceChipset = Optional.fromNullable(builder.deviceChipset);
        this.playerVersion = Optional.fromNullable(builder.playerVersion);
        // The required fields use checkNotNull, which throws NullPointerException with the given
        // message if the Builder left them null. This holds the rule that these three fields are
        // never null on a built Device, whatever caller filled the Builder.
        this.firmware = Preconditions.checkNotNull(builder.firmware, "Unexpected null field: firmware");
        this.deviceTypeId = Preconditions.checkNotNull(builder.deviceTypeId, "Unexpected null field: deviceTypeId");
        this.operatingSystemName = Optional.fromNullable(builder.operatingSystemName);
        this.clientVersion = Optional.fromNullable(builder.clientVersion);
        this.softwareVersion = Optional.fromNullable(builder.softwareVersion);
        this.playerType = Optional.fromNullable(builder.playerType);
        this.operatingSystemVersion = Optional.fromNullable(builder.operatingSystemVersion);
        this.deviceModel = Optional.fromNullable(builder.deviceModel);
        this.playerName = Optional.fromNullable(builder.playerName);
        this.dsn = Preconditions.checkNotNull(builder.dsn, "Unexpected null field: dsn");
        this.userAgent = Optional.fromNullable(builder.userAgent);
        this.tenantId = Optional.fromNullable(builder.tenantId);
    }

    /**
     * <p>
     * A custom type adapter for Jackson.
     * </p>.
     */
    public static class Parser extends JacksonJsonParserBase<Device> {
        /**
         * {@link SimpleParsers.StringParser} from {@link String} to {@link String}.
         */
        private final SimpleParsers.StringParser mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
        /**
         * <p>Constructor for Parser.</p>.
         *
         * @param objectMapper a {@link com.fasterxml.jackson.databind.ObjectMapper} object.
         */
        public Parser(final ObjectMapper objectMapper) {
            // The ObjectMapper is passed to the base parser class.
            super(objectMapper);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Device parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            // The trace is closed in the finally block, so it ends even when parseInternal throws.
            // The label "Device:Parse" marks the streaming entry point and "Device:ParseTree"
            // marks the tree one.
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("Device:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Device parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            // This is the tree-based entry point. It traces in the same way as the streaming one
            // but under its own label, then hands off to the JsonNode overload of parseInternal.
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("Device:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * {@link #parse(JsonParser)}.
         */
        private Device parseInternal(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            // All Builder fields start as null. Any key the loop below never assigns stays null,
            // which means absent for optional fields and a failed check for required ones.
            final Builder builder = new Builder();

            // Fail fast if we don't start from the correct place.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            // The loop keeps pulling tokens while the validator reports that the token is still
            // inside this object. Each pass starts just after the previous value, so the next
            // token is normally the next field name.
            while (JsonValidator.isInsideObject(jsonParser.nextToken())) {
                // Any token that is not a field name is passed over. The loop then advances again
                // to look for the next key.
                if (jsonParser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    // Move pointer to next field (if applicable)
                    continue;
                }
                final String name = jsonParser.getCurrentName();

                // Move the pointer to the value for the current name so we can query it
                jsonParser.nextToken();
                // After the extra nextToken call, the current token is the value's first token. It
                // is checked for VALUE_NULL, so an explicit JSON null is stored as null rather
                // than handed to the string parser.
                final JsonToken currentToken = jsonParser.getCurrentToken();

                try {
                    // Keys can arrive in any order. If a key appears twice, the later value
                    // overwrites the earlier one in the Builder.
                    switch(name) {
                        
                        case "deviceChipset":
                            // For example, {"deviceChipset": null} leaves the Builder field null,
                            // and so deviceChipset becomes Optional.absent(). {"deviceChipset":
                            // "abc"} stores "abc" and yields Optional.of("abc"). Every case below
                            // follows the same pattern.
                            builder.deviceChipset = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(jsonParser);
                             break;
                        case "playerVersion":
                            builder.playerVersion = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(jsonParser);
                             break;
                        case "firmware":
                            // firmware is required, and an explicit JSON null here is still
                            // accepted at this point. The null is rejected later by the check
                            // after the loop.
                            builder.firmware = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(jsonParser);
                             break;
                        case "deviceTypeId":
                            builder.deviceTypeId = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(jsonParser);
                             break;
                        case "operatingSystemName":
                            builder.operatingSystemName = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(jsonParser);
                             break;
                        case "clientVersion":
                            builder.clientVersion = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(jsonParser);
                             break;
                        case "softwareVersion":
                            builder.softwareVersion = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(jsonParser);
                             break;
                        case "playerType":
                            builder.playerType = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(jsonParser);
                             break;
                        case "operatingSystemVersion":
                            builder.operatingSystemVersion = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(jsonParser);
                             break;
                        case "deviceModel":
                            builder.deviceModel = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(jsonParser);
                             break;
                        case "playerName":
                            builder.playerName = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(jsonParser);
                             break;
                        case "dsn":
                            builder.dsn = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(jsonParser);
                             break;
                        case "userAgent":
                            builder.userAgent = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(jsonParser);
                             break;
                        case "tenantId":
                            builder.tenantId = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(jsonParser);
                             break;
                        default:
                            // Jackson's skipChildren moves past a whole nested object or array and
                            // does nothing for a scalar. This keeps the field names inside an
                            // unknown nested value from being read as Device keys on the next pass
                            // of the loop.
                            jsonParser.skipChildren();
                    }
                } catch (final JsonContractException jce) {
                    // A contract failure on one field is reported to the proxy, and the loop goes
                    // on with the next token. The Builder field keeps whatever value it had
                    // before, which is null unless the key appeared earlier.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, name + " failed to parse when parsing Device so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // The required fields are checked only after every key has been seen, because they can
            // come in any order. A required field that was missing, null, or failed to parse above
            // is still null here and is caught by this check.
            JsonParsingUtils.checkNotNull(builder.firmware, this, "firmware");
            JsonParsingUtils.checkNotNull(builder.deviceTypeId, this, "deviceTypeId");
            JsonParsingUtils.checkNotNull(builder.dsn, this, "dsn");

            // The constructor repeats the null checks on the three required fields and wraps the
            // other eleven in Optionals.
            return new Device(builder);
        }

        /**
         * {@link #parse(JsonNode)}.
         */
        private Device parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException {
            // The tree form rejects a node that is not a JSON object before any fields are read.
            // The streaming form does the same with its START_OBJECT check.
            JsonParsingUtils.throwIfNotObject(jsonNode, "Device");
            final Builder builder = new Builder();

            // The tree is already fully parsed, so there is no token position to manage. Each
            // key's value node is fetched by name.
            for (Iterator<String> it = jsonNode.fieldNames(); it.hasNext();) {
                final String name = it.next();
                final JsonNode valueNode = jsonNode.get(name);

                try {
                    // There is no default case here. Unknown keys are simply ignored, because a
                    // tree needs no skipping, unlike the streaming path.
                    switch(name) {
                        
                        case "deviceChipset":
                            // Here valueNode.isNull() plays the role of the VALUE_NULL token check
                            // in the streaming path. A JSON null becomes a null Builder field.
                            builder.deviceChipset = valueNode.isNull() ? null : mstringTargetParser.parse(valueNode);
                             break;
                        case "playerVersion":
                            builder.playerVersion = valueNode.isNull() ? null : mstringTargetParser.parse(valueNode);
                             break;
                        case "firmware":
                            builder.firmware = valueNode.isNull() ? null : mstringTargetParser.parse(valueNode);
                             break;
                        case "deviceTypeId":
                            builder.deviceTypeId = valueNode.isNull() ? null : mstringTargetParser.parse(valueNode);
                             break;
                        case "operatingSystemName":
                            builder.operatingSystemName = valueNode.isNull() ? null : mstringTargetParser.parse(valueNode);
                             break;
                        case "clientVersion":
                            builder.clientVersion = valueNode.isNull() ? null : mstringTargetParser.parse(valueNode);
                             break;
                        case "softwareVersion":
                            builder.softwareVersion = valueNode.isNull() ? null : mstringTargetParser.parse(valueNode);
                             break;
                        case "playerType":
                            builder.playerType = valueNode.isNull() ? null : mstringTargetParser.parse(valueNode);
                             break;
                        case "operatingSystemVersion":
                            builder.operatingSystemVersion = valueNode.isNull() ? null : mstringTargetParser.parse(valueNode);
                             break;
                        case "deviceModel":
                            builder.deviceModel = valueNode.isNull() ? null : mstringTargetParser.parse(valueNode);
                             break;
                        case "playerName":
                            builder.playerName = valueNode.isNull() ? null : mstringTargetParser.parse(valueNode);
                             break;
                        case "dsn":
                            builder.dsn = valueNode.isNull() ? null : mstringTargetParser.parse(valueNode);
                             break;
                        case "userAgent":
                            builder.userAgent = valueNode.isNull() ? null : mstringTargetParser.parse(valueNode);
                             break;
                        case "tenantId":
                            builder.tenantId = valueNode.isNull() ? null : mstringTargetParser.parse(valueNode);
                             break;
                    }
                } catch (final JsonContractException jce) {
                    // A failure is handled the same way as in the streaming path. It is reported,
                    // the field keeps its earlier value, and the remaining keys are still
                    // processed.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, name + " failed to parse when parsing Device so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Required fields are verified only after all keys are read, exactly as in the
            // streaming version.
            JsonParsingUtils.checkNotNull(builder.firmware, this, "firmware");
            JsonParsingUtils.checkNotNull(builder.deviceTypeId, this, "deviceTypeId");
            JsonParsingUtils.checkNotNull(builder.dsn, this, "dsn");

            return new Device(builder);
        }
    }

    @Override
    public boolean equals(final Object o) {
        // If the reference is the same object, the method returns true at once without comparing
        // fields.
        if (o == this) {
            return true;
        }

        // instanceof also returns false for null, so equals(null) is false.
        if (!(o instanceof Device)) {
            return false;
        }

        final Device other = (Device) o;

        // All fourteen fields are compared. Guava Optional equality compares the contents, so two
        // absent values are equal, and Optional.of("a") equals another Optional.of("a").
        return
            Objects.equal(this.deviceChipset, other.deviceChipset)
            && Objects.equal(this.playerVersion, other.playerVersion)
            && Objects.equal(this.firmware, other.firmware)
            && Objects.equal(this.deviceTypeId, other.deviceTypeId)
            && Objects.equal(this.operatingSystemName, other.operatingSystemName)
            && Objects.equal(this.clientVersion, other.clientVersion)
            && Objects.equal(this.softwareVersion, other.softwareVersion)
            && Objects.equal(this.playerType, other.playerType)
            && Objects.equal(this.operatingSystemVersion, other.operatingSystemVersion)
            && Objects.equal(this.deviceModel, other.deviceModel)
            && Objects.equal(this.playerName, other.playerName)
            && Objects.equal(this.dsn, other.dsn)
            && Objects.equal(this.userAgent, other.userAgent)
            && Objects.equal(this.tenantId, other.tenantId);
    }

    @Override
    public int hashCode() {
        // The hash uses the same fourteen fields as equals, so two equal Devices always give the
        // same hash code. Optional fields add their own hash, whether absent or present.
        return Arrays.hashCode(new Object[]{
            deviceChipset,
            playerVersion,
            firmware,
            deviceTypeId,
            operatingSystemName,
            clientVersion,
            softwareVersion,
            playerType,
            operatingSystemVersion,
            deviceModel,
            playerName,
            dsn,
            userAgent,
            tenantId
        });
    }

    @Override
    public String toString() {
        // Optional fields print in Guava's form, such as Optional.of(value) or Optional.absent().
        // The three required fields print as plain strings.
        final MoreObjects.ToStringHelper tsh = MoreObjects.toStringHelper(this);
        tsh.add("deviceChipset", deviceChipset);
        tsh.add("playerVersion", playerVersion);
        tsh.add("firmware", firmware);
        tsh.add("deviceTypeId", deviceTypeId);
        tsh.add("operatingSystemName", operatingSystemName);
        tsh.add("clientVersion", clientVersion);
        tsh.add("softwareVersion", softwareVersion);
        tsh.add("playerType", playerType);
        tsh.add("operatingSystemVersion", operatingSystemVersion);
        tsh.add("deviceModel", deviceModel);
        tsh.add("playerName", playerName);
        tsh.add("dsn", dsn);
        tsh.add("userAgent", userAgent);
        tsh.add("tenantId", tenantId);
        return tsh.toString();
    }

    /**
     * <p>
     * Builder to create Device.
     * </p>.
     */
    public static class Builder {
        /**
         * <p>
         * deviceChipset.
         * </p>
         */
        public String deviceChipset;
        /**
         * <p>
         * deviceTypeId.
         * </p>
         */
        public String deviceTypeId;
        /**
         * <p>
         * playerVersion.
         * </p>
         */
        public String playerVersion;
        /**
         * <p>
         * playerType.
         * </p>
         */
        public String playerType;
        /**
         * <p>
         * playerName.
         * </p>
         */
        public String playerName;
        /**
         * <p>
         * deviceModel.
         * </p>
         */
        public String deviceModel;
        /**
         * <p>
         * operatingSystemVersion.
         * </p>
         */
        public String operatingSystemVersion;
        /**
         * <p>
         * firmware.
         * </p>
         */
        public String firmware;
        /**
         * <p>
         * operatingSystemName.
         * </p>
         */
        public String operatingSystemName;
        /**
         * <p>
         * clientVersion.
         * </p>
         */
        public String clientVersion;
        /**
         * <p>
         * softwareVersion.
         * </p>
         */
        public String softwareVersion;
        /**
         * <p>
         * tenantId.
         * </p>
         */
        public String tenantId;
        /**
         * <p>
         * dsn.
         * </p>
         */
        public String dsn;
        /**
         * <p>
         * userAgent.
         * </p>
         */
        public String userAgent;
        /**
         * <p>
         * Constructor for Builder.
         * </p>
         */
        public Builder() { }
    }
}
