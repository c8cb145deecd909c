/*
 * Holds nine optional stream attributes plus the ivaEnabled flag as an immutable value, and reads
 * that value from JSON. Parser accepts either a Jackson tree node or a streaming JsonParser, fills
 * a mutable Builder key by key, and hands the Builder to the private constructor, which wraps each
 * nullable attribute in Optional. Both paths map JSON null to absent, reject null for ivaEnabled
 * and ignore unknown keys. A field's JsonContractException is reported through ServiceTypesProxy
 * instead of aborting the parse, so that field keeps its default. equals, hashCode and toString
 * all cover the same ten fields.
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
import com.amazon.urlvending.types.Encode;
import com.amazon.urlvending.types.FrameRate;
import com.amazon.urlvending.types.FrameRateFeature;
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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * This class defines metadata about the Vended Variants.
 */
public class VendedSyeMetadata {
    public final Optional<BitrateAdaptation> bitrateAdaption;
    public final Optional<FrameRate> frameRate;
    public final Optional<VideoQuality> videoQuality;
    public final Optional<AdInsertion> adInsertion;
    public final Optional<HdrFormat> dynamicRange;
    /**
     * Primitive, so it cannot express absence: it is false whenever the JSON omits ivaEnabled or
     * its value fails to parse.
     */
    public final boolean ivaEnabled;
    public final Optional<FrameRateFeature> frameRateFeature;
    public final Optional<StreamingTechnology> streamingTechnology;

    /**
     * Audio format, if present.
     */
    public final Optional<AudioFormat> audioFormat;

    public final Optional<Encode> compressionStandard;

    /**
     * Private, so instances come only from code inside this class, such as Parser. Each null
     * Builder field becomes Optional.absent(); for example, a Builder with only frameRate set
     * yields frameRate present and the other eight Optionals absent.
     */
    private VendedSyeMetadata(final Builder builder) {
        bitrateAdaption = Optional.fromNullable(builder.bitrateAdaption);
        frameRate = Optional.fromNullable(builder.frameRate);
        videoQuality = Optional.fromNullable(builder.videoQuality);
        adInsertion = Optional.fromNullable(builder.adInsertion);
        dynamicRange = Optional.fromNullable(builder.dynamicRange);
        ivaEnabled = builder.ivaEnabled;
        frameRateFeature = Optional.fromNullable(builder.frameRateFeature);
        streamingTechnology = Optional.fromNullable(builder.streamingTechnology);
        audioFormat = Optional.fromNullable(builder.audioFormat);
        compressionStandard = Optional.fromNullable(builder.compressionStandard);
    }

    /**
     * Mutable staging area that the parsers write into. Every reference field starts null and
     * ivaEnabled starts false, and those defaults are what survive for keys that are missing, null
     * or fail to parse.
     */
    public static class Builder {
        public BitrateAdaptation bitrateAdaption;
        public FrameRate frameRate;
        public VideoQuality videoQuality;
        public AdInsertion adInsertion;
        public HdrFormat dynamicRange;
        public boolean ivaEnabled;
        public FrameRateFeature frameRateFeature;
        public StreamingTechnology streamingTechnology;
        public AudioFormat audioFormat;
        public Encode compressionStandard;
    }

    /**
     * Equals operator.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof VendedSyeMetadata)) {
            return false;
        }
        final VendedSyeMetadata other = (VendedSyeMetadata)obj;
        // Compares the same ten fields that hashCode uses, which keeps the two consistent. Two
        // absent Optionals compare equal, and ivaEnabled is boxed for Objects.equal.
        return Objects.equal(bitrateAdaption, other.bitrateAdaption)
               && Objects.equal(frameRate, other.frameRate)
               && Objects.equal(videoQuality, other.videoQuality)
               && Objects.equal(adInsertion, other.adInsertion)
               && Objects.equal(dynamicRange, other.dynamicRange)
               && Objects.equal(ivaEnabled, other.ivaEnabled)
               && Objects.equal(frameRateFeature, other.frameRateFeature)
               && Objects.equal(streamingTechnology, other.streamingTechnology)
               && Objects.equal(audioFormat, other.audioFormat)
               && Objects.equal(compressionStandard, other.compressionStandard);
    }

    /**
     * Hash operator.
     */
    @Override
    public int hashCode() {
        // Arrays.hashCode over the same ten fields that equals compares, so equal instances hash
        // alike; ivaEnabled is autoboxed into the array.
        return Arrays.hashCode(new Object[] {bitrateAdaption, frameRate, videoQuality,
                adInsertion, dynamicRange, ivaEnabled, frameRateFeature, streamingTechnology,
                audioFormat, compressionStandard});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("bitrateAdaption", bitrateAdaption)
                .add("frameRate", frameRate)
                .add("videoQuality", videoQuality)
                .add("adInsertion", adInsertion)
                .add("dynamicRange", dynamicRange)
                .add("ivaEnabled", ivaEnabled)
                .add("frameRateFeature", frameRateFeature)
                .add("streamingTechnology", streamingTechnology)
                .add("audioFormat", audioFormat)
                .add("compressionStandard", compressionStandard)
                .toString();
    }

    /**
     * Turns one JSON object into a VendedSyeMetadata. The two public parse overloads use the same
     * key names and null rules and differ only in how they walk the input.
     */
    public static class Parser extends JacksonJsonParserBase<VendedSyeMetadata> {
        /**
         * One EnumParser per attribute type, created once per Parser instance and reused for every
         * object it parses.
         */
        private final EnumParser<HdrFormat> mHdrFormatParser =
                new EnumParser<>(HdrFormat.class);
        private final EnumParser<FrameRate> mFrameRateParser =
                new EnumParser<>(FrameRate.class);
        private final EnumParser<Encode> mEncodeParser =
                new EnumParser<>(Encode.class);
        private final EnumParser<AdInsertion> mAdInsertionParser =
                new EnumParser<>(AdInsertion.class);
        private final EnumParser<BitrateAdaptation> mBitrateAdaptationParser =
                new EnumParser<>(BitrateAdaptation.class);
        private final EnumParser<FrameRateFeature> mFrameRateFeatureParser =
                new EnumParser<>(FrameRateFeature.class);
        private final EnumParser<StreamingTechnology> mStreamingTechnologyParser =
                new EnumParser<>(StreamingTechnology.class);
        private final EnumParser<AudioFormat> mAudioFormatSupportedParser =
                new EnumParser<>(AudioFormat.class);
        private final EnumParser<VideoQuality> mVideoQualitySupportedParser =
                new EnumParser<>(VideoQuality.class);

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Override
        public VendedSyeMetadata parse(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is ended in finally, so it closes even when an IOException or an uncaught
            // JsonContractException leaves parseInternal.
            final Object trace = proxy.beginTrace("VendedSyeMetadata:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        public VendedSyeMetadata parse(final JsonNode node)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Same tracing as the streaming overload, but under a separate name so that tree
            // parsing can be told apart.
            final Object trace = proxy.beginTrace("VendedSyeMetadata:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        private VendedSyeMetadata parseInternal(final JsonNode node)
                throws IOException, JsonContractException {
            // Rejects anything that is not a JSON object before reading keys, naming this type in
            // the failure.
            JsonParsingUtils.throwIfNotObject(node, "VendedSyeMetadata");

            final Builder builder = new Builder();
            // Unknown keys reach the default branch and are ignored. No skipping is needed here
            // because the tree is already fully built.
            final Iterator<String> keys = node.fieldNames();

            while (keys.hasNext()) {
                final String key = keys.next();
                final JsonNode data = node.get(key);
                try {
                    // Each case maps JSON null to a null Builder field, which the constructor
                    // turns into absent. Any other value goes to the matching EnumParser; if that
                    // parser throws JsonContractException, the exception is caught below and the
                    // field stays as it was.
                    switch(key) {
                        case "bitrateAdaption":
                            if (data.isNull()) {
                                builder.bitrateAdaption = null;
                                break;
                            }
                            builder.bitrateAdaption = mBitrateAdaptationParser.parse(data);
                            break;
                        case "frameRate":
                            if (data.isNull()) {
                                builder.frameRate = null;
                                break;
                            }
                            builder.frameRate = mFrameRateParser.parse(data);
                            break;
                        case "videoQuality":
                            if (data.isNull()) {
                                builder.videoQuality = null;
                                break;
                            }
                            builder.videoQuality = mVideoQualitySupportedParser.parse(data);
                            break;
                        case "adInsertion":
                            if (data.isNull()) {
                                builder.adInsertion = null;
                                break;
                            }
                            builder.adInsertion = mAdInsertionParser.parse(data);
                            break;
                        case "dynamicRange":
                            if (data.isNull()) {
                                builder.dynamicRange = null;
                                break;
                            }
                            builder.dynamicRange = mHdrFormatParser.parse(data);
                            break;
                        case "ivaEnabled":
                            // ivaEnabled is a primitive and cannot hold null, so a JSON null is
                            // treated as a contract violation. The throw is caught by the handler
                            // below, which leaves ivaEnabled at its current value (false unless it
                            // was set earlier).
                            if (data.isNull()) {
                                throw new JsonContractException(
                                        "primitive field ivaEnabled can't be null");
                            }
                            builder.ivaEnabled = SimpleParsers.parsePrimitiveBoolean(data);
                            break;
                        case "frameRateFeature":
                            if (data.isNull()) {
                                builder.frameRateFeature = null;
                                break;
                            }
                            builder.frameRateFeature = mFrameRateFeatureParser.parse(data);
                            break;
                        case "streamingTechnology":
                            if (data.isNull()) {
                                builder.streamingTechnology = null;
                                break;
                            }
                            builder.streamingTechnology = mStreamingTechnologyParser.parse(data);
                            break;
                        case "audioFormat":
                            if (data.isNull()) {
                                builder.audioFormat = null;
                                break;
                            }
                            builder.audioFormat = mAudioFormatSupportedParser.parse(data);
                            break;
                        case "compressionStandard":
                            if (data.isNull()) {
                                builder.compressionStandard = null;
                                break;
                            }
                            builder.compressionStandard = mEncodeParser.parse(data);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // Only JsonContractException is absorbed here: it is reported with the
                    // offending key and the loop moves on to the next key. An IOException still
                    // propagates and ends the parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, key + " failed to parse when"
                        + " parsing VendedSyeMetadata so we may drop this from the response (if"
                        + " field was required). Will try to continue parsing.");
                }
            }
            // The object is built even if every key failed or the JSON object was empty; in that
            // case all Optionals are absent and ivaEnabled is false.
            return new VendedSyeMetadata(builder);
        }

        /**
         * Streaming counterpart of the tree version. The caller must have positioned the parser on
         * the object's START_OBJECT token, since the first check fails otherwise.
         */
        private VendedSyeMetadata parseInternal(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token;
            // Each pass advances one token. Values are consumed inside the switch, so the loop's
            // nextToken moves past the value to whatever follows it.
            while (JsonValidator.isInsideObject(token = parser.nextToken())) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves from the field name onto its value, so valueToken is the value's first
                    // token and each sub-parser starts on it.
                    parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();
                    try {
                        switch(fieldName) {
                            case "bitrateAdaption":
                                // Null is detected from the token type before any sub-parser runs;
                                // for example, {"frameRate": null} sets frameRate to null and the
                                // constructor exposes it as absent.
                                if (valueToken == JsonToken.VALUE_NULL) {
                                    builder.bitrateAdaption = null;
                                    break;
                                }
                                builder.bitrateAdaption = mBitrateAdaptationParser.parse(parser);
                                break;
                            case "frameRate":
                                if (valueToken == JsonToken.VALUE_NULL) {
                                    builder.frameRate = null;
                                    break;
                                }
                                builder.frameRate = mFrameRateParser.parse(parser);
                                break;
                            case "videoQuality":
                                if (valueToken == JsonToken.VALUE_NULL) {
                                    builder.videoQuality = null;
                                    break;
                                }
                                builder.videoQuality = mVideoQualitySupportedParser.parse(parser);
                                break;
                            case "adInsertion":
                                if (valueToken == JsonToken.VALUE_NULL) {
                                    builder.adInsertion = null;
                                    break;
                                }
                                builder.adInsertion = mAdInsertionParser.parse(parser);
                                break;
                            case "dynamicRange":
                                if (valueToken == JsonToken.VALUE_NULL) {
                                    builder.dynamicRange = null;
                                    break;
                                }
                                builder.dynamicRange = mHdrFormatParser.parse(parser);
                                break;
                            case "ivaEnabled":
                                // Same rule as the tree path: a null ivaEnabled throws, the throw
                                // is caught below, and parsing continues with the next field.
                                if (valueToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException(
                                            "primitive field ivaEnabled can't be null");
                                }
                                builder.ivaEnabled = SimpleParsers.parsePrimitiveBoolean(parser);
                                break;
                            case "frameRateFeature":
                                if (valueToken == JsonToken.VALUE_NULL) {
                                    builder.frameRateFeature = null;
                                    break;
                                }
                                builder.frameRateFeature = mFrameRateFeatureParser.parse(parser);
                                break;
                            case "streamingTechnology":
                                if (valueToken == JsonToken.VALUE_NULL) {
                                    builder.streamingTechnology = null;
                                    break;
                                }
                                builder.streamingTechnology =
                                        mStreamingTechnologyParser.parse(parser);
                                break;
                            case "audioFormat":
                                if (valueToken == JsonToken.VALUE_NULL) {
                                    builder.audioFormat = null;
                                    break;
                                }
                                builder.audioFormat = mAudioFormatSupportedParser.parse(parser);
                                break;
                            case "compressionStandard":
                                if (valueToken == JsonToken.VALUE_NULL) {
                                    builder.compressionStandard = null;
                                    break;
                                }
                                builder.compressionStandard = mEncodeParser.parse(parser);
                                break;
                            default:
                                // Unknown keys may hold objects or arrays. skipChildren consumes
                                // the whole nested value so its inner tokens are not mistaken for
                                // fields of this object, and it does nothing for a scalar value.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        // Reports the failing field name and continues the loop; IOException and
                        // JsonParseException are not caught here.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName
                                + " failed to parse when parsing VendedSyeMetadata so we may drop"
                                + " this from the response (if field was required). Will try to"
                                + " continue parsing.");
                    }
                }
            }

            // A key that appears twice is assigned twice, so the last successfully parsed value
            // wins.
            return new VendedSyeMetadata(builder);
        }

    }
}
