/*
 * Reads a live channel card from JSON, either by streaming tokens or from a parsed tree, and holds
 * it as an immutable value that adds a channel schedule, image, channel ID and text to the fields
 * of its LinkItem parent. Both parse paths fill a mutable Builder field by field and hand nested
 * values to per-type parsers created once in the Parser constructor. They then check the required
 * fields and pass the Builder to the constructor. A field whose value fails a contract check is
 * logged and skipped so the rest of the object still parses. The constructor rejects a null
 * schedule, image, channel ID or text with a NullPointerException, and equals and hashCode cover
 * these four fields plus the parent's state.
 */
package com.amazon.atv.xrayv2;

import com.amazon.atv.discovery.Analytics;
import com.amazon.atv.schedule.ChannelSchedule;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * A channel with view and schedule data as well as actions
 */
public class LiveChannelCard extends LinkItem
{
    /**
     * Holds one sub-parser per field type, all built from the same ObjectMapper; its own fields
     * keep no per-parse state, because every parse call creates a fresh Builder.
     */
    public static class Parser extends JacksonJsonParserBase<LiveChannelCard> {
        private final SimpleParsers.StringParser mStringParser;
        private final Image.Parser mImageParser;
        private final ChannelSchedule.Parser mChannelScheduleParser;
        private final NavigationalAction.Parser mNavigationalActionParser;
        private final Analytics.Parser mAnalyticsParser;
        private final EnumParser<ItemType> mItemTypeParser;
        private final MapParser<String, String> mStringMapParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            mChannelScheduleParser = new ChannelSchedule.Parser(objectMapper);
            mItemTypeParser = new EnumParser<>(ItemType.class);
            mImageParser = new Image.Parser(objectMapper);
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            // Metadata is read as a map whose keys and values both go through the same string
            // parser.
            mStringMapParser = MapParser.newParser(mStringParser, mStringParser);
            mNavigationalActionParser = new NavigationalAction.Parser(objectMapper);
        }

        @Override
        public LiveChannelCard parse( JsonParser parser )
                throws IOException, JsonParseException, JsonContractException {
            // The trace ID from beginTrace is closed in the finally block, so the trace ends even
            // when parsing throws.
            Object __id = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace(
                    "LiveChannelCard:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(__id);
            }
        }

        @Override
        public LiveChannelCard parse( JsonNode jsonNode )
                throws IOException, JsonContractException {
            // Same tracing as the streaming overload, under a separate label so tree parses are
            // recorded apart from streaming ones.
            Object __id = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace(
                    "LiveChannelCard:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(__id);
            }
        }

        private LiveChannelCard parseInternal( JsonParser parser )
                throws IOException, JsonParseException, JsonContractException {
            // Fields absent from the input keep the Builder's defaults, which for the four
            // reference fields declared in this file is null.
            Builder builder = new Builder();

            // Requires the parser to be positioned on the object's START_OBJECT token when this is
            // called.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            while (JsonValidator.isInsideObject(parser.nextToken())) {
                JsonToken fieldKeyToken;
                // Only FIELD_NAME tokens start a field; any other token the loop sees is passed
                // over.
                if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    String fieldKey = parser.getCurrentName();
                    // Advancing to the value token lets the null test below inspect it and leaves
                    // each sub-parser positioned on the value's first token.
                    parser.nextToken();
                    fieldKeyToken = parser.getCurrentToken();
                    // Each field has its own catch, so for {"version":null,"text":"A"} the version
                    // failure is logged and text is still read; the failing field keeps whatever
                    // value the Builder held before.
                    try {
                        switch(fieldKey)
                        {
                            case "channelSchedule":
                                // A JSON null explicitly stores null, so with a repeated key the
                                // last occurrence wins, even when that occurrence is null.
                                if (fieldKeyToken != JsonToken.VALUE_NULL) {
                                    builder.channelSchedule = mChannelScheduleParser.parse(parser);
                                } else {
                                    builder.channelSchedule = null;
                                }
                                break;
                            case "image":
                                if (fieldKeyToken != JsonToken.VALUE_NULL) {
                                    builder.image = mImageParser.parse(parser);
                                } else {
                                    builder.image = null;
                                }
                                break;
                            case "link":
                                if (fieldKeyToken != JsonToken.VALUE_NULL) {
                                    builder.link = mNavigationalActionParser.parse(parser);
                                } else {
                                    builder.link = null;
                                }
                                break;
                            case "channelId":
                                if (fieldKeyToken != JsonToken.VALUE_NULL) {
                                    builder.channelId = mStringParser.parse(parser);
                                } else {
                                    builder.channelId = null;
                                }
                                break;
                            // This Builder declares only channelSchedule, image, channelId and
                            // text, so this case and the others apart from text set fields
                            // inherited from LinkItem.Builder.
                            case "type":
                                if (fieldKeyToken != JsonToken.VALUE_NULL) {
                                    builder.type = mItemTypeParser.parse(parser);
                                } else {
                                    builder.type = null;
                                }
                                break;
                            case "version":
                                // version and selected are read as primitives, so a null cannot be
                                // stored; it is turned into a contract exception, which the catch
                                // below logs before moving on to the next key.
                                if (fieldKeyToken != JsonToken.VALUE_NULL) {
                                    builder.version = SimpleParsers.parsePrimitiveInt(parser);
                                } else {
                                    throw new JsonContractException(
                                            "primitive field version can't be null");
                                }
                                break;
                            case "text":
                                if (fieldKeyToken != JsonToken.VALUE_NULL) {
                                    builder.text = mStringParser.parse(parser);
                                } else {
                                    builder.text = null;
                                }
                                break;
                            case "selected":
                                if (fieldKeyToken != JsonToken.VALUE_NULL) {
                                    builder.selected = SimpleParsers.parsePrimitiveBoolean(parser);
                                } else {
                                    throw new JsonContractException(
                                            "primitive field selected can't be null");
                                }
                                break;
                            case "metadata":
                                if (fieldKeyToken != JsonToken.VALUE_NULL) {
                                    builder.metadata = mStringMapParser.parse(parser);
                                } else {
                                    builder.metadata = null;
                                }
                                break;
                            case "debugAttributes":
                                if (fieldKeyToken != JsonToken.VALUE_NULL) {
                                    builder.debugAttributes = mStringParser.parse(parser);
                                } else {
                                    builder.debugAttributes = null;
                                }
                                break;
                            case "analytics":
                                if (fieldKeyToken != JsonToken.VALUE_NULL) {
                                    builder.analytics = mAnalyticsParser.parse(parser);
                                } else {
                                    builder.analytics = null;
                                }
                                break;
                            default:
                                // Unknown keys are skipped: skipChildren passes over a whole
                                // nested object or array, and leaves a scalar in place so the next
                                // nextToken call moves past it.
                                parser.skipChildren();
                        }
                    } catch (JsonContractException exception) {
                        // The message names the failing key, e.g. "channelId failed to parse ...",
                        // and is the only record of the dropped value.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(exception, fieldKey
                                + " failed to parse when parsing LiveChannelCard so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Seven fields are checked here; selected, metadata, debugAttributes and analytics are
            // not checked at this point.
            JsonParsingUtils.checkNotNull(builder.channelSchedule, this, "channelSchedule");
            JsonParsingUtils.checkNotNull(builder.image, this, "image");
            JsonParsingUtils.checkNotNull(builder.link, this, "link");
            JsonParsingUtils.checkNotNull(builder.channelId, this, "channelId");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            // The constructor repeats the null checks on its own four fields with Guava
            // Preconditions.
            return new LiveChannelCard(builder);
        }

        /**
         * Tree form of the same parse: each key of the object node is visited in the node's
         * iteration order and mapped to the same Builder fields under the same null rules.
         */
        private LiveChannelCard parseInternal( JsonNode tree )
                throws IOException, JsonContractException {
            // Rejects a tree that is not a JSON object before any field is read, labelling the
            // error with the type name.
            JsonParsingUtils.throwIfNotObject(tree, "LiveChannelCard");
            LiveChannelCard.Builder builder = new LiveChannelCard.Builder();

            Iterator<String> fieldNames = tree.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldKey = fieldNames.next();
                JsonNode fieldTree = tree.get(fieldKey);
                try {
                    // There is no default case here: the tree is already fully read, so an unknown
                    // key needs no skipping and is simply ignored.
                    switch(fieldKey)
                    {
                        case "channelSchedule":
                            if (!fieldTree.isNull()) {
                                builder.channelSchedule = mChannelScheduleParser.parse(fieldTree);
                            } else {
                                builder.channelSchedule = null;
                            }
                            break;
                        case "image":
                            if (!fieldTree.isNull()) {
                                builder.image = mImageParser.parse(fieldTree);
                            } else {
                                builder.image = null;
                            }
                            break;
                        case "link":
                            if (!fieldTree.isNull()) {
                                builder.link = mNavigationalActionParser.parse(fieldTree);
                            } else {
                                builder.link = null;
                            }
                            break;
                        case "channelId":
                            if (!fieldTree.isNull()) {
                                builder.channelId = mStringParser.parse(fieldTree);
                            } else {
                                builder.channelId = null;
                            }
                            break;
                        case "type":
                            if (!fieldTree.isNull()) {
                                builder.type = mItemTypeParser.parse(fieldTree);
                            } else {
                                builder.type = null;
                            }
                            break;
                        case "version":
                            if (!fieldTree.isNull()) {
                                // A null version throws here too and the catch logs it, so
                                // {"version":null} leaves version at its Builder default when the
                                // required-field check below runs.
                                builder.version = SimpleParsers.parsePrimitiveInt(fieldTree);
                            } else {
                                throw new JsonContractException(
                                        "primitive field version can't be null");
                            }
                            break;
                        case "text":
                            if (!fieldTree.isNull()) {
                                builder.text = mStringParser.parse(fieldTree);
                            } else {
                                builder.text = null;
                            }
                            break;
                        case "selected":
                            if (!fieldTree.isNull()) {
                                builder.selected = SimpleParsers.parsePrimitiveBoolean(fieldTree);
                            } else {
                                throw new JsonContractException(
                                        "primitive field selected can't be null");
                            }
                            break;
                        case "metadata":
                            if (!fieldTree.isNull()) {
                                builder.metadata = mStringMapParser.parse(fieldTree);
                            } else {
                                builder.metadata = null;
                            }
                            break;
                        case "debugAttributes":
                            if (!fieldTree.isNull()) {
                                builder.debugAttributes = mStringParser.parse(fieldTree);
                            } else {
                                builder.debugAttributes = null;
                            }
                            break;
                        case "analytics":
                            if (!fieldTree.isNull()) {
                                builder.analytics = mAnalyticsParser.parse(fieldTree);
                            } else {
                                builder.analytics = null;
                            }
                            break;
                    }
                } catch (JsonContractException exception) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(exception, fieldKey
                            + " failed to parse when parsing LiveChannelCard so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Same required-field checks as the streaming path, in the same order.
            JsonParsingUtils.checkNotNull(builder.channelSchedule, this, "channelSchedule");
            JsonParsingUtils.checkNotNull(builder.image, this, "image");
            JsonParsingUtils.checkNotNull(builder.link, this, "link");
            JsonParsingUtils.checkNotNull(builder.channelId, this, "channelId");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            return new LiveChannelCard(builder);
        }

    }

    /**
     * All four fields are final, and the constructor ensures none of them is null once
     * construction succeeds.
     */
    public final ChannelSchedule channelSchedule;
    public final Image image;
    public final String channelId;
    public final String text;

    /**
     * The parent constructor runs first, so any failure there comes before these checks; the
     * checks then run in the order schedule, image, channelId, text, and the first null throws a
     * NullPointerException naming that field.
     */
    public LiveChannelCard(Builder builder) {
        super(builder);

        this.channelSchedule = builder.channelSchedule;
        Preconditions.checkNotNull(this.channelSchedule, "Unexpected null field: channelSchedule");
        this.image = builder.image;
        Preconditions.checkNotNull(this.image, "Unexpected null field: image");
        this.channelId = builder.channelId;
        Preconditions.checkNotNull(this.channelId, "Unexpected null field: channelId");
        this.text = builder.text;
        Preconditions.checkNotNull(this.text, "Unexpected null field: text");
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof LiveChannelCard)) {
            return false;
        } else {
            LiveChannelCard that = (LiveChannelCard)o;
            // Equal only when the parent state and all four fields match; Objects.equal also
            // treats two nulls as equal.
            return super.equals(o) && Objects.equal(this.channelSchedule, that.channelSchedule) && Objects.equal(this.image, that.image) && Objects.equal(this.channelId, that.channelId) && Objects.equal(this.text, that.text);
        }
    }

    @Override
    public int hashCode() {
        // The parent hash is the first element, so inherited fields take part just as they do in
        // equals, which keeps the two consistent.
        Object[] __fieldsToHash = {super.hashCode(), this.channelSchedule, this.image, this.channelId, this.text};
        return Arrays.hashCode(__fieldsToHash);
    }

    @Override
    public String toString() {
        // Lists only the four fields declared here; super.toString is not called, so inherited
        // fields do not appear.
        return MoreObjects.toStringHelper(this).add("channelSchedule", this.channelSchedule).add("image", this.image).add("channelId", this.channelId).add("text", this.text).toString();
    }

    /**
     * Mutable holder filled by the parser or by callers directly; it validates nothing, and its
     * null fields are rejected only when it is passed to the LiveChannelCard constructor.
     */
    public static class Builder extends LinkItem.Builder {
        public ChannelSchedule channelSchedule;
        public Image image;
        public String channelId;
        public String text;

        public Builder() {
        }
    }
}
