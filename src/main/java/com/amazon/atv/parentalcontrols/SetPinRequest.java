/*
 * Models a PIN-setting request with optional PinUsages and PIN string on top of CustomerRequest,
 * and parses it from JSON. Parser fills a Builder from either a JsonNode tree or a streaming
 * JsonParser. Besides its own two fields, it also sets identityContext, customerId and
 * marketplaceId, which live on the inherited builder. Per-field contract failures are reported and
 * skipped during the loop. After the loop, marketplaceId is checked as the one field required
 * before the object is built.
 */
package com.amazon.atv.parentalcontrols;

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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Request to set a PIN for a customer.
 */
public class SetPinRequest extends CustomerRequest
{
    /**
     * Optional.absent() covers both a missing key and a JSON null.
     */
    public final Optional<PinUsages> usages;
    
    public final Optional<String> pin;
    
    /**
     * The inherited fields are populated by super(builder) from the same builder that Parser
     * fills. Only usages and pin are wrapped here.
     */
    private SetPinRequest(@Nonnull final Builder builder)
    {
        super(builder);
        
        this.usages = Optional.fromNullable(builder.usages);
        this.pin = Optional.fromNullable(builder.pin);
    }
    
    /**
     * Uses instanceof, so a subclass instance can compare equal. Parent fields are compared via
     * super.equals before the two local Optionals.
     */
    @Override
    public boolean equals(@Nullable final Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        
        if (!(obj instanceof SetPinRequest))
        {
            return false;
        }
        
        final SetPinRequest another = (SetPinRequest) obj;
        
        return super.equals(another) &&
            Objects.equal(this.usages, another.usages) &&
            Objects.equal(this.pin, another.pin);
    }
    
    @Override
    public int hashCode()
    {
        // Combines the parent hash with usages and pin, matching the fields that equals compares.
        return Arrays.hashCode(new Object[] {
            super.hashCode(),
            this.usages,
            this.pin
        });
    }
    
    @Override
    public String toString()
    {
        // Inherited fields are not included in this output.
        return MoreObjects.toStringHelper(this)
            .add("usages", this.usages)
            .add("pin", this.pin)
            .toString();
    }
    
    /**
     * Builder class for SetPinRequest
     */
    public static class Builder extends CustomerRequest.Builder
    {
        /**
         * Public and mutable, so Parser can assign it directly. It is null until set.
         */
        public PinUsages usages;
        
        public String pin;
    }
    
    /**
     * Parser for SetPinRequest
     */
    public static class Parser extends JacksonJsonParserBase<SetPinRequest> 
    {
        /**
         * The four string parsers all reference the same shared StringParser.INSTANCE. The
         * separate fields only give each JSON key its own named parser.
         */
        private final PinUsages.Parser mPinUsagesParser;
        private final SimpleParsers.StringParser mpinValueParser;
        private final SimpleParsers.StringParser midentityContextParser;
        private final SimpleParsers.StringParser mlegacyCustomerIdParser;
        private final SimpleParsers.StringParser mmarketplaceIdParser;
        
        public Parser(@Nonnull final ObjectMapper objectMapper) 
        {
            super(objectMapper);
            
            mPinUsagesParser = new PinUsages.Parser(objectMapper);
            mpinValueParser = SimpleParsers.StringParser.INSTANCE;
            midentityContextParser = SimpleParsers.StringParser.INSTANCE;
            mlegacyCustomerIdParser = SimpleParsers.StringParser.INSTANCE;
            mmarketplaceIdParser = SimpleParsers.StringParser.INSTANCE;
        }
        
        @Override
        public SetPinRequest parse(@Nonnull final JsonNode root)
            throws IOException, JsonContractException 
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // endTrace runs in finally, so a thrown JsonContractException or IOException still
            // closes the trace.
            final Object serviceTypesTraceToken = serviceTypesProxy.beginTrace("SetPinRequest:ParseTree");
            try 
            {
                return parseInternal(root);
            } 
            finally
            {
                serviceTypesProxy.endTrace(serviceTypesTraceToken);
            }
        }
        
        @Override
        public SetPinRequest parse(@Nonnull final JsonParser jp)
            throws IOException, JsonParseException, JsonContractException 
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object serviceTypesTraceToken = serviceTypesProxy.beginTrace("SetPinRequest:Parse");
            try 
            {
                return parseInternal(jp);
            } 
            finally
            {
                serviceTypesProxy.endTrace(serviceTypesTraceToken);
            }
        }
        
        private SetPinRequest parseInternal(@Nonnull final JsonNode root)
                throws IOException, JsonContractException 
        {
            // A non-object root is rejected up front rather than yielding an empty request.
            JsonParsingUtils.throwIfNotObject(root, "SetPinRequest");
            final Builder builder = new Builder();
            final Iterator<String> fieldNamesIterator = root.fieldNames();
            // Only the five listed keys are read. Any other key is ignored, because the tree needs
            // no skipping.
            while (fieldNamesIterator.hasNext()) 
            {
                final String fieldName = fieldNamesIterator.next();
                final JsonNode fieldValue = root.get(fieldName);
                try 
                {
                    switch (fieldName) {
                        case "usages":
                            builder.usages = fieldValue.isNull() ? null : mPinUsagesParser.parse(fieldValue);
                            break;
                        case "pin":
                            builder.pin = fieldValue.isNull() ? null : mpinValueParser.parse(fieldValue);
                            break;
                        case "identityContext":
                            // These three keys fill fields declared on CustomerRequest.Builder,
                            // not on this Builder.
                            builder.identityContext = fieldValue.isNull() ? null : midentityContextParser.parse(fieldValue);
                            break;
                        case "customerId":
                            // The JSON key customerId is read through the parser field named
                            // mlegacyCustomerIdParser into builder.customerId.
                            builder.customerId = fieldValue.isNull() ? null : mlegacyCustomerIdParser.parse(fieldValue);
                            break;
                        case "marketplaceId":
                            builder.marketplaceId = fieldValue.isNull() ? null : mmarketplaceIdParser.parse(fieldValue);
                            break;
                    }
                } 
                catch (JsonContractException jce) 
                {
                    // Report the failed field and keep parsing; required fields are checked afterwards.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, 
                            fieldName + " failed to parse when parsing SetPinRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // This runs after the loop because a missing key, an explicit null, and a value whose
            // parse failed and was only logged all leave marketplaceId null. Checking here catches
            // all three cases before construction. The other fields may stay null.
            JsonParsingUtils.checkNotNull(builder.marketplaceId, this, "marketplaceId");
            return new SetPinRequest(builder); 
        }
        
        private SetPinRequest parseInternal(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException 
        {
            final Builder builder = new Builder();
            // Precondition: the JsonParser must be positioned on the object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Advances one token per pass, continuing while isInsideObject accepts it. Only
            // FIELD_NAME tokens are acted on.
            while (JsonValidator.isInsideObject(jp.nextToken())) 
            {
                if (jp.getCurrentToken() == JsonToken.FIELD_NAME) 
                {
                    final String fieldName = jp.getCurrentName();
                    // Steps onto the field's value so that each value parser, or skipChildren,
                    // starts on the right token.
                    jp.nextToken();
                    final JsonToken token = jp.getCurrentToken();
                    try 
                    {
                        switch (fieldName) {
                            case "usages":
                                // A VALUE_NULL needs no further consumption. If the same key
                                // appears twice, the later value replaces the earlier one in the
                                // builder.
                                builder.usages = token == JsonToken.VALUE_NULL ? null : mPinUsagesParser.parse(jp);
                                break;
                            case "pin":
                                builder.pin = token == JsonToken.VALUE_NULL ? null : mpinValueParser.parse(jp);
                                break;
                            case "identityContext":
                                builder.identityContext = token == JsonToken.VALUE_NULL ? null : midentityContextParser.parse(jp);
                                break;
                            case "customerId":
                                builder.customerId = token == JsonToken.VALUE_NULL ? null : mlegacyCustomerIdParser.parse(jp);
                                break;
                            case "marketplaceId":
                                builder.marketplaceId = token == JsonToken.VALUE_NULL ? null : mmarketplaceIdParser.parse(jp);
                                break;
                            default:
                                // Consumes a whole nested object or array under an unrecognised
                                // key, keeping the stream aligned for the next field name. A
                                // scalar value needs no skipping.
                                jp.skipChildren();
                        }
                    } 
                    catch (JsonContractException jce) 
                    {
                        // Report the failed field and keep parsing; required fields are checked afterwards.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, 
                                fieldName + " failed to parse when parsing SetPinRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // The same required-field check as the tree path, applied after streaming so that
            // failed or absent values are caught.
            JsonParsingUtils.checkNotNull(builder.marketplaceId, this, "marketplaceId");
            return new SetPinRequest(builder);
        }
    }
}
