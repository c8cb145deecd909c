/*
 * Holds one entitlement's details as optional values and reads them from JSON, either from a
 * Jackson JsonNode tree or from a streaming JsonParser. Both paths in the nested Parser fill a new
 * mutable Builder field by field, then pass it to the private constructor, which wraps each value
 * in a Guava Optional. A missing key, a JSON null and a value whose parse threw
 * JsonContractException all end up absent. Such a failure is reported through ServiceTypesProxy
 * and the remaining fields are still read, while an IOException is not caught. Each public parse
 * call runs inside a ServiceTypesProxy trace.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.playback;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.avtitleactionaggregationservice.model.detailpage.RentalPolicyMetadata;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Class to represent entitlement information
 */
public class EntitlementDetails {
    
    /**
     * Sub-parsers are set up once, in field initialisers or the constructor, and each call builds
     * its own Builder, so parsed values are not kept on the Parser between calls.
     */
    public static class Parser extends JacksonJsonParserBase<EntitlementDetails>
    {
        /**
         * Converts the entitlementType value into an EntitlementType constant; which strings it
         * accepts is decided inside EnumParser.
         */
        private final com.amazon.avod.util.json.EnumParser<EntitlementType> mEntitlementTypeParser = new EnumParser<EntitlementType>(EntitlementType.class);
        private final com.amazon.avod.util.json.SimpleParsers.IntegerParser mIntegerParser = SimpleParsers.IntegerParser.INSTANCE;
        /**
         * Handles the nested rentalPolicy object; it is created in the constructor because it
         * needs the same ObjectMapper this parser receives.
         */
        private final RentalPolicyMetadata.Parser mRentalPolicyMetadataParser;
        private final com.amazon.avod.util.json.SimpleParsers.DateParser mDateTimeParser;
        private final com.amazon.avod.util.json.SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull final ObjectMapper objectMapper)
        {
            super(objectMapper);

            mRentalPolicyMetadataParser = new RentalPolicyMetadata.Parser(objectMapper);
            mDateTimeParser = SimpleParsers.DateParser.INSTANCE;
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Tree path: visits each key of the object node once, sets the matching Builder field and
         * ignores keys not named in the switch. For example, {"rank":3,"extra":true} gives rank 3
         * and six absent fields.
         */
        private @Nonnull EntitlementDetails parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            // Requires the tree to be a JSON object; the check runs before any field is read.
            JsonParsingUtils.throwIfNotObject(tree, "EntitlementDetails");
            final Builder builder = new Builder();
            final Iterator<String> iter = tree.fieldNames();

            while (iter.hasNext())
            {
                final String fieldName = iter.next();
                final JsonNode fieldTree = tree.get(fieldName);
                // The try covers a single field, so a JsonContractException leaves only that
                // Builder field unset (null) and the loop goes on to the next key.
                try 
                {
                    switch (fieldName) {
                        case "entitlementType":
                        {
                            // A JSON null becomes null here without calling the sub-parser, which
                            // gives the same absent result as a missing key.
                            builder.entitlementType = fieldTree.isNull() ? null : mEntitlementTypeParser.parse(fieldTree);
                            break;
                        }
                        case "entitlementSourceId":
                        {
                            builder.entitlementSourceId = fieldTree.isNull() ? null : mStringParser.parse(fieldTree);
                            break;
                        }
                        case "entitlementEndDate":
                        {
                            builder.entitlementEndDate = fieldTree.isNull() ? null : mDateTimeParser.parse(fieldTree);
                            break;
                        }
                        case "benefitTierId":
                        {
                            builder.benefitTierId = fieldTree.isNull() ? null : mStringParser.parse(fieldTree);
                            break;
                        }
                        case "rank":
                        {
                            builder.rank = fieldTree.isNull() ? null : mIntegerParser.parse(fieldTree);
                            break;
                        }
                        case "benefitName":
                        {
                            builder.benefitName = fieldTree.isNull() ? null : mStringParser.parse(fieldTree);
                            break;
                        }
                        case "rentalPolicy":
                        {
                            builder.rentalPolicy = fieldTree.isNull() ? null : mRentalPolicyMetadataParser.parse(fieldTree);
                            break;
                        }
                        // The tree path needs no skipping for unknown keys because each value is
                        // already its own node.
                        default:
                        {
                            break;
                        }
                    }
                }
                catch (final JsonContractException ex)
                {
                    // Only JsonContractException is caught here; an IOException from a sub-parser
                    // still ends the whole parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing EntitlementDetails so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            
            return new EntitlementDetails(builder);
        }

        /**
         * Streaming entry point: runs parseInternal under the trace name EntitlementDetails:Parse,
         * and endTrace sits in finally so the trace is closed even when parsing throws.
         */
        @Override
        public @Nonnull EntitlementDetails parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object timingKey = proxy.beginTrace("EntitlementDetails:Parse");
            try {
                return parseInternal(parser);
            }
            finally {
                proxy.endTrace(timingKey);
            }
        }

        /**
         * Tree entry point with its own trace name; the same finally block pairs every beginTrace
         * with one endTrace.
         */
        @Override
        public @Nonnull EntitlementDetails parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object timingKey = proxy.beginTrace("EntitlementDetails:ParseTree");
            try {
                return parseInternal(tree);
            }
            finally {
                proxy.endTrace(timingKey);
            }
        }

        /**
         * Streaming path: reads tokens until JsonValidator.isInsideObject rejects one, which ends
         * the loop. Each field parser must leave the parser on the last token of its value, so
         * that the next nextToken lands on the following field name or on the object's end.
         */
        private @Nonnull EntitlementDetails parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the caller must have the parser on this object's START_OBJECT token,
            // so that the loop's first nextToken reads inside the object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            while (true) {
                final JsonToken token = parser.nextToken();
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                // Value tokens are consumed inside the switch right after their field name, so the
                // loop only acts on FIELD_NAME.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = parser.getCurrentName();
                parser.nextToken(); // move to value
                // This is the first token of the value, for example VALUE_NULL for "rank": null or
                // START_OBJECT for a nested rentalPolicy.
                final JsonToken currentToken = parser.getCurrentToken();

                try 
                {
                    // A repeated key overwrites the earlier value; if the later copy fails to
                    // parse, the assignment does not happen and the earlier value is kept.
                    switch (fieldName) {
                        case "entitlementType":
                        {
                            // VALUE_NULL is checked before delegating, so JSON null never reaches
                            // a sub-parser and the field stays null, the same as a missing key.
                            builder.entitlementType = currentToken == JsonToken.VALUE_NULL ? null : mEntitlementTypeParser.parse(parser);
                            break;
                        }
                        case "entitlementSourceId":
                        {
                            builder.entitlementSourceId = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        }
                        case "entitlementEndDate":
                        {
                            builder.entitlementEndDate = currentToken == JsonToken.VALUE_NULL ? null : mDateTimeParser.parse(parser);
                            break;
                        }
                        case "benefitTierId":
                        {
                            builder.benefitTierId = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        }
                        case "rank":
                        {
                            builder.rank = currentToken == JsonToken.VALUE_NULL ? null : mIntegerParser.parse(parser);
                            break;
                        }
                        case "benefitName":
                        {
                            builder.benefitName = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        }
                        case "rentalPolicy":
                        {
                            builder.rentalPolicy = currentToken == JsonToken.VALUE_NULL ? null : mRentalPolicyMetadataParser.parse(parser);
                            break;
                        }
                        default:
                        {
                            // skipChildren jumps past an unknown object or array as a whole, so
                            // its inner FIELD_NAME tokens are not read as this object's fields;
                            // for a scalar value it does nothing and the next nextToken moves on.
                            parser.skipChildren();
                            break;
                        }
                    }
                }
                catch (final JsonContractException ex)
                {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing EntitlementDetails so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            
            return new EntitlementDetails(builder);
        }
    }

    /**
     * Entitlement type
     */
    public final Optional<EntitlementType> entitlementType;
    /**
     * ID of the entitlement source
     */
    public final Optional<String> entitlementSourceId;
    /**
     * End date of the entitlement 
     */
    public final Optional<Date> entitlementEndDate;
    /**
     * Identifier indicating which benefit tier the entitlement is for 
     */
    public final Optional<String> benefitTierId;
    /**
     * Rank of one entitlement versus another.
     */
    public final Optional<Integer> rank;
    /**
     * Name of the benefit corresponding to the entitlement
     */
    public final Optional<String> benefitName;
    /**
     * The rental policy
     */
    public final Optional<RentalPolicyMetadata> rentalPolicy;

    /**
     * Private, so instances come only from the Parser in this class. Each null Builder field
     * becomes Optional.absent(), so no field of this class is null.
     */
    private EntitlementDetails(@Nonnull final Builder builder)
    {
        this.entitlementType  = Optional.fromNullable(builder.entitlementType);
        this.entitlementSourceId  = Optional.fromNullable(builder.entitlementSourceId);
        this.entitlementEndDate  = Optional.fromNullable(builder.entitlementEndDate);
        this.benefitTierId  = Optional.fromNullable(builder.benefitTierId);
        this.rank  = Optional.fromNullable(builder.rank);
        this.benefitName  = Optional.fromNullable(builder.benefitName);
        this.rentalPolicy  = Optional.fromNullable(builder.rentalPolicy);
    }

    /**
     * Compares the seven Optionals pairwise, and absent equals absent. So {"rank":null} and {}
     * parse to equal objects, and unknown keys do not affect equality because they are not stored.
     */
    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof EntitlementDetails)) {
            return false;
        }

        final EntitlementDetails that = (EntitlementDetails)obj;

        return Objects.equal(this.entitlementType, that.entitlementType) &&
                       Objects.equal(this.entitlementSourceId, that.entitlementSourceId) &&
                       Objects.equal(this.entitlementEndDate, that.entitlementEndDate) &&
                       Objects.equal(this.benefitTierId, that.benefitTierId) &&
                       Objects.equal(this.rank, that.rank) &&
                       Objects.equal(this.benefitName, that.benefitName) &&
                       Objects.equal(this.rentalPolicy, that.rentalPolicy);    
    } 

    /**
     * Hashes the same seven Optionals that equals compares, so equal objects get equal hash codes.
     */
    @Override
    public int hashCode() {
        return (Arrays.hashCode(new Object[] {
                this.entitlementType,
                this.entitlementSourceId,
                this.entitlementEndDate,
                this.benefitTierId,
                this.rank,
                this.benefitName,
                this.rentalPolicy
        }));
    }

    @Override
    public String toString() {
        com.google.common.base.MoreObjects.ToStringHelper toStringHelper;
        toStringHelper = com.google.common.base.MoreObjects.toStringHelper(this);
        // add receives the Optional itself, so each value prints in its Optional form, for
        // example Optional.absent().
        toStringHelper.add("entitlementType", this.entitlementType);
        toStringHelper.add("entitlementSourceId", this.entitlementSourceId);
        toStringHelper.add("entitlementEndDate", this.entitlementEndDate);
        toStringHelper.add("benefitTierId", this.benefitTierId);
        toStringHelper.add("rank", this.rank);
        toStringHelper.add("benefitName", this.benefitName);
        toStringHelper.add("rentalPolicy", this.rentalPolicy);
        return (toStringHelper.toString());
    }

    /**
     * Mutable holder that the parser fills. Fields left unset stay null, and the constructor
     * accepts any combination without checking values.
     */
    public static class Builder
    {
        public EntitlementType entitlementType;
        public String entitlementSourceId;
        public Date entitlementEndDate;
        public String benefitTierId;
        public Integer rank;
        public String benefitName;
        public RentalPolicyMetadata rentalPolicy;
    }

}
