/*
 * Holds SYE asset metadata as an immutable value and builds it from JSON. Both parse entry points
 * fill a mutable Builder and then pass it to the private constructor, which wraps every nullable
 * value in a Guava Optional. One path reads a streaming JsonParser and the other walks a JsonNode
 * tree; each runs inside a trace that is always closed. Keys with no matching case are ignored. A
 * per-field JsonContractException is logged and parsing carries on, so that field keeps its
 * Builder default (null, or false for ivaEnabled).
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.urlvending.types.AdInsertion;
import com.amazon.urlvending.types.AudioFormat;
import com.amazon.urlvending.types.BitrateAdaptation;
import com.amazon.urlvending.types.Drm;
import com.amazon.urlvending.types.Encode;
import com.amazon.urlvending.types.FrameRate;
import com.amazon.urlvending.types.FrameRateFeature;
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

/** For storing asset metadata returned from SYE */
public class VendedSyeAssetMetadata {
    /**
     * Each Optional field is absent when the Builder value was null, whether the key was missing,
     * was JSON null or failed to parse.
     */
    public final Optional<FrameRate> frameRate;
    /**
     * A primitive, so it has no "absent" state: a missing or unparseable ivaEnabled ends up false,
     * which looks the same as an explicit false.
     */
    public final boolean ivaEnabled;
    public final Optional<Encode> compressionStandard;
    public final Optional<AudioFormat> audioFormat;
    public final Optional<StreamingTechnology> streamingTechnology;
    public final Optional<Drm> drm;
    public final Optional<FrameRateFeature> frameRateFeature;
    public final Optional<AdInsertion> adInsertion;
    public final Optional<ThumbnailRepresentation> thumbnailRepresentation;
    public final Optional<VideoQuality> assetVideoDefinition;
    /**
     * The duration is kept as the raw JSON string and is never turned into a number or time unit
     * here.
     */
    public final Optional<String> duration;
    public final Optional<HdrFormat> dynamicRangeFormat;
    public final Optional<BitrateAdaptation> bitrateAdaptation;
    public final Optional<VideoResolution> videoResolution;
    /**
     * Only the Parser calls this, since the Builder has no build method of its own; fromNullable
     * turns each null Builder value into Optional.absent().
     */
    private VendedSyeAssetMetadata(final Builder builder) {
        this.frameRate = Optional.fromNullable(builder.frameRate);
        this.ivaEnabled = builder.ivaEnabled;
        this.compressionStandard = Optional.fromNullable(builder.compressionStandard);
        this.audioFormat = Optional.fromNullable(builder.audioFormat);
        this.streamingTechnology = Optional.fromNullable(builder.streamingTechnology);
        this.drm = Optional.fromNullable(builder.drm);
        this.frameRateFeature = Optional.fromNullable(builder.frameRateFeature);
        this.adInsertion = Optional.fromNullable(builder.adInsertion);
        this.thumbnailRepresentation = Optional.fromNullable(builder.thumbnailRepresentation);
        this.assetVideoDefinition = Optional.fromNullable(builder.assetVideoDefinition);
        this.duration = Optional.fromNullable(builder.duration);
        this.dynamicRangeFormat = Optional.fromNullable(builder.dynamicRangeFormat);
        this.bitrateAdaptation = Optional.fromNullable(builder.bitrateAdaptation);
        this.videoResolution = Optional.fromNullable(builder.videoResolution);
    }


    @Override
    public boolean equals(final Object obj) {
        // A cheap identity check before comparing all fields.
        if (obj == this) {
            return true;
        }

        // Uses instanceof, so null input returns false here without a separate check.
        if (!(obj instanceof VendedSyeAssetMetadata)) {
            return false;
        }

        final VendedSyeAssetMetadata other = (VendedSyeAssetMetadata) obj;

        // Compares the same fourteen fields that hashCode hashes; Objects.equal on the Optionals
        // compares their contents, and ivaEnabled is autoboxed for the call.
        return Objects.equal(frameRate, other.frameRate) &&
                Objects.equal(ivaEnabled, other.ivaEnabled) &&
                Objects.equal(compressionStandard, other.compressionStandard) &&
                Objects.equal(audioFormat, other.audioFormat) &&
                Objects.equal(streamingTechnology, other.streamingTechnology) &&
                Objects.equal(drm, other.drm) &&
                Objects.equal(frameRateFeature, other.frameRateFeature) &&
                Objects.equal(adInsertion, other.adInsertion) &&
                Objects.equal(thumbnailRepresentation, other.thumbnailRepresentation) &&
                Objects.equal(assetVideoDefinition, other.assetVideoDefinition) &&
                Objects.equal(duration, other.duration) &&
                Objects.equal(dynamicRangeFormat, other.dynamicRangeFormat) &&
                Objects.equal(bitrateAdaptation, other.bitrateAdaptation) &&
                Objects.equal(videoResolution, other.videoResolution);
    }


    @Override
    public int hashCode() {
        // Hashes the same fields as equals in a fixed order, so objects that are equal get equal
        // hashes; adding a field means adding it to equals, hashCode and toString together.
        return Arrays.hashCode(new Object[] {
                frameRate,
                ivaEnabled,
                compressionStandard,
                audioFormat,
                streamingTechnology,
                drm,
                frameRateFeature,
                adInsertion,
                thumbnailRepresentation,
                assetVideoDefinition,
                duration,
                dynamicRangeFormat,
                bitrateAdaptation,
                videoResolution
        });
    }


    @Override
    public String toString() {
        // Each Optional is printed through its own toString, so unset values appear as absent
        // rather than being left out.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);

        helper.add("frameRate", frameRate);
        helper.add("ivaEnabled", ivaEnabled);
        helper.add("compressionStandard", compressionStandard);
        helper.add("audioFormat", audioFormat);
        helper.add("streamingTechnology", streamingTechnology);
        helper.add("drm", drm);
        helper.add("frameRateFeature", frameRateFeature);
        helper.add("adInsertion", adInsertion);
        helper.add("thumbnailRepresentation", thumbnailRepresentation);
        helper.add("assetVideoDefinition", assetVideoDefinition);
        helper.add("duration", duration);
        helper.add("dynamicRangeFormat", dynamicRangeFormat);
        helper.add("bitrateAdaptation", bitrateAdaptation);
        helper.add("videoResolution", videoResolution);

        return helper.toString();
    }


    /** Builder for [VendedSyeAssetMetadata]. */
    public static class Builder {
        /**
         * Plain public mutable fields that the Parser assigns directly; null means "not set" and
         * becomes an absent Optional in the built object.
         */
        public FrameRate frameRate;
        /**
         * Defaults to false when the parser never assigns it.
         */
        public boolean ivaEnabled;
        public Encode compressionStandard;
        public AudioFormat audioFormat;
        public StreamingTechnology streamingTechnology;
        public Drm drm;
        public FrameRateFeature frameRateFeature;
        public AdInsertion adInsertion;
        public ThumbnailRepresentation thumbnailRepresentation;
        public VideoQuality assetVideoDefinition;
        public String duration;
        public HdrFormat dynamicRangeFormat;
        public BitrateAdaptation bitrateAdaptation;
        public VideoResolution videoResolution;
    }


    /** Performs parsing of [VendedSyeAssetMetadata]. */
    public static class Parser extends JacksonJsonParserBase<VendedSyeAssetMetadata> {

        /**
         * One EnumParser per enum type, created with each Parser and reused across every parse
         * call on that instance.
         */
        private final EnumParser<HdrFormat> mHdrFormatParser = new EnumParser<>(HdrFormat.class);
        private final EnumParser<Drm> mDrmSupportedParser = new EnumParser<>(Drm.class);
        private final EnumParser<AdInsertion> mAdInsertionParser = new EnumParser<>(AdInsertion.class);
        private final EnumParser<FrameRateFeature> mFrameRateFeatureParser = new EnumParser<>(FrameRateFeature.class);
        private final EnumParser<AudioFormat> mAudioFormatSupportedParser = new EnumParser<>(AudioFormat.class);
        private final EnumParser<VideoResolution> mVideoResolutionParser = new EnumParser<>(VideoResolution.class);
        private final EnumParser<FrameRate> mFrameRateParser = new EnumParser<>(FrameRate.class);
        private final EnumParser<ThumbnailRepresentation> mThumbnailRepresentationParser = new EnumParser<>(ThumbnailRepresentation.class);
        private final EnumParser<Encode> mEncodeParser = new EnumParser<>(Encode.class);
        private final EnumParser<BitrateAdaptation> mBitrateAdaptationParser = new EnumParser<>(BitrateAdaptation.class);
        private final EnumParser<StreamingTechnology> mStreamingTechnologyParser = new EnumParser<>(StreamingTechnology.class);
        /**
         * The shared string parser instance, used only for duration.
         */
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
        private final EnumParser<VideoQuality> mVideoQualitySupportedParser = new EnumParser<>(VideoQuality.class);


        /**
         * The ObjectMapper is handed to the base class.
         */
        public Parser(final ObjectMapper om) {
            super(om);
        }


        /**
         * Streaming path: the caller must leave the parser on the START_OBJECT token of this
         * object, and the loop reads fields until the token stream leaves that object.
         */
        private VendedSyeAssetMetadata parseInternal(final JsonParser parser) throws IOException, JsonParseException,
                JsonContractException {
            Builder builder = new Builder();
            // Checks the start-token precondition before any field is read, so a parser left on
            // the wrong token is reported here and not partway through the fields.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            while (true) {
                // Each pass advances by one token; once the value of a field has been consumed in
                // full, the next token is either the next FIELD_NAME or the token that ends the
                // object.
                JsonToken token = parser.nextToken();
                // Stops at the first token that is no longer inside this object, which ends the
                // loop and leads to building the result.
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }

                // Only field names start a case; any other token is stepped over without assigning
                // anything.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                String name = parser.getCurrentName();
                // Moves from the key onto its value, so innerToken is the first token of the value
                // and each field parser starts on it.
                parser.nextToken();
                JsonToken innerToken = parser.getCurrentToken();
                try {
                    switch (name) {
                        case "compressionStandard":
                            // JSON null is checked for first and mapped to null, so
                            // {"compressionStandard": null} and a missing key both give an absent
                            // Optional. With duplicate keys the later one wins, because each case
                            // simply overwrites the Builder field.
                            builder.compressionStandard = (innerToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : mEncodeParser.parse(parser);

                            break;
                        case "ivaEnabled":
                            // A null ivaEnabled cannot be stored in a boolean, so it is treated as
                            // a contract failure; the catch below logs it and ivaEnabled keeps
                            // false or any earlier value.
                            if (innerToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field ivaEnabled can't be null");
                            }

                            // Only reached for non-null tokens; a value that is not a boolean
                            // surfaces through this call.
                            builder.ivaEnabled = SimpleParsers.parsePrimitiveBoolean(parser);

                            break;
                        case "audioFormat":
                            builder.audioFormat = (innerToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : mAudioFormatSupportedParser.parse(parser);

                            break;
                        case "videoResolution":
                            builder.videoResolution = (innerToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : mVideoResolutionParser.parse(parser);

                            break;
                        case "frameRate":
                            builder.frameRate = (innerToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : mFrameRateParser.parse(parser);

                            break;
                        case "thumbnailRepresentation":
                            builder.thumbnailRepresentation = (innerToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : mThumbnailRepresentationParser.parse(parser);

                            break;
                        case "bitrateAdaptation":
                            builder.bitrateAdaptation = (innerToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : mBitrateAdaptationParser.parse(parser);

                            break;
                        case "streamingTechnology":
                            builder.streamingTechnology = (innerToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : mStreamingTechnologyParser.parse(parser);

                            break;
                        case "duration":
                            // Duration is read as text, so for example "PT30S" is stored as is.
                            builder.duration = (innerToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : mStringParser.parse(parser);

                            break;
                        case "drm":
                            builder.drm = (innerToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : mDrmSupportedParser.parse(parser);

                            break;
                        case "assetVideoDefinition":
                            builder.assetVideoDefinition = (innerToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : mVideoQualitySupportedParser.parse(parser);

                            break;
                        case "adInsertion":
                            builder.adInsertion = (innerToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : mAdInsertionParser.parse(parser);

                            break;
                        case "dynamicRangeFormat":
                            builder.dynamicRangeFormat = (innerToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : mHdrFormatParser.parse(parser);

                            break;
                        case "frameRateFeature":
                            builder.frameRateFeature = (innerToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : mFrameRateFeatureParser.parse(parser);

                            break;
                        default:
                            // An unknown key may hold an object or array; skipChildren moves past
                            // its whole contents, so its nested FIELD_NAME tokens are not read as
                            // fields of this object. For a scalar value it has nothing to skip,
                            // and the next nextToken moves past it.
                            parser.skipChildren();
                    }
                } catch (JsonContractException jce) {
                    // Contract failures are caught per field, logged with the field name, and the
                    // loop continues. For example {"drm": null, "ivaEnabled": null, "x": {"a": 1}}
                    // yields an absent drm, a logged error and ivaEnabled false, with x skipped.
                    // Other IOExceptions are not caught and end the parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, name + " failed to parse " +
                            "when parsing VendedSyeAssetMetadata so we may drop this from the response (if field " +
                            "was required). Will try to continue parsing.");
                }
            }

            // Every field that was not assigned stays null in the Builder and becomes absent here.
            return new VendedSyeAssetMetadata(builder);
        }


        /**
         * Tree path: it mirrors the streaming switch case for case, but it reads each value from a
         * child node instead of from the token stream, so the two paths must be changed together.
         */
        private VendedSyeAssetMetadata parseInternal(final JsonNode rootNode) throws IOException, JsonContractException {
            // Rejects a root that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(rootNode, "VendedSyeAssetMetadata");
            Builder builder = new Builder();

            // Visits the object's field names in iteration order and looks up each value by name.
            for (Iterator<String> iterator = rootNode.fieldNames(); iterator.hasNext();) {
                String name = iterator.next();
                JsonNode innerNode = rootNode.get(name);

                try {
                    switch (name) {
                        case "compressionStandard":
                            // isNull() is true only for an explicit JSON null; a missing key never
                            // reaches the switch and simply leaves the Builder value null.
                            builder.compressionStandard = (innerNode.isNull())
                                    ? null
                                    : mEncodeParser.parse(innerNode);

                            break;
                        case "ivaEnabled":
                            // Same rule as the streaming path: a null ivaEnabled is a logged
                            // contract failure that leaves the Builder value unchanged.
                            if (innerNode.isNull()) {
                                throw new JsonContractException("primitive field ivaEnabled can't be null");
                            }

                            // Reads the boolean from the node itself instead of from a token.
                            builder.ivaEnabled = SimpleParsers.parsePrimitiveBoolean(innerNode);

                            break;
                        case "audioFormat":
                            builder.audioFormat = (innerNode.isNull())
                                    ? null
                                    : mAudioFormatSupportedParser.parse(innerNode);

                            break;
                        case "videoResolution":
                            builder.videoResolution = (innerNode.isNull())
                                    ? null
                                    : mVideoResolutionParser.parse(innerNode);

                            break;
                        case "frameRate":
                            builder.frameRate = (innerNode.isNull())
                                    ? null
                                    : mFrameRateParser.parse(innerNode);

                            break;
                        case "thumbnailRepresentation":
                            builder.thumbnailRepresentation = (innerNode.isNull())
                                    ? null
                                    : mThumbnailRepresentationParser.parse(innerNode);

                            break;
                        case "bitrateAdaptation":
                            builder.bitrateAdaptation = (innerNode.isNull())
                                    ? null
                                    : mBitrateAdaptationParser.parse(innerNode);

                            break;
                        case "streamingTechnology":
                            builder.streamingTechnology = (innerNode.isNull())
                                    ? null
                                    : mStreamingTechnologyParser.parse(innerNode);

                            break;
                        case "duration":
                            // Duration again stays a string, matching the streaming path.
                            builder.duration = (innerNode.isNull())
                                    ? null
                                    : mStringParser.parse(innerNode);

                            break;
                        case "drm":
                            builder.drm = (innerNode.isNull())
                                    ? null
                                    : mDrmSupportedParser.parse(innerNode);

                            break;
                        case "assetVideoDefinition":
                            builder.assetVideoDefinition = (innerNode.isNull())
                                    ? null
                                    : mVideoQualitySupportedParser.parse(innerNode);

                            break;
                        case "adInsertion":
                            builder.adInsertion = (innerNode.isNull())
                                    ? null
                                    : mAdInsertionParser.parse(innerNode);

                            break;
                        case "dynamicRangeFormat":
                            builder.dynamicRangeFormat = (innerNode.isNull())
                                    ? null
                                    : mHdrFormatParser.parse(innerNode);

                            break;
                        case "frameRateFeature":
                            builder.frameRateFeature = (innerNode.isNull())
                                    ? null
                                    : mFrameRateFeatureParser.parse(innerNode);

                            break;
                        default:
                            // Nothing to skip in a tree, since unused child nodes are simply not
                            // visited; this is why the streaming path needs skipChildren and this
                            // path does not.
                            break;
                    }
                } catch (JsonContractException jce) {
                    // Same per-field logging and continuation as the streaming path, so both paths
                    // produce the same result for the same bad field.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, name + " failed to parse " +
                            "when parsing VendedSyeAssetMetadata so we may drop this from the response (if field " +
                            "was required). Will try to continue parsing.");
                }
            }

            // Unassigned fields become absent Optionals, just as in the streaming path.
            return new VendedSyeAssetMetadata(builder);
        }


        @Override
        public VendedSyeAssetMetadata parse(final JsonNode node) throws IOException, JsonContractException {
            // Wraps the tree parse in a trace; the finally block ends the trace whether parsing
            // returns or throws.
            ServiceTypesProxy tracer = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The "ParseTree" label tells tree-based parses apart from the streaming "Parse" label
            // in the trace output.
            Object traceHandle = tracer.beginTrace("VendedSyeAssetMetadata:ParseTree");

            try {
                return parseInternal(node);
            } finally {
                tracer.endTrace(traceHandle);
            }
        }


        @Override
        public VendedSyeAssetMetadata parse(final JsonParser parser) throws IOException, JsonParseException,
                JsonContractException {
            // Same trace pattern for the streaming path; the caller must already have the parser
            // on the object's START_OBJECT token.
            ServiceTypesProxy tracer = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceHandle = tracer.beginTrace("VendedSyeAssetMetadata:Parse");

            try {
                // Any exception that parseInternal does not handle per field still ends the trace
                // through the finally block before it reaches the caller.
                return parseInternal(parser);
            } finally {
                tracer.endTrace(traceHandle);
            }
        }
    }
}
