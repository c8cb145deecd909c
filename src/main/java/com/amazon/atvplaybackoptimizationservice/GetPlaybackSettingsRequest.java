/*
 * Turns a JSON object into an immutable request holding an optional response format version and
 * required customer, asset and device values. Parsing can start from an already-built tree or from
 * a streaming parser. Both paths fill a mutable Builder field by field, delegating nested objects
 * to the Customer, Asset and Device parsers. A field whose sub-parser fails is logged and skipped
 * so parsing continues, but the required fields are checked before the private constructor runs.
 * Each public parse call is wrapped in a begin/end trace pair.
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
 * Wrapper object for all inputs required to make a GetPlaybackSettings call.
 */
public class GetPlaybackSettingsRequest {
    /**
     * Absent when the field is missing, explicitly null, or failed to parse; otherwise holds the
     * parsed string.
     */
    public final Optional<String> responseFormatVersion;
    
    public final Customer customer;
    
    public final Asset asset;
    
    public final Device device;
    
    /**
     * Guava's checkNotNull throws NullPointerException here, so a request can never hold a null
     * customer, asset or device, even if a Builder is filled by hand.
     */
    private GetPlaybackSettingsRequest(final Builder builder) {
        responseFormatVersion = Optional.fromNullable(builder.responseFormatVersion);
        this.customer = Preconditions.checkNotNull(builder.customer, "Unexpected null field: customer");
        this.asset = Preconditions.checkNotNull(builder.asset, "Unexpected null field: asset");
        this.device = Preconditions.checkNotNull(builder.device, "Unexpected null field: device");
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GetPlaybackSettingsRequest)) {
            return false;
        }
        final GetPlaybackSettingsRequest other = (GetPlaybackSettingsRequest) obj;
        // Compares all four fields by value; Optional fields are equal when both are absent or
        // both hold equal strings.
        return
            Objects.equal(responseFormatVersion, other.responseFormatVersion) &&
            Objects.equal(customer, other.customer) &&
            Objects.equal(asset, other.asset) &&
            Objects.equal(device, other.device);
    }
    
    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal requests always share a hash
        // code.
        return Arrays.hashCode(new Object[] {
            responseFormatVersion,
            customer,
            asset,
            device
        });
    }
    
    @Override
    public String toString() {
        return MoreObjects
            .toStringHelper(this)
            .add("responseFormatVersion", responseFormatVersion)
            .add("customer", customer)
            .add("asset", asset)
            .add("device", device)
            .toString();
    }
    
    /**
     * Mutable holder with no validation of its own; nulls are allowed until the constructor runs.
     */
    public static class Builder {
        public String responseFormatVersion;

        public Customer customer;

        public Asset asset;

        public Device device;
    }
    
    /**
     * Builds its nested-object parsers once from the shared ObjectMapper and reuses them for every
     * call.
     */
    public static class Parser extends JacksonJsonParserBase<GetPlaybackSettingsRequest> {
        private final Asset.Parser mAssetParser;
        private final Customer.Parser mCustomerParser;
        private final Device.Parser mDeviceParser;
        private final SimpleParsers.StringParser mstringTargetParser;
        
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mAssetParser = new Asset.Parser(objectMapper);
            mCustomerParser = new Customer.Parser(objectMapper);
            mDeviceParser = new Device.Parser(objectMapper);
            mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
        }
        
        /**
         * Precondition: the tree must be a JSON object, otherwise the first check rejects it
         * before any field is read.
         */
        private GetPlaybackSettingsRequest parseInternal(final JsonNode tree) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(tree, "GetPlaybackSettingsRequest");
            final Builder builder = new Builder();
            for (Iterator<String> fieldNames = tree.fieldNames(); fieldNames.hasNext();) {
                final String currentField = fieldNames.next();
                final JsonNode currentNode = tree.get(currentField);
                try {
                    // With no default case, unrecognised field names fall through and are ignored.
                    switch (currentField) {
                        case "responseFormatVersion": {
                            // A JSON null leaves the builder value null, which later becomes
                            // Optional.absent for this field.
                            builder.responseFormatVersion = currentNode.isNull() ? null : mstringTargetParser.parse(currentNode);
                            break;
                        }
                        case "customer": {
                            builder.customer = currentNode.isNull() ? null : mCustomerParser.parse(currentNode);
                            break;
                        }
                        case "asset": {
                            builder.asset = currentNode.isNull() ? null : mAssetParser.parse(currentNode);
                            break;
                        }
                        case "device": {
                            builder.device = currentNode.isNull() ? null : mDeviceParser.parse(currentNode);
                            break;
                        }
                    }
                } catch (JsonContractException ex) {
                    // Logs the failure and continues with the next field; the builder keeps
                    // whatever it held before, so a failed required field still fails the checks
                    // below.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                        ex,
                        currentField + " failed to parse when parsing GetPlaybackSettingsRequest so we may drop this from the response (if field was required). Will try to continue parsing."
                    );
                }
            }
            // Required fields are verified here so missing, null or unparseable values are
            // reported by the parser before the constructor's own null checks.
            JsonParsingUtils.checkNotNull(builder.customer, this, "customer");
            JsonParsingUtils.checkNotNull(builder.asset, this, "asset");
            JsonParsingUtils.checkNotNull(builder.device, this, "device");
            return new GetPlaybackSettingsRequest(builder);
        }
        
        @Override
        public GetPlaybackSettingsRequest parse(final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block closes the trace even when parsing throws.
            final Object token = proxy.beginTrace("GetPlaybackSettingsRequest:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(token);
            }
        }
        
        @Override
        public GetPlaybackSettingsRequest parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = proxy.beginTrace("GetPlaybackSettingsRequest:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(token);
            }
        }
        
        private GetPlaybackSettingsRequest parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the streaming parser must already sit on the object's opening brace.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                // Only field names start an entry; other tokens reached at this level are passed
                // over.
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentField = parser.getCurrentName();
                // Moves from the field name onto its value, which the sub-parser or skipChildren
                // then consumes.
                parser.nextToken();
                final JsonToken currentToken = parser.getCurrentToken();
                try {
                    switch (currentField) {
                        case "responseFormatVersion": {
                            builder.responseFormatVersion = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                            break;
                        }
                        case "customer": {
                            builder.customer = currentToken == JsonToken.VALUE_NULL ? null : mCustomerParser.parse(parser);
                            break;
                        }
                        case "asset": {
                            builder.asset = currentToken == JsonToken.VALUE_NULL ? null : mAssetParser.parse(parser);
                            break;
                        }
                        case "device": {
                            builder.device = currentToken == JsonToken.VALUE_NULL ? null : mDeviceParser.parse(parser);
                            break;
                        }
                        // Skips an unknown field's whole value, including nested objects or
                        // arrays, so their inner field names are not mistaken for top-level ones;
                        // for scalar values this call does nothing.
                        default: {
                            parser.skipChildren();
                        }
                    }
                } catch (JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                        ex,
                        currentField + " failed to parse when parsing GetPlaybackSettingsRequest so we may drop this from the response (if field was required). Will try to continue parsing."
                    );
                }
            }
            JsonParsingUtils.checkNotNull(builder.customer, this, "customer");
            JsonParsingUtils.checkNotNull(builder.asset, this, "asset");
            JsonParsingUtils.checkNotNull(builder.device, this, "device");
            return new GetPlaybackSettingsRequest(builder);
        }
    }
}
