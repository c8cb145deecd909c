/*
 * Holds optional descriptive properties of a rapid recap asset and reads them from JSON. The
 * nested Parser fills a mutable Builder one field at a time, either from a streaming JsonParser
 * placed on an object's opening token or from an already-built JsonNode tree. It then hands the
 * Builder to the private constructor, which wraps each value in an Optional so that a missing or
 * null field becomes absent. Both parse entry points run inside a trace begun and ended through
 * the ServiceTypesProxy singleton. Equality, hashing and string output all cover the same twelve
 * fields.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.urlvending.types.AudioFormat;
import com.amazon.urlvending.types.BitrateAdaptation;
import com.amazon.urlvending.types.Drm;
import com.amazon.urlvending.types.Encode;
import com.amazon.urlvending.types.FrameRate;
import com.amazon.urlvending.types.FrameRateFeature;
import com.amazon.urlvending.types.HdrFormat;
import com.amazon.urlvending.types.StreamingTechnology;
import com.amazon.urlvending.types.ThumbnailRepresentation;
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
 * Metadata describing a rapid recap asset.
 */
public class RapidRecapAssetMetadata {

	/** Frame rate. */
    public final Optional<FrameRate> frameRate;

    /** HDR format. */
    public final Optional<HdrFormat> dynamicRange;

    /** the compression standard used on the video streams. */
    public final Optional<Encode> compressionStandard;

    /** Thumbnail representation. */
    public final Optional<ThumbnailRepresentation> thumbnailRepresentation;

    /** video quality. */
    public final Optional<VideoQuality> videoDefinition;

    /** Audio format. */
    public final Optional<AudioFormat> audioFormat;

    /** Duration. */
    public final Optional<String> duration;

    /** Streaming technology. */
    public final Optional<StreamingTechnology> streamingTechnology;

    /** Bitrate adaptation mechanism. */
    public final Optional<BitrateAdaptation> bitrateAdaptation;

    /** Frame rate feature. */
    public final Optional<FrameRateFeature> frameRateFeature;

    /** DRM technology. */
    public final Optional<Drm> drm;

    /** Asset UUID. */
    public final Optional<String> assetUuid;


    /**
     * Turns each nullable Builder field into an Optional, so null becomes Optional.absent() and
     * callers test isPresent() instead of checking for null. Each value is read once here into a
     * final field, so reassigning a Builder field afterwards does not change the built object.
     */
    private RapidRecapAssetMetadata(final Builder builder) {
        frameRate = Optional.fromNullable(builder.frameRate);

        dynamicRange = Optional.fromNullable(builder.dynamicRange);

        compressionStandard = Optional.fromNullable(builder.compressionStandard);

        thumbnailRepresentation = Optional.fromNullable(builder.thumbnailRepresentation);

        videoDefinition = Optional.fromNullable(builder.videoDefinition);

        audioFormat = Optional.fromNullable(builder.audioFormat);

        duration = Optional.fromNullable(builder.duration);

        streamingTechnology = Optional.fromNullable(builder.streamingTechnology);

        bitrateAdaptation = Optional.fromNullable(builder.bitrateAdaptation);

        frameRateFeature = Optional.fromNullable(builder.frameRateFeature);

        drm = Optional.fromNullable(builder.drm);

        assetUuid = Optional.fromNullable(builder.assetUuid);

    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        
        // The instanceof test also rejects null, so equals(null) returns false without a separate
        // check.
        if (!(o instanceof RapidRecapAssetMetadata)) {
            return false;
        }
        
        final RapidRecapAssetMetadata other = (RapidRecapAssetMetadata)o;
        // Returns false as soon as any of the twelve fields differs under Objects.equal, and true
        // only when every one matches. Two absent Optionals compare equal, so fields that are
        // missing on both sides count as a match.
        return !Objects.equal(this.frameRate, other.frameRate) ||  !Objects.equal(this.dynamicRange, other.dynamicRange) ||   !Objects.equal(this.compressionStandard, other.compressionStandard) ||   !Objects.equal(this.thumbnailRepresentation, other.thumbnailRepresentation) ||   !Objects.equal(this.videoDefinition, other.videoDefinition) ||   !Objects.equal(this.audioFormat, other.audioFormat) ||   !Objects.equal(this.duration, other.duration) ||   !Objects.equal(this.streamingTechnology, other.streamingTechnology) ||   !Objects.equal(this.bitrateAdaptation, other.bitrateAdaptation) ||   !Objects.equal(this.frameRateFeature, other.frameRateFeature) ||   !Objects.equal(this.drm, other.drm) ||   !Objects.equal(this.assetUuid, other.assetUuid) ? false : true;
    }

    @Override
    public int hashCode() {
        // Hashes the same twelve fields that equals compares, so equal objects give equal hash
        // codes. A new field has to be added to equals, hashCode and toString together to keep
        // them consistent.
        return Arrays.hashCode(new Object[] { frameRate, dynamicRange, compressionStandard, thumbnailRepresentation, videoDefinition, audioFormat, duration, streamingTechnology, bitrateAdaptation, frameRateFeature, drm, assetUuid });
    }

    @Override
    public String toString() {
        // Each field is added as its Optional, so an absent value prints through Optional's own
        // toString instead of appearing as null.
        final MoreObjects.ToStringHelper tsh = MoreObjects.toStringHelper(this);
        tsh.add("frameRate", frameRate);
        tsh.add("dynamicRange", dynamicRange);
        tsh.add("compressionStandard", compressionStandard);
        tsh.add("thumbnailRepresentation", thumbnailRepresentation);
        tsh.add("videoDefinition", videoDefinition);
        tsh.add("audioFormat", audioFormat);
        tsh.add("duration", duration);
        tsh.add("streamingTechnology", streamingTechnology);
        tsh.add("bitrateAdaptation", bitrateAdaptation);
        tsh.add("frameRateFeature", frameRateFeature);
        tsh.add("drm", drm);
        tsh.add("assetUuid", assetUuid);
        return tsh.toString();
    }


    /**
     * Mutable holder that the Parser fills one field at a time. Any field left unset stays null
     * and becomes absent once it is passed to the constructor. Since the constructor is private,
     * only the Parser turns a Builder into a RapidRecapAssetMetadata.
     */
    public static class Builder {

        public FrameRate frameRate;
        public HdrFormat dynamicRange;
        public Encode compressionStandard;
        public ThumbnailRepresentation thumbnailRepresentation;
        public VideoQuality videoDefinition;
        public AudioFormat audioFormat;
        public String duration;
        public StreamingTechnology streamingTechnology;
        public BitrateAdaptation bitrateAdaptation;
        public FrameRateFeature frameRateFeature;
        public Drm drm;
        public String assetUuid;
    }

    /**
     * Keeps one value parser per field type as instance state, and the same instance serves both
     * the streaming form and the tree form of parse.
     */
    public static class Parser extends JacksonJsonParserBase<RapidRecapAssetMetadata> {
        private static final String CLASS_NAME = "RapidRecapAssetMetadata";
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
        private final EnumParser<HdrFormat> mHdrFormatParser = new EnumParser<>(HdrFormat.class);
        private final EnumParser<FrameRate> mFrameRateParser = new EnumParser<>(FrameRate.class);
        private final EnumParser<Drm> mDrmSupportedParser = new EnumParser<>(Drm.class);
        private final EnumParser<ThumbnailRepresentation> mThumbnailRepresentationParser = new EnumParser<>(ThumbnailRepresentation.class);
        private final EnumParser<Encode> mEncodeParser = new EnumParser<>(Encode.class);
        private final EnumParser<BitrateAdaptation> mBitrateAdaptationParser = new EnumParser<>(BitrateAdaptation.class);
        private final EnumParser<StreamingTechnology> mStreamingTechnologyParser = new EnumParser<>(StreamingTechnology.class);
        private final EnumParser<FrameRateFeature> mFrameRateFeatureParser = new EnumParser<>(FrameRateFeature.class);
        private final EnumParser<AudioFormat> mAudioFormatSupportedParser = new EnumParser<>(AudioFormat.class);
        private final EnumParser<VideoQuality> mVideoQualitySupportedParser = new EnumParser<>(VideoQuality.class);
        /**
         * assetUuid is read with the same string parser as duration. No UUID format check is
         * applied here beyond what that parser itself does.
         */
        private final SimpleParsers.StringParser mUuidParser = mStringParser;

        /**
         * @param mapper The mapper to use.
         */
    	public Parser(final ObjectMapper mapper) {
            super(mapper);
        }
    	
    	/**
    	 * Begins a trace before parsing and ends it in finally, so the trace is closed even when
    	 * parseInternal throws.
    	 */
    	@Override
        public RapidRecapAssetMetadata parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("RapidRecapAssetMetadata:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(trace);
            }
        }
    	
        /**
         * Tree-form counterpart of the streaming parse. It is traced under its own name, so the
         * two input paths can be told apart.
         */
        @Override
    	    public RapidRecapAssetMetadata parse(final JsonNode rootNode) throws IOException, JsonContractException {
    	        final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
    	        final Object trace = proxy.beginTrace("RapidRecapAssetMetadata:ParseTree");
    	        try {
    	            return parseInternal(rootNode);
    	        } finally {
    	            proxy.endTrace(trace);
    	        }
    	    }
        
        /**
         * Expects the parser to sit on the object's START_OBJECT token, and checkEqual rejects any
         * other position before any field is read. Each turn of the loop advances one token until
         * isInsideObject reports that the object has ended.
         */
        private RapidRecapAssetMetadata parseInternal(final JsonParser jParser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Asserting that we're at the beginning of the object we're reading
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jParser.getCurrentToken(), jParser);
            while (JsonValidator.isInsideObject(jParser.nextToken())) {
                // Only a field name starts a value, so any other token reached at this point is
                // passed over.
                if (jParser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String currentFieldName = jParser.getCurrentName();
                // Moves from the field name to its value, so that the null test and the field
                // parser both see the value token rather than the name.
                jParser.nextToken();
                final JsonToken currentToken = jParser.getCurrentToken();

                try {
                    // A field named twice is parsed twice, and the later value overwrites the
                    // earlier one in the Builder. An explicit JSON null stores null, which has the
                    // same result as leaving the field out, for example {"drm": null} gives drm
                    // absent.
                    switch (currentFieldName) {
                        case "frameRate":
    							builder.frameRate = currentToken == JsonToken.VALUE_NULL ? null : mFrameRateParser.parse(jParser);
                            break;
                        case "dynamicRange":
    							builder.dynamicRange = currentToken == JsonToken.VALUE_NULL ? null : mHdrFormatParser.parse(jParser);
                            break;
                        case "compressionStandard":
    							builder.compressionStandard = currentToken == JsonToken.VALUE_NULL ? null : mEncodeParser.parse(jParser);
                            break;
                        case "thumbnailRepresentation":
    							builder.thumbnailRepresentation = currentToken == JsonToken.VALUE_NULL ? null : mThumbnailRepresentationParser.parse(jParser);
                            break;
                        case "videoDefinition":
    							builder.videoDefinition = currentToken == JsonToken.VALUE_NULL ? null : mVideoQualitySupportedParser.parse(jParser);
                            break;
                        case "audioFormat":
    							builder.audioFormat = currentToken == JsonToken.VALUE_NULL ? null : mAudioFormatSupportedParser.parse(jParser);
                            break;
                        case "duration":
                            builder.duration = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jParser);
                            break;
                        case "streamingTechnology":
    							builder.streamingTechnology = currentToken == JsonToken.VALUE_NULL ? null : mStreamingTechnologyParser.parse(jParser);
                            break;
                        case "bitrateAdaptation":
    							builder.bitrateAdaptation = currentToken == JsonToken.VALUE_NULL ? null : mBitrateAdaptationParser.parse(jParser);
                            break;
                        case "frameRateFeature":
    							builder.frameRateFeature = currentToken == JsonToken.VALUE_NULL ? null : mFrameRateFeatureParser.parse(jParser);
                            break;
                        case "drm":
    							builder.drm = currentToken == JsonToken.VALUE_NULL ? null : mDrmSupportedParser.parse(jParser);
                            break;
                        case "assetUuid":
                            builder.assetUuid = currentToken == JsonToken.VALUE_NULL ? null : mUuidParser.parse(jParser);
                            break;
                        default:
                            // skipChildren consumes a whole nested object or array under an
                            // unknown name. Without it, the loop would read the nested field names
                            // as if they belonged to this object. For a scalar value it leaves the
                            // parser where it is.
                            jParser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException exception) {
                    // A contract failure in one field is reported and swallowed, and the loop goes
                    // on to the next field. That Builder field keeps its previous value, which is
                    // null unless an earlier duplicate set it. IOException and JsonParseException
                    // are not caught here and abort the whole parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(exception, currentFieldName + " failed to parse when parsing " + CLASS_NAME + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // The object is built even when every field failed or was missing, which gives an
            // instance with all twelve fields absent.
            return new RapidRecapAssetMetadata(builder);
        }
        
        /**
         * Works on an already-parsed tree. throwIfNotObject rejects a root that is not an object,
         * and fields are visited by name through fieldNames, so no token positioning is needed.
         */
        private RapidRecapAssetMetadata parseInternal(final JsonNode rootNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(rootNode, CLASS_NAME);

            final Builder builder = new Builder();
            
            final Iterator<String> nodeFieldNames = rootNode.fieldNames();
    	    while (nodeFieldNames.hasNext()) {
	    		final String currentFieldName = nodeFieldNames.next();
	    		// The name comes from this node's own field list, so get finds a value node for
	    		// it.
	    		final JsonNode currentNode = rootNode.get(currentFieldName);

	    		try {
		    		switch (currentFieldName) {
		    			case "frameRate":
		    				builder.frameRate = currentNode.isNull() ? null : mFrameRateParser.parse(currentNode);
		    				break;
		    			case "dynamicRange":
		    				builder.dynamicRange = currentNode.isNull() ? null : mHdrFormatParser.parse(currentNode);
		    				break;
		    			case "compressionStandard":
		    				builder.compressionStandard = currentNode.isNull() ? null : mEncodeParser.parse(currentNode);
		    				break;
		    			case "thumbnailRepresentation":
		    				builder.thumbnailRepresentation = currentNode.isNull() ? null : mThumbnailRepresentationParser.parse(currentNode);
		    				break;
		    			case "videoDefinition":
		    				builder.videoDefinition = currentNode.isNull() ? null : mVideoQualitySupportedParser.parse(currentNode);
		    				break;
		    			case "audioFormat":
		    				builder.audioFormat = currentNode.isNull() ? null : mAudioFormatSupportedParser.parse(currentNode);
		    				break;
		    			case "duration":
		                    builder.duration = currentNode.isNull() ? null : mStringParser.parse(currentNode);
		                	break;
		    			case "streamingTechnology":
		    				builder.streamingTechnology = currentNode.isNull() ? null : mStreamingTechnologyParser.parse(currentNode);
		    				break;
		    			case "bitrateAdaptation":
		    				builder.bitrateAdaptation = currentNode.isNull() ? null : mBitrateAdaptationParser.parse(currentNode);
		    				break;
		    			case "frameRateFeature":
		    				builder.frameRateFeature = currentNode.isNull() ? null : mFrameRateFeatureParser.parse(currentNode);
		    				break;
		    			case "drm":
		    				builder.drm = currentNode.isNull() ? null : mDrmSupportedParser.parse(currentNode);
		    				break;
		    			case "assetUuid":
		                    builder.assetUuid = currentNode.isNull() ? null : mUuidParser.parse(currentNode);
		                	break;
		                // Unknown fields need no skipping in the tree form, because each value is
		                // already a separate node.
		                default:
		                    break;
		            }
	    		} catch (final JsonContractException exception) {
	    	       // Follows the same policy as the streaming form: the failed field is reported
	    	       // and left unset, and the remaining fields are still read.
	    	       ServiceTypesProxy.SingletonHolder.INSTANCE.exception(exception, currentFieldName + " failed to parse when parsing " + CLASS_NAME + " so we may drop this from the response (if field was required). Will try to continue parsing.");
	    		}

	    	}
            
            // As in the streaming form, an object with no recognised fields still yields an
            // instance with every field absent.
            return new RapidRecapAssetMetadata(builder);
        }
    }
	

}
