/*
 * Maps one JSON object of URL details into an immutable value whose six string properties are each
 * held as a Guava Optional. The nested Parser reads either from a streaming JsonParser or from an
 * already built JsonNode tree. Both paths fill a mutable Builder field by field and then hand it
 * to the constructor, which wraps each value. Each parse entry point opens a trace through the
 * ServiceTypesProxy singleton and closes it in a finally block, so the trace ends even when
 * parsing throws. A field that fails its contract check is reported and left unset while the rest
 * of the object is still read.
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
 * Instances are immutable after construction; a property is absent both when its key was missing
 * and when its JSON value was null, so callers cannot tell those two cases apart.
 */
public class AvUrlInfo {
    public final Optional<String> audioQuality;
    public final Optional<String> bitrate;
    public final Optional<String> cacheKey;
    public final Optional<String> origin;
    public final Optional<String> url;
    public final Optional<String> videoQuality;

    /**
     * Scratch holder filled by the parser, where a null field means the value was never set or was
     * JSON null; the constructor reads each field once, so changes made to the builder afterwards
     * do not reach a built instance.
     */
    public static class Builder {
        public String audioQuality;
        public String bitrate;
        public String cacheKey;
        public String origin;
        public String url;
        public String videoQuality;
    }

    /**
     * Wraps each builder value with fromNullable, turning null into Optional.absent(); no field is
     * checked for presence, so a builder with every field null yields an instance whose six
     * properties are all absent.
     */
    public AvUrlInfo(Builder builder) {
        this.origin = Optional.fromNullable(builder.origin);
        this.audioQuality = Optional.fromNullable(builder.audioQuality);
        this.bitrate = Optional.fromNullable(builder.bitrate);
        this.url = Optional.fromNullable(builder.url);
        this.videoQuality = Optional.fromNullable(builder.videoQuality);
        this.cacheKey = Optional.fromNullable(builder.cacheKey);
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof AvUrlInfo)) {
            return false;
        }
        AvUrlInfo rhs = (AvUrlInfo)object;
        // Two instances are equal only when all six Optionals match; Optional equality compares
        // the wrapped strings, so two absent values are equal and absent never equals a present
        // empty string.
        return Objects.equal(this.origin, rhs.origin) && Objects.equal(this.audioQuality, rhs.audioQuality) && Objects.equal(this.bitrate, rhs.bitrate) && Objects.equal(this.url, rhs.url) && Objects.equal(this.videoQuality, rhs.videoQuality) && Objects.equal(this.cacheKey, rhs.cacheKey);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, which keeps equal instances at equal
        // hash codes; keep the two lists in step when adding a property.
        return Arrays.hashCode(new Object[]{this.origin, this.audioQuality, this.bitrate, this.url, this.videoQuality, this.cacheKey});
    }

    @Override
    public String toString() {
        // Produces text such as AvUrlInfo{origin=Optional.absent(), ..., url=Optional.of(u), ...},
        // printing every property with absent ones included.
        MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("origin", this.origin);
        stringHelper.add("audioQuality", this.audioQuality);
        stringHelper.add("bitrate", this.bitrate);
        stringHelper.add("url", this.url);
        stringHelper.add("videoQuality", this.videoQuality);
        stringHelper.add("cacheKey", this.cacheKey);
        return stringHelper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<AvUrlInfo> {
        /**
         * All three parser fields refer to the single StringParser.INSTANCE, because each later
         * initializer copies the field declared just above it; the declaration order must stay as
         * it is.
         */
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mAudioFormatParser = this.mStringParser;
        private final SimpleParsers.StringParser mVideoQualityParser = this.mAudioFormatParser;

        public Parser(ObjectMapper parser) {
            super(parser);
        }

        @Override
        public AvUrlInfo parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object cookie = serviceTypesProxy.beginTrace("AvUrlInfo:Parse");
            try {
                AvUrlInfo parseInternal = parseInternal(parser);
                return parseInternal;
            } finally {
                serviceTypesProxy.endTrace(cookie);
            }
        }

        @Override
        public AvUrlInfo parse(JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object cookie = serviceTypesProxy.beginTrace("AvUrlInfo:ParseTree");
            try {
                AvUrlInfo parseInternal = parseInternal(node);
                return parseInternal;
            } finally {
                serviceTypesProxy.endTrace(cookie);
            }
        }

        /**
         * Builds the object from a streaming parser already positioned on the object's
         * START_OBJECT token, reading key-value pairs until JsonValidator.isInsideObject rejects
         * the next token.
         */
        private AvUrlInfo parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                JsonToken token = parser.getCurrentToken();
                if (token == JsonToken.FIELD_NAME) {
                    String name = parser.getCurrentName();
                    // Moves from the field name onto its value so that both the null check and the
                    // value parser below see the value token.
                    parser.nextToken();
                    JsonToken fieldToken = parser.getCurrentToken();
                    try {
                        // Dispatch runs in two steps: the name is first mapped to a code, and then
                        // the code picks the builder field. An unknown name keeps c at -1 and
                        // reaches the default branch. The codes follow the order of the second
                        // switch rather than the order of the names, so cacheKey is 5 even though
                        // it is matched third.
                        int c = -1;
                        switch (name) {
                            case "origin":
                                c = 0;
                                break;
                            case "audioQuality":
                                c = 1;
                                break;
                            case "cacheKey":
                                c = 5;
                                break;
                            case "bitrate":
                                c = 2;
                                break;
                            case "url":
                                c = 3;
                                break;
                            case "videoQuality":
                                c = 4;
                                break;
                            default:
                                break;
                        }
                        switch (c) {
                            case 0:
                                // A JSON null leaves the builder field null without calling the
                                // value parser; a repeated key overwrites the earlier value, so
                                // the last occurrence wins.
                                builder.origin = fieldToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser);
                                break;
                            case 1:
                                builder.audioQuality = fieldToken == JsonToken.VALUE_NULL ? null : this.mAudioFormatParser.parse(parser);
                                break;
                            case 2:
                                builder.bitrate = fieldToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser);
                                break;
                            case 3:
                                builder.url = fieldToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser);
                                break;
                            case 4:
                                builder.videoQuality = fieldToken == JsonToken.VALUE_NULL ? null : this.mVideoQualityParser.parse(parser);
                                break;
                            case 5:
                                builder.cacheKey = fieldToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser);
                                break;
                            default:
                                // Unknown keys are skipped. For an object or array value,
                                // skipChildren moves past its matching end token so that its inner
                                // fields are not read as fields of this object, while a scalar
                                // value is left as is. For example, {"url":"u","extra":{"a":1}}
                                // sets only url.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException jce) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, name + " failed to parse when parsing AvUrlInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            return new AvUrlInfo(builder);
        }

        /**
         * Tree counterpart of the streaming version; it walks the object's field names instead of
         * tokens and uses isNull on each child node where the streaming code compares against
         * VALUE_NULL.
         */
        private AvUrlInfo parseInternal(JsonNode node) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "AvUrlInfo");
            Builder builder = new Builder();
            // Names come from the tree, which keeps a single entry per key, so unlike the
            // streaming path no field is assigned twice.
            Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                String name = fieldNames.next();
                JsonNode fieldNode = node.get(name);
                try {
                    int c = -1;
                    switch (name) {
                        case "origin":
                            c = 0;
                            break;
                        case "audioQuality":
                            c = 1;
                            break;
                        case "cacheKey":
                            c = 5;
                            break;
                        case "bitrate":
                            c = 2;
                            break;
                        case "url":
                            c = 3;
                            break;
                        case "videoQuality":
                            c = 4;
                            break;
                        default:
                            break;
                    }
                    switch (c) {
                        case 0:
                            builder.origin = fieldNode.isNull() ? null : this.mStringParser.parse(fieldNode);
                            break;
                        case 1:
                            builder.audioQuality = fieldNode.isNull() ? null : this.mAudioFormatParser.parse(fieldNode);
                            break;
                        case 2:
                            builder.bitrate = fieldNode.isNull() ? null : this.mStringParser.parse(fieldNode);
                            break;
                        case 3:
                            builder.url = fieldNode.isNull() ? null : this.mStringParser.parse(fieldNode);
                            break;
                        case 4:
                            builder.videoQuality = fieldNode.isNull() ? null : this.mVideoQualityParser.parse(fieldNode);
                            break;
                        case 5:
                            builder.cacheKey = fieldNode.isNull() ? null : this.mStringParser.parse(fieldNode);
                            break;
                        // Unknown keys need no skipping here because the whole tree is already in
                        // memory.
                        default:
                            break;
                    }
                } catch (JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, name + " failed to parse when parsing AvUrlInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new AvUrlInfo(builder);
        }
    }
}
