/*
 * Models the response to an airing-restrictions call: a list of successful restricted airings, a
 * list of failed ones, and metadata, all three optional, built from JSON. The nested Parser reads
 * a streaming JsonParser or a JsonNode tree into a mutable Builder. List fields go to ListParser
 * wrappers around the element parsers, and the metadata object goes to its own parser. Unlike the
 * request, no field is required, so an empty object gives a response whose three fields are all
 * Optional.absent(). A field whose parse throws JsonContractException is logged and left as it
 * was, so one bad list loses only that list, not the whole response.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class GetAiringRestrictionsResponse {
    /**
     * Absent when the key is missing, given as JSON null, or failed to parse with
     * JsonContractException.
     */
    public final Optional<ImmutableList<SuccessfulRestrictedAiring>> successfulRestrictedAiringList;
    public final Optional<GetAiringRestrictionsResponseMetadata> metadata;
    public final Optional<ImmutableList<FailedRestrictedAiring>> failedRestrictedAiringList;
    
    /**
     * Only wraps the Builder values in Optional and checks nothing, so any mix of present and
     * absent fields is accepted.
     */
    private GetAiringRestrictionsResponse(final Builder builder){
        
        this.successfulRestrictedAiringList = Optional.fromNullable(builder.successfulRestrictedAiringList);
        this.metadata = Optional.fromNullable(builder.metadata);
        this.failedRestrictedAiringList = Optional.fromNullable(builder.failedRestrictedAiringList);
    }
    
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GetAiringRestrictionsResponse)) {
            return false;
        }
        final GetAiringRestrictionsResponse other = (GetAiringRestrictionsResponse) obj;
        // Optional.equals compares contents: two absents are equal, and two present lists are
        // compared element by element through ImmutableList.equals.
        return true &&
                Objects.equal(this.successfulRestrictedAiringList, other.successfulRestrictedAiringList) &&
                Objects.equal(this.metadata, other.metadata) &&
                Objects.equal(this.failedRestrictedAiringList, other.failedRestrictedAiringList);
    }
    
    /**
     * Returns a hash code value for the object.
     */
    @Override
    public int hashCode() {
        // Hashes the three Optionals that equals compares, so hashCode stays consistent with
        // equals.
        return Arrays.hashCode(new Object[] {
                this.successfulRestrictedAiringList,
                this.metadata,
                this.failedRestrictedAiringList
        });
    }
    
    /**
     * Returns a string representation of the object.
     */
    @Override
    public String toString() {
        // All three fields appear; Guava prints each as Optional.absent() or Optional.of(...).
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("successfulRestrictedAiringList", successfulRestrictedAiringList);
        helper.add("metadata", metadata);
        helper.add("failedRestrictedAiringList", failedRestrictedAiringList);
        return helper.toString();
    }
    
    public static class Parser extends JacksonJsonParserBase<GetAiringRestrictionsResponse> {
        /** Parser for metadata */
        private final GetAiringRestrictionsResponseMetadata.Parser mGetAiringRestrictionsResponseMetadataParser;
        /** Parser for successfulRestrictedAiringList */
        private final ListParser<SuccessfulRestrictedAiring> mSuccessfulRestrictedAiringListParser;
        /** Parser for failedRestrictedAiringList */
        private final ListParser<FailedRestrictedAiring> mFailedRestrictedAiringListParser;
        
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            // Element parsers are built once from the shared ObjectMapper and wrapped in
            // ListParser, so every parse call reuses them instead of rebuilding.
            mSuccessfulRestrictedAiringListParser = ListParser.newParser(new SuccessfulRestrictedAiring.Parser(objectMapper));
            mFailedRestrictedAiringListParser = ListParser.newParser(new FailedRestrictedAiring.Parser(objectMapper));
            mGetAiringRestrictionsResponseMetadataParser = new GetAiringRestrictionsResponseMetadata.Parser(objectMapper);
        }
        
        @Override
        public GetAiringRestrictionsResponse parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The handle from beginTrace is closed in finally, so the trace ends even when parsing
            // throws.
            Object task = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetAiringRestrictionsResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(task);
            }
        }
        
        @Override
        public GetAiringRestrictionsResponse parse(final JsonNode node) throws IOException, JsonContractException {
            // Same tracing as the streaming overload under a separate ParseTree label.
            Object task = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetAiringRestrictionsResponse:ParseTree");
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
        private GetAiringRestrictionsResponse parseInternal(final JsonNode node) throws IOException, JsonContractException{
            // A node that is not an object is rejected before any Builder is made.
            JsonParsingUtils.throwIfNotObject(node, "GetAiringRestrictionsResponse");
            
            Builder builder = new Builder();
            Iterator<String> fieldNameIterator = node.fieldNames();
            
            while (fieldNameIterator.hasNext()) {
                final String fieldName = fieldNameIterator.next();
                JsonNode nodeValue = node.get(fieldName);
                //Guard against throwing exceptions when parsing
                try { 
                    // No default case: keys other than the three below are ignored in tree form.
                    switch (fieldName) {
                        case "successfulRestrictedAiringList":{
                            // An explicit JSON null clears the field, which the constructor then
                            // turns into Optional.absent().
                            if(nodeValue.isNull()){
                                builder.successfulRestrictedAiringList = null;
                            }else{
                                builder.successfulRestrictedAiringList = mSuccessfulRestrictedAiringListParser.parse(nodeValue);
                            }
                            break;
                        }
                        case "metadata":{
                            if(nodeValue.isNull()){
                                builder.metadata = null;
                            }else{
                                builder.metadata = mGetAiringRestrictionsResponseMetadataParser.parse(nodeValue);
                            }
                            break;
                        }
                        case "failedRestrictedAiringList":{
                            if(nodeValue.isNull()){
                                builder.failedRestrictedAiringList = null;
                            }else{
                                builder.failedRestrictedAiringList = mFailedRestrictedAiringListParser.parse(nodeValue);
                            }
                            break;
                        }
                    }
                } catch (JsonContractException e) {
                    // Logs the failure and keeps going; the field keeps its earlier Builder value,
                    // normally null, which becomes absent. Example: valid metadata plus a
                    // failedRestrictedAiringList that throws JsonContractException gives present
                    // metadata and two absent lists.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing " + "GetAiringRestrictionsResponse" + " so we may drop this from the response (if field was required)."  + " Will try to continue parsing.");
                }
            }
            
            
            // No required checks come before this return, so any object whose fields raised no
            // IOException gets a response.
            return new GetAiringRestrictionsResponse(builder);
        }
        
        /**
         * Helper method to parse entity from a parser.
         * Called from other parse() methods.
         */
        private GetAiringRestrictionsResponse parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            
            JsonToken jsonToken = parser.getCurrentToken();
            // Precondition: the parser must already be on this response's START_OBJECT.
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
                        // null tests and list parsers look at.
                        parser.nextToken();
                        jsonToken = parser.getCurrentToken();
                        //Guard against throwing exceptions when parsing
                        try {                   
                            switch (fieldName) {
                                case "successfulRestrictedAiringList":{
                                    if(jsonToken == JsonToken.VALUE_NULL){
                                        builder.successfulRestrictedAiringList = null;
                                    }else{
                                        // If a key appears more than once, each occurrence
                                        // overwrites the Builder field, so the last one wins.
                                        builder.successfulRestrictedAiringList = mSuccessfulRestrictedAiringListParser.parse(parser);
                                    }
                                    break;
                                }
                                case "metadata":{
                                    if(jsonToken == JsonToken.VALUE_NULL){
                                        builder.metadata = null;
                                    }else{
                                        builder.metadata = mGetAiringRestrictionsResponseMetadataParser.parse(parser);
                                    }
                                    break;
                                }
                                case "failedRestrictedAiringList":{
                                    if(jsonToken == JsonToken.VALUE_NULL){
                                        builder.failedRestrictedAiringList = null;
                                    }else{
                                        builder.failedRestrictedAiringList = mFailedRestrictedAiringListParser.parse(parser);
                                    }
                                    break;
                                }
                                default:
                                    // Unknown fields are consumed with skipChildren, so their
                                    // nested objects or arrays are not read as fields of this
                                    // response.
                                    parser.skipChildren();
                                    break;
                            }
                        } catch (JsonContractException e) {
                            // Same recovery as the tree overload: log the failure, keep the prior
                            // Builder value, go on to the next field.
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing " + "GetAiringRestrictionsResponse" + " so we may drop this from the response (if field was required)."  + " Will try to continue parsing.");
                        }
                        break;
                }
                jsonToken = parser.nextToken();
            }
            
            // As in the tree overload, nothing is checked before building, so a missing or failed
            // list becomes absent instead of an error.
            return new GetAiringRestrictionsResponse(builder);
        }
    }
    
    /**
     * Mutable holder that one parse call fills and then hands to the private constructor; nulls
     * left here become Optional.absent().
     */
    public static class Builder {
        
        /**
         * Value of the successfulRestrictedAiringList field.
         */
        public ImmutableList<SuccessfulRestrictedAiring> successfulRestrictedAiringList;
        /**
         * Value of the metadata field.
         */
        public GetAiringRestrictionsResponseMetadata metadata;
        /**
         * Value of the failedRestrictedAiringList field.
         */
        public ImmutableList<FailedRestrictedAiring> failedRestrictedAiringList;
    }
    
}
