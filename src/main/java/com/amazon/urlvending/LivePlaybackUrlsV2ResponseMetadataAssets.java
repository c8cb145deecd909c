/*
 * Parses the assets section of the response metadata: a list of selected assets, one string of
 * matching asset properties, and a list of attempted asset properties. The Parser builds list
 * parsers around the element parsers for LivePlaybackUrlsV2SelectedAssetMetadata and
 * LivePlaybackUrlsV2AttemptedAssetPropertiesMetadata and uses a shared string parser for the
 * single string field. Both parse overloads trace the call and delegate to parseInternal, which
 * routes each known key to its sub-parser, stores the result in a Builder and then builds the
 * immutable object. Unknown keys are skipped, and contract errors on a single field are logged and
 * leave that field absent.
 */
package com.amazon.urlvending;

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
 * Immutable result; each of the three fields is absent when its key was missing, null or failed to
 * parse.
 */
public class LivePlaybackUrlsV2ResponseMetadataAssets {
    /**
     * Entries describe attempted asset properties, each parsed by
     * LivePlaybackUrlsV2AttemptedAssetPropertiesMetadata.Parser.
     */
    public final Optional<ImmutableList<LivePlaybackUrlsV2AttemptedAssetPropertiesMetadata>> attemptedAssetProperties;
    public final Optional<String> matchingAssetProperties;
    public final Optional<ImmutableList<LivePlaybackUrlsV2SelectedAssetMetadata>> selectedAssets;

    /**
     * Package-private; each null builder field becomes Optional.absent(), so the three fields are
     * never null.
     */
    LivePlaybackUrlsV2ResponseMetadataAssets(Builder builder) {
        this.selectedAssets = Optional.fromNullable(builder.selectedAssets);
        this.matchingAssetProperties = Optional.fromNullable(builder.matchingAssetProperties);
        this.attemptedAssetProperties = Optional.fromNullable(builder.attemptedAssetProperties);
    }

    /**
     * Mutable holder filled during parsing; the lists it receives come from the list parsers.
     */
    public static class Builder {
        public ImmutableList<LivePlaybackUrlsV2AttemptedAssetPropertiesMetadata> attemptedAssetProperties;
        public String matchingAssetProperties;
        public ImmutableList<LivePlaybackUrlsV2SelectedAssetMetadata> selectedAssets;
    }

    /**
     * Sub-parsers are created once in the constructor and shared by every parse call.
     */
    public static class Parser extends JacksonJsonParserBase<LivePlaybackUrlsV2ResponseMetadataAssets> {
        private final ListParser<LivePlaybackUrlsV2AttemptedAssetPropertiesMetadata> mLivePlaybackUrlsV2AttemptedAssetPropertiesMetadataListParser;
        private final SimpleParsers.StringParser mLivePlaybackUrlsV2DesiredAssetPropertiesParser;
        /**
         * Element parser for the "selectedAssets" key, despite the field name.
         */
        private final ListParser<LivePlaybackUrlsV2SelectedAssetMetadata> mLivePlaybackUrlsV2ResponseMetadataMatchedAssetsListParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            // Each ListParser wraps a per-element parser built from the same ObjectMapper as this
            // one.
            this.mLivePlaybackUrlsV2ResponseMetadataMatchedAssetsListParser = ListParser.newParser(new LivePlaybackUrlsV2SelectedAssetMetadata.Parser(objectMapper));
            this.mLivePlaybackUrlsV2AttemptedAssetPropertiesMetadataListParser = ListParser.newParser(new LivePlaybackUrlsV2AttemptedAssetPropertiesMetadata.Parser(objectMapper));
            this.mLivePlaybackUrlsV2DesiredAssetPropertiesParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * The parser must sit on START_OBJECT; the trace closes in finally on both success and
         * failure.
         */
        public LivePlaybackUrlsV2ResponseMetadataAssets parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object beginTrace = serviceTypesProxy.beginTrace("LivePlaybackUrlsV2ResponseMetadataAssets:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(beginTrace);
            }
        }

        /**
         * Tree-based counterpart with its own trace name.
         */
        public LivePlaybackUrlsV2ResponseMetadataAssets parse(JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object beginTrace = serviceTypesProxy.beginTrace("LivePlaybackUrlsV2ResponseMetadataAssets:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(beginTrace);
            }
        }

        private LivePlaybackUrlsV2ResponseMetadataAssets parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            String fieldName;
            Builder builder = new Builder();
            // Fails before reading any key unless the current token opens an object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                JsonToken nextToken = parser.nextToken();
                // Ends at the object's close and returns whatever fields have been set.
                if (!JsonValidator.isInsideObject(nextToken)) {
                    return new LivePlaybackUrlsV2ResponseMetadataAssets(builder);
                }
                if (nextToken == JsonToken.FIELD_NAME) {
                    fieldName = parser.getCurrentName();
                    // Moves onto the value so each sub-parser begins at the value's first token.
                    parser.nextToken();
                    JsonToken currentToken = parser.getCurrentToken();
                    try {
                        // Sentinel meaning no known key; it changes only when a hash test and the
                        // equals check both match.
                        char c = 65535;
                        int hashCode = fieldName.hashCode();
                        // The three hash constants only narrow the candidates; each branch still
                        // calls equals on the exact name, so an unknown key with a colliding hash
                        // still falls through to skip.
                        if (hashCode != -1661707642) {
                            if (hashCode != -786898313) {
                                if (hashCode == 1344516606) {
                                    if (fieldName.equals("selectedAssets")) {
                                        c = 0;
                                    }
                                }
                            } else if (fieldName.equals("attemptedAssetProperties")) {
                                c = 2;
                            }
                        } else if (fieldName.equals("matchingAssetProperties")) {
                            c = 1;
                        }
                        // Code 0 is selectedAssets, code 1 is matchingAssetProperties and code 2
                        // is attemptedAssetProperties; the order of these branches does not depend
                        // on the numbering.
                        if (c == 0) {
                            // JSON null yields an absent list; an array is handed to the list
                            // parser, which reads each element with the selected-asset parser.
                            builder.selectedAssets = currentToken == JsonToken.VALUE_NULL ? null : this.mLivePlaybackUrlsV2ResponseMetadataMatchedAssetsListParser.parse(parser);
                        } else if (c == 1) {
                            builder.matchingAssetProperties = currentToken == JsonToken.VALUE_NULL ? null : this.mLivePlaybackUrlsV2DesiredAssetPropertiesParser.parse(parser);
                        } else if (c != 2) {
                            // Any key other than the three is skipped together with its nested
                            // content, e.g. "extra":{"a":[1]} is consumed whole, keeping the
                            // stream aligned on the next key.
                            parser.skipChildren();
                        } else {
                            // Reached only for code 2, i.e. attemptedAssetProperties.
                            builder.attemptedAssetProperties = currentToken == JsonToken.VALUE_NULL ? null : this.mLivePlaybackUrlsV2AttemptedAssetPropertiesMetadataListParser.parse(parser);
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                        proxy.exception(e, fieldName + " failed to parse when parsing LivePlaybackUrlsV2ResponseMetadataAssets so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
        }

        private LivePlaybackUrlsV2ResponseMetadataAssets parseInternal(JsonNode jsonNode) throws IOException, JsonContractException {
            String fieldName;
            // Rejects a non-object node before iterating.
            JsonParsingUtils.throwIfNotObject(jsonNode, "LivePlaybackUrlsV2ResponseMetadataAssets");
            Builder builder = new Builder();
            // Walks the keys of the already-built tree, so unknown keys need no skipping.
            Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                fieldName = fieldNames.next();
                JsonNode jsonNode2 = jsonNode.get(fieldName);
                try {
                    // Same key-to-code mapping as the streaming variant: 0 selected, 1 matching, 2
                    // attempted.
                    char c = 65535;
                    int hashCode = fieldName.hashCode();
                    if (hashCode != -1661707642) {
                        if (hashCode != -786898313) {
                            if (hashCode == 1344516606) {
                                if (fieldName.equals("selectedAssets")) {
                                    c = 0;
                                }
                            }
                        } else if (fieldName.equals("attemptedAssetProperties")) {
                            c = 2;
                        }
                    } else if (fieldName.equals("matchingAssetProperties")) {
                        c = 1;
                    }
                    if (c == 0) {
                        builder.selectedAssets = jsonNode2.isNull() ? null : this.mLivePlaybackUrlsV2ResponseMetadataMatchedAssetsListParser.parse(jsonNode2);
                    } else if (c == 1) {
                        builder.matchingAssetProperties = jsonNode2.isNull() ? null : this.mLivePlaybackUrlsV2DesiredAssetPropertiesParser.parse(jsonNode2);
                    } else if (c == 2) {
                        builder.attemptedAssetProperties = jsonNode2.isNull() ? null : this.mLivePlaybackUrlsV2AttemptedAssetPropertiesMetadataListParser.parse(jsonNode2);
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    proxy.exception(e, fieldName + " failed to parse when parsing LivePlaybackUrlsV2ResponseMetadataAssets so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new LivePlaybackUrlsV2ResponseMetadataAssets(builder);
        }
    }

    public int hashCode() {
        // Hashes the Optional wrappers in a fixed order, consistent with equals.
        return Arrays.hashCode(new Object[]{this.selectedAssets, this.matchingAssetProperties, this.attemptedAssetProperties});
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof LivePlaybackUrlsV2ResponseMetadataAssets)) {
            return false;
        }
        LivePlaybackUrlsV2ResponseMetadataAssets livePlaybackUrlsV2ResponseMetadataAssets = (LivePlaybackUrlsV2ResponseMetadataAssets) obj;
        // Each comparison is on the Optional wrappers, so absent equals absent and the lists are
        // compared by content.
        if (!Objects.equal(this.selectedAssets, livePlaybackUrlsV2ResponseMetadataAssets.selectedAssets) || !Objects.equal(this.matchingAssetProperties, livePlaybackUrlsV2ResponseMetadataAssets.matchingAssetProperties) || !Objects.equal(this.attemptedAssetProperties, livePlaybackUrlsV2ResponseMetadataAssets.attemptedAssetProperties)) {
            return false;
        }
        return true;
    }

    /**
     * Prints all three Optional wrappers, so an unset field shows as absent.
     */
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("selectedAssets", this.selectedAssets);
        helper.add("matchingAssetProperties", this.matchingAssetProperties);
        helper.add("attemptedAssetProperties", this.attemptedAssetProperties);
        return helper.toString();
    }
}
