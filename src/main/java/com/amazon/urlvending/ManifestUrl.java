/*
 * Turns a JSON object describing one manifest URL and its stream properties into an immutable
 * value object, and gives that object value-based equality, hashing and a readable string form.
 * The nested Parser reads either a streaming Jackson parser or an already-built JsonNode tree and
 * fills a mutable Builder one recognised key at a time. The ManifestUrl constructor then wraps
 * each Builder field in an Optional. A field whose value fails its contract is reported through
 * the ServiceTypesProxy singleton and left at its earlier value, so one bad key does not abort the
 * whole object. Adding a property means touching the fields, the constructor, equals, hashCode,
 * toString, Builder and both parser switches together.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.android.tools.r8.GeneratedOutlineSupport;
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

/**
 * Immutable holder whose public fields are read directly by callers; instances are made by the
 * nested Parser through a Builder.
 */
public class ManifestUrl {
    /**
     * Each Optional field is absent when the JSON key was missing, was an explicit null, or failed
     * to parse. Once constructed none of these fields is itself null, because the constructor
     * builds each one with Optional.fromNullable.
     */
    public final Optional<String> url;
    public final Optional<String> origin;
    public final Optional<String> startTime;
    public final Optional<String> segmentListRepresentation;
    public final Optional<String> fragmentRepresentation;
    public final Optional<String> subtitleRepresentation;
    public final Optional<String> thumbnailRepresentation;
    public final Optional<String> videoQuality;
    public final Optional<String> audioTrackId;
    /**
     * Read from the JSON by the Integer parser, so the value is a whole number and is absent
     * rather than zero when not supplied.
     */
    public final Optional<Integer> bitrate;
    public final Optional<String> audioFormat;
    public final Optional<String> frameRate;
    public final Optional<Integer> resolutionHeight;
    public final Optional<Integer> resolutionWidth;
    public final Optional<String> drm;
    /**
     * Filled from a JSON array of strings by the list parser, so it holds the whole array in
     * order; an empty array gives a present but empty list.
     */
    public final Optional<ImmutableList<String>> fairplayKeyIds;
    public final Optional<String> compressionStandard;
    public final Optional<String> contiguityType;
    public final Optional<String> lookbackWindow;
    public final Optional<String> dynamicRange;
    public final Optional<String> streamingTechnology;
    public final Optional<String> dynamicAdInsertion;
    public final Optional<String> cdnOrigin;
    /**
     * A primitive, unlike the other fields, so it cannot be absent: it is false when the key is
     * missing or its value was rejected, and true only when the JSON gave true.
     */
    public final boolean isFmmCompatible;
    public final Optional<String> bitrateAdaption;
    public final Optional<String> encodingVersion;
    public final Optional<String> frameRateFeature;
    public final Optional<String> livePlaybackStreamId;
    public final Optional<String> cdn;
    public final Optional<String> midasRegion;
    /**
     * The one field parsed as a Long, so values above the int range are kept intact, unlike
     * bitrate and the resolution fields.
     */
    public final Optional<Long> duration;

    /**
     * Copies the Builder into final fields, turning each null into Optional.absent() and each
     * non-null value into Optional.of(value). The Void argument is not read; the parsers in this
     * file always pass null for it.
     */
    public ManifestUrl(Builder builder, Void unused) {
        this.livePlaybackStreamId = Optional.fromNullable(builder.livePlaybackStreamId);
        this.subtitleRepresentation = Optional.fromNullable(builder.subtitleRepresentation);
        this.videoQuality = Optional.fromNullable(builder.videoQuality);
        this.fragmentRepresentation = Optional.fromNullable(builder.fragmentRepresentation);
        this.contiguityType = Optional.fromNullable(builder.contiguityType);
        this.audioTrackId = Optional.fromNullable(builder.audioTrackId);
        this.origin = Optional.fromNullable(builder.origin);
        this.startTime = Optional.fromNullable(builder.startTime);
        this.cdnOrigin = Optional.fromNullable(builder.cdnOrigin);
        this.streamingTechnology = Optional.fromNullable(builder.streamingTechnology);
        this.compressionStandard = Optional.fromNullable(builder.compressionStandard);
        this.audioFormat = Optional.fromNullable(builder.audioFormat);
        this.bitrate = Optional.fromNullable(builder.bitrate);
        this.duration = Optional.fromNullable(builder.duration);
        this.dynamicAdInsertion = Optional.fromNullable(builder.dynamicAdInsertion);
        this.lookbackWindow = Optional.fromNullable(builder.lookbackWindow);
        this.dynamicRange = Optional.fromNullable(builder.dynamicRange);
        this.segmentListRepresentation = Optional.fromNullable(builder.segmentListRepresentation);
        this.cdn = Optional.fromNullable(builder.cdn);
        this.encodingVersion = Optional.fromNullable(builder.encodingVersion);
        this.thumbnailRepresentation = Optional.fromNullable(builder.thumbnailRepresentation);
        this.bitrateAdaption = Optional.fromNullable(builder.bitrateAdaption);
        this.resolutionHeight = Optional.fromNullable(builder.resolutionHeight);
        this.resolutionWidth = Optional.fromNullable(builder.resolutionWidth);
        this.frameRateFeature = Optional.fromNullable(builder.frameRateFeature);
        this.frameRate = Optional.fromNullable(builder.frameRate);
        this.drm = Optional.fromNullable(builder.drm);
        // Copied as a plain boolean with no wrapping, so an untouched Builder yields false here.
        this.isFmmCompatible = builder.isFmmCompatible;
        this.midasRegion = Optional.fromNullable(builder.midasRegion);
        this.url = Optional.fromNullable(builder.url);
        this.fairplayKeyIds = Optional.fromNullable(builder.fairplayKeyIds);
    }

    /**
     * Value equality over all 31 fields, matching the set and order used by hashCode so equal
     * objects always hash alike.
     */
    public boolean equals(Object other) {
        // Starts true and is cleared only when the field-by-field comparison below finds a
        // difference.
        boolean z = true;
        if (other == this) {
            return true;
        }
        // Rejects null and any object that is not a ManifestUrl; a subclass instance with the same
        // field values would compare equal.
        if (!(other instanceof ManifestUrl)) {
            return false;
        }
        ManifestUrl that = (ManifestUrl) other;
        // Objects.equal delegates to Optional.equals, so two absent fields are equal and two
        // present fields are equal only when their contents are. The boolean is boxed so it can go
        // through the same helper. The && chain stops at the first differing field.
        if (!(Objects.equal(this.livePlaybackStreamId, that.livePlaybackStreamId) && Objects.equal(this.subtitleRepresentation, that.subtitleRepresentation) && Objects.equal(this.videoQuality, that.videoQuality) && Objects.equal(this.fragmentRepresentation, that.fragmentRepresentation) && Objects.equal(this.contiguityType, that.contiguityType) && Objects.equal(this.audioTrackId, that.audioTrackId) && Objects.equal(this.origin, that.origin) && Objects.equal(this.startTime, that.startTime) && Objects.equal(this.cdnOrigin, that.cdnOrigin) && Objects.equal(this.streamingTechnology, that.streamingTechnology) && Objects.equal(this.compressionStandard, that.compressionStandard) && Objects.equal(this.audioFormat, that.audioFormat) && Objects.equal(this.bitrate, that.bitrate) && Objects.equal(this.duration, that.duration) && Objects.equal(this.dynamicAdInsertion, that.dynamicAdInsertion) && Objects.equal(this.lookbackWindow, that.lookbackWindow) && Objects.equal(this.dynamicRange, that.dynamicRange) && Objects.equal(this.segmentListRepresentation, that.segmentListRepresentation) && Objects.equal(this.cdn, that.cdn) && Objects.equal(this.encodingVersion, that.encodingVersion) && Objects.equal(this.thumbnailRepresentation, that.thumbnailRepresentation) && Objects.equal(this.bitrateAdaption, that.bitrateAdaption) && Objects.equal(this.resolutionHeight, that.resolutionHeight) && Objects.equal(this.resolutionWidth, that.resolutionWidth) && Objects.equal(this.frameRateFeature, that.frameRateFeature) && Objects.equal(this.frameRate, that.frameRate) && Objects.equal(this.drm, that.drm) && Objects.equal(Boolean.valueOf(this.isFmmCompatible), Boolean.valueOf(that.isFmmCompatible)) && Objects.equal(this.midasRegion, that.midasRegion) && Objects.equal(this.url, that.url) && Objects.equal(this.fairplayKeyIds, that.fairplayKeyIds))) {
            z = false;
        }
        return z;
    }

    /**
     * Hashes the same 31 values in the same order as equals compares them. Arrays.hashCode depends
     * on position, so reordering this array changes every hash value while keeping the contract.
     */
    public int hashCode() {
        return Arrays.hashCode(new Object[]{this.livePlaybackStreamId, this.subtitleRepresentation, this.videoQuality, this.fragmentRepresentation, this.contiguityType, this.audioTrackId, this.origin, this.startTime, this.cdnOrigin, this.streamingTechnology, this.compressionStandard, this.audioFormat, this.bitrate, this.duration, this.dynamicAdInsertion, this.lookbackWindow, this.dynamicRange, this.segmentListRepresentation, this.cdn, this.encodingVersion, this.thumbnailRepresentation, this.bitrateAdaption, this.resolutionHeight, this.resolutionWidth, this.frameRateFeature, this.frameRate, this.drm, Boolean.valueOf(this.isFmmCompatible), this.midasRegion, this.url, this.fairplayKeyIds});
    }

    /**
     * Lists every field by name in the same order as equals. Through Guava's helper, present
     * values print as Optional.of(value) and missing ones as Optional.absent(), so a missing field
     * remains visible in the output.
     */
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("livePlaybackStreamId", this.livePlaybackStreamId);
        helper.add("subtitleRepresentation", this.subtitleRepresentation);
        helper.add("videoQuality", this.videoQuality);
        helper.add("fragmentRepresentation", this.fragmentRepresentation);
        helper.add("contiguityType", this.contiguityType);
        helper.add("audioTrackId", this.audioTrackId);
        helper.add("origin", this.origin);
        helper.add("startTime", this.startTime);
        helper.add("cdnOrigin", this.cdnOrigin);
        helper.add("streamingTechnology", this.streamingTechnology);
        helper.add("compressionStandard", this.compressionStandard);
        helper.add("audioFormat", this.audioFormat);
        helper.add("bitrate", this.bitrate);
        helper.add("duration", this.duration);
        helper.add("dynamicAdInsertion", this.dynamicAdInsertion);
        helper.add("lookbackWindow", this.lookbackWindow);
        helper.add("dynamicRange", this.dynamicRange);
        helper.add("segmentListRepresentation", this.segmentListRepresentation);
        helper.add("cdn", this.cdn);
        helper.add("encodingVersion", this.encodingVersion);
        helper.add("thumbnailRepresentation", this.thumbnailRepresentation);
        helper.add("bitrateAdaption", this.bitrateAdaption);
        helper.add("resolutionHeight", this.resolutionHeight);
        helper.add("resolutionWidth", this.resolutionWidth);
        helper.add("frameRateFeature", this.frameRateFeature);
        helper.add("frameRate", this.frameRate);
        helper.add("drm", this.drm);
        // isFmmCompatible prints as a bare true or false because it is not an Optional.
        helper.add("isFmmCompatible", this.isFmmCompatible);
        helper.add("midasRegion", this.midasRegion);
        helper.add("url", this.url);
        helper.add("fairplayKeyIds", this.fairplayKeyIds);
        // The result has the form ManifestUrl{livePlaybackStreamId=...,
        // subtitleRepresentation=..., ...}, with one entry per field added above.
        return helper.toString();
    }

    /**
     * Mutable scratch state for one parse call. Each field starts null (false for the boolean) and
     * is overwritten every time its JSON key appears, so when a key repeats in a stream the last
     * value wins. A fresh Builder is created per parse, so none of its state is shared between
     * calls.
     */
    public static class Builder {
        public String audioFormat;
        public String audioTrackId;
        public Integer bitrate;
        public String bitrateAdaption;
        public String cdn;
        public String cdnOrigin;
        public String compressionStandard;
        public String contiguityType;
        public String drm;
        public Long duration;
        public String dynamicAdInsertion;
        public String dynamicRange;
        public String encodingVersion;
        /**
         * Holds what the list parser returned for the fairplayKeyIds key; it is handed to the
         * constructor as is.
         */
        public ImmutableList<String> fairplayKeyIds;
        public String fragmentRepresentation;
        public String frameRate;
        public String frameRateFeature;
        /**
         * Defaults to false; no case in the parsers sets it from a null, because a null value for
         * this key is rejected.
         */
        public boolean isFmmCompatible;
        public String livePlaybackStreamId;
        public String lookbackWindow;
        public String midasRegion;
        public String origin;
        public Integer resolutionHeight;
        public Integer resolutionWidth;
        public String segmentListRepresentation;
        public String startTime;
        public String streamingTechnology;
        public String subtitleRepresentation;
        public String thumbnailRepresentation;
        public String url;
        public String videoQuality;
    }

    /**
     * Stateless after construction apart from the shared sub-parsers, so one instance can serve
     * repeated parse calls.
     */
    public static class Parser extends JacksonJsonParserBase<ManifestUrl> {
        /**
         * Parses a JSON array whose elements are each read by the shared StringParser singleton.
         */
        private final ListParser<String> mStringListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
        private final SimpleParsers.IntegerParser mIntegerParser = SimpleParsers.IntegerParser.INSTANCE;
        private final SimpleParsers.LongParser mLongParser = SimpleParsers.LongParser.INSTANCE;
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
        /**
         * Every per-field alias from here down is the same StringParser instance as mStringParser.
         * Each field therefore gets identical string handling, and swapping one alias for another
         * parser would change only that field's case.
         */
        private final SimpleParsers.StringParser mSubtitleRepresentationParser = this.mStringParser;
        private final SimpleParsers.StringParser mVideoQualityParser = this.mStringParser;
        private final SimpleParsers.StringParser mFragmentRepresentationParser = this.mStringParser;
        private final SimpleParsers.StringParser mContiguityTypeParser = this.mStringParser;
        private final SimpleParsers.StringParser mCompressionStandardParser = this.mStringParser;
        private final SimpleParsers.StringParser mAudioFormatParser = this.mStringParser;
        private final SimpleParsers.StringParser mDynamicAdInsertionTypeParser = this.mStringParser;
        private final SimpleParsers.StringParser mLookbackWindowParser = this.mStringParser;
        private final SimpleParsers.StringParser mDynamicRangeParser = this.mStringParser;
        private final SimpleParsers.StringParser mSegmentListRepresentationParser = this.mStringParser;
        private final SimpleParsers.StringParser mCdnParser = this.mStringParser;
        private final SimpleParsers.StringParser mThumbnailRepresentationParser = this.mStringParser;
        private final SimpleParsers.StringParser mBitrateAdaptionParser = this.mStringParser;
        private final SimpleParsers.StringParser mFrameRateFeatureParser = this.mStringParser;
        private final SimpleParsers.StringParser mFrameRateParser = this.mStringParser;
        private final SimpleParsers.StringParser mDrmParser = this.mStringParser;
        private final SimpleParsers.StringParser mStreamingTechnologyParser = this.mStringParser;

        /**
         * Hands the mapper to the base class; nothing in this class reads it directly.
         */
        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Streaming entry point. The caller must have the parser positioned on the object's
         * opening brace, because parseInternal checks for START_OBJECT as the current token before
         * reading anything.
         */
        public ManifestUrl parse(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Opens a timing trace named for the streaming path; the tree path below uses a
            // different name, so the two are told apart.
            Object trace = proxy.beginTrace("ManifestUrl:Parse");
            try {
                return parseInternal(jp);
            } finally {
                // Runs in finally, so the trace is closed whether parseInternal returns or throws
                // an IOException or JsonContractException.
                proxy.endTrace(trace);
            }
        }

        /**
         * Tree entry point, for input already read into a JsonNode; the same trace bracketing
         * applies under its own name.
         */
        public ManifestUrl parse(JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("ManifestUrl:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * Reads one object token by token. Each recognised key is dispatched to the parser for its
         * type, unknown keys are skipped, and the loop ends at the first token that is no longer
         * inside the object. For example, {"bitrate":5000,"extra":{"a":1},"isFmmCompatible":null}
         * yields bitrate Optional.of(5000), skips extra with its nested object, reports the null
         * flag and leaves it false, and leaves every other field absent.
         */
        private ManifestUrl parseInternal(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            JsonToken currentToken = jp.getCurrentToken();
            JsonToken jsonToken = JsonToken.START_OBJECT;
            // Checks that the current token is START_OBJECT, so the nextToken calls below walk
            // this object's keys rather than some enclosing structure.
            JsonValidator.checkEqual(jsonToken, currentToken, jp);
            while (true) {
                // Moves to the next key or, after the last key, to the token that closes the
                // object.
                JsonToken jt = jp.nextToken();
                // Leaving the object ends the loop and builds the result from whatever the Builder
                // holds, even if nothing was set.
                if (!JsonValidator.isInsideObject(jt)) {
                    return new ManifestUrl(builder, null);
                }
                // Only key tokens trigger work; after each value is consumed, the next nextToken
                // call lands on the following key or the closing brace.
                if (jt == JsonToken.FIELD_NAME) {
                    String fieldName = jp.getCurrentName();
                    // Steps from the key onto its value, so each sub-parser below starts at the
                    // value's first token.
                    jp.nextToken();
                    JsonToken currentToken2 = jp.getCurrentToken();
                    // Worked out before dispatch so each case can store null without calling a
                    // sub-parser that would read a null token.
                    boolean isNull = currentToken2 == JsonToken.VALUE_NULL;
                    // Fixed note attached to any per-field failure report made in the catch block
                    // below.
                    String str = " failed to parse when parsing ManifestUrl so we may drop this from the response (if field was required). Will try to continue parsing.";
                    try {
                        // Each continue jumps back to the enclosing while loop, not just out of
                        // the switch, so the next token is read right after the value is consumed.
                        switch (fieldName) {
                            case "audioFormat":
                                // A null JSON value stores null, which the constructor turns into
                                // Optional.absent(), so an explicit null and a missing key end up
                                // the same.
                                builder.audioFormat = isNull ? null : this.mAudioFormatParser.parse(jp);
                                continue;
                            case "audioTrackId":
                                builder.audioTrackId = isNull ? null : this.mStringParser.parse(jp);
                                continue;
                            case "bitrate":
                                // The Integer parser decides what counts as a valid number here;
                                // if it throws a JsonContractException, bitrate keeps any earlier
                                // value, null by default.
                                builder.bitrate = isNull ? null : this.mIntegerParser.parse(jp);
                                continue;
                            case "bitrateAdaption":
                                builder.bitrateAdaption = isNull ? null : this.mBitrateAdaptionParser.parse(jp);
                                continue;
                            case "cdn":
                                builder.cdn = isNull ? null : this.mCdnParser.parse(jp);
                                continue;
                            case "cdnOrigin":
                                builder.cdnOrigin = isNull ? null : this.mStringParser.parse(jp);
                                continue;
                            case "compressionStandard":
                                builder.compressionStandard = isNull ? null : this.mCompressionStandardParser.parse(jp);
                                continue;
                            case "contiguityType":
                                builder.contiguityType = isNull ? null : this.mContiguityTypeParser.parse(jp);
                                continue;
                            case "drm":
                                builder.drm = isNull ? null : this.mDrmParser.parse(jp);
                                continue;
                            case "duration":
                                // Uses the Long parser, the one key read into a 64-bit value.
                                builder.duration = isNull ? null : this.mLongParser.parse(jp);
                                continue;
                            case "dynamicAdInsertion":
                                builder.dynamicAdInsertion = isNull ? null : this.mDynamicAdInsertionTypeParser.parse(jp);
                                continue;
                            case "dynamicRange":
                                builder.dynamicRange = isNull ? null : this.mDynamicRangeParser.parse(jp);
                                continue;
                            case "encodingVersion":
                                builder.encodingVersion = isNull ? null : this.mStringParser.parse(jp);
                                continue;
                            case "fairplayKeyIds":
                                // The list parser reads the array's values in turn; an empty array
                                // gives an empty list, not null.
                                builder.fairplayKeyIds = isNull ? null : this.mStringListParser.parse(jp);
                                continue;
                            case "fragmentRepresentation":
                                builder.fragmentRepresentation = isNull ? null : this.mFragmentRepresentationParser.parse(jp);
                                continue;
                            case "frameRate":
                                builder.frameRate = isNull ? null : this.mFrameRateParser.parse(jp);
                                continue;
                            case "frameRateFeature":
                                builder.frameRateFeature = isNull ? null : this.mFrameRateFeatureParser.parse(jp);
                                continue;
                            case "isFmmCompatible":
                                // A null cannot be stored in the primitive flag, so it is rejected
                                // with a JsonContractException. The catch below reports it, and
                                // the flag keeps its earlier value, false unless an earlier key
                                // set it.
                                if (isNull) {
                                    throw new JsonContractException("primitive field isFmmCompatible can't be null");
                                }
                                // Reads the value as a primitive boolean; any
                                // JsonContractException it raises is handled by the same catch.
                                builder.isFmmCompatible = SimpleParsers.parsePrimitiveBoolean(jp);
                                continue;
                            case "livePlaybackStreamId":
                                builder.livePlaybackStreamId = isNull ? null : this.mStringParser.parse(jp);
                                continue;
                            case "lookbackWindow":
                                builder.lookbackWindow = isNull ? null : this.mLookbackWindowParser.parse(jp);
                                continue;
                            case "midasRegion":
                                builder.midasRegion = isNull ? null : this.mStringParser.parse(jp);
                                continue;
                            case "origin":
                                builder.origin = isNull ? null : this.mStringParser.parse(jp);
                                continue;
                            case "resolutionHeight":
                                builder.resolutionHeight = isNull ? null : this.mIntegerParser.parse(jp);
                                continue;
                            case "resolutionWidth":
                                builder.resolutionWidth = isNull ? null : this.mIntegerParser.parse(jp);
                                continue;
                            case "segmentListRepresentation":
                                builder.segmentListRepresentation = isNull ? null : this.mSegmentListRepresentationParser.parse(jp);
                                continue;
                            case "startTime":
                                builder.startTime = isNull ? null : this.mStringParser.parse(jp);
                                continue;
                            case "streamingTechnology":
                                builder.streamingTechnology = isNull ? null : this.mStreamingTechnologyParser.parse(jp);
                                continue;
                            case "subtitleRepresentation":
                                builder.subtitleRepresentation = isNull ? null : this.mSubtitleRepresentationParser.parse(jp);
                                continue;
                            case "thumbnailRepresentation":
                                builder.thumbnailRepresentation = isNull ? null : this.mThumbnailRepresentationParser.parse(jp);
                                continue;
                            case "url":
                                builder.url = isNull ? null : this.mStringParser.parse(jp);
                                continue;
                            case "videoQuality":
                                builder.videoQuality = isNull ? null : this.mVideoQualityParser.parse(jp);
                                continue;
                            default:
                                // Unrecognised key: skipChildren jumps past a nested object or
                                // array as a whole and does nothing for a scalar, so the following
                                // nextToken lands on the next key at this level either way.
                                jp.skipChildren();
                                continue;
                        }
                    } catch (JsonContractException e) {
                        // Only JsonContractException is caught: the failure is passed to the
                        // proxy's exception hook with a value made from the field name and the
                        // fixed note, and the loop goes on to the next token. IOException,
                        // including Jackson's JsonParseException, is not caught and ends the
                        // parse.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, GeneratedOutlineSupport.outline26(fieldName, str));
                    }
                } else {
                    // Tokens other than keys at this level are passed over without any action.
                    continue;
                }
            }
        }

        private ManifestUrl parseInternal(JsonNode root) throws IOException, JsonContractException {
            // Rejects a root that is not a JSON object before any field is read, labelling the
            // failure with this type's name.
            JsonParsingUtils.throwIfNotObject(root, "ManifestUrl");
            // New Builder per call, so fields from an earlier parse never carry over.
            Builder builder = new Builder();
            // Walks the object's own key names; unlike the streaming path, there is no position to
            // manage, and nested values are reached only through get.
            Iterator<String> fieldNameIter = root.fieldNames();
            while (fieldNameIter.hasNext()) {
                String fieldName = fieldNameIter.next();
                // The name comes from this node's own key list, so get returns its value node
                // rather than a missing result.
                JsonNode element = root.get(fieldName);
                // True for a JSON null value; as in the streaming path, an explicit null leaves
                // the field null and therefore absent.
                boolean isNull = element.isNull();
                try {
                    // Same key-to-parser mapping as the streaming switch; the two must be kept in
                    // step, or the same JSON would give different objects depending on the entry
                    // point.
                    switch (fieldName) {
                        case "audioFormat":
                            builder.audioFormat = isNull ? null : this.mAudioFormatParser.parse(element);
                            break;
                        case "audioTrackId":
                            builder.audioTrackId = isNull ? null : this.mStringParser.parse(element);
                            break;
                        case "bitrate":
                            builder.bitrate = isNull ? null : this.mIntegerParser.parse(element);
                            break;
                        case "bitrateAdaption":
                            builder.bitrateAdaption = isNull ? null : this.mBitrateAdaptionParser.parse(element);
                            break;
                        case "cdn":
                            builder.cdn = isNull ? null : this.mCdnParser.parse(element);
                            break;
                        case "cdnOrigin":
                            builder.cdnOrigin = isNull ? null : this.mStringParser.parse(element);
                            break;
                        case "compressionStandard":
                            builder.compressionStandard = isNull ? null : this.mCompressionStandardParser.parse(element);
                            break;
                        case "contiguityType":
                            builder.contiguityType = isNull ? null : this.mContiguityTypeParser.parse(element);
                            break;
                        case "drm":
                            builder.drm = isNull ? null : this.mDrmParser.parse(element);
                            break;
                        case "duration":
                            builder.duration = isNull ? null : this.mLongParser.parse(element);
                            break;
                        case "dynamicAdInsertion":
                            builder.dynamicAdInsertion = isNull ? null : this.mDynamicAdInsertionTypeParser.parse(element);
                            break;
                        case "dynamicRange":
                            builder.dynamicRange = isNull ? null : this.mDynamicRangeParser.parse(element);
                            break;
                        case "encodingVersion":
                            builder.encodingVersion = isNull ? null : this.mStringParser.parse(element);
                            break;
                        case "fairplayKeyIds":
                            builder.fairplayKeyIds = isNull ? null : this.mStringListParser.parse(element);
                            break;
                        case "fragmentRepresentation":
                            builder.fragmentRepresentation = isNull ? null : this.mFragmentRepresentationParser.parse(element);
                            break;
                        case "frameRate":
                            builder.frameRate = isNull ? null : this.mFrameRateParser.parse(element);
                            break;
                        case "frameRateFeature":
                            builder.frameRateFeature = isNull ? null : this.mFrameRateFeatureParser.parse(element);
                            break;
                        case "isFmmCompatible":
                            // Same rule as the streaming path: a null flag is reported, not
                            // stored, and the flag stays false.
                            if (isNull) {
                                throw new JsonContractException("primitive field isFmmCompatible can't be null");
                            }
                            // Reads the flag from the value node; a JsonContractException here is
                            // handled by the catch below.
                            builder.isFmmCompatible = SimpleParsers.parsePrimitiveBoolean(element);
                            break;
                        case "livePlaybackStreamId":
                            builder.livePlaybackStreamId = isNull ? null : this.mStringParser.parse(element);
                            break;
                        case "lookbackWindow":
                            builder.lookbackWindow = isNull ? null : this.mLookbackWindowParser.parse(element);
                            break;
                        case "midasRegion":
                            builder.midasRegion = isNull ? null : this.mStringParser.parse(element);
                            break;
                        case "origin":
                            builder.origin = isNull ? null : this.mStringParser.parse(element);
                            break;
                        case "resolutionHeight":
                            builder.resolutionHeight = isNull ? null : this.mIntegerParser.parse(element);
                            break;
                        case "resolutionWidth":
                            builder.resolutionWidth = isNull ? null : this.mIntegerParser.parse(element);
                            break;
                        case "segmentListRepresentation":
                            builder.segmentListRepresentation = isNull ? null : this.mSegmentListRepresentationParser.parse(element);
                            break;
                        case "startTime":
                            builder.startTime = isNull ? null : this.mStringParser.parse(element);
                            break;
                        case "streamingTechnology":
                            builder.streamingTechnology = isNull ? null : this.mStreamingTechnologyParser.parse(element);
                            break;
                        case "subtitleRepresentation":
                            builder.subtitleRepresentation = isNull ? null : this.mSubtitleRepresentationParser.parse(element);
                            break;
                        case "thumbnailRepresentation":
                            builder.thumbnailRepresentation = isNull ? null : this.mThumbnailRepresentationParser.parse(element);
                            break;
                        case "url":
                            builder.url = isNull ? null : this.mStringParser.parse(element);
                            break;
                        case "videoQuality":
                            builder.videoQuality = isNull ? null : this.mVideoQualityParser.parse(element);
                            break;
                        default:
                            // Unknown keys need no skipping in a tree, so they are simply ignored.
                            break;
                    }
                } catch (JsonContractException e) {
                    // Reports a JsonContractException for this one key with the same note as the
                    // streaming path and continues with the next key name; other exceptions
                    // propagate out of the method.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, GeneratedOutlineSupport.outline26(fieldName, " failed to parse when parsing ManifestUrl so we may drop this from the response (if field was required). Will try to continue parsing."));
                }
            }
            // Built after every key has been visited; keys that failed or were never present come
            // out absent, and the flag comes out false.
            return new ManifestUrl(builder, null);
        }
    }
}
