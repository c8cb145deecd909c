/*
 * Holds the optional device attributes of a live playback URL request as an immutable value,
 * together with a mutable Builder and a Jackson-based Parser that produce it. The Parser reads one
 * JSON object, either from a streaming JsonParser or from a JsonNode tree, and maps each known key
 * through a typed sub-parser into the Builder's nullable fields. The constructor then wraps each
 * Builder field in a Guava Optional. Both public parse methods open a ServiceTypesProxy trace and
 * close it in a finally block. A field that fails its contract check is reported and skipped, so
 * the result can lack fields rather than fail as a whole.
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
import com.amazon.urlvending.types.BitrateAdaptation;
import com.amazon.urlvending.types.DRMKeyScheme;
import com.amazon.urlvending.types.Drm;
import com.amazon.urlvending.types.Encode;
import com.amazon.urlvending.types.FrameRate;
import com.amazon.urlvending.types.HdrFormat;
import com.amazon.urlvending.types.ProtocolType;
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

/**
 * Instances are built only from a Builder, and each of the 21 fields is final. Adding or removing
 * a field means changing the Builder, the constructor, equals, hashCode, toString and both
 * parseInternal dispatch tables together.
 */
public class GetLivePlaybackUrlsDeviceInfo {
  /**
   * After parsing, each Optional field here and below is absent in three cases: the key was
   * missing, its value was JSON null, or its value raised a JsonContractException. Callers cannot
   * tell these cases apart.
   */
  public final Optional<ImmutableList<Encode>> deviceCompressionStandards;

  public final Optional<ProtocolType> protocol;

  public final Optional<ImmutableList<FrameRate>> frameRates;

  public final Optional<String> fragmentRepresentation;

  public final Optional<ImmutableList<HdrFormat>> hdrFormatsSupported;

  public final Optional<String> clientVersion;

  public final Optional<String> assetBundleQuality;

  public final Optional<VideoQuality> videoQualitySupported;

  public final Optional<String> deviceTypeId;

  public final Optional<Drm> drmSupported;

  public final Optional<String> deviceCapabilityInfo;

  public final Optional<String> devicePlatform;

  public final Optional<DRMKeyScheme> supportedDrmKeyScheme;

  public final Optional<String> deviceCategory;

  public final Optional<String> deviceId;

  public final Optional<String> advertisingId;

  public final Optional<String> operatingSystem;

  public final Optional<String> userAgent;

  /**
   * This field has three states: absent, true and false. Absent is not the same as false.
   */
  public final Optional<Boolean> optOutAdTracking;

  public final Optional<ImmutableList<StreamingTechnology>> streamingTechnologies;

  public final Optional<ImmutableList<BitrateAdaptation>> bitrateAdaptations;

  /**
   * Optional.fromNullable turns each null Builder field into Optional.absent(), so no field of the
   * built object is ever null. The ImmutableList references are wrapped as they are. A Builder
   * left entirely unset gives an instance whose 21 fields are all absent.
   */
  public GetLivePlaybackUrlsDeviceInfo(Builder builder) {
    this.deviceCompressionStandards = Optional.fromNullable(builder.deviceCompressionStandards);
    this.protocol = Optional.fromNullable(builder.protocol);
    this.frameRates = Optional.fromNullable(builder.frameRates);
    this.fragmentRepresentation = Optional.fromNullable(builder.fragmentRepresentation);
    this.hdrFormatsSupported = Optional.fromNullable(builder.hdrFormatsSupported);
    this.clientVersion = Optional.fromNullable(builder.clientVersion);
    this.assetBundleQuality = Optional.fromNullable(builder.assetBundleQuality);
    this.videoQualitySupported = Optional.fromNullable(builder.videoQualitySupported);
    this.deviceTypeId = Optional.fromNullable(builder.deviceTypeId);
    this.drmSupported = Optional.fromNullable(builder.drmSupported);
    this.deviceCapabilityInfo = Optional.fromNullable(builder.deviceCapabilityInfo);
    this.devicePlatform = Optional.fromNullable(builder.devicePlatform);
    this.supportedDrmKeyScheme = Optional.fromNullable(builder.supportedDrmKeyScheme);
    this.deviceCategory = Optional.fromNullable(builder.deviceCategory);
    this.deviceId = Optional.fromNullable(builder.deviceId);
    this.advertisingId = Optional.fromNullable(builder.advertisingId);
    this.operatingSystem = Optional.fromNullable(builder.operatingSystem);
    this.userAgent = Optional.fromNullable(builder.userAgent);
    this.optOutAdTracking = Optional.fromNullable(builder.optOutAdTracking);
    this.streamingTechnologies = Optional.fromNullable(builder.streamingTechnologies);
    this.bitrateAdaptations = Optional.fromNullable(builder.bitrateAdaptations);
  }

  /**
   * Two instances are equal when each pair of Optional wrappers is equal. Guava Optional compares
   * the values it holds, and two absents are equal.
   */
  public boolean equals(Object o) {
    if (o == this)
      return true;
    if (!(o instanceof GetLivePlaybackUrlsDeviceInfo))
      return false;
    GetLivePlaybackUrlsDeviceInfo other = (GetLivePlaybackUrlsDeviceInfo)o;
    // The comparison short-circuits at the first field that differs. The field order does not
    // affect the result.
    return (Objects.equal(deviceCompressionStandards, other.deviceCompressionStandards) && Objects.equal(protocol, other.protocol) && Objects.equal(frameRates, other.frameRates) && Objects.equal(fragmentRepresentation, other.fragmentRepresentation) && Objects.equal(hdrFormatsSupported, other.hdrFormatsSupported) && Objects.equal(clientVersion, other.clientVersion) && Objects.equal(assetBundleQuality, other.assetBundleQuality) && Objects.equal(videoQualitySupported, other.videoQualitySupported) && Objects.equal(deviceTypeId, other.deviceTypeId) && Objects.equal(drmSupported, other.drmSupported) && Objects.equal(deviceCapabilityInfo, other.deviceCapabilityInfo) && Objects.equal(devicePlatform, other.devicePlatform) && Objects.equal(supportedDrmKeyScheme, other.supportedDrmKeyScheme) && Objects.equal(deviceCategory, other.deviceCategory) && Objects.equal(deviceId, other.deviceId) && Objects.equal(advertisingId, other.advertisingId) && Objects.equal(operatingSystem, other.operatingSystem) && Objects.equal(userAgent, other.userAgent) && Objects.equal(optOutAdTracking, other.optOutAdTracking) && Objects.equal(streamingTechnologies, other.streamingTechnologies) && Objects.equal(bitrateAdaptations, other.bitrateAdaptations));
  }

  /**
   * This hashes the same 21 fields that equals compares, so equal instances get equal hash codes.
   * Keep this array and equals in step when fields change.
   */
  public int hashCode() {
    return Arrays.hashCode(new Object[] { deviceCompressionStandards, protocol, frameRates, fragmentRepresentation, hdrFormatsSupported, clientVersion, assetBundleQuality, videoQualitySupported, deviceTypeId, drmSupported, deviceCapabilityInfo, devicePlatform, supportedDrmKeyScheme, deviceCategory, deviceId, advertisingId, operatingSystem, userAgent, optOutAdTracking, streamingTechnologies, bitrateAdaptations });
  }

  /**
   * Each field is printed as its Optional wrapper, so an unset field shows as Optional.absent()
   * rather than being left out. The output includes identifier fields such as deviceId,
   * advertisingId and userAgent.
   */
  public String toString() {
    MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
    helper.add("deviceCompressionStandards", this.deviceCompressionStandards);
    helper.add("protocol", this.protocol);
    helper.add("frameRates", this.frameRates);
    helper.add("fragmentRepresentation", this.fragmentRepresentation);
    helper.add("hdrFormatsSupported", this.hdrFormatsSupported);
    helper.add("clientVersion", this.clientVersion);
    helper.add("assetBundleQuality", this.assetBundleQuality);
    helper.add("videoQualitySupported", this.videoQualitySupported);
    helper.add("deviceTypeId", this.deviceTypeId);
    helper.add("drmSupported", this.drmSupported);
    helper.add("deviceCapabilityInfo", this.deviceCapabilityInfo);
    helper.add("devicePlatform", this.devicePlatform);
    helper.add("supportedDrmKeyScheme", this.supportedDrmKeyScheme);
    helper.add("deviceCategory", this.deviceCategory);
    helper.add("deviceId", this.deviceId);
    helper.add("advertisingId", this.advertisingId);
    helper.add("operatingSystem", this.operatingSystem);
    helper.add("userAgent", this.userAgent);
    helper.add("optOutAdTracking", this.optOutAdTracking);
    helper.add("streamingTechnologies", this.streamingTechnologies);
    helper.add("bitrateAdaptations", this.bitrateAdaptations);
    return helper.toString();
  }

  /**
   * This is a mutable holder with public fields, and null means "not set". The Parser assigns the
   * fields directly, one JSON key at a time. When a key repeats, a later assignment overwrites an
   * earlier one.
   */
  public static class Builder {
    public ImmutableList<Encode> deviceCompressionStandards;

    public ProtocolType protocol;

    public ImmutableList<FrameRate> frameRates;

    public String fragmentRepresentation;

    public ImmutableList<HdrFormat> hdrFormatsSupported;

    public String clientVersion;

    public String assetBundleQuality;

    public VideoQuality videoQualitySupported;

    public String deviceTypeId;

    public Drm drmSupported;

    public String deviceCapabilityInfo;

    public String devicePlatform;

    public DRMKeyScheme supportedDrmKeyScheme;

    public String deviceCategory;

    public String deviceId;

    public String advertisingId;

    public String operatingSystem;

    public String userAgent;

    public Boolean optOutAdTracking;

    public ImmutableList<StreamingTechnology> streamingTechnologies;

    public ImmutableList<BitrateAdaptation> bitrateAdaptations;
  }

  /**
   * Each sub-parser is created once per Parser instance and reused for every parse call. Both
   * input forms, streaming and tree, share the same sub-parsers, so each field is decoded
   * identically either way.
   */
  public static class Parser extends JacksonJsonParserBase<GetLivePlaybackUrlsDeviceInfo> {
    /**
     * This is the decoder for the single Drm enum value. The list parsers below wrap an
     * EnumParser, so each element of a JSON array is decoded into a constant of the matching enum.
     */
    public final EnumParser<Drm> mDrmSupportedParser = new EnumParser<Drm>(Drm.class);

    public final ListParser<Encode> mEncodesParser = ListParser.newParser(new EnumParser<Encode>(Encode.class));

    public final ListParser<FrameRate> mFrameRatesParser = ListParser.newParser(new EnumParser<FrameRate>(FrameRate.class));

    public final ListParser<HdrFormat> mhdrFormatsParser = ListParser.newParser(new EnumParser<HdrFormat>(HdrFormat.class));

    public final ListParser<StreamingTechnology> mStreamingTechnologiesParser = ListParser.newParser(new EnumParser<StreamingTechnology>(StreamingTechnology.class));

    public final ListParser<BitrateAdaptation> mBitrateAdaptationsParser = ListParser.newParser(new EnumParser<BitrateAdaptation>(BitrateAdaptation.class));

    /**
     * This is the shared singleton for the Boolean field. The string parser below serves all 11
     * String fields.
     */
    public final SimpleParsers.BooleanParser mbooleanParser = SimpleParsers.BooleanParser.INSTANCE;

    public final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

    public final EnumParser<ProtocolType> mProtocolTypeParser = new EnumParser<ProtocolType>(ProtocolType.class);

    public final EnumParser<VideoQuality> mVideoQualitySupportedParser = new EnumParser<VideoQuality>(VideoQuality.class);

    public final EnumParser<DRMKeyScheme> mDRMKeySchemeParser = new EnumParser<DRMKeyScheme>(DRMKeyScheme.class);

    /**
     * The mapper is handed to JacksonJsonParserBase. It is used by neither parseInternal method.
     */
    public Parser(ObjectMapper mapper) {
      super(mapper);
    }

    /**
     * This is the streaming entry point. The trace labelled "GetLivePlaybackUrlsDeviceInfo:Parse"
     * is ended in finally, so it closes even when parsing throws IOException or
     * JsonContractException.
     */
    public GetLivePlaybackUrlsDeviceInfo parse(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
      ServiceTypesProxy serviceTypes = ServiceTypesProxy.SingletonHolder.INSTANCE;
      Object serviceTypesTrace = serviceTypes.beginTrace("GetLivePlaybackUrlsDeviceInfo:Parse");
      try {
        return parseInternal(jsonParser);
      } finally {
        serviceTypes.endTrace(serviceTypesTrace);
      }
    }

    /**
     * This is the tree entry point. It is traced under a separate "ParseTree" label so the two
     * input paths can be told apart.
     */
    public GetLivePlaybackUrlsDeviceInfo parse(JsonNode rootNode) throws IOException, JsonContractException {
      ServiceTypesProxy serviceTypes = ServiceTypesProxy.SingletonHolder.INSTANCE;
      Object serviceTypesTrace = serviceTypes.beginTrace("GetLivePlaybackUrlsDeviceInfo:ParseTree");
      try {
        return parseInternal(rootNode);
      } finally {
        serviceTypes.endTrace(serviceTypesTrace);
      }
    }

    /**
     * Walks the fields of an already-built JSON object. Only keys that are present are visited, so
     * a missing key leaves its Builder field null. The result is always a new instance, even when
     * no key matched.
     */
    private GetLivePlaybackUrlsDeviceInfo parseInternal(JsonNode rootNode) throws IOException, JsonContractException {
      // Precondition: the node must be a JSON object. Any other node type is rejected here, before
      // the Builder is touched.
      JsonParsingUtils.throwIfNotObject(rootNode, "GetLivePlaybackUrlsDeviceInfo");
      Builder builder = new Builder();
      // Each key's value is fetched with rootNode.get. A JSON null value arrives as a null node,
      // not as a Java null, which is why each case checks isNull().
      for (Iterator<String> iterator = rootNode.fieldNames(); iterator.hasNext(); ) {
        String fieldName = iterator.next();
        JsonNode child = rootNode.get(fieldName);
        try {
          // Dispatch runs in two steps: the key string is mapped to a byte code, then the code
          // selects the assignment. For example, "protocol" maps to 1 and is decoded by
          // mProtocolTypeParser into builder.protocol.
          byte b;
          switch (fieldName) {
            case "streamingTechnologies":
              b = 19;
              break;
            case "hdrFormatsSupported":
              b = 4;
              break;
            case "operatingSystem":
              b = 16;
              break;
            case "bitrateAdaptations":
              b = 20;
              break;
            case "protocol":
              b = 1;
              break;
            case "drmSupported":
              b = 9;
              break;
            case "deviceTypeId":
              b = 8;
              break;
            case "videoQualitySupported":
              b = 7;
              break;
            case "deviceCapabilityInfo":
              b = 10;
              break;
            case "frameRates":
              b = 2;
              break;
            case "deviceCategory":
              b = 13;
              break;
            case "advertisingId":
              b = 15;
              break;
            case "userAgent":
              b = 17;
              break;
            case "clientVersion":
              b = 5;
              break;
            case "deviceId":
              b = 14;
              break;
            case "supportedDrmKeyScheme":
              b = 12;
              break;
            case "optOutAdTracking":
              b = 18;
              break;
            case "assetBundleQuality":
              b = 6;
              break;
            case "devicePlatform":
              b = 11;
              break;
            case "deviceCompressionStandards":
              b = 0;
              break;
            case "fragmentRepresentation":
              b = 3;
              break;
            default:
              // An unrecognised key maps to -1. No case in the second switch matches it, so its
              // value is ignored and the loop moves on to the next key.
              b = -1;
              break;
          }
          // Each case either stores null for a JSON null value or calls the field's sub-parser.
          // continue then goes on to the next key.
          switch (b) {
            case 0:
              // The EnumParser decodes each element of the list. If the node does not fit the
              // contract, the resulting JsonContractException leaves this field null.
              builder.deviceCompressionStandards = child.isNull() ? null : this.mEncodesParser.parse(child);
              continue;
            case 1:
              builder.protocol = child.isNull() ? null : this.mProtocolTypeParser.parse(child);
              continue;
            case 2:
              builder.frameRates = child.isNull() ? null : this.mFrameRatesParser.parse(child);
              continue;
            case 3:
              builder.fragmentRepresentation = child.isNull() ? null : this.mStringParser.parse(child);
              continue;
            case 4:
              builder.hdrFormatsSupported = child.isNull() ? null : this.mhdrFormatsParser.parse(child);
              continue;
            case 5:
              builder.clientVersion = child.isNull() ? null : this.mStringParser.parse(child);
              continue;
            case 6:
              builder.assetBundleQuality = child.isNull() ? null : this.mStringParser.parse(child);
              continue;
            case 7:
              builder.videoQualitySupported = child.isNull() ? null : this.mVideoQualitySupportedParser.parse(child);
              continue;
            case 8:
              builder.deviceTypeId = child.isNull() ? null : this.mStringParser.parse(child);
              continue;
            case 9:
              builder.drmSupported = child.isNull() ? null : this.mDrmSupportedParser.parse(child);
              continue;
            case 10:
              builder.deviceCapabilityInfo = child.isNull() ? null : this.mStringParser.parse(child);
              continue;
            case 11:
              builder.devicePlatform = child.isNull() ? null : this.mStringParser.parse(child);
              continue;
            case 12:
              builder.supportedDrmKeyScheme = child.isNull() ? null : this.mDRMKeySchemeParser.parse(child);
              continue;
            case 13:
              builder.deviceCategory = child.isNull() ? null : this.mStringParser.parse(child);
              continue;
            case 14:
              builder.deviceId = child.isNull() ? null : this.mStringParser.parse(child);
              continue;
            case 15:
              builder.advertisingId = child.isNull() ? null : this.mStringParser.parse(child);
              continue;
            case 16:
              builder.operatingSystem = child.isNull() ? null : this.mStringParser.parse(child);
              continue;
            case 17:
              builder.userAgent = child.isNull() ? null : this.mStringParser.parse(child);
              continue;
            case 18:
              // For JSON null, null is stored and the field ends up absent, so a literal null
              // reads the same as an omitted key.
              builder.optOutAdTracking = child.isNull() ? null : this.mbooleanParser.parse(child);
              continue;
            case 19:
              builder.streamingTechnologies = child.isNull() ? null : this.mStreamingTechnologiesParser.parse(child);
              continue;
            case 20:
              builder.bitrateAdaptations = child.isNull() ? null : this.mBitrateAdaptationsParser.parse(child);
              continue;
          }
        } catch (JsonContractException e) {
          // A JsonContractException for a single field is reported through ServiceTypesProxy with
          // the field name, and the loop continues. The failed field keeps whatever value it had
          // before, which is null unless an earlier duplicate key set it. IOException is not
          // caught here.
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing " + "GetLivePlaybackUrlsDeviceInfo" + " so we may drop this from the response (if field was required). Will try to continue parsing.");
        }
      }
      // All fields not set above remain null and become Optional.absent() in the constructor.
      return new GetLivePlaybackUrlsDeviceInfo(builder);
    }

    /**
     * Reads one object token by token from a parser that is already on its opening token. The loop
     * stops at the first token that JsonValidator.isInsideObject rejects.
     */
    private GetLivePlaybackUrlsDeviceInfo parseInternal(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
      Builder builder = new Builder();
      // Precondition: the caller must have advanced the parser to START_OBJECT. If it has not,
      // checkEqual rejects the input before any field is read.
      JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
      boolean finished = false;
      // The finished flag and the break both exit the loop. Neither is reached until
      // isInsideObject rejects a token.
      while (!finished) {
        JsonToken token = jsonParser.nextToken();
        if (!JsonValidator.isInsideObject(token)) {
          finished = true;
          break;
        }
        // Only FIELD_NAME tokens start a field. Any other token inside the object is passed over
        // by continue.
        if (token != JsonToken.FIELD_NAME)
          continue;
        // The name is read before the parser advances, because after nextToken the current token
        // is the value, not the key.
        String fieldName = jsonParser.getCurrentName();
        // This moves onto the first token of the value. The token is kept so that JSON null can be
        // tested before any sub-parser consumes input.
        jsonParser.nextToken();
        JsonToken currentToken = jsonParser.getCurrentToken();
        try {
          byte b;
          // This is the same key-to-code table as the tree path. For example, "optOutAdTracking"
          // maps to 18 and is read by mbooleanParser.
          switch (fieldName) {
            case "streamingTechnologies":
              b = 19;
              break;
            case "hdrFormatsSupported":
              b = 4;
              break;
            case "operatingSystem":
              b = 16;
              break;
            case "bitrateAdaptations":
              b = 20;
              break;
            case "protocol":
              b = 1;
              break;
            case "drmSupported":
              b = 9;
              break;
            case "deviceTypeId":
              b = 8;
              break;
            case "videoQualitySupported":
              b = 7;
              break;
            case "deviceCapabilityInfo":
              b = 10;
              break;
            case "frameRates":
              b = 2;
              break;
            case "deviceCategory":
              b = 13;
              break;
            case "advertisingId":
              b = 15;
              break;
            case "userAgent":
              b = 17;
              break;
            case "clientVersion":
              b = 5;
              break;
            case "deviceId":
              b = 14;
              break;
            case "supportedDrmKeyScheme":
              b = 12;
              break;
            case "optOutAdTracking":
              b = 18;
              break;
            case "assetBundleQuality":
              b = 6;
              break;
            case "devicePlatform":
              b = 11;
              break;
            case "deviceCompressionStandards":
              b = 0;
              break;
            case "fragmentRepresentation":
              b = 3;
              break;
            default:
              b = -1;
              break;
          }
          // Known codes end with continue, which bypasses the skip below. Only code -1 falls
          // through to it.
          switch (b) {
            case 0:
              // The sub-parser reads from the parser's current position on the value token. A
              // VALUE_NULL token stores null without calling any sub-parser.
              builder.deviceCompressionStandards = (currentToken == JsonToken.VALUE_NULL) ? null : this.mEncodesParser.parse(jsonParser);
              continue;
            case 1:
              builder.protocol = (currentToken == JsonToken.VALUE_NULL) ? null : this.mProtocolTypeParser.parse(jsonParser);
              continue;
            case 2:
              builder.frameRates = (currentToken == JsonToken.VALUE_NULL) ? null : this.mFrameRatesParser.parse(jsonParser);
              continue;
            case 3:
              builder.fragmentRepresentation = (currentToken == JsonToken.VALUE_NULL) ? null : this.mStringParser.parse(jsonParser);
              continue;
            case 4:
              builder.hdrFormatsSupported = (currentToken == JsonToken.VALUE_NULL) ? null : this.mhdrFormatsParser.parse(jsonParser);
              continue;
            case 5:
              builder.clientVersion = (currentToken == JsonToken.VALUE_NULL) ? null : this.mStringParser.parse(jsonParser);
              continue;
            case 6:
              builder.assetBundleQuality = (currentToken == JsonToken.VALUE_NULL) ? null : this.mStringParser.parse(jsonParser);
              continue;
            case 7:
              builder.videoQualitySupported = (currentToken == JsonToken.VALUE_NULL) ? null : this.mVideoQualitySupportedParser.parse(jsonParser);
              continue;
            case 8:
              builder.deviceTypeId = (currentToken == JsonToken.VALUE_NULL) ? null : this.mStringParser.parse(jsonParser);
              continue;
            case 9:
              builder.drmSupported = (currentToken == JsonToken.VALUE_NULL) ? null : this.mDrmSupportedParser.parse(jsonParser);
              continue;
            case 10:
              builder.deviceCapabilityInfo = (currentToken == JsonToken.VALUE_NULL) ? null : this.mStringParser.parse(jsonParser);
              continue;
            case 11:
              builder.devicePlatform = (currentToken == JsonToken.VALUE_NULL) ? null : this.mStringParser.parse(jsonParser);
              continue;
            case 12:
              builder.supportedDrmKeyScheme = (currentToken == JsonToken.VALUE_NULL) ? null : this.mDRMKeySchemeParser.parse(jsonParser);
              continue;
            case 13:
              builder.deviceCategory = (currentToken == JsonToken.VALUE_NULL) ? null : this.mStringParser.parse(jsonParser);
              continue;
            case 14:
              builder.deviceId = (currentToken == JsonToken.VALUE_NULL) ? null : this.mStringParser.parse(jsonParser);
              continue;
            case 15:
              builder.advertisingId = (currentToken == JsonToken.VALUE_NULL) ? null : this.mStringParser.parse(jsonParser);
              continue;
            case 16:
              builder.operatingSystem = (currentToken == JsonToken.VALUE_NULL) ? null : this.mStringParser.parse(jsonParser);
              continue;
            case 17:
              builder.userAgent = (currentToken == JsonToken.VALUE_NULL) ? null : this.mStringParser.parse(jsonParser);
              continue;
            case 18:
              builder.optOutAdTracking = (currentToken == JsonToken.VALUE_NULL) ? null : this.mbooleanParser.parse(jsonParser);
              continue;
            case 19:
              builder.streamingTechnologies = (currentToken == JsonToken.VALUE_NULL) ? null : this.mStreamingTechnologiesParser.parse(jsonParser);
              continue;
            case 20:
              builder.bitrateAdaptations = (currentToken == JsonToken.VALUE_NULL) ? null : this.mBitrateAdaptationsParser.parse(jsonParser);
              continue;
          }
          // Unknown field: skip its value
          jsonParser.skipChildren();
        } catch (JsonContractException e) {
          // This is the same per-field recovery as the tree path: the error is logged and the loop
          // carries on from wherever the parser stands. JsonParseException and IOException from
          // the stream are not caught and reach the caller.
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing " + "GetLivePlaybackUrlsDeviceInfo" + " so we may drop this from the response (if field was required). Will try to continue parsing.");
        }
      }
      // Duplicate keys resolve to the last occurrence, because each assignment overwrites the
      // Builder field.
      return new GetLivePlaybackUrlsDeviceInfo(builder);
    }
  }
}
