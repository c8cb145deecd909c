/*
 * Holds one title request's rendition settings as an immutable value and reads it from JSON. A
 * JSON object, given either as a streaming Jackson parser or as a tree node, enters one of the two
 * Parser.parse methods, each wrapped in a trace. The matching private parseInternal fills a
 * mutable Builder field by field and checks the two required fields. The Builder then goes to the
 * constructor, which wraps the six optional settings in Optional and rejects a missing titleId or
 * videoMaterialType. equals, hashCode and toString all cover the same eight fields.
 */
package com.amazon.atvplaybackresource;

import com.amazon.atvplaybackdevice.types.AudioQuality;
import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.atvplaybackdevice.types.VideoQuality;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * All fields are final, and optional ones hold Optional.absent() rather than null, so callers test
 * isPresent() instead of checking for null.
 */
public class RequestTitleRendition {
    public final Optional<String> audioTrackId;
    public final Optional<AudioQuality> desiredAudioQuality;
    public final Optional<VideoQuality> desiredVideoQuality;
    /**
     * Both bitrates stay as the raw JSON strings; nothing here converts them to numbers or checks
     * their range.
     */
    public final Optional<String> videoMaxBitrate;
    public final Optional<String> videoMinBitrate;
    /**
     * Required: never null in a built instance, because the constructor rejects null here and for
     * videoMaterialType.
     */
    public final String titleId;
    public final VideoMaterialType videoMaterialType;
    public final Optional<String> siteSectionId;

    /**
     * Reads each Builder field once into a final field, so changing the Builder afterwards does
     * not change this instance; a null optional field becomes Optional.absent().
     */
    public RequestTitleRendition(Builder builder) {
        this.desiredVideoQuality = Optional.fromNullable(builder.desiredVideoQuality);
        this.audioTrackId = Optional.fromNullable(builder.audioTrackId);
        this.videoMinBitrate = Optional.fromNullable(builder.videoMinBitrate);
        // Throws NullPointerException with this message if titleId is unset; the Parser checks the
        // same two fields before calling, so this check mainly catches Builders filled by hand.
        this.titleId = (String) Preconditions.checkNotNull(builder.titleId, "Unexpected null field: titleId");
        this.videoMaterialType = (VideoMaterialType) Preconditions.checkNotNull(builder.videoMaterialType, "Unexpected null field: videoMaterialType");
        this.siteSectionId = Optional.fromNullable(builder.siteSectionId);
        this.videoMaxBitrate = Optional.fromNullable(builder.videoMaxBitrate);
        this.desiredAudioQuality = Optional.fromNullable(builder.desiredAudioQuality);
    }

    /**
     * The nested ifs return true only when all eight fields match; Optional equality compares
     * contents, so two instances with the same titleId and videoMaterialType and every optional
     * field absent are equal.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof RequestTitleRendition)) {
            return false;
        }
        RequestTitleRendition that = (RequestTitleRendition) obj;
        if (Objects.equal(this.desiredVideoQuality, that.desiredVideoQuality)) {
            if (Objects.equal(this.audioTrackId, that.audioTrackId)) {
                if (Objects.equal(this.videoMinBitrate, that.videoMinBitrate) && Objects.equal(this.titleId, that.titleId) && Objects.equal(this.videoMaterialType, that.videoMaterialType) && Objects.equal(this.siteSectionId, that.siteSectionId) && Objects.equal(this.videoMaxBitrate, that.videoMaxBitrate) && Objects.equal(this.desiredAudioQuality, that.desiredAudioQuality)) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Hashes the same eight fields that equals compares, so equal instances give equal hash codes;
     * a field added to one method must be added to the other.
     */
    public int hashCode() {
        return Arrays.hashCode(new Object[]{this.desiredVideoQuality, this.audioTrackId, this.videoMinBitrate, this.titleId, this.videoMaterialType, this.siteSectionId, this.videoMaxBitrate, this.desiredAudioQuality});
    }

    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper((Object) this);
        helper.add("desiredVideoQuality", this.desiredVideoQuality);
        helper.add("audioTrackId", this.audioTrackId);
        helper.add("videoMinBitrate", this.videoMinBitrate);
        helper.add("titleId", this.titleId);
        helper.add("videoMaterialType", this.videoMaterialType);
        helper.add("siteSectionId", this.siteSectionId);
        helper.add("videoMaxBitrate", this.videoMaxBitrate);
        helper.add("desiredAudioQuality", this.desiredAudioQuality);
        return helper.toString();
    }

    /**
     * Mutable staging area with no checks of its own; any field may stay null until the
     * constructor runs, and only titleId and videoMaterialType must be set by then.
     */
    public static class Builder {
        public String audioTrackId;
        public AudioQuality desiredAudioQuality;
        public VideoQuality desiredVideoQuality;
        public String siteSectionId;
        public String titleId;
        public VideoMaterialType videoMaterialType;
        public String videoMaxBitrate;
        public String videoMinBitrate;
    }

    public static class Parser extends JacksonJsonParserBase<RequestTitleRendition> {
        /**
         * One shared StringParser instance serves every string field; the next two fields alias
         * it.
         */
        private final SimpleParsers.StringParser maudioTrackIdParser = SimpleParsers.StringParser.INSTANCE;
        private final EnumParser<AudioQuality> maudioQualityParser = new EnumParser<>(AudioQuality.class);
        /**
         * Field initializers run top to bottom, so this copy reads an already assigned field;
         * moving it above maudioTrackIdParser would leave it null.
         */
        private final SimpleParsers.StringParser mstringTargetParser = this.maudioTrackIdParser;
        private final SimpleParsers.StringParser mtitleIdParser = this.mstringTargetParser;
        private final EnumParser<VideoMaterialType> mvideoMaterialTypeParser = new EnumParser<>(VideoMaterialType.class);
        private final EnumParser<VideoQuality> mvideoQualityParser = new EnumParser<>(VideoQuality.class);

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Streaming entry point; the parser must already sit on the START_OBJECT token of the
         * object to read.
         */
        public RequestTitleRendition parse(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy servicetypesproxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceHandle = servicetypesproxy.beginTrace("RequestTitleRendition:Parse");
            try {
                RequestTitleRendition parseInternal = parseInternal(jsonParser);
                return parseInternal;
            } finally {
                // Ending the trace in finally closes it even when parsing throws, so every
                // beginTrace has a matching endTrace.
                servicetypesproxy.endTrace(traceHandle);
            }
        }

        /**
         * Tree entry point for an already read JsonNode; same result as the streaming path, traced
         * under a separate name.
         */
        public RequestTitleRendition parse(JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy servicetypesproxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceHandle = servicetypesproxy.beginTrace("RequestTitleRendition:ParseTree");
            try {
                RequestTitleRendition parseInternal = parseInternal(jsonNode);
                return parseInternal;
            } finally {
                servicetypesproxy.endTrace(traceHandle);
            }
        }

        /**
         * Walks the object's tokens once, storing each known field into the Builder, then checks
         * the required fields; if a key repeats, the later value overwrites the earlier one.
         */
        private RequestTitleRendition parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // Fails at once unless the current token opens an object, so the loop below never
            // starts mid-structure.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                JsonToken jsontoken = parser.nextToken();
                // The loop ends at the first token that is not inside the object, so the parser is
                // left at the object's end for the caller.
                if (!JsonValidator.isInsideObject(jsontoken)) {
                    break;
                } else if (jsontoken == JsonToken.FIELD_NAME) {
                    String fieldName = parser.getCurrentName();
                    // Advances from the field name to its value, so each value parser and
                    // skipChildren start on the value token.
                    parser.nextToken();
                    JsonToken fieldValueToken = parser.getCurrentToken();
                    // Two steps: the name picks an index, then the index picks the action; an
                    // unknown name keeps -1 and reaches the default branch.
                    int fieldIndex = -1;
                    try {
                        switch (fieldName) {
                            case "videoMaxBitrate":
                                fieldIndex = 0;
                                break;
                            case "titleId":
                                fieldIndex = 1;
                                break;
                            case "desiredAudioQuality":
                                fieldIndex = 2;
                                break;
                            case "videoMaterialType":
                                fieldIndex = 3;
                                break;
                            case "desiredVideoQuality":
                                fieldIndex = 4;
                                break;
                            case "videoMinBitrate":
                                fieldIndex = 5;
                                break;
                            case "audioTrackId":
                                fieldIndex = 6;
                                break;
                            case "siteSectionId":
                                fieldIndex = 7;
                                break;
                            default:
                                break;
                        }
                        switch (fieldIndex) {
                            case 0:
                                String parse;
                                // An explicit JSON null is stored as null, the same as an absent
                                // key, so it ends up as Optional.absent().
                                if (fieldValueToken != JsonToken.VALUE_NULL) {
                                    parse = this.mstringTargetParser.parse(parser);
                                } else {
                                    parse = null;
                                }
                                builder.videoMaxBitrate = parse;
                                break;
                            case 1:
                                // A null titleId is stored here without error; it is rejected only
                                // by the required-field check after the loop.
                                builder.titleId = fieldValueToken == JsonToken.VALUE_NULL ? null : this.mtitleIdParser.parse(parser);
                                break;
                            case 2:
                                AudioQuality audioQuality;
                                if (fieldValueToken != JsonToken.VALUE_NULL) {
                                    audioQuality = (AudioQuality) this.maudioQualityParser.parse(parser);
                                } else {
                                    audioQuality = null;
                                }
                                builder.desiredAudioQuality = audioQuality;
                                break;
                            case 3:
                                VideoMaterialType videoMaterialType;
                                if (fieldValueToken != JsonToken.VALUE_NULL) {
                                    videoMaterialType = (VideoMaterialType) this.mvideoMaterialTypeParser.parse(parser);
                                } else {
                                    videoMaterialType = null;
                                }
                                builder.videoMaterialType = videoMaterialType;
                                break;
                            case 4:
                                VideoQuality videoQuality;
                                if (fieldValueToken != JsonToken.VALUE_NULL) {
                                    videoQuality = (VideoQuality) this.mvideoQualityParser.parse(parser);
                                } else {
                                    videoQuality = null;
                                }
                                builder.desiredVideoQuality = videoQuality;
                                break;
                            case 5:
                                builder.videoMinBitrate = fieldValueToken == JsonToken.VALUE_NULL ? null : this.mstringTargetParser.parse(parser);
                                break;
                            case 6:
                                builder.audioTrackId = fieldValueToken == JsonToken.VALUE_NULL ? null : this.maudioTrackIdParser.parse(parser);
                                break;
                            case 7:
                                builder.siteSectionId = fieldValueToken == JsonToken.VALUE_NULL ? null : this.mstringTargetParser.parse(parser);
                                break;
                            default:
                                // Unknown keys are skipped; for a value like {"a":[1,2]}
                                // skipChildren moves past the matching end token, so the loop's
                                // next token is the following field name, while for a scalar it
                                // does nothing.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException jsonContractException) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jsonContractException, fieldName + " failed to parse when parsing RequestTitleRendition so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Required fields are checked only after the whole object is read, so a titleId that
            // failed to parse or was null fails here rather than mid-loop.
            JsonParsingUtils.checkNotNull(builder.titleId, this, "titleId");
            JsonParsingUtils.checkNotNull(builder.videoMaterialType, this, "videoMaterialType");
            return new RequestTitleRendition(builder);
        }

        /**
         * Same field rules as the streaming version, but reads from a tree, so unknown keys need
         * no skipping.
         */
        private RequestTitleRendition parseInternal(JsonNode jsonNode) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(jsonNode, "RequestTitleRendition");
            Builder builder = new Builder();
            // Iterates over key names and looks each value up by name; nested values are separate
            // nodes, so skipping an unknown key leaves nothing to consume.
            Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = (String) fieldNames.next();
                JsonNode fieldNode = jsonNode.get(fieldName);
                int fieldIndex = -1;
                try {
                    switch (fieldName) {
                        case "videoMaxBitrate":
                            fieldIndex = 0;
                            break;
                        case "titleId":
                            fieldIndex = 1;
                            break;
                        case "desiredAudioQuality":
                            fieldIndex = 2;
                            break;
                        case "videoMaterialType":
                            fieldIndex = 3;
                            break;
                        case "desiredVideoQuality":
                            fieldIndex = 4;
                            break;
                        case "videoMinBitrate":
                            fieldIndex = 5;
                            break;
                        case "audioTrackId":
                            fieldIndex = 6;
                            break;
                        case "siteSectionId":
                            fieldIndex = 7;
                            break;
                        default:
                            break;
                    }
                    switch (fieldIndex) {
                        case 0:
                            String parse;
                            if (!fieldNode.isNull()) {
                                parse = (String) this.mstringTargetParser.parse(fieldNode);
                            } else {
                                parse = null;
                            }
                            builder.videoMaxBitrate = parse;
                            break;
                        case 1:
                            builder.titleId = fieldNode.isNull() ? null : (String) this.mtitleIdParser.parse(fieldNode);
                            break;
                        case 2:
                            AudioQuality audioQuality;
                            if (!fieldNode.isNull()) {
                                audioQuality = (AudioQuality) this.maudioQualityParser.parse(fieldNode);
                            } else {
                                audioQuality = null;
                            }
                            builder.desiredAudioQuality = audioQuality;
                            break;
                        case 3:
                            VideoMaterialType videoMaterialType;
                            if (!fieldNode.isNull()) {
                                videoMaterialType = (VideoMaterialType) this.mvideoMaterialTypeParser.parse(fieldNode);
                            } else {
                                videoMaterialType = null;
                            }
                            builder.videoMaterialType = videoMaterialType;
                            break;
                        case 4:
                            VideoQuality videoQuality;
                            if (!fieldNode.isNull()) {
                                videoQuality = (VideoQuality) this.mvideoQualityParser.parse(fieldNode);
                            } else {
                                videoQuality = null;
                            }
                            builder.desiredVideoQuality = videoQuality;
                            break;
                        case 5:
                            builder.videoMinBitrate = fieldNode.isNull() ? null : (String) this.mstringTargetParser.parse(fieldNode);
                            break;
                        case 6:
                            builder.audioTrackId = fieldNode.isNull() ? null : (String) this.maudioTrackIdParser.parse(fieldNode);
                            break;
                        case 7:
                            builder.siteSectionId = fieldNode.isNull() ? null : (String) this.mstringTargetParser.parse(fieldNode);
                            break;
                        // Unknown keys are ignored here; unlike the streaming path there is no
                        // parser position to advance.
                        default:
                            break;
                    }
                } catch (JsonContractException jsonContractException) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jsonContractException, fieldName + " failed to parse when parsing RequestTitleRendition so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Same required-field checks as the streaming path; the constructor then repeats them
            // with NullPointerException.
            JsonParsingUtils.checkNotNull(builder.titleId, this, "titleId");
            JsonParsingUtils.checkNotNull(builder.videoMaterialType, this, "videoMaterialType");
            return new RequestTitleRendition(builder);
        }
    }
}
