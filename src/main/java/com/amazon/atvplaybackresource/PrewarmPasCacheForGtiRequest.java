/*
 * Holds a request made of a territory string, a gti string and a DeviceCapability, all three
 * required, and reads it from JSON. The nested Parser accepts either a Jackson tree node or a
 * streaming parser and fills a mutable Builder field by field. It then runs
 * JsonParsingUtils.checkNotNull on each required field before calling the private constructor,
 * which checks again with Guava Preconditions. A field whose value breaks the JSON contract is
 * reported and left unset, so the required-field checks after the loop see it as missing rather
 * than the whole read stopping at that field.
 */
package com.amazon.atvplaybackresource;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class PrewarmPasCacheForGtiRequest {
    public final String territory;

    public final String gti;

    public final DeviceCapability deviceCapability;

    /**
     * Guava checkNotNull throws NullPointerException with the given message when a builder field
     * is null. Through the Parser, each field has already passed JsonParsingUtils.checkNotNull, so
     * this guard applies mainly to callers that fill a Builder directly.
     */
    private PrewarmPasCacheForGtiRequest(final Builder builder) {
        this.territory = Preconditions.checkNotNull(builder.territory,
                "Unexpected null field: territory");
        this.gti = Preconditions.checkNotNull(builder.gti,
                "Unexpected null field: gti");
        this.deviceCapability = Preconditions.checkNotNull(builder.deviceCapability,
                "Unexpected null field: deviceCapability");
    }

    /**
     * Builder for {@code {@link PrewarmPasCacheForGtiRequest}}.
     */
    public static class Builder {
        /**
         * Public and mutable; all three fields must be non-null before the constructor runs.
         */
        public String territory;

        public String gti;

        public DeviceCapability deviceCapability;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof PrewarmPasCacheForGtiRequest)) {
            return false;
        }

        final PrewarmPasCacheForGtiRequest other = (PrewarmPasCacheForGtiRequest) obj;
        // Equality compares all three fields by value, and any mismatch makes the requests
        // unequal.
        return Objects.equal(territory, other.territory)
                && Objects.equal(gti, other.gti)
                && Objects.equal(deviceCapability, other.deviceCapability);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, which keeps hashCode consistent with
        // equals.
        return Arrays.hashCode(new Object[] {
                territory,
                gti,
                deviceCapability
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("territory", territory);
        helper.add("gti", gti);
        helper.add("deviceCapability", deviceCapability);
        return helper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<PrewarmPasCacheForGtiRequest> {
        private final DeviceCapability.Parser mDeviceCapabilityParser;
        /**
         * One shared StringParser instance reads both territory and gti.
         */
        private final SimpleParsers.StringParser mstringTargetParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mDeviceCapabilityParser = new DeviceCapability.Parser(objectMapper);
            this.mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
        }

        private PrewarmPasCacheForGtiRequest parseInternal(final JsonNode rootNode) throws IOException, JsonContractException {
            // A root that is not a JSON object is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(rootNode, "PrewarmPasCacheForGtiRequest");
            final Builder builder = new Builder();

            final Iterator<String> rootNodeItr = rootNode.fieldNames();
            while (rootNodeItr.hasNext()) {
                final String currentField = rootNodeItr.next();
                final JsonNode fieldNode = rootNode.get(currentField);

                try {
                    switch (currentField) {
                        case "territory":
                            // An explicit JSON null leaves territory null, exactly like a missing
                            // key. The required-field checks after the loop then treat it as
                            // absent.
                            builder.territory = fieldNode.isNull() ? null : this.mstringTargetParser.parse(fieldNode);
                            break;
                        case "gti":
                            builder.gti = fieldNode.isNull() ? null : this.mstringTargetParser.parse(fieldNode);
                            break;
                        case "deviceCapability":
                            builder.deviceCapability = fieldNode.isNull() ? null : this.mDeviceCapabilityParser.parse(fieldNode);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Only JsonContractException is caught. For example, a bad "gti" value is
                    // reported and the loop moves on to the other fields, but gti stays null and
                    // is flagged by the checks below. IOException propagates.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            currentField + " failed to parse when parsing PrewarmPasCacheForGtiRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // The required fields are checked only after every key is read, so a problem in one
            // field does not stop the others from being parsed first.
            JsonParsingUtils.checkNotNull(builder.territory, this, "territory");
            JsonParsingUtils.checkNotNull(builder.gti, this, "gti");
            JsonParsingUtils.checkNotNull(builder.deviceCapability, this, "deviceCapability");

            return new PrewarmPasCacheForGtiRequest(builder);
        }

        @Override
        public PrewarmPasCacheForGtiRequest parse(final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            // The finally block ends the trace even when parsing or the required-field checks
            // throw.
            final Object traceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace(
                    "PrewarmPasCacheForGtiRequest:Parse");
            try {
                return parseInternal(jp);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceToken);
            }
        }

        @Override
        public PrewarmPasCacheForGtiRequest parse(final JsonNode rootNode)
                throws IOException, JsonContractException {
            final Object traceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace(
                    "PrewarmPasCacheForGtiRequest:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceToken);
            }
        }

        private PrewarmPasCacheForGtiRequest parseInternal(final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Precondition: the caller has already positioned the parser on the START_OBJECT token
            // of this request.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Each pass advances one token until JsonValidator reports the object has closed; only
            // FIELD_NAME tokens are acted on.
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                final JsonToken tokenType = jp.getCurrentToken();

                if (tokenType == JsonToken.FIELD_NAME) {
                    final String currentField = jp.getCurrentName();
                    // Steps from the field name to its value token, so the VALUE_NULL test and the
                    // sub-parsers read the value and not the name.
                    jp.nextToken();

                    try {
                        switch (currentField) {
                            case "territory":
                                builder.territory = jp.getCurrentToken() == JsonToken.VALUE_NULL ? null : this.mstringTargetParser.parse(jp);
                                break;
                            case "gti":
                                builder.gti = jp.getCurrentToken() == JsonToken.VALUE_NULL ? null : this.mstringTargetParser.parse(jp);
                                break;
                            case "deviceCapability":
                                builder.deviceCapability = jp.getCurrentToken() == JsonToken.VALUE_NULL ? null : this.mDeviceCapabilityParser.parse(jp);
                                break;
                            default:
                                // For an unknown field holding an object or array, skipChildren
                                // jumps to its closing token, so the loop resumes at the next
                                // field name. A scalar needs no skipping.
                                jp.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                                currentField + " failed to parse when parsing PrewarmPasCacheForGtiRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // The same required-field checks as the tree path, so a null, missing or failed field
            // is handled the same way whichever input form is used.
            JsonParsingUtils.checkNotNull(builder.territory, this, "territory");
            JsonParsingUtils.checkNotNull(builder.gti, this, "gti");
            JsonParsingUtils.checkNotNull(builder.deviceCapability, this, "deviceCapability");

            return new PrewarmPasCacheForGtiRequest(builder);
        }
    }
}
