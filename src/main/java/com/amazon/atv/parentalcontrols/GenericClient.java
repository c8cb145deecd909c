/*
 * Describes a client by its required ClientType and an optional device id and device type id, and
 * reads it from JSON. Parser fills a mutable Builder from either a streaming JsonParser or a
 * JsonNode tree. It maps the type through an EnumParser over ClientType and the ids through
 * StringParser. The public constructor checks the Builder and produces an immutable value that
 * compares by all three fields. Both public parse methods run inside a begin/end trace on the
 * ServiceTypesProxy singleton.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers.StringParser;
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

import javax.annotation.Nonnull;

/**
 * The constructor is public, so code other than Parser can fill a Builder and build a client
 * directly, as long as type is set.
 */
public class GenericClient {
    
    /** Id of the device */
    public final Optional<String> deviceId;
    
    /** The device type id */
    public final Optional<String> deviceTypeId;
    
    /** The clients type */
    @Nonnull
    public final ClientType type;
    
    /**
     * Optional ids become Optional.absent() when null. A null type makes Guava's Preconditions
     * throw NullPointerException, and this applies to direct callers as well as to Parser.
     */
    public GenericClient(final Builder builder) {
        this.deviceId = Optional.fromNullable(builder.deviceId);
        this.deviceTypeId = Optional.fromNullable(builder.deviceTypeId);
        this.type = (ClientType) Preconditions.checkNotNull(builder.type, "Unexpected null field: type");
    }
    
    /**
     * Clients are equal only when type and both optional ids match. For example, two clients of
     * the same type with no ids are equal, while adding a deviceId to one makes them differ.
     */
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof GenericClient)) {
            return false;
        } else {
            final GenericClient other = (GenericClient)obj;
            
            return Objects.equal(this.deviceId, other.deviceId) && 
                    Objects.equal(this.deviceTypeId, other.deviceTypeId) && 
                    Objects.equal(this.type, other.type);
        }
    }

    
    /**
     * Uses the same three fields as equals, so equal clients always hash alike.
     */
    public int hashCode() {
        return Arrays.hashCode(new Object[] { this.deviceId, this.deviceTypeId, this.type });
    }

    
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("deviceId", this.deviceId);
        toStringHelper.add("deviceTypeId", this.deviceTypeId);
        toStringHelper.add("type", this.type);
        return toStringHelper.toString();
    }
    
    /**
     * Turns a JSON object into a GenericClient. Its field parsers are final and set once, so one
     * Parser can be reused across calls.
     */
    public static class Parser extends JacksonJsonParserBase<GenericClient> {
        
        /**
         * Maps the JSON value of the type key onto a ClientType constant through the EnumParser
         * built for that class.
         */
        private final EnumParser<ClientType> mclientTypeParser = new EnumParser<ClientType>(ClientType.class);
        
        private final StringParser mdeviceIdParser = StringParser.INSTANCE;
        
        private final StringParser mdeviceTypeIdParser = StringParser.INSTANCE;
        
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Streaming path. The parser must sit on START_OBJECT. For each field name it steps onto
         * the value and dispatches by key; JSON null stores null, and other values go to the
         * EnumParser or a StringParser. A repeated key overwrites the earlier value.
         */
        @Nonnull
        private GenericClient parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final GenericClient.Builder builder = new GenericClient.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token;
            while (JsonValidator.isInsideObject((token = parser.nextToken()))) {
                // Only field names start a dispatch; each value is consumed by its case, so the
                // loop resumes at the next name.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String name = parser.getCurrentName();
                // Steps from the name onto its value, which every case below reads.
                parser.nextToken();
                final JsonToken currentToken = parser.getCurrentToken();
                try {
                    final String s = name;
                    switch (s) {
                    case "type": {
                        builder.type = ((currentToken != JsonToken.VALUE_NULL) ? this.mclientTypeParser.parse(parser) : null);
                        break;
                    }
                    case "deviceId": {
                        builder.deviceId = ((currentToken != JsonToken.VALUE_NULL) ? this.mdeviceIdParser.parse(parser) : null);
                        break;
                    }
                    case "deviceTypeId": {
                        builder.deviceTypeId = ((currentToken != JsonToken.VALUE_NULL) ? this.mdeviceTypeIdParser.parse(parser) : null);
                        break;
                    }
                    default: {
                        // Unknown keys are ignored; skipChildren passes over a nested object or
                        // array in one step and does nothing for a scalar value.
                        parser.skipChildren();
                        break;
                    }
                    }
                }
                catch (final JsonContractException e) {
                    // If the type value cannot be mapped, or an id breaks the contract, the
                    // failure is reported and parsing continues. The affected builder field keeps
                    // its previous value.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name + " failed to parse when parsing GenericClient so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // type is the only required key. If it was missing, JSON null or failed to map, the
            // object is rejected here.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return new GenericClient(builder);
        }

        
        @Override
        @Nonnull
        public GenericClient parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Ending the trace in finally keeps every begin matched by an end, even when parsing
            // throws.
            final Object trace = proxy.beginTrace("GenericClient:Parse");
            try {
                return this.parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }
        
        @Override
        @Nonnull
        public GenericClient parse(final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("GenericClient:ParseTree");
            try {
                return this.parseInternal(tree);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * Tree path with the same key rules as the streaming path. It iterates only the names
         * present in the node, so unknown keys are left unread and missing ones leave builder
         * fields null.
         */
        @Nonnull
        private GenericClient parseInternal(final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "GenericClient");
            final GenericClient.Builder builder = new GenericClient.Builder();
            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String name = fieldNames.next();
                final JsonNode jsonNode = node.get(name);
                try {
                    final String s = name;
                    switch (s) {
                    case "type": {
                        // The EnumParser also reads from the subtree here, so the same type
                        // mapping applies to tree input.
                        builder.type = (jsonNode.isNull() ? null : this.mclientTypeParser.parse(jsonNode));
                        break;
                    }
                    case "deviceId": {
                        builder.deviceId = (jsonNode.isNull() ? null : this.mdeviceIdParser.parse(jsonNode));
                        break;
                    }
                    case "deviceTypeId": {
                        builder.deviceTypeId = (jsonNode.isNull() ? null : this.mdeviceTypeIdParser.parse(jsonNode));
                        break;
                    }
                    }
                }
                catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name + " failed to parse when parsing GenericClient so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Same required type check as the streaming path, made before construction.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return new GenericClient(builder);
        }
    }
    
    /**
     * Mutable holder filled by Parser or by direct callers. Fields start null, and only type must
     * be set before the constructor is called.
     */
    public static class Builder {
        public String deviceId;
        public String deviceTypeId;
        public ClientType type;
    }
}
