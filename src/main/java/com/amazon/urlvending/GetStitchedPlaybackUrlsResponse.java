/*
 * Turns a JSON object into an immutable value holding nine optional sections of stitched playback
 * data, each parsed by its own nested parser. The Parser accepts either a streaming JsonParser or
 * an already-built JsonNode tree. Both paths fill a mutable Builder one field at a time and then
 * pass it to the private constructor, which wraps every field in an Optional. Both public parse
 * methods run inside a trace scope on the shared ServiceTypesProxy singleton. A field that fails
 * with JsonContractException is reported to that proxy and skipped, so the rest of the response is
 * still returned.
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

/**
 * Immutable once built: every public field is an Optional and is never null, because the
 * constructor wraps each Builder value with fromNullable.
 */
public class GetStitchedPlaybackUrlsResponse {

    public final Optional<TrickplayUrls> trickPlayUrls;

    /**
     * Uses the same element type as subtitleUrls, and both are read by the single shared list
     * parser in Parser.
     */
    public final Optional<ImmutableList<SubtitleUrlLanguageOption>> forcedNarrativeUrls;

    public final Optional<ImmutableMap<String, String>> holdbacks;

    public final Optional<VendedGetAssetsMetadata> vendedAssetMetadata;

    public final Optional<CuepointPlaylist> cuepointPlaylist;

    public final Optional<ImmutableList<SubtitleUrlLanguageOption>> subtitleUrls;

    public final Optional<PlaybackUrls> playbackUrls;

    /**
     * Keyed by string; each value is a list of DebStep parsed element by element.
     */
    public final Optional<ImmutableMap<String, ImmutableList<DebStep>>> debInfo;

    public final Optional<AudioVideoUrls> audioVideoUrls;

    /**
     * Only the Parser calls this constructor. A Builder field that is still null, whether the key
     * was missing or its JSON value was null, becomes Optional.absent(), so callers cannot tell
     * those two cases apart.
     */
    private GetStitchedPlaybackUrlsResponse(final Builder builder) {
        this.trickPlayUrls = Optional.fromNullable(builder.trickPlayUrls);
        this.forcedNarrativeUrls = Optional.fromNullable(builder.forcedNarrativeUrls);
        this.holdbacks = Optional.fromNullable(builder.holdbacks);
        this.vendedAssetMetadata = Optional.fromNullable(builder.vendedAssetMetadata);
        this.cuepointPlaylist = Optional.fromNullable(builder.cuepointPlaylist);
        this.subtitleUrls = Optional.fromNullable(builder.subtitleUrls);
        this.playbackUrls = Optional.fromNullable(builder.playbackUrls);
        this.debInfo = Optional.fromNullable(builder.debInfo);
        this.audioVideoUrls = Optional.fromNullable(builder.audioVideoUrls);
    }

    /**
     * Compares all nine Optionals in turn and stops at the first difference. Two absent fields are
     * equal, but an absent list and a present empty list are not.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof GetStitchedPlaybackUrlsResponse) {
            GetStitchedPlaybackUrlsResponse other = (GetStitchedPlaybackUrlsResponse) obj;
            if (!(Objects.equal(trickPlayUrls, other.trickPlayUrls))) {
                return false;
            }
            if (!(Objects.equal(forcedNarrativeUrls, other.forcedNarrativeUrls))) {
                return false;
            }
            if (!(Objects.equal(holdbacks, other.holdbacks))) {
                return false;
            }
            if (!(Objects.equal(vendedAssetMetadata, other.vendedAssetMetadata))) {
                return false;
            }
            if (!(Objects.equal(cuepointPlaylist, other.cuepointPlaylist))) {
                return false;
            }
            if (!(Objects.equal(subtitleUrls, other.subtitleUrls))) {
                return false;
            }
            if (!(Objects.equal(playbackUrls, other.playbackUrls))) {
                return false;
            }
            if (!(Objects.equal(debInfo, other.debInfo))) {
                return false;
            }
            if (!(Objects.equal(audioVideoUrls, other.audioVideoUrls))) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Hashes the same nine fields that equals compares, in declaration order, so equal instances
     * always produce equal hash codes.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{
                trickPlayUrls,
                forcedNarrativeUrls,
                holdbacks,
                vendedAssetMetadata,
                cuepointPlaylist,
                subtitleUrls,
                playbackUrls,
                debInfo,
                audioVideoUrls
        });
    }

    /**
     * Present fields print in Optional.of(...) form and absent ones as Optional.absent(), so logs
     * show which sections the response carried.
     */
    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("trickPlayUrls", trickPlayUrls);
        helper.add("forcedNarrativeUrls", forcedNarrativeUrls);
        helper.add("holdbacks", holdbacks);
        helper.add("vendedAssetMetadata", vendedAssetMetadata);
        helper.add("cuepointPlaylist", cuepointPlaylist);
        helper.add("subtitleUrls", subtitleUrls);
        helper.add("playbackUrls", playbackUrls);
        helper.add("debInfo", debInfo);
        helper.add("audioVideoUrls", audioVideoUrls);

        return helper.toString();
    }

    /**
     * Mutable scratch object for the Parser. Its fields are assigned directly, nothing is
     * validated, and null means the section was not received.
     */
    public static class Builder {
        public TrickplayUrls trickPlayUrls;

        public ImmutableList<SubtitleUrlLanguageOption> forcedNarrativeUrls;

        public ImmutableMap<String, String> holdbacks;

        public VendedGetAssetsMetadata vendedAssetMetadata;

        public CuepointPlaylist cuepointPlaylist;

        public ImmutableList<SubtitleUrlLanguageOption> subtitleUrls;

        public PlaybackUrls playbackUrls;

        public ImmutableMap<String, ImmutableList<DebStep>> debInfo;

        public AudioVideoUrls audioVideoUrls;

    }

    /**
     * Builds each nested parser once in the constructor and reuses it on every call, for both the
     * streaming and the tree input paths.
     */
    public static class Parser extends JacksonJsonParserBase<GetStitchedPlaybackUrlsResponse> {

        private final TrickplayUrls.Parser mTrickplayUrlsParser;

        /**
         * Shared by the forcedNarrativeUrls and subtitleUrls fields, since both hold lists of
         * SubtitleUrlLanguageOption.
         */
        private final ListParser<SubtitleUrlLanguageOption> mSubtitleUrlsLanguageListParser;

        private final MapParser<String, String> mHoldbacksMapParser;

        private final VendedGetAssetsMetadata.Parser mVendedGetAssetsMetadataParser;

        private final CuepointPlaylist.Parser mCuepointPlaylistParser;

        private final PlaybackUrls.Parser mPlaybackUrlsParser;

        private final MapParser<String, ImmutableList<DebStep>> mDebInfoMapParser;

        private final AudioVideoUrls.Parser mAudioVideoUrlsParser;

        /**
         * Gives every nested parser the same ObjectMapper it receives, so all of them follow one
         * configuration.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mTrickplayUrlsParser = new TrickplayUrls.Parser(objectMapper);
            mSubtitleUrlsLanguageListParser = ListParser.newParser(new SubtitleUrlLanguageOption.Parser(objectMapper));
            // Parses holdbacks as a map with string keys and string values.
            mHoldbacksMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            mVendedGetAssetsMetadataParser = new VendedGetAssetsMetadata.Parser(objectMapper);
            mCuepointPlaylistParser = new CuepointPlaylist.Parser(objectMapper);
            mPlaybackUrlsParser = new PlaybackUrls.Parser(objectMapper);
            // Nests a list parser inside the map parser so that each debInfo value becomes an
            // ImmutableList of DebStep.
            mDebInfoMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, ListParser.newParser(new DebStep.Parser(objectMapper)));
            mAudioVideoUrlsParser = new AudioVideoUrls.Parser(objectMapper);
        }

        @Override
        public GetStitchedPlaybackUrlsResponse parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object parseScope = proxy.beginTrace("GetStitchedPlaybackUrlsResponse:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(parseScope);
            }
        }

        /**
         * Same as the streaming version, but under its own trace name so tree parses can be told
         * apart from stream parses.
         */
        @Override
        public GetStitchedPlaybackUrlsResponse parse(final JsonNode jsonTree) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object parseScope = proxy.beginTrace("GetStitchedPlaybackUrlsResponse:ParseTree");
            try {
                return parseInternal(jsonTree);
            } finally {
                proxy.endTrace(parseScope);
            }
        }

        /**
         * The caller must leave the parser on the object's START_OBJECT token; the check runs
         * before any field is read.
         */
        private GetStitchedPlaybackUrlsResponse parseInternal(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            // Reads token by token for as long as JsonValidator says the token is still inside
            // this object.
            for (JsonToken fieldToken = jsonParser.nextToken(); JsonValidator.isInsideObject(fieldToken); fieldToken = jsonParser.nextToken()) {
                // Tokens other than field names are passed over. Each value is fully consumed
                // below, so the next token is normally another field name.
                if (fieldToken == JsonToken.FIELD_NAME) {
                    final String fieldName = jsonParser.getCurrentName();
                    // Moves onto the value token, because every nested parser starts reading from
                    // the value's first token.
                    jsonParser.nextToken();
                    final JsonToken fieldValueToken = jsonParser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "trickPlayUrls":
                                // For input like {"trickPlayUrls": null}, the nested parser is
                                // never called and the field stays null, so it ends up absent.
                                builder.trickPlayUrls = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mTrickplayUrlsParser.parse(jsonParser);
                                break;

                            case "forcedNarrativeUrls":
                                builder.forcedNarrativeUrls = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mSubtitleUrlsLanguageListParser.parse(jsonParser);
                                break;

                            case "holdbacks":
                                builder.holdbacks = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mHoldbacksMapParser.parse(jsonParser);
                                break;

                            case "vendedAssetMetadata":
                                builder.vendedAssetMetadata = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mVendedGetAssetsMetadataParser.parse(jsonParser);
                                break;

                            case "cuepointPlaylist":
                                builder.cuepointPlaylist = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mCuepointPlaylistParser.parse(jsonParser);
                                break;

                            case "subtitleUrls":
                                builder.subtitleUrls = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mSubtitleUrlsLanguageListParser.parse(jsonParser);
                                break;

                            case "playbackUrls":
                                builder.playbackUrls = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mPlaybackUrlsParser.parse(jsonParser);
                                break;

                            case "debInfo":
                                builder.debInfo = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mDebInfoMapParser.parse(jsonParser);
                                break;

                            case "audioVideoUrls":
                                builder.audioVideoUrls = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mAudioVideoUrlsParser.parse(jsonParser);
                                break;

                            default:
                                // For an unknown key whose value is an object or array, this skips
                                // to the matching end token so the loop resumes at the next field.
                                // For a scalar value it moves nothing, since that value is a
                                // single token.
                                jsonParser.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // Only contract errors are caught here. The builder field keeps its
                        // earlier value, which is null unless a duplicate key set it before.
                        // IOException and JsonParseException are not caught and abort the whole
                        // parse. With a duplicate key, a later successful occurrence overwrites
                        // the earlier one.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing " + "GetStitchedPlaybackUrlsResponse" + " so we may drop this from the response "  + "(if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Reached once the object ends; any section never seen stays null in the builder and
            // becomes absent.
            return new GetStitchedPlaybackUrlsResponse(builder);
        }

        private GetStitchedPlaybackUrlsResponse parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException {
            // Fails before the loop when the node is not an object, so no partial result is built.
            JsonParsingUtils.throwIfNotObject(jsonNode, "GetStitchedPlaybackUrlsResponse");
            final Builder builder = new Builder();
            // Visits keys in the node's own order. The tree already holds one value per key, so
            // later assignments never overwrite earlier ones here.
            for (final Iterator<String> fieldNameIterator = jsonNode.fieldNames(); fieldNameIterator.hasNext();) {
                final String fieldName = fieldNameIterator.next();
                // Cannot be null, because the name comes from this same node's field names; a JSON
                // null arrives as a node whose isNull() is true.
                final JsonNode fieldValueNode = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "trickPlayUrls":
                            builder.trickPlayUrls = (fieldValueNode.isNull()) ? null : mTrickplayUrlsParser.parse(fieldValueNode);
                            break;

                        case "forcedNarrativeUrls":
                            builder.forcedNarrativeUrls = (fieldValueNode.isNull()) ? null : mSubtitleUrlsLanguageListParser.parse(fieldValueNode);
                            break;

                        case "holdbacks":
                            builder.holdbacks = (fieldValueNode.isNull()) ? null : mHoldbacksMapParser.parse(fieldValueNode);
                            break;

                        case "vendedAssetMetadata":
                            builder.vendedAssetMetadata = (fieldValueNode.isNull()) ? null : mVendedGetAssetsMetadataParser.parse(fieldValueNode);
                            break;

                        case "cuepointPlaylist":
                            builder.cuepointPlaylist = (fieldValueNode.isNull()) ? null : mCuepointPlaylistParser.parse(fieldValueNode);
                            break;

                        case "subtitleUrls":
                            builder.subtitleUrls = (fieldValueNode.isNull()) ? null : mSubtitleUrlsLanguageListParser.parse(fieldValueNode);
                            break;

                        case "playbackUrls":
                            builder.playbackUrls = (fieldValueNode.isNull()) ? null : mPlaybackUrlsParser.parse(fieldValueNode);
                            break;

                        case "debInfo":
                            builder.debInfo = (fieldValueNode.isNull()) ? null : mDebInfoMapParser.parse(fieldValueNode);
                            break;

                        case "audioVideoUrls":
                            builder.audioVideoUrls = (fieldValueNode.isNull()) ? null : mAudioVideoUrlsParser.parse(fieldValueNode);
                            break;

                        // Nothing needs to be skipped, unlike the streaming path, because the tree
                        // already holds the whole value.
                        default:
                            // Unrecognized fields are ignored.
                    }
                } catch (final JsonContractException e) {
                    // Same recovery as the streaming path: the failed field stays null and parsing
                    // moves on to the next key.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing " + "GetStitchedPlaybackUrlsResponse" + " so we may drop this from the response "  + "(if field was required). Will try to continue parsing.");
                }
            }
            // Produces the same result as the streaming path for the same JSON, since both fill
            // identical builder fields.
            return new GetStitchedPlaybackUrlsResponse(builder);
        }

    }
}
