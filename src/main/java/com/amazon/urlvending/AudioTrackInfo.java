/*
 * Holds an audio track's optional track group id. The nested Parser reads it from JSON either as a
 * token stream or as a JsonNode tree. Both paths fill a mutable Builder, and the private
 * constructor then copies it into the immutable Optional field. Each public parse method opens a
 * trace, delegates to the matching parseInternal and closes the trace in a finally block. A
 * rejected trackGroupId value is reported and leaves the id absent instead of failing the object.
 */
package com.amazon.urlvending;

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

public class AudioTrackInfo {

    /**
     * Absent when trackGroupId is missing, null, or rejected by the string parser.
     */
    public final Optional<String> trackGroupId;

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
            
        if (!(obj instanceof AudioTrackInfo)) {
           return false;
        } 
            
        final AudioTrackInfo other = (AudioTrackInfo)obj;
        // Value equality on the one Optional field, so two instances both lacking an id are equal.
        return Objects.equal(trackGroupId, other.trackGroupId);
   }
    @Override
    public int hashCode() {
         // Hashes only trackGroupId, the same field that equals compares.
         return Arrays.hashCode(new Object[]{ trackGroupId });
    }
    
    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("trackGroupId", trackGroupId);
        return helper.toString();
    }
    
    
    /**
     * Private, so instances come only from the Parser; a null builder field becomes
     * Optional.absent().
     */
    private AudioTrackInfo(final Builder builder) {
        this.trackGroupId = Optional.fromNullable(builder.trackGroupId);
     }

    /**
     * A null trackGroupId here means the key was never read, was null, or failed to parse.
     */
    public static class Builder {
        public String trackGroupId;
    }
        
    public static class Parser extends JacksonJsonParserBase<AudioTrackInfo> {
       
        /**
         * The shared string parser, fetched once in the constructor and reused for every field
         * read.
         */
        private final SimpleParsers.StringParser mStringParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        private AudioTrackInfo parseInternal(final JsonNode rootNode) throws IOException, JsonContractException {
            // A non-object root throws before any field is read.
            JsonParsingUtils.throwIfNotObject(rootNode, "AudioTrackInfo");
            final AudioTrackInfo.Builder builder = new AudioTrackInfo.Builder();

            final Iterator<String> fieldNameIterator = rootNode.fieldNames();
            while (fieldNameIterator.hasNext()) {
                final String fieldName = fieldNameIterator.next();
                final JsonNode currentNode = rootNode.get(fieldName);
                try {
                    // Names other than trackGroupId fall through and are ignored.
                    switch(fieldName) {
                        
                        case "trackGroupId":
                            // An explicit null gives the same absent result as a missing key.
                            builder.trackGroupId = currentNode.isNull() ? null : mStringParser.parse(currentNode);
                            break;
                        
                    
                    }
                } catch (final JsonContractException e) { 
                    // The catch covers only this field, so the loop goes on with the next name.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing AudioTrackInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new AudioTrackInfo(builder);
        }
 
        @Override
        public AudioTrackInfo parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block ends the trace even when parsing throws.
            final Object token = serviceTypesProxy.beginTrace("AudioTrackInfo:Parse");
             try {
                return parseInternal(jsonParser);
            } finally {
                serviceTypesProxy.endTrace(token);
            }
        }

        @Override
        public AudioTrackInfo parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = serviceTypesProxy.beginTrace("AudioTrackInfo:ParseTree");
             try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(token);
            }
        }
        
        private AudioTrackInfo parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final AudioTrackInfo.Builder builder = new AudioTrackInfo.Builder();
            String fieldName;
            // Precondition: the caller must have moved the stream onto this object's START_OBJECT
            // token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            do {
                final JsonToken token  = jp.nextToken();
                // The loop ends once JsonValidator reports the token is no longer inside the
                // object, and the parser stays on that token.
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                // Only a FIELD_NAME token begins a field; other tokens are stepped over.
                if ((token != JsonToken.FIELD_NAME)) {
                    continue;
                }
                fieldName = jp.getCurrentName();
                // Moves onto the value, so the null check and the string parser see the value
                // token, not the name.
                jp.nextToken();
                final JsonToken nextToken  = jp.getCurrentToken();
                try {
                    switch(fieldName) {
                        case "trackGroupId":
                            // A VALUE_NULL token stores null, so the id ends up absent, the same
                            // as a missing key.
                            builder.trackGroupId = JsonToken.VALUE_NULL == nextToken ? null : mStringParser.parse(jp);
                            break;
                    
                        default: 
                            // Skips the whole value of an unknown field, including any nested
                            // object or array, so the next loop step starts at the following field
                            // name.
                            jp.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing AudioTrackInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            } while (true);
          
            return new AudioTrackInfo(builder);
        }

    }

}
