/*
 * Holds one media asset's attributes as optional values read from a JSON object. The nested Parser
 * reads them either from a streaming JsonParser or from a JsonNode tree. Both paths fill a mutable
 * Builder one key at a time and then hand it to the private constructor, which wraps every builder
 * field in an Optional. A key whose value is JSON null, a key that is missing, and a key whose
 * value fails its contract check all end up as an absent Optional. A bad field is logged through
 * ServiceTypesProxy, and the rest of the object is still read.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.urlvending.types.AssetIdType;
import com.amazon.urlvending.types.AssetQuality;
import com.amazon.urlvending.types.AssetType;
import com.amazon.urlvending.types.LanguageFeature;
import com.amazon.urlvending.types.Resolution;
import com.amazon.urlvending.types.SubtitleFormat;
import com.amazon.urlvending.types.VideoContentType;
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

/**
 * Value type with only public final Optional fields. The only way to get an instance in this file
 * is through the Parser, because the constructor is private and Builder has no build method of its
 * own.
 */
public class Asset {

    /**
     * Deprecated, but it is still parsed, compared, hashed and printed like every other field, so
     * removing it means editing all of those places.
     */
    @Deprecated
    public final Optional<AssetQuality> assetQuality;
    /**
     * List of strings taken as-is from a JSON array by a string list parser. It is absent, not
     * empty, when the key is missing or null.
     */
    public final Optional<ImmutableList<String>> supportedThumbnailRepresentations;
    public final Optional<AssetIdType> assetIdType;
    public final Optional<SubtitleFormat> subtitleFormat;
    /**
     * Built by a string-to-string map parser, so both the keys and the values stay as the JSON
     * text gave them.
     */
    public final Optional<ImmutableMap<String, String>> maturityRatings;
    public final Optional<String> policyId;
    public final Optional<String> vppAssetId;
    /**
     * Kept as a String rather than a number, so callers that need a numeric bitrate must convert
     * it themselves and handle text that does not convert.
     */
    public final Optional<String> assetMinBitrate;
    public final Optional<Resolution> assetResolution;
    public final Optional<VideoContentType> videoContentType;
    public final Optional<String> assetTag;
    /**
     * Held as an unparsed String, so this class does not check that it is a valid ISO 8601
     * duration.
     */
    public final Optional<String> iso8601DurationMaximum;
    public final Optional<Boolean> prioritizeSsaiOverPremiumCx;
    public final Optional<LanguageFeature> languageFeature;
    public final Optional<String> assetMaxBitrate;
    public final Optional<String> pid;
    public final Optional<String> assetId;
    /**
     * Each element is built by a Genre.Parser that shares this Parser's ObjectMapper.
     */
    public final Optional<ImmutableList<Genre>> genres;
    public final Optional<String> assetOfferType;
    @Deprecated
    public final Optional<AssetType> assetType;
    public final Optional<String> audioTrackId;
    public final Optional<String> pvid;
    public final Optional<ImmutableList<String>> liveManifestTypes;

    /**
     * Reads each builder field once and wraps it with Optional.fromNullable, so a null builder
     * field becomes Optional.absent(). Reassigning a builder field after this call does not change
     * the Asset, because the references have already been captured.
     */
    private Asset(final Builder builder) {
        assetQuality = Optional.fromNullable(builder.assetQuality);
        supportedThumbnailRepresentations = Optional.fromNullable(builder.supportedThumbnailRepresentations);
        assetIdType = Optional.fromNullable(builder.assetIdType);
        subtitleFormat = Optional.fromNullable(builder.subtitleFormat);
        maturityRatings = Optional.fromNullable(builder.maturityRatings);
        policyId = Optional.fromNullable(builder.policyId);
        vppAssetId = Optional.fromNullable(builder.vppAssetId);
        assetMinBitrate = Optional.fromNullable(builder.assetMinBitrate);
        assetResolution = Optional.fromNullable(builder.assetResolution);
        videoContentType = Optional.fromNullable(builder.videoContentType);
        assetTag = Optional.fromNullable(builder.assetTag);
        iso8601DurationMaximum = Optional.fromNullable(builder.iso8601DurationMaximum);
        prioritizeSsaiOverPremiumCx = Optional.fromNullable(builder.prioritizeSsaiOverPremiumCx);
        languageFeature = Optional.fromNullable(builder.languageFeature);
        assetMaxBitrate = Optional.fromNullable(builder.assetMaxBitrate);
        pid = Optional.fromNullable(builder.pid);
        assetId = Optional.fromNullable(builder.assetId);
        genres = Optional.fromNullable(builder.genres);
        assetOfferType = Optional.fromNullable(builder.assetOfferType);
        assetType = Optional.fromNullable(builder.assetType);
        audioTrackId = Optional.fromNullable(builder.audioTrackId);
        pvid = Optional.fromNullable(builder.pvid);
        liveManifestTypes = Optional.fromNullable(builder.liveManifestTypes);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof Asset)) {
            return false;
        }

        final Asset other = (Asset) obj;

        // The negated OR chain is the same as ANDing Objects.equal over every field, and it stops
        // at the first mismatch. Guava Optionals are equal when both are absent, or when both are
        // present with equal contents. For example, two Assets that differ only in that one has
        // pid absent and the other has pid present compare unequal.
        return !(!Objects.equal(assetQuality, other.assetQuality)
            || !Objects.equal(supportedThumbnailRepresentations, other.supportedThumbnailRepresentations)
            || !Objects.equal(assetIdType, other.assetIdType)
            || !Objects.equal(subtitleFormat, other.subtitleFormat)
            || !Objects.equal(maturityRatings, other.maturityRatings)
            || !Objects.equal(policyId, other.policyId)
            || !Objects.equal(vppAssetId, other.vppAssetId)
            || !Objects.equal(assetMinBitrate, other.assetMinBitrate)
            || !Objects.equal(assetResolution, other.assetResolution)
            || !Objects.equal(videoContentType, other.videoContentType)
            || !Objects.equal(assetTag, other.assetTag)
            || !Objects.equal(iso8601DurationMaximum, other.iso8601DurationMaximum)
            || !Objects.equal(prioritizeSsaiOverPremiumCx, other.prioritizeSsaiOverPremiumCx)
            || !Objects.equal(languageFeature, other.languageFeature)
            || !Objects.equal(assetMaxBitrate, other.assetMaxBitrate)
            || !Objects.equal(pid, other.pid)
            || !Objects.equal(assetId, other.assetId)
            || !Objects.equal(genres, other.genres)
            || !Objects.equal(assetOfferType, other.assetOfferType)
            || !Objects.equal(assetType, other.assetType)
            || !Objects.equal(audioTrackId, other.audioTrackId)
            || !Objects.equal(pvid, other.pvid)
            || !Objects.equal(liveManifestTypes, other.liveManifestTypes));
    }

    @Override
    public int hashCode() {
        // Hashes the same fields as equals, so equal Assets get equal hash codes. A new field must
        // be added here, in equals, toString, the constructor, Builder and both parseInternal
        // methods, or these will drift apart.
        return Arrays.hashCode(new Object[]{assetQuality, supportedThumbnailRepresentations, assetIdType, subtitleFormat, maturityRatings, policyId, vppAssetId, assetMinBitrate, assetResolution, videoContentType, assetTag, iso8601DurationMaximum, prioritizeSsaiOverPremiumCx, languageFeature, assetMaxBitrate, pid, assetId, genres, assetOfferType, assetType, audioTrackId, pvid, liveManifestTypes});
    }

    @Override
    public String toString() {
        // Prints each Optional by its own toString, so an unset field shows as absent rather than
        // being left out.
        return MoreObjects.toStringHelper(this)
            .add("assetQuality", assetQuality)
            .add("supportedThumbnailRepresentations", supportedThumbnailRepresentations)
            .add("assetIdType", assetIdType)
            .add("subtitleFormat", subtitleFormat)
            .add("maturityRatings", maturityRatings)
            .add("policyId", policyId)
            .add("vppAssetId", vppAssetId)
            .add("assetMinBitrate", assetMinBitrate)
            .add("assetResolution", assetResolution)
            .add("videoContentType", videoContentType)
            .add("assetTag", assetTag)
            .add("iso8601DurationMaximum", iso8601DurationMaximum)
            .add("prioritizeSsaiOverPremiumCx", prioritizeSsaiOverPremiumCx)
            .add("languageFeature", languageFeature)
            .add("assetMaxBitrate", assetMaxBitrate)
            .add("pid", pid)
            .add("assetId", assetId)
            .add("genres", genres)
            .add("assetOfferType", assetOfferType)
            .add("assetType", assetType)
            .add("audioTrackId", audioTrackId)
            .add("pvid", pvid)
            .add("liveManifestTypes", liveManifestTypes)
            .toString();
    }

    /**
     * Converts JSON into Asset. It keeps one sub-parser per value kind, and these are created once
     * per Parser instance and reused for every object it reads.
     */
    public static class Parser extends JacksonJsonParserBase<Asset> {
        private final EnumParser<Resolution> mResolutionParser = new EnumParser<>(Resolution.class);
        private final EnumParser<AssetQuality> mAssetQualityParser = new EnumParser<>(AssetQuality.class);
        private final EnumParser<LanguageFeature> mLanguageFeatureParser =
            new EnumParser<>(LanguageFeature.class);
        private final EnumParser<VideoContentType> mVideoContentTypeParser =
            new EnumParser<>(VideoContentType.class);
        private final EnumParser<AssetIdType> mAssetIdTypeParser = new EnumParser<>(AssetIdType.class);
        private final ListParser<String> mThumbnailRepresentationListParser =
            ListParser.newParser(
                SimpleParsers.StringParser.INSTANCE);
        /**
         * Assigned in the constructor rather than inline, because Genre.Parser needs the
         * ObjectMapper passed to this Parser.
         */
        private final ListParser<Genre> mGenresParser;
        private final ListParser<String> mLiveManifestTypeListParser =
            ListParser.newParser(
                SimpleParsers.StringParser.INSTANCE);
        private final MapParser<String, String> mMaturityRatingsParser =
            MapParser.newParser(
                SimpleParsers.StringParser.INSTANCE,
                SimpleParsers.StringParser.INSTANCE);
        /**
         * Shared singleton instances, used for every boolean and string field in both parse paths.
         */
        private final SimpleParsers.BooleanParser mBooleanParser = SimpleParsers.BooleanParser.INSTANCE;
        private final EnumParser<SubtitleFormat> mSubtitleFormatParser =
            new EnumParser<>(SubtitleFormat.class);
        private final EnumParser<AssetType> mAssetTypeParser = new EnumParser<>(AssetType.class);
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * The same ObjectMapper goes to the base class and to the nested Genre parser, so genres
         * are read with the same mapper as the enclosing Asset.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mGenresParser = ListParser.newParser(new Genre.Parser(objectMapper));
        }

        /**
         * Streaming path. The caller must leave the parser on the object's START_OBJECT token,
         * which is checked first. On return, the cursor has moved past the field values this loop
         * consumed.
         */
        private Asset parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Asset.Builder builder = new Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Each pass advances one token, and the loop runs while JsonValidator reports that the
            // token is still inside this object. Each value must therefore be fully consumed by
            // its case, so that the next advance lands on the next field name.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                // Tokens other than field names are passed over without effect.
                if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves onto the value, so fieldTok is the value's first token, such as
                    // VALUE_NULL, START_ARRAY or VALUE_STRING.
                    parser.nextToken();
                    final JsonToken fieldTok = parser.getCurrentToken();
                    // The try covers one field only, so a contract failure in one key does not
                    // stop the keys after it from being read.
                    try {
                        switch (fieldName) {
                            case "assetQuality":
                                // A JSON null skips the sub-parser and leaves the builder field
                                // null, which the constructor turns into absent. For example,
                                // {"assetQuality": null} gives Optional.absent(). If a key appears
                                // twice, the later successful assignment overwrites the earlier
                                // one.
                                builder.assetQuality = fieldTok == JsonToken.VALUE_NULL ? null : mAssetQualityParser.parse(parser); break;
                            case "supportedThumbnailRepresentations":
                                // The list parser reads the array that starts at the current
                                // START_ARRAY token.
                                builder.supportedThumbnailRepresentations = fieldTok == JsonToken.VALUE_NULL ? null : mThumbnailRepresentationListParser.parse(parser); break;
                            case "assetIdType":
                                builder.assetIdType = fieldTok == JsonToken.VALUE_NULL ? null : mAssetIdTypeParser.parse(parser); break;
                            case "subtitleFormat":
                                builder.subtitleFormat = fieldTok == JsonToken.VALUE_NULL ? null : mSubtitleFormatParser.parse(parser); break;
                            case "maturityRatings":
                                // Reads a JSON object whose values are strings into an
                                // ImmutableMap through the string-to-string map parser.
                                builder.maturityRatings = fieldTok == JsonToken.VALUE_NULL ? null : mMaturityRatingsParser.parse(parser); break;
                            case "policyId":
                                builder.policyId = fieldTok == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser); break;
                            case "vppAssetId":
                                builder.vppAssetId = fieldTok == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser); break;
                            case "assetMinBitrate":
                                builder.assetMinBitrate = fieldTok == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser); break;
                            case "assetResolution":
                                builder.assetResolution = fieldTok == JsonToken.VALUE_NULL ? null : mResolutionParser.parse(parser); break;
                            case "videoContentType":
                                builder.videoContentType = fieldTok == JsonToken.VALUE_NULL ? null : mVideoContentTypeParser.parse(parser); break;
                            case "assetTag":
                                builder.assetTag = fieldTok == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser); break;
                            case "iso8601DurationMaximum":
                                builder.iso8601DurationMaximum = fieldTok == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser); break;
                            case "prioritizeSsaiOverPremiumCx":
                                // Boolean is boxed, so a JSON null stays distinguishable from
                                // false.
                                builder.prioritizeSsaiOverPremiumCx = fieldTok == JsonToken.VALUE_NULL ? null : mBooleanParser.parse(parser); break;
                            case "languageFeature":
                                builder.languageFeature = fieldTok == JsonToken.VALUE_NULL ? null : mLanguageFeatureParser.parse(parser); break;
                            case "assetMaxBitrate":
                                builder.assetMaxBitrate = fieldTok == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser); break;
                            case "pid":
                                builder.pid = fieldTok == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser); break;
                            case "assetId":
                                builder.assetId = fieldTok == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser); break;
                            case "genres":
                                // Each array element is handed to the Genre.Parser built in the
                                // constructor.
                                builder.genres = fieldTok == JsonToken.VALUE_NULL ? null : mGenresParser.parse(parser); break;
                            case "assetOfferType":
                                builder.assetOfferType = fieldTok == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser); break;
                            case "assetType":
                                builder.assetType = fieldTok == JsonToken.VALUE_NULL ? null : mAssetTypeParser.parse(parser); break;
                            case "audioTrackId":
                                builder.audioTrackId = fieldTok == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser); break;
                            case "pvid":
                                builder.pvid = fieldTok == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser); break;
                            case "liveManifestTypes":
                                builder.liveManifestTypes = fieldTok == JsonToken.VALUE_NULL ? null : mLiveManifestTypeListParser.parse(parser); break;
                            // Unknown keys are skipped. skipChildren on a START_OBJECT or
                            // START_ARRAY jumps to the matching end token, and on a scalar it does
                            // nothing. For example, with "extra": {"a": [1, 2]} the cursor moves
                            // from the opening brace to its closing brace, so the next advance
                            // reaches the next field name.
                            default:
                                parser.skipChildren(); break;
                        }
                    } catch (final JsonContractException e) {
                        // Only JsonContractException is caught here. IOException and
                        // JsonParseException still propagate out of parse. The failed field keeps
                        // whatever value it already had, which is null unless an earlier duplicate
                        // key had set it.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing Asset so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Builds the Asset even if every field failed or the object was empty. In that case
            // every Optional is absent.
            return new Asset(builder);
        }

        /**
         * Wraps the streaming parse in an "Asset:Parse" trace. endTrace runs in finally, so the
         * trace is closed even when parsing throws.
         */
        @Override
        public Asset parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceHandle = serviceTypesProxy.beginTrace("Asset:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(traceHandle);
            }
        }

        /**
         * Tree entry point with its own trace name, "Asset:ParseTree", so the two paths can be
         * told apart in traces. The trace is closed in finally in the same way.
         */
        @Override
        public Asset parse(JsonNode parser) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceHandle = serviceTypesProxy.beginTrace("Asset:ParseTree");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(traceHandle);
            }
        }

        /**
         * Tree path. It reads the same keys into the same Builder as the streaming path, but it
         * walks the node's field names instead of moving a token cursor.
         */
        private Asset parseInternal(final JsonNode parser) throws IOException, JsonContractException {
            // Rejects a non-object node up front, using "Asset" as the label. This is the tree
            // counterpart of the START_OBJECT check in the streaming path.
            JsonParsingUtils.throwIfNotObject(parser, "Asset");
            final Asset.Builder builder = new Builder();
            // Visits each field name of the object node once. Since nothing here reads a stream,
            // unknown keys need no skipping.
            for (final Iterator<String> it = parser.fieldNames(); it.hasNext();) {
                final String fieldName = it.next();
                // The name came from this node's own iterator, so get returns that field's value
                // node rather than a missing entry.
                final JsonNode fieldTok = parser.get(fieldName);
                try {
                    switch (fieldName) {
                        case "assetQuality":
                            // isNull is true only for an explicit JSON null, which is left as a
                            // null builder field and so becomes absent. Any other node, even one
                            // of the wrong type, goes to the sub-parser.
                            builder.assetQuality = fieldTok.isNull() ? null : mAssetQualityParser.parse(fieldTok); break;
                        case "supportedThumbnailRepresentations":
                            builder.supportedThumbnailRepresentations = fieldTok.isNull() ? null : mThumbnailRepresentationListParser.parse(fieldTok); break;
                        case "assetIdType":
                            builder.assetIdType = fieldTok.isNull() ? null : mAssetIdTypeParser.parse(fieldTok); break;
                        case "subtitleFormat":
                            builder.subtitleFormat = fieldTok.isNull() ? null : mSubtitleFormatParser.parse(fieldTok); break;
                        case "maturityRatings":
                            builder.maturityRatings = fieldTok.isNull() ? null : mMaturityRatingsParser.parse(fieldTok); break;
                        case "policyId":
                            builder.policyId = fieldTok.isNull() ? null : mStringParser.parse(fieldTok); break;
                        case "vppAssetId":
                            builder.vppAssetId = fieldTok.isNull() ? null : mStringParser.parse(fieldTok); break;
                        case "assetMinBitrate":
                            builder.assetMinBitrate = fieldTok.isNull() ? null : mStringParser.parse(fieldTok); break;
                        case "assetResolution":
                            builder.assetResolution = fieldTok.isNull() ? null : mResolutionParser.parse(fieldTok); break;
                        case "videoContentType":
                            builder.videoContentType = fieldTok.isNull() ? null : mVideoContentTypeParser.parse(fieldTok); break;
                        case "assetTag":
                            builder.assetTag = fieldTok.isNull() ? null : mStringParser.parse(fieldTok); break;
                        case "iso8601DurationMaximum":
                            builder.iso8601DurationMaximum = fieldTok.isNull() ? null : mStringParser.parse(fieldTok); break;
                        case "prioritizeSsaiOverPremiumCx":
                            // Goes through the same boolean parser as the streaming path, so both
                            // paths accept the same boolean input.
                            builder.prioritizeSsaiOverPremiumCx = fieldTok.isNull() ? null : mBooleanParser.parse(fieldTok); break;
                        case "languageFeature":
                            builder.languageFeature = fieldTok.isNull() ? null : mLanguageFeatureParser.parse(fieldTok); break;
                        case "assetMaxBitrate":
                            builder.assetMaxBitrate = fieldTok.isNull() ? null : mStringParser.parse(fieldTok); break;
                        case "pid":
                            builder.pid = fieldTok.isNull() ? null : mStringParser.parse(fieldTok); break;
                        case "assetId":
                            builder.assetId = fieldTok.isNull() ? null : mStringParser.parse(fieldTok); break;
                        case "genres":
                            // The Genre.Parser inside mGenresParser also has a JsonNode path, so
                            // genres are read from the tree without going back to text.
                            builder.genres = fieldTok.isNull() ? null : mGenresParser.parse(fieldTok); break;
                        case "assetOfferType":
                            builder.assetOfferType = fieldTok.isNull() ? null : mStringParser.parse(fieldTok); break;
                        case "assetType":
                            builder.assetType = fieldTok.isNull() ? null : mAssetTypeParser.parse(fieldTok); break;
                        case "audioTrackId":
                            builder.audioTrackId = fieldTok.isNull() ? null : mStringParser.parse(fieldTok); break;
                        case "pvid":
                            builder.pvid = fieldTok.isNull() ? null : mStringParser.parse(fieldTok); break;
                        case "liveManifestTypes":
                            builder.liveManifestTypes = fieldTok.isNull() ? null : mLiveManifestTypeListParser.parse(fieldTok); break;
                        // Unknown keys are ignored, because there is no cursor to advance past
                        // them.
                        default: break;
                    }
                } catch (final JsonContractException e) {
                    // Logs the failure with the field name and moves on to the next key, matching
                    // the streaming path. The field is left at its earlier value.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing Asset so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Returns an Asset even when no keys matched. In that case every field is absent.
            return new Asset(builder);
        }
    }

    /**
     * Mutable holder that the parsers fill before the Asset constructor reads it. A null field
     * means unset, and no field is checked or required here.
     */
    public static class Builder {

        /**
         * Deprecated, yet still filled by both parsers when the key is present.
         */
        @Deprecated
        public AssetQuality assetQuality;
        public ImmutableList<String> supportedThumbnailRepresentations;
        public AssetIdType assetIdType;
        public SubtitleFormat subtitleFormat;
        public ImmutableMap<String, String> maturityRatings;
        public String policyId;
        public String vppAssetId;
        public String assetMinBitrate;
        public Resolution assetResolution;
        public VideoContentType videoContentType;
        public String assetTag;
        public String iso8601DurationMaximum;
        /**
         * Boxed Boolean, so null can mean unset and the constructor can wrap it as absent.
         */
        public Boolean prioritizeSsaiOverPremiumCx;
        public LanguageFeature languageFeature;
        public String assetMaxBitrate;
        public String pid;
        public String assetId;
        /**
         * Holds the list produced by mGenresParser as-is. The constructor wraps this list without
         * copying it.
         */
        public ImmutableList<Genre> genres;
        public String assetOfferType;
        @Deprecated
        public AssetType assetType;
        public String audioTrackId;
        public String pvid;
        /**
         * Filled by the string list parser for the liveManifestTypes key. It stays null when the
         * key is missing or null.
         */
        public ImmutableList<String> liveManifestTypes;
    }

}
