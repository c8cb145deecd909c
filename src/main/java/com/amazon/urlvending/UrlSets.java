/*
 * Holds a parsed URL-sets response as nine immutable Optional fields and supplies a Jackson parser
 * that builds it from either a streaming JsonParser or a JsonNode tree. Each of the two public
 * parse methods wraps a private parseInternal in a trace that is begun and ended through the
 * ServiceTypesProxy singleton. parseInternal fills a mutable Builder by JSON field name, and the
 * private constructor then copies the Builder into Optionals. A field whose sub-parser throws
 * JsonContractException is reported to the proxy and left unset, and parsing carries on with the
 * remaining fields. equals, hashCode and toString each cover the same nine fields.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.urlvending.types.UrlSetsMapKey;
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** This class is summary for urlsets response
 */
public class UrlSets {

    /**
     * The sub-parsers are built once in the constructor and reused on every parse call, so no
     * per-call state lives in the fields.
     */
    public static class Parser extends JacksonJsonParserBase<UrlSets> {

        private final Asset.Parser mAssetParser;
        private final ListParser<DebStep> mDebInfoParser;
        private final ListParser<SubtitleUrl> mSubtitleUrlListParser;
        private final ListParser<AudioTrackMetadata> mAudioTrackMetadataListParser;
        /**
         * Keys are read as UrlSetsMapKey constants through EnumParser, and each value is read
         * through UrlSet.Parser.
         */
        private final MapParser<UrlSetsMapKey, UrlSet> mUrlSetsMapParser;
        private final SimpleParsers.StringParser mStringParser;

        /**
         * The same mapper is handed to every nested parser, so all of them share one
         * configuration.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mAssetParser = new Asset.Parser(mapper);
            mDebInfoParser = ListParser.newParser(new DebStep.Parser(mapper));
            mSubtitleUrlListParser = ListParser.newParser(new SubtitleUrl.Parser(mapper));
            mAudioTrackMetadataListParser = ListParser.newParser(new AudioTrackMetadata.Parser(mapper));
            mUrlSetsMapParser = MapParser.newParser(new EnumParser<>(UrlSetsMapKey.class), new UrlSet.Parser(mapper));
            // This shared instance serves the four plain string fields.
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public UrlSets parse(@Nonnull final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesApi = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The returned token identifies this trace and must be passed back to endTrace.
            Object token = serviceTypesApi.beginTrace("UrlSets:Parse");
            try {
                return parseInternal(parser);
            } finally {
                // Because this sits in finally, the trace is closed whether parsing returns
                // normally or throws.
                serviceTypesApi.endTrace(token);
            }
        }

        @Override
        public UrlSets parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesApi = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object token = serviceTypesApi.beginTrace("UrlSets:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                serviceTypesApi.endTrace(token);
            }

        }

        /**
         * Walks the object's field names in tree order and dispatches each one on its exact name.
         * A field that is missing or explicitly null leaves its Builder slot null, which the
         * constructor turns into Optional.absent().
         */
        private UrlSets parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            // A non-object tree is rejected here, before any Builder is created.
            JsonParsingUtils.throwIfNotObject(tree, "UrlSets");
            final Builder builder = new Builder();

            for (Iterator<String> itr = tree.fieldNames(); itr.hasNext(); ) {
                final String currentName = itr.next();
                final JsonNode currentField = tree.get(currentName);
                try {
                    switch (currentName) {
                        case "defaultAudioTrackId":
                            // Checking isNull first means an explicit JSON null yields an absent
                            // value without calling the string parser.
                            builder.defaultAudioTrackId = currentField.isNull() ? null : mStringParser.parse(currentField);
                            break;
                        case "asset":
                            builder.asset = currentField.isNull() ? null : mAssetParser.parse(currentField);
                            break;
                        case "fulfillmentSessionId":
                            builder.fulfillmentSessionId = currentField.isNull() ? null : mStringParser.parse(currentField);
                            break;
                        case "urlSetsMap":
                            builder.urlSetsMap = currentField.isNull() ? null : mUrlSetsMapParser.parse(currentField);
                            break;
                        case "masterSessionId":
                            builder.masterSessionId = currentField.isNull() ? null : mStringParser.parse(currentField);
                            break;
                        case "debInfo":
                            builder.debInfo = currentField.isNull() ? null : mDebInfoParser.parse(currentField);
                            break;
                        case "subtitleUrls":
                            builder.subtitleUrls = currentField.isNull() ? null : mSubtitleUrlListParser.parse(currentField);
                            break;
                        case "audioTrackMetadataList":
                            builder.audioTrackMetadataList = currentField.isNull() ? null
                                    : mAudioTrackMetadataListParser.parse(currentField);
                            break;
                        case "urlSetsMapKeyType":
                            builder.urlSetsMapKeyType = currentField.isNull() ? null : mStringParser.parse(currentField);
                            break;
                    // Unknown names are ignored, and nothing has to be skipped because the tree is
                    // already fully read.
                    default:
                            break;
                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, currentName + " failed to parse when parsing UrlSets so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new UrlSets(builder);
        }

        /**
         * The parser must be positioned on the object's START_OBJECT token. The loop advances one
         * token at a time until isInsideObject reports the object has ended.
         */
        private UrlSets parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken currentToken = parser.nextToken();
                    JsonValidator.isInsideObject(currentToken);
                    currentToken = parser.nextToken()) {
                // Only field names are dispatched, and any other token at this level is stepped
                // over.
                if (currentToken != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String currentName = parser.getCurrentName();
                // This moves onto the value, so each sub-parser sees the value's first token as
                // current and the null checks below compare against it.
                currentToken = parser.nextToken();
                try {
                    switch (currentName) {
                        case "defaultAudioTrackId":
                            // A VALUE_NULL token is the whole value, so the next loop step moves
                            // straight on to the following field.
                            builder.defaultAudioTrackId = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "asset":
                            builder.asset = currentToken == JsonToken.VALUE_NULL ? null : mAssetParser.parse(parser);
                            break;
                        case "fulfillmentSessionId":
                            builder.fulfillmentSessionId = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "urlSetsMap":
                            builder.urlSetsMap = currentToken == JsonToken.VALUE_NULL ? null : mUrlSetsMapParser.parse(parser);
                            break;
                        case "masterSessionId":
                            builder.masterSessionId = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "debInfo":
                            builder.debInfo = currentToken == JsonToken.VALUE_NULL ? null : mDebInfoParser.parse(parser);
                            break;
                        case "subtitleUrls":
                            builder.subtitleUrls = currentToken == JsonToken.VALUE_NULL ? null : mSubtitleUrlListParser.parse(parser);
                            break;
                        case "audioTrackMetadataList":
                            builder.audioTrackMetadataList = currentToken == JsonToken.VALUE_NULL ? null
                                    : mAudioTrackMetadataListParser.parse(parser);
                            break;
                        case "urlSetsMapKeyType":
                            builder.urlSetsMapKeyType = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                    default:
                            // For an unknown field holding an object or array, this consumes it up
                            // to its closing token, so the next nextToken lands on the following
                            // field name; for a scalar it does nothing.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException ex) {
                    // The failing field is logged and left unset, and the loop continues from
                    // wherever the parser now stands.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, currentName + " failed to parse when parsing UrlSets so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new UrlSets(builder);
        }
    }

    /**
     * Mutable scratch state filled by parseInternal and read once by the private constructor. A
     * null slot means the field was missing, null or failed to parse.
     */
    public static class Builder
    {
        public String defaultAudioTrackId;
        public Asset asset;
        public String fulfillmentSessionId;
        public ImmutableMap<UrlSetsMapKey, UrlSet> urlSetsMap;
        public String masterSessionId;
        public ImmutableList<DebStep> debInfo;
        public ImmutableList<SubtitleUrl> subtitleUrls;
        public ImmutableList<AudioTrackMetadata> audioTrackMetadataList;
        public String urlSetsMapKeyType;
    }

    /**
     * The constructor always assigns an Optional here, absent when the Builder slot was null.
     */
    @Nullable
    public final Optional<String> defaultAudioTrackId;

    @Nullable
    public final Optional<Asset> asset;

    @Nullable
    public final Optional<String> fulfillmentSessionId;

    @Nullable
    public final Optional<ImmutableMap<UrlSetsMapKey, UrlSet>> urlSetsMap;

    @Nullable
    public final Optional<String> masterSessionId;

    @Nullable
    public final Optional<ImmutableList<DebStep>> debInfo;

    @Nullable
    public final Optional<ImmutableList<SubtitleUrl>> subtitleUrls;

    @Nullable
    public final Optional<ImmutableList<AudioTrackMetadata>> audioTrackMetadataList;

    @Nullable
    public final Optional<String> urlSetsMapKeyType;

    /**
     * Only the nested Parser calls this, so instances come only from parsing.
     */
    private UrlSets(@Nonnull final Builder builder) {
        defaultAudioTrackId = Optional.fromNullable(builder.defaultAudioTrackId);
        asset = Optional.fromNullable(builder.asset);
        fulfillmentSessionId = Optional.fromNullable(builder.fulfillmentSessionId);
        // The reference is wrapped as is, and the ImmutableMap type keeps its contents from
        // changing afterwards.
        urlSetsMap = Optional.fromNullable(builder.urlSetsMap);
        masterSessionId = Optional.fromNullable(builder.masterSessionId);
        debInfo = Optional.fromNullable(builder.debInfo);
        subtitleUrls = Optional.fromNullable(builder.subtitleUrls);
        audioTrackMetadataList = Optional.fromNullable(builder.audioTrackMetadataList);
        urlSetsMapKeyType = Optional.fromNullable(builder.urlSetsMapKeyType);
    }

    /**
     * A field missing from the JSON and one given as null both become absent, so two such
     * responses compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof UrlSets)) {
            return false;
        }
        final UrlSets other = (UrlSets)obj;
        return Objects.equal(this.defaultAudioTrackId, other.defaultAudioTrackId)
                    && Objects.equal(this.asset, other.asset)
                    && Objects.equal(this.fulfillmentSessionId, other.fulfillmentSessionId)
                    && Objects.equal(this.urlSetsMap, other.urlSetsMap)
                    && Objects.equal(this.masterSessionId, other.masterSessionId)
                    && Objects.equal(this.debInfo, other.debInfo)
                    && Objects.equal(this.subtitleUrls, other.subtitleUrls)
                    && Objects.equal(this.audioTrackMetadataList, other.audioTrackMetadataList)
                    && Objects.equal(this.urlSetsMapKeyType, other.urlSetsMapKeyType);
    }

    @Override
    public int hashCode() {
        // Hashes the same nine fields that equals compares, so equal objects get equal hashes.
        return Arrays.hashCode(new Object[] {
                    this.defaultAudioTrackId,
                    this.asset,
                    this.fulfillmentSessionId,
                    this.urlSetsMap,
                    this.masterSessionId,
                    this.debInfo,
                    this.subtitleUrls,
                    this.audioTrackMetadataList,
                    this.urlSetsMapKeyType
                });
    }

    @Override
    public String toString() {
        // Absent fields appear in their Optional form instead of being left out.
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("defaultAudioTrackId", this.defaultAudioTrackId);
        toStringHelper.add("asset", this.asset);
        toStringHelper.add("fulfillmentSessionId", this.fulfillmentSessionId);
        toStringHelper.add("urlSetsMap", this.urlSetsMap);
        toStringHelper.add("masterSessionId", this.masterSessionId);
        toStringHelper.add("debInfo", this.debInfo);
        toStringHelper.add("subtitleUrls", this.subtitleUrls);
        toStringHelper.add("audioTrackMetadataList", this.audioTrackMetadataList);
        toStringHelper.add("urlSetsMapKeyType", this.urlSetsMapKeyType);
        return toStringHelper.toString();
    }
}
