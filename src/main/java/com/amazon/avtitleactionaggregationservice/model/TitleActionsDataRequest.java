/*
 * Holds the fields of an incoming title-actions request as an immutable value. A subclass fills
 * the public fields of a Builder, and the constructor copies them, wrapping each optional one in a
 * Guava Optional and rejecting null for the three required ones. equals, hashCode and toString all
 * cover the same sixteen fields, so two requests with equal field values compare equal and hash
 * alike. Parser hands JSON decoding to PolymorphicJsonParser with a function taken from
 * ParserConstants, since this abstract type cannot be built directly.
 */
package com.amazon.avtitleactionaggregationservice.model;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;

/**
 * Title specific incoming request from on-device. (Collection of identifiers which we want
 * responses for).
 */
public abstract class TitleActionsDataRequest {

    /**
     * Optional fields like this one are never null themselves: a null builder value becomes
     * Optional.absent(), so callers test isPresent() instead of checking for null.
     */
    public final Optional<String> homeTerritory;

    public final Optional<String> sessionId;

    public final Optional<ImmutableMap<String,String>> weblabOverrides;

    /**
     * Required: the constructor rejects a null list, but an empty list passes the check and is
     * stored as is.
     */
    public final ImmutableList<String> identifiers;

    public final Optional<ImmutableList<String>> preferredLocaleList;

    public final Optional<com.amazon.avtitleactionaggregationservice.model.Features> features;

    public final Optional<ImmutableList<com.amazon.avtitleactionaggregationservice.model.DebugMode>> enabledDebugModes;

    /**
     * Required: construction fails with a NullPointerException when the builder leaves this null.
     */
    public final String deviceId;

    public final Optional<String> currentTerritory;

    public final Optional<String> customerAccessToken;

    public final Optional<String> marketplaceId;

    public final Optional<String> identityContext;

    /**
     * Required: construction fails with a NullPointerException when the builder leaves this null.
     */
    public final String deviceTypeId;

    public final Optional<String> geoToken;

    public final Optional<String> ipAddress;

    public final Optional<String> customerId;

    /**
     * Reads each builder field once and keeps the reference, so reassigning a builder field
     * afterwards does not change this object; the immutable list and map values are shared with
     * the builder.
     */
    public TitleActionsDataRequest(final Builder builder) {
        this.homeTerritory = Optional.fromNullable(builder.homeTerritory);
        this.sessionId = Optional.fromNullable(builder.sessionId);
        this.weblabOverrides = Optional.fromNullable(builder.weblabOverrides);
        // checkNotNull throws NullPointerException carrying the given message. Fields are checked
        // in declaration order, so a builder missing both identifiers and deviceId reports
        // identifiers.
        this.identifiers = Preconditions.checkNotNull(builder.identifiers, "Unexpected null field: identifiers");
        this.preferredLocaleList = Optional.fromNullable(builder.preferredLocaleList);
        this.features = Optional.fromNullable(builder.features);
        this.enabledDebugModes = Optional.fromNullable(builder.enabledDebugModes);
        this.deviceId = Preconditions.checkNotNull(builder.deviceId, "Unexpected null field: deviceId");
        this.currentTerritory = Optional.fromNullable(builder.currentTerritory);
        this.customerAccessToken = Optional.fromNullable(builder.customerAccessToken);
        this.marketplaceId = Optional.fromNullable(builder.marketplaceId);
        this.identityContext = Optional.fromNullable(builder.identityContext);
        this.deviceTypeId = Preconditions.checkNotNull(builder.deviceTypeId, "Unexpected null field: deviceTypeId");
        this.geoToken = Optional.fromNullable(builder.geoToken);
        this.ipAddress = Optional.fromNullable(builder.ipAddress);
        this.customerId = Optional.fromNullable(builder.customerId);
    }

    /**
     * Determines if this object is the same as another object
     * by comparing the field values.
     *
     * @param object the item to test against
     * @return true if the supplied object has the same value
     */
    @Override
    public boolean equals(final Object object) {
        if (object == this) {
            return true;
        }
        // Uses instanceof rather than a class comparison, so instances of two different subclasses
        // are equal whenever all sixteen fields match.
        if (!(object instanceof TitleActionsDataRequest)) {
            return false;
        }
        final TitleActionsDataRequest other = (TitleActionsDataRequest) object;

        // True only when no field differs, and it stops at the first mismatch. Objects.equal is
        // null-safe, and Optional compares contained values, so two absent fields match.
        return !(!Objects.equal(homeTerritory, other.homeTerritory) ||
        		!Objects.equal(sessionId, other.sessionId) ||
        		!Objects.equal(weblabOverrides, other.weblabOverrides) ||
        		!Objects.equal(identifiers, other.identifiers) ||
        		!Objects.equal(preferredLocaleList, other.preferredLocaleList) ||
        		!Objects.equal(features, other.features) ||
        		!Objects.equal(enabledDebugModes, other.enabledDebugModes) ||
        		!Objects.equal(deviceId, other.deviceId) ||
        		!Objects.equal(currentTerritory, other.currentTerritory) ||
        		!Objects.equal(customerAccessToken, other.customerAccessToken) ||
        		!Objects.equal(marketplaceId, other.marketplaceId) ||
        		!Objects.equal(identityContext, other.identityContext) ||
        		!Objects.equal(deviceTypeId, other.deviceTypeId) ||
        		!Objects.equal(geoToken, other.geoToken) ||
        		!Objects.equal(ipAddress, other.ipAddress) ||
        		!Objects.equal(customerId, other.customerId));
    }

    /**
     * Converts this data type into a human readable form. Typically, this is only
     * used for logging and debugging though that is as much hope as expectation!
     *
     * @return a text representation of the data in this object
     */
    @Override
    public String toString() {
        // Prints every field. Optional ones appear as Optional.of(value) or Optional.absent(), and
        // plain strings and lists appear directly.
        final MoreObjects.ToStringHelper h = MoreObjects.toStringHelper(this);
        h.add("homeTerritory", homeTerritory);
        h.add("sessionId", sessionId);
        h.add("weblabOverrides", weblabOverrides);
        h.add("identifiers", identifiers);
        h.add("preferredLocaleList", preferredLocaleList);
        h.add("features", features);
        h.add("enabledDebugModes", enabledDebugModes);
        h.add("deviceId", deviceId);
        h.add("currentTerritory", currentTerritory);
        h.add("customerAccessToken", customerAccessToken);
        h.add("marketplaceId", marketplaceId);
        h.add("identityContext", identityContext);
        h.add("deviceTypeId", deviceTypeId);
        h.add("geoToken", geoToken);
        h.add("ipAddress", ipAddress);
        h.add("customerId", customerId);
        return h.toString();
    }

    /**
     * Returns a hashcode value for this object that is computed from all
     * its fields
     *
     * @return the hashcode
     */
    @Override
    public int hashCode() {
        // Hashes the same sixteen fields that equals compares, so equal requests always produce
        // equal hash codes.
        return Arrays.hashCode(new Object[] {homeTerritory, sessionId, weblabOverrides, identifiers, preferredLocaleList, 
        		features, enabledDebugModes, deviceId, currentTerritory, customerAccessToken, marketplaceId, identityContext, deviceTypeId, 
        		geoToken, ipAddress, customerId});
    }

    /**
     * JsonParser helper
     */
    public static class Parser extends PolymorphicJsonParser<TitleActionsDataRequest> {
        /**
         * Constructor needed by base class
         *
         * @param mapper must be a preconfigured instance to parse this node and
         *               it's children
         */
        public Parser(final ObjectMapper mapper) {
            // Passes the mapper and the type-parser function from ParserConstants to the
            // polymorphic base parser, because this abstract class has no parser of its own to
            // instantiate.
            super(mapper, ParserConstants.TITLEACTIONSDATAREQUEST_TYPE_PARSER_MAP_FUNCTION);
        }

    }
    /**
     * Simple object builder
     */
    public abstract static class Builder {

        /**
         * Fields are public, mutable and null by default. A subclass sets them and passes the
         * builder to a constructor. There, null means absent for the optional fields, but for
         * identifiers, deviceId and deviceTypeId null makes construction fail.
         */
        public String homeTerritory;

        public String sessionId;

        public ImmutableMap<String,String> weblabOverrides;

        public ImmutableList<String> identifiers;

        public ImmutableList<String> preferredLocaleList;

        public com.amazon.avtitleactionaggregationservice.model.Features features;

        public ImmutableList<com.amazon.avtitleactionaggregationservice.model.DebugMode> enabledDebugModes;

        public String deviceId;

        public String currentTerritory;

        public String customerAccessToken;

        public String marketplaceId;

        public String identityContext;

        public String deviceTypeId;

        public String geoToken;

        public String ipAddress;

        public String customerId;
    }
}
