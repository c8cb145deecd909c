/*
 * Models a request carrying optional PIN usages and an optional PIN string, extending
 * InternationalCustomerRequest, and reads it from JSON. A caller fills the public fields of
 * Builder, either directly or through Parser, and the private constructor copies them into
 * immutable Optional fields. Parser offers two entry points, one for an already-built JsonNode
 * tree and one for a streaming JsonParser. Each entry point wraps its work in a ServiceTypesProxy
 * trace and hands off to a matching parseInternal. A field that fails to parse is reported and
 * skipped rather than aborting the whole request.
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
 * Set international PIN Request
 */
public class SetIntlPinRequest extends InternationalCustomerRequest
{
    /**
     * Absent both when the key is missing and when it is an explicit JSON null, so callers cannot
     * tell those two cases apart.
     */
    public final Optional<IntlPinUsages> usages;
    
    public final Optional<String> pin;
    
    /**
     * Parent fields are set first through super(builder). A null builder field becomes
     * Optional.absent() rather than a null reference.
     */
    private SetIntlPinRequest(@Nonnull final Builder builder)
    {
        super(builder);
        
        this.usages = Optional.fromNullable(builder.usages);
        this.pin = Optional.fromNullable(builder.pin);
    }
    
    /**
     * Matches on instanceof rather than exact class, and defers inherited fields to super.equals
     * before comparing usages and pin.
     */
    @Override
    public boolean equals(@Nullable final Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        
        if (!(obj instanceof SetIntlPinRequest))
        {
            return false;
        }
        
        final SetIntlPinRequest another = (SetIntlPinRequest) obj;
        
        return super.equals(another) &&
            Objects.equal(this.usages, another.usages) &&
            Objects.equal(this.pin, another.pin);
    }
    
    @Override
    public int hashCode()
    {
        // Folds super.hashCode() in with the two local fields, so two requests that are equal
        // under equals also hash alike.
        return Arrays.hashCode(new Object[] {
            super.hashCode(),
            this.usages,
            this.pin
        });
    }
    
    @Override
    public String toString()
    {
        // Lists only the two fields declared here.
        return MoreObjects.toStringHelper(this)
            .add("usages", this.usages)
            .add("pin", this.pin)
            .toString();
    }
    
    /**
     * Builder class for SetIntlPinRequest
     */
    public static class Builder extends InternationalCustomerRequest.Builder
    {
        /**
         * Left null unless set, which the constructor turns into an absent Optional.
         */
        public IntlPinUsages usages;
        
        public String pin;
    }
    
    /**
     * Parser for SetIntlPinRequest
     */
    public static class Parser extends JacksonJsonParserBase<SetIntlPinRequest> 
    {
        /**
         * Both parsers are created once per Parser and reused on every call.
         */
        private final IntlPinUsages.Parser mIntlPinUsagesParser;
        private final SimpleParsers.StringParser mpinValueParser;
        
        public Parser(@Nonnull final ObjectMapper objectMapper) 
        {
            super(objectMapper);
            
            mIntlPinUsagesParser = new IntlPinUsages.Parser(objectMapper);
            mpinValueParser = SimpleParsers.StringParser.INSTANCE;
        }
        
        @Override
        public SetIntlPinRequest parse(@Nonnull final JsonNode root)
            throws IOException, JsonContractException 
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is closed in the finally block, so it ends even when parsing throws.
            final Object serviceTypesTraceToken = serviceTypesProxy.beginTrace("SetIntlPinRequest:ParseTree");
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
        public SetIntlPinRequest parse(@Nonnull final JsonParser jp)
            throws IOException, JsonParseException, JsonContractException 
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object serviceTypesTraceToken = serviceTypesProxy.beginTrace("SetIntlPinRequest:Parse");
            try 
            {
                return parseInternal(jp);
            } 
            finally
            {
                serviceTypesProxy.endTrace(serviceTypesTraceToken);
            }
        }
        
        private SetIntlPinRequest parseInternal(@Nonnull final JsonNode root)
                throws IOException, JsonContractException 
        {
            // Rejects a root that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(root, "SetIntlPinRequest");
            final Builder builder = new Builder();
            // Keys not named in the switch below fall through and are ignored, with no need to
            // skip anything because the tree is already fully read.
            final Iterator<String> fieldNamesIterator = root.fieldNames();
            while (fieldNamesIterator.hasNext()) 
            {
                final String fieldName = fieldNamesIterator.next();
                final JsonNode fieldValue = root.get(fieldName);
                try 
                {
                    switch (fieldName) {
                        case "usages":
                            // An explicit null is kept as null here instead of being passed to the
                            // nested parser. For example, {"usages":null,"pin":"x"} yields absent
                            // usages and pin "x".
                            builder.usages = fieldValue.isNull() ? null : mIntlPinUsagesParser.parse(fieldValue);
                            break;
                        case "pin":
                            builder.pin = fieldValue.isNull() ? null : mpinValueParser.parse(fieldValue);
                            break;
                    }
                } 
                catch (JsonContractException jce) 
                {
                    // Report the failed field and keep parsing the remaining ones.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, 
                            fieldName + " failed to parse when parsing SetIntlPinRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new SetIntlPinRequest(builder); 
        }
        
        private SetIntlPinRequest parseInternal(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException 
        {
            final Builder builder = new Builder();
            // The streaming parser must already sit on START_OBJECT when this is called, so the
            // caller has to advance to the object before invoking parse.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Each pass advances one token, and the loop runs while JsonValidator.isInsideObject
            // accepts that token. Tokens that are not field names are passed over.
            while (JsonValidator.isInsideObject(jp.nextToken())) 
            {
                if (jp.getCurrentToken() == JsonToken.FIELD_NAME) 
                {
                    final String fieldName = jp.getCurrentName();
                    // Moves from the field name onto its value, which the value parsers and
                    // skipChildren below expect as the current token.
                    jp.nextToken();
                    final JsonToken token = jp.getCurrentToken();
                    try 
                    {
                        switch (fieldName) {
                            case "usages":
                                // A JSON null is a single token, so nothing more has to be
                                // consumed. A repeated key simply overwrites the earlier builder
                                // value.
                                builder.usages = token == JsonToken.VALUE_NULL ? null : mIntlPinUsagesParser.parse(jp);
                                break;
                            case "pin":
                                builder.pin = token == JsonToken.VALUE_NULL ? null : mpinValueParser.parse(jp);
                                break;
                            default:
                                // Skips a nested object or array under an unknown key, so the next
                                // nextToken lands on the following field name. For a scalar value
                                // this does nothing.
                                jp.skipChildren();
                        }
                    } 
                    catch (JsonContractException jce) 
                    {
                        // Report the failed field and keep parsing the remaining ones.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, 
                                fieldName + " failed to parse when parsing SetIntlPinRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            return new SetIntlPinRequest(builder);
        }
    }
}
