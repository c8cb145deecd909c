/*
 * Holds the JSON reply to a playback-resources request as twenty-five optional parts, each filled
 * from one named key. It parses that reply either from a streaming Jackson parser or from an
 * already built tree. Parser owns one sub-parser per part, built once from a shared ObjectMapper,
 * and sends each recognised key to its sub-parser, writing the result into a Builder. The
 * constructor is private and takes that Builder, so Parser is the only code that creates
 * instances, and each null Builder field becomes an absent Optional. A contract failure in one
 * part is reported, and the other parts are still read.
 */
package com.amazon.atvplaybackresource;

import com.amazon.atv.cuepoint.CuepointPlaylist;
import com.amazon.atv.parentalcontrols.GetLinearRestrictionsResponse;
import com.amazon.atv.schedule.ChannelSchedule;
import com.amazon.atv.title.Title;
import com.amazon.atvbookmarking.TitleBookmark;
import com.amazon.atvplaybackdevice.types.Resource;
import com.amazon.atvplaybackresource.debug.DebugInfo;
import com.amazon.atvplaybackresource.widevine.WidevineLicenseResource;
import com.amazon.atvsubtitlepresets.GetPresetsOutput;
import com.amazon.atvtransitiontimecodeservice.TTSResponse;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.xray.XRayFragmentBase;
import com.amazon.urlvending.PlaybackUrls;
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
 * Each field is final and set once in the constructor. A present value means the reply carried
 * that key with a non-null value that its sub-parser read without a JsonContractException.
 */
public class PlaybackResourcesResponse
{
    /**
     * Read by the same list parser as subtitleUrls. Absent when the key was missing, was JSON
     * null, or failed to parse.
     */
    public final Optional<ImmutableList<SubtitleUrlLanguageOption>> forcedNarratives;

    public final Optional<ImmutableList<SubtitleUrlLanguageOption>> subtitleUrls;

    /**
     * A single reply-level error, read by a PRSException parser. The values in errorsByResource
     * are read by a separate parser of the same type.
     */
    public final Optional<PRSException> error;

    /**
     * Keys are decoded as Resource enum constants by EnumParser, and each value is a PRSException.
     */
    public final Optional<ImmutableMap<Resource, PRSException>> errorsByResource;

    public final Optional<PlaybackUrls> playbackUrls;

    public final Optional<TitleBookmark> whisperSyncBookmark;

    public final Optional<LegacyMetadata> legacyMetadata;

    public final Optional<XRayFragmentBase> xrayMetadata;

    public final Optional<DebugInfo> debugInfo;

    public final Optional<FairPlayLicense> fairPlayLicense;

    public final Optional<Title> catalogMetadata;

    public final Optional<TTSResponse> transitionTimecodes;

    public final Optional<CuepointPlaylist> cuepointPlaylist;

    public final Optional<SyeUrlResponse> syeUrlsV2;

    public final Optional<FairPlayApplicationCertificate> fairPlayApplicationCertificate;

    public final Optional<ChannelSchedule> liveSchedule;

    public final Optional<WidevineLicenseResource> widevine2License;

    public final Optional<PlayReadyLicense> playReadyLicense;

    public final Optional<GetLinearRestrictionsResponse> linearRestrictions;

    public final Optional<GetPresetsOutput> subtitlePresets;

    public final Optional<ResponseTitleRendition> returnedTitleRendition;

    public final Optional<TrickplayUrls> trickplayUrls;

    public final Optional<AudioVideoUrls> audioVideoUrls;

    public final Optional<DevicePlaybackConfiguration> devicePlaybackConfiguration;

    public final Optional<PlaybackSettings> playbackSettings;

    //Builder
    public static class Builder{
        /**
         * Mutable staging area that the parse methods fill field by field. It has no build method:
         * only the private constructor consumes it, and any field left null there ends up as an
         * absent Optional.
         */
        public ImmutableList<SubtitleUrlLanguageOption> forcedNarratives;
        public ImmutableList<SubtitleUrlLanguageOption> subtitleUrls;
        public PRSException error;
        public ImmutableMap<Resource, PRSException> errorsByResource;
        public PlaybackUrls playbackUrls;
        public TitleBookmark whisperSyncBookmark;
        public LegacyMetadata legacyMetadata;
        public XRayFragmentBase xrayMetadata;
        public DebugInfo debugInfo;
        public FairPlayLicense fairPlayLicense;
        public Title catalogMetadata;
        public TTSResponse transitionTimecodes;
        public CuepointPlaylist cuepointPlaylist;
        public SyeUrlResponse syeUrlsV2;
        public FairPlayApplicationCertificate fairPlayApplicationCertificate;
        public ChannelSchedule liveSchedule;
        public WidevineLicenseResource widevine2License;
        public PlayReadyLicense playReadyLicense;
        public GetLinearRestrictionsResponse linearRestrictions;
        public GetPresetsOutput subtitlePresets;
        public ResponseTitleRendition returnedTitleRendition;
        public TrickplayUrls trickplayUrls;
        public AudioVideoUrls audioVideoUrls;
        public DevicePlaybackConfiguration devicePlaybackConfiguration;
        public PlaybackSettings playbackSettings;
    }

    /**
     * Wraps every Builder field with Optional.fromNullable, so no field of the response is ever
     * null. Being private, it can be called only from inside this class, which is how Parser
     * becomes the sole producer of instances.
     */
    private PlaybackResourcesResponse(final Builder builder){
        this.forcedNarratives = Optional.fromNullable(builder.forcedNarratives);
        this.subtitleUrls = Optional.fromNullable(builder.subtitleUrls);
        this.error = Optional.fromNullable(builder.error);
        this.errorsByResource = Optional.fromNullable(builder.errorsByResource);
        this.playbackUrls = Optional.fromNullable(builder.playbackUrls);
        this.whisperSyncBookmark = Optional.fromNullable(builder.whisperSyncBookmark);
        this.legacyMetadata = Optional.fromNullable(builder.legacyMetadata);
        this.xrayMetadata = Optional.fromNullable(builder.xrayMetadata);
        this.debugInfo = Optional.fromNullable(builder.debugInfo);
        this.fairPlayLicense = Optional.fromNullable(builder.fairPlayLicense);
        this.catalogMetadata = Optional.fromNullable(builder.catalogMetadata);
        this.transitionTimecodes = Optional.fromNullable(builder.transitionTimecodes);
        this.cuepointPlaylist = Optional.fromNullable(builder.cuepointPlaylist);
        this.syeUrlsV2 = Optional.fromNullable(builder.syeUrlsV2);
        this.fairPlayApplicationCertificate = Optional.fromNullable(builder.fairPlayApplicationCertificate);
        this.liveSchedule = Optional.fromNullable(builder.liveSchedule);
        this.widevine2License = Optional.fromNullable(builder.widevine2License);
        this.playReadyLicense = Optional.fromNullable(builder.playReadyLicense);
        this.linearRestrictions = Optional.fromNullable(builder.linearRestrictions);
        this.subtitlePresets = Optional.fromNullable(builder.subtitlePresets);
        this.returnedTitleRendition = Optional.fromNullable(builder.returnedTitleRendition);
        this.trickplayUrls = Optional.fromNullable(builder.trickplayUrls);
        this.audioVideoUrls = Optional.fromNullable(builder.audioVideoUrls);
        this.devicePlaybackConfiguration = Optional.fromNullable(builder.devicePlaybackConfiguration);
        this.playbackSettings = Optional.fromNullable(builder.playbackSettings);
    }

    /**
     * Two responses are equal when all twenty-five Optionals are pairwise equal. Two absent
     * Optionals compare equal, and a present one equals another only when their contents' equals
     * says so. Objects.equal tolerates null, though the constructor never leaves a field null.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false at this check.
        if (!(obj instanceof PlaybackResourcesResponse)) {
            return false;
        }
        final PlaybackResourcesResponse that = (PlaybackResourcesResponse) obj;
        // The chain stops at the first unequal pair. When adding a part, add it here, in hashCode,
        // toString, Builder, the constructor and both parse switches. A field compared here but
        // left out of hashCode would let equal objects hash differently.
        return (Objects.equal(this.forcedNarratives, that.forcedNarratives)
                && Objects.equal(this.subtitleUrls, that.subtitleUrls)
                && Objects.equal(this.error, that.error)
                && Objects.equal(this.errorsByResource, that.errorsByResource)
                && Objects.equal(this.playbackUrls, that.playbackUrls)
                && Objects.equal(this.whisperSyncBookmark, that.whisperSyncBookmark)
                && Objects.equal(this.legacyMetadata, that.legacyMetadata)
                && Objects.equal(this.xrayMetadata, that.xrayMetadata)
                && Objects.equal(this.debugInfo, that.debugInfo)
                && Objects.equal(this.fairPlayLicense, that.fairPlayLicense)
                && Objects.equal(this.catalogMetadata, that.catalogMetadata)
                && Objects.equal(this.transitionTimecodes, that.transitionTimecodes)
                && Objects.equal(this.cuepointPlaylist, that.cuepointPlaylist)
                && Objects.equal(this.syeUrlsV2, that.syeUrlsV2)
                && Objects.equal(this.fairPlayApplicationCertificate, that.fairPlayApplicationCertificate)
                && Objects.equal(this.liveSchedule, that.liveSchedule)
                && Objects.equal(this.widevine2License, that.widevine2License)
                && Objects.equal(this.playReadyLicense, that.playReadyLicense)
                && Objects.equal(this.linearRestrictions, that.linearRestrictions)
                && Objects.equal(this.subtitlePresets, that.subtitlePresets)
                && Objects.equal(this.returnedTitleRendition, that.returnedTitleRendition)
                && Objects.equal(this.trickplayUrls, that.trickplayUrls)
                && Objects.equal(this.audioVideoUrls, that.audioVideoUrls)
                && Objects.equal(this.devicePlaybackConfiguration, that.devicePlaybackConfiguration)
                && Objects.equal(this.playbackSettings, that.playbackSettings));
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode folds the elements as result = 31 * result + elementHash, starting from
        // 1. For two elements with hashes a and b, that gives (31 * 1 + a) * 31 + b = 961 + 31a +
        // b. The order differs from equals, which is harmless because only the set of fields has
        // to match. Reordering this list changes every hash value it produces.
        return Arrays.hashCode(new Object[] { widevine2License,
            subtitleUrls,
            whisperSyncBookmark,
            error,
            playbackUrls,
            legacyMetadata,
            xrayMetadata,
            forcedNarratives,
            debugInfo,
            errorsByResource,
            fairPlayLicense,
            catalogMetadata,
            transitionTimecodes,
            cuepointPlaylist,
            syeUrlsV2,
            fairPlayApplicationCertificate,
            liveSchedule,
            playReadyLicense,
            linearRestrictions,
            subtitlePresets,
            returnedTitleRendition,
            trickplayUrls,
            audioVideoUrls,
            devicePlaybackConfiguration,
            playbackSettings});
    }

    @Override
    public String toString() {
        // Lists the same twenty-five fields in the same order as hashCode. Each part prints
        // through Optional's own toString, so absent and present parts can be told apart.
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("widevine2License", widevine2License);
        toStringHelper.add("subtitleUrls", subtitleUrls);
        toStringHelper.add("whisperSyncBookmark", whisperSyncBookmark);
        toStringHelper.add("error", error);
        toStringHelper.add("playbackUrls", playbackUrls);
        toStringHelper.add("legacyMetadata", legacyMetadata);
        toStringHelper.add("xrayMetadata", xrayMetadata);
        toStringHelper.add("forcedNarratives", forcedNarratives);
        toStringHelper.add("debugInfo", debugInfo);
        toStringHelper.add("errorsByResource", errorsByResource);
        toStringHelper.add("fairPlayLicense", fairPlayLicense);
        toStringHelper.add("catalogMetadata", catalogMetadata);
        toStringHelper.add("transitionTimecodes", transitionTimecodes);
        toStringHelper.add("cuepointPlaylist", cuepointPlaylist);
        toStringHelper.add("syeUrlsV2", syeUrlsV2);
        toStringHelper.add("fairPlayApplicationCertificate", fairPlayApplicationCertificate);
        toStringHelper.add("liveSchedule", liveSchedule);
        toStringHelper.add("playReadyLicense", playReadyLicense);
        toStringHelper.add("linearRestrictions", linearRestrictions);
        toStringHelper.add("subtitlePresets", subtitlePresets);
        toStringHelper.add("returnedTitleRendition", returnedTitleRendition);
        toStringHelper.add("trickplayUrls", trickplayUrls);
        toStringHelper.add("audioVideoUrls", audioVideoUrls);
        toStringHelper.add("devicePlaybackConfiguration", devicePlaybackConfiguration);
        toStringHelper.add("playbackSettings", playbackSettings);
        return toStringHelper.toString();
    }




    /**
     * Each call to parse gets a fresh Builder, and parse stores nothing in this object. The
     * sub-parsers are created once in the constructor and kept in final fields for reuse.
     */
    public static class Parser extends JacksonJsonParserBase<PlaybackResourcesResponse>{
        /**
         * One list parser serves both forcedNarratives and subtitleUrls.
         */
        private final ListParser<SubtitleUrlLanguageOption> mSubtitleUrlsLanguageListParser;
        private final PRSException.Parser mPRSExceptionParser;
        /**
         * Reads errorsByResource, using a PRSException parser of its own rather than
         * mPRSExceptionParser.
         */
        private final MapParser<Resource, PRSException> mexceptionMapParser;
        private final PlaybackUrls.Parser mPlaybackUrlsParser;
        private final TitleBookmark.Parser mTitleBookmarkParser;
        private final LegacyMetadata.Parser mLegacyMetadataParser;
        private final XRayFragmentBase.Parser mXRayFragmentBaseParser;
        private final DebugInfo.Parser mDebugInfoParser;
        private final FairPlayLicense.Parser mFairPlayLicenseParser;
        private final Title.Parser mTitleParser;
        private final TTSResponse.Parser mTTSResponseParser;
        private final CuepointPlaylist.Parser mCuepointPlaylistParser;
        private final SyeUrlResponse.Parser mSyeUrlResponseParser;
        private final FairPlayApplicationCertificate.Parser mFairPlayApplicationCertificateParser;
        private final ChannelSchedule.Parser mChannelScheduleParser;
        private final WidevineLicenseResource.Parser mWidevineLicenseResourceParser;
        private final PlayReadyLicense.Parser mPlayReadyLicenseParser;
        private final GetLinearRestrictionsResponse.Parser mGetLinearRestrictionsResponseParser;
        private final GetPresetsOutput.Parser mGetPresetsOutputParser;
        private final ResponseTitleRendition.Parser mResponseTitleRenditionParser;
        private final TrickplayUrls.Parser mTrickplayUrlsParser;
        private final AudioVideoUrls.Parser mAudioVideoUrlsParser;
        private final DevicePlaybackConfiguration.Parser mDevicePlaybackConfigurationParser;
        private final PlaybackSettings.Parser mPlaybackSettingsParser;

        /**
         * Builds every sub-parser from the same ObjectMapper that is handed to the base class.
         */
        public Parser(final ObjectMapper om){
            super(om);
            mSubtitleUrlsLanguageListParser = ListParser.newParser(new SubtitleUrlLanguageOption.Parser(om));
            mPRSExceptionParser = new PRSException.Parser(om);
            // Keys go through EnumParser over Resource, and values go through a new
            // PRSException.Parser. This map parser therefore does not share mPRSExceptionParser.
            mexceptionMapParser = MapParser.newParser(new EnumParser<>(Resource.class), new PRSException.Parser(om));
            mPlaybackUrlsParser = new PlaybackUrls.Parser(om);
            mTitleBookmarkParser = new TitleBookmark.Parser(om);
            mLegacyMetadataParser = new LegacyMetadata.Parser(om);
            mXRayFragmentBaseParser = new XRayFragmentBase.Parser(om);
            mDebugInfoParser = new DebugInfo.Parser(om);
            mFairPlayLicenseParser = new FairPlayLicense.Parser(om);
            mTitleParser = new Title.Parser(om);
            mTTSResponseParser = new TTSResponse.Parser(om);
            mCuepointPlaylistParser = new CuepointPlaylist.Parser(om);
            mSyeUrlResponseParser = new SyeUrlResponse.Parser(om);
            mFairPlayApplicationCertificateParser = new FairPlayApplicationCertificate.Parser(om);
            mChannelScheduleParser = new ChannelSchedule.Parser(om);
            mWidevineLicenseResourceParser = new WidevineLicenseResource.Parser(om);
            mPlayReadyLicenseParser = new PlayReadyLicense.Parser(om);
            mGetLinearRestrictionsResponseParser = new GetLinearRestrictionsResponse.Parser(om);
            mGetPresetsOutputParser = new GetPresetsOutput.Parser(om);
            mResponseTitleRenditionParser = new ResponseTitleRendition.Parser(om);
            mTrickplayUrlsParser = new TrickplayUrls.Parser(om);
            mAudioVideoUrlsParser = new AudioVideoUrls.Parser(om);
            mDevicePlaybackConfigurationParser = new DevicePlaybackConfiguration.Parser(om);
            mPlaybackSettingsParser = new PlaybackSettings.Parser(om);
        }

        /**
         * Entry point for streaming input. It wraps parseInternal in a trace named for this type.
         * The finally block ends the trace on every exit, including a thrown IOException,
         * JsonParseException or JsonContractException.
         */
        @Override
        public PlaybackResourcesResponse parse(final JsonParser p)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The object returned by beginTrace must be handed back to endTrace, so it is kept in
            // a local for the finally block.
            final Object traceObject = serviceTypesProxy.beginTrace("PlaybackResourcesResponse:Parse");
            try {
                return parseInternal(p);
            } finally {
                serviceTypesProxy.endTrace(traceObject);
            }
        }

        /**
         * Same tracing pattern for an already-built tree, under a separate trace name so the two
         * input paths can be told apart.
         */
        @Override
        public PlaybackResourcesResponse parse(final JsonNode node)
                throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceObject = serviceTypesProxy.beginTrace("PlaybackResourcesResponse:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(traceObject);
            }
        }

        /**
         * Expects p to sit on the object's START_OBJECT, which checkEqual checks before anything
         * is read. That check runs outside the per-field try, so anything it throws leaves this
         * method at once.
         */
        private PlaybackResourcesResponse parseInternal(final JsonParser p) throws IOException, JsonParseException, JsonContractException {
            // A fresh Builder per call, so no values carry over from an earlier parse.
            final Builder objectBuilder = new PlaybackResourcesResponse.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p);
            // Each pass advances one token, and the loop continues only while
            // JsonValidator.isInsideObject accepts the current token.
            for (JsonToken t = p.nextToken(); JsonValidator.isInsideObject(t); t = p.nextToken()) {
                // Only a field name starts a dispatch; any other token reaching this point is
                // passed over.
                if (t != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = p.getCurrentName();
                // Moves from the key to the first token of its value. Each sub-parser is then
                // handed p at the value it must read, and currentToken shows whether that value is
                // JSON null.
                p.nextToken();
                final JsonToken currentToken = p.getCurrentToken();
                // The try covers one field at a time. A JsonContractException from one part is
                // reported and the loop moves on. IOException and JsonParseException are not
                // caught and abort the whole parse.
                try {
                    switch(fieldName){
                    case "forcedNarratives":
                        // A JSON null stores null without calling the sub-parser, so the part
                        // becomes absent. For example, with forcedNarratives: null and
                        // subtitleUrls holding an array, forcedNarratives is absent and
                        // subtitleUrls is present. If a key appears twice, the later value
                        // overwrites the earlier one, even when the later value is null.
                        objectBuilder.forcedNarratives = (currentToken != JsonToken.VALUE_NULL ? mSubtitleUrlsLanguageListParser.parse(p) : null);
                        break;
                    case "subtitleUrls":
                        objectBuilder.subtitleUrls = (currentToken != JsonToken.VALUE_NULL ? mSubtitleUrlsLanguageListParser.parse(p) : null);
                        break;
                    case "error":
                        // error and errorsByResource are independent keys. One reply may carry
                        // both, either or neither, and this method does not relate them.
                        objectBuilder.error = (currentToken != JsonToken.VALUE_NULL ? mPRSExceptionParser.parse(p) : null);
                        break;
                    case "errorsByResource":
                        // The same null rule as the other cases applies: a non-null value is
                        // handed to the map parser, whose keys must decode as Resource constants.
                        objectBuilder.errorsByResource = currentToken != JsonToken.VALUE_NULL ? mexceptionMapParser.parse(p) : null;
                        break;
                    case "playbackUrls":
                        objectBuilder.playbackUrls = (currentToken != JsonToken.VALUE_NULL ? mPlaybackUrlsParser.parse(p) : null);
                        break;
                    case "whisperSyncBookmark":
                        objectBuilder.whisperSyncBookmark = (currentToken != JsonToken.VALUE_NULL ? mTitleBookmarkParser.parse(p) : null);
                        break;
                    case "legacyMetadata":
                        objectBuilder.legacyMetadata = (currentToken != JsonToken.VALUE_NULL ? mLegacyMetadataParser.parse(p) : null);
                        break;
                    case "xrayMetadata":
                        objectBuilder.xrayMetadata = (currentToken != JsonToken.VALUE_NULL ? mXRayFragmentBaseParser.parse(p) : null);
                        break;
                    case "debugInfo":
                        objectBuilder.debugInfo = currentToken != JsonToken.VALUE_NULL ? mDebugInfoParser.parse(p) : null;
                        break;
                    case "fairPlayLicense":
                        objectBuilder.fairPlayLicense = (currentToken != JsonToken.VALUE_NULL ? mFairPlayLicenseParser.parse(p) : null);
                        break;
                    case "catalogMetadata":
                        objectBuilder.catalogMetadata = (currentToken != JsonToken.VALUE_NULL ? mTitleParser.parse(p) : null);
                        break;
                    case "transitionTimecodes":
                        objectBuilder.transitionTimecodes = (currentToken != JsonToken.VALUE_NULL ? mTTSResponseParser.parse(p) : null);
                        break;
                    case "cuepointPlaylist":
                        objectBuilder.cuepointPlaylist = (currentToken != JsonToken.VALUE_NULL ? mCuepointPlaylistParser.parse(p) : null);
                        break;
                    case "syeUrlsV2":
                        objectBuilder.syeUrlsV2 = (currentToken != JsonToken.VALUE_NULL ? mSyeUrlResponseParser.parse(p) : null);
                        break;
                    case "fairPlayApplicationCertificate":
                        objectBuilder.fairPlayApplicationCertificate = (currentToken != JsonToken.VALUE_NULL ? mFairPlayApplicationCertificateParser.parse(p) : null);
                        break;
                    case "liveSchedule":
                        objectBuilder.liveSchedule = (currentToken != JsonToken.VALUE_NULL ? mChannelScheduleParser.parse(p) : null);
                        break;
                    case "widevine2License":
                        // Each license-type part has its own sub-parser, and each is tested for
                        // null the same way as every other key.
                        objectBuilder.widevine2License = (currentToken != JsonToken.VALUE_NULL ? mWidevineLicenseResourceParser.parse(p) : null);
                        break;
                    case "playReadyLicense":
                        objectBuilder.playReadyLicense = (currentToken != JsonToken.VALUE_NULL ? mPlayReadyLicenseParser.parse(p) : null);
                        break;
                    case "linearRestrictions":
                        objectBuilder.linearRestrictions = (currentToken != JsonToken.VALUE_NULL ? mGetLinearRestrictionsResponseParser.parse(p) : null);
                        break;
                    case "subtitlePresets":
                        objectBuilder.subtitlePresets = (currentToken != JsonToken.VALUE_NULL ? mGetPresetsOutputParser.parse(p) : null);
                        break;
                    case "returnedTitleRendition":
                        objectBuilder.returnedTitleRendition = (currentToken != JsonToken.VALUE_NULL ? mResponseTitleRenditionParser.parse(p) : null);
                        break;
                    case "trickplayUrls":
                        objectBuilder.trickplayUrls = (currentToken != JsonToken.VALUE_NULL ? mTrickplayUrlsParser.parse(p) : null);
                        break;
                    case "audioVideoUrls":
                        objectBuilder.audioVideoUrls = (currentToken != JsonToken.VALUE_NULL ? mAudioVideoUrlsParser.parse(p) : null);
                        break;
                    case "devicePlaybackConfiguration":
                        objectBuilder.devicePlaybackConfiguration = (currentToken != JsonToken.VALUE_NULL ? mDevicePlaybackConfigurationParser.parse(p) : null);
                        break;
                    case "playbackSettings":
                        objectBuilder.playbackSettings = (currentToken != JsonToken.VALUE_NULL ? mPlaybackSettingsParser.parse(p) : null);
                        break;
                    default:
                        // Unknown keys are skipped. skipChildren moves past a whole object or
                        // array value and leaves a scalar value where it is, so the next nextToken
                        // reaches the following key. For example, with extra set to an object,
                        // then error set to null, the whole of extra is skipped and error ends up
                        // absent.
                        p.skipChildren();
                    }
                } catch (final JsonContractException e) {
                    // Reports the failure with the field name and carries on. This key's Builder
                    // field keeps what it held before, normally null, so the part ends up absent
                    // unless an earlier duplicate of the key had set it.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing PlaybackResourcesResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // The Builder's nulls become absent Optionals. No required-field check is made, so an
            // empty object yields a response with every part absent.
            return new PlaybackResourcesResponse(objectBuilder);
        }

        /**
         * Tree counterpart of the streaming method, with the same per-field null and error rules.
         * It walks the node's own field names instead of tokens, so no parser position has to be
         * kept right.
         */
        private PlaybackResourcesResponse parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Rejects a non-object node before any Builder is made, passing this type's name for
            // the error. The check sits outside the per-field try, so a failure here ends the
            // parse.
            JsonParsingUtils.throwIfNotObject(node, "PlaybackResourcesResponse");
            final Builder objectBuilder = new Builder();
            final Iterator<String> fieldNameIter = node.fieldNames();
            while (fieldNameIter.hasNext()) {
                final String fieldName = fieldNameIter.next();
                // get cannot return null here because the name comes from this node's own
                // fieldNames, so the isNull calls below always have a node to act on.
                final JsonNode currentToken = node.get(fieldName);
                // As in the streaming path, only JsonContractException is caught, and only for the
                // current field.
                try {
                    switch(fieldName){
                        case "forcedNarratives":
                            // isNull is true only for an explicit JSON null, which becomes absent.
                            // Any other node goes to the sub-parser, even one of the wrong shape,
                            // and a contract failure there is reported by the catch below.
                            objectBuilder.forcedNarratives = (currentToken.isNull() ? null : mSubtitleUrlsLanguageListParser.parse(currentToken));
                            break;
                        case "subtitleUrls":
                            objectBuilder.subtitleUrls = (currentToken.isNull() ? null : mSubtitleUrlsLanguageListParser.parse(currentToken));
                            break;
                        case "error":
                            objectBuilder.error = (currentToken.isNull() ? null : mPRSExceptionParser.parse(currentToken));
                            break;
                        case "errorsByResource":
                            objectBuilder.errorsByResource = currentToken.isNull() ? null : mexceptionMapParser.parse(currentToken);
                            break;
                        case "playbackUrls":
                            objectBuilder.playbackUrls = (currentToken.isNull() ? null : mPlaybackUrlsParser.parse(currentToken));
                            break;
                        case "whisperSyncBookmark":
                            objectBuilder.whisperSyncBookmark = (currentToken.isNull() ? null : mTitleBookmarkParser.parse(currentToken));
                            break;
                        case "legacyMetadata":
                            objectBuilder.legacyMetadata = (currentToken.isNull() ? null : mLegacyMetadataParser.parse(currentToken));
                            break;
                        case "xrayMetadata":
                            objectBuilder.xrayMetadata = (currentToken.isNull() ? null : mXRayFragmentBaseParser.parse(currentToken));
                            break;
                        case "debugInfo":
                            objectBuilder.debugInfo = currentToken.isNull() ? null : mDebugInfoParser.parse(currentToken);
                            break;
                        case "fairPlayLicense":
                            objectBuilder.fairPlayLicense = (currentToken.isNull() ? null : mFairPlayLicenseParser.parse(currentToken));
                            break;
                        case "catalogMetadata":
                            objectBuilder.catalogMetadata = (currentToken.isNull() ? null : mTitleParser.parse(currentToken));
                            break;
                        case "transitionTimecodes":
                            objectBuilder.transitionTimecodes = (currentToken.isNull() ? null : mTTSResponseParser.parse(currentToken));
                            break;
                        case "cuepointPlaylist":
                            objectBuilder.cuepointPlaylist = (currentToken.isNull() ? null : mCuepointPlaylistParser.parse(currentToken));
                            break;
                        case "syeUrlsV2":
                            objectBuilder.syeUrlsV2 = (currentToken.isNull() ? null : mSyeUrlResponseParser.parse(currentToken));
                            break;
                        case "fairPlayApplicationCertificate":
                            objectBuilder.fairPlayApplicationCertificate = (currentToken.isNull() ? null : mFairPlayApplicationCertificateParser.parse(currentToken));
                            break;
                        case "liveSchedule":
                            objectBuilder.liveSchedule = (currentToken.isNull() ? null : mChannelScheduleParser.parse(currentToken));
                            break;
                        case "widevine2License":
                            objectBuilder.widevine2License = (currentToken.isNull() ? null : mWidevineLicenseResourceParser.parse(currentToken));
                            break;
                        case "playReadyLicense":
                            objectBuilder.playReadyLicense = (currentToken.isNull() ? null : mPlayReadyLicenseParser.parse(currentToken));
                            break;
                        case "linearRestrictions":
                            objectBuilder.linearRestrictions = (currentToken.isNull() ? null : mGetLinearRestrictionsResponseParser.parse(currentToken));
                            break;
                        case "subtitlePresets":
                            objectBuilder.subtitlePresets = (currentToken.isNull() ? null : mGetPresetsOutputParser.parse(currentToken));
                            break;
                        case "returnedTitleRendition":
                            objectBuilder.returnedTitleRendition = (currentToken.isNull() ? null : mResponseTitleRenditionParser.parse(currentToken));
                            break;
                        case "trickplayUrls":
                            objectBuilder.trickplayUrls = (currentToken.isNull() ? null : mTrickplayUrlsParser.parse(currentToken));
                            break;
                        case "audioVideoUrls":
                            objectBuilder.audioVideoUrls = (currentToken.isNull() ? null : mAudioVideoUrlsParser.parse(currentToken));
                            break;
                        case "devicePlaybackConfiguration":
                            objectBuilder.devicePlaybackConfiguration = (currentToken.isNull() ? null : mDevicePlaybackConfigurationParser.parse(currentToken));
                            break;
                        case "playbackSettings":
                            objectBuilder.playbackSettings = (currentToken.isNull() ? null : mPlaybackSettingsParser.parse(currentToken));
                            break;
                        // Unrecognised keys are ignored. Nothing needs skipping, because the tree
                        // has already been read in full.
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Same report as the streaming path. The failed part stays absent unless set
                    // before, and the remaining field names are still visited.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName
                            + " failed to parse when parsing PlaybackResourcesResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Builds the response the same way as the streaming path, so a part that is missing,
            // null or fails to parse comes out absent from either input form.
            return new PlaybackResourcesResponse(objectBuilder);
        }

    }


}
