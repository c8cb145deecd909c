/*
 * Decodes one JSON object holding URL sets keyed by ID, two cache keys, a default audio track ID,
 * a default URL set ID and a list of audio track metadata, and holds them as an immutable value.
 * The nested Parser reads the object either as a streaming token sequence or as an already built
 * tree, fills a mutable Builder one field at a time, then hands that Builder to the private
 * constructor. Each stored field becomes a Guava Optional, absent when the key was missing, was
 * JSON null, or failed to parse with nothing stored before it. A field whose sub-parser throws
 * JsonContractException is reported through ServiceTypesProxy and skipped, so the other fields
 * still load.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers.StringParser;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.MoreObjects.ToStringHelper;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import static com.fasterxml.jackson.core.JsonToken.FIELD_NAME;
import static com.fasterxml.jackson.core.JsonToken.START_OBJECT;
import static com.fasterxml.jackson.core.JsonToken.VALUE_NULL;

/**
 * Immutable result type; instances come only from the nested Parser, since the constructor is
 * private and takes a Builder.
 */
public class GetLivePlaybackUrlsV2PlaybackUrls {
    /**
     * Keys are URL set IDs read as strings; nothing here checks that defaultUrlSetId names one of
     * these keys.
     */
    public final Optional<ImmutableMap<String, PlaybackUrlSet>> urlSets;
    public final Optional<String> auxCacheKey;
    public final Optional<String> defaultAudioTrackId;
    public final Optional<String> defaultUrlSetId;
    public final Optional<String> cacheKey;
    public final Optional<ImmutableList<AudioTrackMetadata>> audioTracks;


    /**
     * Each null Builder field becomes Optional.absent(), so callers test isPresent() rather than
     * null. The references are read once, so setting Builder fields after construction does not
     * change this object.
     */
    private GetLivePlaybackUrlsV2PlaybackUrls(@Nonnull final Builder builder) {
        this.urlSets = Optional.fromNullable(builder.urlSets);
        this.auxCacheKey = Optional.fromNullable(builder.auxCacheKey);
        this.defaultAudioTrackId = Optional.fromNullable(builder.defaultAudioTrackId);
        this.defaultUrlSetId = Optional.fromNullable(builder.defaultUrlSetId);
        this.cacheKey = Optional.fromNullable(builder.cacheKey);
        this.audioTracks = Optional.fromNullable(builder.audioTracks);
    }

    /**
     * Two absent Optionals compare equal, so an object parsed from {} equals one parsed from
     * {"cacheKey": null}.
     */
    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof GetLivePlaybackUrlsV2PlaybackUrls)) {
            return false;
        }

        final GetLivePlaybackUrlsV2PlaybackUrls other = (GetLivePlaybackUrlsV2PlaybackUrls) obj;

        return Objects.equal(this.urlSets, other.urlSets) &&
                Objects.equal(this.auxCacheKey, other.auxCacheKey) &&
                Objects.equal(this.defaultAudioTrackId, other.defaultAudioTrackId) &&
                Objects.equal(this.defaultUrlSetId, other.defaultUrlSetId) &&
                Objects.equal(this.cacheKey, other.cacheKey) &&
                Objects.equal(this.audioTracks, other.audioTracks);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal objects get equal hashes;
        // changing one method means changing the other.
        return Arrays.hashCode(new Object[] {
                this.urlSets,
                this.auxCacheKey,
                this.defaultAudioTrackId,
                this.defaultUrlSetId,
                this.cacheKey,
                this.audioTracks
        });
    }

    @Nonnull
    @Override
    public String toString() {
        // Absent fields print as Optional.absent(), which separates a missing key from an empty
        // string or an empty map.
        final ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("urlSets", urlSets);
        helper.add("auxCacheKey", auxCacheKey);
        helper.add("defaultAudioTrackId", defaultAudioTrackId);
        helper.add("defaultUrlSetId", defaultUrlSetId);
        helper.add("cacheKey", cacheKey);
        helper.add("audioTracks", audioTracks);
        return helper.toString();
    }


    /**
     * The field parsers are built once per Parser and reused for every parse call.
     */
    public static class Parser extends JacksonJsonParserBase<GetLivePlaybackUrlsV2PlaybackUrls> {
        private final MapParser<String, PlaybackUrlSet> mPlaybackUrlSetMapParser;
        private final StringParser mStringParser;
        private final ListParser<AudioTrackMetadata> mAudioTrackMetadataListParser;

        /**
         * mStringParser must be assigned before the map parser is built, because the map parser
         * uses it to read the map's keys.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mAudioTrackMetadataListParser = ListParser.newParser(new AudioTrackMetadata.Parser(objectMapper));
            this.mStringParser = StringParser.INSTANCE;
            this.mPlaybackUrlSetMapParser = MapParser.newParser(mStringParser, new PlaybackUrlSet.Parser(objectMapper));
        }

        @Nonnull
        @Override
        public GetLivePlaybackUrlsV2PlaybackUrls parse(@Nonnull final JsonParser p)
                throws IOException, JsonParseException, JsonContractException {
            // The finally block ends the trace even when parsing throws, so every beginTrace is
            // paired with an endTrace.
            final Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetLivePlaybackUrlsV2PlaybackUrls:Parse");
            try {
                return parseInternal(p);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }

        @Nonnull
        @Override
        public GetLivePlaybackUrlsV2PlaybackUrls parse(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            // Same tracing pattern as the streaming overload, with its own trace name so the two
            // paths can be told apart.
            final Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetLivePlaybackUrlsV2PlaybackUrls:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }

        /**
         * Precondition: the parser must already sit on the object's START_OBJECT token, which is
         * checked before anything is read. Fields can come in any order; a key that repeats
         * overwrites the earlier value.
         */
        @Nonnull
        private GetLivePlaybackUrlsV2PlaybackUrls parseInternal(@Nonnull final JsonParser p)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(START_OBJECT, p.getCurrentToken(), p);

            // Advances one token per pass for as long as JsonValidator reports the parser is still
            // inside this object.
            while (JsonValidator.isInsideObject(p.nextToken())) {

                // Only FIELD_NAME tokens start work. Each branch consumes the whole value, so the
                // next advance lands on the next name.
                if (p.getCurrentToken() == FIELD_NAME) {
                    final String currentName = p.getCurrentName();
                    // Moves onto the value before dispatch, so a JSON null can be spotted from the
                    // token alone without calling a sub-parser.
                    p.nextToken();
                    final JsonToken currentToken = p.getCurrentToken();
                    try {
                        switch (currentName) {
                            case "urlSets":
                                // For example, "urlSets": null stores null, and the constructor
                                // turns that into Optional.absent().
                                builder.urlSets = (currentToken == VALUE_NULL) ? null :
                                        mPlaybackUrlSetMapParser.parse(p);
                                break;

                            case "auxCacheKey":
                                builder.auxCacheKey = (currentToken == VALUE_NULL) ? null :
                                        mStringParser.parse(p);
                                break;

                            case "defaultAudioTrackId":
                                builder.defaultAudioTrackId = (currentToken == VALUE_NULL) ? null :
                                        mStringParser.parse(p);
                                break;

                            case "defaultUrlSetId":
                                builder.defaultUrlSetId = (currentToken == VALUE_NULL) ? null :
                                        mStringParser.parse(p);
                                break;

                            case "cacheKey":
                                builder.cacheKey = (currentToken == VALUE_NULL) ? null :
                                        mStringParser.parse(p);
                                break;

                            case "audioTracks":
                                builder.audioTracks = (currentToken == VALUE_NULL) ? null :
                                        mAudioTrackMetadataListParser.parse(p);
                                break;

                            default:
                                // For an unknown key, skipChildren passes over a nested object or
                                // array; on a scalar it does nothing, and the loop's next advance
                                // moves past it.
                                p.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // Only JsonContractException is caught here; IOException and
                        // JsonParseException still propagate and end the whole parse. The failed
                        // field keeps whatever the Builder held, which is null unless the same key
                        // appeared earlier.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentName + " failed to parse when parsing GetLivePlaybackUrlsV2PlaybackUrls so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            return new GetLivePlaybackUrlsV2PlaybackUrls(builder);
        }

        @Nonnull
        private GetLivePlaybackUrlsV2PlaybackUrls parseInternal(@Nonnull final JsonNode dataNode)
                throws IOException, JsonContractException {
            // The tree path requires an object node and checks that first, where the streaming
            // path checks for a START_OBJECT token.
            JsonParsingUtils.throwIfNotObject(dataNode, "GetLivePlaybackUrlsV2PlaybackUrls");

            final Builder builder = new Builder();

            // Walks the object's field names and fetches each value by name.
            for (final Iterator<String> fieldIter = dataNode.fieldNames(); fieldIter.hasNext(); ) {
                final String fieldName = fieldIter.next();
                final JsonNode fieldValue = dataNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "urlSets":
                            // isNull() is true only for an explicit JSON null; a key that is
                            // absent is never visited by this loop, so its field stays null.
                            builder.urlSets = (fieldValue.isNull()) ? null : mPlaybackUrlSetMapParser.parse(fieldValue);
                            break;

                        case "auxCacheKey":
                            builder.auxCacheKey = (fieldValue.isNull()) ? null : mStringParser.parse(fieldValue);
                            break;

                        case "defaultAudioTrackId":
                            builder.defaultAudioTrackId = (fieldValue.isNull()) ? null : mStringParser.parse(fieldValue);
                            break;

                        case "defaultUrlSetId":
                            builder.defaultUrlSetId = (fieldValue.isNull()) ? null : mStringParser.parse(fieldValue);
                            break;

                        case "cacheKey":
                            builder.cacheKey = (fieldValue.isNull()) ? null : mStringParser.parse(fieldValue);
                            break;

                        case "audioTracks":
                            builder.audioTracks = (fieldValue.isNull()) ? null : mAudioTrackMetadataListParser.parse(fieldValue);
                            break;

                        // The tree is already fully built, so an unknown key needs no skipping,
                        // unlike the streaming path.
                        default:
                            // Do nothing
                            break;
                    }
                } catch (final JsonContractException e) {
                    // The same recovery as the streaming path: report the error, leave the field
                    // as it was, and continue with the next name.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing GetLivePlaybackUrlsV2PlaybackUrls so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new GetLivePlaybackUrlsV2PlaybackUrls(builder);
        }
    }


    /**
     * Mutable staging area filled by Parser. Every field starts as null, and a null that is still
     * there at construction becomes an absent Optional.
     */
    public static class Builder {
        public ImmutableMap<String, PlaybackUrlSet> urlSets = null;
        public String auxCacheKey = null;
        public String defaultAudioTrackId = null;
        public String defaultUrlSetId = null;
        public String cacheKey = null;
        public ImmutableList<AudioTrackMetadata> audioTracks = null;
    }
}
