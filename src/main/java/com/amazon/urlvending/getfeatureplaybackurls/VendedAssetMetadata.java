/*
 * Holds the optional metadata of one vended asset as twelve immutable Optional fields, and reads
 * it from JSON. A caller, or Parser, fills the public fields of Builder; the private constructor
 * then wraps each one with Optional.fromNullable, so any builder field left null becomes absent.
 * Parser accepts either a streaming JsonParser positioned on an object's START_OBJECT token or an
 * already built JsonNode tree. Both paths match the same twelve JSON keys and hand each non-null
 * value to a per-type parser, with the nested cuepoints object going to
 * VendedCuepointsAssetMetadata.Parser. A field that fails its contract check is reported and keeps
 * its earlier builder value while parsing continues with the next key.
 */
package com.amazon.urlvending.getfeatureplaybackurls;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.urlvending.types.BitrateAdaptation;
import com.amazon.urlvending.types.Drm;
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
 * Value object fixed at construction: there are no setters, and equals, hashCode and toString all
 * read the same twelve fields, so a field added here must be added to all three and to Builder and
 * both parser switches.
 */
public class VendedAssetMetadata {
    
    /**
     * Frame rate read by the FrameRate enum parser; absent when the key is missing, JSON null, or
     * failed its contract check during parsing.
     */
    public final Optional<FrameRate> frameRate;
    /**
     * Major version of the encoding pipeline.
     */
    public final Optional<String> encodingMajorVersion;
    /**
     * Contains segmented cue points associated with the assets.
     */
    public final Optional<VendedCuepointsAssetMetadata> cuepoints;
    /**
     * Type of digital rights management supported by this asset
     */
    public final Optional<Drm> drm;
    /**
     * Duration of the main content for feature in milliseconds.
     */
    public final Optional<Long> mainContentDurationMs;
    /**
     * Bitrate adaptation from the bitrateAdaptation key. Like every field here it is absent both
     * when the key is missing and when it is JSON null, so callers cannot tell those two cases
     * apart.
     */
    public final Optional<BitrateAdaptation> bitrateAdaptation;
    /**
     * Contains the fulfillment ID for the vended asset.
     */
    public final Optional<String> fulfillmentId;
    /**
     * Video quality of the asset that was vended
     */
    public final Optional<VideoQuality> assetVideoDefinition;
    /**
     * Dynamic range format for the asset
     */
    public final Optional<HdrFormat> dynamicRangeFormat;
    /**
     * The frame rate feature of the asset.
     */
    public final Optional<FrameRateFeature> frameRateFeature;
    /**
     * Compression Standard of the asset
     */
    public final Optional<Encode> compressionStandard;
    /**
     * The streaming protocol to be used for playing the asset
     */
    public final Optional<StreamingTechnology> streamingProtocol;
    
    /**
     * Construct an instance of the class from the {@link Builder}
     */
    private VendedAssetMetadata(Builder builder) {
        // No field is required, so a fresh, untouched Builder yields an instance with all twelve
        // fields absent. The builder is read once here and not kept, so reassigning its fields
        // afterwards does not change this instance.
        this.frameRate = Optional.fromNullable(builder.frameRate);
        this.encodingMajorVersion = Optional.fromNullable(builder.encodingMajorVersion);
        this.cuepoints = Optional.fromNullable(builder.cuepoints);
        this.drm = Optional.fromNullable(builder.drm);
        this.mainContentDurationMs = Optional.fromNullable(builder.mainContentDurationMs);
        this.bitrateAdaptation = Optional.fromNullable(builder.bitrateAdaptation);
        this.fulfillmentId = Optional.fromNullable(builder.fulfillmentId);
        this.assetVideoDefinition = Optional.fromNullable(builder.assetVideoDefinition);
        this.dynamicRangeFormat = Optional.fromNullable(builder.dynamicRangeFormat);
        this.frameRateFeature = Optional.fromNullable(builder.frameRateFeature);
        this.compressionStandard = Optional.fromNullable(builder.compressionStandard);
        this.streamingProtocol = Optional.fromNullable(builder.streamingProtocol);
    }

    /**
     * {@inheritDoc} 
     */
    @Override
    public boolean equals(Object _obj) {
        // Identity shortcut; it also makes an instance equal to itself without comparing twelve
        // fields.
        if (_obj == this) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false without a separate null
        // check.
        if (!(_obj instanceof VendedAssetMetadata)) {
            return false;
        }
        final VendedAssetMetadata o = (VendedAssetMetadata) _obj;
        // Compares the Optional wrappers: two absent fields are equal, an absent and a present
        // field are not, and two present fields are equal only when their wrapped values are
        // equal.
        return 
          Objects.equal(frameRate, o.frameRate) &&
          Objects.equal(encodingMajorVersion, o.encodingMajorVersion) &&
          Objects.equal(cuepoints, o.cuepoints) &&
          Objects.equal(drm, o.drm) &&
          Objects.equal(mainContentDurationMs, o.mainContentDurationMs) &&
          Objects.equal(bitrateAdaptation, o.bitrateAdaptation) &&
          Objects.equal(fulfillmentId, o.fulfillmentId) &&
          Objects.equal(assetVideoDefinition, o.assetVideoDefinition) &&
          Objects.equal(dynamicRangeFormat, o.dynamicRangeFormat) &&
          Objects.equal(frameRateFeature, o.frameRateFeature) &&
          Objects.equal(compressionStandard, o.compressionStandard) &&
          Objects.equal(streamingProtocol, o.streamingProtocol);
    }
    
    /**
     * {@inheritDoc} 
     */
    @Override
    public int hashCode() {
        // Hashes the same twelve Optionals in a fixed order, so instances that are equal under
        // equals get equal hash codes; the order only has to stay the same, not match equals.
        return Arrays.hashCode(
             new Object[] {
             frameRate, encodingMajorVersion, cuepoints, drm, mainContentDurationMs, bitrateAdaptation, fulfillmentId, assetVideoDefinition, dynamicRangeFormat, frameRateFeature, compressionStandard, streamingProtocol         });
    }
    
    /**
     * {@inheritDoc} 
     */
    @Override
    public String toString() {
        // add is given the Optional itself, so absent fields still show up in the output.
        final MoreObjects.ToStringHelper _helper = MoreObjects.toStringHelper(this);
        _helper.add("frameRate", frameRate);
        _helper.add("encodingMajorVersion", encodingMajorVersion);
        _helper.add("cuepoints", cuepoints);
        _helper.add("drm", drm);
        _helper.add("mainContentDurationMs", mainContentDurationMs);
        _helper.add("bitrateAdaptation", bitrateAdaptation);
        _helper.add("fulfillmentId", fulfillmentId);
        _helper.add("assetVideoDefinition", assetVideoDefinition);
        _helper.add("dynamicRangeFormat", dynamicRangeFormat);
        _helper.add("frameRateFeature", frameRateFeature);
        _helper.add("compressionStandard", compressionStandard);
        _helper.add("streamingProtocol", streamingProtocol);
        return _helper.toString();
    }
    
    /**
     * A builder for objects of type {@link VendedAssetMetadata }
     */
    public static class Builder  {
        
        /**
         * Public mutable fields with no validation; any may stay null, which the constructor turns
         * into Optional.absent(). Parser writes them directly as it meets each key, so a repeated
         * key overwrites the earlier value.
         */
        public VideoQuality assetVideoDefinition;
        public BitrateAdaptation bitrateAdaptation;
        public Encode compressionStandard;
        public VendedCuepointsAssetMetadata cuepoints;
        public Drm drm;
        public HdrFormat dynamicRangeFormat;
        public String encodingMajorVersion;
        public FrameRate frameRate;
        public FrameRateFeature frameRateFeature;
        public String fulfillmentId;
        public Long mainContentDurationMs;
        public StreamingTechnology streamingProtocol;
        
        /**
         * Default constructor
         */
        public Builder() { }
    }
    
    /**
     * Turns JSON into VendedAssetMetadata through either the streaming or the tree entry point.
     * The per-field sub-parsers are created once per Parser instance and reused by every parse
     * call.
     */
    public static class Parser
        extends JacksonJsonParserBase<VendedAssetMetadata>
    {
        
        /**
         * Some sub-parsers are set at declaration and the rest in the constructor; all are final
         * and exist before any parse call can run, so the split does not change behavior.
         */
        private final EnumParser<HdrFormat> mHdrFormatParser = new EnumParser<>(HdrFormat.class);
        private final EnumParser<FrameRate> mFrameRateParser = new EnumParser<>(FrameRate.class);
        private final EnumParser<Drm> mDrmSupportedParser = new EnumParser<>(Drm.class);
        private final EnumParser<Encode> mEncodeParser = new EnumParser<>(Encode.class);
        private final VendedCuepointsAssetMetadata.Parser mVendedCuepointsAssetMetadataParser;
        private final EnumParser<BitrateAdaptation> mBitrateAdaptationParser;
        private final EnumParser<FrameRateFeature> mFrameRateFeatureParser;
        private final EnumParser<StreamingTechnology> mStreamingTechnologyParser;
        private final SimpleParsers.StringParser mStringParser;
        private final SimpleParsers.LongParser mLongParser = SimpleParsers.LongParser.INSTANCE;
        private final EnumParser<VideoQuality> mVideoQualitySupportedParser;
        
        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            mBitrateAdaptationParser = new EnumParser<>(BitrateAdaptation.class);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mVideoQualitySupportedParser = new EnumParser<>(VideoQuality.class);
            // The nested cuepoints parser shares the ObjectMapper passed to this parser.
            mVendedCuepointsAssetMetadataParser = new VendedCuepointsAssetMetadata.Parser(objectMapper);
            mFrameRateFeatureParser = new EnumParser<>(FrameRateFeature.class);
            mStreamingTechnologyParser = new EnumParser<>(StreamingTechnology.class);
        }

        /**
         * Streaming entry point. It wraps parseInternal in a trace span, and the finally block
         * ends the span whether parsing returns or throws, so a failed parse never leaves its span
         * open.
         */
        @Override
        public VendedAssetMetadata parse(JsonParser jsonParser)
        throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy _proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object _trace = _proxy.beginTrace("VendedAssetMetadata:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                _proxy.endTrace(_trace);
            }
        }

        /**
         * Tree entry point; it uses a trace name different from the streaming path so the two
         * paths can be told apart, and it closes its span in finally the same way.
         */
        @Override
        public VendedAssetMetadata parse(JsonNode jsonNode)
        throws IOException, JsonContractException {
            final ServiceTypesProxy _proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object _trace = _proxy.beginTrace("VendedAssetMetadata:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                _proxy.endTrace(_trace);
            }
        }

        /**
         * Reads one JSON object token by token. For each FIELD_NAME it advances onto the value,
         * dispatches on the key and lets the sub-parser consume the value, then asks for the next
         * token. Example: {"drm":null,"extra":{"a":1},"fulfillmentId":"x"} sets drm to null, skips
         * the whole extra object, then sets fulfillmentId from "x", and the loop stops on the
         * closing brace.
         */
        private VendedAssetMetadata parseInternal(final JsonParser _jsonParser)
        throws IOException, JsonParseException, JsonContractException {
            Builder _builder = new Builder();
            // Precondition: the caller must leave the parser on this object's START_OBJECT token.
            // It is checked before any token is consumed, so a wrongly positioned parser fails at
            // once instead of misreading fields.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, _jsonParser.getCurrentToken(), _jsonParser);

            while(true) {
                final JsonToken _token = _jsonParser.nextToken();
                // The loop ends at the first token that isInsideObject rejects, which is where
                // this object's field list stops.
                if (!JsonValidator.isInsideObject(_token)) {
                    break;
                }
                // Only FIELD_NAME tokens start a field; any other token still inside the object is
                // passed over.
                if (_token != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String _currentName = _jsonParser.getCurrentName();
                // Moves from the key onto its value; the value token is then read for the
                // JSON-null test, and the sub-parser starts from this position.
                _jsonParser.nextToken();
                final JsonToken _valueToken = _jsonParser.getCurrentToken();
            
                // The try sits inside the loop so a contract failure in one field is contained and
                // the loop moves on to the next token.
                try {
                    switch(_currentName) {
                        case "frameRate":
                            // An explicit JSON null is never passed to a sub-parser. The else
                            // branch stores null, so with a repeated key such as
                            // {"frameRate":X,"frameRate":null} the later null clears the earlier
                            // value and the field ends absent.
                            if (_valueToken != JsonToken.VALUE_NULL) {
                                final FrameRate _frameRate_fieldValue = mFrameRateParser.parse(_jsonParser);
                                _builder.frameRate = _frameRate_fieldValue;
                            } else {
                                _builder.frameRate = null;
                            }
                            break;
                        case "encodingMajorVersion":
                            if (_valueToken != JsonToken.VALUE_NULL) {
                                final String _encodingMajorVersion_fieldValue = mStringParser.parse(_jsonParser);
                                _builder.encodingMajorVersion = _encodingMajorVersion_fieldValue;
                            } else {
                                _builder.encodingMajorVersion = null;
                            }
                            break;
                        case "cuepoints":
                            if (_valueToken != JsonToken.VALUE_NULL) {
                                // The parser sits on the value's first token, which is the
                                // position the nested parser's START_OBJECT check expects.
                                final VendedCuepointsAssetMetadata _cuepoints_fieldValue = mVendedCuepointsAssetMetadataParser.parse(_jsonParser);
                                _builder.cuepoints = _cuepoints_fieldValue;
                            } else {
                                _builder.cuepoints = null;
                            }
                            break;
                        case "drm":
                            if (_valueToken != JsonToken.VALUE_NULL) {
                                final Drm _drm_fieldValue = mDrmSupportedParser.parse(_jsonParser);
                                _builder.drm = _drm_fieldValue;
                            } else {
                                _builder.drm = null;
                            }
                            break;
                        case "mainContentDurationMs":
                            if (_valueToken != JsonToken.VALUE_NULL) {
                                // The duration is taken as a Long exactly as parsed; no range or
                                // sign check happens here.
                                final Long _mainContentDurationMs_fieldValue = mLongParser.parse(_jsonParser);
                                _builder.mainContentDurationMs = _mainContentDurationMs_fieldValue;
                            } else {
                                _builder.mainContentDurationMs = null;
                            }
                            break;
                        case "bitrateAdaptation":
                            if (_valueToken != JsonToken.VALUE_NULL) {
                                final BitrateAdaptation _bitrateAdaptation_fieldValue = mBitrateAdaptationParser.parse(_jsonParser);
                                _builder.bitrateAdaptation = _bitrateAdaptation_fieldValue;
                            } else {
                                _builder.bitrateAdaptation = null;
                            }
                            break;
                        case "fulfillmentId":
                            if (_valueToken != JsonToken.VALUE_NULL) {
                                final String _fulfillmentId_fieldValue = mStringParser.parse(_jsonParser);
                                _builder.fulfillmentId = _fulfillmentId_fieldValue;
                            } else {
                                _builder.fulfillmentId = null;
                            }
                            break;
                        case "assetVideoDefinition":
                            if (_valueToken != JsonToken.VALUE_NULL) {
                                final VideoQuality _assetVideoDefinition_fieldValue = mVideoQualitySupportedParser.parse(_jsonParser);
                                _builder.assetVideoDefinition = _assetVideoDefinition_fieldValue;
                            } else {
                                _builder.assetVideoDefinition = null;
                            }
                            break;
                        case "dynamicRangeFormat":
                            if (_valueToken != JsonToken.VALUE_NULL) {
                                final HdrFormat _dynamicRangeFormat_fieldValue = mHdrFormatParser.parse(_jsonParser);
                                _builder.dynamicRangeFormat = _dynamicRangeFormat_fieldValue;
                            } else {
                                _builder.dynamicRangeFormat = null;
                            }
                            break;
                        case "frameRateFeature":
                            if (_valueToken != JsonToken.VALUE_NULL) {
                                final FrameRateFeature _frameRateFeature_fieldValue = mFrameRateFeatureParser.parse(_jsonParser);
                                _builder.frameRateFeature = _frameRateFeature_fieldValue;
                            } else {
                                _builder.frameRateFeature = null;
                            }
                            break;
                        case "compressionStandard":
                            if (_valueToken != JsonToken.VALUE_NULL) {
                                final Encode _compressionStandard_fieldValue = mEncodeParser.parse(_jsonParser);
                                _builder.compressionStandard = _compressionStandard_fieldValue;
                            } else {
                                _builder.compressionStandard = null;
                            }
                            break;
                        case "streamingProtocol":
                            if (_valueToken != JsonToken.VALUE_NULL) {
                                final StreamingTechnology _streamingProtocol_fieldValue = mStreamingTechnologyParser.parse(_jsonParser);
                                _builder.streamingProtocol = _streamingProtocol_fieldValue;
                            } else {
                                _builder.streamingProtocol = null;
                            }
                            break;
                        default:
                            // An unknown key's value is skipped whole: for an object or array,
                            // skipChildren moves to the matching closing token so its nested keys
                            // are not read as keys of this object; for a scalar it does nothing,
                            // and the next nextToken moves past it.
                            _jsonParser.skipChildren();
                    }
                } catch (final JsonContractException e) {
                    // Only JsonContractException is caught; it is reported through the proxy and
                    // the builder field keeps what it held before, null unless the key appeared
                    // earlier. IOException and JsonParseException are not caught and abort the
                    // whole parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, _currentName + " failed to parse when parsing VendedAssetMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Builds from whatever was gathered; keys that never appeared stay null in the builder
            // and become absent.
            return new VendedAssetMetadata(_builder);
        }                
        

        //region Tree Parsing specific
            
        private VendedAssetMetadata parseInternal(final JsonNode _objectNode)
        throws IOException, JsonContractException {
            // Tree path: the node must be an object, checked before a builder is made. Fields are
            // visited in the order fieldNames() returns and dispatched on the same twelve keys as
            // the streaming path.
            JsonParsingUtils.throwIfNotObject(_objectNode, "VendedAssetMetadata");
            Builder _builder = new Builder();

            Iterator<String> _fieldIter = _objectNode.fieldNames();
            while (_fieldIter.hasNext()) {
                final String _currentName = _fieldIter.next();
                // The name comes from this node's own field list, so the child is present; the
                // isNull() checks below test only for JSON null.
                final JsonNode _fieldNode = _objectNode.get(_currentName);

                try {
                    switch(_currentName) {
                        case "frameRate":
                            final FrameRate _frameRate_fieldValue;
                            // A JSON null node becomes a null builder value and so an absent
                            // field, the same result as a missing key.
                            if (!_fieldNode.isNull()) {
                                final FrameRate _frameRate_fieldValueNonNull = mFrameRateParser.parse(_fieldNode);
                                _frameRate_fieldValue = _frameRate_fieldValueNonNull;
                            } else {
                                _frameRate_fieldValue = null;
                            }
                            _builder.frameRate = _frameRate_fieldValue;
                            break;
                        case "encodingMajorVersion":
                            final String _encodingMajorVersion_fieldValue;
                            if (!_fieldNode.isNull()) {
                                final String _encodingMajorVersion_fieldValueNonNull = mStringParser.parse(_fieldNode);
                                _encodingMajorVersion_fieldValue = _encodingMajorVersion_fieldValueNonNull;
                            } else {
                                _encodingMajorVersion_fieldValue = null;
                            }
                            _builder.encodingMajorVersion = _encodingMajorVersion_fieldValue;
                            break;
                        case "cuepoints":
                            final VendedCuepointsAssetMetadata _cuepoints_fieldValue;
                            if (!_fieldNode.isNull()) {
                                // Hands the child node to the nested cuepoints parser, which
                                // applies its own object check to it.
                                final VendedCuepointsAssetMetadata _cuepoints_fieldValueNonNull = mVendedCuepointsAssetMetadataParser.parse(_fieldNode);
                                _cuepoints_fieldValue = _cuepoints_fieldValueNonNull;
                            } else {
                                _cuepoints_fieldValue = null;
                            }
                            _builder.cuepoints = _cuepoints_fieldValue;
                            break;
                        case "drm":
                            final Drm _drm_fieldValue;
                            if (!_fieldNode.isNull()) {
                                final Drm _drm_fieldValueNonNull = mDrmSupportedParser.parse(_fieldNode);
                                _drm_fieldValue = _drm_fieldValueNonNull;
                            } else {
                                _drm_fieldValue = null;
                            }
                            _builder.drm = _drm_fieldValue;
                            break;
                        case "mainContentDurationMs":
                            final Long _mainContentDurationMs_fieldValue;
                            if (!_fieldNode.isNull()) {
                                final Long _mainContentDurationMs_fieldValueNonNull = mLongParser.parse(_fieldNode);
                                _mainContentDurationMs_fieldValue = _mainContentDurationMs_fieldValueNonNull;
                            } else {
                                _mainContentDurationMs_fieldValue = null;
                            }
                            _builder.mainContentDurationMs = _mainContentDurationMs_fieldValue;
                            break;
                        case "bitrateAdaptation":
                            final BitrateAdaptation _bitrateAdaptation_fieldValue;
                            if (!_fieldNode.isNull()) {
                                final BitrateAdaptation _bitrateAdaptation_fieldValueNonNull = mBitrateAdaptationParser.parse(_fieldNode);
                                _bitrateAdaptation_fieldValue = _bitrateAdaptation_fieldValueNonNull;
                            } else {
                                _bitrateAdaptation_fieldValue = null;
                            }
                            _builder.bitrateAdaptation = _bitrateAdaptation_fieldValue;
                            break;
                        case "fulfillmentId":
                            final String _fulfillmentId_fieldValue;
                            if (!_fieldNode.isNull()) {
                                final String _fulfillmentId_fieldValueNonNull = mStringParser.parse(_fieldNode);
                                _fulfillmentId_fieldValue = _fulfillmentId_fieldValueNonNull;
                            } else {
                                _fulfillmentId_fieldValue = null;
                            }
                            _builder.fulfillmentId = _fulfillmentId_fieldValue;
                            break;
                        case "assetVideoDefinition":
                            final VideoQuality _assetVideoDefinition_fieldValue;
                            if (!_fieldNode.isNull()) {
                                final VideoQuality _assetVideoDefinition_fieldValueNonNull = mVideoQualitySupportedParser.parse(_fieldNode);
                                _assetVideoDefinition_fieldValue = _assetVideoDefinition_fieldValueNonNull;
                            } else {
                                _assetVideoDefinition_fieldValue = null;
                            }
                            _builder.assetVideoDefinition = _assetVideoDefinition_fieldValue;
                            break;
                        case "dynamicRangeFormat":
                            final HdrFormat _dynamicRangeFormat_fieldValue;
                            if (!_fieldNode.isNull()) {
                                final HdrFormat _dynamicRangeFormat_fieldValueNonNull = mHdrFormatParser.parse(_fieldNode);
                                _dynamicRangeFormat_fieldValue = _dynamicRangeFormat_fieldValueNonNull;
                            } else {
                                _dynamicRangeFormat_fieldValue = null;
                            }
                            _builder.dynamicRangeFormat = _dynamicRangeFormat_fieldValue;
                            break;
                        case "frameRateFeature":
                            final FrameRateFeature _frameRateFeature_fieldValue;
                            if (!_fieldNode.isNull()) {
                                final FrameRateFeature _frameRateFeature_fieldValueNonNull = mFrameRateFeatureParser.parse(_fieldNode);
                                _frameRateFeature_fieldValue = _frameRateFeature_fieldValueNonNull;
                            } else {
                                _frameRateFeature_fieldValue = null;
                            }
                            _builder.frameRateFeature = _frameRateFeature_fieldValue;
                            break;
                        case "compressionStandard":
                            final Encode _compressionStandard_fieldValue;
                            if (!_fieldNode.isNull()) {
                                final Encode _compressionStandard_fieldValueNonNull = mEncodeParser.parse(_fieldNode);
                                _compressionStandard_fieldValue = _compressionStandard_fieldValueNonNull;
                            } else {
                                _compressionStandard_fieldValue = null;
                            }
                            _builder.compressionStandard = _compressionStandard_fieldValue;
                            break;
                        case "streamingProtocol":
                            final StreamingTechnology _streamingProtocol_fieldValue;
                            if (!_fieldNode.isNull()) {
                                final StreamingTechnology _streamingProtocol_fieldValueNonNull = mStreamingTechnologyParser.parse(_fieldNode);
                                _streamingProtocol_fieldValue = _streamingProtocol_fieldValueNonNull;
                            } else {
                                _streamingProtocol_fieldValue = null;
                            }
                            _builder.streamingProtocol = _streamingProtocol_fieldValue;
                            break;
                        // Unknown keys need no skipping here, since reading a tree consumes
                        // nothing.
                        default:
                            
                    }
                } catch (final JsonContractException e) {
                    // Same recovery as the streaming path: the failure is reported and the
                    // remaining fields are still read.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, _currentName + " failed to parse when parsing VendedAssetMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Builds from the collected builder values, exactly as the streaming path does.
            return new VendedAssetMetadata(_builder);
        }
        
        //endregion
    }
}
