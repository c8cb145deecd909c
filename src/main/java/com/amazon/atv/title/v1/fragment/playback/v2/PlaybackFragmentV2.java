/*
 * Holds the playback fragment of a title response as immutable Optional fields and parses it from
 * JSON, either from a Jackson streaming parser or from an already-built JsonNode tree. Parser
 * fills a mutable Builder one field at a time and hands nested values to the LanguageGroup,
 * AccessControls, PlaybackSummary and list parsers. It then passes the Builder to the private
 * constructor, which wraps each value with Optional.fromNullable. The version and validUntil
 * values go into Builder fields declared by PlaybackFragment.Builder, and the same Builder is
 * handed to the superclass constructor. Both parse paths wrap their work in a trace that is ended
 * in a finally block, and both require version once the loop has read every field.
 */
package com.amazon.atv.title.v1.fragment.playback.v2;

import com.amazon.atv.title.v1.PlaybackFragment;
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

import javax.annotation.Nonnull;

/**
 * /v2/playback fragment data structure
 */
public class PlaybackFragmentV2 extends PlaybackFragment {

    /** Content Runtime in seconds */
    @Nonnull
    public final Optional<Integer> runtimeSeconds;

    /**
     * A holder object containing a list of Audio and Subtitle Languages for the content
     * <p>
     * The exposed Optional languageGroup is a holder object for a list of land_audio and language_subtitle
     * being the one on content
     */
    @Nonnull
    public final Optional<LanguageGroup> contentLanguages;

    /** A unique identifier that is used internally to fetch playback resources. */
    @Nonnull
    public final Optional<String> vcid;

    /** Access controls for this playback operation, useful to control client behavior for non-entitled customers. */
    @Nonnull
    public final Optional<AccessControls> accessControls;

    /** Playback-related content summary string, like availability or expiry. */
    @Nonnull
    public final Optional<PlaybackSummary> summary;

    /**
     * This entity holds a list of streaming option entries describing UHD, Sharp, HDR10, Active HDR10 , Dolby Vision
     * Content or Chromecast Support etc
     */
    @Nonnull
    public final Optional<ImmutableList<StreamingOption> > streamingOptions;

    /** A boolean flag that identifies whether the content has trailer or not. */
    @Nonnull
    public final Optional<Boolean> hasTrailer;

    /** The audio tracks associated with the vcid for this playback operation. */
    @Nonnull
    public final Optional<ImmutableList<AudioTrack> > audioTracks;

    /**
     * Only Parser can call this, so every instance comes from a filled Builder. A Builder field
     * left null becomes Optional.absent() rather than a null reference, whether its key was
     * missing, was JSON null, or failed to parse.
     */
    private PlaybackFragmentV2(@Nonnull final PlaybackFragmentV2.Builder builder) {

        super(builder);

        // For example, a payload without runtimeSeconds leaves builder.runtimeSeconds null, so
        // runtimeSeconds here is absent, while a payload with 5400 gives Optional.of(5400).
        runtimeSeconds = Optional.fromNullable(builder.runtimeSeconds);
        contentLanguages = Optional.fromNullable(builder.contentLanguages);
        vcid = Optional.fromNullable(builder.vcid);
        accessControls = Optional.fromNullable(builder.accessControls);
        summary = Optional.fromNullable(builder.summary);
        streamingOptions = Optional.fromNullable(builder.streamingOptions);
        hasTrailer = Optional.fromNullable(builder.hasTrailer);
        audioTracks = Optional.fromNullable(builder.audioTracks);

    }

    /**
     * @return true if all field values are equal.
     */
    @Override
    public boolean equals(final Object object) {
        // Identity shortcut. The instanceof check below also returns false for a null argument.
        if (object == this) {
            return true;
        }
        if (!(object instanceof PlaybackFragmentV2)) {
            return false;
        }
        final PlaybackFragmentV2 other = (PlaybackFragmentV2)object;
        // super.equals receives the original object so that inherited state is compared as well.
        // The fields declared here are then compared pairwise, and two absent Optionals count as
        // equal.
        return super.equals(object)
                && Objects.equal(runtimeSeconds, other.runtimeSeconds)
                && Objects.equal(contentLanguages, other.contentLanguages)
                && Objects.equal(vcid, other.vcid)
                && Objects.equal(accessControls, other.accessControls)
                && Objects.equal(summary, other.summary)
                && Objects.equal(streamingOptions, other.streamingOptions)
                && Objects.equal(hasTrailer, other.hasTrailer)
                && Objects.equal(audioTracks, other.audioTracks);
    }

    @Override
    public int hashCode() {
        // Combines super.hashCode() with the same eight fields that equals compares, in a fixed
        // order.
        return Arrays.hashCode(new Object[] {
                super.hashCode(),
                runtimeSeconds,
                contentLanguages,
                vcid,
                accessControls,
                summary,
                streamingOptions,
                hasTrailer,
                audioTracks
        });
    }

    @Override
    public String toString() {
        // Lists only the eight fields declared in this class; nothing from the superclass is added
        // here.
        return MoreObjects.toStringHelper(this)
                .add("runtimeSeconds", runtimeSeconds)
                .add("contentLanguages", contentLanguages)
                .add("vcid", vcid)
                .add("accessControls", accessControls)
                .add("summary", summary)
                .add("streamingOptions", streamingOptions)
                .add("hasTrailer", hasTrailer)
                .add("audioTracks", audioTracks)
                .toString();
    }

    /**
     * Mutable holder with no validation, filled by Parser one JSON field at a time; a later write
     * to a field replaces the earlier value. version and validUntil are inherited from
     * PlaybackFragment.Builder.
     */
    public static class Builder extends PlaybackFragment.Builder {

        /** Content Runtime in seconds */
        public Integer runtimeSeconds;

        /**
         * A holder object containing a list of Audio and Subtitle Languages for the content
         * <p>
         * The exposed Optional languageGroup is a holder object for a list of land_audio and language_subtitle
         * being the one on content
         */
        public LanguageGroup contentLanguages;

        /** A unique identifier that is used internally to fetch playback resources. */
        public String vcid;

        /** Access controls for this playback operation, useful to control client behavior for non-entitled customers. */
        public AccessControls accessControls;

        /** Playback-related content summary string, like availability or expiry. */
        public PlaybackSummary summary;

        /**
         * This entity holds a list of streaming option entries describing UHD, Sharp, HDR10, Active HDR10 , Dolby Vision
         * Content or Chromecast Support etc
         */
        public ImmutableList<StreamingOption> streamingOptions;

        /** A boolean flag that identifies whether the content has trailer or not. */
        public Boolean hasTrailer;

        /** The audio tracks associated with the vcid for this playback operation. */
        public ImmutableList<AudioTrack> audioTracks;

    }

    /**
     * Holds its nested parsers for its whole lifetime, so one instance can parse many payloads.
     * Both entry points map the same ten keys to the same Builder fields.
     */
    public static class Parser extends JacksonJsonParserBase<PlaybackFragmentV2> {

        private final LanguageGroup.Parser mLanguageGroupParser;
        final private ListParser<StreamingOption> mStreamingOptionListParser;
        final private ListParser<AudioTrack> mAudioTrackListParser;
        private final SimpleParsers.IntegerParser mNullableIntegerParser;
        private final SimpleParsers.BooleanParser mNullableBooleanParser;
        private final AccessControls.Parser mAccessControlsParser;
        private final PlaybackSummary.Parser mPlaybackSummaryParser;
        private final SimpleParsers.StringParser mbasicStringParser;
        private final SimpleParsers.StringParser mFragmentVersionParser;
        private final SimpleParsers.StringParser mValidUntilTimestampParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);

            mLanguageGroupParser = new LanguageGroup.Parser(objectMapper);
            // Each list parser wraps a per-element parser built with the same ObjectMapper.
            mStreamingOptionListParser = ListParser.newParser(new StreamingOption.Parser(objectMapper));
            mAudioTrackListParser = ListParser.newParser(new AudioTrack.Parser(objectMapper));
            mNullableIntegerParser = SimpleParsers.IntegerParser.INSTANCE;
            mNullableBooleanParser = SimpleParsers.BooleanParser.INSTANCE;
            mAccessControlsParser = new AccessControls.Parser(objectMapper);
            mPlaybackSummaryParser = new PlaybackSummary.Parser(objectMapper);
            mbasicStringParser = SimpleParsers.StringParser.INSTANCE;
            // These two are the same StringParser instance as mbasicStringParser, so version,
            // validUntil and vcid are all read as plain strings.
            mFragmentVersionParser = mbasicStringParser;
            mValidUntilTimestampParser = mFragmentVersionParser;
        }

        /**
         * Streaming entry point. The trace is ended in finally, so a thrown IOException or
         * JsonContractException still closes it before propagating to the caller.
         */
        @Override
        public PlaybackFragmentV2 parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final PlaybackFragmentV2 ret;

            final ServiceTypesProxy stp = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object parseTrace = stp.beginTrace("PlaybackFragmentV2:Parse");
            try {
                ret = parseInternal(jp);
            } finally {
                stp.endTrace(parseTrace);
            }

            return ret;
        }

        /**
         * Tree entry point, traced under its own label so it can be told apart from the streaming
         * path.
         */
        @Override
        public PlaybackFragmentV2 parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final PlaybackFragmentV2 ret;

            final ServiceTypesProxy stp = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object parseTrace = stp.beginTrace("PlaybackFragmentV2:ParseTree");
            try {
                ret = parseInternal(node);
            } finally {
                stp.endTrace(parseTrace);
            }

            return ret;
        }

        @Nonnull
        private PlaybackFragmentV2 parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            JsonToken current;

            final PlaybackFragmentV2.Builder builder = new PlaybackFragmentV2.Builder();

            // Precondition: the caller must leave jp positioned on this object's START_OBJECT
            // token, not before it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            // Each pass advances one token, and the loop ends once JsonValidator.isInsideObject
            // reports a token outside this object.
            while (JsonValidator.isInsideObject(current = jp.nextToken())) {

                // Only field names start an entry; any other token at this level is passed over.
                if (current != JsonToken.FIELD_NAME) {
                    continue;
                }

                // The name must be read before advancing, because after nextToken() the parser
                // sits on the value, which the switch inspects and the chosen parser consumes.
                final String fieldName = jp.getCurrentName();
                jp.nextToken();

                final JsonToken fieldToken = jp.getCurrentToken();

                try {
                    switch(fieldName) {
                        case "runtimeSeconds":
                            // A JSON null is stored as null without calling the parser, so
                            // "runtimeSeconds": null yields an absent runtimeSeconds, the same as
                            // a missing key. Every case below follows this pattern, and a key that
                            // appears twice keeps its later value, so a later null clears an
                            // earlier one.
                            builder.runtimeSeconds = fieldToken != JsonToken.VALUE_NULL
                            ? mNullableIntegerParser.parse(jp) : null;
                            break;

                        // version is declared on the inherited Builder, and it is the only field
                        // whose presence is checked after the loop.
                        case "version":
                            builder.version = fieldToken != JsonToken.VALUE_NULL
                            ? mFragmentVersionParser.parse(jp) : null;
                            break;

                        case "contentLanguages":
                            builder.contentLanguages = fieldToken != JsonToken.VALUE_NULL
                            ? mLanguageGroupParser.parse(jp) : null;
                            break;

                        case "vcid":
                            builder.vcid = fieldToken != JsonToken.VALUE_NULL
                            ? mbasicStringParser.parse(jp) : null;
                            break;

                        case "accessControls":
                            builder.accessControls = fieldToken != JsonToken.VALUE_NULL
                            ? mAccessControlsParser.parse(jp) : null;
                            break;

                        case "summary":
                            builder.summary = fieldToken != JsonToken.VALUE_NULL
                            ? mPlaybackSummaryParser.parse(jp) : null;
                            break;

                        case "streamingOptions":
                            builder.streamingOptions = fieldToken != JsonToken.VALUE_NULL
                            ? mStreamingOptionListParser.parse(jp) : null;
                            break;

                        case "hasTrailer":
                            builder.hasTrailer = fieldToken != JsonToken.VALUE_NULL
                            ? mNullableBooleanParser.parse(jp) : null;
                            break;

                        case "audioTracks":
                            builder.audioTracks = fieldToken != JsonToken.VALUE_NULL
                            ? mAudioTrackListParser.parse(jp) : null;
                            break;

                        case "validUntil":
                            builder.validUntil = fieldToken != JsonToken.VALUE_NULL
                            ? mValidUntilTimestampParser.parse(jp) : null;
                            break;

                        default:
                            // For unknown keys, skipChildren moves past a nested object or array
                            // so that the next nextToken() lands after it. For a scalar value it
                            // leaves the position unchanged, since that value is a single token.
                            jp.skipChildren();
                            break;
                    }
                } catch (JsonContractException jce) {
                    // A field that breaks its contract is logged and keeps its earlier Builder
                    // value, usually null, and the loop moves on to the next token. IOException
                    // and JsonParseException are not caught here and end the parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing PlaybackFragmentV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Runs after every field has been read, so version may appear anywhere in the object.
            // A missing key, a JSON null, or a version whose parse failed and was logged all reach
            // this check as null.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            return new PlaybackFragmentV2(builder);
        }

        @Nonnull
        private PlaybackFragmentV2 parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final PlaybackFragmentV2.Builder builder = new PlaybackFragmentV2.Builder();

            // Checks that the node is a JSON object before its field names are iterated.
            JsonParsingUtils.throwIfNotObject(node, "PlaybackFragmentV2");

            final Iterator<String> names = node.fieldNames();
            while (names.hasNext()) {
                final String fieldName = names.next();
                // The name came from this node, so get() returns its value node, and a JSON null
                // appears as a NullNode that isNull() detects.
                final JsonNode fieldNode = node.get(fieldName);

                try {
                    switch(fieldName) {
                        case "runtimeSeconds":
                            builder.runtimeSeconds = !fieldNode.isNull()
                            ? mNullableIntegerParser.parse(fieldNode) : null;
                            break;

                        case "version":
                            builder.version = !fieldNode.isNull()
                            ? mFragmentVersionParser.parse(fieldNode) : null;
                            break;

                        case "contentLanguages":
                            builder.contentLanguages = !fieldNode.isNull()
                            ? mLanguageGroupParser.parse(fieldNode) : null;
                            break;

                        case "vcid":
                            builder.vcid = !fieldNode.isNull()
                            ? mbasicStringParser.parse(fieldNode) : null;
                            break;

                        case "accessControls":
                            builder.accessControls = !fieldNode.isNull()
                            ? mAccessControlsParser.parse(fieldNode) : null;
                            break;

                        case "summary":
                            builder.summary = !fieldNode.isNull()
                            ? mPlaybackSummaryParser.parse(fieldNode) : null;
                            break;

                        case "streamingOptions":
                            builder.streamingOptions = !fieldNode.isNull()
                            ? mStreamingOptionListParser.parse(fieldNode) : null;
                            break;

                        case "hasTrailer":
                            builder.hasTrailer = !fieldNode.isNull()
                            ? mNullableBooleanParser.parse(fieldNode) : null;
                            break;
                            
                        case "audioTracks":
                            builder.audioTracks = !fieldNode.isNull()
                            ? mAudioTrackListParser.parse(fieldNode) : null;
                            break;
                            
                        case "validUntil":
                            builder.validUntil = !fieldNode.isNull()
                            ? mValidUntilTimestampParser.parse(fieldNode) : null;
                            break;

                        default:
                            // Unknown keys need no skipping here, because the tree has already
                            // been read in full and the iterator moves by name.
                            break;
                    }
                } catch (JsonContractException jce) {
                    // Same per-field recovery as the streaming path: the field stays as it was and
                    // iteration continues.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing PlaybackFragmentV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Same required-version check as the streaming path, applied after all names have been
            // visited.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            return new PlaybackFragmentV2(builder);
        }
    }
}
