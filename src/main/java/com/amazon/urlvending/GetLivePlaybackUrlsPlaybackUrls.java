/*
 * Turns one JSON object into an immutable value describing playback URL options: a map of string
 * ids to PlaybackUrlSet entries, a default set id, two cache-key strings, a list of
 * AudioTrackMetadata and a default audio track id. The nested Parser reads either a streaming
 * JsonParser or a JsonNode tree and stores each recognised field in a mutable Builder, which the
 * constructor turns into Optionals. Each parse is wrapped in a begin/end trace on the
 * ServiceTypesProxy singleton. A field that breaks its contract is reported to that proxy and left
 * absent while the remaining fields are still read.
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
 * All six members are final Optionals and never null; a member is absent when its key was missing,
 * was null, or failed to parse.
 */
public class GetLivePlaybackUrlsPlaybackUrls {
    /**
     * Keys come from the JSON object's field names, and each value is parsed by
     * PlaybackUrlSet.Parser.
     */
    public final Optional<ImmutableMap<String, PlaybackUrlSet>> urlSets;

    /**
     * Stored exactly as read; nothing in this class checks that it matches a key of urlSets.
     */
    public final Optional<String> defaultUrlSetId;

    /**
     * Both cache keys are kept as opaque strings and are never interpreted in this class.
     */
    public final Optional<String> cacheKey;

    public final Optional<String> auxCacheKey;

    /**
     * List order follows the JSON array order as produced by the list parser.
     */
    public final Optional<ImmutableList<AudioTrackMetadata>> audioTracks;

    /**
     * Like defaultUrlSetId, this is not checked against the ids inside audioTracks.
     */
    public final Optional<String> defaultAudioTrackId;

    /**
     * Mutable scratch object written by parseInternal; any field it leaves null becomes absent in
     * the built value.
     */
    public static class Builder {
        public ImmutableMap<String, PlaybackUrlSet> urlSets;

        public String defaultUrlSetId;

        public String cacheKey;

        public String auxCacheKey;

        public ImmutableList<AudioTrackMetadata> audioTracks;

        public String defaultAudioTrackId;
    }

    /**
     * fromNullable is the single place where null turns into absent, so the Builder may leave any
     * field unset.
     */
    public GetLivePlaybackUrlsPlaybackUrls(Builder builder) {
        this.urlSets = Optional.fromNullable(builder.urlSets);
        this.defaultUrlSetId = Optional.fromNullable(builder.defaultUrlSetId);
        this.cacheKey = Optional.fromNullable(builder.cacheKey);
        this.auxCacheKey = Optional.fromNullable(builder.auxCacheKey);
        this.audioTracks = Optional.fromNullable(builder.audioTracks);
        this.defaultAudioTrackId = Optional.fromNullable(builder.defaultAudioTrackId);
    }

    /**
     * Field-by-field Optional comparison over all six members; absent equals absent, and present
     * values compare by content.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GetLivePlaybackUrlsPlaybackUrls)) {
            return false;
        }
        final GetLivePlaybackUrlsPlaybackUrls otherObj = (GetLivePlaybackUrlsPlaybackUrls) obj;
        return Objects.equal(urlSets, otherObj.urlSets) && Objects.equal(defaultUrlSetId, otherObj.defaultUrlSetId)
                && Objects.equal(cacheKey, otherObj.cacheKey) && Objects.equal(auxCacheKey, otherObj.auxCacheKey)
                && Objects.equal(audioTracks, otherObj.audioTracks)
                && Objects.equal(defaultAudioTrackId, otherObj.defaultAudioTrackId);
    }

    /**
     * Uses the same six members that equals compares, which keeps equal instances hashing alike.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{urlSets, defaultUrlSetId, cacheKey, auxCacheKey, audioTracks,
                defaultAudioTrackId});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("urlSets", urlSets)
                .add("defaultUrlSetId", defaultUrlSetId)
                .add("cacheKey", cacheKey)
                .add("auxCacheKey", auxCacheKey)
                .add("audioTracks", audioTracks)
                .add("defaultAudioTrackId", defaultAudioTrackId)
                .toString();
    }

    /**
     * One instance holds three reusable sub-parsers; the string parser is a shared singleton used
     * for all four string fields.
     */
    public static class Parser extends JacksonJsonParserBase<GetLivePlaybackUrlsPlaybackUrls> {

        public final MapParser<String, PlaybackUrlSet> mPlaybackUrlSetMapParser;

        public final SimpleParsers.StringParser mStringParser;

        public final ListParser<AudioTrackMetadata> mAudioTrackMetadataListParser;

        /**
         * The list parser and the map's value parser are built with the same mapper as this
         * parser.
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper);
            mAudioTrackMetadataListParser = ListParser.newParser(new AudioTrackMetadata.Parser(mapper));
            mPlaybackUrlSetMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE,
                    new PlaybackUrlSet.Parser(mapper));
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * The trace opened here is always closed in finally, even when parsing fails with an
         * exception.
         */
        @Override
        public GetLivePlaybackUrlsPlaybackUrls parse(final JsonParser parser) throws IOException,
        JsonParseException, JsonContractException {
            final ServiceTypesProxy stp = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceObject = stp.beginTrace("GetLivePlaybackUrlsPlaybackUrls:Parse");
            try {
                return parseInternal(parser);
            } finally {
                stp.endTrace(traceObject);
            }
        }

        /**
         * Tree entry point; it uses a separate trace label from the streaming entry point, so the
         * two show up apart in traces.
         */
        @Override
        public GetLivePlaybackUrlsPlaybackUrls parse(final JsonNode node) throws IOException,
        JsonContractException {
            final ServiceTypesProxy stp = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceObject = stp.beginTrace("GetLivePlaybackUrlsPlaybackUrls:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                stp.endTrace(traceObject);
            }
        }

        /**
         * Streaming form: the caller must leave the parser on START_OBJECT, or checkEqual rejects
         * it.
         */
        private GetLivePlaybackUrlsPlaybackUrls parseInternal(final JsonParser parser) throws IOException,
        JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            final JsonToken token = parser.getCurrentToken();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, token, parser);

            // Advances one token per pass until isInsideObject no longer accepts the token, which
            // ends the scan at the object's close.
            for (JsonToken finalToken = parser.nextToken(); JsonValidator
                    .isInsideObject(finalToken); finalToken = parser.nextToken()) {
                // Value tokens are consumed together with their field name, so only FIELD_NAME
                // tokens start work here.
                if (finalToken != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = parser.getCurrentName();
                // Steps onto the value so its token can be checked for JSON null before any
                // sub-parser runs.
                parser.nextToken();
                JsonToken fieldEntryToken = parser.getCurrentToken();

                try {
                    switch (fieldName) {
                    // Each case turns JSON null into a null builder field; a repeated key
                    // overwrites the earlier value.
                    case "urlSets":
                        builder.urlSets = (fieldEntryToken == JsonToken.VALUE_NULL) ? null : mPlaybackUrlSetMapParser
                                .parse(parser);
                        break;
                    case "defaultUrlSetId":
                        builder.defaultUrlSetId = (fieldEntryToken == JsonToken.VALUE_NULL) ? null : mStringParser
                                .parse(parser);
                        break;
                    case "cacheKey":
                        builder.cacheKey = (fieldEntryToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                        break;
                    case "auxCacheKey":
                        builder.auxCacheKey = (fieldEntryToken == JsonToken.VALUE_NULL) ? null : mStringParser
                                .parse(parser);
                        break;
                    // For example, "audioTracks":null leaves audioTracks absent, while
                    // "audioTracks":[] goes to the list parser.
                    case "audioTracks":
                        builder.audioTracks = (fieldEntryToken == JsonToken.VALUE_NULL) ? null
                                : mAudioTrackMetadataListParser.parse(parser);
                        break;
                    case "defaultAudioTrackId":
                        builder.defaultAudioTrackId = (fieldEntryToken == JsonToken.VALUE_NULL) ? null : mStringParser
                                .parse(parser);
                        break;
                    default:
                        // Unknown keys are ignored: skipChildren passes over a nested object or
                        // array, and the next nextToken moves past a scalar.
                        parser.skipChildren();
                        break;
                    }
                } catch (final JsonContractException jce) {
                    // Report the failed field and keep parsing the remaining ones.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName
                            + " failed to parse when parsing GetLivePlaybackUrlsPlaybackUrls "
                            + "so we may drop this from the response (if field was required). "
                            + "Will try to continue parsing.");
                }
            }

            // Built even if every field failed or was missing, in which case all six members are
            // absent.
            return new GetLivePlaybackUrlsPlaybackUrls(builder);
        }

        private GetLivePlaybackUrlsPlaybackUrls parseInternal(final JsonNode node) throws IOException,
        JsonContractException {
            // Tree form: fails fast unless the node is a JSON object, then visits each of its
            // field names.
            JsonParsingUtils.throwIfNotObject(node, "GetLivePlaybackUrlsPlaybackUrls");
            final Builder builder = new Builder();

            for (final Iterator<String> nameIter = node.fieldNames(); nameIter.hasNext();) {
                final String fieldName = nameIter.next();
                // get returns the field's node, and a JSON null shows up as a null node, so
                // isNull() below tests for it.
                final JsonNode fieldEntry = node.get(fieldName);

                try {
                    switch (fieldName) {
                    case "urlSets":
                        // Same null rule as the streaming path, so both inputs give equal results
                        // for the same JSON.
                        builder.urlSets = (fieldEntry.isNull()) ? null : mPlaybackUrlSetMapParser.parse(fieldEntry);
                        break;
                    case "defaultUrlSetId":
                        builder.defaultUrlSetId = (fieldEntry.isNull()) ? null : mStringParser.parse(fieldEntry);
                        break;
                    case "cacheKey":
                        builder.cacheKey = (fieldEntry.isNull()) ? null : mStringParser.parse(fieldEntry);
                        break;
                    case "auxCacheKey":
                        builder.auxCacheKey = (fieldEntry.isNull()) ? null : mStringParser.parse(fieldEntry);
                        break;
                    case "audioTracks":
                        builder.audioTracks = (fieldEntry.isNull()) ? null : mAudioTrackMetadataListParser
                                .parse(fieldEntry);
                        break;
                    case "defaultAudioTrackId":
                        builder.defaultAudioTrackId = (fieldEntry.isNull()) ? null : mStringParser.parse(fieldEntry);
                        break;
                    default:
                        // Unknown fields need no skipping here, because the tree is already fully
                        // materialised.
                        break;
                    }
                } catch (final JsonContractException jce) {
                    // Report the failed field and keep parsing the remaining ones.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName
                            + " failed to parse when parsing GetLivePlaybackUrlsPlaybackUrls "
                            + "so we may drop this from the response (if field was required). "
                            + "Will try to continue parsing.");
                }
            }

            // Returns the built value even when some fields were reported as failed and left
            // absent.
            return new GetLivePlaybackUrlsPlaybackUrls(builder);
        }

    }
}
