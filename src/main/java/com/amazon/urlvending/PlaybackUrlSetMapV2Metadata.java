package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.urlvending.types.BitrateAdaptation;
import com.amazon.urlvending.types.Encode;
import com.amazon.urlvending.types.FrameRate;
import com.amazon.urlvending.types.HdrFormat;
import com.amazon.urlvending.types.StreamingTechnology;
import com.amazon.urlvending.types.VideoQuality;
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
 * Immutable set of playback metadata read from JSON. A field that is omitted, is JSON null or
 * fails to parse ends up absent, so callers cannot tell these cases apart.
 */
public class PlaybackUrlSetMapV2Metadata {

    public final Optional<Encode> compressionStandard;
    public final Optional<StreamingTechnology> streamingProtocol;
    public final Optional<BitrateAdaptation> bitrateAdaptation;
    public final Optional<FrameRate> frameRate;
    public final Optional<Boolean> isFmmCompatible;
    public final Optional<Long> mainContentDurationMs;
    public final Optional<HdrFormat> dynamicRangeFormat;
    public final Optional<ImmutableList<AudioTrackMetadata>> allAudioTracks;
    public final Optional<VideoQuality> assetVideoDefinition;

    /**
     * The builder's nulls become Optional.absent(). References are copied at construction, so
     * reassigning builder fields afterwards does not affect this instance.
     */
    private PlaybackUrlSetMapV2Metadata(@Nonnull final Builder builder) {
        this.compressionStandard = Optional.fromNullable(builder.compressionStandard);
        this.streamingProtocol = Optional.fromNullable(builder.streamingProtocol);
        this.bitrateAdaptation = Optional.fromNullable(builder.bitrateAdaptation);
        this.frameRate = Optional.fromNullable(builder.frameRate);
        this.isFmmCompatible = Optional.fromNullable(builder.isFmmCompatible);
        this.mainContentDurationMs = Optional.fromNullable(builder.mainContentDurationMs);
        this.dynamicRangeFormat = Optional.fromNullable(builder.dynamicRangeFormat);
        this.allAudioTracks = Optional.fromNullable(builder.allAudioTracks);
        this.assetVideoDefinition = Optional.fromNullable(builder.assetVideoDefinition);
    }

    /**
     * Compares the Optionals, so two instances with the same field absent are equal whatever the
     * source JSON held for it.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof PlaybackUrlSetMapV2Metadata)) {
            return false;
        }
        PlaybackUrlSetMapV2Metadata other = (PlaybackUrlSetMapV2Metadata)obj;
        return 
            Objects.equal(this.compressionStandard, other.compressionStandard) &&
            Objects.equal(this.streamingProtocol, other.streamingProtocol) &&
            Objects.equal(this.bitrateAdaptation, other.bitrateAdaptation) &&
            Objects.equal(this.frameRate, other.frameRate) &&
            Objects.equal(this.isFmmCompatible, other.isFmmCompatible) &&
            Objects.equal(this.mainContentDurationMs, other.mainContentDurationMs) &&
            Objects.equal(this.dynamicRangeFormat, other.dynamicRangeFormat) &&
            Objects.equal(this.allAudioTracks, other.allAudioTracks) &&
            Objects.equal(this.assetVideoDefinition, other.assetVideoDefinition);
    }

    @Override
    public int hashCode() {
        // Uses the same nine fields as equals; a field added to one must be added to the other and
        // to toString.
        return Arrays.hashCode(new Object[]{
            this.compressionStandard,
            this.streamingProtocol,
            this.bitrateAdaptation,
            this.frameRate,
            this.isFmmCompatible,
            this.mainContentDurationMs,
            this.dynamicRangeFormat,
            this.allAudioTracks,
            this.assetVideoDefinition});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper h = MoreObjects.toStringHelper(this);
        h.add("compressionStandard", this.compressionStandard);
        h.add("streamingProtocol", this.streamingProtocol);
        h.add("bitrateAdaptation", this.bitrateAdaptation);
        h.add("frameRate", this.frameRate);
        h.add("isFmmCompatible", this.isFmmCompatible);
        h.add("mainContentDurationMs", this.mainContentDurationMs);
        h.add("dynamicRangeFormat", this.dynamicRangeFormat);
        h.add("allAudioTracks", this.allAudioTracks);
        h.add("assetVideoDefinition", this.assetVideoDefinition);
        return h.toString();
    }

    /**
     * Builder for PlaybackUrlSetMapV2Metadata
     */
    public static class Builder {
        public Encode compressionStandard;
        public StreamingTechnology streamingProtocol;
        public BitrateAdaptation bitrateAdaptation;
        public FrameRate frameRate;
        public Boolean isFmmCompatible;
        public Long mainContentDurationMs;
        public HdrFormat dynamicRangeFormat;
        public ImmutableList<AudioTrackMetadata> allAudioTracks;
        public VideoQuality assetVideoDefinition;

        /**
         * Every field starts null, so an empty JSON object yields an instance with all nine
         * Optionals absent.
         */
        public Builder() {
            this.compressionStandard = null;
            this.streamingProtocol = null;
            this.bitrateAdaptation = null;
            this.frameRate = null;
            this.isFmmCompatible = null;
            this.mainContentDurationMs = null;
            this.dynamicRangeFormat = null;
            this.allAudioTracks = null;
            this.assetVideoDefinition = null;
        }


    }

    /**
     * Two parse paths, tree and streaming, share one set of field names. A field added to one
     * switch must be added to the other, or it is silently dropped on that path.
     */
    public static class Parser extends JacksonJsonParserBase<PlaybackUrlSetMapV2Metadata> {
        private final SimpleParsers.BooleanParser mBooleanParser;
        private final SimpleParsers.LongParser mLongParser;

        private final EnumParser<Encode> mEncodeParser = new EnumParser<>(Encode.class);
        private final EnumParser<StreamingTechnology> mStreamingTechnologyParser;
        private final EnumParser<BitrateAdaptation> mBitrateAdaptationParser;
        private final EnumParser<FrameRate> mFrameRateParser = new EnumParser<>(FrameRate.class);
        private final EnumParser<HdrFormat> mHdrFormatParser = new EnumParser<>(HdrFormat.class);
        private final EnumParser<VideoQuality> mVideoQualitySupportedParser;

        private final ListParser<AudioTrackMetadata> mAudioTrackMetadataListParser;

        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            this.mBooleanParser = SimpleParsers.BooleanParser.INSTANCE;
            this.mLongParser = SimpleParsers.LongParser.INSTANCE;
            this.mBitrateAdaptationParser = new EnumParser<>(BitrateAdaptation.class);
            this.mStreamingTechnologyParser = new EnumParser<>(StreamingTechnology.class);
            this.mVideoQualitySupportedParser = new EnumParser<>(VideoQuality.class);
            // The audio track element parser gets the same ObjectMapper as this parser.
            this.mAudioTrackMetadataListParser = ListParser.newParser(new AudioTrackMetadata.Parser(objectMapper));
        }

        /**
         * Tree-path parse. Unknown keys are ignored, and JSON null leaves the field null without
         * calling its parser.
         */
        @Nonnull
        private PlaybackUrlSetMapV2Metadata parseInternal(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            // A non-object node throws to the caller before any field is read; only per-field
            // failures are caught below.
            JsonParsingUtils.throwIfNotObject(node, "PlaybackUrlSetMapV2Metadata");
            final Builder builder = new Builder();

            for (Iterator<String> it = node.fieldNames(); it.hasNext();) {
                final String fieldName = it.next();
                final JsonNode fieldNode = node.get(fieldName);
                // A JsonContractException for one field is reported and swallowed, leaving that
                // field null. IOException is not caught and aborts the whole parse.
                try {
                    switch (fieldName) {
                        case "compressionStandard":
                            builder.compressionStandard = fieldNode.isNull() ? null : this.mEncodeParser.parse(fieldNode);
                            break;
                        case "streamingProtocol":
                            builder.streamingProtocol = fieldNode.isNull() ? null : this.mStreamingTechnologyParser.parse(fieldNode);
                            break;
                        case "bitrateAdaptation":
                        builder.bitrateAdaptation = fieldNode.isNull() ? null : this.mBitrateAdaptationParser.parse(fieldNode);
                            break;
                        case "frameRate":
                            builder.frameRate = fieldNode.isNull() ? null : this.mFrameRateParser.parse(fieldNode);
                            break;
                        case "isFmmCompatible":
                            builder.isFmmCompatible = fieldNode.isNull() ? null : this.mBooleanParser.parse(fieldNode);
                            break;
                        case "mainContentDurationMs":
                            builder.mainContentDurationMs = fieldNode.isNull() ? null : this.mLongParser.parse(fieldNode);
                            break;
                        case "dynamicRangeFormat":
                            builder.dynamicRangeFormat = fieldNode.isNull() ? null : this.mHdrFormatParser.parse(fieldNode);
                            break;
                        case "allAudioTracks":
                            builder.allAudioTracks = fieldNode.isNull() ? null : this.mAudioTrackMetadataListParser.parse(fieldNode);
                            break;
                        case "assetVideoDefinition":
                            builder.assetVideoDefinition = fieldNode.isNull() ? null : this.mVideoQualitySupportedParser.parse(fieldNode);
                            break;
                        // Unknown keys need no skipping here because the tree is already fully
                        // built.
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing PlaybackUrlSetMapV2Metadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Never returns null; at worst every field is absent.
            return new PlaybackUrlSetMapV2Metadata(builder);
        }

        /**
         * Streaming parse. The parser must already be on this object's START_OBJECT token, or
         * checkEqual rejects it.
         */
        @Nonnull
        private PlaybackUrlSetMapV2Metadata parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            PlaybackUrlSetMapV2Metadata.Builder builder = new PlaybackUrlSetMapV2Metadata.Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Each value parser must leave the parser on the last token of its value, so that
            // nextToken lands on the next field name or the object's end.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                // Only field names start work; other tokens reached at this level are passed over.
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves from the field name to its first value token, which is what the null
                    // check and the value parsers read.
                    parser.nextToken();
                    final JsonToken currentToken = parser.getCurrentToken();

                    try {
                        switch (fieldName) {
                            // If a key repeats, the later value overwrites the earlier one. If the
                            // later value fails to parse, the earlier value is kept, because the
                            // assignment never happens.
                            case "compressionStandard":
                                builder.compressionStandard = currentToken == JsonToken.VALUE_NULL ? null : this.mEncodeParser.parse(parser);
                                break;
                            case "streamingProtocol":
                                builder.streamingProtocol = currentToken == JsonToken.VALUE_NULL ? null : this.mStreamingTechnologyParser.parse(parser);
                                break;
                            case "bitrateAdaptation":
                                builder.bitrateAdaptation = currentToken == JsonToken.VALUE_NULL ? null : this.mBitrateAdaptationParser.parse(parser);
                                break;
                            case "frameRate":
                                builder.frameRate = currentToken == JsonToken.VALUE_NULL ? null : this.mFrameRateParser.parse(parser);
                                break;
                            case "isFmmCompatible":
                                builder.isFmmCompatible = currentToken == JsonToken.VALUE_NULL ? null : this.mBooleanParser.parse(parser);
                                break;
                            case "mainContentDurationMs":
                                builder.mainContentDurationMs = currentToken == JsonToken.VALUE_NULL ? null : this.mLongParser.parse(parser);
                                break;
                            case "dynamicRangeFormat":
                                builder.dynamicRangeFormat = currentToken == JsonToken.VALUE_NULL ? null : this.mHdrFormatParser.parse(parser);
                                break;
                            case "allAudioTracks":
                                builder.allAudioTracks = currentToken == JsonToken.VALUE_NULL ? null : this.mAudioTrackMetadataListParser.parse(parser);
                                break;
                            case "assetVideoDefinition":
                                builder.assetVideoDefinition = currentToken == JsonToken.VALUE_NULL ? null : this.mVideoQualitySupportedParser.parse(parser);
                                break;
                            default:
                                // Skips the entire nested object or array of an unknown field, so
                                // its inner field names are not read as fields of this object. For
                                // a scalar value this does nothing.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing PlaybackUrlSetMapV2Metadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            return new PlaybackUrlSetMapV2Metadata(builder);
        }

        @Override
        @Nonnull
        public PlaybackUrlSetMapV2Metadata parse(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {

            // endTrace runs in finally, so the trace is closed even when parsing throws. The
            // "ParseTree" and "Parse" labels keep the two paths apart.
            Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("PlaybackUrlSetMapV2Metadata:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public PlaybackUrlSetMapV2Metadata parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {

            Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("PlaybackUrlSetMapV2Metadata:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }

    }

}
