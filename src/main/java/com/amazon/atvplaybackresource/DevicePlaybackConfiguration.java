/*
 * Holds one required int, the status callback interval, read from a JSON object either by
 * streaming JsonParser or from a JsonNode tree. Each public parse method wraps its parseInternal
 * in a trace opened and closed on the shared ServiceTypesProxy singleton. The internal routines
 * fill a Builder whose int starts at 0; a JSON null or bad value throws JsonContractException,
 * which is logged per field, and parsing continues. There is no required-field check, so an input
 * with the key absent, null or malformed still builds an instance with interval 0. equals,
 * hashCode and toString use only that one field.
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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DevicePlaybackConfiguration {
    /**
     * Primitive int, so it can't be null; 0 is both a parsed value and the result of a missing or
     * failed field.
     */
    public final int updateStatusCallbackInterval;


    public static class Builder {
        /**
         * Starts at the int default 0 and keeps it unless the parser sets a value.
         */
        public int updateStatusCallbackInterval;

    }

    public static class Parser extends JacksonJsonParserBase<DevicePlaybackConfiguration> {

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Streaming entry point; the finally block closes the trace even if parsing throws.
         */
        @Nonnull
        @Override
        public DevicePlaybackConfiguration parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceState = proxy.beginTrace("DevicePlaybackConfiguration:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(traceState);
            }
        }

        /**
         * Tree entry point; same flow with a different trace label and the JsonNode parseInternal.
         */
        @Nonnull
        @Override
        public DevicePlaybackConfiguration parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceState = proxy.beginTrace("DevicePlaybackConfiguration:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(traceState);
            }
        }

        @Nonnull
        private DevicePlaybackConfiguration parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // A node that is not a JSON object is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(jsonNode, "DevicePlaybackConfiguration");
            final Builder builder = new Builder();
            final Iterator<String> fieldNameIter = jsonNode.fieldNames();
            while (fieldNameIter.hasNext()) {
                final String fieldName = fieldNameIter.next();
                JsonNode field = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "updateStatusCallbackInterval": {
                            if (field.isNull()) {
                                // A primitive has no null form, so null is turned into a contract
                                // error; it is caught just below, leaving the builder at 0.
                                throw new JsonContractException("primitive field updateStatusCallbackInterval can't be null");
                            }
                            builder.updateStatusCallbackInterval = SimpleParsers.parsePrimitiveInt(field);
                            break;
                        }
                        // Other keys are ignored; the tree needs no skipping.
                        default: {
                        }
                    }
                } catch (JsonContractException e) {
                    // Logs and continues; e.g. {"updateStatusCallbackInterval": null} logs here
                    // and returns an instance whose interval is 0, exactly like {}.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing DevicePlaybackConfiguration so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Builds with no check that the field was present.
            return new DevicePlaybackConfiguration(builder);
        }

        @Nonnull
        private DevicePlaybackConfiguration parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The parser must already be on the object's START_OBJECT token when this is called.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                final JsonToken token = parser.nextToken();
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Advances onto the value token so the null test and parsePrimitiveInt read
                    // the value.
                    parser.nextToken();

                    final JsonToken fieldToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "updateStatusCallbackInterval": {
                                if (fieldToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field updateStatusCallbackInterval can't be null");
                                }
                                builder.updateStatusCallbackInterval = SimpleParsers.parsePrimitiveInt(parser);
                                break;
                            }
                            default: {
                                // Steps over an unknown field's nested object or array so the next
                                // nextToken is the next field name; a scalar needs nothing.
                                parser.skipChildren();
                                break;
                            }
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing DevicePlaybackConfiguration so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            return new DevicePlaybackConfiguration(builder);
        }
    }

    /**
     * Copies the int unchecked; 0 is accepted.
     */
    protected DevicePlaybackConfiguration(@Nonnull final DevicePlaybackConfiguration.Builder builder) {
        this.updateStatusCallbackInterval = builder.updateStatusCallbackInterval;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof DevicePlaybackConfiguration)) {
            return false;
        } else {
            final DevicePlaybackConfiguration other = (DevicePlaybackConfiguration)obj;
            // The ints are autoboxed to Integer and compared by value.
            return Objects.equal(this.updateStatusCallbackInterval, other.updateStatusCallbackInterval);
        }
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode over one boxed int gives 31 + value; for an interval of 30 that is 61,
        // matching equals.
        return Arrays.hashCode(new Object[] {this.updateStatusCallbackInterval});
    }

    @Nonnull
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("updateStatusCallbackInterval", this.updateStatusCallbackInterval);
        return toStringHelper.toString();
    }

}
