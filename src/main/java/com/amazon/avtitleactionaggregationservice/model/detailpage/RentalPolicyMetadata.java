/*
 * Holds optional rental timing facts for a title and reads them from JSON. These are a
 * clock-started flag, an expiry time, the grant and playback start times, and two permitted window
 * lengths. The nested Parser fills a mutable Builder field by field, from either a streamed
 * JsonParser or an already built JsonNode tree, then hands it to the private constructor. That
 * constructor wraps each value with Optional.fromNullable, so a missing field, a JSON null or a
 * value that failed to parse all become absent. Each public parse call runs inside a
 * ServiceTypesProxy trace that is closed in a finally block.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage;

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
import java.util.Date;
import java.util.Iterator;

/**
 * Every field is final and never null, because the only constructor turns nulls into
 * Optional.absent().
 */
public class RentalPolicyMetadata {
    /**
     * Indicates if the user has started the rental period, if available.
     */
    public final Optional<Boolean> isRentalClockStarted;
    /**
     * Expiration date of entitlement, if available.
     */
    public final Optional<Date> rentalExpiryTime;
    /**
     * Duration of window in milliseconds from the date and time the user first started playback, if available.
     */
    public final Optional<Long> durationOfPermittedWindowFromPlayback;
    /**
     * Duration of window in milliseconds from the date and time the user first received the entitlement, if available.
     */
    public final Optional<Long> durationOfPermittedWindowFromEntitlementGrant;
    /**
     * Date and time the user first received the entitlement, if available.
     */
    public final Optional<Date> entitlementGrantTime;
    /**
     * Date and time the user first started playback, if available.
     */
    public final Optional<Date> playbackStartTime;

    /**
     * Private, so instances are made only inside this class, which in the shown code means by the
     * Parser after it has filled a Builder; a Builder field left null, such as rentalExpiryTime
     * when the key never appeared, becomes Optional.absent() here.
     */
    private RentalPolicyMetadata(Builder builder) {
        this.isRentalClockStarted = Optional.fromNullable(builder.isRentalClockStarted);
        this.rentalExpiryTime = Optional.fromNullable(builder.rentalExpiryTime);
        this.durationOfPermittedWindowFromPlayback = Optional.fromNullable(builder.durationOfPermittedWindowFromPlayback);
        this.durationOfPermittedWindowFromEntitlementGrant = Optional.fromNullable(builder.durationOfPermittedWindowFromEntitlementGrant);
        this.entitlementGrantTime = Optional.fromNullable(builder.entitlementGrantTime);
        this.playbackStartTime = Optional.fromNullable(builder.playbackStartTime);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof RentalPolicyMetadata)) {
            return false;
        }
        RentalPolicyMetadata other = (RentalPolicyMetadata) obj;
        // Two absent Optionals compare equal, so objects parsed from {} and from
        // {"playbackStartTime": null} are equal.
        return Objects.equal(this.isRentalClockStarted, other.isRentalClockStarted)
            && Objects.equal(this.rentalExpiryTime, other.rentalExpiryTime)
            && Objects.equal(this.durationOfPermittedWindowFromPlayback, other.durationOfPermittedWindowFromPlayback)
            && Objects.equal(this.durationOfPermittedWindowFromEntitlementGrant, other.durationOfPermittedWindowFromEntitlementGrant)
            && Objects.equal(this.entitlementGrantTime, other.entitlementGrantTime)
            && Objects.equal(this.playbackStartTime, other.playbackStartTime);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal objects get equal hashes.
        return Arrays.hashCode(new Object[] {
            this.isRentalClockStarted,
            this.rentalExpiryTime,
            this.durationOfPermittedWindowFromPlayback,
            this.durationOfPermittedWindowFromEntitlementGrant,
            this.entitlementGrantTime,
            this.playbackStartTime
        });
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
            helper.add("isRentalClockStarted", this.isRentalClockStarted);
            helper.add("rentalExpiryTime", this.rentalExpiryTime);
            helper.add("durationOfPermittedWindowFromPlayback", this.durationOfPermittedWindowFromPlayback);
            helper.add("durationOfPermittedWindowFromEntitlementGrant", this.durationOfPermittedWindowFromEntitlementGrant);
            helper.add("entitlementGrantTime", this.entitlementGrantTime);
            helper.add("playbackStartTime", this.playbackStartTime);
        return helper.toString();
    }

    /**
     * Public nullable fields, where null means missing, JSON null or failed to parse; there is no
     * build method, so only code in this class turns a Builder into a RentalPolicyMetadata.
     */
    public static class Builder {
        public Boolean isRentalClockStarted;
        public Date rentalExpiryTime;
        public Long durationOfPermittedWindowFromPlayback;
        public Long durationOfPermittedWindowFromEntitlementGrant;
        public Date entitlementGrantTime;
        public Date playbackStartTime;
    }

    /**
     * Used to deserialize RentalPolicyMetadata from an incoming server response.
     */
    public static class Parser extends JacksonJsonParserBase<RentalPolicyMetadata> {

        /**
         * Shared singleton parsers; the Long parser serves both window durations, which the field
         * docs give in milliseconds.
         */
        private final SimpleParsers.BooleanParser mBooleanParser =
            SimpleParsers.BooleanParser.INSTANCE;
        private final SimpleParsers.DateParser mDateTimeParser =
            SimpleParsers.DateParser.INSTANCE;
        private final SimpleParsers.LongParser mTimeMillisecondsParser =
            SimpleParsers.LongParser.INSTANCE;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
    }

        @Override
        public RentalPolicyMetadata parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy stProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // endTrace sits in the finally block so the trace closes even when parsing throws.
            final Object token = stProxy.beginTrace("RentalPolicyMetadata:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                stProxy.endTrace(token);
            }
        }

        @Override
    public RentalPolicyMetadata parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy stProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = stProxy.beginTrace("RentalPolicyMetadata:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                stProxy.endTrace(token);
            }
        }

        private RentalPolicyMetadata parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException {

            // Runs before any field is read, so if it throws no partial object is returned.
            JsonParsingUtils.throwIfNotObject(jsonNode, "RentalPolicyMetadata");
        RentalPolicyMetadata.Builder builder = new RentalPolicyMetadata.Builder();

            final Iterator<String> fieldNames = jsonNode.fieldNames();

            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode field = jsonNode.get(fieldName);
                try {
                    // There is no default case: unknown names are simply ignored, since the tree
                    // is already built and there is nothing to skip.
                    switch(fieldName) {
                        case "isRentalClockStarted":
                            builder.isRentalClockStarted = field.isNull() ? null : mBooleanParser.parse(field);
                            break;
                        case "rentalExpiryTime":
                            builder.rentalExpiryTime = field.isNull() ? null : mDateTimeParser.parse(field);
                            break;
                        case "durationOfPermittedWindowFromPlayback":
                            builder.durationOfPermittedWindowFromPlayback = field.isNull() ? null : mTimeMillisecondsParser.parse(field);
                            break;
                        case "durationOfPermittedWindowFromEntitlementGrant":
                            builder.durationOfPermittedWindowFromEntitlementGrant = field.isNull() ? null : mTimeMillisecondsParser.parse(field);
                            break;
                        case "entitlementGrantTime":
                            builder.entitlementGrantTime = field.isNull() ? null : mDateTimeParser.parse(field);
                            break;
                        case "playbackStartTime":
                            builder.playbackStartTime = field.isNull() ? null : mDateTimeParser.parse(field);
                            break;
                    }
                // If the exception is a JsonContractException, then that indicates a parsing error
                // for this field, so we swallow the error and continue parsing.
                } catch(JsonContractException jce) {
                    // The catch is per field and only for JsonContractException: the failing field
                    // keeps its earlier Builder value (null unless set before), later fields are
                    // still read and an object is still returned, while an IOException ends the
                    // whole parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing RentalPolicyMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new RentalPolicyMetadata(builder);
        }

        private RentalPolicyMetadata parseInternal(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
        final RentalPolicyMetadata.Builder builder = new RentalPolicyMetadata.Builder();

            // The parser must already sit on the object's START_OBJECT token, so the first
            // nextToken below reaches the first field.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            // Each pass moves one token forward; the loop ends once JsonValidator.isInsideObject
            // returns false for the new token.
            while(JsonValidator.isInsideObject(jsonParser.nextToken())) {
                if (jsonParser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = jsonParser.getCurrentName();
                // Steps onto the value so it can be tested for VALUE_NULL and so the value parsers
                // start on it.
                jsonParser.nextToken();
                final JsonToken token = jsonParser.getCurrentToken();
                try {
                    // Repeated names are read in order and the last one wins, so
                    // {"isRentalClockStarted": true, "isRentalClockStarted": null} leaves the flag
                    // absent.
                    switch (fieldName) {
                        case "isRentalClockStarted":
                            builder.isRentalClockStarted = JsonToken.VALUE_NULL == token ? null : mBooleanParser.parse(jsonParser);
                            break;
                        case "rentalExpiryTime":
                            builder.rentalExpiryTime = JsonToken.VALUE_NULL == token ? null : mDateTimeParser.parse(jsonParser);
                            break;
                        case "durationOfPermittedWindowFromPlayback":
                            builder.durationOfPermittedWindowFromPlayback = JsonToken.VALUE_NULL == token ? null : mTimeMillisecondsParser.parse(jsonParser);
                            break;
                        case "durationOfPermittedWindowFromEntitlementGrant":
                            builder.durationOfPermittedWindowFromEntitlementGrant = JsonToken.VALUE_NULL == token ? null : mTimeMillisecondsParser.parse(jsonParser);
                            break;
                        case "entitlementGrantTime":
                            builder.entitlementGrantTime = JsonToken.VALUE_NULL == token ? null : mDateTimeParser.parse(jsonParser);
                            break;
                        case "playbackStartTime":
                            builder.playbackStartTime = JsonToken.VALUE_NULL == token ? null : mDateTimeParser.parse(jsonParser);
                            break;
                        default:
                            // Moves past an unknown field's value: for an object or array it jumps
                            // to the matching end token, so nested names are not read as fields of
                            // this object, and for a scalar it does nothing.
                            jsonParser.skipChildren();
                        }
                    // If the exception is a JsonContractException, then that indicates a parsing error
                    // for this field, so we swallow the error and continue parsing.
                    } catch(JsonContractException jce) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing RentalPolicyMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Example: {"isRentalClockStarted": true, "rentalExpiryTime": null, "x": {"a": 1}}
            // gives isRentalClockStarted = Optional.of(true), the other five absent, and x
            // skipped.
            return new RentalPolicyMetadata(builder);
        }
    }
}
