/*
 * Holds a device's reported capabilities and identifiers as an immutable value, and reads that
 * value from JSON either as a streaming token sequence or as an already built tree. Both paths in
 * Device.Parser create a fresh mutable Builder and fill it one field at a time, handing each value
 * to a matching enum, string, boolean, list, map or nested parser, then pass the Builder to
 * Device's private constructor, which wraps each reference field in an Optional. A missing key and
 * an explicit JSON null both end up absent, while the two primitive booleans default to false and
 * treat null as a contract failure. A contract failure on one field is logged through the
 * service-types proxy and parsing moves on to the next key, so a Device can come back with some
 * fields absent. equals, hashCode and toString cover every field, so a new field must be added to
 * them as well as to the Builder, the constructor and both parse switches.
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
import com.amazon.urlvending.types.AudioFormat;
import com.amazon.urlvending.types.BitrateAdaptation;
import com.amazon.urlvending.types.DRMKeyScheme;
import com.amazon.urlvending.types.Drm;
import com.amazon.urlvending.types.Encode;
import com.amazon.urlvending.types.FrameRateFeature;
import com.amazon.urlvending.types.HdrFormat;
import com.amazon.urlvending.types.ProtocolType;
import com.amazon.urlvending.types.StaticStitchingTypeSupported;
import com.amazon.urlvending.types.StreamingTechnology;
import com.amazon.urlvending.types.VastTimelineType;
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
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Represents metadata for a device.
 */
@SuppressWarnings("all")
public class Device {

  /**
   * Deprecated list form, filled from the key hdrFormats by a list parser over HdrFormat enum
   * values. It is parsed independently of hdrFormatSupported, and nothing in this class reconciles
   * the two, so a document may set either, both or neither.
   */
  @Deprecated
    public final Optional<ImmutableList<HdrFormat>> hdrFormats;

  /**
   * Deprecated single-value form, read by mHdrFormatParser rather than by the element parser
   * inside mhdrFormatsParser; the two EnumParser instances are separate objects.
   */
  @Deprecated
    public final Optional<HdrFormat> hdrFormatSupported;

  public final Optional<VastTimelineType> vastTimelineType;

  @Deprecated
    public final Optional<AudioFormat> audioFormatSupported;

  public final Optional<String> clientVersion;

  @Deprecated
    public final Optional<VideoQuality> videoQualitySupported;

  public final Optional<String> devicePlatform;

  /**
   * Built from a JSON object whose member names become String keys and whose values are read as
   * ProtocolType enum values by mProtocolByResourceParser. It is absent, not an empty map, when
   * the key is missing or null; an empty JSON object is parsed by MapParser like any other object.
   */
  public final Optional<ImmutableMap<String, ProtocolType>> protocolByResource;

  public final Optional<String> deviceCategory;

  /**
   * Read by the same list parser instance as supportedThumbnailRepresentations, so a change to
   * that parser changes how both fields are read.
   */
  public final Optional<ImmutableList<String>> daiSupportedThumbnailRepresentations;

  /**
   * A list of integers read element by element with SimpleParsers.IntegerParser; absent when the
   * key is missing or null.
   */
  public final Optional<ImmutableList<Integer>> acceptedCreativeApis;

  public final Optional<ImmutableList<String>> daiLiveManifestTypes;

  @Deprecated
    public final Optional<Encode> codecPrefered;

  /**
   * Primitive, so it has no absent state. A document without optOutAdTracking, or one whose value
   * failed to parse, gives false, and that cannot be told apart from an explicit false.
   */
  public final boolean optOutAdTracking;

  public final Optional<String> userAgent;

  /**
   * Boxed inside an Optional, so it has three states: absent (key missing or JSON null), present
   * true, or present false. This differs from the primitive optOutAdTracking and
   * legacySubtitleDevice, which have no absent state.
   */
  public final Optional<Boolean> supportsDisplayBasedVending;

  public final Optional<ImmutableList<String>> supportedTimedTextRepresentations;

  public final Optional<DRMKeyScheme> supportedDRMKeyScheme;

  /**
   * Deprecated list of StreamingTechnology values, read by mStreamingTechnologiesParser.
   */
  @Deprecated
    public final Optional<ImmutableList<StreamingTechnology>> streamingTechnologies;

  public final Optional<Boolean> supportsFlexibleAspectRatios;

  /**
   * Deprecated single BitrateAdaptation, read by mBitrateAdaptationParser. It is independent of
   * the deprecated bitrateAdaptations list, which uses its own element parser.
   */
  @Deprecated
    public final Optional<BitrateAdaptation> bitrateAdaptationPrefered;

  @Deprecated
    public final Optional<Drm> drmSupported;

  /**
   * A single ProtocolType read by mProtocolTypeParser, separate from the per-resource map
   * protocolByResource. Both may be present at once, and this class does not relate one to the
   * other.
   */
  public final Optional<ProtocolType> protocol;

  public final Optional<ImmutableList<FrameRateFeature>> frameRateFeatures;

  public final Optional<String> sitePageUrl;

  public final Optional<StaticStitchingTypeSupported> staticStitchingTypeSupported;

  /**
   * Primitive like optOutAdTracking: false when the key is missing, and a JSON null is logged as a
   * contract failure instead of being stored. Either way the field reads false unless an earlier
   * valid occurrence of the key set it.
   */
  public final boolean legacySubtitleDevice;

  public final Optional<String> appBundleId;

  public final Optional<String> deviceTypeId;

  /**
   * A nested object, read by DisplayProperties.Parser, which receives the same ObjectMapper as
   * this parser.
   */
  public final Optional<DisplayProperties> displayProperties;

  public final Optional<String> appVersion;

  public final Optional<String> appStoreUrl;

  public final Optional<String> deviceId;

  public final Optional<ImmutableList<String>> supportedThumbnailRepresentations;

  public final Optional<String> advertisingId;

  /**
   * Deprecated list counterpart of bitrateAdaptationPrefered, read by mBitrateAdaptationsParser
   * with its own BitrateAdaptation element parser.
   */
  @Deprecated
    public final Optional<ImmutableList<BitrateAdaptation>> bitrateAdaptations;

  public final Optional<String> operatingSystem;


  /**
   * Private, so a Device can only be built from inside this class, which in practice means through
   * Parser. Optional.fromNullable turns each null Builder field into absent and wraps a non-null
   * one as it stands. The two primitive booleans are copied directly, keeping the Builder's
   * default false.
   */
  private Device(Builder builder) {
    hdrFormats = Optional.fromNullable(builder.hdrFormats);
    hdrFormatSupported = Optional.fromNullable(builder.hdrFormatSupported);
    vastTimelineType = Optional.fromNullable(builder.vastTimelineType);
    audioFormatSupported = Optional.fromNullable(builder.audioFormatSupported);
    clientVersion = Optional.fromNullable(builder.clientVersion);
    videoQualitySupported = Optional.fromNullable(builder.videoQualitySupported);
    devicePlatform = Optional.fromNullable(builder.devicePlatform);
    protocolByResource = Optional.fromNullable(builder.protocolByResource);
    deviceCategory = Optional.fromNullable(builder.deviceCategory);
    daiSupportedThumbnailRepresentations = Optional.fromNullable(builder.daiSupportedThumbnailRepresentations);
    acceptedCreativeApis = Optional.fromNullable(builder.acceptedCreativeApis);
    daiLiveManifestTypes = Optional.fromNullable(builder.daiLiveManifestTypes);
    codecPrefered = Optional.fromNullable(builder.codecPrefered);
    optOutAdTracking = builder.optOutAdTracking;
    userAgent = Optional.fromNullable(builder.userAgent);
    supportsDisplayBasedVending = Optional.fromNullable(builder.supportsDisplayBasedVending);
    supportedTimedTextRepresentations = Optional.fromNullable(builder.supportedTimedTextRepresentations);
    supportedDRMKeyScheme = Optional.fromNullable(builder.supportedDRMKeyScheme);
    streamingTechnologies = Optional.fromNullable(builder.streamingTechnologies);
    supportsFlexibleAspectRatios = Optional.fromNullable(builder.supportsFlexibleAspectRatios);
    bitrateAdaptationPrefered = Optional.fromNullable(builder.bitrateAdaptationPrefered);
    drmSupported = Optional.fromNullable(builder.drmSupported);
    protocol = Optional.fromNullable(builder.protocol);
    frameRateFeatures = Optional.fromNullable(builder.frameRateFeatures);
    sitePageUrl = Optional.fromNullable(builder.sitePageUrl);
    staticStitchingTypeSupported = Optional.fromNullable(builder.staticStitchingTypeSupported);
    legacySubtitleDevice = builder.legacySubtitleDevice;
    appBundleId = Optional.fromNullable(builder.appBundleId);
    deviceTypeId = Optional.fromNullable(builder.deviceTypeId);
    displayProperties = Optional.fromNullable(builder.displayProperties);
    appVersion = Optional.fromNullable(builder.appVersion);
    appStoreUrl = Optional.fromNullable(builder.appStoreUrl);
    deviceId = Optional.fromNullable(builder.deviceId);
    supportedThumbnailRepresentations = Optional.fromNullable(builder.supportedThumbnailRepresentations);
    advertisingId = Optional.fromNullable(builder.advertisingId);
    bitrateAdaptations = Optional.fromNullable(builder.bitrateAdaptations);
    operatingSystem = Optional.fromNullable(builder.operatingSystem);
  }

  /**
   * Offers two entry points, one for a streaming JsonParser and one for a JsonNode tree. Both use
   * the same set of keys, the same null rules and the same per-field error handling, so a change
   * to one switch statement normally needs the same change in the other. All sub-parsers are
   * created once in the constructor and reused on every call.
   */
  public static class Parser extends JacksonJsonParserBase<Device> {
    private final EnumParser<HdrFormat> mHdrFormatParser;

    private final EnumParser<VastTimelineType> mVastTimelineTypeParser;

    private final EnumParser<AudioFormat> mAudioFormatSupportedParser;

    private final EnumParser<VideoQuality> mVideoQualitySupportedParser;

    private final EnumParser<ProtocolType> mProtocolTypeParser;

    private final EnumParser<Encode> mEncodeParser;

    private final EnumParser<DRMKeyScheme> mDRMKeySchemeParser;

    private final EnumParser<Drm> mDrmSupportedParser;

    private final EnumParser<StaticStitchingTypeSupported> mStaticStitchingTypeSupportedParser;

    private final EnumParser<BitrateAdaptation> mBitrateAdaptationParser;

    private final SimpleParsers.BooleanParser mBooleanParser;

    private final SimpleParsers.StringParser mStringParser;

    /**
     * The element parser for the hdrFormats list is a new EnumParser built inside this list
     * parser, not mHdrFormatParser.
     */
    private final ListParser<HdrFormat> mhdrFormatsParser;

    /**
     * Used by both thumbnail-representation fields.
     */
    private final ListParser<String> mThumbnailRepresentationListParser;

    /**
     * Reads a plain list of strings in the same way as the other two string-list parsers; they are
     * kept as separate fields.
     */
    private final ListParser<String> mTimedTextRepresentationListParser;

    private final ListParser<String> mDaiLiveManifestTypeListParser;

    private final ListParser<StreamingTechnology> mStreamingTechnologiesParser;

    private final ListParser<Integer> macceptedCreativeApisInfoParser;

    private final ListParser<FrameRateFeature> mFrameRateFeaturesParser;

    private final ListParser<BitrateAdaptation> mBitrateAdaptationsParser;

    /**
     * Reads an object of string keys to ProtocolType values and backs protocolByResource.
     */
    private final MapParser<String, ProtocolType> mProtocolByResourceParser;

    private final DisplayProperties.Parser mDisplayPropertiesParser;

    /**
     * The ObjectMapper goes both to the base class and to the nested DisplayProperties.Parser, so
     * nested display properties are read with the same mapper. Every enum, list and map parser is
     * built here once, so each parse call allocates only its Builder and the values it reads.
     */
    public Parser(ObjectMapper objectMapper) {
      super(objectMapper);
      mHdrFormatParser = new EnumParser<>(HdrFormat.class);
      mVastTimelineTypeParser = new EnumParser<>(VastTimelineType.class);
      mAudioFormatSupportedParser = new EnumParser<>(AudioFormat.class);
      mVideoQualitySupportedParser = new EnumParser<>(VideoQuality.class);
      mProtocolTypeParser = new EnumParser<>(ProtocolType.class);
      mEncodeParser = new EnumParser<>(Encode.class);
      mDRMKeySchemeParser = new EnumParser<>(DRMKeyScheme.class);
      mDrmSupportedParser = new EnumParser<>(Drm.class);
      mStaticStitchingTypeSupportedParser = new EnumParser<>(StaticStitchingTypeSupported.class);
      mBitrateAdaptationParser = new EnumParser<>(BitrateAdaptation.class);
      // The boolean and string parsers are the shared INSTANCE singletons from SimpleParsers, not
      // new objects.
      mBooleanParser = SimpleParsers.BooleanParser.INSTANCE;
      mStringParser = SimpleParsers.StringParser.INSTANCE;
      mhdrFormatsParser = ListParser.newParser(new EnumParser<>(HdrFormat.class));
      mThumbnailRepresentationListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
      mTimedTextRepresentationListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
      mDaiLiveManifestTypeListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
      mStreamingTechnologiesParser = ListParser.newParser(new EnumParser<>(StreamingTechnology.class));
      macceptedCreativeApisInfoParser = ListParser.newParser(SimpleParsers.IntegerParser.INSTANCE);
      mFrameRateFeaturesParser = ListParser.newParser(new EnumParser<>(FrameRateFeature.class));
      mBitrateAdaptationsParser = ListParser.newParser(new EnumParser<>(BitrateAdaptation.class));
      // Key parser first, value parser second: keys are read as strings and values as ProtocolType
      // enum values.
      mProtocolByResourceParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, new EnumParser<>(ProtocolType.class));
      mDisplayPropertiesParser = new DisplayProperties.Parser(objectMapper);
    }

            /**
             * Streaming entry point. The trace label Device:Parse differs from the
             * Device:ParseTree label on the tree path, so traces show which input form was used.
             */
            @Override
            public Device parse(final JsonParser _jsonParser) throws IOException, JsonParseException, JsonContractException {
      // The token returned by beginTrace must go back to endTrace. Doing that in the finally block
      // closes the trace even when parseInternal throws an IOException, a JsonParseException or an
      // uncaught contract failure.
      ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      Object token = proxy.beginTrace("Device:Parse");
      try {
        return parseInternal(_jsonParser);
      } finally {
        proxy.endTrace(token);
      }
    }

    /**
     * Each call builds a new Builder, so nothing from an earlier document carries over. A
     * JsonContractException raised by a single field is caught inside the loop. IOException and
     * JsonParseException are not caught there, so they abort the whole parse and no Device is
     * returned.
     */
    private Device parseInternal(final JsonParser _jsonParser) throws IOException, JsonParseException, JsonContractException {
      final Builder builder = new Builder();
      // The caller must already have moved the parser onto the object's opening token. This method
      // starts from there instead of advancing to it, so the parser's current token is compared
      // with START_OBJECT before any field is read.
      JsonValidator.checkEqual(JsonToken.START_OBJECT, _jsonParser.getCurrentToken(), _jsonParser);

            JsonToken currentToken;
      // Each pass advances one token. After a case has read its value, the parser sits on the last
      // token of that value, so the next token is either the next FIELD_NAME or the token that
      // ends the loop.
      while (JsonValidator.isInsideObject((currentToken = _jsonParser.nextToken()))) {
        // Only member names start a field. Any other token at this point is passed over without
        // touching the builder.
        if (currentToken != JsonToken.FIELD_NAME) {
          continue;
        }
        final String currentFieldName = _jsonParser.getCurrentName();
        // Moves from the member name onto its value, so each sub-parser below starts at the
        // value's first token, for example START_ARRAY for a list or VALUE_STRING for a string.
        _jsonParser.nextToken();
        currentToken = _jsonParser.getCurrentToken();
        // The try sits inside the loop, so a contract failure affects only the key being read and
        // the loop goes on with the next key.
        try {
          switch (currentFieldName) {
            // Every nullable field uses this pattern. A JSON null stores null, which the
            // constructor turns into absent, exactly as if the key were missing. A repeated key
            // overwrites the earlier value, so the last occurrence wins. For example,
            // "hdrFormats":["x"] followed later by "hdrFormats":null leaves hdrFormats absent.
            case "hdrFormats":
              if (currentToken != JsonToken.VALUE_NULL) {
                builder.hdrFormats = mhdrFormatsParser.parse(_jsonParser);
              }else {
                builder.hdrFormats = null;
              }
              break;
            case "hdrFormatSupported":
              if (currentToken != JsonToken.VALUE_NULL) {
                builder.hdrFormatSupported = mHdrFormatParser.parse(_jsonParser);
              }else {
                builder.hdrFormatSupported = null;
              }
              break;
            case "vastTimelineType":
              if (currentToken != JsonToken.VALUE_NULL) {
                builder.vastTimelineType = mVastTimelineTypeParser.parse(_jsonParser);
              }else {
                builder.vastTimelineType = null;
              }
              break;
            case "audioFormatSupported":
              if (currentToken != JsonToken.VALUE_NULL) {
                builder.audioFormatSupported = mAudioFormatSupportedParser.parse(_jsonParser);
              }else {
                builder.audioFormatSupported = null;
              }
              break;
            case "clientVersion":
              if (currentToken != JsonToken.VALUE_NULL) {
                builder.clientVersion = mStringParser.parse(_jsonParser);
              }else {
                builder.clientVersion = null;
              }
              break;
            case "videoQualitySupported":
              if (currentToken != JsonToken.VALUE_NULL) {
                builder.videoQualitySupported = mVideoQualitySupportedParser.parse(_jsonParser);
              }else {
                builder.videoQualitySupported = null;
              }
              break;
            case "devicePlatform":
              if (currentToken != JsonToken.VALUE_NULL) {
                builder.devicePlatform = mStringParser.parse(_jsonParser);
              }else {
                builder.devicePlatform = null;
              }
              break;
            // Non-null values are handed to the map parser, which reads the whole nested object
            // before this case returns.
            case "protocolByResource":
              if (currentToken != JsonToken.VALUE_NULL) {
                builder.protocolByResource = mProtocolByResourceParser.parse(_jsonParser);
              }else {
                builder.protocolByResource = null;
              }
              break;
            case "deviceCategory":
              if (currentToken != JsonToken.VALUE_NULL) {
                builder.deviceCategory = mStringParser.parse(_jsonParser);
              }else {
                builder.deviceCategory = null;
              }
              break;
            // Uses the same thumbnail list parser as the supportedThumbnailRepresentations case,
            // but writes to a different builder field.
            case "daiSupportedThumbnailRepresentations":
              if (currentToken != JsonToken.VALUE_NULL) {
                builder.daiSupportedThumbnailRepresentations = mThumbnailRepresentationListParser.parse(_jsonParser);
              }else {
                builder.daiSupportedThumbnailRepresentations = null;
              }
              break;
            case "acceptedCreativeApis":
              if (currentToken != JsonToken.VALUE_NULL) {
                builder.acceptedCreativeApis = macceptedCreativeApisInfoParser.parse(_jsonParser);
              }else {
                builder.acceptedCreativeApis = null;
              }
              break;
            case "daiLiveManifestTypes":
              if (currentToken != JsonToken.VALUE_NULL) {
                builder.daiLiveManifestTypes = mDaiLiveManifestTypeListParser.parse(_jsonParser);
              }else {
                builder.daiLiveManifestTypes = null;
              }
              break;
            case "codecPrefered":
              if (currentToken != JsonToken.VALUE_NULL) {
                builder.codecPrefered = mEncodeParser.parse(_jsonParser);
              }else {
                builder.codecPrefered = null;
              }
              break;
            // A primitive cannot hold null, so a JSON null is turned into a JsonContractException.
            // The catch below logs it and the loop continues. For example,
            // {"optOutAdTracking":null,"deviceId":"d"} gives optOutAdTracking false and deviceId
            // present as "d".
            case "optOutAdTracking":
              if (currentToken == JsonToken.VALUE_NULL) {
                throw new JsonContractException("primitive field " + currentFieldName + " can't be null");
              }
              // parsePrimitiveBoolean returns a primitive, so the builder field is assigned
              // directly with no null branch.
              builder.optOutAdTracking = SimpleParsers.parsePrimitiveBoolean(_jsonParser);
              break;
            case "userAgent":
              if (currentToken != JsonToken.VALUE_NULL) {
                builder.userAgent = mStringParser.parse(_jsonParser);
              }else {
                builder.userAgent = null;
              }
              break;
            // mBooleanParser returns a boxed Boolean here, so the three-state Optional<Boolean>
            // can be kept; compare the primitive path used for optOutAdTracking.
            case "supportsDisplayBasedVending":
              if (currentToken != JsonToken.VALUE_NULL) {
                builder.supportsDisplayBasedVending = mBooleanParser.parse(_jsonParser);
              }else {
                builder.supportsDisplayBasedVending = null;
              }
              break;
            case "supportedTimedTextRepresentations":
              if (currentToken != JsonToken.VALUE_NULL) {
                builder.supportedTimedTextRepresentations = mTimedTextRepresentationListParser.parse(_jsonParser);
              }else {
                builder.supportedTimedTextRepresentations = null;
              }
              break;
            case "supportedDRMKeyScheme":
              if (currentToken != JsonToken.VALUE_NULL) {
                builder.supportedDRMKeyScheme = mDRMKeySchemeParser.parse(_jsonParser);
              }else {
                builder.supportedDRMKeyScheme = null;
              }
              break;
            case "streamingTechnologies":
              if (currentToken != JsonToken.VALUE_NULL) {
                builder.streamingTechnologies = mStreamingTechnologiesParser.parse(_jsonParser);
              }else {
                builder.streamingTechnologies = null;
              }
              break;
            case "supportsFlexibleAspectRatios":
              if (currentToken != JsonToken.VALUE_NULL) {
                builder.supportsFlexibleAspectRatios = mBooleanParser.parse(_jsonParser);
              }else {
                builder.supportsFlexibleAspectRatios = null;
              }
              break;
            case "bitrateAdaptationPrefered":
              if (currentToken != JsonToken.VALUE_NULL) {
                builder.bitrateAdaptationPrefered = mBitrateAdaptationParser.parse(_jsonParser);
              }else {
                builder.bitrateAdaptationPrefered = null;
              }
              break;
            case "drmSupported":
              if (currentToken != JsonToken.VALUE_NULL) {
                builder.drmSupported = mDrmSupportedParser.parse(_jsonParser);
              }else {
                builder.drmSupported = null;
              }
              break;
            case "protocol":
              if (currentToken != JsonToken.VALUE_NULL) {
                builder.protocol = mProtocolTypeParser.parse(_jsonParser);
              }else {
                builder.protocol = null;
              }
              break;
            case "frameRateFeatures":
              if (currentToken != JsonToken.VALUE_NULL) {
                builder.frameRateFeatures = mFrameRateFeaturesParser.parse(_jsonParser);
              }else {
                builder.frameRateFeatures = null;
              }
              break;
            case "sitePageUrl":
              if (currentToken != JsonToken.VALUE_NULL) {
                builder.sitePageUrl = mStringParser.parse(_jsonParser);
              }else {
                builder.sitePageUrl = null;
              }
              break;
            case "staticStitchingTypeSupported":
              if (currentToken != JsonToken.VALUE_NULL) {
                builder.staticStitchingTypeSupported = mStaticStitchingTypeSupportedParser.parse(_jsonParser);
              }else {
                builder.staticStitchingTypeSupported = null;
              }
              break;
            // Same rule as optOutAdTracking: a null is logged as a contract failure and the field
            // keeps whatever value it had, which is false unless an earlier occurrence of this key
            // set it.
            case "legacySubtitleDevice":
              if (currentToken == JsonToken.VALUE_NULL) {
                throw new JsonContractException("primitive field " + currentFieldName + " can't be null");
              }
              builder.legacySubtitleDevice = SimpleParsers.parsePrimitiveBoolean(_jsonParser);
              break;
            case "appBundleId":
              if (currentToken != JsonToken.VALUE_NULL) {
                builder.appBundleId = mStringParser.parse(_jsonParser);
              }else {
                builder.appBundleId = null;
              }
              break;
            case "deviceTypeId":
              if (currentToken != JsonToken.VALUE_NULL) {
                builder.deviceTypeId = mStringParser.parse(_jsonParser);
              }else {
                builder.deviceTypeId = null;
              }
              break;
            // The nested parser is called with the parser positioned on the nested object's start
            // token. It consumes the nested object, so the next loop pass starts after it.
            case "displayProperties":
              if (currentToken != JsonToken.VALUE_NULL) {
                builder.displayProperties = mDisplayPropertiesParser.parse(_jsonParser);
              }else {
                builder.displayProperties = null;
              }
              break;
            case "appVersion":
              if (currentToken != JsonToken.VALUE_NULL) {
                builder.appVersion = mStringParser.parse(_jsonParser);
              }else {
                builder.appVersion = null;
              }
              break;
            case "appStoreUrl":
              if (currentToken != JsonToken.VALUE_NULL) {
                builder.appStoreUrl = mStringParser.parse(_jsonParser);
              }else {
                builder.appStoreUrl = null;
              }
              break;
            case "deviceId":
              if (currentToken != JsonToken.VALUE_NULL) {
                builder.deviceId = mStringParser.parse(_jsonParser);
              }else {
                builder.deviceId = null;
              }
              break;
            case "supportedThumbnailRepresentations":
              if (currentToken != JsonToken.VALUE_NULL) {
                builder.supportedThumbnailRepresentations = mThumbnailRepresentationListParser.parse(_jsonParser);
              }else {
                builder.supportedThumbnailRepresentations = null;
              }
              break;
            case "advertisingId":
              if (currentToken != JsonToken.VALUE_NULL) {
                builder.advertisingId = mStringParser.parse(_jsonParser);
              }else {
                builder.advertisingId = null;
              }
              break;
            case "bitrateAdaptations":
              if (currentToken != JsonToken.VALUE_NULL) {
                builder.bitrateAdaptations = mBitrateAdaptationsParser.parse(_jsonParser);
              }else {
                builder.bitrateAdaptations = null;
              }
              break;
            case "operatingSystem":
              if (currentToken != JsonToken.VALUE_NULL) {
                builder.operatingSystem = mStringParser.parse(_jsonParser);
              }else {
                builder.operatingSystem = null;
              }
              break;
            // An unrecognised key may carry an object or an array. skipChildren moves to the
            // matching end token of a container and does nothing for a scalar. Without it, the
            // loop would step into the nested value and could match the inner member names as
            // Device keys.
            default:
              _jsonParser.skipChildren();
          }
        } catch (JsonContractException ex) {
          // Logs the failure with the key name and keeps going. The builder field for this key
          // keeps its previous value, which is null or false if the key had not been seen before.
          // Only JsonContractException is handled here.
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, currentFieldName + " failed to parse when parsing Device so we may drop this from the response (if field was required). Will try to continue parsing.");
              }
      }
      // Every field the document did not set stays null or false in the builder, and the
      // constructor turns those nulls into absent Optionals.
      return new Device(builder);
    }

    /**
     * Tree entry point. It is traced under its own label and has the same finally-based closing of
     * the trace token as the streaming entry point.
     */
    @Override
    public Device parse(final JsonNode _jsonObject) throws IOException, JsonContractException {
      ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      Object token = proxy.beginTrace("Device:ParseTree");
      try {
        return parseInternal(_jsonObject);
      } finally {
        proxy.endTrace(token);
      }
    }

    /**
     * Mirrors the streaming parseInternal over an already built JsonNode. It needs no token
     * positioning, and each value is handed to the same sub-parser instances in its node form.
     */
    private Device parseInternal(final JsonNode _jsonObject) throws IOException, JsonContractException {
      // Called with the node and the label Device before the builder is created or any field name
      // is read.
      JsonParsingUtils.throwIfNotObject(_jsonObject, "Device");
      final Builder builder = new Builder();
      // Each name reported by the node is visited once, in the node's own order, and the loop ends
      // when the iterator is exhausted.
      final Iterator<String> _fieldNamesIterator = _jsonObject.fieldNames();
      while (_fieldNamesIterator.hasNext()) {
        final String currentFieldName = _fieldNamesIterator.next();
        // The name comes from the node itself, so get returns that member's value. A JSON null
        // shows up as a null node, which is why the cases below test isNull() instead of comparing
        // with Java null.
        final JsonNode currentNode = _jsonObject.get(currentFieldName);
        try {
          switch (currentFieldName) {
            // Same nullable pattern as the streaming path: a null node stores null, which becomes
            // absent; any other node goes to the matching sub-parser.
            case "hdrFormats":
              if (!currentNode.isNull()) {
                builder.hdrFormats = mhdrFormatsParser.parse(currentNode);
              }else {
                builder.hdrFormats = null;
              }
              break;
            case "hdrFormatSupported":
              if (!currentNode.isNull()) {
                builder.hdrFormatSupported = mHdrFormatParser.parse(currentNode);
              }else {
                builder.hdrFormatSupported = null;
              }
              break;
            case "vastTimelineType":
              if (!currentNode.isNull()) {
                builder.vastTimelineType = mVastTimelineTypeParser.parse(currentNode);
              }else {
                builder.vastTimelineType = null;
              }
              break;
            case "audioFormatSupported":
              if (!currentNode.isNull()) {
                builder.audioFormatSupported = mAudioFormatSupportedParser.parse(currentNode);
              }else {
                builder.audioFormatSupported = null;
              }
              break;
            case "clientVersion":
              if (!currentNode.isNull()) {
                builder.clientVersion = mStringParser.parse(currentNode);
              }else {
                builder.clientVersion = null;
              }
              break;
            case "videoQualitySupported":
              if (!currentNode.isNull()) {
                builder.videoQualitySupported = mVideoQualitySupportedParser.parse(currentNode);
              }else {
                builder.videoQualitySupported = null;
              }
              break;
            case "devicePlatform":
              if (!currentNode.isNull()) {
                builder.devicePlatform = mStringParser.parse(currentNode);
              }else {
                builder.devicePlatform = null;
              }
              break;
            case "protocolByResource":
              if (!currentNode.isNull()) {
                builder.protocolByResource = mProtocolByResourceParser.parse(currentNode);
              }else {
                builder.protocolByResource = null;
              }
              break;
            case "deviceCategory":
              if (!currentNode.isNull()) {
                builder.deviceCategory = mStringParser.parse(currentNode);
              }else {
                builder.deviceCategory = null;
              }
              break;
            case "daiSupportedThumbnailRepresentations":
              if (!currentNode.isNull()) {
                builder.daiSupportedThumbnailRepresentations = mThumbnailRepresentationListParser.parse(currentNode);
              }else {
                builder.daiSupportedThumbnailRepresentations = null;
              }
              break;
            case "acceptedCreativeApis":
              if (!currentNode.isNull()) {
                builder.acceptedCreativeApis = macceptedCreativeApisInfoParser.parse(currentNode);
              }else {
                builder.acceptedCreativeApis = null;
              }
              break;
            case "daiLiveManifestTypes":
              if (!currentNode.isNull()) {
                builder.daiLiveManifestTypes = mDaiLiveManifestTypeListParser.parse(currentNode);
              }else {
                builder.daiLiveManifestTypes = null;
              }
              break;
            case "codecPrefered":
              if (!currentNode.isNull()) {
                builder.codecPrefered = mEncodeParser.parse(currentNode);
              }else {
                builder.codecPrefered = null;
              }
              break;
            // As in the streaming path, a null node for a primitive boolean raises a
            // JsonContractException. It is caught below, so optOutAdTracking stays false unless
            // set elsewhere.
            case "optOutAdTracking":
              if (currentNode.isNull()) {
                throw new JsonContractException("primitive field " + currentFieldName + " can't be null");
              }
              builder.optOutAdTracking = SimpleParsers.parsePrimitiveBoolean(currentNode);
              break;
            case "userAgent":
              if (!currentNode.isNull()) {
                builder.userAgent = mStringParser.parse(currentNode);
              }else {
                builder.userAgent = null;
              }
              break;
            case "supportsDisplayBasedVending":
              if (!currentNode.isNull()) {
                builder.supportsDisplayBasedVending = mBooleanParser.parse(currentNode);
              }else {
                builder.supportsDisplayBasedVending = null;
              }
              break;
            case "supportedTimedTextRepresentations":
              if (!currentNode.isNull()) {
                builder.supportedTimedTextRepresentations = mTimedTextRepresentationListParser.parse(currentNode);
              }else {
                builder.supportedTimedTextRepresentations = null;
              }
              break;
            case "supportedDRMKeyScheme":
              if (!currentNode.isNull()) {
                builder.supportedDRMKeyScheme = mDRMKeySchemeParser.parse(currentNode);
              }else {
                builder.supportedDRMKeyScheme = null;
              }
              break;
            case "streamingTechnologies":
              if (!currentNode.isNull()) {
                builder.streamingTechnologies = mStreamingTechnologiesParser.parse(currentNode);
              }else {
                builder.streamingTechnologies = null;
              }
              break;
            case "supportsFlexibleAspectRatios":
              if (!currentNode.isNull()) {
                builder.supportsFlexibleAspectRatios = mBooleanParser.parse(currentNode);
              }else {
                builder.supportsFlexibleAspectRatios = null;
              }
              break;
            case "bitrateAdaptationPrefered":
              if (!currentNode.isNull()) {
                builder.bitrateAdaptationPrefered = mBitrateAdaptationParser.parse(currentNode);
              }else {
                builder.bitrateAdaptationPrefered = null;
              }
              break;
            case "drmSupported":
              if (!currentNode.isNull()) {
                builder.drmSupported = mDrmSupportedParser.parse(currentNode);
              }else {
                builder.drmSupported = null;
              }
              break;
            case "protocol":
              if (!currentNode.isNull()) {
                builder.protocol = mProtocolTypeParser.parse(currentNode);
              }else {
                builder.protocol = null;
              }
              break;
            case "frameRateFeatures":
              if (!currentNode.isNull()) {
                builder.frameRateFeatures = mFrameRateFeaturesParser.parse(currentNode);
              }else {
                builder.frameRateFeatures = null;
              }
              break;
            case "sitePageUrl":
              if (!currentNode.isNull()) {
                builder.sitePageUrl = mStringParser.parse(currentNode);
              }else {
                builder.sitePageUrl = null;
              }
              break;
            case "staticStitchingTypeSupported":
              if (!currentNode.isNull()) {
                builder.staticStitchingTypeSupported = mStaticStitchingTypeSupportedParser.parse(currentNode);
              }else {
                builder.staticStitchingTypeSupported = null;
              }
              break;
            case "legacySubtitleDevice":
              if (currentNode.isNull()) {
                throw new JsonContractException("primitive field " + currentFieldName + " can't be null");
              }
              builder.legacySubtitleDevice = SimpleParsers.parsePrimitiveBoolean(currentNode);
              break;
            case "appBundleId":
              if (!currentNode.isNull()) {
                builder.appBundleId = mStringParser.parse(currentNode);
              }else {
                builder.appBundleId = null;
              }
              break;
            case "deviceTypeId":
              if (!currentNode.isNull()) {
                builder.deviceTypeId = mStringParser.parse(currentNode);
              }else {
                builder.deviceTypeId = null;
              }
              break;
            // The nested DisplayProperties parser is given the child node directly; there is no
            // token position to manage here.
            case "displayProperties":
              if (!currentNode.isNull()) {
                builder.displayProperties = mDisplayPropertiesParser.parse(currentNode);
              }else {
                builder.displayProperties = null;
              }
              break;
            case "appVersion":
              if (!currentNode.isNull()) {
                builder.appVersion = mStringParser.parse(currentNode);
              }else {
                builder.appVersion = null;
              }
              break;
            case "appStoreUrl":
              if (!currentNode.isNull()) {
                builder.appStoreUrl = mStringParser.parse(currentNode);
              }else {
                builder.appStoreUrl = null;
              }
              break;
            case "deviceId":
              if (!currentNode.isNull()) {
                builder.deviceId = mStringParser.parse(currentNode);
              }else {
                builder.deviceId = null;
              }
              break;
            case "supportedThumbnailRepresentations":
              if (!currentNode.isNull()) {
                builder.supportedThumbnailRepresentations = mThumbnailRepresentationListParser.parse(currentNode);
              }else {
                builder.supportedThumbnailRepresentations = null;
              }
              break;
            case "advertisingId":
              if (!currentNode.isNull()) {
                builder.advertisingId = mStringParser.parse(currentNode);
              }else {
                builder.advertisingId = null;
              }
              break;
            case "bitrateAdaptations":
              if (!currentNode.isNull()) {
                builder.bitrateAdaptations = mBitrateAdaptationsParser.parse(currentNode);
              }else {
                builder.bitrateAdaptations = null;
              }
              break;
            case "operatingSystem":
              if (!currentNode.isNull()) {
                builder.operatingSystem = mStringParser.parse(currentNode);
              }else {
                builder.operatingSystem = null;
              }
              break;
            // Unlike the streaming path, there is nothing to skip for an unknown key, because the
            // tree already holds the whole value and the loop moves to the next name.
            default:
          }
        } catch (JsonContractException ex) {
          // Same handling as on the streaming path: a contract failure on this key is logged and
          // the next name is read. Other exceptions leave the method.
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, currentFieldName + " failed to parse when parsing Device so we may drop this from the response (if field was required). Will try to continue parsing.");
              }
      }
      // Fields absent from the tree stay null or false and come out as absent Optionals or false.
      return new Device(builder);
    }

  }
  /**
   * Holds the field values while a document is being read. Its fields are public and mutable, and
   * it has no build method; Device's private constructor is what turns it into an immutable
   * Device. Parser creates a fresh Builder per call, so none is shared between parses.
   */
  public static class Builder {
    @Deprecated
    public ImmutableList<HdrFormat> hdrFormats;

    @Deprecated
    public HdrFormat hdrFormatSupported;

    public VastTimelineType vastTimelineType;

    @Deprecated
    public AudioFormat audioFormatSupported;

    public String clientVersion;

    @Deprecated
    public VideoQuality videoQualitySupported;

    public String devicePlatform;

    public ImmutableMap<String, ProtocolType> protocolByResource;

    public String deviceCategory;

    public ImmutableList<String> daiSupportedThumbnailRepresentations;

    public ImmutableList<Integer> acceptedCreativeApis;

    public ImmutableList<String> daiLiveManifestTypes;

    @Deprecated
    public Encode codecPrefered;

    /**
     * Defaults to false, which Device copies as is when the document has no usable
     * optOutAdTracking.
     */
    public boolean optOutAdTracking;

    public String userAgent;

    /**
     * Boxed so that null can mean not given; the constructor maps that null to an absent Optional.
     */
    public Boolean supportsDisplayBasedVending;

    public ImmutableList<String> supportedTimedTextRepresentations;

    public DRMKeyScheme supportedDRMKeyScheme;

    @Deprecated
    public ImmutableList<StreamingTechnology> streamingTechnologies;

    public Boolean supportsFlexibleAspectRatios;

    @Deprecated
    public BitrateAdaptation bitrateAdaptationPrefered;

    @Deprecated
    public Drm drmSupported;

    public ProtocolType protocol;

    public ImmutableList<FrameRateFeature> frameRateFeatures;

    public String sitePageUrl;

    public StaticStitchingTypeSupported staticStitchingTypeSupported;

    /**
     * Defaults to false, like optOutAdTracking.
     */
    public boolean legacySubtitleDevice;

    public String appBundleId;

    public String deviceTypeId;

    public DisplayProperties displayProperties;

    public String appVersion;

    public String appStoreUrl;

    public String deviceId;

    public ImmutableList<String> supportedThumbnailRepresentations;

    public String advertisingId;

    @Deprecated
    public ImmutableList<BitrateAdaptation> bitrateAdaptations;

    public String operatingSystem;

  }
  /**
   * Reference equality is a fast path. Any non-Device object, or null, fails the instanceof test
   * and returns false.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    } else if (!(obj instanceof Device)) {
      return false;
    } else {
      Device cast = (Device) obj;
      // Objects.equal is null-tolerant and compares the Optionals by their contents, and the two
      // booleans are compared after autoboxing. The && chain stops at the first field that
      // differs.
      boolean isEqual = Objects.equal(hdrFormats, cast.hdrFormats)
                && Objects.equal(hdrFormatSupported, cast.hdrFormatSupported)
                && Objects.equal(vastTimelineType, cast.vastTimelineType)
                && Objects.equal(audioFormatSupported, cast.audioFormatSupported)
                && Objects.equal(clientVersion, cast.clientVersion)
                && Objects.equal(videoQualitySupported, cast.videoQualitySupported)
                && Objects.equal(devicePlatform, cast.devicePlatform)
                && Objects.equal(protocolByResource, cast.protocolByResource)
                && Objects.equal(deviceCategory, cast.deviceCategory)
                && Objects.equal(daiSupportedThumbnailRepresentations, cast.daiSupportedThumbnailRepresentations)
                && Objects.equal(acceptedCreativeApis, cast.acceptedCreativeApis)
                && Objects.equal(daiLiveManifestTypes, cast.daiLiveManifestTypes)
                && Objects.equal(codecPrefered, cast.codecPrefered)
                && Objects.equal(optOutAdTracking, cast.optOutAdTracking)
                && Objects.equal(userAgent, cast.userAgent)
                && Objects.equal(supportsDisplayBasedVending, cast.supportsDisplayBasedVending)
                && Objects.equal(supportedTimedTextRepresentations, cast.supportedTimedTextRepresentations)
                && Objects.equal(supportedDRMKeyScheme, cast.supportedDRMKeyScheme)
                && Objects.equal(streamingTechnologies, cast.streamingTechnologies)
                && Objects.equal(supportsFlexibleAspectRatios, cast.supportsFlexibleAspectRatios)
                && Objects.equal(bitrateAdaptationPrefered, cast.bitrateAdaptationPrefered)
                && Objects.equal(drmSupported, cast.drmSupported)
                && Objects.equal(protocol, cast.protocol)
                && Objects.equal(frameRateFeatures, cast.frameRateFeatures)
                && Objects.equal(sitePageUrl, cast.sitePageUrl)
                && Objects.equal(staticStitchingTypeSupported, cast.staticStitchingTypeSupported)
                && Objects.equal(legacySubtitleDevice, cast.legacySubtitleDevice)
                && Objects.equal(appBundleId, cast.appBundleId)
                && Objects.equal(deviceTypeId, cast.deviceTypeId)
                && Objects.equal(displayProperties, cast.displayProperties)
                && Objects.equal(appVersion, cast.appVersion)
                && Objects.equal(appStoreUrl, cast.appStoreUrl)
                && Objects.equal(deviceId, cast.deviceId)
                && Objects.equal(supportedThumbnailRepresentations, cast.supportedThumbnailRepresentations)
                && Objects.equal(advertisingId, cast.advertisingId)
                && Objects.equal(bitrateAdaptations, cast.bitrateAdaptations)
                && Objects.equal(operatingSystem, cast.operatingSystem);
      return isEqual;
    }
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, so two equal Devices give equal hash codes. For example, two
    // Devices parsed from an empty object have every Optional absent and both booleans false, so
    // they are equal and share a hash. A field added to equals must be added here as well, or
    // hashing would disagree with equality.
    return Arrays.hashCode(new Object[] {hdrFormats, hdrFormatSupported, vastTimelineType, audioFormatSupported, clientVersion, videoQualitySupported, devicePlatform, protocolByResource, deviceCategory, daiSupportedThumbnailRepresentations, acceptedCreativeApis, daiLiveManifestTypes, codecPrefered, optOutAdTracking, userAgent, supportsDisplayBasedVending, supportedTimedTextRepresentations, supportedDRMKeyScheme, streamingTechnologies, supportsFlexibleAspectRatios, bitrateAdaptationPrefered, drmSupported, protocol, frameRateFeatures, sitePageUrl, staticStitchingTypeSupported, legacySubtitleDevice, appBundleId, deviceTypeId, displayProperties, appVersion, appStoreUrl, deviceId, supportedThumbnailRepresentations, advertisingId, bitrateAdaptations, operatingSystem});
  }

  @Override
  public String toString() {
    // Optional fields and the two primitive booleans all go through add. Every
    // field is printed, deviceId, advertisingId and userAgent included, so a logged Device carries
    // those identifiers.
    MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
    // Each Optional is printed through its own toString, so an absent value appears as
    // Optional.absent() and a present one as Optional.of(...) around its contents.
    helper.add("hdrFormats", hdrFormats);
    helper.add("hdrFormatSupported", hdrFormatSupported);
    helper.add("vastTimelineType", vastTimelineType);
    helper.add("audioFormatSupported", audioFormatSupported);
    helper.add("clientVersion", clientVersion);
    helper.add("videoQualitySupported", videoQualitySupported);
    helper.add("devicePlatform", devicePlatform);
    helper.add("protocolByResource", protocolByResource);
    helper.add("deviceCategory", deviceCategory);
    helper.add("daiSupportedThumbnailRepresentations", daiSupportedThumbnailRepresentations);
    helper.add("acceptedCreativeApis", acceptedCreativeApis);
    helper.add("daiLiveManifestTypes", daiLiveManifestTypes);
    helper.add("codecPrefered", codecPrefered);
    helper.add("optOutAdTracking", optOutAdTracking);
    helper.add("userAgent", userAgent);
    helper.add("supportsDisplayBasedVending", supportsDisplayBasedVending);
    helper.add("supportedTimedTextRepresentations", supportedTimedTextRepresentations);
    helper.add("supportedDRMKeyScheme", supportedDRMKeyScheme);
    helper.add("streamingTechnologies", streamingTechnologies);
    helper.add("supportsFlexibleAspectRatios", supportsFlexibleAspectRatios);
    helper.add("bitrateAdaptationPrefered", bitrateAdaptationPrefered);
    helper.add("drmSupported", drmSupported);
    helper.add("protocol", protocol);
    helper.add("frameRateFeatures", frameRateFeatures);
    helper.add("sitePageUrl", sitePageUrl);
    helper.add("staticStitchingTypeSupported", staticStitchingTypeSupported);
    helper.add("legacySubtitleDevice", legacySubtitleDevice);
    helper.add("appBundleId", appBundleId);
    helper.add("deviceTypeId", deviceTypeId);
    helper.add("displayProperties", displayProperties);
    helper.add("appVersion", appVersion);
    helper.add("appStoreUrl", appStoreUrl);
    helper.add("deviceId", deviceId);
    helper.add("supportedThumbnailRepresentations", supportedThumbnailRepresentations);
    helper.add("advertisingId", advertisingId);
    helper.add("bitrateAdaptations", bitrateAdaptations);
    helper.add("operatingSystem", operatingSystem);
    // The result has the form Device{name=value, ...} with fields in the order added above, which
    // matches the declaration order of the fields.
    return helper.toString();
  }

}
