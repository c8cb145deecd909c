/*
 * Holds the optional metadata returned for one vended URL tuple and builds it from JSON in two
 * parallel ways: from a streaming Jackson JsonParser or from an already-read JsonNode tree. Both
 * ways fill a mutable Builder one field at a time and then pass it to the private constructor. The
 * constructor wraps each builder value in a Guava Optional, so keys that are missing, set to JSON
 * null, or rejected by their parser all become absent. Each public parse method opens a trace on
 * the shared ServiceTypesProxy singleton and closes it in a finally block around the matching
 * parseInternal. A JsonContractException from a single field is reported to that proxy and the
 * field is left unset, so one bad value does not stop the rest of the object from being read.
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
import com.amazon.urlvending.types.LiveTimeshifting;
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

/**
 * A VendedAssetMetadata is, for a specific tuple vended from Urls, all of the metadata
 * sent back related to that tuple. All fields are optional.
 */
public class VendedAssetMetadata {

    /**
     * Every field is set through Optional.fromNullable, so none of them is ever null. An absent
     * value cannot show whether the key was missing, was JSON null, or failed to parse.
     */
    public final Optional<AdInsertion> adInsertion;
    public final Optional<Encode> compressionStandard;
    public final Optional<Drm> drm;
    public final Optional<FrameRate> frameRate;
    /**
     * Kept as the raw JSON string. Nothing in this class converts it to a number or a time unit.
     */
    public final Optional<String> duration;
    public final Optional<LiveTimeshifting> liveTimeshifting;
    public final Optional<VideoResolution> videoResolution;
    public final Optional<HdrFormat> dynamicRangeFormat;
    public final Optional<ThumbnailRepresentation> thumbnailRepresentation;
    public final Optional<BitrateAdaptation> bitrateAdaptation;
    /**
     * Also kept as the raw string produced by the shared string parser.
     */
    public final Optional<String> fulfillmentId;
    public final Optional<VideoQuality> assetVideoDefinition;
    public final Optional<AudioFormat> audioFormat;
    public final Optional<StreamingTechnology> streamingTechnology;
    public final Optional<FrameRateFeature> frameRateFeature;

    /**
     * Only code inside this class, such as the nested Parser, can call this constructor. It copies
     * each builder reference once, so changing the builder afterwards does not alter the instance.
     */
    private VendedAssetMetadata(@Nonnull final Builder builder) {

        this.adInsertion = Optional.fromNullable(builder.adInsertion);
        this.compressionStandard = Optional.fromNullable(builder.compressionStandard);
        this.drm = Optional.fromNullable(builder.drm);
        this.frameRate = Optional.fromNullable(builder.frameRate);
        this.duration = Optional.fromNullable(builder.duration);
        this.liveTimeshifting = Optional.fromNullable(builder.liveTimeshifting);
        this.videoResolution = Optional.fromNullable(builder.videoResolution);
        this.dynamicRangeFormat = Optional.fromNullable(builder.dynamicRangeFormat);
        this.thumbnailRepresentation = Optional.fromNullable(builder.thumbnailRepresentation);
        this.bitrateAdaptation = Optional.fromNullable(builder.bitrateAdaptation);
        this.fulfillmentId = Optional.fromNullable(builder.fulfillmentId);
        this.assetVideoDefinition = Optional.fromNullable(builder.assetVideoDefinition);
        this.audioFormat = Optional.fromNullable(builder.audioFormat);
        this.streamingTechnology = Optional.fromNullable(builder.streamingTechnology);
        this.frameRateFeature = Optional.fromNullable(builder.frameRateFeature);

    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(@javax.annotation.Nullable final Object obj) {
        // Identity shortcut that skips the fifteen field comparisons when both references are the
        // same object.
        if (obj == this) {
            return true;
        }
        // This test also returns false for null, because instanceof is false for a null reference.
        if (!(obj instanceof VendedAssetMetadata)) {
            return false;
        }
        final VendedAssetMetadata other = (VendedAssetMetadata)obj;
        // Optionals compare by their contents, and two absent values are equal. So two instances
        // parsed from JSON that differ only in missing versus null keys compare equal.
        return
            (Objects.equal(this.adInsertion, other.adInsertion)) &&
            (Objects.equal(this.compressionStandard, other.compressionStandard)) &&
            (Objects.equal(this.drm, other.drm)) &&
            (Objects.equal(this.frameRate, other.frameRate)) &&
            (Objects.equal(this.duration, other.duration)) &&
            (Objects.equal(this.liveTimeshifting, other.liveTimeshifting)) &&
            (Objects.equal(this.videoResolution, other.videoResolution)) &&
            (Objects.equal(this.dynamicRangeFormat, other.dynamicRangeFormat)) &&
            (Objects.equal(this.thumbnailRepresentation, other.thumbnailRepresentation)) &&
            (Objects.equal(this.bitrateAdaptation, other.bitrateAdaptation)) &&
            (Objects.equal(this.fulfillmentId, other.fulfillmentId)) &&
            (Objects.equal(this.assetVideoDefinition, other.assetVideoDefinition)) &&
            (Objects.equal(this.audioFormat, other.audioFormat)) &&
            (Objects.equal(this.streamingTechnology, other.streamingTechnology)) &&
            (Objects.equal(this.frameRateFeature, other.frameRateFeature));
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal instances get equal hash codes.
        // Array order affects the hash value but not correctness.
        return Arrays.hashCode(new Object[] {
            this.adInsertion,
            this.compressionStandard,
            this.drm,
            this.frameRate,
            this.duration,
            this.liveTimeshifting,
            this.videoResolution,
            this.dynamicRangeFormat,
            this.thumbnailRepresentation,
            this.bitrateAdaptation,
            this.fulfillmentId,
            this.assetVideoDefinition,
            this.audioFormat,
            this.streamingTechnology,
            this.frameRateFeature
        });
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Every field is printed, including absent ones, so the output always lists all fifteen
        // names in declaration order.
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("adInsertion", this.adInsertion);
        toStringHelper.add("compressionStandard", this.compressionStandard);
        toStringHelper.add("drm", this.drm);
        toStringHelper.add("frameRate", this.frameRate);
        toStringHelper.add("duration", this.duration);
        toStringHelper.add("liveTimeshifting", this.liveTimeshifting);
        toStringHelper.add("videoResolution", this.videoResolution);
        toStringHelper.add("dynamicRangeFormat", this.dynamicRangeFormat);
        toStringHelper.add("thumbnailRepresentation", this.thumbnailRepresentation);
        toStringHelper.add("bitrateAdaptation", this.bitrateAdaptation);
        toStringHelper.add("fulfillmentId", this.fulfillmentId);
        toStringHelper.add("assetVideoDefinition", this.assetVideoDefinition);
        toStringHelper.add("audioFormat", this.audioFormat);
        toStringHelper.add("streamingTechnology", this.streamingTechnology);
        toStringHelper.add("frameRateFeature", this.frameRateFeature);
        return toStringHelper.toString();
    }

    /**
     * Turns JSON into VendedAssetMetadata. It keeps one EnumParser per enum field type, and these
     * are created fresh for each Parser instance. The two string fields share a single string
     * parser.
     */
    public static class Parser extends JacksonJsonParserBase<VendedAssetMetadata> {

        /**
         * The field name says HDR, but this parser fills dynamicRangeFormat. Keep the pairing if
         * either side is renamed.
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
         * Shared singleton instance, used for both duration and fulfillmentId.
         */
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
        private final EnumParser<VideoQuality> mVideoQualitySupportedParser = new EnumParser<>(VideoQuality.class);
        private final EnumParser<LiveTimeshifting> mLiveTimeshiftingParser = new EnumParser<>(LiveTimeshifting.class);

        /**
         * The mapper is only passed to the base class; nothing in this class uses it directly.
         */
        public Parser(@Nonnull final ObjectMapper obj) {
            super(obj);
        }

        /**
         * Streaming entry point. Its trace label differs from the tree path's, so the two can be
         * told apart in traces.
         */
        @Override
        @Nonnull
        public VendedAssetMetadata parse(final JsonParser jParser)
            throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy stProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceHolder = stProxy.beginTrace("VendedAssetMetadata:Parse");
            try {
                return this.parseInternal(jParser);
            } finally {
                // Runs in finally, so the trace is closed even when parseInternal throws
                // IOException or JsonContractException.
                stProxy.endTrace(traceHolder);
            }
        }

        @Nonnull
        private VendedAssetMetadata parseInternal(@Nonnull final JsonParser jParser)
            throws IOException, JsonParseException, JsonContractException {

            // All builder fields start as null. Any key that never appears ends up as an absent
            // Optional.
            final Builder builder = new VendedAssetMetadata.Builder();

            // Precondition: the caller must already have advanced the parser onto this object's
            // START_OBJECT token. The check runs against that current token before any field is
            // read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jParser.getCurrentToken(), jParser);

            JsonToken token;

            // Reads one token per pass until JsonValidator says the token is no longer inside the
            // object. Each value is fully consumed in the body, so the loop only meets this
            // object's own field names.
            while (JsonValidator.isInsideObject(token = jParser.nextToken())) {
                if (token == JsonToken.FIELD_NAME) {
                    // The name is saved before moving to the value, so the switch and the error
                    // message below both use it.
                    final String nextFieldName = jParser.getCurrentName();
                    // Move to the value to get its current token
                    jParser.nextToken();
                    // Refreshes token to the value token, so every null check below tests the
                    // value and not the field name.
                    token = jParser.getCurrentToken();
                    // The try sits inside the loop, so a failure is limited to this one field and
                    // the loop goes on with the next key.
                    try {
                        // Duplicate keys overwrite each other, and the last one wins. For example,
                        // {"drm":"x","drm":null} leaves drm absent.
                        switch (nextFieldName) {
                            case "adInsertion":
                                // JSON null is checked before the parser is called, so the enum
                                // parser never sees VALUE_NULL. A null value simply leaves the
                                // field absent.
                                builder.adInsertion = token == JsonToken.VALUE_NULL ? null : this.mAdInsertionParser.parse(jParser);
                                break;
                            case "compressionStandard":
                                builder.compressionStandard = token == JsonToken.VALUE_NULL ? null : this.mEncodeParser.parse(jParser);
                                break;
                            case "drm":
                                builder.drm = token == JsonToken.VALUE_NULL ? null : this.mDrmSupportedParser.parse(jParser);
                                break;
                            case "frameRate":
                                builder.frameRate = token == JsonToken.VALUE_NULL ? null : this.mFrameRateParser.parse(jParser);
                                break;
                            case "duration":
                                builder.duration = token == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jParser);
                                break;
                            case "liveTimeshifting":
                                builder.liveTimeshifting = token == JsonToken.VALUE_NULL ? null : this.mLiveTimeshiftingParser.parse(jParser);
                                break;
                            case "videoResolution":
                                builder.videoResolution = token == JsonToken.VALUE_NULL ? null : this.mVideoResolutionParser.parse(jParser);
                                break;
                            case "dynamicRangeFormat":
                                builder.dynamicRangeFormat = token == JsonToken.VALUE_NULL ? null : this.mHdrFormatParser.parse(jParser);
                                break;
                            case "thumbnailRepresentation":
                                builder.thumbnailRepresentation = token == JsonToken.VALUE_NULL ? null : this.mThumbnailRepresentationParser.parse(jParser);
                                break;
                            case "bitrateAdaptation":
                                builder.bitrateAdaptation = token == JsonToken.VALUE_NULL ? null : this.mBitrateAdaptationParser.parse(jParser);
                                break;
                            case "fulfillmentId":
                                builder.fulfillmentId = token == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jParser);
                                break;
                            case "assetVideoDefinition":
                                builder.assetVideoDefinition = token == JsonToken.VALUE_NULL ? null : this.mVideoQualitySupportedParser.parse(jParser);
                                break;
                            case "audioFormat":
                                builder.audioFormat = token == JsonToken.VALUE_NULL ? null : this.mAudioFormatSupportedParser.parse(jParser);
                                break;
                            case "streamingTechnology":
                                builder.streamingTechnology = token == JsonToken.VALUE_NULL ? null : this.mStreamingTechnologyParser.parse(jParser);
                                break;
                            case "frameRateFeature":
                                builder.frameRateFeature = token == JsonToken.VALUE_NULL ? null : this.mFrameRateFeatureParser.parse(jParser);
                                break;

                            default:
                                // For an unknown key whose value is an object or array,
                                // skipChildren moves to the matching end token. Without it, nested
                                // field names would be read as this object's own keys. For a
                                // scalar value it leaves the parser where it is.
                                jParser.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // Let parsing continue so we gracefully handle missing fields
                        ServiceTypesProxy.SingletonHolder.INSTANCE
                            .exception(e, nextFieldName + " failed to parse when parsing VendedAssetMetadata so we may drop " +
                                                    "this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Fields that failed to parse are left at whatever value the builder already held,
            // usually null. Only JsonContractException is caught; IOException and
            // JsonParseException still reach the caller.
            return new VendedAssetMetadata(builder);
        }

        /**
         * Tree entry point. It mirrors the streaming parse, using its own trace label and the same
         * finally-based cleanup.
         */
        @Override
        @Nonnull
        public VendedAssetMetadata parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy stProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceHolder = stProxy.beginTrace("VendedAssetMetadata:ParseTree");
            try {
                return this.parseInternal(node);
            } finally {
                stProxy.endTrace(traceHolder);
            }
        }

        @Nonnull
        private VendedAssetMetadata parseInternal(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object, using the type name in the error, before
            // any builder work.
            JsonParsingUtils.throwIfNotObject(node, "VendedAssetMetadata");

            final VendedAssetMetadata.Builder builder = new VendedAssetMetadata.Builder();

            // Walks the keys the node actually holds. Fields not present in the node are never
            // visited and stay null in the builder.
            final Iterator<String> fields = node.fieldNames();

            while (fields.hasNext()) {
                final String nextFieldName = fields.next();

                // The name came from this node, so get finds the key. Its value may still be a
                // JSON null node, which the cases below test with isNull.
                final JsonNode nextValue = node.get(nextFieldName);

                try {
                    // Same name-to-field mapping as the streaming switch. If a field is added,
                    // update both switches, the Builder, the constructor, equals, hashCode and
                    // toString together.
                    switch (nextFieldName) {
                        case "adInsertion":
                            // N.B. a null value is NOT considered to be missing.
                            builder.adInsertion = nextValue.isNull() ? null : this.mAdInsertionParser.parse(nextValue);
                            break;
                        case "compressionStandard":
                            // N.B. a null value is NOT considered to be missing.
                            builder.compressionStandard = nextValue.isNull() ? null : this.mEncodeParser.parse(nextValue);
                            break;
                        case "drm":
                            // N.B. a null value is NOT considered to be missing.
                            builder.drm = nextValue.isNull() ? null : this.mDrmSupportedParser.parse(nextValue);
                            break;
                        case "frameRate":
                            // N.B. a null value is NOT considered to be missing.
                            builder.frameRate = nextValue.isNull() ? null : this.mFrameRateParser.parse(nextValue);
                            break;
                        case "duration":
                            // N.B. a null value is NOT considered to be missing.
                            builder.duration = nextValue.isNull() ? null : this.mStringParser.parse(nextValue);
                            break;
                        case "liveTimeshifting":
                            // N.B. a null value is NOT considered to be missing.
                            builder.liveTimeshifting = nextValue.isNull() ? null : this.mLiveTimeshiftingParser.parse(nextValue);
                            break;
                        case "videoResolution":
                            // N.B. a null value is NOT considered to be missing.
                            builder.videoResolution = nextValue.isNull() ? null : this.mVideoResolutionParser.parse(nextValue);
                            break;
                        case "dynamicRangeFormat":
                            // N.B. a null value is NOT considered to be missing.
                            builder.dynamicRangeFormat = nextValue.isNull() ? null : this.mHdrFormatParser.parse(nextValue);
                            break;
                        case "thumbnailRepresentation":
                            // N.B. a null value is NOT considered to be missing.
                            builder.thumbnailRepresentation = nextValue.isNull() ? null : this.mThumbnailRepresentationParser.parse(nextValue);
                            break;
                        case "bitrateAdaptation":
                            // N.B. a null value is NOT considered to be missing.
                            builder.bitrateAdaptation = nextValue.isNull() ? null : this.mBitrateAdaptationParser.parse(nextValue);
                            break;
                        case "fulfillmentId":
                            // N.B. a null value is NOT considered to be missing.
                            builder.fulfillmentId = nextValue.isNull() ? null : this.mStringParser.parse(nextValue);
                            break;
                        case "assetVideoDefinition":
                            // N.B. a null value is NOT considered to be missing.
                            builder.assetVideoDefinition = nextValue.isNull() ? null : this.mVideoQualitySupportedParser.parse(nextValue);
                            break;
                        case "audioFormat":
                            // N.B. a null value is NOT considered to be missing.
                            builder.audioFormat = nextValue.isNull() ? null : this.mAudioFormatSupportedParser.parse(nextValue);
                            break;
                        case "streamingTechnology":
                            // N.B. a null value is NOT considered to be missing.
                            builder.streamingTechnology = nextValue.isNull() ? null : this.mStreamingTechnologyParser.parse(nextValue);
                            break;
                        case "frameRateFeature":
                            // N.B. a null value is NOT considered to be missing.
                            builder.frameRateFeature = nextValue.isNull() ? null : this.mFrameRateFeatureParser.parse(nextValue);
                            break;

                        // Unknown keys are ignored. Nothing needs skipping, because the tree
                        // already holds the whole value.
                        default:
                    }
                } catch (final JsonContractException e) {
                    // Let parsing continue so we gracefully handle missing fields
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                        .exception(e, nextFieldName + " failed to parse when parsing VendedAssetMetadata so we may drop " +
                                                "this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // As in the streaming path, a field whose parser threw stays at its earlier builder
            // value, usually null. Only JsonContractException is caught here.
            return new VendedAssetMetadata(builder);
        }
    }

    /**
     * Mutable holder with public fields. The parsers assign each field straight from JSON, and
     * null means absent. Since the metadata constructor is private, outside code cannot turn a
     * Builder into an instance.
     */
    public static class Builder {
        public AdInsertion adInsertion;
        public Encode compressionStandard;
        public Drm drm;
        public FrameRate frameRate;
        /**
         * Raw duration string, passed on unchanged to the Optional in the built instance.
         */
        public String duration;
        public LiveTimeshifting liveTimeshifting;
        public VideoResolution videoResolution;
        public HdrFormat dynamicRangeFormat;
        public ThumbnailRepresentation thumbnailRepresentation;
        public BitrateAdaptation bitrateAdaptation;
        /**
         * Raw fulfillment identifier string, wrapped unchanged like duration.
         */
        public String fulfillmentId;
        public VideoQuality assetVideoDefinition;
        public AudioFormat audioFormat;
        public StreamingTechnology streamingTechnology;
        public FrameRateFeature frameRateFeature;

    }

}
