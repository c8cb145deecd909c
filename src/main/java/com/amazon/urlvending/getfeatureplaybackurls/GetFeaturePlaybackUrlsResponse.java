/*
 * Turns a JSON object into an immutable response value with three optional parts: per-key lists of
 * debug steps, metadata about the vended asset, and the playback URLs. The nested Parser accepts
 * either a streaming JsonParser or a JsonNode tree. Each path fills a mutable Builder and passes
 * it to the constructor, which wraps every field in a Guava Optional. A field whose parser reports
 * a contract violation is logged through the proxy and left absent, and parsing continues with the
 * next field.
 */
package com.amazon.urlvending.getfeatureplaybackurls;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.urlvending.DebStep;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Each of the three fields is a final Optional, so a part that was missing, null or failed to
 * parse reads as absent rather than null.
 */
public class GetFeaturePlaybackUrlsResponse {
    
    
    /**
     * The debug info is an immutable map from a string key to an immutable list of DebStep
     * entries, as assembled by the map parser below.
     */
    public final Optional<ImmutableMap<String, ImmutableList<DebStep>>> debugInfo;
    
    
    public final Optional<VendedAssetMetadata> vendedAssetMetadata;
    
    
    public final Optional<VodPlaybackUrls> playbackUrls;

    /**
     * Copies the builder's references into Optionals once, so later builder changes are not seen.
     * For example, a builder with only playbackUrls set gives absent debugInfo and absent
     * vendedAssetMetadata.
     */
    public GetFeaturePlaybackUrlsResponse(final Builder builder) {
        this.debugInfo = Optional.fromNullable(builder.debugInfo);
        this.vendedAssetMetadata = Optional.fromNullable(builder.vendedAssetMetadata);
        this.playbackUrls = Optional.fromNullable(builder.playbackUrls);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof GetFeaturePlaybackUrlsResponse)) {
            return false;
        }
        GetFeaturePlaybackUrlsResponse otherObj = (GetFeaturePlaybackUrlsResponse)other;
        // Optional equality compares the wrapped values, so two responses that both lack debugInfo
        // are still equal on that field.
        if (!Objects.equal(debugInfo, otherObj.debugInfo)) {
            return false;
        }
        if (!Objects.equal(vendedAssetMetadata, otherObj.vendedAssetMetadata)) {
            return false;
        }
        if (!Objects.equal(playbackUrls, otherObj.playbackUrls)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, which keeps equal responses hashing
        // alike.
        return Arrays.hashCode(new Object[] {debugInfo, vendedAssetMetadata, playbackUrls});
    }

    @Override
    public String toString() {
        // Lists all three fields, with absent ones printed as absent, so a missing part is still
        // visible in the output.
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("debugInfo", debugInfo);
        helper.add("vendedAssetMetadata", vendedAssetMetadata);
        helper.add("playbackUrls", playbackUrls);
        return helper.toString();
    }
    
    /**
     * Builder class for GetFeaturePlaybackUrlsResponse
     */
    public static class Builder {
        
        
        /**
         * The Builder's fields are public and written directly by the parser. A field left null
         * means absent in the built response.
         */
        public ImmutableMap<String, ImmutableList<DebStep>> debugInfo;
        
        
        public VendedAssetMetadata vendedAssetMetadata;
        
        
        public VodPlaybackUrls playbackUrls;
        
        /**
         * Starts with all fields null, so parsing an empty object yields a response whose three
         * parts are all absent.
         */
        public Builder() {
            // Empty Constructor
        }
        
    }
    
    public static class Parser extends JacksonJsonParserBase<GetFeaturePlaybackUrlsResponse> {
        
        /**
         * Parses a JSON object whose values are arrays. Keys go through the shared string parser,
         * and each array element goes through DebStep's parser, forming a map of lists.
         */
        private final MapParser<String, ImmutableList<DebStep>> mDebInfoMapParser;
        private final VendedAssetMetadata.Parser mVendedAssetMetadataParser;
        private final VodPlaybackUrls.Parser mVodPlaybackUrlsParser;

        public Parser(final ObjectMapper mapper) {
            super (mapper);
            // The nested parsers are built once per Parser instance and reused on every call.
            mDebInfoMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, ListParser.newParser(new DebStep.Parser(mapper)));
            mVendedAssetMetadataParser = new VendedAssetMetadata.Parser(mapper);
            mVodPlaybackUrlsParser = new VodPlaybackUrls.Parser(mapper);
        }
        
            /**
     * Parse the JsonParser
     *
     * @param parser
     * @return GetFeaturePlaybackUrlsResponse
     */
        @Override
        public GetFeaturePlaybackUrlsResponse parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy context = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace span always closes in the finally block, whether parsing returns or
            // throws.
            Object span = context.beginTrace("GetFeaturePlaybackUrlsResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
               context.endTrace(span);
            }

        }

        private GetFeaturePlaybackUrlsResponse parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // Precondition: the parser's current token must be the object's opening brace before
            // the loop starts.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                // The loop ends when the validator says the token has left this object, and tokens
                // that are not field names are passed over.
                JsonToken token = parser.nextToken();
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                if (token == JsonToken.FIELD_NAME) {
                    String fieldName = parser.getCurrentName();
                    // Moves onto the value, so the field parser below starts at that value's first
                    // token, or the branch stores null.
                    parser.nextToken();
                    JsonToken fieldValueToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                           
                            case "debugInfo": {
                                // An explicit null gives absent debug info. A repeated debugInfo
                                // key replaces the earlier map instead of merging with it.
                                builder.debugInfo = fieldValueToken == JsonToken.VALUE_NULL ? null : mDebInfoMapParser.parse(parser);
                                break;
                            }
                           
                            case "vendedAssetMetadata": {
                                builder.vendedAssetMetadata = fieldValueToken == JsonToken.VALUE_NULL ? null : mVendedAssetMetadataParser.parse(parser);
                                break;
                            }
                           
                            case "playbackUrls": {
                                builder.playbackUrls = fieldValueToken == JsonToken.VALUE_NULL ? null : mVodPlaybackUrlsParser.parse(parser);
                                break;
                            }
                           default: {
                                // Unknown fields are skipped whole, including any nested object or
                                // array, so the loop resumes at the next field name.
                                parser.skipChildren();
                                break;
                            }
                        }
                    } catch (JsonContractException ex) {
                        // Only contract violations are recovered from. The field keeps its earlier
                        // builder value, normally null, while I/O and syntax errors still
                        // propagate to the caller.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing GetFeaturePlaybackUrlsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            return new GetFeaturePlaybackUrlsResponse(builder);
        }
        
            /**
     * Parse the tree
     *
     * @param node
     * @return GetFeaturePlaybackUrlsResponse
     */
        @Override
        public GetFeaturePlaybackUrlsResponse parse(final JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy context = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object span = context.beginTrace("GetFeaturePlaybackUrlsResponse:ParseTree");
            try {
                return parseInternal(node);
            } finally {
               context.endTrace(span);
            }

        }

        private GetFeaturePlaybackUrlsResponse parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // The tree path requires an object node and fails before building anything if it gets
            // another node type.
            JsonParsingUtils.throwIfNotObject(node, "GetFeaturePlaybackUrlsResponse");
            Builder builder = new Builder();
            Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                // The value is looked up by name in the already-read tree, so this path has no
                // cursor position to manage.
                JsonNode fieldValueNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                       
                        case "debugInfo": {
                            // An explicit null and an omitted key both leave debugInfo absent.
                            builder.debugInfo = fieldValueNode.isNull() ? null : mDebInfoMapParser.parse(fieldValueNode);
                            break;
                        }
                       
                        case "vendedAssetMetadata": {
                            builder.vendedAssetMetadata = fieldValueNode.isNull() ? null : mVendedAssetMetadataParser.parse(fieldValueNode);
                            break;
                        }
                       
                        case "playbackUrls": {
                            builder.playbackUrls = fieldValueNode.isNull() ? null : mVodPlaybackUrlsParser.parse(fieldValueNode);
                            break;
                        }
                       default: {
                            // Unrecognised keys are ignored, and nothing needs skipping because
                            // the tree is already fully read.
                            break;
                        }
                    }
                } catch (JsonContractException ex) {
                    // Has the same recovery as the streaming path: the field is reported and left
                    // unset, and iteration continues.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing GetFeaturePlaybackUrlsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new GetFeaturePlaybackUrlsResponse(builder);
        }
        
    }
}
