/*
 * Builds a live channel card from JSON and holds it in final fields alongside the link fields
 * inherited from LinkItem. The nested Parser reads either a streaming JsonParser or a JsonNode
 * tree and fills a mutable Builder field by field. Nested values go to child parsers, and a
 * contract failure in one field is logged before parsing moves on. After the loop, required fields
 * are checked and the private constructor copies the Builder. The constructor checks its own four
 * fields again. equals and hashCode combine LinkItem state with the four fields declared here,
 * while each public parse runs inside a trace that is always ended.
 */
package com.amazon.atv.discovery;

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
 * Bean class corresponding to the JSON type LiveChannelCard.
 */
public class LiveChannelCard extends LinkItem {

    /**
     * The constructor throws NullPointerException if any of these four is null in the Builder, so
     * a built card never holds null here.
     */
    public final ChannelSchedule channelSchedule;
    public final Image image;
    public final String channelId;
    public final String text;

    /**
     * Private constructor - called from the Parser with a filled-in Builder.
     */
    private LiveChannelCard(final Builder builder) {
        // LinkItem's fields are filled from the same Builder first, since Builder extends
        // LinkItem.Builder. The four checks below cover only this class's own fields, in
        // declaration order, so the message names the first null one.
        super(builder);
        channelSchedule = Preconditions.checkNotNull(
                builder.channelSchedule,
                "Unexpected null field: channelSchedule");
        image = Preconditions.checkNotNull(
                builder.image,
                "Unexpected null field: image");
        channelId = Preconditions.checkNotNull(
                builder.channelId,
                "Unexpected null field: channelId");
        text = Preconditions.checkNotNull(
                builder.text,
                "Unexpected null field: text");
    }

    /**
     * Mutable holder of the field values, filled in while parsing.
     */
    public static class Builder extends LinkItem.Builder {
        /**
         * Public and non-final so the Parser can assign each value as its field name is seen; any
         * field the JSON omits stays null.
         */
        public ChannelSchedule channelSchedule;
        public Image image;
        public String channelId;
        public String text;
    }

    /**
     * Accepts any LiveChannelCard, subclasses included, and compares LinkItem state via
     * super.equals before the four own fields. Objects.equal treats two nulls as equal.
     */
    @Override
    public boolean equals(final Object other) {
        if(other == this) {
            return true;
        }

        if(!(other instanceof LiveChannelCard)) {
            return false;
        }

        final LiveChannelCard otherBean = (LiveChannelCard) other;
        return super.equals(otherBean) &&
                Objects.equal(this.channelSchedule, otherBean.channelSchedule) &&
                Objects.equal(this.image, otherBean.image) &&
                Objects.equal(this.channelId, otherBean.channelId) &&
                Objects.equal(this.text, otherBean.text);
    }

    @Override
    public int hashCode() {
        // super.hashCode() is folded in as the first array element so that cards equal under
        // equals, which also compares superclass state, hash alike.
        return Arrays.hashCode(new Object[] {
                super.hashCode(),
                channelSchedule,
                image,
                channelId,
                text
        });
    }

    @Override
    public String toString() {
        // Only the four fields declared here are listed; inherited LinkItem values such as link or
        // version are not printed.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("channelSchedule", channelSchedule);
        helper.add("image", image);
        helper.add("channelId", channelId);
        helper.add("text", text);
        return helper.toString();
    }

    /**
     * Turns a JSON object into a LiveChannelCard from either a token stream or a JsonNode tree.
     * Both paths share the same child parsers and the same required-field checks.
     */
    public static class Parser extends JacksonJsonParserBase<LiveChannelCard> {

        private final ChannelSchedule.Parser mChannelScheduleParser;
        private final Image.Parser mImageParser;
        private final NavigationalAction.Parser mNavigationalActionParser;
        private final EnumParser<ItemType> mItemTypeParser;
        private final SimpleParsers.StringParser mStringParser;
        private final MapParser<String, String> mStringMapParser;
        private final Analytics.Parser mAnalyticsParser;

        /**
         * Child parsers are built once here and reused for every card. The single StringParser
         * instance serves channelId, text and debugAttributes, and both keys and values of the
         * metadata map.
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper);
            mChannelScheduleParser = new ChannelSchedule.Parser(mapper);
            mNavigationalActionParser = new NavigationalAction.Parser(mapper);
            mItemTypeParser = new EnumParser<>(ItemType.class);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mStringMapParser = MapParser.newParser(mStringParser, mStringParser);
            mAnalyticsParser = new Analytics.Parser(mapper);
            mImageParser = new Image.Parser(mapper);
        }

        private LiveChannelCard parseInternal(final JsonParser in) throws IOException, JsonParseException, JsonContractException {
            final com.amazon.atv.discovery.LiveChannelCard.Builder bean = new com.amazon.atv.discovery.LiveChannelCard.Builder();

            // Precondition: the caller must already have advanced the stream onto the object's
            // opening brace. The loop below starts by reading the token after it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, in.getCurrentToken(), in);

            // Runs until the object's closing token. A value that is itself an object or array is
            // consumed by its own parser or by skipChildren, so its inner tokens never reach this
            // loop.
            for(JsonToken t = in.nextToken(); JsonValidator.isInsideObject(t); t = in.nextToken()) {
                if(t != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = in.getCurrentName();
                // Moves onto the field's value; t now shows whether the value is JSON null, and
                // each child parser reads from this position.
                t = in.nextToken();

                try {
                    switch (fieldName) {
                        case "channelSchedule":
                            bean.channelSchedule = (t == JsonToken.VALUE_NULL) ? null : mChannelScheduleParser.parse(in);
                            break;
                        case "link":
                            bean.link = (t == JsonToken.VALUE_NULL) ? null : mNavigationalActionParser.parse(in);
                            break;
                        case "type":
                            bean.type = (t == JsonToken.VALUE_NULL) ? null : mItemTypeParser.parse(in);
                            break;
                        case "image":
                            bean.image = (t == JsonToken.VALUE_NULL) ? null : mImageParser.parse(in);
                            break;
                        case "version":
                            // version and selected are read as primitives, so a JSON null cannot
                            // be stored. It throws here, the catch below logs it, and the Builder
                            // keeps whatever value it already had.
                            if (t == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null");
                            } else {
                                bean.version = SimpleParsers.parsePrimitiveInt(in);
                            }
                            break;
                        case "selected":
                            if (t == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field selected can't be null");
                            } else {
                                bean.selected = SimpleParsers.parsePrimitiveBoolean(in);
                            }
                            break;
                        case "channelId":
                            bean.channelId = (t == JsonToken.VALUE_NULL) ? null : mStringParser.parse(in);
                            break;
                        case "metadata":
                            bean.metadata = (t == JsonToken.VALUE_NULL) ? null : mStringMapParser.parse(in);
                            break;
                        case "analytics":
                            bean.analytics = (t == JsonToken.VALUE_NULL) ? null : mAnalyticsParser.parse(in);
                            break;
                        case "text":
                            bean.text = (t == JsonToken.VALUE_NULL) ? null : mStringParser.parse(in);
                            break;
                        case "debugAttributes":
                            bean.debugAttributes = (t == JsonToken.VALUE_NULL) ? null : mStringParser.parse(in);
                            break;
                        default:
                            // Unknown fields are skipped whole. For an object or array value,
                            // skipChildren moves to its matching end token; for a scalar it does
                            // nothing. Either way the next nextToken lands on the next field name,
                            // so {"extra":{"a":1},"text":"x"} skips past the inner brace and then
                            // reads text.
                            in.skipChildren();
                            break;
                    }
                } catch(final JsonContractException jce) {
                    // A contract failure in one field is logged and the loop moves to the next
                    // field. IOException and JsonParseException are not caught and end the parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing LiveChannelCard so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Seven fields are checked: channelSchedule, link, type, image, version, channelId and
            // text. selected, metadata, analytics and debugAttributes are not, so they may be
            // missing or null. A reference field such as channelId that was sent as null, or
            // failed to parse above, is still null when it reaches these checks.
            JsonParsingUtils.checkNotNull(bean.channelSchedule, this, "channelSchedule");
            JsonParsingUtils.checkNotNull(bean.link, this, "link");
            JsonParsingUtils.checkNotNull(bean.type, this, "type");
            JsonParsingUtils.checkNotNull(bean.image, this, "image");
            JsonParsingUtils.checkNotNull(bean.version, this, "version");
            JsonParsingUtils.checkNotNull(bean.channelId, this, "channelId");
            JsonParsingUtils.checkNotNull(bean.text, this, "text");

            // The constructor repeats the null checks on the card's own four fields with
            // Preconditions.
            return new LiveChannelCard(bean);
        }

        @Override
        public LiveChannelCard parse(final JsonParser in) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is closed in the finally block, so it ends even when parsing throws.
            final Object tracer = proxy.beginTrace("LiveChannelCard:Parse");

            try {
                return parseInternal(in);
            } finally {
                proxy.endTrace(tracer);
            }
        }

        /**
         * Tree variant with the same field rules as the streaming path, but values are read from
         * child nodes instead of tokens.
         */
        private LiveChannelCard parseInternal(final JsonNode in) throws IOException, JsonContractException {
            // The node must be an object; this is checked before any Builder is created or field
            // is read.
            JsonParsingUtils.throwIfNotObject(in, "LiveChannelCard");

            final com.amazon.atv.discovery.LiveChannelCard.Builder bean = new com.amazon.atv.discovery.LiveChannelCard.Builder();

            for(Iterator<String> it = in.fieldNames(); it.hasNext(); /* intentionally empty */) {
                final String fieldName = it.next();
                // Never null here, since the name came from this node's own iterator. A JSON null
                // value arrives as a null node, which isNull detects.
                final JsonNode t = in.get(fieldName);

                try {
                    // There is no default branch: in a tree, unknown fields need no skipping and
                    // are simply ignored.
                    switch (fieldName) {
                        case "channelSchedule":
                            bean.channelSchedule = t.isNull() ? null : mChannelScheduleParser.parse(t);
                            break;
                        case "link":
                            bean.link = t.isNull() ? null : mNavigationalActionParser.parse(t);
                            break;
                        case "type":
                            bean.type = t.isNull() ? null : mItemTypeParser.parse(t);
                            break;
                        case "image":
                            bean.image = t.isNull() ? null : mImageParser.parse(t);
                            break;
                        case "version":
                            if (t.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            } else {
                                bean.version = SimpleParsers.parsePrimitiveInt(t);
                            }
                            break;
                        case "selected":
                            if (t.isNull()) {
                                throw new JsonContractException("primitive field selected can't be null");
                            } else {
                                bean.selected = SimpleParsers.parsePrimitiveBoolean(t);
                            }
                            break;
                        case "channelId":
                            bean.channelId = t.isNull() ? null : mStringParser.parse(t);
                            break;
                        case "metadata":
                            bean.metadata = t.isNull() ? null : mStringMapParser.parse(t);
                            break;
                        case "analytics":
                            bean.analytics = t.isNull() ? null : mAnalyticsParser.parse(t);
                            break;
                        case "text":
                            bean.text = t.isNull() ? null : mStringParser.parse(t);
                            break;
                        case "debugAttributes":
                            bean.debugAttributes = t.isNull() ? null : mStringParser.parse(t);
                            break;
                    }
                } catch(final JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing LiveChannelCard so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(bean.channelSchedule, this, "channelSchedule");
            JsonParsingUtils.checkNotNull(bean.link, this, "link");
            JsonParsingUtils.checkNotNull(bean.type, this, "type");
            JsonParsingUtils.checkNotNull(bean.image, this, "image");
            JsonParsingUtils.checkNotNull(bean.version, this, "version");
            JsonParsingUtils.checkNotNull(bean.channelId, this, "channelId");
            JsonParsingUtils.checkNotNull(bean.text, this, "text");

            return new LiveChannelCard(bean);
        }

        @Override
        public LiveChannelCard parse(final JsonNode in) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Labelled ParseTree to tell tree parses apart from stream parses in traces; the
            // finally block closes the trace on every exit.
            final Object tracer = proxy.beginTrace("LiveChannelCard:ParseTree");

            try {
                return parseInternal(in);
            } finally {
                proxy.endTrace(tracer);
            }

        }
    }
}
