/*
 * Reads the top-level response metadata object, which carries one optional nested assets object.
 * The streaming and tree parse overloads each wrap a parseInternal call in a trace span closed in
 * finally. Each parseInternal fills a Builder, passing the "assets" value to the nested
 * LivePlaybackUrlsV2ResponseMetadataAssets.Parser, then builds the immutable result. A contract
 * error in the assets value is logged and leaves assets absent instead of aborting.
 */
package com.amazon.urlvending;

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

/**
 * Immutable wrapper whose only content is the optional assets metadata.
 */
public class LivePlaybackUrlsV2ResponseMetadata {
    public final Optional<LivePlaybackUrlsV2ResponseMetadataAssets> assets;

    /**
     * Package-private; a null builder.assets (missing key, JSON null or failed parse) becomes
     * Optional.absent().
     */
    LivePlaybackUrlsV2ResponseMetadata(Builder builder) {
        this.assets = Optional.fromNullable(builder.assets);
    }

    public static class Builder {
        public LivePlaybackUrlsV2ResponseMetadataAssets assets;
    }

    /**
     * Owns the nested assets parser, built once from the same ObjectMapper and reused for every
     * call.
     */
    public static class Parser extends JacksonJsonParserBase<LivePlaybackUrlsV2ResponseMetadata> {
        private final LivePlaybackUrlsV2ResponseMetadataAssets.Parser mLivePlaybackUrlsV2ResponseMetadataAssetsParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            this.mLivePlaybackUrlsV2ResponseMetadataAssetsParser = new LivePlaybackUrlsV2ResponseMetadataAssets.Parser(objectMapper);
        }

        /**
         * Expects the parser on START_OBJECT; the trace closes in finally even on failure.
         */
        public LivePlaybackUrlsV2ResponseMetadata parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object beginTrace = serviceTypesProxy.beginTrace("LivePlaybackUrlsV2ResponseMetadata:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(beginTrace);
            }
        }

        /**
         * Tree-based counterpart, traced under its own name.
         */
        public LivePlaybackUrlsV2ResponseMetadata parse(JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object beginTrace = serviceTypesProxy.beginTrace("LivePlaybackUrlsV2ResponseMetadata:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(beginTrace);
            }
        }

        private LivePlaybackUrlsV2ResponseMetadata parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // Throws unless the current token opens an object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                JsonToken nextToken = parser.nextToken();
                // Returns as soon as the object ends, with only the keys seen so far applied.
                if (!JsonValidator.isInsideObject(nextToken)) {
                    return new LivePlaybackUrlsV2ResponseMetadata(builder);
                }
                if (nextToken == JsonToken.FIELD_NAME) {
                    String currentName = parser.getCurrentName();
                    // Advances onto the value, so the nested parser starts at the value's first
                    // token.
                    parser.nextToken();
                    JsonToken currentToken = parser.getCurrentToken();
                    try {
                        int index = -1;
                        // The hash test is only a quick filter; equals confirms the exact key
                        // before index is set to 0.
                        if (currentName.hashCode() == -1408207997 && currentName.equals("assets")) {
                            index = 0;
                        }
                        if (index == 0) {
                            // JSON null bypasses the nested parser and leaves assets null;
                            // otherwise the nested parser consumes the whole object value.
                            builder.assets = currentToken == JsonToken.VALUE_NULL ? null : this.mLivePlaybackUrlsV2ResponseMetadataAssetsParser.parse(parser);
                        } else {
                            // Any other key is skipped with its nested content, keeping the stream
                            // aligned on the next key.
                            parser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                        proxy.exception(e, currentName + " failed to parse when parsing LivePlaybackUrlsV2ResponseMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
        }

        private LivePlaybackUrlsV2ResponseMetadata parseInternal(JsonNode jsonNode) throws IOException, JsonContractException {
            String fieldName;
            // Rejects a non-object node up front.
            JsonParsingUtils.throwIfNotObject(jsonNode, "LivePlaybackUrlsV2ResponseMetadata");
            Builder builder = new Builder();
            Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                fieldName = fieldNames.next();
                JsonNode jsonNode2 = jsonNode.get(fieldName);
                try {
                    int index = -1;
                    if (fieldName.hashCode() == -1408207997 && fieldName.equals("assets")) {
                        index = 0;
                    }
                    // Only the assets key is acted on; all other keys in the tree are ignored.
                    if (index == 0) {
                        builder.assets = jsonNode2.isNull() ? null : this.mLivePlaybackUrlsV2ResponseMetadataAssetsParser.parse(jsonNode2);
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    proxy.exception(e, fieldName + " failed to parse when parsing LivePlaybackUrlsV2ResponseMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new LivePlaybackUrlsV2ResponseMetadata(builder);
        }
    }

    /**
     * Hashes a one-element array so the result stays consistent with equals.
     */
    public int hashCode() {
        return Arrays.hashCode(new Object[]{this.assets});
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof LivePlaybackUrlsV2ResponseMetadata)) {
            return false;
        }
        // Equality rests entirely on the Optional-wrapped assets value.
        if (!Objects.equal(this.assets, ((LivePlaybackUrlsV2ResponseMetadata) obj).assets)) {
            return false;
        }
        return true;
    }

    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("assets", this.assets);
        return helper.toString();
    }
}
