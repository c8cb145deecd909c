/*
 * Holds one playback configuration read from a JSON object. Five fields are required and the rest
 * are wrapped in Guava Optional. The nested Parser reads either a Jackson tree node or a streaming
 * JsonParser and fills a mutable Builder one field at a time. A field whose value fails its
 * contract check is logged and skipped, and parsing goes on. The parser then checks the required
 * fields and hands the Builder to the private constructor, which rejects remaining nulls in
 * required fields and turns other nulls into absent Optionals; each public parse call runs inside
 * a trace on the ServiceTypesProxy singleton.
 */
package com.amazon.atv.playbackauthority.service.model;

import com.amazon.atv.playbackauthority.service.AssetMaterialType;
import com.amazon.atv.playbackauthority.service.ConsumptionType;
import com.amazon.atv.playbackauthority.service.ContentType;
import com.amazon.atv.playbackauthority.service.DrmType;
import com.amazon.atv.playbackauthority.service.Resolution;
import com.amazon.atv.playbackauthority.service.VideoFeature;
import com.amazon.atv.playbackauthority.service.VideoQuality;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

/**
 * Contains playback configuration needed by Video Player to consume the content.
 */
public class PlaybackConfiguration {

    // -- Packaging
    /** Defines video packaging type. */
    public final Optional<ContentType> contentType;
    /** Defines video package Id. */
    public final String videoSourceId;
    /** Defines video asset material type. */
    public final AssetMaterialType assetMaterialType;
    /** Defines video DRM type. */
    public final Optional<DrmType> drmType;

    // -- Playback
    /** Defines the consumption type. */
    public final ConsumptionType consumptionType;
    /** The resolution at which the asset can be consumed. */
    public final Optional<Resolution> playbackResolution;
    /** Defines the playback video quality. */
    public final VideoQuality videoQuality;
    /** The runtime of the asset, in seconds. */
    public final Optional<Long> runtimeSec;
    /** List of features supported in this video playback. */
    public final Optional<ImmutableList<VideoFeature>> videoFeatures;
    /** Defines configuration specific to advertising related features. */
    public final Optional<AdConfiguration> adConfiguration;
    /**
     * Ad treatment kept as a plain string. It is absent when the JSON field is missing or null,
     * and also when its value fails the string parser, because that failure is only logged.
     */
    public final Optional<String> adTreatment;
    /** Defines the configuration options for player controls. */
    public final Optional<PlayerControlsConfiguration> playerControlsConfig;

    // -- Download
    /** Defines the quality of the asset bundle. */
    public final Optional<VideoQuality> assetBundleQuality;

    // -- Consumability
    /** The Consumability of the entitlement. */
    public final Consumability consumability;
    /** Optional entitlement metadata. */
    public final Optional<EntitlementMetadata> consumedVia;

    // -- Optional
    /** The consumption duration, in seconds. */
    public final Optional<Long> consumptionDurationSecond;
    /** The date after which the asset should be deleted. */
    public final Optional<Date> deleteAssetAfter;
    /** The timestamp of the last bookmark update. */
    public final Optional<Date> bookmarkUpdateTime;
    /** The bookmark timecode, in seconds. */
    public final Optional<Long> timecodeSec;

    /** Legacy offer ASIN. */
    @Deprecated
    public final Optional<String> legacyOfferAsin;
    /** The raw content type string. */
    public final Optional<String> tempRawContentType;

    /**
     * Copies the Builder's values into the final fields, so reassigning a Builder field afterwards
     * does not change this instance. The five required fields (consumability, consumptionType,
     * videoQuality, assetMaterialType, videoSourceId) go through Preconditions.checkNotNull and
     * throw NullPointerException with the given message; every other null becomes
     * Optional.absent(). Being private, it can only be called from code inside this class, which
     * here means the two parseInternal methods.
     */
    private PlaybackConfiguration(final Builder builder) {
        // Consumability is checked first, so a Builder with several required fields null throws
        // here and the message names only consumability.
        consumability = Preconditions.checkNotNull(builder.consumability, "Unexpected null field: consumability");
        // Example: a Builder whose playbackResolution was never set gives Optional.absent() here,
        // and toString then prints the absent Optional instead of null.
        playbackResolution = Optional.fromNullable(builder.playbackResolution);
        tempRawContentType = Optional.fromNullable(builder.tempRawContentType);
        bookmarkUpdateTime = Optional.fromNullable(builder.bookmarkUpdateTime);
        drmType = Optional.fromNullable(builder.drmType);
        consumptionType = Preconditions.checkNotNull(builder.consumptionType, "Unexpected null field: consumptionType");
        adTreatment = Optional.fromNullable(builder.adTreatment);
        timecodeSec = Optional.fromNullable(builder.timecodeSec);
        legacyOfferAsin = Optional.fromNullable(builder.legacyOfferAsin);
        videoQuality = Preconditions.checkNotNull(builder.videoQuality, "Unexpected null field: videoQuality");
        runtimeSec = Optional.fromNullable(builder.runtimeSec);
        deleteAssetAfter = Optional.fromNullable(builder.deleteAssetAfter);
        videoFeatures = Optional.fromNullable(builder.videoFeatures);
        adConfiguration = Optional.fromNullable(builder.adConfiguration);
        playerControlsConfig = Optional.fromNullable(builder.playerControlsConfig);
        assetMaterialType = Preconditions.checkNotNull(builder.assetMaterialType, "Unexpected null field: assetMaterialType");
        assetBundleQuality = Optional.fromNullable(builder.assetBundleQuality);
        consumedVia = Optional.fromNullable(builder.consumedVia);
        consumptionDurationSecond = Optional.fromNullable(builder.consumptionDurationSecond);
        videoSourceId = Preconditions.checkNotNull(builder.videoSourceId, "Unexpected null field: videoSourceId");
        contentType = Optional.fromNullable(builder.contentType);
    }

    /**
     * Two instances are equal only when all 21 fields match. Optional fields compare by presence
     * and by contained value, so an absent field never equals a present one.
     */
    @Override
    public boolean equals(final Object obj) {
        // Identity shortcut that skips comparing all 21 fields when an instance is compared with
        // itself.
        if (obj == this) {
            return true;
        } else if (!(obj instanceof PlaybackConfiguration)) {
            return false;
        }

        final PlaybackConfiguration other = (PlaybackConfiguration) obj;
        // The field list must stay in step with hashCode and toString; a field added to the class
        // but left out here would make differing instances compare equal.
        return Objects.equal(consumability, other.consumability)
                && Objects.equal(playbackResolution, other.playbackResolution)
                && Objects.equal(tempRawContentType, other.tempRawContentType)
                && Objects.equal(bookmarkUpdateTime, other.bookmarkUpdateTime)
                && Objects.equal(drmType, other.drmType)
                && Objects.equal(consumptionType, other.consumptionType)
                && Objects.equal(adTreatment, other.adTreatment)
                && Objects.equal(timecodeSec, other.timecodeSec)
                && Objects.equal(legacyOfferAsin, other.legacyOfferAsin)
                && Objects.equal(videoQuality, other.videoQuality)
                && Objects.equal(runtimeSec, other.runtimeSec)
                && Objects.equal(deleteAssetAfter, other.deleteAssetAfter)
                && Objects.equal(videoFeatures, other.videoFeatures)
                && Objects.equal(adConfiguration, other.adConfiguration)
                && Objects.equal(playerControlsConfig, other.playerControlsConfig)
                && Objects.equal(assetMaterialType, other.assetMaterialType)
                && Objects.equal(assetBundleQuality, other.assetBundleQuality)
                && Objects.equal(consumedVia, other.consumedVia)
                && Objects.equal(consumptionDurationSecond, other.consumptionDurationSecond)
                && Objects.equal(videoSourceId, other.videoSourceId)
                && Objects.equal(contentType, other.contentType);
    }

    @Override
    public int hashCode() {
        // Hashes the same 21 fields that equals compares, so equal instances produce equal hashes.
        // The array order feeds into the result, so reordering entries changes every hash value
        // but not correctness.
        return Arrays.hashCode(new Object[] {consumability, playbackResolution, tempRawContentType,
                                                        bookmarkUpdateTime,
                                                        drmType, consumptionType, adTreatment, timecodeSec,
                                                        legacyOfferAsin,
                                                        videoQuality, runtimeSec, deleteAssetAfter, videoFeatures,
                                                        adConfiguration,
                                                        playerControlsConfig, assetMaterialType, assetBundleQuality,
                                                        consumedVia, consumptionDurationSecond, videoSourceId, contentType});
    }

    @Override
    public String toString() {
        // Prints every field, absent Optionals included, in the same order that equals uses; a new
        // field needs its own add call here.
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("consumability", consumability);
        toStringHelper.add("playbackResolution", playbackResolution);
        toStringHelper.add("tempRawContentType", tempRawContentType);
        toStringHelper.add("bookmarkUpdateTime", bookmarkUpdateTime);
        toStringHelper.add("drmType", drmType);
        toStringHelper.add("consumptionType", consumptionType);
        toStringHelper.add("adTreatment", adTreatment);
        toStringHelper.add("timecodeSec", timecodeSec);
        toStringHelper.add("legacyOfferAsin", legacyOfferAsin);
        toStringHelper.add("videoQuality", videoQuality);
        toStringHelper.add("runtimeSec", runtimeSec);
        toStringHelper.add("deleteAssetAfter", deleteAssetAfter);
        toStringHelper.add("videoFeatures", videoFeatures);
        toStringHelper.add("adConfiguration", adConfiguration);
        toStringHelper.add("playerControlsConfig", playerControlsConfig);
        toStringHelper.add("assetMaterialType", assetMaterialType);
        toStringHelper.add("assetBundleQuality", assetBundleQuality);
        toStringHelper.add("consumedVia", consumedVia);
        toStringHelper.add("consumptionDurationSecond", consumptionDurationSecond);
        toStringHelper.add("videoSourceId", videoSourceId);
        toStringHelper.add("contentType", contentType);
        return toStringHelper.toString();
    }

    /**
     * Mutable holder that the parsers fill as fields arrive in any order. It checks nothing
     * itself; a null left in a required field is rejected only later, by the parser's checks or by
     * the constructor.
     */
    public static class Builder {

        /**
         * Required, like consumptionType, videoQuality, assetMaterialType and videoSourceId below.
         * If any of the five is still null when the constructor runs, it throws
         * NullPointerException.
         */
        public Consumability consumability;
        public Resolution playbackResolution;
        public String tempRawContentType;
        public Date bookmarkUpdateTime;
        public DrmType drmType;
        public ConsumptionType consumptionType;
        public String adTreatment;
        public Long timecodeSec;
        /**
         * Still read and written by both parse paths, even though it is deprecated.
         */
        @Deprecated
        public String legacyOfferAsin;
        public VideoQuality videoQuality;
        public Long runtimeSec;
        public Date deleteAssetAfter;
        public ImmutableList<VideoFeature> videoFeatures;
        public AdConfiguration adConfiguration;
        public PlayerControlsConfiguration playerControlsConfig;
        public AssetMaterialType assetMaterialType;
        /**
         * Shares the VideoQuality type with videoQuality but is optional; null here becomes an
         * absent Optional.
         */
        public VideoQuality assetBundleQuality;
        public EntitlementMetadata consumedVia;
        public Long consumptionDurationSecond;
        public String videoSourceId;
        public ContentType contentType;
    }

    /**
     * Turns JSON into PlaybackConfiguration through either a tree path or a streaming path. Both
     * paths use the same field names, null handling, error logging and required checks, so a
     * change to one switch needs the same change in the other. The sub-parsers are built once per
     * Parser instance and reused for every parse.
     */
    public static class Parser extends JacksonJsonParserBase<PlaybackConfiguration> {

        /**
         * The parsers for nested objects receive the same ObjectMapper as this parser.
         */
        private final Consumability.Parser mConsumabilityParser;
        private final EnumParser<ConsumptionType> mConsumptionTypeParser;
        private final EntitlementMetadata.Parser mEntitlementMetadataParser;
        /**
         * The date, long and string fields each hold a shared INSTANCE singleton. Several fields
         * therefore refer to the same object, which is why each switch case names its own field.
         */
        private final SimpleParsers.DateParser mbookmarkUpdateTimestampParser;
        private final SimpleParsers.DateParser mdeleteAssetAfterTimeStampParser;
        private final SimpleParsers.LongParser mtimecodeSecLongParser;
        private final SimpleParsers.LongParser mruntimeSecLongParser;
        private final SimpleParsers.LongParser mconsumptionDurationLongParser;
        private final AdConfiguration.Parser mAdConfigurationParser;
        private final PlayerControlsConfiguration.Parser mPlayerControlsConfigurationParser;
        private final EnumParser<Resolution> mResolutionParser;
        /**
         * Parses a list in which each element goes through an EnumParser for VideoFeature.
         */
        private final ListParser<VideoFeature> mVideoFeaturesListParser;
        private final EnumParser<AssetMaterialType> mAssetMaterialTypeParser;
        /**
         * Serves both videoQuality and assetBundleQuality.
         */
        private final EnumParser<VideoQuality> mVideoQualityParser;
        private final SimpleParsers.StringParser mTempRawContentTypeStringParser;
        private final SimpleParsers.StringParser madTreatmentStringParser;
        private final SimpleParsers.StringParser mlegacyOfferAsinStringParser;
        private final SimpleParsers.StringParser mvideoSourceIdStringParser;
        private final EnumParser<ContentType> mContentTypeParser;
        private final EnumParser<DrmType> mDrmTypeParser;

        /**
         * Builds every sub-parser up front. The ObjectMapper goes to the base class and to each
         * nested object parser, while the enum parsers need only their enum class.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mConsumabilityParser = new Consumability.Parser(objectMapper);
            mConsumptionTypeParser = new EnumParser<>(ConsumptionType.class);
            mEntitlementMetadataParser = new EntitlementMetadata.Parser(objectMapper);
            mbookmarkUpdateTimestampParser = SimpleParsers.DateParser.INSTANCE;
            mdeleteAssetAfterTimeStampParser = SimpleParsers.DateParser.INSTANCE;
            mtimecodeSecLongParser = SimpleParsers.LongParser.INSTANCE;
            mruntimeSecLongParser = SimpleParsers.LongParser.INSTANCE;
            mconsumptionDurationLongParser = SimpleParsers.LongParser.INSTANCE;
            mAdConfigurationParser = new AdConfiguration.Parser(objectMapper);
            mPlayerControlsConfigurationParser = new PlayerControlsConfiguration.Parser(objectMapper);
            mResolutionParser = new EnumParser<>(Resolution.class);
            mVideoFeaturesListParser = ListParser.newParser(new EnumParser<>(VideoFeature.class));
            mAssetMaterialTypeParser = new EnumParser<>(AssetMaterialType.class);
            mVideoQualityParser = new EnumParser<>(VideoQuality.class);
            mTempRawContentTypeStringParser = SimpleParsers.StringParser.INSTANCE;
            madTreatmentStringParser = SimpleParsers.StringParser.INSTANCE;
            mlegacyOfferAsinStringParser = SimpleParsers.StringParser.INSTANCE;
            mvideoSourceIdStringParser = SimpleParsers.StringParser.INSTANCE;
            mContentTypeParser = new EnumParser<>(ContentType.class);
            mDrmTypeParser = new EnumParser<>(DrmType.class);
        }

        /**
         * Tree path. It walks the node's fields in the order that fieldNames returns them. A JSON
         * null and a missing key both leave the Builder field null. Unknown keys need no skipping
         * here, because the whole tree has already been read.
         */
        private PlaybackConfiguration parseInternal(final JsonNode root) throws IOException, JsonContractException {
            // Precondition: the node must be a JSON object. Any other node is rejected before a
            // Builder is made.
            JsonParsingUtils.throwIfNotObject(root, "PlaybackConfiguration");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = root.fieldNames();

            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                // The name comes from fieldNames, so get finds the node and child is not a Java
                // null. A JSON null arrives as a node that reports isNull.
                final JsonNode child = root.get(fieldName);

                // The try covers a single field. A JsonContractException from one value is logged,
                // that Builder field keeps its earlier value, and the loop goes on to the next
                // key.
                try {
                    switch (fieldName) {
                        case "consumability":
                            // Example: {"consumability": null} leaves builder.consumability null,
                            // and the required check after the loop treats that the same as a
                            // missing key.
                            builder.consumability =
                                child.isNull() ? null : mConsumabilityParser.parse(child);
                            break;

                        case "playbackResolution":
                            builder.playbackResolution =
                                child.isNull() ? null : mResolutionParser.parse(child);
                            break;

                        case "tempRawContentType":
                            builder.tempRawContentType =
                                child.isNull() ? null : mTempRawContentTypeStringParser.parse(child);
                            break;

                        case "bookmarkUpdateTime":
                            builder.bookmarkUpdateTime =
                                child.isNull() ? null : mbookmarkUpdateTimestampParser.parse(child);
                           break;

                        case "drmType":
                            builder.drmType =
                                child.isNull() ? null : mDrmTypeParser.parse(child);
                            break;

                        case "consumptionType":
                            builder.consumptionType =
                                child.isNull() ? null : mConsumptionTypeParser.parse(child);
                            break;

                        case "adTreatment":
                            builder.adTreatment =
                                child.isNull() ? null : madTreatmentStringParser.parse(child);
                            break;

                        case "timecodeSec":
                            builder.timecodeSec =
                                child.isNull() ? null : mtimecodeSecLongParser.parse(child);
                            break;

                        case "legacyOfferAsin":
                            builder.legacyOfferAsin =
                                child.isNull() ? null : mlegacyOfferAsinStringParser.parse(child);
                            break;

                        case "videoQuality":
                            builder.videoQuality =
                                child.isNull() ? null : mVideoQualityParser.parse(child);
                            break;

                        case "runtimeSec":
                            builder.runtimeSec =
                                child.isNull() ? null : mruntimeSecLongParser.parse(child);
                            break;

                        case "deleteAssetAfter":
                            builder.deleteAssetAfter =
                                child.isNull() ? null : mdeleteAssetAfterTimeStampParser.parse(child);
                            break;

                        case "videoFeatures":
                            builder.videoFeatures =
                                child.isNull() ? null : mVideoFeaturesListParser.parse(child);
                            break;

                        case "adConfiguration":
                            builder.adConfiguration =
                                child.isNull() ? null : mAdConfigurationParser.parse(child);
                            break;

                        case "playerControlsConfig":
                            builder.playerControlsConfig =
                                child.isNull() ? null : mPlayerControlsConfigurationParser.parse(child);
                            break;

                        case "assetMaterialType":
                            builder.assetMaterialType =
                                child.isNull() ? null : mAssetMaterialTypeParser.parse(child);
                            break;

                        case "assetBundleQuality":
                            // Uses the same parser as videoQuality, so an unrecognised quality
                            // name fails here too. Because this field is optional, the failure
                            // only leaves it absent.
                            builder.assetBundleQuality =
                                child.isNull() ? null : mVideoQualityParser.parse(child);
                            break;

                        case "consumedVia":
                            builder.consumedVia =
                                child.isNull() ? null : mEntitlementMetadataParser.parse(child);
                            break;

                        case "consumptionDurationSecond":
                            builder.consumptionDurationSecond =
                                child.isNull() ? null : mconsumptionDurationLongParser.parse(child);
                            break;

                        case "videoSourceId":
                            builder.videoSourceId =
                                child.isNull() ? null : mvideoSourceIdStringParser.parse(child);
                            break;

                        case "contentType":
                            builder.contentType =
                                child.isNull() ? null : mContentTypeParser.parse(child);
                            break;

                        // An unknown key is dropped without logging, so extra fields in the JSON
                        // do not stop parsing.
                        default: // ignore this unknown field
                            break;
                    }
                } catch (final JsonContractException ex) {
                    // Reported through the ServiceTypesProxy singleton instead of rethrown. If the
                    // failed field is required it stays null, and the checks after the loop decide
                    // the outcome.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex,
                        fieldName + " failed to parse when parsing PlaybackConfiguration so we may drop this from"
                            + " the response (if field was required). Will try to continue parsing.");
                }
            }

            // The required checks run only after every field is read, because the JSON may list
            // fields in any order. Running them before the constructor lets JsonParsingUtils
            // report a missing value together with this parser and the field name.
            JsonParsingUtils.checkNotNull(builder.consumability, this, "consumability");
            JsonParsingUtils.checkNotNull(builder.consumptionType, this, "consumptionType");
            JsonParsingUtils.checkNotNull(builder.videoQuality, this, "videoQuality");
            JsonParsingUtils.checkNotNull(builder.assetMaterialType, this, "assetMaterialType");
            JsonParsingUtils.checkNotNull(builder.videoSourceId, this, "videoSourceId");

            // The constructor repeats the required checks with Preconditions, so a required null
            // that gets past the calls above still fails here with NullPointerException.
            return new PlaybackConfiguration(builder);
        }

        /**
         * Streaming entry point. The caller must have the parser positioned on the object's
         * START_OBJECT token.
         */
        @Override
        public PlaybackConfiguration parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace name marks the streaming path; the tree path uses its own name, so the two
            // show up separately.
            Object traceToken = serviceTypesProxy.beginTrace("PlaybackConfiguration:Parse");
            try {
                return parseInternal(parser);
            } finally {
                // Because endTrace is in finally, the trace closes whether parsing returns
                // normally or throws.
                serviceTypesProxy.endTrace(traceToken);
            }
        }

        /**
         * Tree entry point. The check that the node is an object happens inside parseInternal.
         */
        @Override
        public PlaybackConfiguration parse(final JsonNode root) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceToken = serviceTypesProxy.beginTrace("PlaybackConfiguration:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }
        }

    /**
     * Streaming path: it reads tokens one at a time without building a tree. Each known field's
     * sub-parser starts with the parser on the value's first token. The loop relies on that
     * sub-parser leaving the parser on the value's last token, so the next nextToken lands on the
     * following field name or on the end of the object.
     */
    private PlaybackConfiguration parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
        final Builder builder = new Builder();
        // Current token should be the start object token
        JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
        // Keep iterating until we hit the end of this Json object
        while (JsonValidator.isInsideObject(parser.nextToken())) {
            // Json fields are read as name followed by value
            // So, only process fieldName token types
            if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                // The name must be read before advancing, because nextToken moves the current
                // token on to the value.
                final String fieldName = parser.getCurrentName();
                // Advance the token to get the field value token
                parser.nextToken();
                // The value token decides the null handling. VALUE_NULL is a single token, so
                // assigning null needs no skipping before the next field.
                final JsonToken valueToken = parser.getCurrentToken();

                try {
                    switch (fieldName) {
                        case "consumability":
                            // Example: for {"consumability":null,"videoSourceId":"v"} the first
                            // pass sees FIELD_NAME, advances to VALUE_NULL and assigns null. The
                            // second pass reads "v" with the string parser, and the next token
                            // after that is the closing brace.
                            builder.consumability =
                                valueToken == JsonToken.VALUE_NULL ? null : mConsumabilityParser.parse(parser);
                            break;

                        case "playbackResolution":
                            builder.playbackResolution =
                                valueToken == JsonToken.VALUE_NULL ? null : mResolutionParser.parse(parser);
                            break;

                        case "tempRawContentType":
                            builder.tempRawContentType =
                                valueToken == JsonToken.VALUE_NULL ? null : mTempRawContentTypeStringParser.parse(parser);
                            break;

                        case "bookmarkUpdateTime":
                            builder.bookmarkUpdateTime =
                                valueToken == JsonToken.VALUE_NULL ? null : mbookmarkUpdateTimestampParser.parse(parser);
                            break;

                        case "drmType":
                            builder.drmType =
                                valueToken == JsonToken.VALUE_NULL ? null : mDrmTypeParser.parse(parser);
                            break;

                        case "consumptionType":
                            builder.consumptionType =
                                valueToken == JsonToken.VALUE_NULL ? null : mConsumptionTypeParser.parse(parser);
                            break;

                        case "adTreatment":
                            builder.adTreatment =
                                valueToken == JsonToken.VALUE_NULL ? null : madTreatmentStringParser.parse(parser);
                            break;

                        case "timecodeSec":
                            builder.timecodeSec =
                                valueToken == JsonToken.VALUE_NULL ? null : mtimecodeSecLongParser.parse(parser);
                            break;

                        case "legacyOfferAsin":
                            builder.legacyOfferAsin =
                                valueToken == JsonToken.VALUE_NULL ? null : mlegacyOfferAsinStringParser.parse(parser);
                            break;

                        case "videoQuality":
                            builder.videoQuality =
                                valueToken == JsonToken.VALUE_NULL ? null : mVideoQualityParser.parse(parser);
                            break;

                        case "runtimeSec":
                            builder.runtimeSec =
                                valueToken == JsonToken.VALUE_NULL ? null : mruntimeSecLongParser.parse(parser);
                            break;

                        case "deleteAssetAfter":
                            builder.deleteAssetAfter =
                                valueToken == JsonToken.VALUE_NULL ? null : mdeleteAssetAfterTimeStampParser.parse(parser);
                            break;

                        case "videoFeatures":
                            builder.videoFeatures =
                                valueToken == JsonToken.VALUE_NULL ? null : mVideoFeaturesListParser.parse(parser);
                            break;

                        case "adConfiguration":
                            builder.adConfiguration =
                                valueToken == JsonToken.VALUE_NULL ? null : mAdConfigurationParser.parse(parser);
                            break;

                        case "playerControlsConfig":
                            builder.playerControlsConfig =
                                valueToken == JsonToken.VALUE_NULL ? null : mPlayerControlsConfigurationParser.parse(parser);
                            break;

                        case "assetMaterialType":
                            builder.assetMaterialType =
                                valueToken == JsonToken.VALUE_NULL ? null : mAssetMaterialTypeParser.parse(parser);
                            break;

                        case "assetBundleQuality":
                            builder.assetBundleQuality =
                                valueToken == JsonToken.VALUE_NULL ? null : mVideoQualityParser.parse(parser);
                            break;

                        case "consumedVia":
                            builder.consumedVia =
                                valueToken == JsonToken.VALUE_NULL ? null : mEntitlementMetadataParser.parse(parser);
                            break;

                        case "consumptionDurationSecond":
                            builder.consumptionDurationSecond =
                                valueToken == JsonToken.VALUE_NULL ? null : mconsumptionDurationLongParser.parse(parser);
                            break;

                        case "videoSourceId":
                            builder.videoSourceId =
                                valueToken == JsonToken.VALUE_NULL ? null : mvideoSourceIdStringParser.parse(parser);
                            break;

                        case "contentType":
                            builder.contentType =
                                valueToken == JsonToken.VALUE_NULL ? null : mContentTypeParser.parse(parser);
                            break;

                        default: // ignore this unknown field
                            // An unknown value may be an object or an array. skipChildren moves to
                            // the matching end token, so inner names are not read as fields of
                            // this object. For example, "foo":{"videoSourceId":"x"} is skipped
                            // whole and does not set videoSourceId. On a scalar value skipChildren
                            // leaves the token where it is.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException ex) {
                    // As on the tree path, the failure is logged and the loop carries on with the
                    // next token. The Builder field keeps whatever value it held before.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex,
                            fieldName + " failed to parse when parsing PlaybackConfiguration so we may drop this from" +
                                    " the response (if field was required). Will try to continue parsing.");
                }
            }
        }

        // Same required checks, in the same order, as the tree path. They run only after the
        // closing token has been reached.
        JsonParsingUtils.checkNotNull(builder.consumability, this, "consumability");
        JsonParsingUtils.checkNotNull(builder.consumptionType, this, "consumptionType");
        JsonParsingUtils.checkNotNull(builder.videoQuality, this, "videoQuality");
        JsonParsingUtils.checkNotNull(builder.assetMaterialType, this, "assetMaterialType");
        JsonParsingUtils.checkNotNull(builder.videoSourceId, this, "videoSourceId");
        // As on the tree path, the constructor's Preconditions checks are the last guard on the
        // five required fields.
        return new PlaybackConfiguration(builder);
    }

    }
}
