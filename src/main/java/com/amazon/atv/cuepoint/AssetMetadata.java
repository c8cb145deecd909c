/*
 * Holds two optional parts of an asset's metadata, a list of MediaFileMetadata entries and an ad
 * identifier, and reads them from JSON either by streaming a JsonParser or by walking a JsonNode
 * tree. The two parse entry points wrap the matching parseInternal in a ServiceTypesProxy trace
 * that is closed in finally. Each parseInternal fills a Builder, reports any field that fails to
 * parse and moves on, and then builds an object with no required-field check, because neither
 * field is required. Absent, null or failed fields all end up as Optional.absent(). The list is
 * read by a ListParser that wraps MediaFileMetadata.Parser.
 */
package com.amazon.atv.cuepoint;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Denotes supported metadata types for an asset.
 *
 */
public class AssetMetadata {
    // Represents a list of MediaFileMetadata.
    public final Optional<ImmutableList<MediaFileMetadata>> mediaFileMetadataList;
    // A unique identifier for the creative.
    public final Optional<String> adId;

    /**
     * Constructor
     */
    private AssetMetadata(Builder builder) {
        // fromNullable turns a null builder field into Optional.absent(), so the public fields
        // themselves are never null; an empty JSON object {} gives two absent values.
        mediaFileMetadataList = Optional.fromNullable(builder.mediaFileMetadataList);
        adId = Optional.fromNullable(builder.adId);
    }

    /**
     * Compares the Optional wrappers, so an absent list equals only another absent list, and a
     * present empty list is not equal to an absent one.
     */
    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } 
        if (!(other instanceof AssetMetadata)) {
            return false;
        } 
        AssetMetadata o = (AssetMetadata) other;
        return 
            Objects.equal(mediaFileMetadataList, o.mediaFileMetadataList) &&
            Objects.equal(adId, o.adId);
    } 

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, keeping the two consistent.
        return Arrays.hashCode(new Object[]{ mediaFileMetadataList, adId });
    } 

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("mediaFileMetadataList", mediaFileMetadataList);
        helper.add("adId", adId);
        return helper.toString();
    } 

    // Builder
    public static class Builder {
        /**
         * Stays null when the key is missing, is null, or fails to parse.
         */
        public ImmutableList<MediaFileMetadata> mediaFileMetadataList;
        public String adId;
    }

    /**
     * Parser
     */
    public static class Parser extends JacksonJsonParserBase<AssetMetadata> {
        /**
         * Built once per Parser in the constructor and reused for every parse call.
         */
        private final ListParser<MediaFileMetadata>
            mMediaFileMetadataListParser;
        private final SimpleParsers.StringParser mStringParser;
        
        public Parser(ObjectMapper oM) {
            super(oM);
            // The element parser is given the same ObjectMapper that this parser received.
            mMediaFileMetadataListParser = ListParser.newParser(new MediaFileMetadata.Parser(oM));
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        private AssetMetadata parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
        
            // opening curly bracket of the Object
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
        
            JsonToken currentToken;
            // Loops until the loop condition reports the end of this object, and passes over any
            // token that is not a field name.
            while (JsonValidator.isInsideObject(currentToken = parser.nextToken())) {
                if (currentToken != JsonToken.FIELD_NAME) {
                    continue;
                }
                String fieldName = parser.getCurrentName();
        
                // Move to value token. This is now pointing to the value of above name field
                parser.nextToken();
                currentToken = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                    case "mediaFileMetadataList":
                        // A JSON null leaves the list unset instead of handing null to the list
                        // parser; otherwise the list parser reads the whole array value.
                        builder.mediaFileMetadataList = (currentToken == JsonToken.VALUE_NULL) ? null :
                            mMediaFileMetadataListParser.parse(parser);
                        // continue jumps to the next field and past skipChildren, since the value
                        // has already been read.
                        continue;
                    case "adId":
                        builder.adId = (currentToken == JsonToken.VALUE_NULL) ? null :
                            mStringParser.parse(parser);
                        continue;
                    default: // fall out
                    }
                    // Only unknown names get here. skipChildren jumps past an object or array
                    // value so that its inner field names are not matched against this object's
                    // names.
                    parser.skipChildren();
                } catch (JsonContractException e) {
                    // The failure is reported and the field keeps whatever the builder held,
                    // normally null, so one bad field does not drop the rest of the object.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName
                            + " failed to parse when parsing AssetMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // No required-field check follows, so once the object has been read an instance is
            // returned even if both fields are absent.
            return new AssetMetadata(builder);
        }
        
        /**
         * Tree variant: the node must be an object, and unknown names are just ignored because
         * there are no tokens to skip.
         */
        private AssetMetadata parseInternal(JsonNode object) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(object, "AssetMetadata");
        
            final Builder builder = new Builder();
        
            
            for (Iterator<String> it = object.fieldNames(); it.hasNext();) {
                String fieldName = it.next();
                JsonNode value = object.get(fieldName);
                try {
                    switch (fieldName) {
                    case "mediaFileMetadataList":
                        builder.mediaFileMetadataList = value.isNull() ? null :
                            mMediaFileMetadataListParser.parse(value);
                        continue;
                    case "adId":
                        builder.adId = value.isNull() ? null :
                            mStringParser.parse(value);
                        continue;
                    default:
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName
                            + " failed to parse when parsing AssetMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // As in the streaming path, a result is returned even if every field was missing or
            // failed.
            return new AssetMetadata(builder);
        }
        
        /**
         * Tree entry point, traced under the ParseTree name.
         */
        @Override
        public AssetMetadata parse(JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("AssetMetadata:ParseTree");
        
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }
        
        /**
         * Streaming entry point; the parser must already sit on the object's START_OBJECT token.
         */
        @Override
        public AssetMetadata parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("AssetMetadata:Parse");
        
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

    }

}
