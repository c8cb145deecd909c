/*
 * Holds the decoded parameters of one JSON object as an immutable value and builds it from either
 * a streaming Jackson token parser or an already parsed JsonNode tree. Both paths in the nested
 * Parser fill a mutable Builder key by key, matched on exact JSON names, then hand that Builder to
 * the private constructor, which wraps each nullable field in a Guava Optional. A JSON null and a
 * missing key therefore end the same way, as an absent Optional, except for optOutAdTracking, a
 * primitive that defaults to false. Contract failures on single keys are logged and skipped so the
 * other keys still load, and equals, hashCode and toString all cover the same 28 fields.
 */
package com.amazon.atvplaybackresource;

import com.amazon.atvplaybackresource.types.LanguageFeature;
import com.amazon.atvplaybackresource.types.LiveManifestType;
import com.amazon.atvplaybackresource.types.SsaiSegmentInfoType;
import com.amazon.atvplaybackresource.types.SsaiStitchType;
import com.amazon.atvplaybackresource.types.SubtitleFormat;
import com.amazon.atvplaybackresource.types.daiLiveManifestType;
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
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Every field is final and only code in this file can call the private constructor, so instances
 * come from the two parseInternal methods. An Optional field is absent when its key was missing,
 * was an explicit JSON null, or failed to parse and no earlier duplicate of the key had set it.
 */
public class ResourceSpecificParameters {
    /**
     * The only field without an Optional wrapper, so it cannot record absence: a missing key, a
     * rejected null and an explicit false all read as false here.
     */
    public final boolean optOutAdTracking;
    /**
     * Boxed flags are tri-state after parsing, Optional.of(true), Optional.of(false) or absent;
     * code that needs a default has to choose it itself, for example gdprEnabled.or(false).
     */
    public final Optional<Boolean> gdprEnabled;
    public final Optional<Boolean> includeHdcpTestKeyInLicense;
    public final Optional<LanguageFeature> languageFeature;
    public final Optional<String> advertisingId;
    public final Optional<String> drmSessionId;
    public final Optional<String> fairplayKeyId;
    public final Optional<String> gdprConsentAvl;
    public final Optional<String> gdprConsentGvl;
    public final Optional<String> linearRestrictionEnd;
    public final Optional<String> linearRestrictionStart;
    public final Optional<String> liveScheduleConfigToken;
    /**
     * playReadyChallenge is kept as text read by the string parser, unlike fairplayChallenge and
     * widevine2Challenge below, which the blob parser decodes into ByteBuffers.
     */
    public final Optional<String> playReadyChallenge;
    public final Optional<String> playReadyKeyId;
    public final Optional<String> playbackSettingsFormatVersion;
    public final Optional<String> titleDecorationScheme;
    public final Optional<String> userWatchSessionId;
    public final Optional<String> vastTimelineType;
    public final Optional<String> xrayDeviceClass;
    public final Optional<String> xrayPlaybackMode;
    public final Optional<String> xrayToken;
    /**
     * ByteBuffer equality and hashing look only at the bytes between position and limit, so
     * reading from one of these buffers changes how this object compares and hashes against
     * others.
     */
    public final Optional<ByteBuffer> fairplayChallenge;
    public final Optional<ByteBuffer> widevine2Challenge;
    /**
     * ImmutableList equality is order-sensitive, so the same enum values in a different order make
     * two instances unequal.
     */
    public final Optional<ImmutableList<LiveManifestType>> liveManifestTypes;
    public final Optional<ImmutableList<SsaiSegmentInfoType>> ssaiSegmentInfo;
    public final Optional<SsaiStitchType> ssaiStitchType;
    public final Optional<SubtitleFormat> subtitleFormat;
    /**
     * Filled by its own list parser, independent of liveManifestTypes; both keys may appear in one
     * object and each is kept separately.
     */
    public final Optional<ImmutableList<daiLiveManifestType>> daiLiveManifestTypes;

    /**
     * Optional.fromNullable turns a null Builder field into Optional.absent() and anything else
     * into Optional.of(value). The list and ByteBuffer references are wrapped as given, so the
     * Builder and the new object share the same instances.
     */
    private ResourceSpecificParameters(Builder builder) {
        this.gdprEnabled = Optional.fromNullable(builder.gdprEnabled);
        this.fairplayChallenge = Optional.fromNullable(builder.fairplayChallenge);
        this.liveScheduleConfigToken = Optional.fromNullable(builder.liveScheduleConfigToken);
        this.xrayDeviceClass = Optional.fromNullable(builder.xrayDeviceClass);
        this.linearRestrictionEnd = Optional.fromNullable(builder.linearRestrictionEnd);
        this.gdprConsentGvl = Optional.fromNullable(builder.gdprConsentGvl);
        this.playReadyKeyId = Optional.fromNullable(builder.playReadyKeyId);
        this.languageFeature = Optional.fromNullable(builder.languageFeature);
        this.playbackSettingsFormatVersion = Optional.fromNullable(builder.playbackSettingsFormatVersion);
        this.daiLiveManifestTypes = Optional.fromNullable(builder.daiLiveManifestTypes);
        this.linearRestrictionStart = Optional.fromNullable(builder.linearRestrictionStart);
        this.liveManifestTypes = Optional.fromNullable(builder.liveManifestTypes);
        this.gdprConsentAvl = Optional.fromNullable(builder.gdprConsentAvl);
        // Assigned directly because a primitive needs no null handling; the Builder's default of
        // false carries through when the key never appeared.
        this.optOutAdTracking = builder.optOutAdTracking;
        this.playReadyChallenge = Optional.fromNullable(builder.playReadyChallenge);
        this.widevine2Challenge = Optional.fromNullable(builder.widevine2Challenge);
        this.userWatchSessionId = Optional.fromNullable(builder.userWatchSessionId);
        this.vastTimelineType = Optional.fromNullable(builder.vastTimelineType);
        this.titleDecorationScheme = Optional.fromNullable(builder.titleDecorationScheme);
        this.drmSessionId = Optional.fromNullable(builder.drmSessionId);
        this.subtitleFormat = Optional.fromNullable(builder.subtitleFormat);
        this.xrayPlaybackMode = Optional.fromNullable(builder.xrayPlaybackMode);
        this.advertisingId = Optional.fromNullable(builder.advertisingId);
        this.ssaiStitchType = Optional.fromNullable(builder.ssaiStitchType);
        this.ssaiSegmentInfo = Optional.fromNullable(builder.ssaiSegmentInfo);
        this.includeHdcpTestKeyInLicense = Optional.fromNullable(builder.includeHdcpTestKeyInLicense);
        this.xrayToken = Optional.fromNullable(builder.xrayToken);
        this.fairplayKeyId = Optional.fromNullable(builder.fairplayKeyId);
    }


    /**
     * Compares all 28 fields, so objects parsed from different JSON are equal when every field
     * decodes to the same value. Example: {} and {"optOutAdTracking":false} give equal objects
     * because both leave the flag false, while {} and {"gdprEnabled":false} differ because
     * Optional.absent() is not equal to Optional.of(false).
     */
    @Override
    public boolean equals(Object object) {
        // Identity shortcut that returns before walking all 28 comparisons.
        if (object == this) {
            return true;
        }
        // instanceof is false for null, so a null argument returns false here without a separate
        // check.
        if (!(object instanceof ResourceSpecificParameters)) {
            return false;
        }
        ResourceSpecificParameters other = (ResourceSpecificParameters)object;

        // None of these fields is null after construction; the primitive optOutAdTracking is
        // autoboxed to Boolean for Objects.equal. A field added to the class has to be added here,
        // in hashCode and in toString to keep the three in step.
        return Objects.equal(gdprEnabled, other.gdprEnabled)  &&
               Objects.equal(fairplayChallenge, other.fairplayChallenge)  &&
               Objects.equal(liveScheduleConfigToken, other.liveScheduleConfigToken)  &&
               Objects.equal(xrayDeviceClass, other.xrayDeviceClass)  &&
               Objects.equal(linearRestrictionEnd, other.linearRestrictionEnd)  &&
               Objects.equal(gdprConsentGvl, other.gdprConsentGvl)  &&
               Objects.equal(playReadyKeyId, other.playReadyKeyId)  &&
               Objects.equal(languageFeature, other.languageFeature)  &&
               Objects.equal(playbackSettingsFormatVersion, other.playbackSettingsFormatVersion)  &&
               Objects.equal(daiLiveManifestTypes, other.daiLiveManifestTypes)  &&
               Objects.equal(linearRestrictionStart, other.linearRestrictionStart)  &&
               Objects.equal(liveManifestTypes, other.liveManifestTypes)  &&
               Objects.equal(gdprConsentAvl, other.gdprConsentAvl)  &&
               Objects.equal(optOutAdTracking, other.optOutAdTracking)  &&
               Objects.equal(playReadyChallenge, other.playReadyChallenge)  &&
               Objects.equal(widevine2Challenge, other.widevine2Challenge)  &&
               Objects.equal(userWatchSessionId, other.userWatchSessionId)  &&
               Objects.equal(vastTimelineType, other.vastTimelineType)  &&
               Objects.equal(titleDecorationScheme, other.titleDecorationScheme)  &&
               Objects.equal(drmSessionId, other.drmSessionId)  &&
               Objects.equal(subtitleFormat, other.subtitleFormat)  &&
               Objects.equal(xrayPlaybackMode, other.xrayPlaybackMode)  &&
               Objects.equal(advertisingId, other.advertisingId)  &&
               Objects.equal(ssaiStitchType, other.ssaiStitchType)  &&
               Objects.equal(ssaiSegmentInfo, other.ssaiSegmentInfo)  &&
               Objects.equal(includeHdcpTestKeyInLicense, other.includeHdcpTestKeyInLicense)  &&
               Objects.equal(xrayToken, other.xrayToken)  &&
               Objects.equal(fairplayKeyId, other.fairplayKeyId)  ;
    }

    /**
     * Hashes the same 28 values that equals compares, which keeps the equals and hashCode
     * contract. Arrays.hashCode starts from 1 and folds each element as 31 * result + elementHash,
     * with the boolean boxed to Boolean (1231 for true, 1237 for false); a one-element array
     * holding true would give 31 * 1 + 1231 = 1262. Reordering the array changes every hash value
     * but not correctness.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {gdprEnabled,
                                             fairplayChallenge,
                                             liveScheduleConfigToken,
                                             xrayDeviceClass,
                                             linearRestrictionEnd,
                                             gdprConsentGvl,
                                             playReadyKeyId,
                                             languageFeature,
                                             playbackSettingsFormatVersion,
                                             daiLiveManifestTypes,
                                             linearRestrictionStart,
                                             liveManifestTypes,
                                             gdprConsentAvl,
                                             optOutAdTracking,
                                             playReadyChallenge,
                                             widevine2Challenge,
                                             userWatchSessionId,
                                             vastTimelineType,
                                             titleDecorationScheme,
                                             drmSessionId,
                                             subtitleFormat,
                                             xrayPlaybackMode,
                                             advertisingId,
                                             ssaiStitchType,
                                             ssaiSegmentInfo,
                                             includeHdcpTestKeyInLicense,
                                             xrayToken,
                                             fairplayKeyId });
    }

    @Override
    public String toString() {
        // toStringHelper(this) labels the output with this object's simple class name, and a fresh
        // helper per call keeps the method free of shared state.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);

        // Each Optional prints through its own toString, so absent fields show as
        // Optional.absent() and present ones as Optional.of(value); ByteBuffer values print their
        // position, limit and capacity rather than their bytes.
        helper.add("gdprEnabled", gdprEnabled);
        helper.add("fairplayChallenge", fairplayChallenge);
        helper.add("liveScheduleConfigToken", liveScheduleConfigToken);
        helper.add("xrayDeviceClass", xrayDeviceClass);
        helper.add("linearRestrictionEnd", linearRestrictionEnd);
        helper.add("gdprConsentGvl", gdprConsentGvl);
        helper.add("playReadyKeyId", playReadyKeyId);
        helper.add("languageFeature", languageFeature);
        helper.add("playbackSettingsFormatVersion", playbackSettingsFormatVersion);
        helper.add("daiLiveManifestTypes", daiLiveManifestTypes);
        helper.add("linearRestrictionStart", linearRestrictionStart);
        helper.add("liveManifestTypes", liveManifestTypes);
        helper.add("gdprConsentAvl", gdprConsentAvl);
        // optOutAdTracking is a plain boolean that always has a value.
        helper.add("optOutAdTracking", optOutAdTracking);
        helper.add("playReadyChallenge", playReadyChallenge);
        helper.add("widevine2Challenge", widevine2Challenge);
        helper.add("userWatchSessionId", userWatchSessionId);
        helper.add("vastTimelineType", vastTimelineType);
        helper.add("titleDecorationScheme", titleDecorationScheme);
        helper.add("drmSessionId", drmSessionId);
        helper.add("subtitleFormat", subtitleFormat);
        helper.add("xrayPlaybackMode", xrayPlaybackMode);
        helper.add("advertisingId", advertisingId);
        helper.add("ssaiStitchType", ssaiStitchType);
        helper.add("ssaiSegmentInfo", ssaiSegmentInfo);
        helper.add("includeHdcpTestKeyInLicense", includeHdcpTestKeyInLicense);
        helper.add("xrayToken", xrayToken);
        helper.add("fairplayKeyId", fairplayKeyId);

        // Yields one line of the form ResourceSpecificParameters{gdprEnabled=..., ...} with all 28
        // entries, since omitNullValues is never called and none of the values is null.
        return helper.toString();
    }
    /**
     * Mutable staging area the parsers write into while walking the JSON, where null means not
     * set. It has no build method, and its fields are public and unchecked, so the
     * null-versus-value rules live only in the parsers and the constructor.
     */
    public static class Builder {
        /**
         * Primitive, so it starts as false and is only overwritten by a non-null JSON value.
         */
        public boolean optOutAdTracking;
        /**
         * Boxed rather than primitive so that null can stand for not given and later become
         * Optional.absent().
         */
        public Boolean gdprEnabled;
        public Boolean includeHdcpTestKeyInLicense;
        public LanguageFeature languageFeature;
        public String advertisingId;
        public String drmSessionId;
        public String fairplayKeyId;
        public String gdprConsentAvl;
        public String gdprConsentGvl;
        public String linearRestrictionEnd;
        public String linearRestrictionStart;
        public String liveScheduleConfigToken;
        public String playReadyChallenge;
        public String playReadyKeyId;
        public String playbackSettingsFormatVersion;
        public String titleDecorationScheme;
        public String userWatchSessionId;
        public String vastTimelineType;
        public String xrayDeviceClass;
        public String xrayPlaybackMode;
        public String xrayToken;
        /**
         * Filled by the blob parser; each parse call makes a new Builder, so buffers are never
         * carried from one parse into the next.
         */
        public ByteBuffer fairplayChallenge;
        public ByteBuffer widevine2Challenge;
        /**
         * Set from the list parsers; a JSON null leaves these null, which the constructor turns
         * into an absent Optional rather than an empty list.
         */
        public ImmutableList<LiveManifestType> liveManifestTypes;
        public ImmutableList<SsaiSegmentInfoType> ssaiSegmentInfo;
        public SsaiStitchType ssaiStitchType;
        public SubtitleFormat subtitleFormat;
        public ImmutableList<daiLiveManifestType> daiLiveManifestTypes;
    }


    /**
     * Its fields are final and each parse call creates its own Builder, so values from one parse
     * never leak into the next. The two public parse methods differ only in input form: a token
     * stream positioned on an object, or a JsonNode tree.
     */
    public static class Parser extends JacksonJsonParserBase<ResourceSpecificParameters> {

        /**
         * Mapping of field for mSsaiStitchType.
         */
        private static final String FIELD_NAME_SSAISTITCHTYPE = "ssaiStitchType";
        /**
         * One EnumParser per enum type, built from the enum's Class object and reused by both
         * parseInternal methods.
         */
        private final EnumParser<SsaiStitchType> mSsaiStitchTypeParser = new EnumParser(SsaiStitchType.class);

        /**
         * Mapping of field for mLanguageFeature.
         */
        private static final String FIELD_NAME_LANGUAGEFEATURE = "languageFeature";
        /**
         * Used only for the languageFeature key, in both the streaming and tree branches.
         */
        private final EnumParser<LanguageFeature> mLanguageFeatureParser = new EnumParser(LanguageFeature.class);

        /**
         * Mapping of field for mdaiLiveManifestTypeList.
         */
        private static final String FIELD_NAME_DAILIVEMANIFESTTYPES = "daiLiveManifestTypes";
        /**
         * ListParser.newParser wraps an element EnumParser, so each array element is decoded as
         * daiLiveManifestType; the assignment into the Builder shows the result is an
         * ImmutableList.
         */
        private final ListParser<daiLiveManifestType> mdaiLiveManifestTypeListParser = ListParser.newParser(new EnumParser(daiLiveManifestType.class));

        /**
         * Mapping of field for mliveManifestTypeList.
         */
        private static final String FIELD_NAME_LIVEMANIFESTTYPES = "liveManifestTypes";
        /**
         * Same construction as the list parser above but for LiveManifestType elements; the two
         * lists come from separate JSON keys and are never merged.
         */
        private final ListParser<LiveManifestType> mliveManifestTypeListParser = ListParser.newParser(new EnumParser(LiveManifestType.class));

        /**
         * Mapping of field for mSsaiSegmentInfoList.
         */
        private static final String FIELD_NAME_SSAISEGMENTINFO = "ssaiSegmentInfo";
        /**
         * Element parser for ssaiSegmentInfo arrays; as with the other lists, a JSON null skips
         * this parser entirely and leaves the field absent.
         */
        private final ListParser<SsaiSegmentInfoType> mSsaiSegmentInfoListParser = ListParser.newParser(new EnumParser(SsaiSegmentInfoType.class));

        /**
         * Mapping of field for mbooleanTarget.
         */
        private static final String FIELD_NAME_GDPRENABLED = "gdprEnabled";
        /**
         * One shared instance serves both boxed boolean keys, gdprEnabled and
         * includeHdcpTestKeyInLicense; optOutAdTracking bypasses it and uses
         * SimpleParsers.parsePrimitiveBoolean instead.
         */
        private final SimpleParsers.BooleanParser mbooleanTargetParser = SimpleParsers.BooleanParser.INSTANCE;

        /**
         * Mapping of field for mblobTarget.
         */
        private static final String FIELD_NAME_FAIRPLAYCHALLENGE = "fairplayChallenge";
        /**
         * Shared by fairplayChallenge and widevine2Challenge, whose values come back as
         * ByteBuffers.
         */
        private final SimpleParsers.BlobParser mblobTargetParser = SimpleParsers.BlobParser.INSTANCE;

        /**
         * Mapping of field for mbooleanTarget.
         */
        private static final String FIELD_NAME_OPTOUTADTRACKING = "optOutAdTracking";

        /**
         * Mapping of field for mbooleanTarget.
         */
        private static final String FIELD_NAME_INCLUDEHDCPTESTKEYINLICENSE = "includeHdcpTestKeyInLicense";

        /**
         * Mapping of field for mblobTarget.
         */
        private static final String FIELD_NAME_WIDEVINE2CHALLENGE = "widevine2Challenge";

        /**
         * Mapping of field for mSubtitleFormat.
         */
        private static final String FIELD_NAME_SUBTITLEFORMAT = "subtitleFormat";
        /**
         * Used only for subtitleFormat.
         */
        private final EnumParser<SubtitleFormat> mSubtitleFormatParser = new EnumParser(SubtitleFormat.class);

        /**
         * Mapping of field for mstringTarget.
         */
        private static final String FIELD_NAME_ADVERTISINGID = "advertisingId";
        /**
         * Every case label in the switch statements below is one of these compile-time constants,
         * which is why they are static final. Matching is exact and case-sensitive, so a key with
         * different capitalization falls into the default branch and is ignored.
         */
        private static final String FIELD_NAME_DRMSESSIONID  = "drmSessionId";
        private static final String FIELD_NAME_FAIRPLAYKEYID = "fairplayKeyId";
        private static final String FIELD_NAME_GDPRCONSENTAVL = "gdprConsentAvl";
        private static final String FIELD_NAME_GDPRCONSENTGVL = "gdprConsentGvl";
        private static final String FIELD_NAME_LINEARRESTRICTIONEND = "linearRestrictionEnd";
        private static final String FIELD_NAME_LINEARRESTRICTIONSTART = "linearRestrictionStart";
        private static final String FIELD_NAME_LIVESCHEDULECONFIGTOKEN = "liveScheduleConfigToken";
        private static final String FIELD_NAME_PLAYREADYCHALLENGE = "playReadyChallenge";
        private static final String FIELD_NAME_PLAYREADYKEYID = "playReadyKeyId";
        private static final String FIELD_NAME_PLAYBACKSETTINGSFORMATVERSION = "playbackSettingsFormatVersion";
        private static final String FIELD_NAME_TITLEDECORATIONSCHEME = "titleDecorationScheme";
        private static final String FIELD_NAME_USERWATCHSESSIONID = "userWatchSessionId";
        private static final String FIELD_NAME_VASTTIMELINETYPE = "vastTimelineType";
        private static final String FIELD_NAME_XRAYDEVICECLASS = "xrayDeviceClass";
        private static final String FIELD_NAME_XRAYPLAYBACKMODE = "xrayPlaybackMode";
        private static final String FIELD_NAME_XRAYTOKEN = "xrayToken";
        /**
         * One string parser for all 17 string-typed keys, including playReadyChallenge, which
         * stays text instead of going through the blob parser.
         */
        private final SimpleParsers.StringParser mstringTargetParser = SimpleParsers.StringParser.INSTANCE;


        /**
         * The ObjectMapper is only passed on to the base class; no code in this class uses it
         * directly.
         */
        public  Parser(ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Streaming entry point; it opens a trace labelled for the stream path and passes the
         * object returned by beginTrace back to endTrace.
         */
        @Override
        public ResourceSpecificParameters parse(JsonParser aParser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object c = proxy.beginTrace("ResourceSpecificParameters:Parse");
            try {
                return parseInternal(aParser);
            }
            finally {
                // Runs whether parseInternal returns or throws, so each begin call is matched by
                // an end call.
                proxy.endTrace(c);
            }
        }
        /**
         * Tree entry point, traced under its own label so stream and tree parses can be told
         * apart, with the same try and finally pairing as above.
         */
        @Override
        public ResourceSpecificParameters parse(JsonNode aTree) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object c = proxy.beginTrace("ResourceSpecificParameters:ParseTree");
            try {
                return parseInternal(aTree);
            }
            finally {
                proxy.endTrace(c);
            }
        }

        /**
         * Walks one JSON object token by token. Each FIELD_NAME is followed by a move onto its
         * value, the switch reads that value, and the loop's nextToken then moves on. Example: for
         * {"drmSessionId":"s1","extra":{"a":1},"gdprEnabled":null} the result has drmSessionId as
         * Optional.of("s1"), the extra object is skipped, and gdprEnabled is absent.
         */
        private ResourceSpecificParameters parseInternal(JsonParser aParser) throws IOException, JsonParseException, JsonContractException {
            // A new Builder per call, so every unset field starts null and optOutAdTracking starts
            // false.
            ResourceSpecificParameters.Builder builder = new ResourceSpecificParameters.Builder();

            // Precondition: the caller has already advanced aParser onto the object's START_OBJECT
            // token; a fresh parser on which nextToken was never called has no current token and
            // does not meet it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, aParser.getCurrentToken(), aParser);

            // Ends at the token that closes this object, as judged by
            // JsonValidator.isInsideObject.
            for (JsonToken token = aParser.nextToken(); JsonValidator.isInsideObject(token); token = aParser.nextToken()) {
                // Only keys start work; value tokens are consumed inside the switch before the
                // loop advances again.
                if (token == JsonToken.FIELD_NAME) {
                    // The name has to be read before nextToken, because afterwards the parser
                    // points at the value. valueToken is captured once so each case can test for
                    // VALUE_NULL without reading again.
                    String fieldName = aParser.getCurrentName();
                    aParser.nextToken();
                    JsonToken valueToken = aParser.getCurrentToken();
                    
                    // The try covers one key at a time: a JsonContractException from a value
                    // parser, or the deliberate one for a null optOutAdTracking, is logged and the
                    // loop goes on to the next key. IOException and JsonParseException are not
                    // caught here and abort the whole parse.
                    try {
                        // A key that appears twice is assigned twice, so the last occurrence wins;
                        // {"advertisingId":"a","advertisingId":null} ends with advertisingId
                        // absent.
                        switch(fieldName) {
                            // Pattern shared by every nullable key: a JSON null stores null
                            // without calling the value parser, and the constructor later turns
                            // that null into Optional.absent().
                            case FIELD_NAME_GDPRENABLED:
                                builder.gdprEnabled = valueToken != JsonToken.VALUE_NULL
                                                    ? mbooleanTargetParser.parse(aParser)
                                                    : null;
                                break;
                            // A non-null value that the blob parser rejects with a
                            // JsonContractException is logged by the catch below and leaves
                            // fairplayChallenge unchanged in the Builder.
                            case FIELD_NAME_FAIRPLAYCHALLENGE:
                                builder.fairplayChallenge = valueToken != JsonToken.VALUE_NULL
                                                          ? mblobTargetParser.parse(aParser)
                                                          : null;
                                break;
                            case FIELD_NAME_LIVESCHEDULECONFIGTOKEN:
                                builder.liveScheduleConfigToken = valueToken != JsonToken.VALUE_NULL
                                                                ? mstringTargetParser.parse(aParser)
                                                                : null;
                                break;
                            case FIELD_NAME_XRAYDEVICECLASS:
                                builder.xrayDeviceClass = valueToken != JsonToken.VALUE_NULL
                                                        ? mstringTargetParser.parse(aParser)
                                                        : null;
                                break;
                            case FIELD_NAME_LINEARRESTRICTIONEND:
                                builder.linearRestrictionEnd = valueToken != JsonToken.VALUE_NULL
                                                             ? mstringTargetParser.parse(aParser)
                                                             : null;
                                break;
                            case FIELD_NAME_GDPRCONSENTGVL:
                                builder.gdprConsentGvl = valueToken != JsonToken.VALUE_NULL
                                                       ? mstringTargetParser.parse(aParser)
                                                       : null;
                                break;
                            case FIELD_NAME_PLAYREADYKEYID:
                                builder.playReadyKeyId = valueToken != JsonToken.VALUE_NULL
                                                       ? mstringTargetParser.parse(aParser)
                                                       : null;
                                break;
                            // Enum keys short-circuit on null as well, so mLanguageFeatureParser
                            // is only handed non-null values.
                            case FIELD_NAME_LANGUAGEFEATURE:
                                builder.languageFeature = valueToken != JsonToken.VALUE_NULL
                                                        ? mLanguageFeatureParser.parse(aParser)
                                                        : null;
                                break;
                            case FIELD_NAME_PLAYBACKSETTINGSFORMATVERSION:
                                builder.playbackSettingsFormatVersion = valueToken != JsonToken.VALUE_NULL
                                                         ? mstringTargetParser.parse(aParser)
                                                         : null;
                                break;
                            // The whole array goes to the list parser in one call; a JSON null
                            // gives null here, not an empty list.
                            case FIELD_NAME_DAILIVEMANIFESTTYPES:
                                builder.daiLiveManifestTypes = valueToken != JsonToken.VALUE_NULL
                                                             ? mdaiLiveManifestTypeListParser.parse(aParser)
                                                             : null;
                                break;
                            case FIELD_NAME_LINEARRESTRICTIONSTART:
                                builder.linearRestrictionStart = valueToken != JsonToken.VALUE_NULL
                                                               ? mstringTargetParser.parse(aParser)
                                                               : null;
                                break;
                            case FIELD_NAME_LIVEMANIFESTTYPES:
                                builder.liveManifestTypes = valueToken != JsonToken.VALUE_NULL
                                                          ? mliveManifestTypeListParser.parse(aParser)
                                                          : null;
                                break;
                            case FIELD_NAME_GDPRCONSENTAVL:
                                builder.gdprConsentAvl = valueToken != JsonToken.VALUE_NULL
                                                       ? mstringTargetParser.parse(aParser)
                                                       : null;
                                break;
                            // The one key with no null branch: the target is a primitive, so a
                            // JSON null is rejected with a contract exception. The catch logs it
                            // and the Builder keeps its previous value, false unless an earlier
                            // duplicate key set it to true.
                            case FIELD_NAME_OPTOUTADTRACKING:
                                if (valueToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field optOutAdTracking can't be null");
                                } 
                                // parsePrimitiveBoolean returns a primitive boolean, so no null
                                // can reach the Builder field.
                                builder.optOutAdTracking = SimpleParsers.parsePrimitiveBoolean(aParser);
                                break;
                            // Named like the two blob fields, but this value is parsed as a plain
                            // string.
                            case FIELD_NAME_PLAYREADYCHALLENGE:
                                builder.playReadyChallenge = valueToken != JsonToken.VALUE_NULL
                                                           ? mstringTargetParser.parse(aParser)
                                                           : null;
                                break;
                            // Second user of the shared blob parser; the buffer it returns is
                            // referenced by both the Builder and the built object.
                            case FIELD_NAME_WIDEVINE2CHALLENGE:
                                builder.widevine2Challenge = valueToken != JsonToken.VALUE_NULL
                                                           ? mblobTargetParser.parse(aParser)
                                                           : null;
                                break;
                            case FIELD_NAME_USERWATCHSESSIONID:
                                builder.userWatchSessionId = valueToken != JsonToken.VALUE_NULL
                                                           ? mstringTargetParser.parse(aParser)
                                                           : null;
                                break;
                            case FIELD_NAME_VASTTIMELINETYPE:
                                builder.vastTimelineType = valueToken != JsonToken.VALUE_NULL
                                                         ? mstringTargetParser.parse(aParser)
                                                         : null;
                                break;
                            case FIELD_NAME_TITLEDECORATIONSCHEME:
                                builder.titleDecorationScheme = valueToken != JsonToken.VALUE_NULL
                                                              ? mstringTargetParser.parse(aParser)
                                                              : null;
                                break;
                            case FIELD_NAME_DRMSESSIONID:
                                builder.drmSessionId = valueToken != JsonToken.VALUE_NULL
                                                     ? mstringTargetParser.parse(aParser)
                                                     : null;
                                break;
                            case FIELD_NAME_SUBTITLEFORMAT:
                                builder.subtitleFormat = valueToken != JsonToken.VALUE_NULL
                                                       ? mSubtitleFormatParser.parse(aParser)
                                                       : null;
                                break;
                            case FIELD_NAME_XRAYPLAYBACKMODE:
                                builder.xrayPlaybackMode = valueToken != JsonToken.VALUE_NULL
                                                         ? mstringTargetParser.parse(aParser)
                                                         : null;
                                break;
                            case FIELD_NAME_ADVERTISINGID:
                                builder.advertisingId = valueToken != JsonToken.VALUE_NULL
                                                      ? mstringTargetParser.parse(aParser)
                                                      : null;
                                break;
                            case FIELD_NAME_SSAISTITCHTYPE:
                                builder.ssaiStitchType = valueToken != JsonToken.VALUE_NULL
                                                       ? mSsaiStitchTypeParser.parse(aParser)
                                                       : null;
                                break;
                            case FIELD_NAME_SSAISEGMENTINFO:
                                builder.ssaiSegmentInfo = valueToken != JsonToken.VALUE_NULL
                                                        ? mSsaiSegmentInfoListParser.parse(aParser)
                                                        : null;
                                break;
                            // Second key sharing mbooleanTargetParser; unlike optOutAdTracking it
                            // accepts null and becomes absent.
                            case FIELD_NAME_INCLUDEHDCPTESTKEYINLICENSE:
                                builder.includeHdcpTestKeyInLicense = valueToken != JsonToken.VALUE_NULL
                                                                    ? mbooleanTargetParser.parse(aParser)
                                                                    : null;
                                break;
                            case FIELD_NAME_XRAYTOKEN:
                                builder.xrayToken = valueToken != JsonToken.VALUE_NULL
                                                   ? mstringTargetParser.parse(aParser)
                                                   : null;
                                break;
                            case FIELD_NAME_FAIRPLAYKEYID:
                                builder.fairplayKeyId = valueToken != JsonToken.VALUE_NULL
                                                      ? mstringTargetParser.parse(aParser)
                                                      : null;
                                break;
                            
                            // skipChildren moves past an unknown key's object or array to its
                            // matching end token and does nothing for a scalar, so the next loop
                            // step lands on the following key rather than inside the skipped
                            // value.
                            default:
                                // ignore and continue parsing
                                aParser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // exception though allowed to continue parsing for all other fields
                        ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                        // The message includes the field name, and the exception is consumed, so
                        // callers still get a result and cannot tell from it which keys failed.
                        proxy.exception(e, fieldName + " failed to parse when parsing ResourceSpecificParameters so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Reached when the loop sees the object's end. The Builder is used as it stands, with
            // no check that any key was present, so {} yields an instance with every Optional
            // absent and optOutAdTracking false.
            return new ResourceSpecificParameters(builder);
        }

        /**
         * Tree version of the same mapping: it visits the node's field names instead of tokens, so
         * no cursor positioning is needed and unknown keys need no skipping. The cases mirror the
         * streaming branch, with childNode.isNull() in place of the VALUE_NULL test.
         */
        private ResourceSpecificParameters parseInternal(JsonNode aNode) throws IOException, JsonContractException {
            // Checks that aNode is an object node before any field is read; the string argument
            // names this type for that check.
            JsonParsingUtils.throwIfNotObject(aNode, "ResourceSpecificParameters");
            ResourceSpecificParameters.Builder builder = new ResourceSpecificParameters.Builder();

            // An object node holds each key once, so the duplicate-key overwrite of the streaming
            // path cannot happen here.
            Iterator<String> fieldNames = aNode.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                // For an explicit JSON null, get returns a NullNode rather than Java null, which
                // is why the cases below test childNode.isNull().
                JsonNode childNode = aNode.get(fieldName);
        
                // Same per-key isolation as the streaming loop: one failed key is logged and the
                // remaining names are still read.
                try {
                    switch(fieldName) {
                        // The null check comes first, so the node overload of the boolean parser
                        // only receives non-null children.
                        case FIELD_NAME_GDPRENABLED:
                            builder.gdprEnabled = !childNode.isNull()
                                                ? mbooleanTargetParser.parse(childNode)
                                                : null;
                            break;
                        case FIELD_NAME_FAIRPLAYCHALLENGE:
                            builder.fairplayChallenge = !childNode.isNull()
                                                      ? mblobTargetParser.parse(childNode)
                                                      : null;
                            break;
                        case FIELD_NAME_LIVESCHEDULECONFIGTOKEN:
                            builder.liveScheduleConfigToken = !childNode.isNull()
                                                            ? mstringTargetParser.parse(childNode)
                                                            : null;
                            break;
                        case FIELD_NAME_XRAYDEVICECLASS:
                            builder.xrayDeviceClass = !childNode.isNull()
                                                    ? mstringTargetParser.parse(childNode)
                                                    : null;
                            break;
                        case FIELD_NAME_LINEARRESTRICTIONEND:
                            builder.linearRestrictionEnd = !childNode.isNull()
                                                         ? mstringTargetParser.parse(childNode)
                                                         : null;
                            break;
                        case FIELD_NAME_GDPRCONSENTGVL:
                            builder.gdprConsentGvl = !childNode.isNull()
                                                   ? mstringTargetParser.parse(childNode)
                                                   : null;
                            break;
                        case FIELD_NAME_PLAYREADYKEYID:
                            builder.playReadyKeyId = !childNode.isNull()
                                                   ? mstringTargetParser.parse(childNode)
                                                   : null;
                            break;
                        case FIELD_NAME_LANGUAGEFEATURE:
                            builder.languageFeature = !childNode.isNull()
                                                    ? mLanguageFeatureParser.parse(childNode)
                                                    : null;
                            break;
                        case FIELD_NAME_PLAYBACKSETTINGSFORMATVERSION:
                            builder.playbackSettingsFormatVersion = !childNode.isNull()
                                                     ? mstringTargetParser.parse(childNode)
                                                     : null;
                            break;
                        case FIELD_NAME_DAILIVEMANIFESTTYPES:
                            builder.daiLiveManifestTypes = !childNode.isNull()
                                                         ? mdaiLiveManifestTypeListParser.parse(childNode)
                                                         : null;
                            break;
                        case FIELD_NAME_LINEARRESTRICTIONSTART:
                            builder.linearRestrictionStart = !childNode.isNull()
                                                           ? mstringTargetParser.parse(childNode)
                                                           : null;
                            break;
                        case FIELD_NAME_LIVEMANIFESTTYPES:
                            builder.liveManifestTypes = !childNode.isNull()
                                                      ? mliveManifestTypeListParser.parse(childNode)
                                                      : null;
                            break;
                        case FIELD_NAME_GDPRCONSENTAVL:
                            builder.gdprConsentAvl = !childNode.isNull()
                                                   ? mstringTargetParser.parse(childNode)
                                                   : null;
                            break;
                        // Null is still an error for the primitive flag, with the same logged
                        // failure and kept default as in the streaming branch.
                        case FIELD_NAME_OPTOUTADTRACKING:
                            if (childNode.isNull()) {
                                throw new JsonContractException("primitive field optOutAdTracking can't be null");
                            }
                            // Uses the node overload of the same primitive reader as the streaming
                            // branch.
                            builder.optOutAdTracking = SimpleParsers.parsePrimitiveBoolean(childNode);
                            break;
                        case FIELD_NAME_PLAYREADYCHALLENGE:
                            builder.playReadyChallenge = !childNode.isNull()
                                                       ? mstringTargetParser.parse(childNode)
                                                       : null;
                            break;
                        case FIELD_NAME_WIDEVINE2CHALLENGE:
                            builder.widevine2Challenge = !childNode.isNull()
                                                       ? mblobTargetParser.parse(childNode)
                                                       : null;
                            break;
                        case FIELD_NAME_USERWATCHSESSIONID:
                            builder.userWatchSessionId = !childNode.isNull()
                                                       ? mstringTargetParser.parse(childNode)
                                                       : null;
                            break;
                        case FIELD_NAME_VASTTIMELINETYPE:
                            builder.vastTimelineType = !childNode.isNull()
                                                     ? mstringTargetParser.parse(childNode)
                                                     : null;
                            break;
                        case FIELD_NAME_TITLEDECORATIONSCHEME:
                            builder.titleDecorationScheme = !childNode.isNull()
                                                          ? mstringTargetParser.parse(childNode)
                                                          : null;
                            break;
                        case FIELD_NAME_DRMSESSIONID:
                            builder.drmSessionId = !childNode.isNull()
                                                 ? mstringTargetParser.parse(childNode)
                                                 : null;
                            break;
                        case FIELD_NAME_SUBTITLEFORMAT:
                            builder.subtitleFormat = !childNode.isNull()
                                                   ? mSubtitleFormatParser.parse(childNode)
                                                   : null;
                            break;
                        case FIELD_NAME_XRAYPLAYBACKMODE:
                            builder.xrayPlaybackMode = !childNode.isNull()
                                                     ? mstringTargetParser.parse(childNode)
                                                     : null;
                            break;
                        case FIELD_NAME_ADVERTISINGID:
                            builder.advertisingId = !childNode.isNull()
                                                  ? mstringTargetParser.parse(childNode)
                                                  : null;
                            break;
                        case FIELD_NAME_SSAISTITCHTYPE:
                            builder.ssaiStitchType = !childNode.isNull()
                                                   ? mSsaiStitchTypeParser.parse(childNode)
                                                   : null;
                            break;
                        case FIELD_NAME_SSAISEGMENTINFO:
                            builder.ssaiSegmentInfo = !childNode.isNull()
                                                    ? mSsaiSegmentInfoListParser.parse(childNode)
                                                    : null;
                            break;
                        case FIELD_NAME_INCLUDEHDCPTESTKEYINLICENSE:
                            builder.includeHdcpTestKeyInLicense = !childNode.isNull()
                                                                ? mbooleanTargetParser.parse(childNode)
                                                                : null;
                            break;
                        case FIELD_NAME_XRAYTOKEN:
                            builder.xrayToken = !childNode.isNull()
                                              ? mstringTargetParser.parse(childNode)
                                              : null;
                            break;
                        case FIELD_NAME_FAIRPLAYKEYID:
                            builder.fairplayKeyId = !childNode.isNull()
                                                  ? mstringTargetParser.parse(childNode)
                                                  : null;
                            break;
                        
                        // Unknown keys need no action, since the tree already holds them and the
                        // loop just takes the next name.
                        default:
                            // ignore and continue parsing
                            break;
                    }
                } catch (JsonContractException e) {
                    // exception though allowed to continue parsing for all other fields
                    ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    // Same message text as the streaming branch; the separate trace labels opened
                    // in the two public parse methods are what tell the paths apart.
                    proxy.exception(e, fieldName + " failed to parse when parsing ResourceSpecificParameters so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // As in the streaming branch, the object is built even when the node was empty or
            // every key failed.
            return new ResourceSpecificParameters(builder);
        }
    }
}
