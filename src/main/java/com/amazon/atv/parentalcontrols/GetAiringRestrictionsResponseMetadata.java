/*
 * Holds one optional customerPin, parsed by IntlCustomerPinInfo.Parser, and serves as the metadata
 * object that the GetAiringRestrictionsResponse parser builds. The nested Parser follows the same
 * pattern as the other types here: a streaming or tree parse fills a mutable Builder, and the
 * private constructor then wraps the value in Optional. Nothing is required, so an empty object, a
 * null customerPin, or one that throws JsonContractException all give an absent customerPin
 * instead of an error. Unknown keys are ignored in tree form and skipped in streaming form.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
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

public class GetAiringRestrictionsResponseMetadata {
    /**
     * Absent when the key is missing, null, or failed to parse; present only when
     * IntlCustomerPinInfo.Parser returned a value.
     */
    public final Optional<IntlCustomerPinInfo> customerPin;
    
    private GetAiringRestrictionsResponseMetadata(final Builder builder){
        
        // Wraps the Builder value with Optional.fromNullable; nothing is checked, so an empty
        // Builder gives an absent customerPin.
        this.customerPin = Optional.fromNullable(builder.customerPin);
    }
    
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GetAiringRestrictionsResponseMetadata)) {
            return false;
        }
        final GetAiringRestrictionsResponseMetadata other = (GetAiringRestrictionsResponseMetadata) obj;
        // Optional.equals compares contents, so two metadata objects with absent pins are equal.
        return true &&
                Objects.equal(this.customerPin, other.customerPin);
    }
    
    /**
     * Returns a hash code value for the object.
     */
    @Override
    public int hashCode() {
        // Hashes the one field that equals compares, keeping the two consistent.
        return Arrays.hashCode(new Object[] {
                this.customerPin
        });
    }
    
    /**
     * Returns a string representation of the object.
     */
    @Override
    public String toString() {
        // Prints customerPin as Optional.absent() or Optional.of(...).
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("customerPin", customerPin);
        return helper.toString();
    }
    
    public static class Parser extends JacksonJsonParserBase<GetAiringRestrictionsResponseMetadata> {
        /** Parser for customerPin */
        private final IntlCustomerPinInfo.Parser mIntlCustomerPinInfoParser;
        
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            // The PIN parser is built once from the shared ObjectMapper and reused by every parse
            // call.
            mIntlCustomerPinInfoParser = new IntlCustomerPinInfo.Parser(objectMapper);
        }
        
        @Override
        public GetAiringRestrictionsResponseMetadata parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The handle from beginTrace is closed in finally, so the trace ends even when parsing
            // throws.
            Object task = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetAiringRestrictionsResponseMetadata:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(task);
            }
        }
        
        @Override
        public GetAiringRestrictionsResponseMetadata parse(final JsonNode node) throws IOException, JsonContractException {
            // Same tracing under a separate ParseTree label, so tree and stream parses can be told
            // apart.
            Object task = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetAiringRestrictionsResponseMetadata:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(task);
            }
        }
        
        /**
         * Helper method to parse entity from a tree.
         * Called from other parse() methods.
         */
        private GetAiringRestrictionsResponseMetadata parseInternal(final JsonNode node) throws IOException, JsonContractException{
            // A node that is not an object is rejected before a Builder is made.
            JsonParsingUtils.throwIfNotObject(node, "GetAiringRestrictionsResponseMetadata");
            
            Builder builder = new Builder();
            Iterator<String> fieldNameIterator = node.fieldNames();
            
            while (fieldNameIterator.hasNext()) {
                final String fieldName = fieldNameIterator.next();
                JsonNode nodeValue = node.get(fieldName);
                //Guard against throwing exceptions when parsing
                try { 
                    // Only customerPin has a case; any other key falls through and is ignored.
                    switch (fieldName) {
                        case "customerPin":{
                            // An explicit JSON null clears the field, giving Optional.absent()
                            // after construction.
                            if(nodeValue.isNull()){
                                builder.customerPin = null;
                            }else{
                                builder.customerPin = mIntlCustomerPinInfoParser.parse(nodeValue);
                            }
                            break;
                        }
                    }
                } catch (JsonContractException e) {
                    // Logs the failure and keeps going; customerPin stays null, so the metadata is
                    // still built, just without a pin.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing " + "GetAiringRestrictionsResponseMetadata" + " so we may drop this from the response (if field was required)."  + " Will try to continue parsing.");
                }
            }
            
            
            return new GetAiringRestrictionsResponseMetadata(builder);
        }
        
        /**
         * Helper method to parse entity from a parser.
         * Called from other parse() methods.
         */
        private GetAiringRestrictionsResponseMetadata parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            
            JsonToken jsonToken = parser.getCurrentToken();
            // Precondition: the parser must already be on this object's START_OBJECT.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonToken, parser);
            jsonToken = parser.nextToken();
            while (JsonValidator.isInsideObject(jsonToken)) {
                String fieldName;
                switch(jsonToken) {
                    case END_OBJECT:
                        break;
                    case FIELD_NAME:
                        //Get field name and move to the value part of the field
                        fieldName = parser.getCurrentName();
                        // Moves from the FIELD_NAME to the first token of its value, which the
                        // null test and PIN parser look at.
                        parser.nextToken();
                        jsonToken = parser.getCurrentToken();
                        //Guard against throwing exceptions when parsing
                        try {                   
                            switch (fieldName) {
                                case "customerPin":{
                                    if(jsonToken == JsonToken.VALUE_NULL){
                                        builder.customerPin = null;
                                    }else{
                                        // If customerPin appears more than once, the last
                                        // occurrence wins.
                                        builder.customerPin = mIntlCustomerPinInfoParser.parse(parser);
                                    }
                                    break;
                                }
                                default:
                                    // skipChildren consumes an unknown field's nested object or
                                    // array so the loop does not read its tokens as fields of this
                                    // object.
                                    parser.skipChildren();
                                    break;
                            }
                        } catch (JsonContractException e) {
                            // Same recovery as the tree overload: log, keep the prior value, go on
                            // to the next field.
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing " + "GetAiringRestrictionsResponseMetadata" + " so we may drop this from the response (if field was required)."  + " Will try to continue parsing.");
                        }
                        break;
                }
                jsonToken = parser.nextToken();
            }
            
            // No required checks, so any object that raised no IOException gives metadata,
            // possibly with an absent pin.
            return new GetAiringRestrictionsResponseMetadata(builder);
        }
    }
    
    /**
     * Mutable holder that one parse call fills; a null left here becomes Optional.absent() in the
     * built object.
     */
    public static class Builder {
        
        /**
         * Value of the customerPin field.
         */
        public IntlCustomerPinInfo customerPin;
    }
    
}
