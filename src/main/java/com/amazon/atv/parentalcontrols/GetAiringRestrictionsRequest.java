/*
 * Models a request that carries an optional intent and a list of identifiers on top of the fields
 * it inherits from GeoCustomerWithClientDetailsRequest, and builds it from JSON. The nested Parser
 * reads either a streaming JsonParser or a JsonNode tree into a mutable Builder one field at a
 * time. After the loop it checks geoToken, client and identifiers, and only then calls the private
 * constructor. A field whose value throws JsonContractException is logged and skipped, so the
 * parse does not stop there, and a bad required field is caught only by the checks after the loop.
 * Built instances are immutable, and equality covers inherited state as well as the two local
 * fields.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class GetAiringRestrictionsRequest extends GeoCustomerWithClientDetailsRequest {
    /**
     * Absent when the JSON left intent out or gave it as null, because the constructor wraps the
     * Builder's null with Optional.fromNullable.
     */
    public final Optional<RequestIntent> intent;
    /**
     * Never null after construction; it holds the list the Builder carried, which the parsers fill
     * from a JSON string array.
     */
    public final ImmutableList<String> identifiers;
    
    private GetAiringRestrictionsRequest(final Builder builder){
        // The superclass takes the same Builder first, so the inherited fields, such as geoToken
        // and client, come from the one source the parser filled.
        super(builder);
        this.intent = Optional.fromNullable(builder.intent);
        final ImmutableList<String> mandatoryidentifiers = builder.identifiers;
        // Building directly with a null identifiers list fails here with a NullPointerException
        // that carries this message. The parsers reach this point only after their own required
        // check on identifiers.
        Preconditions.checkNotNull(mandatoryidentifiers, "Unexpected null field: identifiers");
        this.identifiers = mandatoryidentifiers;
    }
    
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // A null argument fails this instanceof test, so equals(null) returns false.
        if (!(obj instanceof GetAiringRestrictionsRequest)) {
            return false;
        }
        final GetAiringRestrictionsRequest other = (GetAiringRestrictionsRequest) obj;
        // super.equals is checked first, so two requests with the same intent and identifiers but
        // different inherited fields are not equal.
        return true &&
                super.equals(obj) &&
                Objects.equal(this.intent, other.intent) &&
                Objects.equal(this.identifiers, other.identifiers);
    }
    
    /**
     * Returns a hash code value for the object.
     */
    @Override
    public int hashCode() {
        // Mixes the superclass hash with both local fields, because equals also asks super.equals;
        // objects that are equal therefore get the same hash.
        return Arrays.hashCode(new Object[] {
                super.hashCode(),
                this.intent,
                this.identifiers
        });
    }
    
    /**
     * Returns a string representation of the object.
     */
    @Override
    public String toString() {
        // Only intent and identifiers are listed; inherited fields do not appear in this output.
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("intent", intent);
        helper.add("identifiers", identifiers);
        return helper.toString();
    }
    
    /**
     * Each parse call starts a fresh Builder, and the field parsers are final, so no result
     * carries over from one call to the next.
     */
    public static class Parser extends JacksonJsonParserBase<GetAiringRestrictionsRequest> {
        /** Parser for intent */
        private final EnumParser<RequestIntent> mrequestIntentParser = new EnumParser<RequestIntent>(RequestIntent.class);
        /** Parser for geoToken */
        private final SimpleParsers.StringParser mgeoTokenParser = SimpleParsers.StringParser.INSTANCE;
        /** Parser for client */
        private final ClientDetails.Parser mClientDetailsParser;
        /** Parser for identifiers */
        private final ListParser<String> mboundedIdentifierListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
        
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            // Only the ClientDetails parser needs the ObjectMapper; the enum, string and list
            // parsers are built without it.
            mClientDetailsParser = new ClientDetails.Parser(objectMapper);
        }
        
        @Override
        public GetAiringRestrictionsRequest parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The handle from beginTrace is closed in finally, so the trace ends whether parsing
            // returns or throws.
            Object task = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetAiringRestrictionsRequest:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(task);
            }
        }
        
        @Override
        public GetAiringRestrictionsRequest parse(final JsonNode node) throws IOException, JsonContractException {
            // Same tracing as the streaming overload under a separate ParseTree label, so tree
            // parses and stream parses can be told apart.
            Object task = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetAiringRestrictionsRequest:ParseTree");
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
        private GetAiringRestrictionsRequest parseInternal(final JsonNode node) throws IOException, JsonContractException{
            // A node that is not an object is rejected before any Builder is made.
            JsonParsingUtils.throwIfNotObject(node, "GetAiringRestrictionsRequest");
            
            Builder builder = new Builder();
            Iterator<String> fieldNameIterator = node.fieldNames();
            
            while (fieldNameIterator.hasNext()) {
                final String fieldName = fieldNameIterator.next();
                JsonNode nodeValue = node.get(fieldName);
                //Guard against throwing exceptions when parsing
                try { 
                    // No default branch: unknown keys match no case and are ignored. The tree
                    // needs nothing consumed, unlike the streaming overload.
                    switch (fieldName) {
                        case "intent":{
                            // An explicit JSON null clears the field, so {"intent":null} gives
                            // Optional.absent(), the same as leaving intent out.
                            if(nodeValue.isNull()){
                                builder.intent = null;
                            }else{
                                builder.intent = mrequestIntentParser.parse(nodeValue);
                            }
                            break;
                        }
                        case "geoToken":{
                            if(nodeValue.isNull()){
                                builder.geoToken = null;
                            }else{
                                builder.geoToken = mgeoTokenParser.parse(nodeValue);
                            }
                            break;
                        }
                        case "client":{
                            if(nodeValue.isNull()){
                                builder.client = null;
                            }else{
                                builder.client = mClientDetailsParser.parse(nodeValue);
                            }
                            break;
                        }
                        case "identifiers":{
                            if(nodeValue.isNull()){
                                builder.identifiers = null;
                            }else{
                                builder.identifiers = mboundedIdentifierListParser.parse(nodeValue);
                            }
                            break;
                        }
                    }
                } catch (JsonContractException e) {
                    // The failing field keeps whatever the Builder already held (null if nothing)
                    // and the loop goes on to the next key. Only JsonContractException is caught,
                    // so an IOException still ends the parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing " + "GetAiringRestrictionsRequest" + " so we may drop this from the response (if field was required)."  + " Will try to continue parsing.");
                }
            }
            // These required checks run only after every key is read, so a missing, null or
            // unparsable geoToken, client or identifiers is judged here, not partway through the
            // loop. Example: {"geoToken":"g","client":{}} has no identifiers, so the third check
            // sees null.
            JsonParsingUtils.checkNotNull(builder.geoToken, this, "geoToken");
            JsonParsingUtils.checkNotNull(builder.client, this, "client");
            JsonParsingUtils.checkNotNull(builder.identifiers, this, "identifiers");
            
            
            return new GetAiringRestrictionsRequest(builder);
        }
        
        /**
         * Helper method to parse entity from a parser.
         * Called from other parse() methods.
         */
        private GetAiringRestrictionsRequest parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            
            JsonToken jsonToken = parser.getCurrentToken();
            // Precondition: the caller must leave the parser on this request's START_OBJECT, not
            // on the token before it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonToken, parser);
            jsonToken = parser.nextToken();
            // Each pass handles one field. The nextToken at the bottom then steps past the end of
            // that field's value to the next FIELD_NAME or to the closing END_OBJECT.
            while (JsonValidator.isInsideObject(jsonToken)) {
                String fieldName;
                switch(jsonToken) {
                    case END_OBJECT:
                        break;
                    case FIELD_NAME:
                        //Get field name and move to the value part of the field
                        fieldName = parser.getCurrentName();
                        // Moves from the FIELD_NAME to the first token of its value, which the
                        // null tests and field parsers below look at.
                        parser.nextToken();
                        jsonToken = parser.getCurrentToken();
                        //Guard against throwing exceptions when parsing
                        try {                   
                            switch (fieldName) {
                                case "intent":{
                                    // VALUE_NULL is a single token, so nothing more has to be
                                    // consumed; the loop's nextToken steps past it.
                                    if(jsonToken == JsonToken.VALUE_NULL){
                                        builder.intent = null;
                                    }else{
                                        builder.intent = mrequestIntentParser.parse(parser);
                                    }
                                    break;
                                }
                                case "geoToken":{
                                    if(jsonToken == JsonToken.VALUE_NULL){
                                        builder.geoToken = null;
                                    }else{
                                        builder.geoToken = mgeoTokenParser.parse(parser);
                                    }
                                    break;
                                }
                                case "client":{
                                    if(jsonToken == JsonToken.VALUE_NULL){
                                        builder.client = null;
                                    }else{
                                        builder.client = mClientDetailsParser.parse(parser);
                                    }
                                    break;
                                }
                                case "identifiers":{
                                    if(jsonToken == JsonToken.VALUE_NULL){
                                        builder.identifiers = null;
                                    }else{
                                        // If a key appears more than once, each occurrence
                                        // overwrites the Builder field, so the last one wins.
                                        builder.identifiers = mboundedIdentifierListParser.parse(parser);
                                    }
                                    break;
                                }
                                default:
                                    // An unknown field must still be consumed. skipChildren moves
                                    // past a nested object or array and does nothing for a scalar;
                                    // without it, the loop would read the nested tokens as this
                                    // object's own fields.
                                    parser.skipChildren();
                                    break;
                            }
                        } catch (JsonContractException e) {
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing " + "GetAiringRestrictionsRequest" + " so we may drop this from the response (if field was required)."  + " Will try to continue parsing.");
                        }
                        break;
                }
                jsonToken = parser.nextToken();
            }
            // The same three required checks as the tree overload, so both kinds of input agree on
            // which field sets are accepted.
            JsonParsingUtils.checkNotNull(builder.geoToken, this, "geoToken");
            JsonParsingUtils.checkNotNull(builder.client, this, "client");
            JsonParsingUtils.checkNotNull(builder.identifiers, this, "identifiers");
            
            
            return new GetAiringRestrictionsRequest(builder);
        }
    }
    
    /**
     * Mutable holder filled by the parsers; geoToken and client are inherited from the superclass
     * Builder. It is handed to the constructor once, after the required checks.
     */
    public static class Builder extends GeoCustomerWithClientDetailsRequest.Builder {
        
        /**
         * Value of the intent field.
         */
        public RequestIntent intent;
        /**
         * Value of the identifiers field.
         */
        public ImmutableList<String> identifiers;
    }
    
}
