/*
 * An immutable Customer record holding session, identity and location details, with three required
 * strings and seven optional values. Callers fill a Builder's public fields, and the private
 * constructor turns them into final fields. Parser builds the same record from JSON, either by
 * streaming tokens from a JsonParser or by walking a JsonNode tree. Both paths fill a Builder one
 * field at a time, report and skip fields whose value fails to parse, check the three required
 * fields, and then construct. Each public parse call is wrapped in a trace that is always ended,
 * even on failure.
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
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Information pertaining to the Customer (user).
 */
public class Customer {
    /**
     * Current country of the client.
     * <p>
     * Optional field.
     */
    public final Optional<String> currentCountry;

    /**
     * The session identifier for the customer.
     * <p>
     * Required field.
     */
    public final String customerSessionId;

    /**
     * Geolocation information.
     * <p>
     * Optional field.
     */
    public final Optional<GeographicalCoordinates> geographicalCoordinates;

    /**
     * Identity context of the customer.
     * <p>
     * Optional field.
     */
    public final Optional<String> identityContext;

    /**
     * Customer's preferred language.
     * <p>
     * Optional field.
     */
    public final Optional<String> preferredLanguage;

    /**
     * Customer Id.
     * <p>
     * Required field.
     */
    public final String encryptedCustomerId;

    /**
     * Home country of the customer.
     * <p>
     * Optional field.
     */
    public final Optional<String> countryOfResidence;

    /**
     * Current territory of the client.
     * <p>
     * Optional field.
     */
    public final Optional<String> currentTerritory;

    /**
     * Opaque geo token.
     * <p>
     * Optional field.
     */
    public final Optional<String> geoToken;

    /**
     * IP of the customer.
     * <p>
     * Required field.
     */
    public final String ip;

    /**
     * Reads each Builder field once at construction time, so changing the Builder afterwards does
     * not affect this Customer. Optional.fromNullable turns a null optional value into an absent
     * Optional. A null customerSessionId, encryptedCustomerId or ip throws NullPointerException
     * with the named message. This check also covers Builders filled by hand, which never pass
     * through the parser's own checks.
     */
    private Customer(final Builder builder) {
        currentCountry = Optional.fromNullable(builder.currentCountry);
        customerSessionId = Preconditions.checkNotNull(builder.customerSessionId, "Unexpected null field: customerSessionId");
        geographicalCoordinates = Optional.fromNullable(builder.geographicalCoordinates);
        identityContext = Optional.fromNullable(builder.identityContext);
        preferredLanguage = Optional.fromNullable(builder.preferredLanguage);
        encryptedCustomerId = Preconditions.checkNotNull(builder.encryptedCustomerId, "Unexpected null field: encryptedCustomerId");
        countryOfResidence = Optional.fromNullable(builder.countryOfResidence);
        currentTerritory = Optional.fromNullable(builder.currentTerritory);
        geoToken = Optional.fromNullable(builder.geoToken);
        ip = Preconditions.checkNotNull(builder.ip, "Unexpected null field: ip");
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Customer)) {
            return false;
        }
        Customer other = (Customer) o;
        // The double negation returns true only when every one of the ten fields matches. Optional
        // fields match when both are absent, or when both are present and hold equal values. A
        // field added to the class must be added here and in hashCode together.
        return !(!Objects.equal(currentCountry, other.currentCountry) || !Objects.equal(customerSessionId, other.customerSessionId) || !Objects
                .equal(geographicalCoordinates, other.geographicalCoordinates) || !Objects.equal(identityContext, other.identityContext) || !Objects
                .equal(preferredLanguage, other.preferredLanguage) || !Objects.equal(encryptedCustomerId, other.encryptedCustomerId) || !Objects
                .equal(countryOfResidence, other.countryOfResidence) || !Objects.equal(currentTerritory, other.currentTerritory) || !Objects
                .equal(geoToken, other.geoToken) || !Objects
                .equal(ip, other.ip));
    }

    @Override
    public int hashCode() {
        // Hashes the same ten fields that equals compares, so equal Customers always get equal
        // hash codes. An absent Optional contributes the same hash no matter which field it sits
        // in.
        return Arrays.hashCode(new Object[]{currentCountry, customerSessionId, geographicalCoordinates, identityContext, preferredLanguage, encryptedCustomerId,
                countryOfResidence, currentTerritory, geoToken, ip});
    }

    @Override
    public String toString() {
        // Optional fields print through Guava's Optional.toString, so an empty one appears as
        // Optional.absent() rather than null. A present one appears wrapped, as
        // Optional.of(value).
        return MoreObjects.toStringHelper(this)
                .add("currentCountry", currentCountry)
                .add("customerSessionId", customerSessionId)
                .add("geographicalCoordinates", geographicalCoordinates)
                .add("identityContext", identityContext)
                .add("preferredLanguage", preferredLanguage)
                .add("encryptedCustomerId", encryptedCustomerId)
                .add("countryOfResidence", countryOfResidence)
                .add("currentTerritory", currentTerritory)
                .add("geoToken", geoToken)
                .add("ip", ip).toString();
    }

    /**
     * Holds raw nullable values with no validation, and null stands for "not supplied". Nothing
     * checks the required fields until the Customer constructor runs.
     */
    public static class Builder {
        public String currentCountry;

        public String customerSessionId;

        public GeographicalCoordinates geographicalCoordinates;

        public String identityContext;

        public String preferredLanguage;

        public String encryptedCustomerId;

        public String countryOfResidence;

        public String currentTerritory;

        public String geoToken;

        public String ip;

        public Builder() {
        }
    }

    public static class Parser
            extends JacksonJsonParserBase<Customer> {
        /**
         * Nested parser for the geographicalCoordinates object, built with the same ObjectMapper
         * as this parser.
         */
        private final GeographicalCoordinates.Parser mGeographicalCoordinatesParser;

        private final SimpleParsers.StringParser mcurrentCountryParser;

        private final SimpleParsers.StringParser mcustomerSessionIdParser;

        private final SimpleParsers.StringParser midentityContextParser;

        private final SimpleParsers.StringParser mpreferredLanguageParser;

        private final SimpleParsers.StringParser mencryptedCustomerIdParser;

        private final SimpleParsers.StringParser mcountryOfResidenceParser;

        private final SimpleParsers.StringParser mcurrentTerritoryParser;

        private final SimpleParsers.StringParser mstringTargetParser;

        private final SimpleParsers.StringParser mipParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);

            mGeographicalCoordinatesParser = new GeographicalCoordinates.Parser(objectMapper);

            // Every string field shares the single StringParser.INSTANCE, and the separate fields
            // only label which JSON key each one serves. The geoToken key is read through
            // mstringTargetParser.
            mcurrentCountryParser = SimpleParsers.StringParser.INSTANCE;
            mcustomerSessionIdParser = SimpleParsers.StringParser.INSTANCE;
            midentityContextParser = SimpleParsers.StringParser.INSTANCE;
            mpreferredLanguageParser = SimpleParsers.StringParser.INSTANCE;
            mencryptedCustomerIdParser = SimpleParsers.StringParser.INSTANCE;
            mcountryOfResidenceParser = SimpleParsers.StringParser.INSTANCE;
            mcurrentTerritoryParser = SimpleParsers.StringParser.INSTANCE;
            mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
            mipParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Precondition: jp must already sit on the START_OBJECT token, otherwise checkEqual fails
         * before any field is read. The loop advances one token at a time until isInsideObject
         * reports that the object has ended, and it acts only on FIELD_NAME tokens.
         */
        private Customer parseInternal(JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            for (JsonToken currentToken = jp.nextToken(); JsonValidator.isInsideObject(currentToken); currentToken = jp.nextToken()) {
                if (currentToken == JsonToken.FIELD_NAME) {
                    String fieldName = jp.getCurrentName();
                    // Steps from the key onto its value, so the switch sees the value token and
                    // can tell a JSON null from a real value.
                    jp.nextToken();
                    currentToken = jp.getCurrentToken();

                    try {
                        switch (fieldName) {
                            case "currentCountry":
                                // A JSON null stores null, which is the same as leaving the key
                                // out. For example, "currentCountry": null ends up as an absent
                                // Optional. If a key appears twice, the later value overwrites the
                                // earlier one.
                                builder.currentCountry = currentToken != JsonToken.VALUE_NULL ? mcurrentCountryParser.parse(jp) : null;
                                break;
                            case "customerSessionId":
                                builder.customerSessionId = currentToken != JsonToken.VALUE_NULL ? mcustomerSessionIdParser.parse(jp) : null;
                                break;
                            case "geographicalCoordinates":
                                builder.geographicalCoordinates = currentToken != JsonToken.VALUE_NULL ? mGeographicalCoordinatesParser.parse(jp) : null;
                                break;
                            case "identityContext":
                                builder.identityContext = currentToken != JsonToken.VALUE_NULL ? midentityContextParser.parse(jp) : null;
                                break;
                            case "preferredLanguage":
                                builder.preferredLanguage = currentToken != JsonToken.VALUE_NULL ? mpreferredLanguageParser.parse(jp) : null;
                                break;
                            case "encryptedCustomerId":
                                builder.encryptedCustomerId = currentToken != JsonToken.VALUE_NULL ? mencryptedCustomerIdParser.parse(jp) : null;
                                break;
                            case "countryOfResidence":
                                builder.countryOfResidence = currentToken != JsonToken.VALUE_NULL ? mcountryOfResidenceParser.parse(jp) : null;
                                break;
                            case "currentTerritory":
                                builder.currentTerritory = currentToken != JsonToken.VALUE_NULL ? mcurrentTerritoryParser.parse(jp) : null;
                                break;
                            case "geoToken":
                                builder.geoToken = currentToken != JsonToken.VALUE_NULL ? mstringTargetParser.parse(jp) : null;
                                break;
                            case "ip":
                                builder.ip = currentToken != JsonToken.VALUE_NULL ? mipParser.parse(jp) : null;
                                break;
                            default:
                                // Unknown keys are passed over. skipChildren consumes a whole
                                // nested object or array and does nothing for a scalar, so the
                                // next nextToken call lands on the following key.
                                jp.skipChildren();
                        }
                    } catch (JsonContractException jce) {
                        // A contract failure in one field is reported and swallowed, so parsing
                        // continues with the next key. The failed field keeps its earlier Builder
                        // value, which is null unless the key appeared before. If that field is
                        // required, the checks after the loop will then reject the object.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName
                                + " failed to parse when parsing Customer so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }

                }
            }

            JsonParsingUtils.checkNotNull(builder.customerSessionId, this, "customerSessionId");
            JsonParsingUtils.checkNotNull(builder.encryptedCustomerId, this, "encryptedCustomerId");
            JsonParsingUtils.checkNotNull(builder.ip, this, "ip");

            return new Customer(builder);
        }

        @Override
        public Customer parse(JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            // The trace is ended in a finally block, so it closes whether parseInternal returns
            // normally or throws.
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("Customer:Parse");
            try {
                return this.parseInternal(jp);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        public Customer parse(JsonNode root)
                throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Uses the label "Customer:ParseTree", which keeps tree parses apart from streaming
            // parses in the trace records.
            Object trace = proxy.beginTrace("Customer:ParseTree");
            try {
                return this.parseInternal(root);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * throwIfNotObject rejects a root that is not a JSON object. The method then walks the
         * object's field names and looks up each value with root.get. No token positioning is
         * needed, because the tree has already been built.
         */
        private Customer parseInternal(JsonNode root)
                throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(root, "Customer");
            Builder builder = new Builder();
            Iterator<String> fieldIterator = root.fieldNames();

            while (fieldIterator.hasNext()) {
                String fieldName = fieldIterator.next();
                JsonNode fieldNode = root.get(fieldName);

                try {
                    // Unlike the streaming path, there is no default case here. Unknown keys need
                    // nothing consumed, so they fall through the switch and are ignored.
                    switch (fieldName) {
                        case "currentCountry":
                            // isNull is true only for an explicit JSON null, which is stored as
                            // null. A key that is missing simply never reaches this switch.
                            builder.currentCountry = !fieldNode.isNull() ? mcurrentCountryParser.parse(fieldNode) : null;
                            break;
                        case "customerSessionId":
                            builder.customerSessionId = !fieldNode.isNull() ? mcustomerSessionIdParser.parse(fieldNode) : null;
                            break;
                        case "geographicalCoordinates":
                            builder.geographicalCoordinates = !fieldNode.isNull() ? mGeographicalCoordinatesParser.parse(fieldNode) : null;
                            break;
                        case "identityContext":
                            builder.identityContext = !fieldNode.isNull() ? midentityContextParser.parse(fieldNode) : null;
                            break;
                        case "preferredLanguage":
                            builder.preferredLanguage = !fieldNode.isNull() ? mpreferredLanguageParser.parse(fieldNode) : null;
                            break;
                        case "encryptedCustomerId":
                            builder.encryptedCustomerId = !fieldNode.isNull() ? mencryptedCustomerIdParser.parse(fieldNode) : null;
                            break;
                        case "countryOfResidence":
                            builder.countryOfResidence = !fieldNode.isNull() ? mcountryOfResidenceParser.parse(fieldNode) : null;
                            break;
                        case "currentTerritory":
                            builder.currentTerritory = !fieldNode.isNull() ? mcurrentTerritoryParser.parse(fieldNode) : null;
                            break;
                        case "geoToken":
                            builder.geoToken = !fieldNode.isNull() ? mstringTargetParser.parse(fieldNode) : null;
                            break;
                        case "ip":
                            builder.ip = !fieldNode.isNull() ? mipParser.parse(fieldNode) : null;
                            break;
                    }
                } catch (JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName
                            + " failed to parse when parsing Customer so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // These are the same required-field checks as the streaming path, so both entry points
            // accept and reject the same objects. The only exception is the per-field skipping of
            // unknown keys.
            JsonParsingUtils.checkNotNull(builder.customerSessionId, this, "customerSessionId");
            JsonParsingUtils.checkNotNull(builder.encryptedCustomerId, this, "encryptedCustomerId");
            JsonParsingUtils.checkNotNull(builder.ip, this, "ip");

            return new Customer(builder);
        }
    }
}
