/*
 * Holds a customer's required encrypted ID plus an optional geo token, IP, geo info, marketplace
 * ID and country of residence, read from a JSON object. The nested Parser reads either a streaming
 * JsonParser or a JsonNode tree into a mutable Builder. It hands the nested geoInfo object to a
 * GeoInfo.Parser built from the same ObjectMapper. A field that throws JsonContractException is
 * reported to the ServiceTypesProxy singleton and left unset. After the loop, both paths require
 * encryptedCustomerId before calling the constructor, which checks it again and wraps every other
 * field in an Optional.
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

public class Customer {
    public final Optional<String> geoToken;
    public final Optional<String> ip;
    /**
     * The only field that is not Optional. Both the parser and the constructor require it to be
     * non-null.
     */
    public final String encryptedCustomerId;
    public final Optional<GeoInfo> geoInfo;
    public final Optional<String> marketplaceId;
    public final Optional<String> countryOfResidence;
    
    public Customer(final Builder builder) {
        this.geoToken = Optional.fromNullable(builder.geoToken);
        this.ip = Optional.fromNullable(builder.ip);
        // Throws NullPointerException when a Builder arrives without encryptedCustomerId, so a
        // Customer built by hand gets the same guarantee as parsed input.
        Preconditions.checkNotNull(builder.encryptedCustomerId, "Unexpected null field: encryptedCustomerId");
        this.encryptedCustomerId = builder.encryptedCustomerId;
        this.geoInfo = Optional.fromNullable(builder.geoInfo);
        this.marketplaceId = Optional.fromNullable(builder.marketplaceId);
        this.countryOfResidence = Optional.fromNullable(builder.countryOfResidence);
    }
    
    /**
     * Mutable holder filled by the parser. A null field means absent; only encryptedCustomerId
     * must be set before construction.
     */
    public static class Builder {
        public String geoToken;
        public String ip;
        public String encryptedCustomerId;
        public GeoInfo geoInfo;
        public String marketplaceId;
        public String countryOfResidence;
    }
    
    public static class Parser extends JacksonJsonParserBase<Customer> {
        /**
         * Created once per Customer.Parser and reused for every geoInfo value it reads.
         */
        private final com.amazon.atvplaybackoptimizationservice.GeoInfo.Parser mGeoInfoParser;
        private final SimpleParsers.StringParser stringParser = SimpleParsers.StringParser.INSTANCE;
        
        public Parser(final ObjectMapper mapper) {
            super(mapper); 
            // Receives the same mapper that this parser was given.
            mGeoInfoParser =  new GeoInfo.Parser(mapper);
        }
        
        /**
         * Streaming entry point. endTrace is in finally, so the trace closes even if parsing
         * throws, for example on a missing encryptedCustomerId.
         */
        @Override
        public Customer parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object timer = proxy.beginTrace("Customer:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(timer);
            }
        }
        
        /**
         * Tree entry point, traced under a name separate from the streaming one.
         */
        @Override 
        public Customer parse(JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object timer = proxy.beginTrace("Customer:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(timer);
            }
        }
        
        private Customer parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Rejects a non-object node first, so fieldNames below walks a real object.
            JsonParsingUtils.throwIfNotObject(node, "Customer");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                // Values are looked up by name, so an unknown field just reaches the default case
                // and needs no skipping.
                final JsonNode fieldValue = node.get(fieldName);
                try {
                    switch (fieldName) {
                    case "geoToken":
                        builder.geoToken = fieldValue.isNull() ? null : stringParser.parse(fieldValue);
                        break;
                    case "ip":
                        builder.ip = fieldValue.isNull() ? null : stringParser.parse(fieldValue);
                        break;
                    case "encryptedCustomerId":
                        // A JSON null leaves encryptedCustomerId null, and the check after the
                        // loop then rejects it.
                        builder.encryptedCustomerId = fieldValue.isNull() ? null : stringParser.parse(fieldValue);
                        break;
                    case "geoInfo":
                        // A JSON null gives an absent geoInfo. A non-null value goes to the nested
                        // parser; if that parser throws JsonContractException, the catch below
                        // reports it and geoInfo stays absent.
                        builder.geoInfo = fieldValue.isNull() ? null : mGeoInfoParser.parse(fieldValue);
                        break;
                    case "marketplaceId": 
                        builder.marketplaceId = fieldValue.isNull() ? null : stringParser.parse(fieldValue);
                        break;
                    case "countryOfResidence": 
                        builder.countryOfResidence = fieldValue.isNull() ? null : stringParser.parse(fieldValue);
                        break;
                    default:
                        break;
                    }
                } catch (final JsonContractException e) {
                    // The loop continues after a bad field. If, say, ip fails to parse, the
                    // Customer is still built with ip absent, provided encryptedCustomerId was
                    // read.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing Customer so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Runs only after every field has been seen, because encryptedCustomerId may appear
            // anywhere in the object. A missing or null value, or one whose parse failed above, is
            // checked here before it can reach the constructor.
            JsonParsingUtils.checkNotNull(builder.encryptedCustomerId, this, "encryptedCustomerId");
            
            return new Customer(builder);
        }
        
        private Customer parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The stream must already sit on START_OBJECT. The loop then reads forward from there.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            
            while (true) {
                final JsonToken token = parser.nextToken();
                // The loop ends at the first token that isInsideObject rejects.
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                
                // Only a field name begins a field; other tokens at this level are passed over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                
                final String fieldName = parser.getCurrentName();
                // Moves from the field name to its value, so curToken and the parsers see the
                // value token.
                parser.nextToken();
                try {
                    final JsonToken curToken = parser.getCurrentToken();
                    switch (fieldName) {
                    case "geoToken":
                        builder.geoToken = curToken == JsonToken.VALUE_NULL ? null : stringParser.parse(parser);
                        break;
                    case "ip":
                        builder.ip = curToken == JsonToken.VALUE_NULL ? null : stringParser.parse(parser);
                        break;
                    case "encryptedCustomerId":
                        // If the field appears twice in the stream, the later value overwrites the
                        // earlier one, including with null.
                        builder.encryptedCustomerId = curToken == JsonToken.VALUE_NULL ? null : stringParser.parse(parser);
                        break;
                    case "geoInfo":
                        // Passes the stream, positioned on the geoInfo value, to the nested
                        // parser.
                        builder.geoInfo = curToken == JsonToken.VALUE_NULL ? null : mGeoInfoParser.parse(parser);
                        break;
                    case "marketplaceId": 
                        builder.marketplaceId = curToken == JsonToken.VALUE_NULL ? null : stringParser.parse(parser);
                        break;
                    case "countryOfResidence": 
                        builder.countryOfResidence = curToken == JsonToken.VALUE_NULL ? null : stringParser.parse(parser);
                        break;
                    default:
                        // For an unknown field, skips a nested object or array in one step, so its
                        // inner names are not read as Customer fields. For a scalar value it does
                        // nothing.
                        parser.skipChildren();
                        break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing Customer so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Applies the same required-field check as the tree path, so both entry points reject
            // input that lacks encryptedCustomerId.
            JsonParsingUtils.checkNotNull(builder.encryptedCustomerId, this, "encryptedCustomerId");
            
            return new Customer(builder);
        }
    }
    
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof Customer)) {
            return false;
        }
        
        final Customer other = (Customer) obj;
        // Compares all six fields. Two Optional fields are equal when both are absent or both hold
        // equal values.
        return Objects.equal(this.geoToken, other.geoToken)
                && Objects.equal(this.ip, other.ip)
                && Objects.equal(this.encryptedCustomerId, other.encryptedCustomerId)
                && Objects.equal(this.geoInfo, other.geoInfo)
                && Objects.equal(this.marketplaceId, other.marketplaceId)
                && Objects.equal(this.countryOfResidence, other.countryOfResidence);
    }
    
    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal customers get equal hash
        // codes.
        return Arrays.hashCode(new Object[] {
                this.geoToken,
                this.ip,
                this.encryptedCustomerId,
                this.geoInfo,
                this.marketplaceId,
                this.countryOfResidence
        });
    }
    
    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("geoToken", this.geoToken);
        helper.add("ip", this.ip);
        helper.add("encryptedCustomerId", this.encryptedCustomerId);
        helper.add("geoInfo", this.geoInfo);
        helper.add("marketplaceId", this.marketplaceId);
        helper.add("countryOfResidence", this.countryOfResidence);
        return helper.toString();
    }
}
