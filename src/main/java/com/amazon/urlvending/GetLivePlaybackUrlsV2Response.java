/*
 * Holds the four optional parts of a live playback URL response and builds them from JSON, either
 * from a Jackson tree node or from a streaming parser. Both parse paths fill a mutable Builder
 * field by field and then freeze it through the private constructor, so a missing field and an
 * explicit JSON null both end up as Optional.absent(). Each recognised field is handed to a nested
 * parser that is built once per Parser and reused. A JsonContractException on one field is
 * reported to the ServiceTypesProxy singleton, and parsing goes on with the next field. Each
 * public parse call is wrapped in a begin/end trace pair.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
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
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class GetLivePlaybackUrlsV2Response {
    public final Optional<GetLivePlaybackUrlsV2PlaybackUrls> playbackUrls;
    /**
     * Maps each string key to an ordered list of DebStep values, as decoded by mDebInfoMapParser.
     */
    public final Optional<ImmutableMap<String,ImmutableList<DebStep>>> debInfo;
    public final Optional<LivePlaybackUrlsV2ResponseMetadata> responseMetadata;
    public final Optional<VendedAssetMetadata> vendedAssetMetadata;

    /**
     * Each builder value is read once here, so assigning new values to the builder's fields
     * afterwards does not change this instance.
     */
    private GetLivePlaybackUrlsV2Response(final Builder builder) {
        this.playbackUrls = Optional.fromNullable(builder.playbackUrls);
        this.debInfo = Optional.fromNullable(builder.debInfo);
        this.responseMetadata = Optional.fromNullable(builder.responseMetadata);
        this.vendedAssetMetadata = Optional.fromNullable(builder.vendedAssetMetadata);
    }

    /**
     * Compares all four Optionals, so two responses that both lack a part are equal on that part.
     */
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof GetLivePlaybackUrlsV2Response)) {
            return false;
        }

        final GetLivePlaybackUrlsV2Response that =
                (GetLivePlaybackUrlsV2Response) other;

        return (Objects.equal(this.playbackUrls, that.playbackUrls))
                && (Objects.equal(this.debInfo, that.debInfo))
                && (Objects.equal(this.responseMetadata, that.responseMetadata))
                && (Objects.equal(this.vendedAssetMetadata, that.vendedAssetMetadata));
    }

    /**
     * Hashes the same four fields that equals compares, which keeps equal instances at equal hash
     * codes.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(
                new Object[] {
                    this.playbackUrls,
                    this.debInfo,
                    this.responseMetadata,
                    this.vendedAssetMetadata
                });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("playbackUrls", this.playbackUrls);
        stringHelper.add("debInfo", this.debInfo);
        stringHelper.add("responseMetadata", this.responseMetadata);
        stringHelper.add("vendedAssetMetadata", this.vendedAssetMetadata);
        return stringHelper.toString();
    }

    /**
     * Every field starts as null, and the constructor turns a null into an absent Optional, so any
     * field the parser never assigns is simply absent.
     */
    public static class Builder {
        public GetLivePlaybackUrlsV2PlaybackUrls playbackUrls;
        public ImmutableMap<String,ImmutableList<DebStep>> debInfo;
        public LivePlaybackUrlsV2ResponseMetadata responseMetadata;
        public VendedAssetMetadata vendedAssetMetadata;

        public Builder() {
        }
    }

    /**
     * The nested parsers are created once in the constructor from the same ObjectMapper and are
     * reused for every parse call.
     */
    public static class Parser extends JacksonJsonParserBase<GetLivePlaybackUrlsV2Response> {
        private final GetLivePlaybackUrlsV2PlaybackUrls.Parser
                mGetLivePlaybackUrlsV2PlaybackUrlsParser;
        private final MapParser<String,ImmutableList<DebStep>> mDebInfoMapParser;
        private final LivePlaybackUrlsV2ResponseMetadata.Parser
                mLivePlaybackUrlsV2ResponseMetadataParser;
        private final VendedAssetMetadata.Parser mVendedAssetMetadataParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mLivePlaybackUrlsV2ResponseMetadataParser =
                    new LivePlaybackUrlsV2ResponseMetadata.Parser(objectMapper);
            // Combines a string key parser with a list parser over DebStep, so {"k":[step1,step2]}
            // becomes an ImmutableMap with one key mapped to an ImmutableList of two DebSteps.
            this.mDebInfoMapParser =
                    MapParser.newParser(
                            SimpleParsers.StringParser.INSTANCE,
                            ListParser.newParser(
                                    new DebStep.Parser(objectMapper)));
            this.mGetLivePlaybackUrlsV2PlaybackUrlsParser =
                    new GetLivePlaybackUrlsV2PlaybackUrls.Parser(objectMapper);
            this.mVendedAssetMetadataParser = new VendedAssetMetadata.Parser(objectMapper);
        }

        private GetLivePlaybackUrlsV2Response parseInternal(final JsonNode rootNode) throws IOException, JsonContractException {
            // A root that is not a JSON object throws here, before any field is read, and this
            // exception is not caught by the per-field handler below.
            JsonParsingUtils.throwIfNotObject(rootNode, "GetLivePlaybackUrlsV2Response");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = rootNode.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldValueNode = rootNode.get(fieldName);
                try {
                    switch (fieldName) {
                    case "playbackUrls":
                        // A JSON null leaves the field null, which the constructor then makes
                        // absent, without calling the nested parser.
                        builder.playbackUrls = fieldValueNode.isNull()
                                ? null
                                : this.mGetLivePlaybackUrlsV2PlaybackUrlsParser.parse(fieldValueNode);
                        break;
                    case "debInfo":
                        builder.debInfo = fieldValueNode.isNull()
                                ? null
                                : this.mDebInfoMapParser.parse(fieldValueNode);
                        break;
                    case "responseMetadata":
                        builder.responseMetadata = fieldValueNode.isNull()
                                ? null
                                : this.mLivePlaybackUrlsV2ResponseMetadataParser.parse(fieldValueNode);
                        break;
                    case "vendedAssetMetadata":
                        builder.vendedAssetMetadata = fieldValueNode.isNull()
                                ? null
                                : this.mVendedAssetMetadataParser.parse(fieldValueNode);
                        break;
                    // Unknown field names are ignored, so extra properties in the JSON do not fail
                    // the parse.
                    default:
                        break;
                    }
                }
                catch (final JsonContractException ex) {
                    // Only JsonContractException is caught here, and the failing field keeps
                    // whatever the builder already held, null unless it was set earlier. An
                    // IOException still propagates and aborts the whole parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing GetLivePlaybackUrlsV2Response so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // An empty object, or one in which every field failed, still yields a response with
            // all four parts absent.
            return new GetLivePlaybackUrlsV2Response(builder);
        }

        /**
         * The trace label "Parse" marks the streaming path, and "ParseTree" below marks the tree
         * path. The finally block ends the trace even when parsing throws.
         */
        @Override
        public GetLivePlaybackUrlsV2Response parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("GetLivePlaybackUrlsV2Response:Parse");
            try {
                return parseInternal(parser);
            }
            finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        public GetLivePlaybackUrlsV2Response parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("GetLivePlaybackUrlsV2Response:ParseTree");
            try {
                return parseInternal(jsonNode);
            }
            finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * The caller must already have positioned the parser on the object's START_OBJECT token;
         * checkEqual verifies this before the loop advances past it.
         */
        private GetLivePlaybackUrlsV2Response parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                // Any token that is not a field name is passed over, so that only name/value pairs
                // drive the switch.
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Moves onto the field's value so that the null check and the nested parser both
                // start from the value token. If a name appears twice, the later value overwrites
                // the earlier one.
                final JsonToken nextToken = parser.nextToken();
                try {
                    switch (fieldName) {
                    case "playbackUrls":
                        builder.playbackUrls = nextToken == JsonToken.VALUE_NULL
                                ? null
                                : this.mGetLivePlaybackUrlsV2PlaybackUrlsParser
                                    .parse(parser);
                        continue;
                    case "debInfo":
                        builder.debInfo = nextToken == JsonToken.VALUE_NULL
                                ? null
                                : this.mDebInfoMapParser.parse(parser);
                        continue;
                    case "responseMetadata":
                        builder.responseMetadata = nextToken == JsonToken.VALUE_NULL
                                ? null
                                : this.mLivePlaybackUrlsV2ResponseMetadataParser
                                    .parse(parser);
                        continue;
                    case "vendedAssetMetadata":
                        builder.vendedAssetMetadata = nextToken == JsonToken.VALUE_NULL
                                ? null
                                : this.mVendedAssetMetadataParser
                                    .parse(parser);
                        continue;
                    default:
                        // Skips an unknown field's whole object or array value so that its inner
                        // field names are not read as fields of this object; for a scalar value
                        // this does nothing.
                        parser.skipChildren();
                        continue;
                    }
                }
                catch (final JsonContractException ex) {
                    // After a failed nested parse, the loop resumes from wherever that parse left
                    // the parser.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing GetLivePlaybackUrlsV2Response so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new GetLivePlaybackUrlsV2Response(builder);
        }
    }
}
