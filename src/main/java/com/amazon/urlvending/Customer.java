/*
 * Holds five optional string attributes of a customer and builds them from JSON, either from a
 * streaming JsonParser or from a JsonNode tree. Each public parse method wraps its parseInternal
 * overload in a trace on the shared ServiceTypesProxy singleton, and the trace is always ended in
 * a finally block. Both overloads copy recognised keys into a mutable Builder, ignore unknown
 * keys, and report any field that raises JsonContractException without aborting the rest. The
 * private constructor then turns each builder string into an Optional, so a missing key, a JSON
 * null and a failed field all end up as absent.
 */
package com.amazon.urlvending;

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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class Customer
{
    /**
     * Every Optional here is absent unless its key held a non-null value that the string parser
     * accepted.
     */
    public final Optional<String> geoToken;
    public final Optional<String> preferredLanguage;
    public final Optional<String> identityContext;
    public final Optional<String> ipAddress;
    public final Optional<String> encryptedCustomerId;

    private Customer(final Builder builder) {
        this.geoToken = Optional.fromNullable(builder.geoToken);
        this.preferredLanguage = Optional.fromNullable(builder.preferredLanguage);
        this.identityContext = Optional.fromNullable(builder.identityContext);
        this.ipAddress = Optional.fromNullable(builder.ipAddress);
        this.encryptedCustomerId = Optional.fromNullable(builder.encryptedCustomerId);
    }

    @Override
    public boolean equals(final Object o) {
        // True for the same reference, or for another Customer whose five Optionals all match. Any
        // other type, including null, fails the instanceof test and returns false.
        if (o != this) {
            if (o instanceof Customer) {
                final Customer customer = (Customer)o;
                if (!(Objects.equal(this.geoToken, customer.geoToken) && Objects.equal(this.preferredLanguage, customer.preferredLanguage) && Objects.equal(this.identityContext, customer.identityContext) && Objects.equal(this.ipAddress, customer.ipAddress) && Objects.equal(this.encryptedCustomerId, customer.encryptedCustomerId))) {
                    return false;
                }
            }
            else {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal customers always get equal
        // hash codes.
        return Arrays.hashCode(new Object[] { this.geoToken, this.preferredLanguage, this.identityContext, this.ipAddress, this.encryptedCustomerId });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("geoToken", this.geoToken);
        toStringHelper.add("preferredLanguage", this.preferredLanguage);
        toStringHelper.add("identityContext", this.identityContext);
        toStringHelper.add("ipAddress", this.ipAddress);
        toStringHelper.add("encryptedCustomerId", this.encryptedCustomerId);
        return toStringHelper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<Customer>
    {
        private final SimpleParsers.StringParser mStringParser;
        /**
         * The constructor sets this to the same instance as mStringParser, so ipAddress is
         * currently read exactly like the other strings; giving this field a different parser
         * would change only how ipAddress is read.
         */
        private final SimpleParsers.StringParser mIpAddressParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            this.mIpAddressParser = this.mStringParser;
        }

        /**
         * Tree path: a non-object node is rejected up front. Every key is then visited once, and
         * keys not named in the switch have no default case and are ignored.
         */
        private Customer parseInternal(JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "Customer");
            Builder builder = new Builder();
            Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                JsonNode jsonNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "geoToken":
                            builder.geoToken = jsonNode.isNull() ? null : mStringParser.parse(jsonNode);
                            break;
                        case "preferredLanguage":
                            builder.preferredLanguage = jsonNode.isNull() ? null : mStringParser.parse(jsonNode);
                            break;
                        case "identityContext":
                            builder.identityContext = jsonNode.isNull() ? null : mStringParser.parse(jsonNode);
                            break;
                        case "ipAddress":
                            // As with the other fields, an explicit null is kept as null, so
                            // {"ipAddress": null} and a missing ipAddress give the same absent
                            // result.
                            builder.ipAddress = jsonNode.isNull() ? null : mIpAddressParser.parse(jsonNode);
                            break;
                        case "encryptedCustomerId":
                            builder.encryptedCustomerId = jsonNode.isNull() ? null : mStringParser.parse(jsonNode);
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing Customer so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new Customer(builder);
        }

        @Override
        public Customer parse(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("Customer:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        public Customer parse(JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("Customer:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * Streaming path: requires the parser to be positioned on START_OBJECT already, which
         * checkEqual verifies before the first nextToken call.
         */
        private Customer parseInternal(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            while (JsonValidator.isInsideObject(jsonParser.nextToken())) {
                if (jsonParser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String currentName = jsonParser.getCurrentName();
                    // Steps from the field name onto its value, so currentToken is the value token
                    // that the null checks below test.
                    jsonParser.nextToken();
                    final JsonToken currentToken = jsonParser.getCurrentToken();
                    try {
                        switch (currentName) {
                            case "geoToken":
                                builder.geoToken = currentToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jsonParser);
                                continue;
                            case "preferredLanguage":
                                builder.preferredLanguage = currentToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jsonParser);
                                continue;
                            case "identityContext":
                                builder.identityContext = currentToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jsonParser);
                                continue;
                            case "ipAddress":
                                // A repeated ipAddress key overwrites the earlier one; the last
                                // occurrence that parses successfully is kept.
                                builder.ipAddress = currentToken == JsonToken.VALUE_NULL ? null : this.mIpAddressParser.parse(jsonParser);
                                continue;
                            case "encryptedCustomerId":
                                builder.encryptedCustomerId = currentToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jsonParser);
                                continue;
                            default:
                                // skipChildren consumes an unknown object or array whole and is a
                                // no-op on scalars, which keeps the loop aligned on field names.
                                jsonParser.skipChildren();
                                continue;
                        }
                    }
                    catch (JsonContractException ex) {
                        // After reporting, the while loop reads the next token, so any fields
                        // after the failed one are still parsed.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, currentName + " failed to parse when parsing Customer so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            return new Customer(builder);
        }
    }

    /**
     * Mutable staging area written directly by the parsers; each null field means not set.
     */
    public static class Builder
    {
        public String geoToken;
        public String preferredLanguage;
        public String identityContext;
        public String ipAddress;
        public String encryptedCustomerId;
    }
}
