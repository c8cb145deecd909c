/*
 * Turns one JSON object describing a selected asset into an immutable value with seven optional
 * enum-typed fields, reading either a parsed JsonNode tree or a streaming JsonParser. Both parse
 * paths run inside a trace begun and ended on ServiceTypesProxy, fill a mutable Builder field by
 * field, and pass it to the private constructor, which wraps each slot in Optional. Unknown keys
 * are ignored and an explicit JSON null leaves the slot null. A JsonContractException from one
 * field is reported to ServiceTypesProxy and parsing moves on, so a bad value makes only that one
 * field absent.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.urlvending.types.Encode;
import com.amazon.urlvending.types.FrameRate;
import com.amazon.urlvending.types.HdrFormat;
import com.amazon.urlvending.types.StreamingTechnology;
import com.amazon.urlvending.types.ThumbnailRepresentation;
import com.amazon.urlvending.types.VideoQuality;
import com.amazon.urlvending.types.VideoResolution;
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

import javax.annotation.Nonnull;

/** Metadata of the asset selected for a live playback result.  This class is
 * immutable and thread-safe. */
public class LivePlaybackUrlsV2SelectedAssetMetadata {
    /**
     * Each field is absent when its key was missing, was JSON null, or its value failed to parse;
     * these three cases cannot be told apart afterwards.
     */
    public final Optional<HdrFormat> dynamicRangeFormat;
    public final Optional<FrameRate> frameRate;
    public final Optional<StreamingTechnology> streamingTechnology;
    public final Optional<ThumbnailRepresentation> thumbnailRepresentation;
    public final Optional<Encode> codec;
    public final Optional<VideoQuality> assetVideoDefinition;
    public final Optional<VideoResolution> videoResolution;

    /**
     * Only code inside this class, such as the nested Parser, can build instances. The builder's
     * fields are read once here, so later writes to that builder leave this object unchanged.
     */
    private LivePlaybackUrlsV2SelectedAssetMetadata(Builder builder) {
        frameRate = Optional.fromNullable(builder.frameRate);
        thumbnailRepresentation = Optional.fromNullable(builder.thumbnailRepresentation);
        codec = Optional.fromNullable(builder.codec);
        assetVideoDefinition = Optional.fromNullable(builder.assetVideoDefinition);
        dynamicRangeFormat = Optional.fromNullable(builder.dynamicRangeFormat);
        streamingTechnology = Optional.fromNullable(builder.streamingTechnology);
        videoResolution = Optional.fromNullable(builder.videoResolution);
    }

    /**
     * Two instances are equal when all seven Optional fields are equal, meaning each pair wraps
     * the same enum constant or both are absent.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof LivePlaybackUrlsV2SelectedAssetMetadata)) {
            return false;
        }

        final LivePlaybackUrlsV2SelectedAssetMetadata other = (LivePlaybackUrlsV2SelectedAssetMetadata)obj;
        return Objects.equal(this.frameRate, other.frameRate) &&
                Objects.equal(this.thumbnailRepresentation, other.thumbnailRepresentation) &&
                Objects.equal(this.codec, other.codec) &&
                Objects.equal(this.assetVideoDefinition, other.assetVideoDefinition) &&
                Objects.equal(this.dynamicRangeFormat, other.dynamicRangeFormat) &&
                Objects.equal(this.streamingTechnology, other.streamingTechnology) &&
                Objects.equal(this.videoResolution, other.videoResolution);
    }

    /**
     * Hashes the same seven fields that equals compares, so equal instances yield equal hash
     * codes; any field added to equals must also be added to this array.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {
                frameRate,
                thumbnailRepresentation,
                codec,
                assetVideoDefinition,
                dynamicRangeFormat,
                streamingTechnology,
                videoResolution
        });
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                          .add("frameRate", frameRate)
                          .add("thumbnailRepresentation", thumbnailRepresentation)
                          .add("codec", codec)
                          .add("assetVideoDefinition", assetVideoDefinition)
                          .add("dynamicRangeFormat", dynamicRangeFormat)
                          .add("streamingTechnology", streamingTechnology)
                          .add("videoResolution", videoResolution)
                          .toString();
    }

    /** {@link LivePlaybackUrlsV2SelectedAssetMetadata} parser.  This parser is thread-safe. */
    public static class Parser extends JacksonJsonParserBase<LivePlaybackUrlsV2SelectedAssetMetadata> {
        /**
         * One EnumParser per enum type, each used for exactly one key; assetVideoDefinition is
         * read with the VideoQuality parser.
         */
        private final EnumParser<HdrFormat> mHdrFormatParser = new EnumParser<>(HdrFormat.class);
        private final EnumParser<VideoResolution> mVideoResolutionParser =
                new EnumParser<>(VideoResolution.class);
        private final EnumParser<FrameRate> mFrameRateParser = new EnumParser<>(FrameRate.class);
        private final EnumParser<ThumbnailRepresentation> mThumbnailRepresentationParser =
                new EnumParser<>(ThumbnailRepresentation.class);
        private final EnumParser<Encode> mEncodeParser = new EnumParser<>(Encode.class);
        private final EnumParser<StreamingTechnology> mStreamingTechnologyParser =
                new EnumParser<>(StreamingTechnology.class);
        private final EnumParser<VideoQuality> mVideoQualitySupportedParser =
                new EnumParser<>(VideoQuality.class);

        /** Creates an instance of this class which uses the specified ObjectMapper to parse JSON.
         *
         * @param objectMapper The ObjectMapper to use when parsing JSON.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Nonnull
        @Override
        public LivePlaybackUrlsV2SelectedAssetMetadata parse(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {

            // The handle from beginTrace is what endTrace receives, and the finally block ends the
            // trace even when parseInternal throws, so no trace stays open. The ":ParseTree"
            // suffix tags the tree path and ":Parse" tags the streaming path.
            final Object javaEventHandle =
                    ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace(
                            LivePlaybackUrlsV2SelectedAssetMetadata.class.getSimpleName() + ":ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(javaEventHandle);
            }
        }

        @Nonnull
        @Override
        public LivePlaybackUrlsV2SelectedAssetMetadata parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Object javaEventHandle =
                    ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace(
                            LivePlaybackUrlsV2SelectedAssetMetadata.class.getSimpleName() + ":Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(javaEventHandle);
            }
        }

        @Nonnull
        private LivePlaybackUrlsV2SelectedAssetMetadata parseInternal(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            // The tree path checks up front that the node is a JSON object, before any builder
            // exists.
            JsonParsingUtils.throwIfNotObject(node, LivePlaybackUrlsV2SelectedAssetMetadata.class.getSimpleName());

            final Builder builder = new Builder();

            // Visits each key of the object once; keys outside the seven known names fall to
            // default and are ignored without error.
            Iterator<String> fieldNameItr = node.fieldNames();
            while (fieldNameItr.hasNext()) {
                final String fieldName = fieldNameItr.next();
                final JsonNode fieldNode = node.get(fieldName);

                try {
                    switch (fieldName) {
                        case "dynamicRangeFormat":
                            // A JSON null is stored as null rather than handed to the enum parser,
                            // so the field ends up absent instead of failing.
                            builder.dynamicRangeFormat =
                                    fieldNode.isNull() ? null : mHdrFormatParser.parse(fieldNode);
                            break;
                        case "videoResolution":
                            builder.videoResolution =
                                    fieldNode.isNull() ? null : mVideoResolutionParser.parse(fieldNode);
                            break;
                        case "frameRate":
                            builder.frameRate =
                                    fieldNode.isNull() ? null : mFrameRateParser.parse(fieldNode);
                            break;
                        case "thumbnailRepresentation":
                            builder.thumbnailRepresentation =
                                    fieldNode.isNull() ? null : mThumbnailRepresentationParser.parse(fieldNode);
                            break;
                        case "codec":
                            builder.codec =
                                    fieldNode.isNull() ? null : mEncodeParser.parse(fieldNode);
                            break;
                        case "streamingTechnology":
                            builder.streamingTechnology =
                                    fieldNode.isNull() ? null : mStreamingTechnologyParser.parse(fieldNode);
                            break;
                        case "assetVideoDefinition":
                            builder.assetVideoDefinition =
                                    fieldNode.isNull() ? null : mVideoQualitySupportedParser.parse(fieldNode);
                            break;
                        // No skipping is needed here because the whole tree is already in memory.
                        default:
                            break;
                    }
                } catch (final JsonContractException ex) {
                    // Only JsonContractException is caught, and only per field. The failing field
                    // keeps whatever it held before (null unless set earlier), the error goes to
                    // ServiceTypesProxy, and the loop continues; an IOException still ends the
                    // whole parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            ex,
                            fieldName + " failed to parse when parsing " +
                            LivePlaybackUrlsV2SelectedAssetMetadata.class.getSimpleName() +
                            " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Example: {"codec": null, "extra": [1, 2]} yields an object whose seven fields are
            // all absent, since codec was null and extra is not a known key.
            return new LivePlaybackUrlsV2SelectedAssetMetadata(builder);
        }

        @Nonnull
        private LivePlaybackUrlsV2SelectedAssetMetadata parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The streaming path requires the caller to leave the parser on the START_OBJECT token
            // of this object; this method never advances onto that token itself.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token = parser.nextToken();
            // Each pass looks at one token, and the loop runs only while
            // JsonValidator.isInsideObject accepts the current token.
            while (JsonValidator.isInsideObject(token)) {
                // Only FIELD_NAME tokens are handled here; each value token is consumed inside its
                // branch.
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves onto the field's value so the null check and the enum parser both see
                    // the value token, not the key.
                    parser.nextToken();
                    final JsonToken fieldValueToken = parser.getCurrentToken();

                    try {
                        switch (fieldName) {
                            case "dynamicRangeFormat":
                                // For VALUE_NULL nothing further needs consuming, because the null
                                // is a single token that the nextToken call at the end of the loop
                                // steps past.
                                builder.dynamicRangeFormat =
                                        (fieldValueToken == JsonToken.VALUE_NULL) ? null : mHdrFormatParser.parse(parser);
                                break;
                            case "videoResolution":
                                builder.videoResolution =
                                        (fieldValueToken == JsonToken.VALUE_NULL) ? null : mVideoResolutionParser.parse(parser);
                                break;
                            case "frameRate":
                                builder.frameRate =
                                        (fieldValueToken == JsonToken.VALUE_NULL) ? null : mFrameRateParser.parse(parser);
                                break;
                            case "thumbnailRepresentation":
                                builder.thumbnailRepresentation =
                                        (fieldValueToken == JsonToken.VALUE_NULL) ? null : mThumbnailRepresentationParser.parse(parser);
                                break;
                            case "codec":
                                builder.codec =
                                        (fieldValueToken == JsonToken.VALUE_NULL) ? null : mEncodeParser.parse(parser);
                                break;
                            case "streamingTechnology":
                                builder.streamingTechnology =
                                        (fieldValueToken == JsonToken.VALUE_NULL) ? null : mStreamingTechnologyParser.parse(parser);
                                break;
                            case "assetVideoDefinition":
                                builder.assetVideoDefinition =
                                        (fieldValueToken == JsonToken.VALUE_NULL) ? null : mVideoQualitySupportedParser.parse(parser);
                                break;
                            // Unknown keys are skipped with skipChildren, which moves past a
                            // nested object or array to its matching end token so its inner keys
                            // are not mistaken for fields of this object. For a scalar value the
                            // parser stays where it is.
                            default:
                                // Unexpected, just skip.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException ex) {
                        // Same per-field recovery as the tree path: the field is left unset and
                        // reported, and the loop moves on to the next token.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                                ex,
                                fieldName + " failed to parse when parsing " +
                                LivePlaybackUrlsV2SelectedAssetMetadata.class.getSimpleName() +
                                " so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Steps past the value just handled, onto the next key or the object's end.
                token = parser.nextToken();
            }

            return new LivePlaybackUrlsV2SelectedAssetMetadata(builder);
        }
    }

    /** The builder that is used to parse data into the LivePlaybackUrlsV2SelectedAssetMetadata
     * object.  This class is not thread-safe. */
    public static class Builder {
        /**
         * Public mutable slots where null means not set; the parsers write them directly and the
         * constructor reads them once.
         */
        public HdrFormat dynamicRangeFormat;
        public FrameRate frameRate;
        public StreamingTechnology streamingTechnology;
        public ThumbnailRepresentation thumbnailRepresentation;
        public Encode codec;
        public VideoQuality assetVideoDefinition;
        public VideoResolution videoResolution;
    }
}
