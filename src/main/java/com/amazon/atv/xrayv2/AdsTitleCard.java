/*
 * Models an item card for a title that adds its own fields to those it inherits from Item: a
 * required titleId and text, and an optional decorated Title, subtext and NavigationalAction link.
 * The constructor passes the builder to Item first, then wraps the nullable fields in Optional and
 * rejects a null titleId or text. Parser fills one Builder from either a streaming JsonParser or a
 * JsonNode tree, sending each known field name to a matching sub-parser, including the fields held
 * by Item's builder. A field that fails to parse is logged and skipped, and the required fields
 * are checked only after the whole object is read.
 */
package com.amazon.atv.xrayv2;

import com.amazon.atv.discovery.Analytics;
import com.amazon.atv.title.Title;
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
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class AdsTitleCard extends Item {

    /**
     * Absent when the JSON had no decoratedTitle or held null for it.
     */
    public final Optional<Title> decoratedTitle;
    public final String titleId;
    public final Optional<String> subtext;
    public final Optional<NavigationalAction> link;
    public final String text;

    /**
     * Item.Builder's fields are handled by super first; the null checks below cover only the
     * fields this class declares.
     */
    private AdsTitleCard(final Builder builder) {
        super(builder);
        this.decoratedTitle = Optional.fromNullable(builder.decoratedTitle);
        this.titleId = Preconditions.checkNotNull(builder.titleId, "Unexpected null field: titleId");
        this.subtext = Optional.fromNullable(builder.subtext);
        this.link = Optional.fromNullable(builder.link);
        this.text = Preconditions.checkNotNull(builder.text, "Unexpected null field: text");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AdsTitleCard)) {
            return false;
        }
        final AdsTitleCard other = (AdsTitleCard) obj;
        // Item's equals runs first on the same object, then this class's own five fields are
        // compared.
        return super.equals(obj)
                && Objects.equal(decoratedTitle, other.decoratedTitle)
                && Objects.equal(titleId, other.titleId)
                && Objects.equal(subtext, other.subtext)
                && Objects.equal(link, other.link)
                && Objects.equal(text, other.text);
    }

    @Override
    public int hashCode() {
        // Folding super.hashCode into the array keeps equal cards, which also match in Item's
        // fields, at the same hash.
        return Arrays.hashCode(new Object[] {super.hashCode(), decoratedTitle, titleId, subtext, link, text});
    }

    @Override
    public String toString() {
        // Only this class's fields are printed; the inherited ones do not appear in the string.
        return MoreObjects.toStringHelper(this)
                .add("decoratedTitle", decoratedTitle)
                .add("titleId", titleId)
                .add("subtext", subtext)
                .add("link", link)
                .add("text", text)
                .toString();
    }

    /**
     * Public mutable fields that Parser fills before the card is built; Parser creates a fresh
     * builder for each object it reads.
     */
    public static class Builder extends Item.Builder {
        public Title decoratedTitle;
        public String titleId;
        public String subtext;
        public NavigationalAction link;
        public String text;
    }

    public static class Parser extends JacksonJsonParserBase<AdsTitleCard> {

        /**
         * The sub-parsers are built once in the constructor and shared by both parse paths; the
         * string parser is the shared SimpleParsers instance and also backs debugAttributes,
         * titleId, subtext and text.
         */
        private final EnumParser<ItemType> mItemTypeParser =
                new EnumParser<>(ItemType.class);
        private final Analytics.Parser mAnalyticsParser;
        private final MapParser<String, String> mStringMapParser;
        private final Title.Parser mTitleParser;
        private final SimpleParsers.StringParser mStringParser;
        private final NavigationalAction.Parser mNavigationalActionParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mAnalyticsParser = new Analytics.Parser(objectMapper);
            // Metadata is read as a map whose keys and values are both strings.
            this.mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            this.mTitleParser = new Title.Parser(objectMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            this.mNavigationalActionParser = new NavigationalAction.Parser(objectMapper);
        }

        @Override
        public AdsTitleCard parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {

            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block ends the trace even if parsing throws, so begin and end always
            // pair.
            final Object traceMarker = proxy.beginTrace("AdsTitleCard:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(traceMarker);
            }
        }

        @Override
        public AdsTitleCard parse(final JsonNode jp) throws IOException, JsonContractException {

            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // A separate label, ParseTree, keeps tree parses apart from streaming ones in the
            // trace.
            final Object traceMarker = proxy.beginTrace("AdsTitleCard:ParseTree");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(traceMarker);
            }
        }

        private AdsTitleCard parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {

            final Builder builder = new Builder();

            // Requires the caller to have positioned the parser on the object's opening brace.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            while (JsonValidator.isInsideObject(jp.nextToken())) {

                if (jp.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = jp.getCurrentName();
                // Steps onto the value; the token is kept so an explicit null can be stored as
                // null without calling a sub-parser.
                jp.nextToken();
                final JsonToken token = jp.getCurrentToken();
                try {
                    switch(fieldName) {
                        case "analytics":
                            builder.analytics = (token == JsonToken.VALUE_NULL) ? null : mAnalyticsParser.parse(jp);
                            break;
                        case "debugAttributes":
                            // debugAttributes is taken as a single string, not an object.
                            builder.debugAttributes = (token == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jp);
                            break;
                        case "decoratedTitle":
                            builder.decoratedTitle = (token == JsonToken.VALUE_NULL) ? null : mTitleParser.parse(jp);
                            break;
                        case "titleId":
                            builder.titleId = (token == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jp);
                            break;
                        case "metadata":
                            builder.metadata = (token == JsonToken.VALUE_NULL) ? null : mStringMapParser.parse(jp);
                            break;
                        case "subtext":
                            builder.subtext = (token == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jp);
                            break;
                        case "link":
                            builder.link = (token == JsonToken.VALUE_NULL) ? null : mNavigationalActionParser.parse(jp);
                            break;
                        case "type":
                            builder.type = (token == JsonToken.VALUE_NULL) ? null : mItemTypeParser.parse(jp);
                            break;
                        case "text":
                            builder.text = (token == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jp);
                            break;
                        case "version":
                            // version is parsed as a primitive, so an explicit null has no value
                            // to hold; the throw lands in the catch below, which logs it and
                            // leaves version unset.
                            if (token == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null");
                            } else {
                                builder.version = SimpleParsers.parsePrimitiveInt(jp);
                            }
                            break;
                        default:
                            // Skips an unknown field's value with any nested content, so inner
                            // field names are not mistaken for this card's own.
                            jp.skipChildren();
                    }
                } catch (JsonContractException e) {
                    // Logged and swallowed: one bad field does not stop the rest from being read,
                    // and a failed required object field stays null for the checks after the loop.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing AdsTitleCard so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Required fields are checked only once the object is fully read, so their order in
            // the JSON does not matter; the constructor checks titleId and text again.
            JsonParsingUtils.checkNotNull(builder.titleId, this, "titleId");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            return new AdsTitleCard(builder);
        }

        private AdsTitleCard parseInternal(final JsonNode jp) throws IOException, JsonContractException {

            // Fails fast when the node is not a JSON object.
            JsonParsingUtils.throwIfNotObject(jp, "AdsTitleCard");

            final Builder builder = new Builder();

            final Iterator<String> fieldNames = jp.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                // The name came from fieldNames, so get returns a node; isNull is true only for an
                // explicit JSON null.
                final JsonNode node = jp.get(fieldName);
                try {
                    // Unlike the streaming path, this switch has no default: unknown fields need
                    // no skipping, since the tree is already built.
                    switch(fieldName) {
                        case "analytics":
                            builder.analytics = (node.isNull()) ? null : mAnalyticsParser.parse(node);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = (node.isNull()) ? null : mStringParser.parse(node);
                            break;
                        case "decoratedTitle":
                            builder.decoratedTitle = (node.isNull()) ? null : mTitleParser.parse(node);
                            break;
                        case "titleId":
                            builder.titleId = (node.isNull()) ? null : mStringParser.parse(node);
                            break;
                        case "metadata":
                            builder.metadata = (node.isNull()) ? null : mStringMapParser.parse(node);
                            break;
                        case "subtext":
                            builder.subtext = (node.isNull()) ? null : mStringParser.parse(node);
                            break;
                        case "link":
                            builder.link = (node.isNull()) ? null : mNavigationalActionParser.parse(node);
                            break;
                        case "type":
                            builder.type = (node.isNull()) ? null : mItemTypeParser.parse(node);
                            break;
                        case "text":
                            builder.text = (node.isNull()) ? null : mStringParser.parse(node);
                            break;
                        case "version":
                            // Same rule as the streaming path: an explicit null version is
                            // refused, logged by the catch, and parsing goes on.
                            if (node.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            } else {
                                builder.version = SimpleParsers.parsePrimitiveInt(node);
                            }
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing AdsTitleCard so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Same required-field checks as the streaming path, run after every field has been
            // seen.
            JsonParsingUtils.checkNotNull(builder.titleId, this, "titleId");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            return new AdsTitleCard(builder);
        }
    }
}
