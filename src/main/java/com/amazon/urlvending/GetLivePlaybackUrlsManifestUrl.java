/*
 * Holds the optional attributes of one live-playback manifest URL entry and turns JSON into that
 * immutable value. The nested Parser reads either a streaming JsonParser or an already-built
 * JsonNode tree. Both paths fill a mutable Builder field by field and then hand it to the private
 * constructor, which wraps every builder field in a Guava Optional. A JSON null and a missing key
 * both end up as an absent Optional, while a field that fails to convert is reported through
 * ServiceTypesProxy and parsing continues. equals, hashCode and toString cover the same full set
 * of fields, so a new field must be added to the Builder, the constructor, those three methods and
 * both parser switches.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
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
 * Instances are only created through the private constructor, which only code inside this class,
 * such as Parser, can call. Once built, every field is final and wrapped in Optional, so callers
 * test isPresent instead of checking for null.
 */
public class GetLivePlaybackUrlsManifestUrl
{

    /**
     * Mutable scratch holder that the parsers fill as keys arrive. A field left null means the key
     * was missing, held JSON null, or failed to parse, and the constructor turns each such null
     * into Optional.absent().
     */
    public static class Builder
    {
        public String url;
        public String drm;
        public String encodingVersion;
        public String streamingTechnology;

        public String segmentListRepresentation;
        public String fragmentRepresentation;
        public String subtitleRepresentation;

        /**
         * Width, height and bitrate are read with the integer converter and duration below with
         * the long converter, while frame rate stays a String, so a value such as "29.97" is kept
         * as text and not converted to a number.
         */
        public Integer resolutionHeight;
        public Integer resolutionWidth;
        public Integer bitrate;
        public String bitrateAdaption;
        public String frameRate;
        public String contiguityType;
        public String dynamicRange;

        public String audioFormat;
        public String audioTrackId;

        public String videoQuality;
        public String lookbackWindow;
        public String dynamicAdInsertion;

        public String midasRegion;

        public String livePlaybackStreamId;
        public String cdn;
        public String origin;
        public String cdnOrigin;
        public String compressionStandard;
        /**
         * duration is the only field read through mLongParser, so it can hold values beyond the
         * int range that the Integer fields cannot.
         */
        public Long duration;
        public String startTime;
    }

    /**
     * Each public field is present only when the builder held a non-null value; because every
     * field is final and assigned from Optional.fromNullable, no field of a built instance is ever
     * null itself.
     */
    public final Optional<String> url;
    public final Optional<String> drm;
    public final Optional<String> encodingVersion;
    public final Optional<String> streamingTechnology;
    public final Optional<String> segmentListRepresentation;
    public final Optional<String> fragmentRepresentation;
    public final Optional<String> subtitleRepresentation;
    public final Optional<Integer> resolutionHeight;
    public final Optional<Integer> resolutionWidth;
    public final Optional<Integer> bitrate;
    public final Optional<String> bitrateAdaption;
    public final Optional<String> frameRate;
    public final Optional<String> contiguityType;
    public final Optional<String> dynamicRange;
    public final Optional<String> audioFormat;
    public final Optional<String> audioTrackId;
    public final Optional<String> videoQuality;
    public final Optional<String> lookbackWindow;
    public final Optional<String> dynamicAdInsertion;
    public final Optional<String> livePlaybackStreamId;
    public final Optional<String> cdn;
    public final Optional<String> origin;
    public final Optional<String> cdnOrigin;
    public final Optional<String> compressionStandard;
    public final Optional<Long> duration;
    public final Optional<String> startTime;
    public final Optional<String> midasRegion;

    /**
     * Copies every builder field through Optional.fromNullable, so null becomes Optional.absent()
     * and anything else Optional.of(value). The builder is only read here, so changing a builder
     * field afterwards does not change the Optionals already stored in this instance.
     */
    private GetLivePlaybackUrlsManifestUrl(final Builder builder)
    {
        url = Optional.fromNullable(builder.url);
        drm = Optional.fromNullable(builder.drm);
        encodingVersion = Optional.fromNullable(builder.encodingVersion);
        streamingTechnology = Optional.fromNullable(builder.streamingTechnology);
        segmentListRepresentation = Optional.fromNullable(builder.segmentListRepresentation);
        fragmentRepresentation = Optional.fromNullable(builder.fragmentRepresentation);
        subtitleRepresentation = Optional.fromNullable(builder.subtitleRepresentation);
        resolutionWidth = Optional.fromNullable(builder.resolutionWidth);
        resolutionHeight = Optional.fromNullable(builder.resolutionHeight);
        bitrate = Optional.fromNullable(builder.bitrate);
        bitrateAdaption = Optional.fromNullable(builder.bitrateAdaption);
        frameRate = Optional.fromNullable(builder.frameRate);
        contiguityType = Optional.fromNullable(builder.contiguityType);
        dynamicRange = Optional.fromNullable(builder.dynamicRange);
        audioFormat = Optional.fromNullable(builder.audioFormat);
        audioTrackId = Optional.fromNullable(builder.audioTrackId);
        videoQuality = Optional.fromNullable(builder.videoQuality);
        lookbackWindow = Optional.fromNullable(builder.lookbackWindow);
        dynamicAdInsertion = Optional.fromNullable(builder.dynamicAdInsertion);
        livePlaybackStreamId = Optional.fromNullable(builder.livePlaybackStreamId);
        origin = Optional.fromNullable(builder.origin);
        cdnOrigin = Optional.fromNullable(builder.cdnOrigin);
        cdn = Optional.fromNullable(builder.cdn);
        compressionStandard = Optional.fromNullable(builder.compressionStandard);
        duration = Optional.fromNullable(builder.duration);
        startTime = Optional.fromNullable(builder.startTime);
        midasRegion = Optional.fromNullable(builder.midasRegion);
    }

    /**
     * Two instances are equal only when every Optional field matches. Guava Optional equality
     * compares the wrapped values, so two absent fields match each other and an absent field never
     * matches a present one.
     */
    @Override
    public boolean equals(final Object obj)
    {
        boolean result;

        // Identity shortcut that skips the field-by-field comparison when an object is compared
        // with itself.
        if (obj == this)
        {
            result = true;
        }

        else if (!(obj instanceof GetLivePlaybackUrlsManifestUrl))
        {
            result = false;
        }

        else
        {
            // The instanceof test above has already rejected null and other types, so this cast
            // cannot fail. The && chain stops at the first field that differs.
            final GetLivePlaybackUrlsManifestUrl other = (GetLivePlaybackUrlsManifestUrl) obj;
            // Using the same order as the private constructor
            result = Objects.equal(this.url, other.url)
                    && Objects.equal(this.drm, other.drm)
                    && Objects.equal(this.encodingVersion, other.encodingVersion)
                    && Objects.equal(this.streamingTechnology, other.streamingTechnology)
                    && Objects.equal(this.segmentListRepresentation, other.segmentListRepresentation)
                    && Objects.equal(this.fragmentRepresentation, other.fragmentRepresentation)
                    && Objects.equal(this.subtitleRepresentation, other.subtitleRepresentation)
                    && Objects.equal(this.resolutionWidth, other.resolutionWidth)
                    && Objects.equal(this.resolutionHeight, other.resolutionHeight)
                    && Objects.equal(this.bitrate, other.bitrate)
                    && Objects.equal(this.bitrateAdaption, other.bitrateAdaption)
                    && Objects.equal(this.frameRate, other.frameRate)
                    && Objects.equal(this.contiguityType, other.contiguityType)
                    && Objects.equal(this.dynamicRange, other.dynamicRange)
                    && Objects.equal(this.audioFormat, other.audioFormat)
                    && Objects.equal(this.audioTrackId, other.audioTrackId)
                    && Objects.equal(this.videoQuality, other.videoQuality)
                    && Objects.equal(this.lookbackWindow, other.lookbackWindow)
                    && Objects.equal(this.dynamicAdInsertion, other.dynamicAdInsertion)
                    && Objects.equal(this.livePlaybackStreamId, other.livePlaybackStreamId)
                    && Objects.equal(this.origin, other.origin)
                    && Objects.equal(this.cdnOrigin, other.cdnOrigin)
                    && Objects.equal(this.cdn, other.cdn)
                    && Objects.equal(this.compressionStandard, other.compressionStandard)
                    && Objects.equal(this.duration, other.duration)
                    && Objects.equal(this.startTime, other.startTime)
                    && Objects.equal(this.midasRegion, other.midasRegion);
        }

        return result;
    }

    /**
     * Hashes exactly the fields that equals compares, so equal instances get equal hashes as
     * HashMap and HashSet require. The array order differs from equals, which changes the hash
     * value but not that consistency; Arrays.hashCode starts at 1 and folds each element in as 31
     * * result + elementHash.
     */
    @Override
    public int hashCode()
    {
        return Arrays.hashCode(new Object[] {
                drm,
                streamingTechnology,
                encodingVersion,
                url,
                segmentListRepresentation,
                livePlaybackStreamId,
                videoQuality,
                dynamicAdInsertion,
                cdn,
                fragmentRepresentation,
                origin,
                resolutionWidth,
                frameRate,
                cdnOrigin,
                compressionStandard,
                lookbackWindow,
                audioFormat,
                audioTrackId,
                bitrate,
                midasRegion,
                duration,
                subtitleRepresentation,
                dynamicRange,
                contiguityType,
                bitrateAdaption,
                resolutionHeight,
                startTime });
    }

    /**
     * Adds every field by name together with its Optional, so absent fields appear explicitly in
     * the text instead of being dropped; the order follows hashCode rather than the constructor.
     */
    @Override
    public String toString()
    {
        final MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("drm", drm);
        stringHelper.add("streamingTechnology", streamingTechnology);
        stringHelper.add("encodingVersion", encodingVersion);
        stringHelper.add("url", url);
        stringHelper.add("segmentListRepresentation", segmentListRepresentation);
        stringHelper.add("livePlaybackStreamId", livePlaybackStreamId);
        stringHelper.add("videoQuality", videoQuality);
        stringHelper.add("dynamicAdInsertion", dynamicAdInsertion);
        stringHelper.add("cdn", cdn);
        stringHelper.add("fragmentRepresentation", fragmentRepresentation);
        stringHelper.add("origin", origin);
        stringHelper.add("resolutionWidth", resolutionWidth);
        stringHelper.add("frameRate", frameRate);
        stringHelper.add("cdnOrigin", cdnOrigin);
        stringHelper.add("compressionStandard", compressionStandard);
        stringHelper.add("lookbackWindow", lookbackWindow);
        stringHelper.add("audioFormat", audioFormat);
        stringHelper.add("audioTrackId", audioTrackId);
        stringHelper.add("bitrate", bitrate);
        stringHelper.add("midasRegion", midasRegion);
        stringHelper.add("duration", duration);
        stringHelper.add("subtitleRepresentation", subtitleRepresentation);
        stringHelper.add("dynamicRange", dynamicRange);
        stringHelper.add("contiguityType", contiguityType);
        stringHelper.add("bitrateAdaption", bitrateAdaption);
        stringHelper.add("resolutionHeight", resolutionHeight);
        stringHelper.add("startTime", startTime);
          
        return stringHelper.toString();
    }

    /** Parses JSON content into GetLivePlaybackUrlsManifestUrl objects. */
    public static class Parser extends JacksonJsonParserBase<GetLivePlaybackUrlsManifestUrl>
    {

        /**
         * The ObjectMapper is handed to JacksonJsonParserBase; nothing in this class uses it
         * directly.
         */
        public Parser(final ObjectMapper objectMapper)
        {
            super(objectMapper);
        }

        /**
         * Shared singleton converters for the three value types the fields use: all String fields
         * go through mStringParser, the three Integer fields through mIntegerParser and duration
         * through mLongParser. Failures from these calls that arrive as JsonContractException are
         * caught per field below.
         */
        public final SimpleParsers.IntegerParser mIntegerParser = SimpleParsers.IntegerParser.INSTANCE;
        public final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
        public final SimpleParsers.LongParser mLongParser = SimpleParsers.LongParser.INSTANCE;

        /**
         * Streaming path: the caller must leave the parser on this object's START_OBJECT token.
         * Each field name is followed by one nextToken to reach its value, which is then converted
         * or skipped. For example {"url":"a","bitrate":null,"x":[1,2]} gives url present as "a",
         * bitrate absent, and the array under the unknown key x skipped whole.
         */
        @SuppressWarnings("incomplete-switch")
        private GetLivePlaybackUrlsManifestUrl parseInternal(final JsonParser parser) throws IOException,
            JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();

            // Check that parsing is starting in the right place.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Check all the fields and values in the object.
            boolean unparsedExtraParameter = false;
            // Advances one token per pass and stops as soon as JsonValidator.isInsideObject
            // rejects the token just read.
            while (JsonValidator.isInsideObject(parser.nextToken()))
            {
                // Only a field name starts a field; any other token reached at this point is
                // passed over without effect.
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME)
                {
                    continue;
                }
                final String currentFieldName = parser.getCurrentName();

                // Make the next token the one to process
                parser.nextToken();
                // After the single nextToken the current token is the field's value; its type
                // decides the null check below and, for unknown keys, whether skipChildren has
                // anything to skip.
                final JsonToken currentToken = parser.getCurrentToken();

                try
                {
                    // Keys are matched exactly and case-sensitively. A JSON null stores null so
                    // the field ends up absent, and any other token goes to the converter for the
                    // field's type. A repeated key overwrites the earlier value, so the last
                    // occurrence that parses is kept.
                    switch (currentFieldName)
                    {

                        case "url":
                            builder.url = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "drm":
                            builder.drm = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "encodingVersion":
                            builder.encodingVersion =
                                currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "streamingTechnology":
                            builder.streamingTechnology =
                                currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "segmentListRepresentation":
                            builder.segmentListRepresentation =
                                currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "fragmentRepresentation":
                            builder.fragmentRepresentation =
                                currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "subtitleRepresentation":
                            builder.subtitleRepresentation =
                                currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "resolutionWidth":
                            builder.resolutionWidth =
                                currentToken == JsonToken.VALUE_NULL ? null : mIntegerParser.parse(parser);
                            break;
                        case "resolutionHeight":
                            builder.resolutionHeight =
                                currentToken == JsonToken.VALUE_NULL ? null : mIntegerParser.parse(parser);
                            break;
                        case "bitrate":
                            builder.bitrate = currentToken == JsonToken.VALUE_NULL ? null : mIntegerParser.parse(parser);
                            break;
                        case "bitrateAdaption":
                            builder.bitrateAdaption =
                                currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "frameRate":
                            builder.frameRate = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "contiguityType":
                            builder.contiguityType =
                                currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "dynamicRange":
                            builder.dynamicRange =
                                currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "audioFormat":
                            builder.audioFormat = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "audioTrackId":
                            builder.audioTrackId =
                                currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "videoQuality":
                            builder.videoQuality =
                                currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "lookbackWindow":
                            builder.lookbackWindow =
                                currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "dynamicAdInsertion":
                            builder.dynamicAdInsertion =
                                currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "livePlaybackStreamId":
                            builder.livePlaybackStreamId =
                                currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "origin":
                            builder.origin = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "cdnOrigin":
                            builder.cdnOrigin = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "cdn":
                            builder.cdn = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "compressionStandard":
                            builder.compressionStandard =
                                currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        // duration is the only field converted as a long; every other numeric
                        // field uses the integer converter.
                        case "duration":
                            builder.duration = currentToken == JsonToken.VALUE_NULL ? null : mLongParser.parse(parser);
                          break;
                        case "startTime":
                            builder.startTime = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                          break;
                        case "midasRegion":
                            builder.midasRegion = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        // Unknown keys are not an error; they only mark that the value has to be
                        // skipped.
                        default:
                            unparsedExtraParameter = true;
                            break;
                    }

                    // For an object or array value, Jackson's skipChildren moves the parser to the
                    // matching end token so that nested field names are not mistaken for fields of
                    // this object; for a scalar value it does nothing and the next nextToken moves
                    // past it.
                    if (unparsedExtraParameter)
                    {
                        parser.skipChildren();
                        // Reset so that the next field is not skipped as well.
                        unparsedExtraParameter = false;
                    }
                }

                catch (JsonContractException ex)
                {
                    // A failed field is reported and its builder slot keeps its previous value,
                    // normally null, so it is absent in the result; the loop then carries on with
                    // the next token.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex,
                        currentFieldName + " failed to parse "
                            + "when parsing GetLivePlaybackUrlsManifestUrl so we may drop this from the response "
                            + "(if field was required). Will try to continue parsing."
                    );
                }
            }

            // The instance is built even when fields failed or none matched, so an empty object {}
            // gives an instance with every field absent.
            return new GetLivePlaybackUrlsManifestUrl(builder);
        }

        /**
         * Tree path: the whole object is already in memory, so there is no token bookkeeping and
         * unknown keys need no skipping. Otherwise it applies the same per-field rules as the
         * streaming path: null becomes absent, values go to the converter for their type, and a
         * failed field is reported without stopping.
         */
        @SuppressWarnings("incomplete-switch")
        private GetLivePlaybackUrlsManifestUrl parseInternal(final JsonNode node) throws IOException,
            JsonContractException
        {
            // Checks that the node is an object before any field is read, since the loop below
            // only makes sense over object keys.
            JsonParsingUtils.throwIfNotObject(node, "GetLivePlaybackUrlsManifestUrl");

            final Builder builder = new Builder();

            // Iterates the keys of this object only; nested values are fetched with node.get and
            // handed whole to the converter.
            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext())
            {
                final String currentFieldName = fieldNames.next();
                // For a key that exists, node.get returns its child node; an explicit JSON null
                // arrives as a node whose isNull() is true.
                final JsonNode fieldNode = node.get(currentFieldName);

                try
                {
                    switch (currentFieldName)
                    {

                        // For example {"drm":null} leaves drm absent in the result, exactly as if
                        // the key had been omitted.
                        case "url":
                            builder.url = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "drm":
                            builder.drm = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "encodingVersion":
                            builder.encodingVersion = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "streamingTechnology":
                            builder.streamingTechnology = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "segmentListRepresentation":
                            builder.segmentListRepresentation =
                                fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "fragmentRepresentation":
                            builder.fragmentRepresentation =
                                fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "subtitleRepresentation":
                            builder.subtitleRepresentation =
                                fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "resolutionWidth":
                            builder.resolutionWidth = fieldNode.isNull() ? null : mIntegerParser.parse(fieldNode);
                            break;
                        case "resolutionHeight":
                            builder.resolutionHeight = fieldNode.isNull() ? null : mIntegerParser.parse(fieldNode);
                            break;
                        case "bitrate":
                            builder.bitrate = fieldNode.isNull() ? null : mIntegerParser.parse(fieldNode);
                            break;
                        case "bitrateAdaption":
                            builder.bitrateAdaption = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "frameRate":
                            builder.frameRate = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "contiguityType":
                            builder.contiguityType = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "dynamicRange":
                            builder.dynamicRange = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "audioFormat":
                            builder.audioFormat = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "audioTrackId":
                            builder.audioTrackId = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "videoQuality":
                            builder.videoQuality = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "lookbackWindow":
                            builder.lookbackWindow = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "dynamicAdInsertion":
                            builder.dynamicAdInsertion = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "livePlaybackStreamId":
                            builder.livePlaybackStreamId = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "origin":
                            builder.origin = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "cdnOrigin":
                            builder.cdnOrigin = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "cdn":
                            builder.cdn = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "compressionStandard":
                            builder.compressionStandard = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "duration":
                            builder.duration = fieldNode.isNull() ? null : mLongParser.parse(fieldNode);
                            break;
                        case "startTime":
                            builder.startTime = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "midasRegion":
                            builder.midasRegion = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        // Unknown keys are ignored; there is nothing to skip because the tree has
                        // already been read in full.
                        default:
                            break;
                    }
                }

                catch (JsonContractException ex)
                {
                    // Same reporting as the streaming path: the field keeps its previous value,
                    // normally null, and iteration moves on to the next key.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex,
                        currentFieldName + " failed to parse "
                            + "when parsing GetLivePlaybackUrlsManifestUrl so we may drop this from the response "
                            + "(if field was required). Will try to continue parsing."
                    );
                }
            }

            // As in the streaming path, an object with no recognised keys gives an instance with
            // every field absent.
            return new GetLivePlaybackUrlsManifestUrl(builder);
        }

        /**
         * Streaming entry point: brackets parseInternal between beginTrace and endTrace on the
         * shared ServiceTypesProxy.
         */
        @Override
        public GetLivePlaybackUrlsManifestUrl parse(JsonParser parser) throws IOException, JsonParseException,
            JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The returned context is the handle that endTrace needs to close this particular
            // trace.
            final Object traceContext = proxy.beginTrace("GetLivePlaybackUrlsManifestUrl:Parse");
            try
            {
                return parseInternal(parser);
            }
            finally
            {
                // Placed in finally so the trace is closed whether parseInternal returns or
                // throws.
                proxy.endTrace(traceContext);
            }
        }

        /**
         * Tree entry point; the trace name ending in ParseTree tells it apart from the streaming
         * path's trace.
         */
        @Override
        public GetLivePlaybackUrlsManifestUrl parse(JsonNode node) throws IOException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceContext = proxy.beginTrace("GetLivePlaybackUrlsManifestUrl:ParseTree");
            try
            {
                return parseInternal(node);
            }
            finally
            {
                proxy.endTrace(traceContext);
            }
        }
    }
}
