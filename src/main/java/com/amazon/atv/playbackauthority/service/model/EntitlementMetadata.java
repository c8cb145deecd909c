/*
 * Holds one entitlement record as an immutable value and reads it from JSON. The nested Parser
 * fills a mutable Builder, either from a Jackson tree or from a streaming token reader, and passes
 * it to the private constructor. The constructor wraps the eleven optional fields in Optional and
 * rejects null for windowStart, entitlementType and grantedByCustomerId. Each public parse call
 * opens a trace span, delegates to the matching parseInternal and closes the span in a finally
 * block. A field that fails its contract is reported and left unset rather than aborting the
 * parse, and equals, hashCode and toString all cover the same fourteen fields.
 */
package com.amazon.atv.playbackauthority.service.model;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
import java.util.Date;
import java.util.Iterator;

/**
 * Only code inside this class, in practice the nested Parser, can create instances, because the
 * constructor taking a Builder is private even though Builder itself is public.
 */
public class EntitlementMetadata {
    /**
     * Absent when the JSON key is missing, explicitly null, or failed to parse; the same holds for
     * every Optional field below.
     */
    public final Optional<String> entitlementReferenceId;

    public final Optional<Boolean> isRentalClockStarted;

    public final Optional<String> contractId;

    /**
     * Required: the constructor throws NullPointerException if the builder left it null, so a
     * built instance never holds null here.
     */
    public final Date windowStart;

    public final Optional<String> policyId;

    public final Optional<String> playableVideoId;

    public final Optional<String> orderId;

    /**
     * Required like windowStart, and read through the Parser's EnumParser for this enum type.
     */
    public final com.amazon.atv.playbackauthority.service.EntitlementType entitlementType;

    public final Optional<Date> windowEnd;

    public final Optional<Integer> rentalTermHoursToStart;

    public final Optional<String> benefitId;

    public final Optional<String> benefitTierId;

    /**
     * The third required field; unlike the other ids it is a bare String, not an Optional.
     */
    public final String grantedByCustomerId;

    public final Optional<Integer> rentalTermHoursToPlayback;

    /**
     * Reads each builder field once, so later changes to the builder do not affect this instance,
     * although the same Date objects are referenced rather than copied.
     */
    private EntitlementMetadata(final Builder builder) {
        this.entitlementReferenceId = Optional.fromNullable(builder.entitlementReferenceId);
        this.isRentalClockStarted = Optional.fromNullable(builder.isRentalClockStarted);
        this.contractId = Optional.fromNullable(builder.contractId);
        // checkNotNull returns its argument, so the check and the assignment happen in one step; a
        // null throws with the given message before the object exists.
        this.windowStart = Preconditions.checkNotNull(builder.windowStart, "Unexpected null field: windowStart");
        this.policyId = Optional.fromNullable(builder.policyId);
        this.playableVideoId = Optional.fromNullable(builder.playableVideoId);
        this.orderId = Optional.fromNullable(builder.orderId);
        this.entitlementType = Preconditions.checkNotNull(builder.entitlementType, "Unexpected null field: entitlementType");
        this.windowEnd = Optional.fromNullable(builder.windowEnd);
        this.rentalTermHoursToStart = Optional.fromNullable(builder.rentalTermHoursToStart);
        this.benefitId = Optional.fromNullable(builder.benefitId);
        this.benefitTierId = Optional.fromNullable(builder.benefitTierId);
        this.grantedByCustomerId = Preconditions.checkNotNull(builder.grantedByCustomerId, "Unexpected null field: grantedByCustomerId");
        this.rentalTermHoursToPlayback = Optional.fromNullable(builder.rentalTermHoursToPlayback);
    }

    /**
     * Two instances are equal only when all fourteen fields match.
     */
    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof EntitlementMetadata)) {
            return false;
        }

        EntitlementMetadata otherEntitlementMetadata = (EntitlementMetadata)other;
        // Each !(!...) is a plain equality test, and the chain stops at the first differing field.
        // Optional fields compare by presence and contained value, so two absent values are equal.
        return !(!Objects.equal(entitlementReferenceId, otherEntitlementMetadata.entitlementReferenceId))
                && !(!Objects.equal(isRentalClockStarted, otherEntitlementMetadata.isRentalClockStarted))
                && !(!Objects.equal(contractId, otherEntitlementMetadata.contractId))
                && !(!Objects.equal(windowStart, otherEntitlementMetadata.windowStart))
                && !(!Objects.equal(policyId, otherEntitlementMetadata.policyId))
                && !(!Objects.equal(playableVideoId, otherEntitlementMetadata.playableVideoId))
                && !(!Objects.equal(orderId, otherEntitlementMetadata.orderId))
                && !(!Objects.equal(entitlementType, otherEntitlementMetadata.entitlementType))
                && !(!Objects.equal(windowEnd, otherEntitlementMetadata.windowEnd))
                && !(!Objects.equal(rentalTermHoursToStart, otherEntitlementMetadata.rentalTermHoursToStart))
                && !(!Objects.equal(benefitId, otherEntitlementMetadata.benefitId))
                && !(!Objects.equal(benefitTierId, otherEntitlementMetadata.benefitTierId))
                && !(!Objects.equal(grantedByCustomerId, otherEntitlementMetadata.grantedByCustomerId))
                && !(!Objects.equal(rentalTermHoursToPlayback, otherEntitlementMetadata.rentalTermHoursToPlayback));
    }

    @Override
    public int hashCode() {
        // Hashes the same fourteen fields as equals, in declaration order, so equal instances get
        // equal hash codes; adding a field means updating equals, hashCode and toString together.
        return Arrays.hashCode(new Object[] {
                entitlementReferenceId,
                isRentalClockStarted,
                contractId,
                windowStart,
                policyId,
                playableVideoId,
                orderId,
                entitlementType,
                windowEnd,
                rentalTermHoursToStart,
                benefitId,
                benefitTierId,
                grantedByCustomerId,
                rentalTermHoursToPlayback
        });
    }

    @Override
    public String toString() {
        // Optional fields print in Guava's Optional form, for example Optional.absent() for a
        // missing orderId, while the three required fields print their raw values.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("entitlementReferenceId", entitlementReferenceId);
        helper.add("isRentalClockStarted", isRentalClockStarted);
        helper.add("contractId", contractId);
        helper.add("windowStart", windowStart);
        helper.add("policyId", policyId);
        helper.add("playableVideoId", playableVideoId);
        helper.add("orderId", orderId);
        helper.add("entitlementType", entitlementType);
        helper.add("windowEnd", windowEnd);
        helper.add("rentalTermHoursToStart", rentalTermHoursToStart);
        helper.add("benefitId", benefitId);
        helper.add("benefitTierId", benefitTierId);
        helper.add("grantedByCustomerId", grantedByCustomerId);
        helper.add("rentalTermHoursToPlayback", rentalTermHoursToPlayback);
        return helper.toString();
    }

    /**
     * Plain mutable holder with public fields and no validation; any field may stay null here, and
     * the required ones are enforced only when the private constructor runs.
     */
    public static class Builder {

        public String entitlementReferenceId;

        public Boolean isRentalClockStarted;

        public String contractId;

        public Date windowStart;

        public String policyId;

        public String playableVideoId;

        public String orderId;

        public com.amazon.atv.playbackauthority.service.EntitlementType entitlementType;

        public Date windowEnd;

        public Integer rentalTermHoursToStart;

        public String benefitId;

        public String benefitTierId;

        public String grantedByCustomerId;

        public Integer rentalTermHoursToPlayback;
    }

    /**
     * Offers two input paths, a JsonNode tree and a streaming JsonParser, which map the same
     * fourteen keys to the same builder fields.
     */
    public static class Parser extends JacksonJsonParserBase<EntitlementMetadata> {

        /**
         * The only parser built per instance; all the others below reference shared singleton
         * INSTANCE objects, so several fields hold the same object.
         */
        private final EnumParser<com.amazon.atv.playbackauthority.service.EntitlementType> mEntitlementTypeParser =
                new EnumParser<com.amazon.atv.playbackauthority.service.EntitlementType>(com.amazon.atv.playbackauthority.service.EntitlementType.class);

        /**
         * Both window fields use this same date parser instance.
         */
        private final SimpleParsers.DateParser mwindowStartTimestampParser = SimpleParsers.DateParser.INSTANCE;

        private final SimpleParsers.DateParser mwindowEndTimestampParser = SimpleParsers.DateParser.INSTANCE;

        private final SimpleParsers.BooleanParser misRentalClockStartedBooleanParser = SimpleParsers.BooleanParser.INSTANCE;

        private final SimpleParsers.IntegerParser mrentalTermHoursToStartIntegerParser = SimpleParsers.IntegerParser.INSTANCE;

        private final SimpleParsers.IntegerParser mrentalTermHoursToPlaybackIntegerParser = SimpleParsers.IntegerParser.INSTANCE;

        private final SimpleParsers.StringParser mentitlementReferenceIdParser = SimpleParsers.StringParser.INSTANCE;

        private final SimpleParsers.StringParser mcontractIdStringParser = SimpleParsers.StringParser.INSTANCE;

        private final SimpleParsers.StringParser mpolicyIdStringParser = SimpleParsers.StringParser.INSTANCE;

        private final SimpleParsers.StringParser mplayableVideoIdStringParser = SimpleParsers.StringParser.INSTANCE;

        private final SimpleParsers.StringParser morderIdStringParser = SimpleParsers.StringParser.INSTANCE;

        private final SimpleParsers.StringParser mbenefitIdStringParser = SimpleParsers.StringParser.INSTANCE;

        private final SimpleParsers.StringParser mbenefitTierIdStringParser = SimpleParsers.StringParser.INSTANCE;

        private final SimpleParsers.StringParser mgrantedByCustomerIdStringParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * The mapper is handed to the base class; the parse methods here do not use it directly.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Tree path: reads every key of an already-built node, so key order and the node's size do
         * not affect the result.
         */
        private EntitlementMetadata parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException {
            // Rejects a non-object node up front, so the field loop below can rely on fieldNames
            // and get.
            JsonParsingUtils.throwIfNotObject(jsonNode, "EntitlementMetadata");

            final Builder builder = new Builder();

            // Walks the node's own keys; a key that matches no case falls out of the switch and is
            // ignored, since this switch has no default.
            for (final Iterator<String> fieldNames = jsonNode.fieldNames(); fieldNames.hasNext(); ) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldValue = jsonNode.get(fieldName);

                try {
                    switch(fieldName) {
                        case "entitlementReferenceId":
                            // An explicit JSON null leaves the builder field null, exactly as an
                            // absent key would, and only non-null values reach the typed parser;
                            // every case below follows this pattern.
                            builder.entitlementReferenceId = fieldValue.isNull() ? null : mentitlementReferenceIdParser.parse(fieldValue);
                            break;

                        case "isRentalClockStarted":
                            builder.isRentalClockStarted = fieldValue.isNull() ? null : misRentalClockStartedBooleanParser.parse(fieldValue);
                            break;

                        case "contractId":
                            builder.contractId = fieldValue.isNull() ? null : mcontractIdStringParser.parse(fieldValue);
                            break;

                        case "windowStart":
                            // windowStart and windowEnd share one date parser, but only
                            // windowStart is checked as required after the loop.
                            builder.windowStart = fieldValue.isNull() ? null : mwindowStartTimestampParser.parse(fieldValue);
                            break;

                        case "policyId":
                            builder.policyId = fieldValue.isNull() ? null : mpolicyIdStringParser.parse(fieldValue);
                            break;

                        case "playableVideoId":
                            builder.playableVideoId = fieldValue.isNull() ? null : mplayableVideoIdStringParser.parse(fieldValue);
                            break;

                        case "orderId":
                            builder.orderId = fieldValue.isNull() ? null : morderIdStringParser.parse(fieldValue);
                            break;

                        case "entitlementType":
                            builder.entitlementType = fieldValue.isNull() ? null : mEntitlementTypeParser.parse(fieldValue);
                            break;

                        case "windowEnd":
                            builder.windowEnd = fieldValue.isNull() ? null : mwindowEndTimestampParser.parse(fieldValue);
                            break;

                        case "rentalTermHoursToStart":
                            builder.rentalTermHoursToStart = fieldValue.isNull() ? null : mrentalTermHoursToStartIntegerParser.parse(fieldValue);
                            break;

                        case "benefitId":
                            builder.benefitId = fieldValue.isNull() ? null : mbenefitIdStringParser.parse(fieldValue);
                            break;

                        case "benefitTierId":
                            builder.benefitTierId = fieldValue.isNull() ? null : mbenefitTierIdStringParser.parse(fieldValue);
                            break;

                        case "grantedByCustomerId":
                            builder.grantedByCustomerId = fieldValue.isNull() ? null : mgrantedByCustomerIdStringParser.parse(fieldValue);
                            break;

                        case "rentalTermHoursToPlayback":
                            builder.rentalTermHoursToPlayback = fieldValue.isNull() ? null : mrentalTermHoursToPlaybackIntegerParser.parse(fieldValue);
                            break;

                    }
                } catch (final JsonContractException e) {
                    // Reports the failure and moves on to the next key; the field stays null
                    // because a tree object holds each key only once.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing EntitlementMetadata so we may drop " +
                            "this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Required fields are checked only after the loop, because keys can arrive in any
            // order; a required field that was missing, null or failed to parse is caught here,
            // before the constructor's own checks.
            JsonParsingUtils.checkNotNull(builder.windowStart, this, "windowStart");
            JsonParsingUtils.checkNotNull(builder.entitlementType, this, "entitlementType");
            JsonParsingUtils.checkNotNull(builder.grantedByCustomerId, this, "grantedByCustomerId");

            return new EntitlementMetadata(builder);
        }

        /**
         * Streaming entry point; the reader must already be positioned as parseInternal expects.
         */
        @Override
        public EntitlementMetadata parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy singletonHolder = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Begins a trace named for the streaming path, and the finally block ends it even when
            // parsing throws, so each begin is paired with exactly one end.
            final Object traceKey = singletonHolder.beginTrace("EntitlementMetadata:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                singletonHolder.endTrace(traceKey);
            }
        }

        @Override
        public EntitlementMetadata parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy singletonHolder = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Tree parsing uses its own trace name, so the two paths can be told apart in traces.
            final Object traceKey = singletonHolder.beginTrace("EntitlementMetadata:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                singletonHolder.endTrace(traceKey);
            }
        }

        /**
         * Streaming path: consumes tokens from the reader's current position through the end of
         * this object, building the result in a single pass.
         */
        private EntitlementMetadata parseInternal(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Precondition: the caller must already have moved the reader onto the object's
            // opening token, and the loop below then pulls every following token itself.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            // Each pass advances one token, and the loop ends once isInsideObject returns false
            // for the token just read.
            while (JsonValidator.isInsideObject(jsonParser.nextToken())) {
                final JsonToken jsonToken = jsonParser.getCurrentToken();
                // Only field names start a field; any other token seen here is passed over.
                if (jsonToken != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = jsonParser.getCurrentName();
                // Moves onto the value so that the null test and the typed parsers see the value
                // token, not the name.
                jsonParser.nextToken();
                final JsonToken fieldValue = jsonParser.getCurrentToken();

                try {
                    switch(fieldName) {
                        case "entitlementReferenceId":
                            // A repeated key overwrites the earlier value, and a later explicit
                            // null clears it back to null.
                            builder.entitlementReferenceId = (fieldValue == JsonToken.VALUE_NULL) ? null : mentitlementReferenceIdParser.parse(jsonParser);
                            break;

                        case "isRentalClockStarted":
                            builder.isRentalClockStarted = (fieldValue == JsonToken.VALUE_NULL) ? null : misRentalClockStartedBooleanParser.parse(jsonParser);
                            break;

                        case "contractId":
                            builder.contractId = (fieldValue == JsonToken.VALUE_NULL) ? null : mcontractIdStringParser.parse(jsonParser);
                            break;

                        case "windowStart":
                            builder.windowStart = (fieldValue == JsonToken.VALUE_NULL) ? null : mwindowStartTimestampParser.parse(jsonParser);
                            break;

                        case "policyId":
                            builder.policyId = (fieldValue == JsonToken.VALUE_NULL) ? null : mpolicyIdStringParser.parse(jsonParser);
                            break;

                        case "playableVideoId":
                            builder.playableVideoId = (fieldValue == JsonToken.VALUE_NULL) ? null : mplayableVideoIdStringParser.parse(jsonParser);
                            break;

                        case "orderId":
                            builder.orderId = (fieldValue == JsonToken.VALUE_NULL) ? null : morderIdStringParser.parse(jsonParser);
                            break;

                        case "entitlementType":
                            builder.entitlementType = (fieldValue == JsonToken.VALUE_NULL) ? null : mEntitlementTypeParser.parse(jsonParser);
                            break;

                        case "windowEnd":
                            builder.windowEnd = (fieldValue == JsonToken.VALUE_NULL) ? null : mwindowEndTimestampParser.parse(jsonParser);
                            break;

                        case "rentalTermHoursToStart":
                            builder.rentalTermHoursToStart = (fieldValue == JsonToken.VALUE_NULL) ? null : mrentalTermHoursToStartIntegerParser.parse(jsonParser);
                            break;

                        case "benefitId":
                            builder.benefitId = (fieldValue == JsonToken.VALUE_NULL) ? null : mbenefitIdStringParser.parse(jsonParser);
                            break;

                        case "benefitTierId":
                            builder.benefitTierId = (fieldValue == JsonToken.VALUE_NULL) ? null : mbenefitTierIdStringParser.parse(jsonParser);
                            break;

                        case "grantedByCustomerId":
                            builder.grantedByCustomerId = (fieldValue == JsonToken.VALUE_NULL) ? null : mgrantedByCustomerIdStringParser.parse(jsonParser);
                            break;

                        case "rentalTermHoursToPlayback":
                            builder.rentalTermHoursToPlayback = (fieldValue == JsonToken.VALUE_NULL) ? null : mrentalTermHoursToPlaybackIntegerParser.parse(jsonParser);
                            break;

                        default:
                            // Unknown keys are skipped: skipChildren jumps past a nested object or
                            // array, and for a scalar it does nothing, because the next loop step
                            // moves past it anyway.
                            jsonParser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Same reporting as the tree path; the loop carries on with the next token,
                    // and the field keeps whatever value it held before this key.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing EntitlementMetadata so we may drop " +
                            "this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Same required-field checks as the tree path, so both inputs reject the same missing
            // or null fields.
            JsonParsingUtils.checkNotNull(builder.windowStart, this, "windowStart");
            JsonParsingUtils.checkNotNull(builder.entitlementType, this, "entitlementType");
            JsonParsingUtils.checkNotNull(builder.grantedByCustomerId, this, "grantedByCustomerId");

            // Example: an object with windowStart, entitlementType and grantedByCustomerId set,
            // orderId null and an unknown nested key gives an instance with orderId absent and the
            // unknown key ignored.
            return new EntitlementMetadata(builder);
        }
    }
}
