/*
 * Holds one availability change, with an optional change type, benefit id and change time, and
 * reads it from JSON either by streaming tokens or from an already built JsonNode tree. Both
 * Parser paths fill a mutable Builder field by field and then pass it to the constructor. The
 * constructor wraps each value in a Guava Optional, so a missing key and an explicit JSON null
 * both end up absent. A field whose value fails to parse is handed to ServiceTypesProxy and left
 * unset, and parsing goes on with the next key. The public parse methods run each read inside a
 * trace that is closed in a finally block.
 */
package com.amazon.avtitleactionaggregationservice.model.availabilitychanges;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.avtitleactionaggregationservice.model.AvailabilityChangeType;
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

public class AvailabilityChange
{
    /**
     * Absent when the key was missing, was JSON null, or its value failed to parse; callers cannot
     * tell these three cases apart.
     */
    public final Optional<AvailabilityChangeType> changeType;
    public final Optional<String> benefitId;
    public final Optional<Date> changeTime;

    /**
     * Reads each builder field once, so reassigning builder fields after construction does not
     * change this instance; a fresh Builder gives three absent fields.
     */
    public AvailabilityChange(Builder builder)
    {
        changeType = Optional.fromNullable(builder.changeType);
        benefitId = Optional.fromNullable(builder.benefitId);
        changeTime = Optional.fromNullable(builder.changeTime);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) return true;
        if (!(obj instanceof AvailabilityChange)) return false;

        AvailabilityChange other = (AvailabilityChange) obj;
        // Optional equality compares the wrapped values, so instances built from equal inputs are
        // equal, and an absent field matches only another absent field.
        return Objects.equal(changeType, other.changeType)
            && Objects.equal(benefitId, other.benefitId)
            && Objects.equal(changeTime, other.changeTime);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same three fields that equals compares, so equal instances always get equal
        // hash codes.
        return Arrays.hashCode(new Object[] {changeType, benefitId, changeTime});
    }

    @Override
    public String toString()
    {
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("changeType", changeType);
        toStringHelper.add("benefitId", benefitId);
        toStringHelper.add("changeTime", changeTime);
        return toStringHelper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<AvailabilityChange>
    {
        /**
         * The field parsers are created once per Parser instance and reused for every object it
         * reads.
         */
        private final SimpleParsers.DateParser mDateTimeParser = SimpleParsers.DateParser.INSTANCE;
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
        private final EnumParser<AvailabilityChangeType> mAvailabilityChangeTypeParser = 
            new EnumParser<>(AvailabilityChangeType.class);
            
        public Parser(final ObjectMapper objectMapper)
        {
            super(objectMapper);
        }

        private AvailabilityChange parseInternal(JsonParser parser) throws IOException, JsonContractException
        {
            Builder builder = new Builder();
            JsonToken token;
            // The streaming parser must already sit on the object's opening brace when this is
            // called; the caller positions it there.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(token = parser.nextToken()))
            {
                // Only FIELD_NAME tokens start a key/value pair, because the case bodies or
                // skipChildren consume each value, so any other token is passed over.
                if (token != JsonToken.FIELD_NAME)
                {
                    continue;
                }

                final String fieldName = parser.getCurrentName();
                // Moves onto the value, so the null check and the field parsers read the value
                // token rather than the name.
                parser.nextToken();
                final JsonToken fieldToken = parser.getCurrentToken();

                try
                {
                    switch (fieldName)
                    {
                        case "changeType":
                            // A JSON null is stored as null instead of being handed to the enum
                            // parser, so {"changeType": null} yields an absent changeType; a
                            // repeated key overwrites the earlier value.
                            builder.changeType = fieldToken == JsonToken.VALUE_NULL ? null : mAvailabilityChangeTypeParser.parse(parser);
                            break;
                        case "benefitId":
                            builder.benefitId = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "changeTime":
                            builder.changeTime = fieldToken == JsonToken.VALUE_NULL ? null : mDateTimeParser.parse(parser);
                            break;
                        default:
                            // Unknown keys are skipped together with any nested object or array,
                            // so the loop resumes at this object's next key instead of walking
                            // into the nested tokens.
                            parser.skipChildren();
                            break;
                    }
                }
                catch (JsonContractException e)
                {
                    // A bad value affects only its own field, which keeps its previous value. For
                    // example, benefitId "b1" followed by an unparsable changeTime still gives
                    // benefitId "b1" with changeTime absent.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing AvailabilityChange so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new AvailabilityChange(builder);
        }

        @Override
        public AvailabilityChange parse(JsonParser parser) throws IOException, JsonParseException,
                                                           JsonContractException
        {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is ended in finally, so it closes whether parsing returns or throws.
            Object trace = proxy.beginTrace("AvailabilityChange:Parse");
            try
            {
                return parseInternal(parser);
            }
            finally
            {
                proxy.endTrace(trace);
            }
        } 

        @Override
        public AvailabilityChange parse(JsonNode tree) throws IOException, JsonContractException
        {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("AvailabilityChange:ParseTree");
            try
            {
                return parseInternal(tree);
            }
            finally
            {
                proxy.endTrace(trace);
            }
        }
        
        private AvailabilityChange parseInternal(final JsonNode tree) throws IOException, JsonContractException
        {
            // Rejects a non-object node before any field is read.
            JsonParsingUtils.throwIfNotObject(tree, "AvailabilityChange");
            Builder builder = new Builder();
            // Iterates only the keys actually present, so absent keys leave their builder fields
            // null.
            Iterator<String> iter = tree.fieldNames();
            while (iter.hasNext()) 
            {
                final String fieldName = iter.next();
                final JsonNode valueNode = tree.get(fieldName);
                
                try
                {
                    switch (fieldName)
                    {
                        case "changeType":
                            builder.changeType = valueNode.isNull() ? null : mAvailabilityChangeTypeParser.parse(valueNode);
                            break;
                        case "benefitId":
                            builder.benefitId = valueNode.isNull() ? null : mStringParser.parse(valueNode);
                            break;
                        case "changeTime":
                            builder.changeTime = valueNode.isNull() ? null : mDateTimeParser.parse(valueNode);
                            break;
                        default:
                            // Unknown keys need no skipping here because the tree is already
                            // built, so they are simply ignored.
                            break;
                    }
                } 
                catch (JsonContractException e)
                {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing AvailabilityChange so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new AvailabilityChange(builder);
        }
    }

    /**
     * Mutable holder that the parsers fill; any field left null becomes an absent Optional in
     * AvailabilityChange.
     */
    public static class Builder
    {
        public String benefitId;
        public AvailabilityChangeType changeType;
        public Date changeTime;
    }
}
