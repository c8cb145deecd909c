/*
 * Holds an ad asset's optional id and cue point, read from JSON by the nested Parser, which fills
 * a mutable Builder and then turns it into this immutable value. Both public parse methods open a
 * trace, call the matching private parseInternal (one walks streaming tokens, the other a parsed
 * tree) and close the trace. Each field is parsed on its own, and a field whose value is rejected
 * is reported and left unset, so the rest of the object is still read.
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

/**
 * Describes Ad asset
 */
public class AdAsset {

    /**
     * Absent when the JSON had no assetId, gave it as null, or its value was rejected by the
     * string parser.
     */
    public final Optional<String> assetId;
    /**
     * Absent in the same three cases as assetId, with the value read by the long parser.
     */
    public final Optional<Long> cuePoint;

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
            
        // instanceof is false for null, so a null argument returns false here without a separate
        // check.
        if (!(obj instanceof AdAsset)) {
           return false;
        } 
            
        final AdAsset other = (AdAsset)obj;
        // Optional equality compares contents, so two assets with the same present id and both cue
        // points absent are equal.
        return Objects.equal(assetId, other.assetId)
            && Objects.equal(cuePoint, other.cuePoint);
    }
    
    @Override
    public int hashCode() {
         // Hashes the same two fields that equals compares, so equal assets always hash alike.
         return Arrays.hashCode(new Object[]{ assetId, cuePoint });
    }
    
    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("assetId", assetId);
        helper.add("cuePoint", cuePoint);
        return helper.toString();
    }
    
    
    /**
     * Internal constructor.
     * Used by JSON parser to create the class.
     * @param builder the builder object.
     */
    private AdAsset(final Builder builder) {
        // A builder field the parser never set is still null, and fromNullable turns it into
        // Optional.absent().
        this.assetId = Optional.fromNullable(builder.assetId);
        this.cuePoint = Optional.fromNullable(builder.cuePoint);
     }

    /**
     * Builder for this object
     */
    public static class Builder {
        /**
         * Boxed Long rather than long so that null can mean the cue point was missing or null.
         */
        public String assetId;
        public Long cuePoint;
    }
        
    /**
     * Parser for {@link AdAsset}
     */
    public static class Parser extends JacksonJsonParserBase<AdAsset> {
       
        private final SimpleParsers.StringParser mStringParser;
        private final SimpleParsers.LongParser mLongParser;

        /**
         * Creates a new {@link AdAsset} parser.
         *
         * @param mapper the object mapper used for parsing
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            this.mLongParser = SimpleParsers.LongParser.INSTANCE;
        }

        private AdAsset parseInternal(final JsonNode rootNode) throws IOException, JsonContractException {
            // A non-object root throws here rather than producing an asset with both fields
            // absent.
            JsonParsingUtils.throwIfNotObject(rootNode, "AdAsset");
            final AdAsset.Builder builder = new AdAsset.Builder();

            final Iterator<String> fieldNameIterator = rootNode.fieldNames();
            while (fieldNameIterator.hasNext()) {
                final String fieldName = fieldNameIterator.next();
                final JsonNode currentNode = rootNode.get(fieldName);
                try {
                    // Field names other than the two cases fall through and are ignored; the tree
                    // already holds their values, so nothing needs skipping.
                    switch(fieldName) {
                        
                        case "assetId":
                            // An explicit JSON null is stored as null and ends up absent, the same
                            // as a missing field.
                            builder.assetId = currentNode.isNull() ? null : mStringParser.parse(currentNode);
                            break;
                        
                        case "cuePoint":
                            builder.cuePoint = currentNode.isNull() ? null : mLongParser.parse(currentNode);
                            break;
                        
                    
                    }
                } catch (final JsonContractException e) { 
                    // The catch sits inside the loop, so one rejected value leaves only that field
                    // unset and the loop moves on to the next name.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing AdAsset so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new AdAsset(builder);
        }
 
        @Override
        public AdAsset parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The token from beginTrace must be handed back to endTrace, and the finally block
            // closes the trace even when parsing throws.
            final Object token = serviceTypesProxy.beginTrace("AdAsset:Parse");
             try {
                return parseInternal(jsonParser);
            } finally {
                serviceTypesProxy.endTrace(token);
            }
        }

        @Override
        public AdAsset parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = serviceTypesProxy.beginTrace("AdAsset:ParseTree");
             try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(token);
            }
        }
        
        private AdAsset parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final AdAsset.Builder builder = new AdAsset.Builder();
            String fieldName;
            // Precondition: the caller must already have moved the parser onto this object's
            // START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            do {
                final JsonToken token  = jp.nextToken();
                // The loop ends once JsonValidator reports the token is no longer inside the
                // object, and the parser stays on that token.
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                // Only a FIELD_NAME token starts a field; any other token at this level is stepped
                // over.
                if ((token != JsonToken.FIELD_NAME)) {
                    continue;
                }
                fieldName = jp.getCurrentName();
                // Moves onto the value token so that the null check and the sub-parsers see the
                // value, not the name.
                jp.nextToken();
                final JsonToken nextToken  = jp.getCurrentToken();
                try {
                    switch(fieldName) {
                        case "assetId":
                            builder.assetId = JsonToken.VALUE_NULL == nextToken ? null : mStringParser.parse(jp);
                            break;
                    
                        case "cuePoint":
                            builder.cuePoint = JsonToken.VALUE_NULL == nextToken ? null : mLongParser.parse(jp);
                            break;
                    
                        default: 
                            // For an unknown field holding an object or array, skipChildren jumps
                            // to its closing token so its inner names are not read as this
                            // object's fields; for a scalar it does nothing.
                            jp.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing AdAsset so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            } while (true);
          
            return new AdAsset(builder);
        }

    }

}
