/*
 * Turns one JSON object, read either from a streaming JsonParser or from an already-built JsonNode
 * tree, into an immutable pair of optional strings. Each public parse overload opens a trace span,
 * delegates to the matching parseInternal, and closes the span in a finally block. Each
 * parseInternal fills a mutable Builder field by field and then hands it to the package-private
 * constructor, which wraps each field in Optional. A field whose value fails to parse is logged
 * and left unset rather than failing the whole object.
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
 * Immutable value read from one attempted-asset entry; equality and hashing cover both fields.
 */
public class LivePlaybackUrlsV2AttemptedAssetPropertiesMetadata {
    /**
     * Absent both when the key is missing and when its JSON value is null, so callers cannot tell
     * those two cases apart.
     */
    public final Optional<String> assetProperties;
    public final Optional<String> rejectionReason;

    /**
     * Package-private, so code outside this package obtains instances only through Parser; a null
     * builder field becomes Optional.absent().
     */
    LivePlaybackUrlsV2AttemptedAssetPropertiesMetadata(Builder builder) {
        this.assetProperties = Optional.fromNullable(builder.assetProperties);
        this.rejectionReason = Optional.fromNullable(builder.rejectionReason);
    }

    /**
     * Scratch holder that parseInternal mutates while reading; any field not assigned stays null.
     */
    public static class Builder {
        public String assetProperties;
        public String rejectionReason;
    }

    /**
     * Holds no per-call state beyond its sub-parsers, so one instance can be reused across parse
     * calls.
     */
    public static class Parser extends JacksonJsonParserBase<LivePlaybackUrlsV2AttemptedAssetPropertiesMetadata> {
        private final SimpleParsers.StringParser mLivePlaybackUrlsV2DesiredAssetPropertiesParser;
        private final SimpleParsers.StringParser mLivePlaybackUrlsV2AssetRejectionReasonParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            this.mLivePlaybackUrlsV2DesiredAssetPropertiesParser = SimpleParsers.StringParser.INSTANCE;
            // Both string fields share the single StringParser instance.
            this.mLivePlaybackUrlsV2AssetRejectionReasonParser = this.mLivePlaybackUrlsV2DesiredAssetPropertiesParser;
        }

        /**
         * The parser must already be positioned on the object's START_OBJECT token; the trace is
         * ended in finally so it closes even when parsing throws.
         */
        public LivePlaybackUrlsV2AttemptedAssetPropertiesMetadata parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object beginTrace = serviceTypesProxy.beginTrace("LivePlaybackUrlsV2AttemptedAssetPropertiesMetadata:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(beginTrace);
            }
        }

        /**
         * Tree variant of parse, traced under a separate name so streaming and tree parsing show
         * up separately.
         */
        public LivePlaybackUrlsV2AttemptedAssetPropertiesMetadata parse(JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object beginTrace = serviceTypesProxy.beginTrace("LivePlaybackUrlsV2AttemptedAssetPropertiesMetadata:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(beginTrace);
            }
        }

        private LivePlaybackUrlsV2AttemptedAssetPropertiesMetadata parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            String fieldName;
            Builder builder = new Builder();
            // Fails fast unless the current token opens an object; field reading starts only after
            // this check.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                JsonToken nextToken = parser.nextToken();
                // The loop's only exit: once the next token is no longer inside the object,
                // whatever the builder holds so far is returned.
                if (!JsonValidator.isInsideObject(nextToken)) {
                    return new LivePlaybackUrlsV2AttemptedAssetPropertiesMetadata(builder);
                }
                // Tokens other than FIELD_NAME at this level are passed over without action.
                if (nextToken == JsonToken.FIELD_NAME) {
                    fieldName = parser.getCurrentName();
                    // Moves from the key onto its value, so the sub-parsers below start on the
                    // value token.
                    parser.nextToken();
                    JsonToken currentToken = parser.getCurrentToken();
                    try {
                        // Sentinel meaning no known field; it stays at this value unless both the
                        // hash and the equals check match.
                        char c = 65535;
                        // Comparing the hash first only narrows the candidates; equals still
                        // confirms the exact name, so a different key with a colliding hash falls
                        // through to skip.
                        int hashCode = fieldName.hashCode();
                        if (hashCode != 1485905837) {
                            if (hashCode == 1744267331) {
                                if (fieldName.equals("assetProperties")) {
                                    c = 0;
                                }
                            }
                        } else if (fieldName.equals("rejectionReason")) {
                            c = 1;
                        }
                        if (c == 0) {
                            // A JSON null is stored as null without calling the string parser,
                            // e.g. {"assetProperties":null} yields an absent assetProperties.
                            builder.assetProperties = currentToken == JsonToken.VALUE_NULL ? null : this.mLivePlaybackUrlsV2DesiredAssetPropertiesParser.parse(parser);
                        } else if (c != 1) {
                            // Unknown keys must be skipped in full, including nested arrays or
                            // objects, so the next nextToken lands on the following key; e.g.
                            // "x":[1,2] is consumed whole.
                            parser.skipChildren();
                        } else {
                            // A repeated key overwrites the value read earlier, so the last
                            // occurrence wins.
                            builder.rejectionReason = currentToken == JsonToken.VALUE_NULL ? null : this.mLivePlaybackUrlsV2AssetRejectionReasonParser.parse(parser);
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                        proxy.exception(e, fieldName + " failed to parse when parsing LivePlaybackUrlsV2AttemptedAssetPropertiesMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
        }

        private LivePlaybackUrlsV2AttemptedAssetPropertiesMetadata parseInternal(JsonNode jsonNode) throws IOException, JsonContractException {
            String fieldName;
            // Rejects a non-object node before any field is read.
            JsonParsingUtils.throwIfNotObject(jsonNode, "LivePlaybackUrlsV2AttemptedAssetPropertiesMetadata");
            Builder builder = new Builder();
            // Iterates the node's keys; unknown keys need no skipping here because the whole tree
            // is already in memory.
            Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                fieldName = fieldNames.next();
                JsonNode jsonNode2 = jsonNode.get(fieldName);
                try {
                    char c = 65535;
                    int hashCode = fieldName.hashCode();
                    if (hashCode != 1485905837) {
                        if (hashCode == 1744267331) {
                            if (fieldName.equals("assetProperties")) {
                                c = 0;
                            }
                        }
                    } else if (fieldName.equals("rejectionReason")) {
                        c = 1;
                    }
                    if (c == 0) {
                        builder.assetProperties = jsonNode2.isNull() ? null : this.mLivePlaybackUrlsV2DesiredAssetPropertiesParser.parse(jsonNode2);
                    } else if (c == 1) {
                        builder.rejectionReason = jsonNode2.isNull() ? null : this.mLivePlaybackUrlsV2AssetRejectionReasonParser.parse(jsonNode2);
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    proxy.exception(e, fieldName + " failed to parse when parsing LivePlaybackUrlsV2AttemptedAssetPropertiesMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new LivePlaybackUrlsV2AttemptedAssetPropertiesMetadata(builder);
        }
    }

    /**
     * Hashes the Optional wrappers in field order, consistent with equals below.
     */
    public int hashCode() {
        return Arrays.hashCode(new Object[]{this.assetProperties, this.rejectionReason});
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof LivePlaybackUrlsV2AttemptedAssetPropertiesMetadata)) {
            return false;
        }
        LivePlaybackUrlsV2AttemptedAssetPropertiesMetadata livePlaybackUrlsV2AttemptedAssetPropertiesMetadata = (LivePlaybackUrlsV2AttemptedAssetPropertiesMetadata) obj;
        // Compares the Optional wrappers, so two absent fields count as equal.
        if (!Objects.equal(this.assetProperties, livePlaybackUrlsV2AttemptedAssetPropertiesMetadata.assetProperties) || !Objects.equal(this.rejectionReason, livePlaybackUrlsV2AttemptedAssetPropertiesMetadata.rejectionReason)) {
            return false;
        }
        return true;
    }

    /**
     * Prints the Optional wrappers, so missing values show as absent rather than null.
     */
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("assetProperties", this.assetProperties);
        helper.add("rejectionReason", this.rejectionReason);
        return helper.toString();
    }
}
