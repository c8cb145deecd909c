/*
 * Holds three required device capability values read from a JSON object, parsed either from a
 * streaming JsonParser or from an already built JsonNode tree. Each public parse method opens a
 * trace on the shared ServiceTypesProxy singleton, delegates to the matching parseInternal and
 * closes the trace. Both internal routines fill a mutable Builder one field at a time; a value
 * that throws JsonContractException is logged and left null, and parsing moves on. After the loop
 * every field is checked for null, and the constructor checks again with Preconditions, so a built
 * instance never holds a null. equals, hashCode and toString all use the same three fields.
 */
package com.amazon.atvplaybackresource;

import com.amazon.atvplaybackresource.types.SupportedVideoQuality;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DeviceCapability {
    /**
     * Boxed Boolean, but never null once constructed, because the constructor rejects a null
     * builder value.
     */
    public final Boolean supportsDai;
    public final Boolean supportsInsecureWidevine;
    public final SupportedVideoQuality maxSupportedQuality;


    /**
     * Mutable staging area that the parsers fill; every field starts null, and null here means
     * absent, explicit JSON null or failed to parse.
     */
    public static class Builder {
        public Boolean supportsDai;
        public Boolean supportsInsecureWidevine;
        public SupportedVideoQuality maxSupportedQuality;

    }

    public static class Parser extends JacksonJsonParserBase<DeviceCapability> {
        /**
         * Shared singleton parsers, reused for every field and call rather than built per parse.
         */
        private final SimpleParsers.BooleanParser booleanParser = SimpleParsers.BooleanParser.INSTANCE;
        private final EnumParser<SupportedVideoQuality> supportedVideoQualityParser = new EnumParser<>(SupportedVideoQuality.class);

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Streaming entry point; endTrace sits in finally so the trace is closed even when parsing
         * throws.
         */
        @Nonnull
        @Override
        public DeviceCapability parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceState = proxy.beginTrace("DeviceCapability:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(traceState);
            }
        }

        /**
         * Tree entry point; it differs from the streaming one only in the trace label and in which
         * parseInternal it calls.
         */
        @Nonnull
        @Override
        public DeviceCapability parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceState = proxy.beginTrace("DeviceCapability:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(traceState);
            }
        }

        @Nonnull
        private DeviceCapability parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // A node that is not a JSON object is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(jsonNode, "DeviceCapability");
            final Builder builder = new Builder();
            final Iterator<String> fieldNameIter = jsonNode.fieldNames();
            while (fieldNameIter.hasNext()) {
                final String fieldName = fieldNameIter.next();
                JsonNode field = jsonNode.get(fieldName);
                try {
                    // Unknown field names fall through to the empty default and are ignored; no
                    // skipping is needed because the tree is already fully read.
                    switch (fieldName) {
                        case "supportsDai": {
                            // An explicit JSON null stores null, which the required-field checks
                            // after the loop then act on, the same as an absent key.
                            builder.supportsDai = field.isNull() ? null : booleanParser.parse(field);
                            break;
                        }
                        case "supportsInsecureWidevine": {
                            builder.supportsInsecureWidevine = field.isNull() ? null : booleanParser.parse(field);
                            break;
                        }
                        case "maxSupportedQuality": {
                            builder.maxSupportedQuality = field.isNull() ? null : supportedVideoQualityParser.parse(field);
                            break;
                        }
                        default: {
                        }
                    }
                } catch (JsonContractException e) {
                    // Catching per field keeps one bad value from stopping the rest; the field
                    // stays null, so a failed required field still surfaces at the checks below.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing DeviceCapability so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Runs only after all fields are read; each field still null here (absent, null or
            // failed above) goes to JsonParsingUtils.checkNotNull before the constructor, whose
            // Preconditions would otherwise throw NullPointerException.
            JsonParsingUtils.checkNotNull(builder.supportsDai, this, "supportsDai");
            JsonParsingUtils.checkNotNull(builder.supportsInsecureWidevine, this, "supportsInsecureWidevine");
            JsonParsingUtils.checkNotNull(builder.maxSupportedQuality, this, "maxSupportedQuality");
            return new DeviceCapability(builder);
        }

        @Nonnull
        private DeviceCapability parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The caller must already have moved the parser onto the object's START_OBJECT token;
            // this routine does not advance to it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                final JsonToken token = parser.nextToken();
                // The loop ends at the first token that isValidator does not treat as inside the
                // object, leaving the parser at that token for the caller.
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves onto the value token so the value parsers and the null test below read
                    // the field's value, not its name.
                    parser.nextToken();

                    final JsonToken fieldToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "supportsDai": {
                                builder.supportsDai = (fieldToken == JsonToken.VALUE_NULL) ? null : booleanParser.parse(parser);
                                break;
                            }
                            case "supportsInsecureWidevine": {
                                builder.supportsInsecureWidevine = (fieldToken == JsonToken.VALUE_NULL) ? null : booleanParser.parse(parser);
                                break;
                            }
                            case "maxSupportedQuality": {
                                builder.maxSupportedQuality = (fieldToken == JsonToken.VALUE_NULL) ? null : supportedVideoQualityParser.parse(parser);
                                break;
                            }
                            default: {
                                // For an unknown field whose value is an object or array this
                                // jumps to its closing token, so the next nextToken lands on the
                                // following field name; for a scalar it does nothing.
                                parser.skipChildren();
                                break;
                            }
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing DeviceCapability so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            JsonParsingUtils.checkNotNull(builder.supportsDai, this, "supportsDai");
            JsonParsingUtils.checkNotNull(builder.supportsInsecureWidevine, this, "supportsInsecureWidevine");
            JsonParsingUtils.checkNotNull(builder.maxSupportedQuality, this, "maxSupportedQuality");
            return new DeviceCapability(builder);
        }
    }

    /**
     * Second guard after the parser checks: any null builder field makes this throw
     * NullPointerException with the field named in the message.
     */
    protected DeviceCapability(@Nonnull final DeviceCapability.Builder builder) {
        this.supportsDai = Preconditions.checkNotNull(builder.supportsDai, "Unexpected null field: supportsDai");
        this.supportsInsecureWidevine = Preconditions.checkNotNull(builder.supportsInsecureWidevine, "Unexpected null field: supportsInsecureWidevine");
        this.maxSupportedQuality = Preconditions.checkNotNull(builder.maxSupportedQuality, "Unexpected null field: maxSupportedQuality");
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof DeviceCapability)) {
            return false;
        } else {
            final DeviceCapability other = (DeviceCapability)obj;
            // Objects.equal is null-safe, though after construction none of these fields is null.
            return Objects.equal(this.supportsDai, other.supportsDai) && Objects.equal(this.supportsInsecureWidevine, other.supportsInsecureWidevine) && Objects.equal(this.maxSupportedQuality, other.maxSupportedQuality);
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal instances get equal hash
        // codes.
        return Arrays.hashCode(new Object[] {this.supportsDai, this.supportsInsecureWidevine, this.maxSupportedQuality});
    }

    @Nonnull
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("supportsDai", this.supportsDai);
        toStringHelper.add("supportsInsecureWidevine", this.supportsInsecureWidevine);
        toStringHelper.add("maxSupportedQuality", this.maxSupportedQuality);
        return toStringHelper.toString();
    }

}
