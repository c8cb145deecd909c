/*
 * Holds the metadata returned alongside vended asset URLs and builds it from JSON, using either a
 * streaming JsonParser or an already parsed JsonNode tree. Parsing fills a mutable Builder field
 * by field and then hands it to the private constructor. That constructor wraps every nullable
 * reference in a Guava Optional and copies the three booleans as they are. Both parse entry points
 * wrap their work in a profiler trace. A field that fails its contract is reported and skipped, so
 * one bad field does not abort the whole object.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.urlvending.types.AdInsertion;
import com.amazon.urlvending.types.AudioFormat;
import com.amazon.urlvending.types.BitrateAdaptation;
import com.amazon.urlvending.types.Encode;
import com.amazon.urlvending.types.FrameRate;
import com.amazon.urlvending.types.FrameRateFeature;
import com.amazon.urlvending.types.HdrFormat;
import com.amazon.urlvending.types.LiveTimeshifting;
import com.amazon.urlvending.types.SsaiAdAspectControl;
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
import javax.annotation.Nullable;

/**
 * Immutable value type: every field is final and set once from a Builder, and equals, hashCode and
 * toString all cover the same fifteen fields.
 */
public class VendedGetAssetsMetadata {
    /**
     * Each Optional field is absent when the JSON key was missing or explicitly null, or when its
     * value failed to parse, since the Builder field then stays null.
     */
    @Nonnull public final Optional<AudioFormat> audioFormat;
    @Nonnull public final Optional<LiveTimeshifting> liveTimeshifting;
    @Nonnull public final Optional<StreamingTechnology> streamingTechnology;
    @Nonnull public final Optional<FrameRate> frameRate;
    @Nonnull public final Optional<AdInsertion> adInsertion;
    /**
     * The primitive flags cannot be absent: when the key is missing, null, or fails to parse, they
     * keep the Builder's default of false.
     */
    public final boolean isCardStitchedManifestUrl;
    @Nonnull public final Optional<ImmutableList<String>> fulfillmentTokens;
    @Nonnull public final Optional<HdrFormat> dynamicRange;
    @Nonnull public final Optional<BitrateAdaptation> bitrateAdaption;
    @Nonnull public final Optional<FrameRateFeature> frameRateFeature;
    @Nonnull public final Optional<VideoQuality> videoQuality;
    public final boolean pauseAdsDelivered;
    @Nonnull public final Optional<SsaiAdAspectControl> ssaiAdAspectControl;
    @Nonnull public final Optional<Encode> compressionStandard;
    public final boolean staticStitchedManifestDelivered;

    /**
     * Only the Parser calls this constructor; Optional.fromNullable turns each null Builder field
     * into Optional.absent(), which is why the public reference fields are never null.
     */
    private VendedGetAssetsMetadata(@Nonnull final Builder builder) {
        this.audioFormat = Optional.fromNullable(builder.audioFormat);
        this.liveTimeshifting = Optional.fromNullable(builder.liveTimeshifting);
        this.streamingTechnology = Optional.fromNullable(builder.streamingTechnology);
        this.frameRate = Optional.fromNullable(builder.frameRate);
        this.adInsertion = Optional.fromNullable(builder.adInsertion);
        this.isCardStitchedManifestUrl = builder.isCardStitchedManifestUrl;
        this.fulfillmentTokens = Optional.fromNullable(builder.fulfillmentTokens);
        this.dynamicRange = Optional.fromNullable(builder.dynamicRange);
        this.bitrateAdaption = Optional.fromNullable(builder.bitrateAdaption);
        this.frameRateFeature = Optional.fromNullable(builder.frameRateFeature);
        this.videoQuality = Optional.fromNullable(builder.videoQuality);
        this.pauseAdsDelivered = builder.pauseAdsDelivered;
        this.ssaiAdAspectControl = Optional.fromNullable(builder.ssaiAdAspectControl);
        this.compressionStandard = Optional.fromNullable(builder.compressionStandard);
        this.staticStitchedManifestDelivered = builder.staticStitchedManifestDelivered;
    }

    /**
     * Two instances are equal when all fifteen fields match; Optional fields compare by presence
     * and contained value, and the booleans are autoboxed for Objects.equal.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof VendedGetAssetsMetadata)) {
            return false;
        }
        final VendedGetAssetsMetadata rhs = (VendedGetAssetsMetadata)obj;
        // The negated conjunction compared with false gives the same result as the plain
        // conjunction, so the method returns true only when every listed pair is equal.
        return !(Objects.equal(this.audioFormat, rhs.audioFormat) &&
            Objects.equal(this.liveTimeshifting, rhs.liveTimeshifting) &&
            Objects.equal(this.streamingTechnology, rhs.streamingTechnology) &&
            Objects.equal(this.frameRate, rhs.frameRate) &&
            Objects.equal(this.adInsertion, rhs.adInsertion) &&
            Objects.equal(this.isCardStitchedManifestUrl, rhs.isCardStitchedManifestUrl) &&
            Objects.equal(this.fulfillmentTokens, rhs.fulfillmentTokens) &&
            Objects.equal(this.dynamicRange, rhs.dynamicRange) &&
            Objects.equal(this.bitrateAdaption, rhs.bitrateAdaption) &&
            Objects.equal(this.frameRateFeature, rhs.frameRateFeature) &&
            Objects.equal(this.videoQuality, rhs.videoQuality) &&
            Objects.equal(this.pauseAdsDelivered, rhs.pauseAdsDelivered) &&
            Objects.equal(this.ssaiAdAspectControl, rhs.ssaiAdAspectControl) &&
            Objects.equal(this.compressionStandard, rhs.compressionStandard) &&
            Objects.equal(this.staticStitchedManifestDelivered, rhs.staticStitchedManifestDelivered)) == false;
    }

    /**
     * Hashes the same fields in the same set as equals, keeping the two consistent; the boolean
     * fields are boxed into the Object array.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] { 
                this.audioFormat,
                this.liveTimeshifting,
                this.streamingTechnology,
                this.frameRate,
                this.adInsertion,
                this.isCardStitchedManifestUrl,
                this.fulfillmentTokens,
                this.dynamicRange,
                this.bitrateAdaption,
                this.frameRateFeature,
                this.videoQuality,
                this.pauseAdsDelivered,
                this.ssaiAdAspectControl,
                this.compressionStandard,
                this.staticStitchedManifestDelivered});
    }

    /**
     * Optional fields are printed by their own toString, so a missing value shows as absent rather
     * than as null.
     */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("audioFormat", audioFormat);
        helper.add("liveTimeshifting", liveTimeshifting);
        helper.add("streamingTechnology", streamingTechnology);
        helper.add("frameRate", frameRate);
        helper.add("adInsertion", adInsertion);
        helper.add("isCardStitchedManifestUrl", isCardStitchedManifestUrl);
        helper.add("fulfillmentTokens", fulfillmentTokens);
        helper.add("dynamicRange", dynamicRange);
        helper.add("bitrateAdaption", bitrateAdaption);
        helper.add("frameRateFeature", frameRateFeature);
        helper.add("videoQuality", videoQuality);
        helper.add("pauseAdsDelivered", pauseAdsDelivered);
        helper.add("ssaiAdAspectControl", ssaiAdAspectControl);
        helper.add("compressionStandard", compressionStandard);
        helper.add("staticStitchedManifestDelivered", staticStitchedManifestDelivered);
        return helper.toString();
    }

    /**
     * Mutable staging area filled by the Parser; leaving a reference field null means absent, and
     * the booleans start at false until a JSON value sets them.
     */
    public static class Builder {
        @Nullable public AudioFormat audioFormat;
        @Nullable public LiveTimeshifting liveTimeshifting;
        @Nullable public StreamingTechnology streamingTechnology;
        @Nullable public FrameRate frameRate;
        @Nullable public AdInsertion adInsertion;
        public boolean isCardStitchedManifestUrl;
        @Nullable public ImmutableList<String> fulfillmentTokens;
        @Nullable public HdrFormat dynamicRange;
        @Nullable public BitrateAdaptation bitrateAdaption;
        @Nullable public FrameRateFeature frameRateFeature;
        @Nullable public VideoQuality videoQuality;
        public boolean pauseAdsDelivered;
        @Nullable public SsaiAdAspectControl ssaiAdAspectControl;
        @Nullable public Encode compressionStandard;
        public boolean staticStitchedManifestDelivered;
    }

    /**
     * Parser to go from JSON data to the {@code VendedGetAssetsMetadata} type.
     */
    public static class Parser extends JacksonJsonParserBase<VendedGetAssetsMetadata> {
        /**
         * Each element parser is built once per Parser instance and reused for every parse call,
         * for both the streaming and the tree paths.
         */
        private final EnumParser<HdrFormat> mHdrFormatParser;
        private final EnumParser<AdInsertion> mAdInsertionParser;
        private final EnumParser<FrameRateFeature> mFrameRateFeatureParser;
        private final EnumParser<SsaiAdAspectControl> mSsaiAdAspectControlParser;
        private final EnumParser<AudioFormat> mAudioFormatSupportedParser;
        private final EnumParser<FrameRate> mFrameRateParser;
        private final EnumParser<Encode> mEncodeParser;
        private final ListParser<String> mFulfillmentTokenListParser;
        private final EnumParser<BitrateAdaptation> mBitrateAdaptationParser;
        private final EnumParser<StreamingTechnology> mStreamingTechnologyParser;
        private final EnumParser<VideoQuality> mVideoQualitySupportedParser;
        private final EnumParser<LiveTimeshifting> mLiveTimeshiftingParser;

        /**
         * The ObjectMapper goes only to the base class; the field-level parsers take just the
         * target type.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mHdrFormatParser = new EnumParser<>(HdrFormat.class);
            mAdInsertionParser = new EnumParser<>(AdInsertion.class);
            mFrameRateFeatureParser = new EnumParser<>(FrameRateFeature.class);
            mSsaiAdAspectControlParser = new EnumParser<>(SsaiAdAspectControl.class);
            mAudioFormatSupportedParser = new EnumParser<>(AudioFormat.class);
            mFrameRateParser = new EnumParser<>(FrameRate.class);
            mEncodeParser = new EnumParser<>(Encode.class);
            // Parses the fulfillmentTokens array element by element as strings into the
            // ImmutableList type that the Builder field holds.
            mFulfillmentTokenListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
            mBitrateAdaptationParser = new EnumParser<>(BitrateAdaptation.class);
            mStreamingTechnologyParser = new EnumParser<>(StreamingTechnology.class);
            mVideoQualitySupportedParser = new EnumParser<>(VideoQuality.class);
            mLiveTimeshiftingParser = new EnumParser<>(LiveTimeshifting.class);
        }

        /**
         * Streaming variant: the caller must have left the parser positioned on the object's
         * START_OBJECT token, and on return the parser has been advanced through the object's
         * tokens.
         */
        private VendedGetAssetsMetadata parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Fails with a contract error before any field is read if the current token is not the
            // start of an object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Walks tokens until JsonValidator.isInsideObject reports that the current token is no
            // longer inside the object; each case must consume its whole value so the next
            // nextToken lands on the following field name.
            for (JsonToken current = jp.nextToken(); JsonValidator.isInsideObject(current); current = jp.nextToken()) {
                // Only field names start a key/value pair; any other token reached here is passed
                // over.
                if (current != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = jp.getCurrentName();
                // Moves from the field name to its value, so fieldToken is the value's first
                // token, for example VALUE_NULL for "audioFormat": null.
                jp.nextToken();
                final JsonToken fieldToken = jp.getCurrentToken();

                try {
                    switch (fieldName) {
                        case "audioFormat":
                            // An explicit JSON null leaves the field absent without calling the
                            // enum parser; any other value is handed to the enum parser with the
                            // parser sitting on that value.
                            builder.audioFormat = (fieldToken == JsonToken.VALUE_NULL) ? null : mAudioFormatSupportedParser.parse(jp);
                            break;
                        case "liveTimeshifting":
                            builder.liveTimeshifting = (fieldToken == JsonToken.VALUE_NULL) ? null : mLiveTimeshiftingParser.parse(jp);
                            break;
                        case "streamingTechnology":
                            builder.streamingTechnology = (fieldToken == JsonToken.VALUE_NULL) ? null : mStreamingTechnologyParser.parse(jp);
                            break;
                        case "frameRate":
                            builder.frameRate = (fieldToken == JsonToken.VALUE_NULL) ? null : mFrameRateParser.parse(jp);
                            break;
                        case "adInsertion":
                            builder.adInsertion = (fieldToken == JsonToken.VALUE_NULL) ? null : mAdInsertionParser.parse(jp);
                            break;
                        case "isCardStitchedManifestUrl":
                            // A JSON null cannot map onto a primitive boolean, so it is treated as
                            // a contract failure; the catch below logs it and the flag keeps its
                            // earlier value, false unless an earlier duplicate key set it.
                            if (fieldToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field isCardStitchedManifestUrl can't be null");
                            }
                            builder.isCardStitchedManifestUrl = SimpleParsers.parsePrimitiveBoolean(jp);
                            break;
                        case "fulfillmentTokens":
                            // The list parser consumes the whole array, which keeps the outer loop
                            // aligned on the next field name.
                            builder.fulfillmentTokens = (fieldToken == JsonToken.VALUE_NULL) ? null : mFulfillmentTokenListParser.parse(jp);
                            break;
                        case "dynamicRange":
                            builder.dynamicRange = (fieldToken == JsonToken.VALUE_NULL) ? null : mHdrFormatParser.parse(jp);
                            break;
                        case "bitrateAdaption":
                            builder.bitrateAdaption = (fieldToken == JsonToken.VALUE_NULL) ? null : mBitrateAdaptationParser.parse(jp);
                            break;
                        case "frameRateFeature":
                            builder.frameRateFeature = (fieldToken == JsonToken.VALUE_NULL) ? null : mFrameRateFeatureParser.parse(jp);
                            break;
                        case "videoQuality":
                            builder.videoQuality = (fieldToken == JsonToken.VALUE_NULL) ? null : mVideoQualitySupportedParser.parse(jp);
                            break;
                        case "pauseAdsDelivered":
                            if (fieldToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field pauseAdsDelivered can't be null");
                            }
                            builder.pauseAdsDelivered = SimpleParsers.parsePrimitiveBoolean(jp);
                            break;
                        case "ssaiAdAspectControl":
                            builder.ssaiAdAspectControl = (fieldToken == JsonToken.VALUE_NULL) ? null : mSsaiAdAspectControlParser.parse(jp);
                            break;
                        case "compressionStandard":
                            builder.compressionStandard = (fieldToken == JsonToken.VALUE_NULL) ? null : mEncodeParser.parse(jp);
                            break;
                        case "staticStitchedManifestDelivered":
                            if (fieldToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field staticStitchedManifestDelivered can't be null");
                            }
                            builder.staticStitchedManifestDelivered = SimpleParsers.parsePrimitiveBoolean(jp);
                            break;
                        // Unknown keys are ignored; skipChildren skips past a nested object or
                        // array, so its inner field names are not mistaken for fields of this
                        // object, and it does nothing for a scalar value.
                        default:
                            jp.skipChildren();
                            break;
                    }
                } catch (final JsonContractException ex) {
                    // Only JsonContractException is caught here, so IOException and
                    // JsonParseException still end the parse. For example,
                    // {"audioFormat":null,"pauseAdsDelivered":null,"x":{"a":1}} yields an absent
                    // audioFormat, a logged error and false for pauseAdsDelivered, with x skipped.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing VendedGetAssetsMetadata"
                        + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Every field that was never set becomes absent or false in the built object, so an
            // empty JSON object yields all-absent Optionals and three false flags.
            return new VendedGetAssetsMetadata(builder);
        }

        /**
         * Tree variant: it follows the same field rules as the streaming variant but reads values
         * from child nodes, so it needs no token positioning.
         */
        private VendedGetAssetsMetadata parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Rejects any node that is not a JSON object before iteration begins.
            JsonParsingUtils.throwIfNotObject(node, "VendedGetAssetsMetadata");

            final Builder builder = new Builder();
            // Keys are visited in the order fieldNames returns them, and each key is visited once
            // per node.
            Iterator<String> it = node.fieldNames();
            while (it.hasNext()) {
                final String fieldName = it.next();
                // node.get returns the child for the current key; a JSON null child is a null
                // node, checked below with isNull.
                final JsonNode fieldNode = node.get(fieldName);

                try {
                    switch (fieldName) {
                        case "audioFormat":
                            // Same null rule as the streaming path: a JSON null gives an absent
                            // field, and anything else goes to the enum parser's node overload.
                            builder.audioFormat = fieldNode.isNull() ? null : mAudioFormatSupportedParser.parse(fieldNode);
                            break;
                        case "liveTimeshifting":
                            builder.liveTimeshifting = fieldNode.isNull() ? null : mLiveTimeshiftingParser.parse(fieldNode);
                            break;
                        case "streamingTechnology":
                            builder.streamingTechnology = fieldNode.isNull() ? null : mStreamingTechnologyParser.parse(fieldNode);
                            break;
                        case "frameRate":
                            builder.frameRate = fieldNode.isNull() ? null : mFrameRateParser.parse(fieldNode);
                            break;
                        case "adInsertion":
                            builder.adInsertion = fieldNode.isNull() ? null : mAdInsertionParser.parse(fieldNode);
                            break;
                        case "isCardStitchedManifestUrl":
                            // Null for a primitive flag raises a contract failure, which is caught
                            // below; the flag then stays false.
                            if (fieldNode.isNull()) {
                                throw new JsonContractException("primitive field isCardStitchedManifestUrl can't be null");
                            }
                            builder.isCardStitchedManifestUrl = SimpleParsers.parsePrimitiveBoolean(fieldNode);
                            break;
                        case "fulfillmentTokens":
                            builder.fulfillmentTokens = fieldNode.isNull() ? null : mFulfillmentTokenListParser.parse(fieldNode);
                            break;
                        case "dynamicRange":
                            builder.dynamicRange = fieldNode.isNull() ? null : mHdrFormatParser.parse(fieldNode);
                            break;
                        case "bitrateAdaption":
                            builder.bitrateAdaption = fieldNode.isNull() ? null :
                                mBitrateAdaptationParser.parse(fieldNode);
                            break;
                        case "frameRateFeature":
                            builder.frameRateFeature = fieldNode.isNull() ? null : mFrameRateFeatureParser.parse(fieldNode);
                            break;
                        case "videoQuality":
                            builder.videoQuality = fieldNode.isNull() ? null : mVideoQualitySupportedParser.parse(fieldNode);
                            break;
                        case "pauseAdsDelivered":
                            if (fieldNode.isNull()) {
                                throw new JsonContractException("primitive field pauseAdsDelivered can't be null");
                            }
                            builder.pauseAdsDelivered = SimpleParsers.parsePrimitiveBoolean(fieldNode);
                            break;
                        case "ssaiAdAspectControl":
                            builder.ssaiAdAspectControl = fieldNode.isNull() ? null :
                                mSsaiAdAspectControlParser.parse(fieldNode);
                            break;
                        case "compressionStandard":
                            builder.compressionStandard = fieldNode.isNull() ? null : mEncodeParser.parse(fieldNode);
                            break;
                        case "staticStitchedManifestDelivered":
                            if (fieldNode.isNull()) {
                                throw new JsonContractException("primitive field staticStitchedManifestDelivered can't be null");
                            }
                            builder.staticStitchedManifestDelivered = SimpleParsers.parsePrimitiveBoolean(fieldNode);
                            break;
                        // Unknown keys need no skipping in tree mode because each child is read
                        // independently by key.
                        default:
                            break;
                    }
                } catch (final JsonContractException ex) {
                    // As in the streaming path, only contract failures are logged and tolerated
                    // here; the loop then moves on to the next key.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing VendedGetAssetsMetadata"
                        + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // The built object holds whatever fields parsed successfully; failed or missing fields
            // are absent or false.
            return new VendedGetAssetsMetadata(builder);
        }

        /**
         * Streaming entry point: it times the parse under its own trace label so that it is kept
         * apart from tree parsing.
         */
        @Override
        public VendedGetAssetsMetadata parse(final JsonParser p) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy profiler = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The token returned by beginTrace must be passed back to endTrace to close this
            // trace.
            final Object traceToken = profiler.beginTrace("VendedGetAssetsMetadata:Parse");
            try {
                return this.parseInternal(p);
            } finally {
                // Running in finally means the trace is closed even when parseInternal throws.
                profiler.endTrace(traceToken);
            }
        }

        /**
         * Tree entry point, traced under a separate label so that tree parses and streaming parses
         * can be told apart.
         */
        @Override
        public VendedGetAssetsMetadata parse(final JsonNode n) throws IOException, JsonContractException {
            final ServiceTypesProxy profiler = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // As in the streaming entry point, the trace token is closed in finally whether or not
            // parsing succeeds.
            final Object traceToken = profiler.beginTrace("VendedGetAssetsMetadata:ParseTree");
            try {
                return this.parseInternal(n);
            } finally {
                profiler.endTrace(traceToken);
            }
        }
    }
}
