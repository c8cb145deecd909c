/*
 * Models one selected entitlement as an immutable set of seven optional fields, filled from JSON
 * by the nested Parser. Parsing goes through one of two public parse methods, one for a token
 * stream and one for a prebuilt tree, and each wraps its parseInternal in a begin/end trace.
 * parseInternal copies each recognised key into a mutable Builder and then hands the Builder to
 * the private constructor, which wraps every value with Optional.fromNullable. A missing key, a
 * JSON null and, in the usual case, a value whose parse threw JsonContractException all end up as
 * an absent Optional, so callers must check isPresent before reading any field.
 */
package com.amazon.atvplaybackresource;

import com.amazon.atvplaybackresource.types.EntitlementType;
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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class SelectedEntitlement
{
    /**
     * Whether rental clock has started ticking for this entitlement
     */
    public final com.google.common.base.Optional<Boolean> isRentalClockStarted;
    /**
     * Kept as the raw JSON string, with no date or time parsing here, so any comparison or
     * conversion is left to callers.
     */
    public final com.google.common.base.Optional<String> consumptionExpiration;
    /**
     * Filled by the nested PRSException.Parser, so an object-valued rightsException in the JSON
     * becomes a full PRSException rather than a string.
     */
    public final com.google.common.base.Optional<PRSException> rightsException;
    /**
     * encrypted identifier of customer that granted rights
     */
    public final com.google.common.base.Optional<String> grantedByCustomerId;
    /**
     * Read through the integer parser; a JSON null gives absent, not zero, so a missing term must
     * not be treated as 0 hours.
     */
    public final com.google.common.base.Optional<Integer> rentalTermHoursToPlayback;
    /**
     * type of entitlement
     */
    public final com.google.common.base.Optional<EntitlementType> entitlementType;
    /**
     * Read with the same string parser instance as consumptionExpiration (midentityContextParser
     * is an alias), so it gets no extra validation.
     */
    public final com.google.common.base.Optional<String> customerIdentityContext;
    
    
    /**
     * Private, so in the shown code only the nested Parser builds instances. Each builder value is
     * read once here, so reassigning a Builder field afterwards does not change this object, and a
     * null there becomes Optional.absent().
     */
    private SelectedEntitlement(final Builder builder)
    {
        
        isRentalClockStarted = com.google.common.base.Optional.fromNullable(builder.isRentalClockStarted);
        consumptionExpiration = com.google.common.base.Optional.fromNullable(builder.consumptionExpiration);
        rightsException = com.google.common.base.Optional.fromNullable(builder.rightsException);
        grantedByCustomerId = com.google.common.base.Optional.fromNullable(builder.grantedByCustomerId);
        rentalTermHoursToPlayback = com.google.common.base.Optional.fromNullable(builder.rentalTermHoursToPlayback);
        entitlementType = com.google.common.base.Optional.fromNullable(builder.entitlementType);
        customerIdentityContext = com.google.common.base.Optional.fromNullable(builder.customerIdentityContext);
    }
    /**
     * Compares the Optional wrappers, not the raw values: two absent fields match, and
     * Optional.of(x) matches Optional.of(y) when x equals y. The negated OR chain returns true
     * only when none of the seven fields differ, and it stops at the first mismatch.
     */
    public boolean equals(Object obj)
    {
        if(obj == this) return true;
        if(!(obj instanceof SelectedEntitlement)) return false;
        SelectedEntitlement other = (SelectedEntitlement)obj;
        return !(
            !com.google.common.base.Objects.equal(isRentalClockStarted, other.isRentalClockStarted) ||
            !com.google.common.base.Objects.equal(consumptionExpiration, other.consumptionExpiration) ||
            !com.google.common.base.Objects.equal(rightsException, other.rightsException) ||
            !com.google.common.base.Objects.equal(grantedByCustomerId, other.grantedByCustomerId) ||
            !com.google.common.base.Objects.equal(rentalTermHoursToPlayback, other.rentalTermHoursToPlayback) ||
            !com.google.common.base.Objects.equal(entitlementType, other.entitlementType) ||
            !com.google.common.base.Objects.equal(customerIdentityContext, other.customerIdentityContext) );
    }
    
    /**
     * Hashes the same seven fields that equals compares, so equal objects get equal hashes. A
     * field added to one method must also be added to the other, and to toString, to keep them in
     * step.
     */
    public int hashCode()
    {
        return Arrays.hashCode(new Object[] {
                isRentalClockStarted ,
                consumptionExpiration ,
                rightsException ,
                grantedByCustomerId ,
                rentalTermHoursToPlayback ,
                entitlementType ,
                customerIdentityContext
            }
         );
    }
    
    /**
     * Prints each field as its Optional wrapper, so a missing value shows as Optional.absent() and
     * a set one as Optional.of(...).
     */
    public String toString()
    {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("isRentalClockStarted", isRentalClockStarted);
        helper.add("consumptionExpiration", consumptionExpiration);
        helper.add("rightsException", rightsException);
        helper.add("grantedByCustomerId", grantedByCustomerId);
        helper.add("rentalTermHoursToPlayback", rentalTermHoursToPlayback);
        helper.add("entitlementType", entitlementType);
        helper.add("customerIdentityContext", customerIdentityContext);
        return helper.toString();        
    }
    
    /**
     * Mutable staging area filled by parseInternal. Every field starts null, which the constructor
     * turns into absent, so a key never seen in the JSON needs no special handling.
     */
    public static class Builder
    {
        public Boolean isRentalClockStarted;
        public String consumptionExpiration;
        public PRSException rightsException;
        public String grantedByCustomerId;
        public Integer rentalTermHoursToPlayback;
        public EntitlementType entitlementType;
        public String customerIdentityContext;
        
    }
    
    /**
     * Holds one value parser per field type and reuses them on every call. Per-call state lives
     * only in a fresh Builder, so one Parser can be used for any number of objects in turn.
     */
    public static class Parser extends JacksonJsonParserBase<SelectedEntitlement>
    {
        
        private final SimpleParsers.BooleanParser mbooleanTargetParser = SimpleParsers.BooleanParser.INSTANCE; 

        
        private final SimpleParsers.IntegerParser mintegerTargetParser = SimpleParsers.IntegerParser.INSTANCE; 

        /**
         * Converts the entitlementType text into an EntitlementType constant; a value that this
         * parser rejects with JsonContractException is reported in parseInternal and leaves
         * entitlementType absent.
         */
        private final EnumParser<EntitlementType> mentitlementTypeParser = new EnumParser<EntitlementType>(EntitlementType.class);

        
        private final SimpleParsers.StringParser mstringTargetParser = SimpleParsers.StringParser.INSTANCE; 

        /**
         * This field and the next are aliases of mstringTargetParser, not separate parsers, so
         * grantedByCustomerId and customerIdentityContext are read exactly like any other string
         * field.
         */
        private final SimpleParsers.StringParser mencryptedCustomerIdParser = mstringTargetParser;

        private final SimpleParsers.StringParser midentityContextParser = mstringTargetParser;

        
        private final PRSException.Parser mPRSExceptionParser;
        
        public Parser(ObjectMapper mapper)
        {
            super(mapper);
            // The nested PRSException parser is given the same ObjectMapper as this one, so both
            // use whatever configuration that mapper carries.
            mPRSExceptionParser = new PRSException.Parser(mapper);
        }
        
        /**
         * Streaming path. The parser's current token must be the START_OBJECT of this entitlement,
         * which checkEqual enforces before anything is read. The loop then advances one token at a
         * time while isInsideObject accepts the token, and each field's value parser consumes its
         * value, so the next nextToken lands on the following key.
         */
        private SelectedEntitlement parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();
            
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            
            for(JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken())
            {
                // Tokens other than field names are passed over; only a FIELD_NAME starts the
                // handling of a key.
                if(token != JsonToken.FIELD_NAME)
                {
                    continue;
                }
                
                final String fieldName = parser.getCurrentName();
                // Moves onto the value token, whose type is checked before any value parser runs,
                // so a JSON null never reaches the parsers and just leaves the builder field null.
                final JsonToken fieldToken = parser.nextToken();
                try
                {
                    // A key that appears twice is assigned twice, so the last occurrence wins.
                    switch (fieldName)
                    {
                        case "isRentalClockStarted":
                        {
                            // Example: {"isRentalClockStarted": null} stores null, which becomes
                            // Optional.absent(), while {"isRentalClockStarted": true} stores
                            // Boolean.TRUE and gives Optional.of(true).
                            builder.isRentalClockStarted = fieldToken == JsonToken.VALUE_NULL ? null : mbooleanTargetParser.parse(parser);
                            break;
                        }
                        case "consumptionExpiration":
                        {
                            builder.consumptionExpiration = fieldToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                            break;
                        }
                        case "rightsException":
                        {
                            builder.rightsException = fieldToken == JsonToken.VALUE_NULL ? null : mPRSExceptionParser.parse(parser);
                            break;
                        }
                        case "grantedByCustomerId":
                        {
                            builder.grantedByCustomerId = fieldToken == JsonToken.VALUE_NULL ? null : mencryptedCustomerIdParser.parse(parser);
                            break;
                        }
                        case "rentalTermHoursToPlayback":
                        {
                            builder.rentalTermHoursToPlayback = fieldToken == JsonToken.VALUE_NULL ? null : mintegerTargetParser.parse(parser);
                            break;
                        }
                        case "entitlementType":
                        {
                            builder.entitlementType = fieldToken == JsonToken.VALUE_NULL ? null : mentitlementTypeParser.parse(parser);
                            break;
                        }
                        case "customerIdentityContext":
                        {
                            builder.customerIdentityContext = fieldToken == JsonToken.VALUE_NULL ? null : midentityContextParser.parse(parser);
                            break;
                        }
                        default:
                        {
                            // Unknown keys are skipped. skipChildren consumes a whole nested
                            // object or array so its inner field names are not mistaken for this
                            // object's keys, and it does nothing for a scalar value.
                            parser.skipChildren();
                        }
                    }
                }
                catch(JsonContractException e)
                {
                    // A JsonContractException for one field is reported and swallowed so the
                    // remaining keys still parse. That field keeps its earlier builder value,
                    // which is null unless a duplicate key set it before. IOException is not
                    // caught and ends the parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing SelectedEntitlement so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            
            // Built even if some fields failed or were missing; callers learn of failures only
            // through the reported exceptions and the absent fields.
            return new SelectedEntitlement(builder);
        }
        
        @Override
        public SelectedEntitlement parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            // The trace is opened before parsing and closed in finally, so it ends even when
            // parseInternal throws. Its label separates the streaming path from the tree path's
            // SelectedEntitlement:ParseTree.
            final Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("SelectedEntitlement:Parse");
            try
            {
                return parseInternal(parser);
            }
            finally
            {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }
        
        /**
         * Tree path over an already-read JsonNode. throwIfNotObject rejects anything but a JSON
         * object before a Builder exists, and the fields are then visited in the node's own key
         * order.
         */
        private SelectedEntitlement parseInternal(final JsonNode node) throws IOException, JsonContractException
        {
            JsonParsingUtils.throwIfNotObject(node, "SelectedEntitlement");
            final Builder builder = new Builder();
            
            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext())
            {
                final String fieldName = fieldNames.next();
                // A JSON null comes back as a null node, which isNull() catches below, so the
                // value parsers never see it.
                final JsonNode fieldNode = node.get(fieldName);
                try
                {
                    // No default branch: unknown keys are already fully held in the tree, so
                    // nothing needs skipping and they are simply ignored.
                    switch (fieldName)
                    {
                        case "isRentalClockStarted":
                        {
                            builder.isRentalClockStarted = fieldNode.isNull() ? null : mbooleanTargetParser.parse(fieldNode);
                            break;
                        }
                        case "consumptionExpiration":
                        {
                            builder.consumptionExpiration = fieldNode.isNull() ? null : mstringTargetParser.parse(fieldNode);
                            break;
                        }
                        case "rightsException":
                        {
                            builder.rightsException = fieldNode.isNull() ? null : mPRSExceptionParser.parse(fieldNode);
                            break;
                        }
                        case "grantedByCustomerId":
                        {
                            builder.grantedByCustomerId = fieldNode.isNull() ? null : mencryptedCustomerIdParser.parse(fieldNode);
                            break;
                        }
                        case "rentalTermHoursToPlayback":
                        {
                            builder.rentalTermHoursToPlayback = fieldNode.isNull() ? null : mintegerTargetParser.parse(fieldNode);
                            break;
                        }
                        case "entitlementType":
                        {
                            builder.entitlementType = fieldNode.isNull() ? null : mentitlementTypeParser.parse(fieldNode);
                            break;
                        }
                        case "customerIdentityContext":
                        {
                            builder.customerIdentityContext = fieldNode.isNull() ? null : midentityContextParser.parse(fieldNode);
                            break;
                        }
                    }
                }
                catch(JsonContractException e)
                {
                    // Same recovery as the streaming path. Each key is visited once here, so the
                    // failing field stays null in the builder and iteration moves on to the next
                    // key.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing SelectedEntitlement so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            
            return new SelectedEntitlement(builder);
        }
        
        
        @Override
        public SelectedEntitlement parse(final JsonNode node) throws IOException, JsonContractException
        {
            // Opens a separate SelectedEntitlement:ParseTree trace and closes it in finally,
            // whether or not parseInternal throws.
            final Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("SelectedEntitlement:ParseTree");
            try
            {
                return parseInternal(node);
            }
            finally
            {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }
        
    }
}
