/*
 * Builds an immutable response holding a list of asset metadata and an ad-system string, from
 * either a streaming JsonParser or a JsonNode tree. Each public parse method traces a private
 * parseInternal. That method walks the object's keys, sends "assetMetadataList" to a ListParser
 * over AssetMetadata.Parser and "adSystem" to the shared string parser, and gathers the results in
 * a fresh Builder. The private constructor then wraps each value in a Guava Optional. Each key is
 * decoded on its own, so a bad or missing value for one key leaves the other untouched.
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
 * Immutable data object.
 */
public class GetRecommendedCuepointAssetsResponse {
    
    /**
     * Absent when the key is missing, null, or fails to parse; an empty JSON array is not null, so
     * it reaches the list parser instead of becoming absent.
     */
    public final Optional<ImmutableList<AssetMetadata>> assetMetadataList;
    /**
     * Absent under the same rules as the list; a present value is whatever text the string parser
     * returned.
     */
    public final Optional<String> adSystem;
    
    /**
     * Private constructor to force construction through {@link GetRecommendedCuepointAssetsResponse.Builder}
     * @param builder Local builder instance to construct the object with.
     */
    private GetRecommendedCuepointAssetsResponse(final Builder builder) {
        // The two fields are wrapped one at a time, so for {"adSystem":"X"} the response has
        // adSystem present as "X" and assetMetadataList absent.
        this.assetMetadataList = Optional.fromNullable(builder.assetMetadataList);
        this.adSystem = Optional.fromNullable(builder.adSystem);
    }
    
    public static class Parser extends JacksonJsonParserBase<GetRecommendedCuepointAssetsResponse> {

        private final ListParser<AssetMetadata> mAssetMetadataListParser;
        private final SimpleParsers.StringParser mStringParser;

        /**
         * Construct a {@link GetRecommendedCuepointAssetsResponse.Parser} instance
         * @param mapper The ObjectMapper to use for parsing.
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper);
            
            // Wraps a per-element AssetMetadata parser so that one JSON array comes back as one
            // ImmutableList; it is built once here and reused on every call.
            mAssetMetadataListParser = ListParser.newParser(new AssetMetadata.Parser(mapper));
            // A shared singleton, so all parsers use the same string parser.
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        private GetRecommendedCuepointAssetsResponse parseInternal(final JsonParser jp)
                   throws IOException, JsonParseException, JsonContractException {

            final Builder builder = new Builder();

            // The caller must position the stream on the object's opening brace before calling
            // parse.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                // Non-key tokens are passed over, so only field names start a case.
                if (jp.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String field = jp.getCurrentName();
                // Steps from the key to its value, so the null check and the sub-parsers start on
                // the value's first token.
                jp.nextToken();
                final JsonToken currentToken = jp.getCurrentToken();
                try {
                    switch (field) {
                        case "assetMetadataList":
                            // A JSON null is stored as null, the same outcome as a missing key; a
                            // repeated key overwrites the earlier value.
                            builder.assetMetadataList = (currentToken != JsonToken.VALUE_NULL)
                                  ? mAssetMetadataListParser.parse(jp)
                                  : null;
                            break;                   
                        
                        case "adSystem":
                            // Checked on its own, so "adSystem":null clears only this field and
                            // leaves an already-parsed list in place.
                            builder.adSystem = (currentToken != JsonToken.VALUE_NULL)
                                  ? mStringParser.parse(jp)
                                  : null;
                            break;                   
                        default:
                            // For an unknown key the value is skipped: skipChildren passes over a
                            // whole object or array and leaves a scalar as it is, so the loop next
                            // reads the following key.
                            jp.skipChildren();
                    }
                } catch (final JsonContractException ex) {
                    // The failure is reported and swallowed. The failing field keeps its earlier
                    // builder value, null unless a duplicate key set it, and the other field is
                    // unaffected.
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                            .exception(ex, field + " failed to parse when parsing "
                                           + GetRecommendedCuepointAssetsResponse.class.getSimpleName()
                                           + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new GetRecommendedCuepointAssetsResponse(builder);
        }

        @Override
        public GetRecommendedCuepointAssetsResponse parse(final JsonParser jp)
                   throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The ":Parse" label marks the streaming entry point, and ":ParseTree" below marks the
            // tree one.
            final Object obj = proxy.beginTrace("GetRecommendedCuepointAssetsResponse:Parse");
            try {
                return parseInternal(jp);
            } finally {
                // In finally, so the trace is closed on both success and exception.
                proxy.endTrace(obj);
            }
        }

        private GetRecommendedCuepointAssetsResponse parseInternal(final JsonNode node) throws IOException, JsonContractException {

            // Rejects a non-object node at once, naming this class, before a Builder is made.
            JsonParsingUtils.throwIfNotObject(node, GetRecommendedCuepointAssetsResponse.class.getSimpleName());

            final Builder builder = new Builder();

            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String field = fieldNames.next();
                // Looks up each value by the key just iterated; a tree has no stream position, so
                // unknown keys need no skipping.
                final JsonNode child = node.get(field);
                try {
                    switch (field) {
                        case "assetMetadataList":
                            builder.assetMetadataList = (!child.isNull())
                                  ? mAssetMetadataListParser.parse(child)
                                  : null;
                            break;
                        case "adSystem":
                            builder.adSystem = (!child.isNull())
                                  ? mStringParser.parse(child)
                                  : null;
                            break;
                        // Empty default: a tree holds unknown keys without consuming them.
                        default:
                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                            .exception(ex, field + " failed to parse when parsing "
                                           + GetRecommendedCuepointAssetsResponse.class.getSimpleName()
                                           + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new GetRecommendedCuepointAssetsResponse(builder);
        }

        @Override
        public GetRecommendedCuepointAssetsResponse parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object obj = proxy.beginTrace("GetRecommendedCuepointAssetsResponse:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(obj);
            }
        }
    }
    
    /**
     * Builder holding the values the object is constructed from.
     */
     public static class Builder {
       
        /**
         * Public and mutable on purpose for the parser; the constructor reads it once into a final
         * field.
         */
        public ImmutableList<AssetMetadata> assetMetadataList;

        public String adSystem;
    }
    
    /**
     * Test equality to another object.
     * 
     * @param obj The object reference to perform equality check with.
     * @return true if the object is equal to the current, false otherwise.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
    
        if (!(obj instanceof GetRecommendedCuepointAssetsResponse)) {
            return false;
        }
    
        final GetRecommendedCuepointAssetsResponse other = (GetRecommendedCuepointAssetsResponse) obj;
    
        // Both fields must match; Objects.equal is null-safe and Optional compares what it holds,
        // so absent equals absent.
        return Objects.equal(this.assetMetadataList, other.assetMetadataList) && 
                Objects.equal(this.adSystem, other.adSystem);
    }
    
    /**
     * Returns a suitable hashcode for this object.
     * 
     * @return The hashcode.
     */
    @Override
    public int hashCode() {
        // Uses exactly the two fields equals compares, so equal responses hash alike.
        return Arrays.hashCode(new Object[] { assetMetadataList, adSystem });
    }
    
    /**
     * Returns a string representation of the {@link GetRecommendedCuepointAssetsResponse}.
     * 
     * @return The {@link GetRecommendedCuepointAssetsResponse} represented as a String.
     */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        // Each Optional is printed as is, for example assetMetadataList=Optional.absent() when the
        // key was missing.
        helper.add("assetMetadataList", assetMetadataList);
        helper.add("adSystem", adSystem);
        return helper.toString();
    }
    
}
