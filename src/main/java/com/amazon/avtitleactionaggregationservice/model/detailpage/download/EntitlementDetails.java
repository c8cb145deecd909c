/*
 * Holds the details of a title entitlement as an immutable value of five Guava Optionals: rental
 * policy, source id, benefit tier id, end date and entitlement type. The nested Parser reads JSON
 * into a mutable Builder, from either a materialized JsonNode tree or a streaming JsonParser, and
 * then passes the Builder to the private constructor. The parser delegates each field to a
 * specialised parser, including a nested RentalPolicyMetadata.Parser. Each field is parsed
 * independently: a JsonContractException on one field is reported and leaves that field absent
 * while the others still parse.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.download;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.avtitleactionaggregationservice.model.detailpage.RentalPolicyMetadata;
import com.amazon.avtitleactionaggregationservice.model.detailpage.playback.EntitlementType;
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
 * Entitlement details
 */
public class EntitlementDetails {

    /**
     * Absent when the JSON lacked rentalPolicy, held null, or the nested parser rejected it.
     */
    public final Optional<RentalPolicyMetadata> rentalPolicy;
    public final Optional<String> entitlementSourceId;
    public final Optional<String> benefitTierId;
    /**
     * Produced by SimpleParsers.DateParser, which decides the accepted date representation. A
     * value it rejects leaves this field absent.
     */
    public final Optional<Date> entitlementEndDate;
    /**
     * Absent for a missing, null or rejected entitlementType value.
     */
    public final Optional<EntitlementType> entitlementType;

    /**
     * Constructor for {@link EntitlementDetails}.
     */
    private EntitlementDetails(Builder builder) {
        // Each Optional.fromNullable maps an unset or null builder field to Optional.absent(), so
        // none of the five public fields is ever null.
        this.rentalPolicy = Optional.fromNullable(builder.rentalPolicy);
        this.entitlementSourceId = Optional.fromNullable(builder.entitlementSourceId);
        this.benefitTierId = Optional.fromNullable(builder.benefitTierId);
        this.entitlementEndDate = Optional.fromNullable(builder.entitlementEndDate);
        this.entitlementType = Optional.fromNullable(builder.entitlementType);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) { return true; }
        if (!(obj instanceof EntitlementDetails)) { return false; }
        EntitlementDetails other = (EntitlementDetails) obj;
        // Compares all five Optionals, so instances differ if any field is present in one and
        // absent in the other, even when the present value is empty.
        return Objects.equal(rentalPolicy, other.rentalPolicy)
               && Objects.equal(entitlementSourceId, other.entitlementSourceId)
               && Objects.equal(benefitTierId, other.benefitTierId)
               && Objects.equal(entitlementEndDate, other.entitlementEndDate)
               && Objects.equal(entitlementType, other.entitlementType);
    }

    @Override
    public int hashCode() {
        // Covers the same five fields as equals, in the same order, so equal instances hash
        // equally.
        return Arrays.hashCode(new Object[]{ rentalPolicy,
                                             entitlementSourceId,
                                             benefitTierId,
                                             entitlementEndDate,
                                             entitlementType });
    }

    @Override
    public String toString() {
        // An instance with only benefitTierId "x" prints every field, with the other four shown as
        // Optional.absent().
        final MoreObjects.ToStringHelper result = MoreObjects.toStringHelper(this);
        result.add("rentalPolicy", rentalPolicy);
        result.add("entitlementSourceId", entitlementSourceId);
        result.add("benefitTierId", benefitTierId);
        result.add("entitlementEndDate", entitlementEndDate);
        result.add("entitlementType", entitlementType);
        return result.toString();
    }

    /**
     * Builder for {@link EntitlementDetails}.
     */
    public static class Builder {

        /**
         * The parser writes these builder fields directly. A field name that repeats in a stream
         * leaves the last successfully parsed value.
         */
        public RentalPolicyMetadata rentalPolicy;
        public String entitlementSourceId;
        public String benefitTierId;
        public Date entitlementEndDate;
        public EntitlementType entitlementType;

    }

    /**
     * JSON parser for {@link EntitlementDetails}.
     */
    public static class Parser extends JacksonJsonParserBase<EntitlementDetails> {
        /**
         * The nested parser is created once in the constructor with the same ObjectMapper and
         * reused for every parse call.
         */
        private final RentalPolicyMetadata.Parser mRentalPolicyMetadataParser;
        private final EnumParser<EntitlementType> mEntitlementTypeParser;
        /**
         * Date, string and enum parsers hold no per-call state here, so one Parser can serve
         * repeated calls.
         */
        private final SimpleParsers.DateParser mDateTimeParser
               = SimpleParsers.DateParser.INSTANCE;
        private final SimpleParsers.StringParser mStringParser
               = SimpleParsers.StringParser.INSTANCE;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            mRentalPolicyMetadataParser = new RentalPolicyMetadata.Parser(objectMapper);
            // Binds the enum parser to EntitlementType, so entitlementType values are resolved
            // only against that enum's constants.
            mEntitlementTypeParser = new EnumParser<>(EntitlementType.class);
        }

        /**
         * Method to parse a single Jackson {@link JsonNode}. We know we are inside of a
         * JSON object here, but not which field, in the case of a materialized tree. We have
         * to walk the child nodes ourselves.
         */
        private EntitlementDetails parseInternal(final JsonNode jsonNode)
                throws IOException, JsonContractException {
            // Throws before building anything when the node is not a JSON object.
            JsonParsingUtils.throwIfNotObject(jsonNode, "EntitlementDetails");
            final Builder builder = new Builder();
            final Iterator<String> it = jsonNode.fieldNames();
            while (it.hasNext()) {
                String fieldName = it.next();
                JsonNode fieldValue = jsonNode.get(fieldName);
                try {
                    // With no default branch, unknown names such as "extra" are ignored. The tree
                    // is already materialized, so there is nothing to skip.
                    switch (fieldName) {
                        case "entitlementEndDate":
                            // The isNull check keeps a JSON null as a null builder field instead
                            // of passing it to the date parser.
                            builder.entitlementEndDate =
                                     fieldValue.isNull() ? null
                                    : mDateTimeParser.parse(fieldValue);
                            break;
                        case "rentalPolicy":
                            // The nested object is parsed through
                            // RentalPolicyMetadata.Parser.parse, which opens its own trace inside
                            // this one.
                            builder.rentalPolicy =
                                     fieldValue.isNull() ? null
                                    : mRentalPolicyMetadataParser.parse(fieldValue);
                            break;
                        case "entitlementSourceId":
                            builder.entitlementSourceId =
                                     fieldValue.isNull() ? null
                                    : mStringParser.parse(fieldValue);
                            break;
                        case "benefitTierId":
                            builder.benefitTierId =
                                     fieldValue.isNull() ? null
                                    : mStringParser.parse(fieldValue);
                            break;
                        case "entitlementType":
                            builder.entitlementType =
                                     fieldValue.isNull() ? null
                                    : mEntitlementTypeParser.parse(fieldValue);
                            break;
                    }
                } catch (JsonContractException e) {
                    // The catch sits inside the loop, so one bad field is reported and the
                    // remaining names are still parsed. IOException is not caught and aborts the
                    // whole parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing"
                            + " EntitlementDetails so we may drop this from the response"
                            + " (if field was required). Will try to continue parsing.");
                }
            }
            // Example: {"benefitTierId":"x","entitlementType":null,"extra":[1]} yields
            // benefitTierId present as "x" and the other four fields absent.
            return new EntitlementDetails(builder);
        }

        /**
         * Entry point method for parsing a JSON tree materialized as a {@link JsonNode}.
         */
        @Override
        public EntitlementDetails parse(JsonNode jsonNode)
                throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("EntitlementDetails:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                // The finally block ends the trace whether parseInternal returns or throws.
                proxy.endTrace(trace);
            }
        }

        /**
         * Method responsible for parsing the topmost JSON object for the parser. The
         * {@link JsonParser} is expected to be positioned on the start token of the object.
         */
        @Override
        public EntitlementDetails parse(final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("EntitlementDetails:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * Method to parse a single object from a Jackson {@link JsonParser} token stream.
         */
        private EntitlementDetails parseInternal(final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Requires the caller to leave the parser positioned on START_OBJECT. The loop below
            // then reads the first token inside the object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            JsonToken jsonToken;
            // Runs while JsonValidator.isInsideObject accepts the token just read, so it stops
            // once the object's tokens are used up.
            while (JsonValidator.isInsideObject(jsonToken = jsonParser.nextToken())) {
                // We expect the next token to be a field name.
                if (jsonToken != JsonToken.FIELD_NAME) {
                    // Skips any token that is not a field name, keeping the loop aligned on
                    // name/value pairs.
                    continue;
                }
                final String fieldName = jsonParser.getCurrentName();
                // Moves from the field name to its value. Each branch below must consume exactly
                // that value.
                jsonParser.nextToken(); // Advances to the value token.
                jsonToken = jsonParser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "entitlementEndDate":
                            builder.entitlementEndDate =
                                     jsonToken == JsonToken.VALUE_NULL ? null
                                    : mDateTimeParser.parse(jsonParser);
                            break;
                        case "rentalPolicy":
                            // The nested parser is handed the stream positioned on the value
                            // token, which for a non-null rentalPolicy must be that object's
                            // START_OBJECT.
                            builder.rentalPolicy =
                                     jsonToken == JsonToken.VALUE_NULL ? null
                                    : mRentalPolicyMetadataParser.parse(jsonParser);
                            break;
                        case "entitlementSourceId":
                            builder.entitlementSourceId =
                                     jsonToken == JsonToken.VALUE_NULL ? null
                                    : mStringParser.parse(jsonParser);
                            break;
                        case "benefitTierId":
                            builder.benefitTierId =
                                     jsonToken == JsonToken.VALUE_NULL ? null
                                    : mStringParser.parse(jsonParser);
                            break;
                        case "entitlementType":
                            builder.entitlementType =
                                     jsonToken == JsonToken.VALUE_NULL ? null
                                    : mEntitlementTypeParser.parse(jsonParser);
                            break;
                        default:
                            // For the example's "extra":[1], skipChildren moves past the whole
                            // array to its END_ARRAY, so the next iteration reads the following
                            // field name. For a scalar value it does nothing.
                            jsonParser.skipChildren();
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing"
                            + " EntitlementDetails so we may drop this from the response"
                            + " (if field was required). Will try to continue parsing.");
                }
            }
            // Fields left null, whether missing, JSON null or failed, become absent in the
            // constructor.
            return new EntitlementDetails(builder);
        }
    }
}
