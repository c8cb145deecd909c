/*
 * Holds the playback data for one content as four immutable Optional fields: a list of audio
 * tracks, a default audio track id, a default url-set id and a map of url sets by id. Parser reads
 * this from JSON either as a tree (JsonNode) or as a token stream (JsonParser); each public entry
 * point wraps a private parseInternal in a trace. Each parseInternal fills a mutable Builder field
 * by field and then hands it to the private constructor, which turns nulls into absent Optionals.
 * A JsonContractException in one field is logged and that field is skipped, so one bad value does
 * not lose the rest. Nested values go to the AudioTrackMetadata and PlaybackUrlSet parsers, built
 * from the same ObjectMapper.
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

import javax.annotation.Nonnull;

/**
 * <p>The urls for one content, and audioTracks which has the supported audio
 * language data.
 * </p>
 */
public class RapidRecapPlaybackUrls
{
    /**
     * <p>The supported audio language data available for the content.
     * </p>
     */
    public final Optional<ImmutableList<AudioTrackMetadata>> audioTracks;

    /**
     * <p>The id of the default audio track.
     * </p>
     */
    public final Optional<String> defaultAudioTrackId;

    /**
     * <p>The default urlSet id.
     * </p>
     */
    public final Optional<String> defaultUrlSetId;

    /**
     * <p>The urlSets keyed by id.
     * </p>
     */
    public final Optional<ImmutableMap<String, PlaybackUrlSet>> urlSets;

    /**
     * Each null Builder field becomes Optional.absent(). So a field missing from the JSON, a field
     * given as JSON null and a field dropped after a parse error all look the same to callers. The
     * builder itself is not stored, so later writes to it do not reach this instance.
     */
    private RapidRecapPlaybackUrls(@Nonnull final Builder builder)
    {
        this.audioTracks = Optional.fromNullable(builder.audioTracks);
        this.defaultAudioTrackId = Optional.fromNullable(builder.defaultAudioTrackId);
        this.defaultUrlSetId = Optional.fromNullable(builder.defaultUrlSetId);
        this.urlSets = Optional.fromNullable(builder.urlSets);
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }
        if (!(o instanceof RapidRecapPlaybackUrls))
        {
            return false;
        }
        final RapidRecapPlaybackUrls lhs = (RapidRecapPlaybackUrls) o;
        // Works as a short-circuit AND over the four fields and stops at the first unequal one.
        // Optional equality compares the wrapped values, so two absent fields count as equal.
        return !Objects.equal(this.audioTracks, lhs.audioTracks) ? false :
            !Objects.equal(this.defaultAudioTrackId, lhs.defaultAudioTrackId) ? false :
            !Objects.equal(this.defaultUrlSetId, lhs.defaultUrlSetId) ? false :
            Objects.equal(this.urlSets, lhs.urlSets);
    }

    @Override
    public int hashCode()
    {
        // Hashes exactly the fields that equals compares, so equal objects get equal hashes; a
        // field added to one must also be added to the other.
        final Object[] values = { this.audioTracks, this.defaultAudioTrackId, this.defaultUrlSetId, this.urlSets };
        return Arrays.hashCode(values);
    }

    @Override
    public String toString()
    {
        // Optionals are printed as they are, so an absent field still appears, as
        // Optional.absent(), rather than being left out.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("audioTracks", this.audioTracks);
        helper.add("defaultAudioTrackId", this.defaultAudioTrackId);
        helper.add("defaultUrlSetId", this.defaultUrlSetId);
        helper.add("urlSets", this.urlSets);
        return helper.toString();
    }

    /**
     * Parser for {@link RapidRecapPlaybackUrls}
     */
    public static class Parser extends JacksonJsonParserBase<RapidRecapPlaybackUrls> {
        
        /**
         * These sub-parsers are built once per Parser and reused for every field and every call.
         * The list and map parsers wrap element parsers made from the constructor's ObjectMapper.
         */
        private final ListParser<AudioTrackMetadata> mAudioTrackMetadataListParser;
        private final SimpleParsers.StringParser mStringParser;
        private final MapParser<String, PlaybackUrlSet> mPlaybackUrlSetMapParser;

        /**
         * Create a new Parser
         * 
         * @param objectMapper ObjectMapper from jackson lib
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mAudioTrackMetadataListParser = ListParser.newParser(new AudioTrackMetadata.Parser(objectMapper));
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            // Map keys go through the same string parser as the two id fields, and map values
            // through PlaybackUrlSet.Parser.
            mPlaybackUrlSetMapParser = MapParser.newParser(mStringParser, new PlaybackUrlSet.Parser(objectMapper));
        }
        
        @Override
        @Nonnull
        public RapidRecapPlaybackUrls parse(@Nonnull final JsonNode node) throws IOException, JsonContractException
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The object returned by beginTrace must be passed back to endTrace. The finally block
            // does this even when parseInternal throws, so each trace that is begun is also ended.
            final Object traceObject = serviceTypesProxy.beginTrace("RapidRecapPlaybackUrls:ParseTree");
            try
            {
                return parseInternal(node);
            }
            finally
            {
                serviceTypesProxy.endTrace(traceObject);
            }
        }

        @Override
        @Nonnull
        public RapidRecapPlaybackUrls parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException 
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Uses the same begin/end pairing as the tree path, but under its own label.
            final Object traceObject = serviceTypesProxy.beginTrace("RapidRecapPlaybackUrls:Parse");
            try
            {
                return parseInternal(parser);
            }
            finally
            {
                serviceTypesProxy.endTrace(traceObject);
            }
        }

        private RapidRecapPlaybackUrls parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException
        {
            // Runs before the per-field try blocks, so anything it throws ends the whole parse and
            // is not logged as a field failure.
            JsonParsingUtils.throwIfNotObject(node, "RapidRecapPlaybackUrls");

            final Builder builder = new RapidRecapPlaybackUrls.Builder();

            // Visits fields in the node's own order. Only the four names below are read, and any
            // other field is ignored without error.
            for (final Iterator<String> it = node.fieldNames(); it.hasNext(); )
            {
                final String fieldName = it.next();
                final JsonNode fv = node.get(fieldName);

                // The try covers this one field only. A JsonContractException leaves the Builder
                // field as it was (null unless set earlier) and the loop moves on; an IOException
                // still aborts the parse.
                try
                {
                    switch (fieldName)
                    {
                    case "audioTracks":
                        // For "audioTracks": null the sub-parser is not called at all, and the
                        // field ends up as Optional.absent().
                        builder.audioTracks = fv.isNull() ? null : mAudioTrackMetadataListParser.parse(fv);
                        break;
                    case "defaultAudioTrackId":
                        builder.defaultAudioTrackId = fv.isNull() ? null : mStringParser.parse(fv);
                        break;
                    case "defaultUrlSetId":
                        builder.defaultUrlSetId = fv.isNull() ? null : mStringParser.parse(fv);
                        break;
                    case "urlSets":
                        builder.urlSets = fv.isNull() ? null : mPlaybackUrlSetMapParser.parse(fv);
                        break;
                    default:
                        break;
                    }
                }
                catch (final JsonContractException e)
                {
                    // Log a non-fatal exception string, and keep going.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            fieldName + " failed to parse when parsing RapidRecapPlaybackUrls so we may drop this from the response (if field was required)." +
                            " Will try to continue parsing.");
                }
            }

            return new RapidRecapPlaybackUrls(builder);
        }
        
        private RapidRecapPlaybackUrls parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new RapidRecapPlaybackUrls.Builder();

            // The caller must leave the parser on this object's START_OBJECT token; the check runs
            // before any token is consumed.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Steps one token at a time for as long as isInsideObject accepts the token. Only
            // FIELD_NAME tokens start work; every other token is passed over.
            for (JsonToken t = parser.nextToken(); JsonValidator.isInsideObject(t); t = parser.nextToken())
            {
                if (t != JsonToken.FIELD_NAME)
                {
                    // We aren't at the begining of a new value yet so skip.
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Moves onto the value, so nt is its first token: VALUE_NULL for "urlSets": null,
                // or START_OBJECT when a map follows.
                parser.nextToken();
                final JsonToken nt = parser.getCurrentToken();
                try
                {
                    switch (fieldName)
                    {
                    case "audioTracks":
                        // Each case overwrites its Builder field. If a name repeats, the last
                        // occurrence wins, and a later null clears an earlier value.
                        builder.audioTracks = nt == JsonToken.VALUE_NULL ? null : mAudioTrackMetadataListParser.parse(parser);
                        break;
                    case "defaultAudioTrackId":
                        builder.defaultAudioTrackId = nt == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                        break;
                    case "defaultUrlSetId":
                        builder.defaultUrlSetId = nt == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                        break;
                    case "urlSets":
                        builder.urlSets = nt == JsonToken.VALUE_NULL ? null : mPlaybackUrlSetMapParser.parse(parser);
                        break;
                    default:
                        // skipChildren consumes a whole nested object or array of an unknown
                        // field, so its inner field names are not read as this object's. For a
                        // scalar it does nothing, and the next loop step moves past it.
                        parser.skipChildren();
                        break;
                    }
                }
                catch (final JsonContractException e)
                {
                    // Log a non-fatal exception string, and keep going.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            fieldName + " failed to parse when parsing RapidRecapPlaybackUrls so we may drop this from the response (if field was required)." +
                            " Will try to continue parsing.");
                }
            }
            return new RapidRecapPlaybackUrls(builder);
        }
    }

    /** An utility class for constructing RapidRecapPlaybackUrls objects. */
    public static class Builder
    {
        /**
         * These public fields are filled by Parser. A null means the field was not set, and it
         * becomes absent in the built object.
         */
        public ImmutableList<AudioTrackMetadata> audioTracks;

        public String defaultAudioTrackId;

        public String defaultUrlSetId;

        public ImmutableMap<String, PlaybackUrlSet> urlSets;
    }
}
