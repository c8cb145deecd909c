/*
 * Holds the optional parts of an asset response and reads them from JSON. A parse call fills a
 * Builder's public fields one key at a time, and the private constructor then wraps each field in
 * an Optional. Parser accepts either a streaming JsonParser or a JsonNode tree, handing each known
 * key to a sub-parser built once in its constructor. A JsonContractException in one field is
 * reported through ServiceTypesProxy and parsing moves on to the next key, so the result can lack
 * fields that failed. equals, hashCode and toString all cover the same ten fields.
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
 * Response for an asset request.
 */
public class GetAssetsResponse {
    /**
     * Trickplay urls.
     */
    public final Optional<TrickplayUrls> trickPlayUrls;

    /**
     * Forced narrative subtitle urls.
     */
    public final Optional<ImmutableList<SubtitleUrlLanguageOption>> forcedNarrativeUrls;

    /**
     * Playback Urls
     */
    public final Optional<PlaybackUrls> playbackUrls;

    /**
     * Cuepoints.
     */
    public final Optional<ImmutableMap<String, ImmutableList<PlaylistComponent>>> cuepoints;

    /**
     * DEB Metadata.
     */
    public final Optional<ImmutableMap<String, ImmutableList<DebStep>>> debInfo;

    /**
     * Audio and Video Urls.
     */
    public final Optional<AudioVideoUrls> audioVideoUrls;

    /**
     * Urls for requested Subtitles.
     */
    public final Optional<ImmutableList<SubtitleUrlLanguageOption>> subtitleUrls;

    /**
     * Ad urls.
     */
    @Deprecated
    public final Optional<ImmutableMap<String, AdUrlsProperties>> adUrls;

    /**
     * Holdbacks.
     */
    public final Optional<ImmutableMap<String, String>> holdbacks;

    /**
     * Vended Asset metadata.
     */
    public final Optional<VendedGetAssetsMetadata> vendedAssetMetadata;

    /**
     * Each builder field is read once here, so assigning a builder field after construction does
     * not change this instance. A null builder field becomes Optional.absent().
     */
    private GetAssetsResponse(final Builder builder) {
        this.trickPlayUrls = Optional.fromNullable(builder.trickPlayUrls);
        this.forcedNarrativeUrls = Optional.fromNullable(builder.forcedNarrativeUrls);
        this.playbackUrls = Optional.fromNullable(builder.playbackUrls);
        this.cuepoints = Optional.fromNullable(builder.cuepoints);
        this.debInfo = Optional.fromNullable(builder.debInfo);
        this.audioVideoUrls = Optional.fromNullable(builder.audioVideoUrls);
        this.subtitleUrls = Optional.fromNullable(builder.subtitleUrls);
        this.adUrls = Optional.fromNullable(builder.adUrls);
        this.holdbacks = Optional.fromNullable(builder.holdbacks);
        this.vendedAssetMetadata = Optional.fromNullable(builder.vendedAssetMetadata);
    }

    /**
     * Compares the Optional wrappers, so two absent fields count as equal, and two present fields
     * are equal when their contents' equals says so.
     */
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        // Also returns false for a null argument, because instanceof is false for null.
        if (!(other instanceof GetAssetsResponse)) {
            return false;
        }
        GetAssetsResponse that = (GetAssetsResponse) other;

        // Compares the same ten fields that hashCode uses; a field added to one method must also
        // be added to the other, or equal objects could hash differently.
        return Objects.equal(this.trickPlayUrls, that.trickPlayUrls)
                && Objects.equal(this.forcedNarrativeUrls, that.forcedNarrativeUrls)
                && Objects.equal(this.playbackUrls, that.playbackUrls) 
                && Objects.equal(this.cuepoints, that.cuepoints)
                && Objects.equal(this.debInfo, that.debInfo)
                && Objects.equal(this.audioVideoUrls, that.audioVideoUrls)
                && Objects.equal(this.subtitleUrls, that.subtitleUrls) 
                && Objects.equal(this.adUrls, that.adUrls)
                && Objects.equal(this.holdbacks, that.holdbacks)
                && Objects.equal(this.vendedAssetMetadata, that.vendedAssetMetadata);
    }

    @Override
    public int hashCode() {
        // Hashes the Optional wrappers in declaration order, so an absent field still contributes
        // a fixed value to the result.
        return Arrays.hashCode(new Object[]{trickPlayUrls, forcedNarrativeUrls, playbackUrls, cuepoints, debInfo, audioVideoUrls, subtitleUrls, adUrls, holdbacks, vendedAssetMetadata});
    }

    /**
     * add is given the Optional itself, so absent fields still appear in the output, printed
     * through Optional's own toString.
     */
    @Override 
    public String toString() {
        // Fields are added in declaration order, which is the order they appear in the printed
        // string.
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("trickPlayUrls", this.trickPlayUrls);
        toStringHelper.add("forcedNarrativeUrls", this.forcedNarrativeUrls);
        toStringHelper.add("playbackUrls", this.playbackUrls);
        toStringHelper.add("cuepoints", this.cuepoints);
        toStringHelper.add("debInfo", this.debInfo);
        toStringHelper.add("audioVideoUrls", this.audioVideoUrls);
        toStringHelper.add("subtitleUrls", this.subtitleUrls);
        toStringHelper.add("adUrls", this.adUrls);
        toStringHelper.add("holdbacks", this.holdbacks);
        toStringHelper.add("vendedAssetMetadata", this.vendedAssetMetadata);
        return toStringHelper.toString();
    }

    /**
     * Builder for GetAssetsResponse.
     */
    public static class Builder {
        /**
         * Trickplay urls.
         */
        public TrickplayUrls trickPlayUrls;
        
        /**
         * Forced narrative subtitle urls.
         */
        public ImmutableList<SubtitleUrlLanguageOption> forcedNarrativeUrls;
    
        /**
         * Playback Urls
         */
        public PlaybackUrls playbackUrls;
    
        /**
         * Cuepoints.
         */
        public ImmutableMap<String, ImmutableList<PlaylistComponent>> cuepoints;
    
        /**
         * DEB Metadata.
         */
        public ImmutableMap<String, ImmutableList<DebStep>> debInfo;
    
        /**
         * Audio and Video Urls.
         */
        public AudioVideoUrls audioVideoUrls;
    
        /**
         * Urls for requested Subtitles.
         */
        public ImmutableList<SubtitleUrlLanguageOption> subtitleUrls;
    
        /**
         * Ad urls.
         */
        @Deprecated
        public ImmutableMap<String, AdUrlsProperties> adUrls;
    
        /**
         * Holdbacks.
         */
        public ImmutableMap<String, String> holdbacks;
    
        /**
         * Vended Asset metadata.
         */
        public VendedGetAssetsMetadata vendedAssetMetadata;
    }

    /**
     * The parser structure for the @link GetAssetsResponse. This can be used to parse
     * an object from a json stream.
     */
    public static class Parser extends JacksonJsonParserBase<GetAssetsResponse> {
        /**
         * These sub-parsers are created once per Parser and reused on every parse call, on both
         * the streaming path and the tree path.
         */
        private final TrickplayUrls.Parser mTrickplayUrlsParser;
        /**
         * One list parser serves both forcedNarrativeUrls and subtitleUrls, since both keys hold
         * lists of SubtitleUrlLanguageOption.
         */
        private final ListParser<SubtitleUrlLanguageOption> mSubtitleUrlsLanguageListParser;
        private final PlaybackUrls.Parser mPlaybackUrlsParser;
        /**
         * Keys are read as strings and each value as a list, so {"a":[{...},{...}]} yields a map
         * with key "a" holding two PlaylistComponent entries.
         */
        private final MapParser<String, ImmutableList<PlaylistComponent>> mCuepointMapParser;
        private final MapParser<String, ImmutableList<DebStep>> mDebInfoMapParser;
        private final AudioVideoUrls.Parser mAudioVideoUrlsParser;
        private final MapParser<String, AdUrlsProperties> mAdUrlsParser;
        /**
         * Both the keys and the values of the holdbacks object are read with the string parser.
         */
        private final MapParser<String, String> mHoldbacksMapParser;
        private final VendedGetAssetsMetadata.Parser mVendedGetAssetsMetadataParser;

        /**
         * Contructs new instance of the parser.
         * @param mapper Jackson object mapper.
         */
        public Parser(final ObjectMapper mapper) {
            // The same mapper given to the base class is passed to every nested parser below.
            super(mapper);
            mTrickplayUrlsParser = new TrickplayUrls.Parser(mapper);
            mSubtitleUrlsLanguageListParser = 
                    ListParser.newParser(new SubtitleUrlLanguageOption.Parser(mapper));
            mPlaybackUrlsParser = new PlaybackUrls.Parser(mapper);
            // Composes a string key parser with a list parser of PlaylistComponent, giving a map
            // from string to list.
            mCuepointMapParser = MapParser.newParser(
                    SimpleParsers.StringParser.INSTANCE, 
                    ListParser.newParser(new PlaylistComponent.Parser(mapper))
                    );
            // Same shape as the cuepoint parser, but each list holds DebStep entries.
            mDebInfoMapParser = MapParser.newParser(
                    SimpleParsers.StringParser.INSTANCE, 
                    ListParser.newParser(new DebStep.Parser(mapper))
                    );
            mAudioVideoUrlsParser = new AudioVideoUrls.Parser(mapper);
            // Each value in the adUrls object is parsed as a single AdUrlsProperties object, not
            // as a list.
            mAdUrlsParser = MapParser.newParser(
                    SimpleParsers.StringParser.INSTANCE, 
                    new AdUrlsProperties.Parser(mapper)
                    );
            mHoldbacksMapParser = MapParser.newParser(
                    SimpleParsers.StringParser.INSTANCE,
                    SimpleParsers.StringParser.INSTANCE
                    );
            mVendedGetAssetsMetadataParser = new VendedGetAssetsMetadata.Parser(mapper);
        }

        /**
         * Streaming path; the parser must already sit on the object's START_OBJECT token. The loop
         * consumes tokens up to the end of this object, and every key's value is either parsed or
         * skipped before the next key is read.
         */
        private GetAssetsResponse parseInternal(final JsonParser parser) 
                throws IOException, JsonParseException, JsonContractException {
            // Every builder field starts as null, so a key missing from the JSON ends up as an
            // absent Optional.
            final GetAssetsResponse.Builder fields = new GetAssetsResponse.Builder();
            // Expect the current token to be START_OBJECT
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken currentToken;
            // The assignment inside the condition advances one token per pass; the loop stops once
            // isInsideObject rejects the token just read.
            while (JsonValidator.isInsideObject(currentToken = parser.nextToken())) {
                //Ignore everything outside. Only care about Json keys
                if (currentToken != JsonToken.FIELD_NAME) {
                    continue;
                }

                // The name is taken while the parser still sits on FIELD_NAME, before it moves on
                // to the value.
                final String currentName = parser.getCurrentName();
                
                // Move to parser value
                parser.nextToken();

                // This is the value's first token: VALUE_NULL for an explicit null, or
                // START_OBJECT / START_ARRAY for structured values.
                final JsonToken contentToken = parser.getCurrentToken();
                // The switch matches exact, case-sensitive key names; any other spelling goes to
                // the default branch and is skipped.
                switch (currentName) {
                    case "trickPlayUrls":
                        try {
                            // An explicit JSON null stores null without calling the sub-parser,
                            // which gives the same absent result as an omitted key.
                            fields.trickPlayUrls = contentToken == JsonToken.VALUE_NULL ? null : mTrickplayUrlsParser.parse(parser);
                        } catch (final JsonContractException ex) {
                            // The key name leads the message, so the report names the field that
                            // failed.
                            final String errorMessage = currentName + " failed to parse when parsing GetAssetsResponse so we may drop this from the response (if field was required). Will try to continue parsing.";
                            ServiceTypesProxy.SingletonHolder.INSTANCE
                                    .exception(ex, errorMessage);
                        }
                        break;
                    case "forcedNarrativeUrls":
                        try {
                            // Uses the shared subtitle list parser; the result lands in
                            // forcedNarrativeUrls rather than subtitleUrls.
                            fields.forcedNarrativeUrls = (contentToken == JsonToken.VALUE_NULL) 
                                ? null : mSubtitleUrlsLanguageListParser.parse(parser);
                        } catch (final JsonContractException ex) {
                            final String errorMessage = currentName + " failed to parse when parsing GetAssetsResponse so we may drop this from the response (if field was required). Will try to continue parsing.";
                            ServiceTypesProxy.SingletonHolder.INSTANCE
                                    .exception(ex, errorMessage);
                        }
                        break;
                    case "playbackUrls":
                        try {
                            // Same null handling as above; a failure here leaves playbackUrls
                            // absent unless an earlier occurrence of the key succeeded.
                            fields.playbackUrls = contentToken == JsonToken.VALUE_NULL ? null : mPlaybackUrlsParser.parse(parser);
                        } catch (final JsonContractException ex) {
                            final String errorMessage = currentName + " failed to parse when parsing GetAssetsResponse so we may drop this from the response (if field was required). Will try to continue parsing.";
                            ServiceTypesProxy.SingletonHolder.INSTANCE
                                    .exception(ex, errorMessage);
                        }
                        break;
                    case "cuepoints":
                        try {
                            // The map parser reads the whole object, including each nested list,
                            // before control returns to this loop.
                            fields.cuepoints = contentToken == JsonToken.VALUE_NULL ? null : mCuepointMapParser.parse(parser);
                        } catch (final JsonContractException ex) {
                            final String errorMessage = currentName + " failed to parse when parsing GetAssetsResponse so we may drop this from the response (if field was required). Will try to continue parsing.";
                            ServiceTypesProxy.SingletonHolder.INSTANCE
                                    .exception(ex, errorMessage);
                        }
                        break;
                    case "debInfo":
                        try {
                            // Parses into a map from string to a list of DebStep, using the same
                            // null rule as the other keys.
                            fields.debInfo = contentToken == JsonToken.VALUE_NULL ? null : mDebInfoMapParser.parse(parser);
                        } catch (final JsonContractException ex) {
                            final String errorMessage = currentName + " failed to parse when parsing GetAssetsResponse so we may drop this from the response (if field was required). Will try to continue parsing.";
                            ServiceTypesProxy.SingletonHolder.INSTANCE
                                    .exception(ex, errorMessage);
                        }
                        break;
                    case "audioVideoUrls":
                        try {
                            // If audioVideoUrls repeats in the object, the last value that parses
                            // without a contract error is the one kept.
                            fields.audioVideoUrls = contentToken == JsonToken.VALUE_NULL ? null : mAudioVideoUrlsParser.parse(parser);
                        } catch (final JsonContractException ex) {
                            final String errorMessage = currentName + " failed to parse when parsing GetAssetsResponse so we may drop this from the response (if field was required). Will try to continue parsing.";
                            ServiceTypesProxy.SingletonHolder.INSTANCE
                                    .exception(ex, errorMessage);
                        }
                        break;
                    case "subtitleUrls":
                        try {
                            // Reuses the list parser from forcedNarrativeUrls; the two keys are
                            // stored separately.
                            fields.subtitleUrls = (contentToken == JsonToken.VALUE_NULL) 
                                ? null : mSubtitleUrlsLanguageListParser.parse(parser);
                        } catch (final JsonContractException ex) {
                            final String errorMessage = currentName + " failed to parse when parsing GetAssetsResponse so we may drop this from the response (if field was required). Will try to continue parsing.";
                            ServiceTypesProxy.SingletonHolder.INSTANCE
                                    .exception(ex, errorMessage);
                        }
                        break;
                    case "adUrls":
                        try {
                            // The deprecated adUrls field is still read and stored whenever the
                            // key is present.
                            fields.adUrls = contentToken == JsonToken.VALUE_NULL ? null : mAdUrlsParser.parse(parser);
                        } catch (final JsonContractException ex) {
                            final String errorMessage = currentName + " failed to parse when parsing GetAssetsResponse so we may drop this from the response (if field was required). Will try to continue parsing.";
                            ServiceTypesProxy.SingletonHolder.INSTANCE
                                    .exception(ex, errorMessage);
                        }
                        break;
                    case "holdbacks":
                        try {
                            // A JSON null for holdbacks leaves the field absent rather than
                            // producing an empty map.
                            fields.holdbacks = contentToken == JsonToken.VALUE_NULL ? null : mHoldbacksMapParser.parse(parser);
                        } catch (final JsonContractException ex) {
                            final String errorMessage = currentName + " failed to parse when parsing GetAssetsResponse so we may drop this from the response (if field was required). Will try to continue parsing.";
                            ServiceTypesProxy.SingletonHolder.INSTANCE
                                    .exception(ex, errorMessage);
                        }
                        break;
                    case "vendedAssetMetadata":
                        try {
                            // vendedAssetMetadata is the last known key; any key after it in the
                            // switch would need the same null check and catch.
                            fields.vendedAssetMetadata = contentToken == JsonToken.VALUE_NULL 
                                ? null : mVendedGetAssetsMetadataParser.parse(parser);
                        } catch (final JsonContractException ex) {
                            final String errorMessage = currentName + " failed to parse when parsing GetAssetsResponse so we may drop this from the response (if field was required). Will try to continue parsing.";
                            ServiceTypesProxy.SingletonHolder.INSTANCE
                                    .exception(ex, errorMessage);
                        }
                        break;
                    default:
                        // For an unknown key whose value is an object or array, Jackson's
                        // skipChildren jumps to the matching end token, so nested keys are not
                        // mistaken for top-level ones. For a scalar value it does nothing, and the
                        // next nextToken moves past it.
                        parser.skipChildren();
                        break;
                    }
                }
            // A response is always built here, even for {} or when every field failed; in that
            // case all ten fields are absent.
            return new GetAssetsResponse(fields);
        }

        /**
         * Tree path; the whole JSON is already in memory, so no token positioning is needed.
         * throwIfNotObject rejects a root that is not an object before any field is read.
         */
        private GetAssetsResponse parseInternal(final JsonNode root) 
                    throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(root, "GetAssetsResponse");
            final GetAssetsResponse.Builder fields = new GetAssetsResponse.Builder();

            // Only the keys present in this object node are visited; absent keys leave their
            // builder fields null.
            final Iterator<String> fieldNames = root.fieldNames();
            while (fieldNames.hasNext()) {
                final String currentName = fieldNames.next();
                // The name comes from this node's own key iteration, so the lookup returns that
                // key's value node.
                JsonNode currentValue = root.get(currentName);
                // One try wraps the whole switch, so a contract failure in one key is reported and
                // the loop still continues with the next key.
                try {
                    switch (currentName) {
                        case "trickPlayUrls":
                            // isNull is true for a JSON null value node, which maps to an absent
                            // field without calling the sub-parser.
                            fields.trickPlayUrls = currentValue.isNull() ? null : mTrickplayUrlsParser.parse(currentValue);
                            break;
                        case "forcedNarrativeUrls":
                            fields.forcedNarrativeUrls = currentValue.isNull() ? null : mSubtitleUrlsLanguageListParser.parse(currentValue);
                            break;
                        case "playbackUrls":
                            fields.playbackUrls = currentValue.isNull() ? null : mPlaybackUrlsParser.parse(currentValue);
                            break;
                        case "cuepoints":
                            fields.cuepoints = currentValue.isNull() ? null : mCuepointMapParser.parse(currentValue);
                            break;
                        case "debInfo":
                            fields.debInfo = currentValue.isNull() ? null : mDebInfoMapParser.parse(currentValue);
                            break;
                        case "audioVideoUrls":
                            fields.audioVideoUrls = currentValue.isNull() ? null : mAudioVideoUrlsParser.parse(currentValue);
                            break;
                        case "subtitleUrls":
                            // Uses the same list parser as forcedNarrativeUrls, just as the
                            // streaming path does.
                            fields.subtitleUrls = currentValue.isNull() ? null : mSubtitleUrlsLanguageListParser.parse(currentValue);
                            break;
                        case "adUrls":
                            fields.adUrls = currentValue.isNull() ? null : mAdUrlsParser.parse(currentValue);
                            break;
                        case "holdbacks":
                            fields.holdbacks = currentValue.isNull() ? null : mHoldbacksMapParser.parse(currentValue);
                            break;
                        case "vendedAssetMetadata":
                            fields.vendedAssetMetadata = currentValue.isNull() ? null : mVendedGetAssetsMetadataParser.parse(currentValue);
                            break;
                        default:
                            // Unknown keys are ignored; unlike the streaming path, nothing needs
                            // to be skipped, because the tree is already built.
                            break;
                    }
                } catch (final JsonContractException ex) {
                    // The message text matches the one on the streaming path, so reports look the
                    // same whichever path failed.
                    final String errorMessage = currentName + " failed to parse when parsing GetAssetsResponse so we may drop this from the response (if field was required). Will try to continue parsing.";
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                            .exception(ex, errorMessage);
                }
            }
            // As on the streaming path, a response is returned even when some or all of the fields
            // failed to parse.
            return new GetAssetsResponse(fields);
        }

        /**
         * Parse from a @{link JsonParser}.
         * @param parser The parser from which to read the JSON bits.
         * @return A newly constructed @link GetAssetsResponse.
         * @throws IOException If the parser doesn't work.
         * @throws JsonParseException If the file is not JSON.
         * @throws JsonContractException If the given JSON data contract doesn't contain the
         * correct fields.
         */
        @Override
        public GetAssetsResponse parse(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            // Both parse overloads follow the same pattern: open a trace, delegate to the matching
            // parseInternal, and close the trace.
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The label "Parse" marks the streaming path; the tree overload uses "ParseTree", so
            // the two show up separately in traces.
            final Object trace = proxy.beginTrace("GetAssetsResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
                // endTrace runs in finally, so the trace is closed even when parseInternal throws
                // an IOException, JsonParseException or uncaught contract error.
                proxy.endTrace(trace);
            }
        }

        /**
         * Parse from a @{link JsonNode}.
         * @param root The JsonNode from which to read the JSON bits.
         * @return A newly constructed @link GetAssetsResponse.
         * @throws IOException If the node doesn't work.
         * @throws JsonContractException If the given JSON data contract doesn't contain the
         * correct fields.
         */
        @Override
        public GetAssetsResponse parse(final JsonNode root) 
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("GetAssetsResponse:ParseTree");
            try {
                // Delegates to the tree overload of parseInternal; an exception thrown there still
                // passes through the finally block below.
                return parseInternal(root);
            } finally {
                proxy.endTrace(trace);
            }
        }
    }
}
