/*
 * Turns a JSON object describing a playback device into an immutable value with one Optional per
 * field, for use by the live playback URL code. The nested Parser reads either a streaming
 * JsonParser positioned on the object's opening brace or an already built JsonNode tree. Both
 * paths fill a mutable Builder field by field, and the private constructor then wraps each Builder
 * value with Optional.fromNullable. A field that fails its contract is logged through the
 * ServiceTypesProxy singleton and left unset, and parsing goes on with the next field. equals,
 * hashCode and toString all cover the same eighteen fields.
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
import com.amazon.urlvending.types.DaiLiveManifestType;
import com.amazon.urlvending.types.Hdcp;
import com.amazon.urlvending.types.LiveManifestType;
import com.amazon.urlvending.types.ProtocolType;
import com.amazon.urlvending.types.ThumbnailRepresentation;
import com.amazon.urlvending.types.VideoResolution;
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
import java.util.Iterator;

/**
 * Every field is final and holds an Optional, never null, so callers test isPresent() instead of
 * checking for null. New instances come only from the private constructor, which in this class is
 * called only by the two parse paths.
 */
public class GetLivePlaybackUrlsV2DeviceInfo {
    public final Optional<Hdcp> hdcpLevel;
    public final Optional<String> devicePlatform;
    /**
     * Still parsed, compared and printed like every other field, so dropping it means editing the
     * Builder, both switch statements, equals, hashCode and toString together.
     */
    @Deprecated
    public final Optional<VideoResolution> maxVideoResolution;
    public final Optional<String> deviceCategory;
    /**
     * Holds raw integers read one by one through SimpleParsers.IntegerParser, with no range or
     * meaning checked here.
     */
    public final Optional<ImmutableList<Integer>> acceptedCreativeApis;
    public final Optional<String> deviceId;
    public final Optional<String> deviceCapabilityToken;
    public final Optional<ImmutableList<StreamingTechnologyInfoV2>> streamingTechnologies;
    public final Optional<ProtocolType> networkProtocol;
    public final Optional<String> operatingSystem;
    public final Optional<ImmutableList<ThumbnailRepresentation>> thumbnailRepresentations;
    public final Optional<String> firmware;
    /**
     * Keys are parsed as LiveManifestType enum constants and values through
     * PlayableLiveManifestTypeFeatures.Parser, so a JSON object key that fails the enum parse
     * raises JsonContractException and the whole map is left absent.
     */
    public final Optional<ImmutableMap<LiveManifestType, PlayableLiveManifestTypeFeatures>> playableLiveManifestTypes;
    public final Optional<String> deviceTypeId;
    public final Optional<String> userAgent;
    public final Optional<String> advertisingId;
    public final Optional<ImmutableList<LiveManifestType>> liveManifestTypes;
    public final Optional<ImmutableList<DaiLiveManifestType>> daiLiveManifestTypes;

    /**
     * Reads the Builder's references once; a Builder field reassigned later has no effect on this
     * instance. A null Builder field becomes Optional.absent(), which is how a missing key, an
     * explicit JSON null and a field whose parse failed all look the same to callers.
     */
    private GetLivePlaybackUrlsV2DeviceInfo(final Builder builder) {
        this.hdcpLevel = Optional.fromNullable(builder.hdcpLevel);
        this.devicePlatform = Optional.fromNullable(builder.devicePlatform);
        this.maxVideoResolution = Optional.fromNullable(builder.maxVideoResolution);
        this.deviceCategory = Optional.fromNullable(builder.deviceCategory);
        this.acceptedCreativeApis = Optional.fromNullable(builder.acceptedCreativeApis);
        this.deviceId = Optional.fromNullable(builder.deviceId);
        this.deviceCapabilityToken = Optional.fromNullable(builder.deviceCapabilityToken);
        this.streamingTechnologies = Optional.fromNullable(builder.streamingTechnologies);
        this.networkProtocol = Optional.fromNullable(builder.networkProtocol);
        this.operatingSystem = Optional.fromNullable(builder.operatingSystem);
        this.thumbnailRepresentations = Optional.fromNullable(builder.thumbnailRepresentations);
        this.firmware = Optional.fromNullable(builder.firmware);
        this.playableLiveManifestTypes = Optional.fromNullable(builder.playableLiveManifestTypes);
        this.deviceTypeId = Optional.fromNullable(builder.deviceTypeId);
        this.userAgent = Optional.fromNullable(builder.userAgent);
        this.advertisingId = Optional.fromNullable(builder.advertisingId);
        this.liveManifestTypes = Optional.fromNullable(builder.liveManifestTypes);
        this.daiLiveManifestTypes = Optional.fromNullable(builder.daiLiveManifestTypes);
    }

    @Override
    public boolean equals(final Object obj) {
        // Identity shortcut that skips the eighteen field comparisons when an object is compared
        // with itself.
        if (obj == this) {
            return true;
        }
        // instanceof is false for null, so a null argument returns false here without a separate
        // check.
        if (! (obj instanceof GetLivePlaybackUrlsV2DeviceInfo)) {
            return false;
        }
        final GetLivePlaybackUrlsV2DeviceInfo that = (GetLivePlaybackUrlsV2DeviceInfo)obj;

        // Written as a negation: the expression is false as soon as any one field pair differs and
        // true only when all eighteen Optional pairs are equal. Optional equality compares
        // contents, so two absent values match and lists match element by element in order.
        return !Objects.equal(this.hdcpLevel, that.hdcpLevel)  || !Objects.equal(this.devicePlatform, that.devicePlatform)  || !Objects.equal(this.maxVideoResolution, that.maxVideoResolution)  || !Objects.equal(this.deviceCategory, that.deviceCategory)  || !Objects.equal(this.acceptedCreativeApis, that.acceptedCreativeApis)  || !Objects.equal(this.deviceId, that.deviceId)  || !Objects.equal(this.deviceCapabilityToken, that.deviceCapabilityToken)  || !Objects.equal(this.streamingTechnologies, that.streamingTechnologies)  || !Objects.equal(this.networkProtocol, that.networkProtocol)  || !Objects.equal(this.operatingSystem, that.operatingSystem)  || !Objects.equal(this.thumbnailRepresentations, that.thumbnailRepresentations)  || !Objects.equal(this.firmware, that.firmware)  || !Objects.equal(this.playableLiveManifestTypes, that.playableLiveManifestTypes)  || !Objects.equal(this.deviceTypeId, that.deviceTypeId)  || !Objects.equal(this.userAgent, that.userAgent)  || !Objects.equal(this.advertisingId, that.advertisingId)  || !Objects.equal(this.liveManifestTypes, that.liveManifestTypes)  || !Objects.equal(this.daiLiveManifestTypes, that.daiLiveManifestTypes) ? false : true;
    }

    @Override
    public int hashCode() {
        // Hashes the same eighteen fields that equals compares, so equal instances get equal hash
        // codes; a field added to one method must be added to the other.
        return Objects.hashCode( new Object[] {this.hdcpLevel, this.devicePlatform, this.maxVideoResolution, this.deviceCategory, this.acceptedCreativeApis, this.deviceId, this.deviceCapabilityToken, this.streamingTechnologies, this.networkProtocol, this.operatingSystem, this.thumbnailRepresentations, this.firmware, this.playableLiveManifestTypes, this.deviceTypeId, this.userAgent, this.advertisingId, this.liveManifestTypes, this.daiLiveManifestTypes} );
    }

    @Override
    public String toString() {
        // Adds every field, absent ones included, so the output shows Optional.absent() for unset
        // values rather than omitting them.
        final MoreObjects.ToStringHelper tsh = MoreObjects.toStringHelper(this);
        tsh.add("hdcpLevel", this.hdcpLevel);
        tsh.add("devicePlatform", this.devicePlatform);
        tsh.add("maxVideoResolution", this.maxVideoResolution);
        tsh.add("deviceCategory", this.deviceCategory);
        tsh.add("acceptedCreativeApis", this.acceptedCreativeApis);
        tsh.add("deviceId", this.deviceId);
        tsh.add("deviceCapabilityToken", this.deviceCapabilityToken);
        tsh.add("streamingTechnologies", this.streamingTechnologies);
        tsh.add("networkProtocol", this.networkProtocol);
        tsh.add("operatingSystem", this.operatingSystem);
        tsh.add("thumbnailRepresentations", this.thumbnailRepresentations);
        tsh.add("firmware", this.firmware);
        tsh.add("playableLiveManifestTypes", this.playableLiveManifestTypes);
        tsh.add("deviceTypeId", this.deviceTypeId);
        tsh.add("userAgent", this.userAgent);
        tsh.add("advertisingId", this.advertisingId);
        tsh.add("liveManifestTypes", this.liveManifestTypes);
        tsh.add("daiLiveManifestTypes", this.daiLiveManifestTypes);
        return tsh.toString();
    }

    /**
     * Two entry points share the same field table: parse(JsonParser) consumes tokens from a
     * stream, while parse(JsonNode) walks a tree. Each wraps its work in a trace and builds a
     * fresh Builder per call.
     */
    public static class Parser extends JacksonJsonParserBase<GetLivePlaybackUrlsV2DeviceInfo> {

        /**
         * These parsers need no ObjectMapper and are created with the field; the ones declared
         * without initializers are set in the constructor because some of them wrap nested type
         * parsers that take the mapper.
         */
        private final EnumParser<Hdcp> mHdcpParser = new EnumParser<Hdcp>(Hdcp.class);
        private final EnumParser<VideoResolution> mVideoResolutionParser = new EnumParser<VideoResolution>(VideoResolution.class);
        /**
         * Wraps the shared integer parser so acceptedCreativeApis is read as a JSON array of
         * integers.
         */
        private final ListParser<Integer> macceptedCreativeApisInfoParser = ListParser.newParser(SimpleParsers.IntegerParser.INSTANCE);
        private final ListParser<StreamingTechnologyInfoV2> mStreamingTechnologyInfoListV2Parser;
        private final ListParser<ThumbnailRepresentation> mThumbnailRepresentationsParser;
        private final ListParser<LiveManifestType> mGetLivePlaybackUrlsLiveManifestTypesParser;
        private final ListParser<DaiLiveManifestType> mGetLivePlaybackUrlsDaiLiveManifestTypesParser;
        private final MapParser<LiveManifestType, PlayableLiveManifestTypeFeatures> mGetLivePlaybackUrlsPlayableLiveManifestTypesParser;
        private final SimpleParsers.StringParser mStringParser;
        private final EnumParser<ProtocolType> mProtocolTypeParser;

        /**
         * Builds the nested StreamingTechnologyInfoV2 and PlayableLiveManifestTypeFeatures parsers
         * with the same ObjectMapper passed to the base class, so all levels of the object are
         * read with one mapper.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mStreamingTechnologyInfoListV2Parser = ListParser.newParser(new StreamingTechnologyInfoV2.Parser(objectMapper));
            mThumbnailRepresentationsParser = ListParser.newParser(new EnumParser<ThumbnailRepresentation>(ThumbnailRepresentation.class));
            mGetLivePlaybackUrlsLiveManifestTypesParser = ListParser.newParser(new EnumParser<LiveManifestType>(LiveManifestType.class));
            mGetLivePlaybackUrlsDaiLiveManifestTypesParser = ListParser.newParser(new EnumParser<DaiLiveManifestType>(DaiLiveManifestType.class));
            mGetLivePlaybackUrlsPlayableLiveManifestTypesParser = MapParser.newParser(new EnumParser<LiveManifestType>(LiveManifestType.class), new PlayableLiveManifestTypeFeatures.Parser(objectMapper));
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mProtocolTypeParser = new EnumParser<ProtocolType>(ProtocolType.class);
        }

        @Override
        public GetLivePlaybackUrlsV2DeviceInfo parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // Opens a named trace before parsing; the token returned here must be handed back to
            // endTrace.
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = proxy.beginTrace("GetLivePlaybackUrlsV2DeviceInfo:Parse");

            try {
                // The finally block closes the trace whether parseInternal returns normally or
                // throws IOException, JsonParseException or an uncaught JsonContractException.
                return parseInternal(parser);
            } finally {
                proxy.endTrace(token);
            }
        }

        /**
         * Precondition: the parser's current token is the START_OBJECT of this object. Each loop
         * pass reads one field name, moves onto its value, and hands the parser to the matching
         * field parser, which consumes that value, so the next nextToken call lands on the
         * following field name or the end of the object.
         */
        private GetLivePlaybackUrlsV2DeviceInfo parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder ret = new Builder();

            // Throws through JsonValidator if the caller has not positioned the parser on an
            // opening brace, rather than reading from a wrong place in the stream.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            while (true) {
                // The loop ends when JsonValidator.isInsideObject reports that the token read is
                // no longer inside this object, which leaves the parser on the token that stopped
                // it.
                JsonToken currentToken = parser.nextToken();
                final boolean insideObject = JsonValidator.isInsideObject(currentToken);
                if (!insideObject) {
                    break;
                }

                // Any token other than a field name is passed over and the loop reads the next
                // one.
                if (currentToken != JsonToken.FIELD_NAME) {
                    // TODO Should this throw an exception?
                    continue;
                }

                final String currentName = parser.getCurrentName();

                // Moves from the field name to its value; the value token is then re-read so the
                // null check below sees it.
                parser.nextToken(); // Advance to the value

                currentToken = parser.getCurrentToken();

                try {
                    switch (currentName) {
                        case "hdcpLevel":
                            // Every field follows this pattern: an explicit JSON null sets the
                            // Builder field to null and calls no parser, so the value ends up
                            // absent. If a key appears twice, the later occurrence overwrites the
                            // earlier one, and a later null clears an earlier value.
                            ret.hdcpLevel = currentToken == JsonToken.VALUE_NULL
                                ? null
                                : mHdcpParser.parse(parser);
                            break;
                        case "devicePlatform":
                            ret.devicePlatform = currentToken == JsonToken.VALUE_NULL
                                ? null
                                : mStringParser.parse(parser);
                            break;
                        case "maxVideoResolution":
                            ret.maxVideoResolution = currentToken == JsonToken.VALUE_NULL
                                ? null
                                : mVideoResolutionParser.parse(parser);
                            break;
                        case "deviceCategory":
                            ret.deviceCategory = currentToken == JsonToken.VALUE_NULL
                                ? null
                                : mStringParser.parse(parser);
                            break;
                        case "acceptedCreativeApis":
                            // The list parser consumes the whole array, ending on its closing
                            // bracket, so the next nextToken call moves on to the next field.
                            ret.acceptedCreativeApis = currentToken == JsonToken.VALUE_NULL
                                ? null
                                : macceptedCreativeApisInfoParser.parse(parser);
                            break;
                        case "deviceId":
                            ret.deviceId = currentToken == JsonToken.VALUE_NULL
                                ? null
                                : mStringParser.parse(parser);
                            break;
                        case "deviceCapabilityToken":
                            ret.deviceCapabilityToken = currentToken == JsonToken.VALUE_NULL
                                ? null
                                : mStringParser.parse(parser);
                            break;
                        case "streamingTechnologies":
                            ret.streamingTechnologies = currentToken == JsonToken.VALUE_NULL
                                ? null
                                : mStreamingTechnologyInfoListV2Parser.parse(parser);
                            break;
                        case "networkProtocol":
                            ret.networkProtocol = currentToken == JsonToken.VALUE_NULL
                                ? null
                                : mProtocolTypeParser.parse(parser);
                            break;
                        case "operatingSystem":
                            ret.operatingSystem = currentToken == JsonToken.VALUE_NULL
                                ? null
                                : mStringParser.parse(parser);
                            break;
                        case "thumbnailRepresentations":
                            ret.thumbnailRepresentations = currentToken == JsonToken.VALUE_NULL
                                ? null
                                : mThumbnailRepresentationsParser.parse(parser);
                            break;
                        case "firmware":
                            ret.firmware = currentToken == JsonToken.VALUE_NULL
                                ? null
                                : mStringParser.parse(parser);
                            break;
                        case "playableLiveManifestTypes":
                            // Reads a JSON object whose keys become LiveManifestType values, for
                            // example an object with two manifest type keys yields a two-entry
                            // ImmutableMap.
                            ret.playableLiveManifestTypes = currentToken == JsonToken.VALUE_NULL
                                ? null
                                : mGetLivePlaybackUrlsPlayableLiveManifestTypesParser.parse(parser);
                            break;
                        case "deviceTypeId":
                            ret.deviceTypeId = currentToken == JsonToken.VALUE_NULL
                                ? null
                                : mStringParser.parse(parser);
                            break;
                        case "userAgent":
                            ret.userAgent = currentToken == JsonToken.VALUE_NULL
                                ? null
                                : mStringParser.parse(parser);
                            break;
                        case "advertisingId":
                            ret.advertisingId = currentToken == JsonToken.VALUE_NULL
                                ? null
                                : mStringParser.parse(parser);
                            break;
                        case "liveManifestTypes":
                            ret.liveManifestTypes = currentToken == JsonToken.VALUE_NULL
                                ? null
                                : mGetLivePlaybackUrlsLiveManifestTypesParser.parse(parser);
                            break;
                        case "daiLiveManifestTypes":
                            ret.daiLiveManifestTypes = currentToken == JsonToken.VALUE_NULL
                                ? null
                                : mGetLivePlaybackUrlsDaiLiveManifestTypesParser.parse(parser);
                            break;
                        default:
                            // skipChildren moves past a nested object or array of an unknown key
                            // and does nothing for a scalar, so the next nextToken call lands on
                            // the following field name either way; for example an unknown key
                            // holding an object with three members is passed over in one call.
                            parser.skipChildren();
                            break;
                    }
                } catch (JsonContractException x) {
                    final ServiceTypesProxy monitoringProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;

                    // Generate a custom message
                    final StringBuilder msg = new StringBuilder();
                    // The message names the failing key so the logged exception shows which field
                    // was dropped.
                    msg.append(currentName)
                       .append(" failed to parse when parsing GetLivePlaybackUrlsV2DeviceInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                    monitoringProxy.exception(x, msg.toString());
                }
            }

            // Builds from whatever fields were set; an empty object or one whose fields all failed
            // yields an instance with all eighteen values absent.
            return new GetLivePlaybackUrlsV2DeviceInfo(ret);
        }

        @Override
        public GetLivePlaybackUrlsV2DeviceInfo parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = proxy.beginTrace("GetLivePlaybackUrlsV2DeviceInfo:ParseTree");

            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(token);
            }
        }

        /**
         * Unlike the streaming path, no position has to be kept: each value is fetched by name
         * from the tree, so a field parser that fails partway cannot affect how later fields are
         * read.
         */
        private GetLivePlaybackUrlsV2DeviceInfo parseInternal(final JsonNode node) throws IOException, JsonContractException {
            final Builder ret = new Builder();

            // Throws unless the node is a JSON object; an array, scalar or null node never reaches
            // the field loop.
            JsonParsingUtils.throwIfNotObject(node, "GetLivePlaybackUrlsV2DeviceInfo");
            // Fields are visited in the order fieldNames() yields them, and each name is looked up
            // to get its value node.
            final Iterator<String> iterator = node.fieldNames();
            while (iterator.hasNext()) {
                final String name = iterator.next();
                final JsonNode childNode = node.get(name);
                try {
                    switch (name) {
                        case "hdcpLevel":
                            // isNull() is true only for an explicit JSON null; a missing key is
                            // never visited, so both cases leave the Builder field null and the
                            // value absent.
                            ret.hdcpLevel = childNode.isNull() ? null : mHdcpParser.parse(childNode);
                            break;
                        case "devicePlatform":
                            ret.devicePlatform = childNode.isNull() ? null : mStringParser.parse(childNode);
                            break;
                        case "maxVideoResolution":
                            ret.maxVideoResolution = childNode.isNull() ? null : mVideoResolutionParser.parse(childNode);
                            break;
                        case "deviceCategory":
                            ret.deviceCategory = childNode.isNull() ? null : mStringParser.parse(childNode);
                            break;
                        case "acceptedCreativeApis":
                            ret.acceptedCreativeApis = childNode.isNull() ? null : macceptedCreativeApisInfoParser.parse(childNode);
                            break;
                        case "deviceId":
                            ret.deviceId = childNode.isNull() ? null : mStringParser.parse(childNode);
                            break;
                        case "deviceCapabilityToken":
                            ret.deviceCapabilityToken = childNode.isNull() ? null : mStringParser.parse(childNode);
                            break;
                        case "streamingTechnologies":
                            ret.streamingTechnologies = childNode.isNull() ? null : mStreamingTechnologyInfoListV2Parser.parse(childNode);
                            break;
                        case "networkProtocol":
                            ret.networkProtocol = childNode.isNull() ? null : mProtocolTypeParser.parse(childNode);
                            break;
                        case "operatingSystem":
                            ret.operatingSystem = childNode.isNull() ? null : mStringParser.parse(childNode);
                            break;
                        case "thumbnailRepresentations":
                            ret.thumbnailRepresentations = childNode.isNull() ? null : mThumbnailRepresentationsParser.parse(childNode);
                            break;
                        case "firmware":
                            ret.firmware = childNode.isNull() ? null : mStringParser.parse(childNode);
                            break;
                        case "playableLiveManifestTypes":
                            ret.playableLiveManifestTypes = childNode.isNull() ? null : mGetLivePlaybackUrlsPlayableLiveManifestTypesParser.parse(childNode);
                            break;
                        case "deviceTypeId":
                            ret.deviceTypeId = childNode.isNull() ? null : mStringParser.parse(childNode);
                            break;
                        case "userAgent":
                            ret.userAgent = childNode.isNull() ? null : mStringParser.parse(childNode);
                            break;
                        case "advertisingId":
                            ret.advertisingId = childNode.isNull() ? null : mStringParser.parse(childNode);
                            break;
                        case "liveManifestTypes":
                            ret.liveManifestTypes = childNode.isNull() ? null : mGetLivePlaybackUrlsLiveManifestTypesParser.parse(childNode);
                            break;
                        case "daiLiveManifestTypes":
                            ret.daiLiveManifestTypes = childNode.isNull() ? null : mGetLivePlaybackUrlsDaiLiveManifestTypesParser.parse(childNode);
                            break;
                        default:
                            // Unknown keys are ignored; nothing needs skipping because the tree
                            // already holds the whole value.
                            break;
                    }
                } catch (JsonContractException x) {
                    final ServiceTypesProxy monitoringProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;

                    // Generate a custom message
                    final StringBuilder msg = new StringBuilder();
                    msg.append(name)
                       .append(" failed to parse when parsing GetLivePlaybackUrlsV2DeviceInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                    monitoringProxy.exception(x, msg.toString());
                }
            }

            // Returns a new instance even when no known key was present, with every field absent.
            return new GetLivePlaybackUrlsV2DeviceInfo(ret);
        }
    }

    /**
     * Plain mutable holder used only while one parse runs; null in any field means absent.
     * Collection fields take Guava immutable types, so the built instance shares lists and maps
     * that cannot be changed afterwards.
     */
    public static class Builder {

        public Hdcp hdcpLevel;
        public String devicePlatform;
        @Deprecated
        public VideoResolution maxVideoResolution;
        public String deviceCategory;
        public ImmutableList<Integer> acceptedCreativeApis;
        public String deviceId;
        public String deviceCapabilityToken;
        public ImmutableList<StreamingTechnologyInfoV2> streamingTechnologies;
        public ProtocolType networkProtocol;
        public String operatingSystem;
        public ImmutableList<ThumbnailRepresentation> thumbnailRepresentations;
        public String firmware;
        public ImmutableMap<LiveManifestType, PlayableLiveManifestTypeFeatures> playableLiveManifestTypes;
        public String deviceTypeId;
        public String userAgent;
        public String advertisingId;
        public ImmutableList<LiveManifestType> liveManifestTypes;
        public ImmutableList<DaiLiveManifestType> daiLiveManifestTypes;
    }
}
