/*
 * Carries the device id and device type id pair that identifies a caller, and builds it from JSON.
 * Both fields are required: the parser checks them after reading, and the constructor checks them
 * again with Preconditions, so every ClientDetails holds two non-null strings. The nested Parser
 * offers a tree-node route and a streaming route, each wrapped in a trace span. Both routes set
 * fields from the two known names, turn a JSON null into an unset field and report and continue
 * past a field whose value fails to parse. Because Builder has no build method, they construct the
 * object directly.
 */
package com.amazon.atv.parentalcontrols;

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

/**
 * Object that identifies the client of a call by its device id and device
 * type id.
 */
public class ClientDetails {

    /** Identifies the device for which this request applies. */
    public final String deviceId;
    
    /** Identifies the device type for which this request applies. */
    public final String deviceTypeId;    

    /**
     * static Builder class to allow the json parser to construct an immutable
     * object
     */
    public static class Builder {
        /**
         * Public mutable fields filled by the parser; each stays null until a matching non-null
         * JSON field is read.
         */
        public String deviceId;
        public String deviceTypeId;        
    };

    
    private ClientDetails(Builder builder) {
        // Throws NullPointerException with the given message when the builder field is null, so an
        // object missing either id cannot be created.
        deviceId = Preconditions.checkNotNull(builder.deviceId, "Unexpected null field: deviceId");
        deviceTypeId = Preconditions.checkNotNull(builder.deviceTypeId, "Unexpected null field: deviceTypeId");
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) { return true; }
        if (!(obj instanceof ClientDetails)) { return false; }

        ClientDetails other = (ClientDetails)obj;
        // equals and hashCode use exactly the same two fields, which keeps them consistent.
        return Objects.equal(deviceId, other.deviceId)
            && Objects.equal(deviceTypeId, other.deviceTypeId);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{deviceId, deviceTypeId});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper builder = MoreObjects.toStringHelper(this);
        builder.add("deviceId", deviceId);
        builder.add("deviceTypeId", deviceTypeId);
        return builder.toString();
    }

    
    /** static Parser class to extract data from a Json Node for this object */
    public static class Parser extends JacksonJsonParserBase<ClientDetails> {
        public Parser(final ObjectMapper mapper) {
            super(mapper);
        }

        private final SimpleParsers.StringParser mdeviceIdParser = SimpleParsers.StringParser.INSTANCE;
        /**
         * Both fields share the same StringParser instance.
         */
        private final SimpleParsers.StringParser mdeviceTypeIdParser =
                mdeviceIdParser;

        @Override
        public ClientDetails parse(final JsonParser jp) throws IOException, JsonParseException,
                JsonContractException {
        ServiceTypesProxy stp = ServiceTypesProxy.SingletonHolder.INSTANCE;
        // The finally block passes the trace token back to endTrace even when parseInternal
        // throws.
        final Object tc = stp.beginTrace("ClientDetails:Parse");
        try {
            return parseInternal(jp);
         } finally {
            stp.endTrace(tc);
            }
        }

        @Override
        public ClientDetails parse(final JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy stp = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object tc = stp.beginTrace("ClientDetails:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                stp.endTrace(tc);
            }
        }
        
        private ClientDetails parseInternal(final JsonNode node)
                throws IOException, JsonContractException {
            // Anything other than a JSON object is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "ClientDetails");
            Builder builder = new Builder();
            final Iterator<String> nodeIter = node.fieldNames();

            while (nodeIter.hasNext()) {
                final String name = nodeIter.next();
                final JsonNode childNode = node.get(name);

                try {
                    // Field names other than deviceId and deviceTypeId match no case and are
                    // ignored.
                    switch (name) {
                    case "deviceId":
                        builder.deviceId = childNode.isNull() ? null : mdeviceIdParser
                                .parse(childNode);
                        break;
                    case "deviceTypeId":
                        builder.deviceTypeId = childNode.isNull() ? null
                                : mdeviceTypeIdParser.parse(childNode);
                        break;                    }
                } catch (final JsonContractException e) {
                    // The exception is reported and not rethrown, so the loop keeps going and the
                    // field stays null for the required-field checks after the loop.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, (name
                            + " failed to parse when parsing ClientDetails so we may drop this from the response (if field was required). Will try to continue parsing."));
                }

            }
            // Example: {"deviceId":"a"} leaves deviceTypeId null, so the second check flags it,
            // and the constructor would reject it with NullPointerException in any case.
            JsonParsingUtils.checkNotNull(builder.deviceId, this, "deviceId");
            JsonParsingUtils.checkNotNull(builder.deviceTypeId, this, "deviceTypeId");

            return new ClientDetails(builder);        
        }
        
        private ClientDetails parseInternal(final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();

            // The caller must leave the parser on the object's START_OBJECT token, because the
            // loop begins by advancing past it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            while (JsonValidator.isInsideObject(jp.nextToken())) {
                // Only field names start work; any other token inside the object is passed over.
                if (jp.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = jp.getCurrentName();

                // Steps from the name to its value so that the null test and the parsers read the
                // value token.
                jp.nextToken();
                final JsonToken token = jp.getCurrentToken();

                try {
                    switch (fieldName) {
                    case "deviceId":
                        // A repeated deviceId overwrites the earlier one; the last occurrence
                        // wins.
                        builder.deviceId = token == JsonToken.VALUE_NULL ? null : mdeviceIdParser
                                .parse(jp);
                        break;
                    case "deviceTypeId":
                        builder.deviceTypeId = token == JsonToken.VALUE_NULL ? null
                                : mdeviceTypeIdParser.parse(jp);
                        // Skips an unknown field's value, including nested objects and arrays, so
                        // the loop resumes at the next field name.
                        break;                    default:
                        jp.skipChildren();
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, (fieldName
                            + " failed to parse when parsing ClientDetails so we may drop this from the response (if field was required). Will try to continue parsing."));
                }

            }
            JsonParsingUtils.checkNotNull(builder.deviceId, this, "deviceId");
            JsonParsingUtils.checkNotNull(builder.deviceTypeId, this, "deviceTypeId");

            // A nested class may call the private constructor, which repeats the null checks on
            // both fields.
            return new ClientDetails(builder);
        }
    }
}
