/*
 * Parses an asset-properties JSON object that carries no fields, so every parse result is an empty
 * value. The tree path only checks that the root is an object. The streaming path skips past the
 * object's contents so that the enclosing parser can carry on after it. Because no state is kept,
 * every instance equals every other and all share one hash.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;

import java.io.IOException;

/**
 * Describes the characteristics of the asset
 */
public class AssetProperties {

    /**
     * The no-argument constructor gives the same empty value that the parser builds.
     */
    public AssetProperties() {
    }
    
    @Override public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
            
        if (!(obj instanceof AssetProperties)) {
           return false;
        } 
            
        // With no fields to compare, any AssetProperties equals any other.
        return true;
   }
    @Override
    public int hashCode() {
         // A hash that is the same for every instance keeps hashCode consistent with the equals
         // method above, where all instances are equal.
         return AssetProperties.class.hashCode();
    }
    
    @Override
    public String toString() {
        // No fields are added, so only the class name and empty braces are printed.
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        return helper.toString();
    }
    
    
    /**
     * Internal constructor.
     * Used by JSON parser to create the class.
     * @param builder the builder object.
     */
    public AssetProperties(final Builder builder) {

     }

    /**
     * Builder for this object
     */
    public static class Builder {
    }
        
    /**
     * Parser for {@link AssetProperties}
     */
    public static class Parser extends JacksonJsonParserBase<AssetProperties> {
       
        /**
         * Creates a new {@link AssetProperties} parser.
         *
         * @param mapper the object mapper used for parsing
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper);            
         }

        private AssetProperties parseInternal(final JsonNode rootNode) throws IOException, JsonContractException {
            // Still rejects a non-object root even though its contents are ignored.
            JsonParsingUtils.throwIfNotObject(rootNode, "AssetProperties");
            final AssetProperties.Builder builder = new AssetProperties.Builder();
            return new AssetProperties(builder);
        }
 
        @Override
        public AssetProperties parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = serviceTypesProxy.beginTrace("AssetProperties:Parse");
             try {
                return parseInternal(jsonParser);
            } finally {
                serviceTypesProxy.endTrace(token);
            }
        }
        
        /**
         * Checks nothing; skips the object's contents so the parser rests on its closing token.
         */
        private AssetProperties parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            // When the parser is on a START_OBJECT token, this moves it to the matching
            // END_OBJECT; on a scalar token it does nothing.
            jp.skipChildren();
            final AssetProperties.Builder builder = new AssetProperties.Builder();
          
            return new AssetProperties(builder);
        }

        @Override
        public AssetProperties parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = serviceTypesProxy.beginTrace("AssetProperties:ParseTree");
             try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(token);
            }
        }

    }

}
