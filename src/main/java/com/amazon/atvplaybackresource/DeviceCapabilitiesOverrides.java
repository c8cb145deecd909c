/*
 * Holds fourteen optional values (enums, enum lists, strings and one integer) read from a JSON
 * object, and supplies two parsers that fill them: one streams over Jackson tokens, the other
 * walks a parsed JsonNode tree. Both parsers take the same path. A mutable Builder collects
 * whichever fields appear, and a JSON null or a missing key leaves the builder field null. The
 * DeviceCapabilitiesOverrides constructor then wraps each builder field in a Guava Optional. Field
 * names are first mapped to an index, and a second switch stores the value through the matching
 * enum, list, string or integer parser. A field whose parser throws JsonContractException is
 * reported through ServiceTypesProxy and skipped, and the public parse methods wrap the work in a
 * begin/end trace on the same proxy.
 */
package com.amazon.atvplaybackresource;

import com.amazon.atvplaybackdevice.types.AudioQuality;
import com.amazon.atvplaybackdevice.types.BitrateAdaptation;
import com.amazon.atvplaybackdevice.types.Codec;
import com.amazon.atvplaybackdevice.types.Drm;
import com.amazon.atvplaybackdevice.types.FragmentRepresentation;
import com.amazon.atvplaybackdevice.types.FrameRate;
import com.amazon.atvplaybackdevice.types.HdrFormat;
import com.amazon.atvplaybackdevice.types.Protocol;
import com.amazon.atvplaybackdevice.types.Resource;
import com.amazon.atvplaybackdevice.types.StreamingTechnology;
import com.amazon.atvplaybackdevice.types.VideoQuality;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.android.tools.r8.GeneratedOutlineSupport;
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
 * All fields are final and set once in the constructor. equals, hashCode and toString each cover
 * the same fourteen fields, so a field added here must also be added to all three, to Builder and
 * to both parseInternal methods.
 */
public class DeviceCapabilitiesOverrides {
    /**
     * Like every field below, this is absent when the JSON omitted the key, held null, or its
     * value failed to parse; a present value is never null, because Optional cannot wrap null.
     */
    public final Optional<String> adInsertionTypeOverride;
    public final Optional<AudioQuality> audioQualityOverride;
    public final Optional<ImmutableList<BitrateAdaptation>> bitrateAdaptationsOverride;
    public final Optional<Drm> drmOverride;
    public final Optional<FragmentRepresentation> fragmentRepresentation;
    public final Optional<FrameRate> frameRateOverride;
    public final Optional<ImmutableList<HdrFormat>> hdrFormatsOverride;
    /**
     * The only numeric field, read through the IntegerParser; a JSON null gives absent, not zero.
     */
    public final Optional<Integer> pdcsVersion;
    public final Optional<Protocol> protocolOverride;
    public final Optional<ImmutableList<Resource>> protocolOverrideResources;
    public final Optional<StreamingTechnology> streamingTechnologyOverride;
    public final Optional<ImmutableList<Codec>> videoCodecOverride;
    public final Optional<VideoQuality> videoQualityOverride;
    /**
     * Parsed with the very same StringParser instance as adInsertionTypeOverride.
     */
    public final Optional<String> vodStreamSupportOverride;

    /**
     * Wraps each builder field with Optional.fromNullable, so a null left in the builder becomes
     * Optional.absent(). The Void parameter is never read, and both parsers pass null for it. Each
     * builder field is read exactly once here.
     */
    public DeviceCapabilitiesOverrides(Builder builder, Void i) {
        this.protocolOverride = Optional.fromNullable(builder.protocolOverride);
        this.bitrateAdaptationsOverride = Optional.fromNullable(builder.bitrateAdaptationsOverride);
        this.adInsertionTypeOverride = Optional.fromNullable(builder.adInsertionTypeOverride);
        this.protocolOverrideResources = Optional.fromNullable(builder.protocolOverrideResources);
        this.videoQualityOverride = Optional.fromNullable(builder.videoQualityOverride);
        this.audioQualityOverride = Optional.fromNullable(builder.audioQualityOverride);
        this.frameRateOverride = Optional.fromNullable(builder.frameRateOverride);
        this.videoCodecOverride = Optional.fromNullable(builder.videoCodecOverride);
        this.streamingTechnologyOverride = Optional.fromNullable(builder.streamingTechnologyOverride);
        this.hdrFormatsOverride = Optional.fromNullable(builder.hdrFormatsOverride);
        this.fragmentRepresentation = Optional.fromNullable(builder.fragmentRepresentation);
        this.pdcsVersion = Optional.fromNullable(builder.pdcsVersion);
        this.vodStreamSupportOverride = Optional.fromNullable(builder.vodStreamSupportOverride);
        this.drmOverride = Optional.fromNullable(builder.drmOverride);
    }

    /**
     * Two instances are equal only when all fourteen Optionals are equal pairwise. Objects.equal
     * treats two absent Optionals as equal and compares the contents of present ones, so an absent
     * field never equals a present one.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // instanceof also rejects null, so equals(null) returns false without a separate check;
        // subclass instances pass this test.
        if (!(obj instanceof DeviceCapabilitiesOverrides)) {
            return false;
        }
        DeviceCapabilitiesOverrides deviceCapabilitiesOverrides = (DeviceCapabilitiesOverrides) obj;
        // The chain of && stops at the first field that differs.
        if (Objects.equal(this.protocolOverride, deviceCapabilitiesOverrides.protocolOverride) && Objects.equal(this.bitrateAdaptationsOverride, deviceCapabilitiesOverrides.bitrateAdaptationsOverride) && Objects.equal(this.adInsertionTypeOverride, deviceCapabilitiesOverrides.adInsertionTypeOverride) && Objects.equal(this.protocolOverrideResources, deviceCapabilitiesOverrides.protocolOverrideResources) && Objects.equal(this.videoQualityOverride, deviceCapabilitiesOverrides.videoQualityOverride) && Objects.equal(this.audioQualityOverride, deviceCapabilitiesOverrides.audioQualityOverride) && Objects.equal(this.frameRateOverride, deviceCapabilitiesOverrides.frameRateOverride) && Objects.equal(this.videoCodecOverride, deviceCapabilitiesOverrides.videoCodecOverride) && Objects.equal(this.streamingTechnologyOverride, deviceCapabilitiesOverrides.streamingTechnologyOverride) && Objects.equal(this.hdrFormatsOverride, deviceCapabilitiesOverrides.hdrFormatsOverride) && Objects.equal(this.fragmentRepresentation, deviceCapabilitiesOverrides.fragmentRepresentation) && Objects.equal(this.pdcsVersion, deviceCapabilitiesOverrides.pdcsVersion) && Objects.equal(this.vodStreamSupportOverride, deviceCapabilitiesOverrides.vodStreamSupportOverride) && Objects.equal(this.drmOverride, deviceCapabilitiesOverrides.drmOverride)) {
            return true;
        }
        return false;
    }

    public int hashCode() {
        // Hashes exactly the fields equals compares, in a fixed array order, so equal instances
        // always give equal hashes.
        return Arrays.hashCode(new Object[]{this.protocolOverride, this.bitrateAdaptationsOverride, this.adInsertionTypeOverride, this.protocolOverrideResources, this.videoQualityOverride, this.audioQualityOverride, this.frameRateOverride, this.videoCodecOverride, this.streamingTechnologyOverride, this.hdrFormatsOverride, this.fragmentRepresentation, this.pdcsVersion, this.vodStreamSupportOverride, this.drmOverride});
    }

    /**
     * Each field is added through add, so absent Optionals appear in the output as well.
     */
    public String toString() {
        MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper((Object) this);
        stringHelper.add("protocolOverride", this.protocolOverride);
        stringHelper.add("bitrateAdaptationsOverride", this.bitrateAdaptationsOverride);
        stringHelper.add("adInsertionTypeOverride", this.adInsertionTypeOverride);
        stringHelper.add("protocolOverrideResources", this.protocolOverrideResources);
        stringHelper.add("videoQualityOverride", this.videoQualityOverride);
        stringHelper.add("audioQualityOverride", this.audioQualityOverride);
        stringHelper.add("frameRateOverride", this.frameRateOverride);
        stringHelper.add("videoCodecOverride", this.videoCodecOverride);
        stringHelper.add("streamingTechnologyOverride", this.streamingTechnologyOverride);
        stringHelper.add("hdrFormatsOverride", this.hdrFormatsOverride);
        stringHelper.add("fragmentRepresentation", this.fragmentRepresentation);
        stringHelper.add("pdcsVersion", this.pdcsVersion);
        stringHelper.add("vodStreamSupportOverride", this.vodStreamSupportOverride);
        stringHelper.add("drmOverride", this.drmOverride);
        return stringHelper.toString();
    }

    /**
     * Mutable holder the parsers fill field by field, with no validation. Any field still null
     * when the constructor runs becomes absent in the built object.
     */
    public static class Builder {
        public String adInsertionTypeOverride;
        public AudioQuality audioQualityOverride;
        public ImmutableList<BitrateAdaptation> bitrateAdaptationsOverride;
        public Drm drmOverride;
        public FragmentRepresentation fragmentRepresentation;
        public FrameRate frameRateOverride;
        public ImmutableList<HdrFormat> hdrFormatsOverride;
        public Integer pdcsVersion;
        public Protocol protocolOverride;
        public ImmutableList<Resource> protocolOverrideResources;
        public StreamingTechnology streamingTechnologyOverride;
        public ImmutableList<Codec> videoCodecOverride;
        public VideoQuality videoQualityOverride;
        public String vodStreamSupportOverride;
    }

    /**
     * Turns JSON into DeviceCapabilitiesOverrides, either from a streaming JsonParser or from a
     * JsonNode tree. The per-field parsers below are created once per Parser instance and reused
     * by every call.
     */
    public static class Parser extends JacksonJsonParserBase<DeviceCapabilitiesOverrides> {
        /**
         * This instance is also used for vodStreamSupportOverride through the alias at the end of
         * this list.
         */
        private final SimpleParsers.StringParser madInsertionTypeParser = SimpleParsers.StringParser.INSTANCE;
        private final EnumParser<AudioQuality> maudioQualityParser = new EnumParser<>(AudioQuality.class);
        /**
         * Each list parser wraps an EnumParser, so a JSON array of enum names becomes an
         * ImmutableList of that enum type.
         */
        private final ListParser<BitrateAdaptation> mBitrateAdaptationsOverrideParser = ListParser.newParser(new EnumParser<>(BitrateAdaptation.class));
        private final EnumParser<Drm> mdrmParser = new EnumParser<>(Drm.class);
        private final EnumParser<FragmentRepresentation> mfragmentRepresentationParser = new EnumParser<>(FragmentRepresentation.class);
        private final EnumParser<FrameRate> mframeRateParser = new EnumParser<>(FrameRate.class);
        private final ListParser<HdrFormat> mHdrFormatsOverrideParser = ListParser.newParser(new EnumParser<>(HdrFormat.class));
        private final SimpleParsers.IntegerParser mintegerTargetParser = SimpleParsers.IntegerParser.INSTANCE;
        private final EnumParser<Protocol> mprotocolParser = new EnumParser<>(Protocol.class);
        private final ListParser<Resource> mDesiredResourcesListParser = ListParser.newParser(new EnumParser<>(Resource.class));
        private final EnumParser<StreamingTechnology> mstreamingTechnologyParser = new EnumParser<>(StreamingTechnology.class);
        private final ListParser<Codec> mVideoCodecOverrideParser = ListParser.newParser(new EnumParser<>(Codec.class));
        private final EnumParser<VideoQuality> mvideoQualityParser = new EnumParser<>(VideoQuality.class);
        /**
         * Aliases madInsertionTypeParser. Field initializers run in textual order, so this works
         * only because that field is declared above; moved higher, this.madInsertionTypeParser
         * would still be null here.
         */
        private final SimpleParsers.StringParser mvodStreamSupportOverrideParser = this.madInsertionTypeParser;

        /**
         * The ObjectMapper is handed to JacksonJsonParserBase; nothing in this class reads it
         * directly.
         */
        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Consumes tokens of one object until isInsideObject rejects a token. Fields are stored in
         * the order they appear, so for a key given twice the last successful value wins.
         */
        private DeviceCapabilitiesOverrides parseInternal(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // Precondition: the caller must already have moved the parser onto START_OBJECT. This
            // only checks the current token and does not advance past it itself.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            // Only FIELD_NAME tokens start a field; any other token seen at this level goes to the
            // else branch and is passed over.
            JsonToken jsonToken = JsonToken.FIELD_NAME;
            while (true) {
                JsonToken nextToken = jsonParser.nextToken();
                // When isInsideObject rejects the token, the builder collected so far is built,
                // and fields never seen stay absent.
                if (!JsonValidator.isInsideObject(nextToken)) {
                    return new DeviceCapabilitiesOverrides(builder, null);
                }
                if (nextToken == jsonToken) {
                    String currentName = jsonParser.getCurrentName();
                    // Moves from the field name onto its value. The null check and the field
                    // parser both start from this value token.
                    jsonParser.nextToken();
                    // The value's first token can be VALUE_NULL, a scalar, START_OBJECT or
                    // START_ARRAY. Only VALUE_NULL is handled here; anything else goes to the
                    // field parser.
                    JsonToken currentToken = jsonParser.getCurrentToken();
                    try {
                        // 65535, the largest char value, marks an unknown name. It matches no
                        // numbered case in the second switch, so it falls to default.
                        char c = 65535;
                        // This first switch only maps a name to an index. For example
                        // "drmOverride" gives 13, and case 13 below stores into
                        // builder.drmOverride. A String switch matches names exactly and
                        // case-sensitively.
                        switch (currentName) {
                            case "protocolOverride":
                                c = 0;
                                break;
                            case "hdrFormatsOverride":
                                c = 9;
                                break;
                            case "videoQualityOverride":
                                c = 4;
                                break;
                            case "drmOverride":
                                c = 13;
                                break;
                            case "vodStreamSupportOverride":
                                c = 12;
                                break;
                            case "frameRateOverride":
                                c = 6;
                                break;
                            case "streamingTechnologyOverride":
                                c = 8;
                                break;
                            case "audioQualityOverride":
                                c = 5;
                                break;
                            case "protocolOverrideResources":
                                c = 3;
                                break;
                            case "bitrateAdaptationsOverride":
                                c = 1;
                                break;
                            case "videoCodecOverride":
                                c = 7;
                                break;
                            case "adInsertionTypeOverride":
                                c = 2;
                                break;
                            case "pdcsVersion":
                                c = 11;
                                break;
                            case "fragmentRepresentation":
                                c = 10;
                                break;
                        }
                        // The second switch stores the parsed value. Known cases continue the loop
                        // directly, while default breaks out of the switch and the loop resumes
                        // after the try.
                        switch (c) {
                            case 0:
                                // A JSON null stores null without calling the parser, so the field
                                // ends up absent. A later null for the same key also erases an
                                // earlier value.
                                builder.protocolOverride = currentToken == JsonToken.VALUE_NULL ? null : this.mprotocolParser.parse(jsonParser);
                                // Jumps straight to the next nextToken. Unlike the default case,
                                // no skipChildren runs for a known field.
                                continue;
                            case 1:
                                // An array of BitrateAdaptation names is read through the list
                                // parser into an ImmutableList.
                                builder.bitrateAdaptationsOverride = currentToken == JsonToken.VALUE_NULL ? null : this.mBitrateAdaptationsOverrideParser.parse(jsonParser);
                                continue;
                            case 2:
                                builder.adInsertionTypeOverride = currentToken == JsonToken.VALUE_NULL ? null : this.madInsertionTypeParser.parse(jsonParser);
                                continue;
                            case 3:
                                builder.protocolOverrideResources = currentToken == JsonToken.VALUE_NULL ? null : this.mDesiredResourcesListParser.parse(jsonParser);
                                continue;
                            case 4:
                                builder.videoQualityOverride = currentToken == JsonToken.VALUE_NULL ? null : this.mvideoQualityParser.parse(jsonParser);
                                continue;
                            case 5:
                                builder.audioQualityOverride = currentToken == JsonToken.VALUE_NULL ? null : this.maudioQualityParser.parse(jsonParser);
                                continue;
                            case 6:
                                builder.frameRateOverride = currentToken == JsonToken.VALUE_NULL ? null : this.mframeRateParser.parse(jsonParser);
                                continue;
                            case 7:
                                builder.videoCodecOverride = currentToken == JsonToken.VALUE_NULL ? null : this.mVideoCodecOverrideParser.parse(jsonParser);
                                continue;
                            case 8:
                                builder.streamingTechnologyOverride = currentToken == JsonToken.VALUE_NULL ? null : this.mstreamingTechnologyParser.parse(jsonParser);
                                continue;
                            case 9:
                                builder.hdrFormatsOverride = currentToken == JsonToken.VALUE_NULL ? null : this.mHdrFormatsOverrideParser.parse(jsonParser);
                                continue;
                            case 10:
                                builder.fragmentRepresentation = currentToken == JsonToken.VALUE_NULL ? null : this.mfragmentRepresentationParser.parse(jsonParser);
                                continue;
                            case 11:
                                // pdcsVersion is the one integer field; a JSON null leaves it
                                // absent rather than zero.
                                builder.pdcsVersion = currentToken == JsonToken.VALUE_NULL ? null : this.mintegerTargetParser.parse(jsonParser);
                                continue;
                            case 12:
                                builder.vodStreamSupportOverride = currentToken == JsonToken.VALUE_NULL ? null : this.mvodStreamSupportOverrideParser.parse(jsonParser);
                                continue;
                            case 13:
                                builder.drmOverride = currentToken == JsonToken.VALUE_NULL ? null : this.mdrmParser.parse(jsonParser);
                                continue;
                            default:
                                // For an unknown field, skipChildren passes over a whole nested
                                // object or array and does nothing for a scalar value. The next
                                // nextToken then lands on the following field name.
                                jsonParser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        // Only JsonContractException is caught. IOException, including
                        // JsonParseException, still ends the whole parse. The failed field keeps
                        // whatever the builder held before, usually null, and the loop goes on
                        // with the next token.
                        ServiceTypesProxy instance = ServiceTypesProxy.SingletonHolder.INSTANCE;
                        // The exception goes to ServiceTypesProxy along with a message that
                        // outline26 makes from the field name.
                        instance.exception(e, GeneratedOutlineSupport.outline26(currentName, " failed to parse when parsing DeviceCapabilitiesOverrides so we may drop this from the response (if field was required). Will try to continue parsing."));
                    }
                } else {
                    // Tokens other than FIELD_NAME at this level are passed over without being
                    // read.
                    continue;
                }
            }
        }

        /**
         * Tree counterpart of the streaming method. It uses the same name-to-index mapping and the
         * same null handling, but walks the node's field names, so no token position has to be
         * tracked and unknown names need no skipping.
         */
        private DeviceCapabilitiesOverrides parseInternal(JsonNode jsonNode) throws IOException, JsonContractException {
            // Runs before the builder exists and before any field is read.
            JsonParsingUtils.throwIfNotObject(jsonNode, "DeviceCapabilitiesOverrides");
            Builder builder = new Builder();
            // Iterates only this object's own keys; nested values are handed whole to the field
            // parsers.
            Iterator fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                String str = (String) fieldNames.next();
                // get returns the value node for this key. Jackson represents a JSON null as a
                // node whose isNull() is true, not as Java null.
                JsonNode jsonNode2 = jsonNode.get(str);
                try {
                    // Uses the same 65535 marker for unknown names as the streaming version.
                    char c = 65535;
                    switch (str) {
                        case "protocolOverride":
                            c = 0;
                            break;
                        case "hdrFormatsOverride":
                            c = 9;
                            break;
                        case "videoQualityOverride":
                            c = 4;
                            break;
                        case "drmOverride":
                            c = 13;
                            break;
                        case "vodStreamSupportOverride":
                            c = 12;
                            break;
                        case "frameRateOverride":
                            c = 6;
                            break;
                        case "streamingTechnologyOverride":
                            c = 8;
                            break;
                        case "audioQualityOverride":
                            c = 5;
                            break;
                        case "protocolOverrideResources":
                            c = 3;
                            break;
                        case "bitrateAdaptationsOverride":
                            c = 1;
                            break;
                        case "videoCodecOverride":
                            c = 7;
                            break;
                        case "adInsertionTypeOverride":
                            c = 2;
                            break;
                        case "pdcsVersion":
                            c = 11;
                            break;
                        case "fragmentRepresentation":
                            c = 10;
                            break;
                    }
                    // There is no default case: an unknown name leaves c at 65535 and is simply
                    // ignored.
                    switch (c) {
                        case 0:
                            // isNull() sends a JSON null to absent without calling the parser,
                            // matching the streaming version.
                            builder.protocolOverride = jsonNode2.isNull() ? null : this.mprotocolParser.parse(jsonNode2);
                            break;
                        case 1:
                            builder.bitrateAdaptationsOverride = jsonNode2.isNull() ? null : this.mBitrateAdaptationsOverrideParser.parse(jsonNode2);
                            break;
                        case 2:
                            builder.adInsertionTypeOverride = jsonNode2.isNull() ? null : this.madInsertionTypeParser.parse(jsonNode2);
                            break;
                        case 3:
                            builder.protocolOverrideResources = jsonNode2.isNull() ? null : this.mDesiredResourcesListParser.parse(jsonNode2);
                            break;
                        case 4:
                            builder.videoQualityOverride = jsonNode2.isNull() ? null : this.mvideoQualityParser.parse(jsonNode2);
                            break;
                        case 5:
                            builder.audioQualityOverride = jsonNode2.isNull() ? null : this.maudioQualityParser.parse(jsonNode2);
                            break;
                        case 6:
                            builder.frameRateOverride = jsonNode2.isNull() ? null : this.mframeRateParser.parse(jsonNode2);
                            break;
                        case 7:
                            builder.videoCodecOverride = jsonNode2.isNull() ? null : this.mVideoCodecOverrideParser.parse(jsonNode2);
                            break;
                        case 8:
                            builder.streamingTechnologyOverride = jsonNode2.isNull() ? null : this.mstreamingTechnologyParser.parse(jsonNode2);
                            break;
                        case 9:
                            builder.hdrFormatsOverride = jsonNode2.isNull() ? null : this.mHdrFormatsOverrideParser.parse(jsonNode2);
                            break;
                        case 10:
                            builder.fragmentRepresentation = jsonNode2.isNull() ? null : this.mfragmentRepresentationParser.parse(jsonNode2);
                            break;
                        case 11:
                            // As in the streaming version, null here means absent, not zero.
                            builder.pdcsVersion = jsonNode2.isNull() ? null : this.mintegerTargetParser.parse(jsonNode2);
                            break;
                        case 12:
                            builder.vodStreamSupportOverride = jsonNode2.isNull() ? null : this.mvodStreamSupportOverrideParser.parse(jsonNode2);
                            break;
                        case 13:
                            builder.drmOverride = jsonNode2.isNull() ? null : this.mdrmParser.parse(jsonNode2);
                            break;
                    }
                } catch (JsonContractException e) {
                    // Failure handling mirrors the streaming version. The exception is reported
                    // with a message made from the key, the builder field is left as it was, and
                    // the next key is read.
                    ServiceTypesProxy instance = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    instance.exception(e, GeneratedOutlineSupport.outline26(str, " failed to parse when parsing DeviceCapabilitiesOverrides so we may drop this from the response (if field was required). Will try to continue parsing."));
                }
            }
            // Built once every key has been visited, so an object with no recognised keys gives an
            // instance with every Optional absent.
            return new DeviceCapabilitiesOverrides(builder, null);
        }

        /**
         * Public entry point for streaming input, with the same precondition as parseInternal: the
         * parser must be on START_OBJECT.
         */
        public DeviceCapabilitiesOverrides parse(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy instance = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The object returned by beginTrace is handed back to endTrace. This trace name
            // differs from the tree path's "ParseTree" name.
            Object beginTrace = instance.beginTrace("DeviceCapabilitiesOverrides:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                // Placed in finally, so the trace is closed even when parseInternal throws.
                instance.endTrace(beginTrace);
            }
        }

        /**
         * Public entry point for tree input. It traces exactly like the streaming entry point and
         * closes the trace in finally as well.
         */
        public DeviceCapabilitiesOverrides parse(JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy instance = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object beginTrace = instance.beginTrace("DeviceCapabilitiesOverrides:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                instance.endTrace(beginTrace);
            }
        }
    }
}
