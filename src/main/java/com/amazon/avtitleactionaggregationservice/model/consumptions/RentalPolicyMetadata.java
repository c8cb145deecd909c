/*
 * Holds the rental timing of a consumption as six optional values and decodes them from JSON. The
 * nested Parser offers a streaming entry point and a tree entry point; each opens a trace span and
 * hands off to a matching parseInternal. That method fills a mutable Builder field by field,
 * treats a JSON null as unset, and logs a field that breaks its contract instead of aborting. The
 * private constructor then wraps each Builder value with Optional.fromNullable, so a missing, null
 * or failed field ends up absent. equals, hashCode and toString all cover the same six fields.
 */
package com.amazon.avtitleactionaggregationservice.model.consumptions;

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

import javax.annotation.Nonnull;

/**
 * Rental policy metadata of a consumption: rental windows, grant, playback and expiry times.
 */
public class RentalPolicyMetadata {
    /**
     * None of these six fields is ever null; absent means the key was missing, was JSON null, or
     * failed to parse.
     */
    public final Optional<Long> durationOfPermittedWindowFromPlayback;
    public final Optional<Date> entitlementGrantTime;
    public final Optional<Date> playbackStartTime;
    public final Optional<Long> durationOfPermittedWindowFromEntitlementGrant;
    public final Optional<Date> rentalExpiryTime;
    public final Optional<Boolean> isRentalClockStarted;

    /**
     * Reads the builder once. Reassigning builder fields afterwards does not change this object,
     * because each value has already been wrapped in its own Optional.
     */
    private RentalPolicyMetadata(@Nonnull Builder builder) {

        this.durationOfPermittedWindowFromPlayback = Optional
                .fromNullable(builder.durationOfPermittedWindowFromPlayback);
        this.entitlementGrantTime = Optional.fromNullable(builder.entitlementGrantTime);
        this.playbackStartTime = Optional.fromNullable(builder.playbackStartTime);
        this.durationOfPermittedWindowFromEntitlementGrant = Optional
                .fromNullable(builder.durationOfPermittedWindowFromEntitlementGrant);
        this.rentalExpiryTime = Optional.fromNullable(builder.rentalExpiryTime);
        this.isRentalClockStarted = Optional.fromNullable(builder.isRentalClockStarted);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof RentalPolicyMetadata)) {
            return false;
        }
        final RentalPolicyMetadata that = (RentalPolicyMetadata) obj;
        // Compares the Optional wrappers, so two absent values are equal and present values
        // compare by content; a Date compares by its millisecond instant.
        return Objects.equal(this.durationOfPermittedWindowFromPlayback, that.durationOfPermittedWindowFromPlayback) &&
                Objects.equal(this.entitlementGrantTime, that.entitlementGrantTime) &&
                Objects.equal(this.playbackStartTime, that.playbackStartTime) &&
                Objects.equal(this.durationOfPermittedWindowFromEntitlementGrant,
                        that.durationOfPermittedWindowFromEntitlementGrant) &&
                Objects.equal(this.rentalExpiryTime, that.rentalExpiryTime) &&
                Objects.equal(this.isRentalClockStarted, that.isRentalClockStarted);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, which keeps equal objects at equal hash
        // codes.
        return Arrays.hashCode(new Object[]{
                durationOfPermittedWindowFromPlayback,
                entitlementGrantTime,
                playbackStartTime,
                durationOfPermittedWindowFromEntitlementGrant,
                rentalExpiryTime,
                isRentalClockStarted
        });
    }

    @Override
    public String toString() {
        // Prints the Optional wrappers themselves, so an unset field shows as absent rather than
        // as null.
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("durationOfPermittedWindowFromPlayback", durationOfPermittedWindowFromPlayback);
        toStringHelper.add("entitlementGrantTime", entitlementGrantTime);
        toStringHelper.add("playbackStartTime", playbackStartTime);
        toStringHelper.add("durationOfPermittedWindowFromEntitlementGrant", durationOfPermittedWindowFromEntitlementGrant);
        toStringHelper.add("rentalExpiryTime", rentalExpiryTime);
        toStringHelper.add("isRentalClockStarted", isRentalClockStarted);
        return toStringHelper.toString();
    }

    /**
     * Mutable, unvalidated holder that the parsers fill in; a null field means unset and becomes
     * Optional.absent() in the built object.
     */
    public static class Builder {
        public Long durationOfPermittedWindowFromPlayback;
        public Date entitlementGrantTime;
        public Date playbackStartTime;
        public Long durationOfPermittedWindowFromEntitlementGrant;
        public Date rentalExpiryTime;
        public Boolean isRentalClockStarted;
    }

    /**
     * Parser for decoding a JSON object graph to a {@link RentalPolicyMetadata} object.
     */
    public static class Parser extends JacksonJsonParserBase<RentalPolicyMetadata> {

        /**
         * The value parsers are shared singletons; the Parser keeps no per-call state in fields,
         * and each parse builds its own Builder.
         */
        private final SimpleParsers.BooleanParser mBooleanParser = SimpleParsers.BooleanParser.INSTANCE;
        private final SimpleParsers.DateParser mDateTimeParser = SimpleParsers.DateParser.INSTANCE;
        private final SimpleParsers.LongParser mTimeMillisecondsParser = SimpleParsers.LongParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Override
        @Nonnull
        public RentalPolicyMetadata parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException,
                JsonContractException {
            // endTrace sits in finally, so the span closes even when parsing throws.
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceToken = proxy.beginTrace("RentalPolicyMetadata:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        @Override
        @Nonnull
        public RentalPolicyMetadata parse(@Nonnull final JsonNode topNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceToken = proxy.beginTrace("RentalPolicyMetadata:ParseTree");
            try {
                return parseInternal(topNode);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        @Nonnull
        private RentalPolicyMetadata parseInternal(@Nonnull final JsonParser parser) throws IOException,
                JsonParseException, JsonContractException {

            final RentalPolicyMetadata.Builder builder = new RentalPolicyMetadata.Builder();

            // Precondition: the caller must already have advanced the parser onto the object's
            // START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Advances one token per pass and stops once isInsideObject reports the object has
            // ended; tokens other than FIELD_NAME are passed over.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();

                    // Moves onto the value token before dispatching, because the value parsers and
                    // the null check both read from it. For example, "rentalExpiryTime": null
                    // gives VALUE_NULL, the field stays null, and it becomes absent.
                    parser.nextToken();
                    JsonToken valueToken = parser.getCurrentToken();

                    try {

                        // A key that appears twice overwrites the earlier value, so the last
                        // occurrence wins.
                        switch (fieldName) {
                        case "durationOfPermittedWindowFromPlayback":
                            builder.durationOfPermittedWindowFromPlayback =
                                    valueToken == JsonToken.VALUE_NULL ? null : mTimeMillisecondsParser.parse(parser);
                            break;
                        case "entitlementGrantTime":
                            builder.entitlementGrantTime =
                                    valueToken == JsonToken.VALUE_NULL ? null : mDateTimeParser.parse(parser);
                            break;
                        case "playbackStartTime":
                            builder.playbackStartTime =
                                    valueToken == JsonToken.VALUE_NULL ? null : mDateTimeParser.parse(parser);
                            break;
                        case "durationOfPermittedWindowFromEntitlementGrant":
                            builder.durationOfPermittedWindowFromEntitlementGrant =
                                    valueToken == JsonToken.VALUE_NULL ? null : mTimeMillisecondsParser.parse(parser);
                            break;
                        case "rentalExpiryTime":
                            builder.rentalExpiryTime =
                                    valueToken == JsonToken.VALUE_NULL ? null : mDateTimeParser.parse(parser);
                            break;
                        case "isRentalClockStarted":
                            builder.isRentalClockStarted =
                                    valueToken == JsonToken.VALUE_NULL ? null : mBooleanParser.parse(parser);
                            break;
                        default:
                            // Skips the entire subtree of an unknown object or array value;
                            // otherwise its nested FIELD_NAME tokens would be read as top-level
                            // fields. On a scalar value this call does nothing.
                            parser.skipChildren();
                            break;
                        }
                    } catch (final JsonContractException ex) {
                        // Only a JsonContractException is caught. The field keeps whatever it held
                        // before, normally null, and parsing moves on to the next key. IOException
                        // and JsonParseException propagate to the caller.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex,
                                fieldName +
                                " failed to parse when parsing RentalPolicyMetadata" +
                                " so we may drop this from the response (if field was required)." +
                                " Will try to continue parsing.");
                    }
                }
            }
            // An empty object still produces an instance, with all six fields absent.
            return new RentalPolicyMetadata(builder);
        }

        @Nonnull
        private RentalPolicyMetadata parseInternal(@Nonnull final JsonNode topNode) throws IOException,
                JsonContractException {
            // The tree path checks the node type itself, whereas the streaming path relies on the
            // caller's token position.
            JsonParsingUtils.throwIfNotObject(topNode, "RentalPolicyMetadata");

            final RentalPolicyMetadata.Builder builder = new RentalPolicyMetadata.Builder();

            // Visits only the keys that are present, so a missing key is never looked up and stays
            // null in the builder.
            for (final Iterator<String> fieldIterator = topNode.fieldNames(); fieldIterator.hasNext(); ) {
                final String fieldName = fieldIterator.next();
                // Each name comes from this node's own field iterator, so the lookup always finds
                // a value.
                final JsonNode valueNode = topNode.get(fieldName);

                try {
                    switch (fieldName) {
                    case "durationOfPermittedWindowFromPlayback":
                        // isNull is true only for an explicit JSON null. Any other type mismatch
                        // is left to the value parser, which may throw a JsonContractException.
                        builder.durationOfPermittedWindowFromPlayback =
                                valueNode.isNull() ? null : mTimeMillisecondsParser.parse(valueNode);
                        break;
                    case "entitlementGrantTime":
                        builder.entitlementGrantTime =
                                valueNode.isNull() ? null : mDateTimeParser.parse(valueNode);
                        break;
                    case "playbackStartTime":
                        builder.playbackStartTime =
                                valueNode.isNull() ? null : mDateTimeParser.parse(valueNode);
                        break;
                    case "durationOfPermittedWindowFromEntitlementGrant":
                        builder.durationOfPermittedWindowFromEntitlementGrant =
                                valueNode.isNull() ? null : mTimeMillisecondsParser.parse(valueNode);
                        break;
                    case "rentalExpiryTime":
                        builder.rentalExpiryTime =
                                valueNode.isNull() ? null : mDateTimeParser.parse(valueNode);
                        break;
                    case "isRentalClockStarted":
                        builder.isRentalClockStarted =
                                valueNode.isNull() ? null : mBooleanParser.parse(valueNode);
                        break;
                    default:
                        // Unknown keys are ignored. No skipping is needed here because the whole
                        // tree has already been read.
                        break;
                    }
                } catch (final JsonContractException ex) {
                    // Logs the failing field and continues, matching the streaming path, so a
                    // single bad field never discards the others.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex,
                            fieldName +
                            " failed to parse when parsing RentalPolicyMetadata" +
                            " so we may drop this from the response (if field was required)." +
                            " Will try to continue parsing.");
                }
            }
            // Built from whatever fields parsed successfully; an object with no recognized keys
            // yields all six fields absent.
            return new RentalPolicyMetadata(builder);
        }
    }
}
