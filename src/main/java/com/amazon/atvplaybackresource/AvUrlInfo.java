/*
 * Describes one audio/video URL entry: optional url, origin, cacheKey and bitrate strings plus
 * audio and video quality enums, read from JSON by the nested Jackson-based parser. Parsing can
 * start from a streaming JsonParser or from a JsonNode tree. Both paths fill the public Builder
 * and pass it straight to the private constructor, which wraps every field in Optional. Quality
 * values go through EnumParser instances bound to AudioQuality and VideoQuality, and strings go
 * through StringParser.INSTANCE. Each public parse call is bracketed by a trace on the
 * ServiceTypesProxy singleton. A field that fails its contract is logged and left absent while
 * parsing continues.
 */
package com.amazon.atvplaybackresource;

import com.amazon.atvplaybackdevice.types.AudioQuality;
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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class AvUrlInfo {
    /**
     * Absent for a missing key, a JSON null, or a value the enum parser rejected.
     */
    public final Optional<AudioQuality> audioQuality;
    /**
     * Kept as the raw string from JSON; nothing here converts it to a number.
     */
    public final Optional<String> bitrate;
    public final Optional<String> cacheKey;
    public final Optional<String> origin;
    public final Optional<String> url;
    public final Optional<VideoQuality> videoQuality;

    /**
     * Has no build method. The parser hands it directly to the private AvUrlInfo constructor,
     * which it can reach because Parser is nested in AvUrlInfo.
     */
    public static class Builder {
        public AudioQuality audioQuality;
        public String bitrate;
        public String cacheKey;
        public String origin;
        public String url;
        public VideoQuality videoQuality;
    }

    public static class Parser extends JacksonJsonParserBase<AvUrlInfo> {
        /**
         * Each Parser instance creates its own enum parsers bound to the enum class. The four
         * StringParser fields all point to the same INSTANCE and differ only in name.
         */
        private final EnumParser<AudioQuality> maudioQualityParser = new EnumParser<>(AudioQuality.class);
        private final SimpleParsers.StringParser mbitrateParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mcacheKeyIDParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser murlParser = SimpleParsers.StringParser.INSTANCE;
        private final EnumParser<VideoQuality> mvideoQualityParser = new EnumParser<>(VideoQuality.class);
        private final SimpleParsers.StringParser mstringTargetParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Tree path: throws before building anything if json is not an object. Otherwise it
         * returns an AvUrlInfo even when every field is missing.
         */
        private AvUrlInfo parseInternal(JsonNode json) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(json, "AvUrlInfo");
            AvUrlInfo.Builder builder = new AvUrlInfo.Builder();
            Iterator fieldNames = json.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = (String) fieldNames.next();
                JsonNode elemValue = json.get(fieldName);
                try {
                    // 65535 is the no-match sentinel, and the second switch has no default branch.
                    // For example, a key "codec" leaves c at 65535, so no builder field changes
                    // and the key is ignored.
                    char c = 65535;
                    // Maps each known key to a slot index; the indices only need to agree with the
                    // case labels of the switch below.
                    switch (fieldName) {
                        case "videoQuality":
                            c = 5;
                            break;
                        case "audioQuality":
                            c = 1;
                            break;
                        case "origin":
                            c = 4;
                            break;
                        case "cacheKey":
                            c = 0;
                            break;
                        case "url":
                            c = 3;
                            break;
                        case "bitrate":
                            c = 2;
                            break;
                    }
                    switch (c) {
                        case 0:
                            builder.cacheKey = !elemValue.isNull() ? mcacheKeyIDParser.parse(elemValue) : null;
                            break;
                        case 1:
                            // If the enum parser throws JsonContractException for a non-null
                            // audioQuality, the catch below logs it and audioQuality stays absent.
                            builder.audioQuality = !elemValue.isNull() ? maudioQualityParser.parse(elemValue) : null;
                            break;
                        case 2:
                            builder.bitrate = !elemValue.isNull() ? mbitrateParser.parse(elemValue) : null;
                            break;
                        case 3:
                            builder.url = !elemValue.isNull() ? murlParser.parse(elemValue) : null;
                            break;
                        case 4:
                            builder.origin = !elemValue.isNull() ? mstringTargetParser.parse(elemValue) : null;
                            break;
                        case 5:
                            builder.videoQuality = !elemValue.isNull() ? mvideoQualityParser.parse(elemValue) : null;
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing AvUrlInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Built even when every field failed or was absent, so callers must check each
            // Optional.
            return new AvUrlInfo(builder);
        }

        @Override
        public AvUrlInfo parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block always passes this handle to endTrace, even when parsing throws.
            Object beginTrace = serviceTypesProxy.beginTrace("AvUrlInfo:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(beginTrace);
            }
        }

        @Override
        public AvUrlInfo parse(JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object beginTrace = serviceTypesProxy.beginTrace("AvUrlInfo:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(beginTrace);
            }
        }

        /**
         * Streaming path: the parser must start on START_OBJECT. The loop returns as soon as
         * nextToken yields a token isInsideObject rejects.
         */
        private AvUrlInfo parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            JsonToken token;
            AvUrlInfo.Builder builder = new AvUrlInfo.Builder();
            JsonToken current = parser.getCurrentToken();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, current, parser);
            while (true) {
                // Advance to the next field name, or finish when the object ends
                do {
                    token = parser.nextToken();
                    if (!JsonValidator.isInsideObject(token)) {
                        return new AvUrlInfo(builder);
                    }
                } while (JsonToken.FIELD_NAME != token);
                String fieldName = parser.getCurrentName();
                // Moves onto the value so elemToken can be tested for VALUE_NULL before any
                // sub-parser reads it.
                parser.nextToken();
                JsonToken elemToken = parser.getCurrentToken();
                try {
                    char c = 65535;
                    switch (fieldName) {
                        case "videoQuality":
                            c = 5;
                            break;
                        case "audioQuality":
                            c = 1;
                            break;
                        case "origin":
                            c = 4;
                            break;
                        case "cacheKey":
                            c = 0;
                            break;
                        case "url":
                            c = 3;
                            break;
                        case "bitrate":
                            c = 2;
                            break;
                    }
                    switch (c) {
                        case 0:
                            // Checking the token type first means JSON null never reaches a
                            // sub-parser and simply leaves the field absent.
                            builder.cacheKey = elemToken != JsonToken.VALUE_NULL ? mcacheKeyIDParser.parse(parser) : null;
                            break;
                        case 1:
                            builder.audioQuality = elemToken != JsonToken.VALUE_NULL ? maudioQualityParser.parse(parser) : null;
                            break;
                        case 2:
                            builder.bitrate = elemToken != JsonToken.VALUE_NULL ? mbitrateParser.parse(parser) : null;
                            break;
                        case 3:
                            builder.url = elemToken != JsonToken.VALUE_NULL ? murlParser.parse(parser) : null;
                            break;
                        case 4:
                            builder.origin = elemToken != JsonToken.VALUE_NULL ? mstringTargetParser.parse(parser) : null;
                            break;
                        case 5:
                            builder.videoQuality = elemToken != JsonToken.VALUE_NULL ? mvideoQualityParser.parse(parser) : null;
                            break;
                        default:
                            // Unlike the tree path, the streaming path needs this default.
                            // skipChildren moves past an unknown object or array value so the next
                            // nextToken starts at the following field.
                            parser.skipChildren();
                            break;
                    }
                } catch (JsonContractException e) {
                    // Logged and swallowed, so the loop continues with the next nextToken and the
                    // failed field stays absent.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing AvUrlInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
        }
    }

    /**
     * Assignment order here has no effect; each field is wrapped independently with fromNullable.
     */
    private AvUrlInfo(AvUrlInfo.Builder builder) {
        this.cacheKey = Optional.fromNullable(builder.cacheKey);
        this.audioQuality = Optional.fromNullable(builder.audioQuality);
        this.bitrate = Optional.fromNullable(builder.bitrate);
        this.url = Optional.fromNullable(builder.url);
        this.origin = Optional.fromNullable(builder.origin);
        this.videoQuality = Optional.fromNullable(builder.videoQuality);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof AvUrlInfo)) {
            return false;
        }
        AvUrlInfo otherWrapper = (AvUrlInfo) other;
        // Compares all six Optionals, so two entries that differ only in origin or cacheKey are
        // not equal.
        return Objects.equal(this.cacheKey, otherWrapper.cacheKey) && Objects.equal(this.audioQuality, otherWrapper.audioQuality) && Objects.equal(this.bitrate, otherWrapper.bitrate) && Objects.equal(this.url, otherWrapper.url) && Objects.equal(this.origin, otherWrapper.origin) && Objects.equal(this.videoQuality, otherWrapper.videoQuality);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, keeping hashCode consistent with
        // equals.
        return Arrays.hashCode(new Object[]{this.cacheKey, this.audioQuality, this.bitrate, this.url, this.origin, this.videoQuality});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        // Output lists fields in this fixed order, and absent values appear in their Optional
        // form.
        helper.add("cacheKey", this.cacheKey);
        helper.add("audioQuality", this.audioQuality);
        helper.add("bitrate", this.bitrate);
        helper.add("url", this.url);
        helper.add("origin", this.origin);
        helper.add("videoQuality", this.videoQuality);
        return helper.toString();
    }
}
