/*
 * Represents a title card item: a required title id plus an optional decorated title, title
 * actions, preferred image type, explanation list and id type, on top of the fields of Item, and
 * reads it from JSON. The nested Parser creates one sub-parser per nested type in its constructor
 * and reuses them on every call. It fills a mutable Builder from either a Jackson tree node or a
 * streaming JsonParser, then passes the Builder to the private constructor, which wraps each
 * optional value in Optional. In both paths each field name is mapped to an index, and a field
 * that breaks its contract is logged through ServiceTypesProxy and skipped. type, titleId and
 * version are checked only after the whole object has been read.
 */
package com.amazon.atv.discovery;

import com.amazon.atv.featureconfig.ImageType;
import com.amazon.atv.title.Title;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Made only through Parser and Builder, because the constructor is private.
 */
public class TitleCard extends Item {
    /**
     * Absent when decoratedTitle is missing or null in the JSON.
     */
    public final Optional<Title> decoratedTitle;
    public final String titleId;
    /**
     * Filled by TitleActions.Parser, so it holds whatever that parser returns for the nested
     * object.
     */
    public final Optional<TitleActions> titleActions;
    public final Optional<ImageType> preferredImage;
    /**
     * Absent when the JSON omits explanations or gives null. A JSON array with no entries goes
     * through the list parser like any other array.
     */
    public final Optional<ImmutableList<Explanation>> explanations;
    public final Optional<String> titleIdType;

    private TitleCard(Builder builder) {
        super(builder);
        this.decoratedTitle = Optional.fromNullable(builder.decoratedTitle);
        // The one field declared here that is required; Guava throws NullPointerException with
        // this message if the Builder has no titleId.
        this.titleId = Preconditions.checkNotNull(builder.titleId, "Unexpected null field: titleId");
        this.titleActions = Optional.fromNullable(builder.titleActions);
        this.preferredImage = Optional.fromNullable(builder.preferredImage);
        this.explanations = Optional.fromNullable(builder.explanations);
        this.titleIdType = Optional.fromNullable(builder.titleIdType);
    }

    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof TitleCard)) {
            return false;
        } else {
            TitleCard _other = (TitleCard)other;
            // super.equals covers the fields inherited from Item; the six Optional fields then
            // compare by value, so two absent values count as equal.
            return super.equals(other) && Objects.equal(this.decoratedTitle, _other.decoratedTitle) && Objects.equal(this.titleId, _other.titleId) && Objects.equal(this.titleActions, _other.titleActions) && Objects.equal(this.preferredImage, _other.preferredImage) && Objects.equal(this.explanations, _other.explanations) && Objects.equal(this.titleIdType, _other.titleIdType);
        }
    }

    public int hashCode() {
        // super.hashCode is included so that objects which equals accepts, inherited fields
        // included, hash alike.
        return Arrays.hashCode(new Object[]{super.hashCode(), this.decoratedTitle, this.titleId, this.titleActions, this.preferredImage, this.explanations, this.titleIdType});
    }

    public String toString() {
        // Only the six fields declared here are printed; the Item fields are left out.
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("decoratedTitle", this.decoratedTitle);
        toStringHelper.add("titleId", this.titleId);
        toStringHelper.add("titleActions", this.titleActions);
        toStringHelper.add("preferredImage", this.preferredImage);
        toStringHelper.add("explanations", this.explanations);
        toStringHelper.add("titleIdType", this.titleIdType);
        return toStringHelper.toString();
    }

    /**
     * Besides these fields the parser also sets type, version, metadata, analytics and
     * debugAttributes, which come from Item.Builder.
     */
    public static class Builder extends Item.Builder {
        public Title decoratedTitle;
        public String titleId;
        public TitleActions titleActions;
        public ImageType preferredImage;
        public ImmutableList<Explanation> explanations;
        public String titleIdType;
    }

    /**
     * Stateless between calls apart from its sub-parsers, so one instance can be reused for many
     * cards.
     */
    public static class Parser extends JacksonJsonParserBase<TitleCard> {
        private final Title.Parser mTitleParser;
        private final SimpleParsers.StringParser mStringParser;
        private final TitleActions.Parser mTitleActionsParser;
        private final EnumParser<ImageType> mImageTypeParser;
        private final ListParser<Explanation> mExplanationListParser;
        private final EnumParser<ItemType> mItemTypeParser;
        private final MapParser<String, String> mStringMapParser;
        private final Analytics.Parser mAnalyticsParser;

        /**
         * Every nested parser shares the given ObjectMapper. The Explanation parser is wrapped by
         * ListParser, and the metadata map uses string parsers for both keys and values.
         */
        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            this.mExplanationListParser = ListParser.newParser(new Explanation.Parser(objectMapper));
            this.mItemTypeParser = new EnumParser<>(ItemType.class);
            this.mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            this.mAnalyticsParser = new Analytics.Parser(objectMapper);
            this.mImageTypeParser = new EnumParser<>(ImageType.class);
            this.mTitleParser = new Title.Parser(objectMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            this.mTitleActionsParser = new TitleActions.Parser(objectMapper);
        }

        /**
         * Streaming entry point; the parser must already sit on the card's START_OBJECT. The
         * finally block closes the trace even when parsing throws.
         */
        public TitleCard parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceToken = proxy.beginTrace("TitleCard:Parse");
            try {
                return this.parseInternal(parser);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        /**
         * Tree entry point, traced under its own name so the two paths can be told apart.
         */
        public TitleCard parse(JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceToken = proxy.beginTrace("TitleCard:ParseTree");
            try {
                return this.parseInternal(node);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        private TitleCard parseInternal(JsonNode node) throws IOException, JsonContractException {
            // Rejects anything but a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "TitleCard");
            Builder builder = new Builder();
            Iterator<String> fieldNames = node.fieldNames();

            while(fieldNames.hasNext()) {
                String name = fieldNames.next();
                JsonNode jsonNode = node.get(name);

                try {
                    // -1 marks an unknown name; no case below handles it, so the field is dropped.
                    byte fieldIndex = -1;
                    switch(name) {
                    case "preferredImage":
                        fieldIndex = 5;
                        break;
                    case "analytics":
                        fieldIndex = 8;
                        break;
                    case "titleId":
                        fieldIndex = 2;
                        break;
                    case "metadata":
                        fieldIndex = 6;
                        break;
                    case "titleActions":
                        fieldIndex = 4;
                        break;
                    case "type":
                        fieldIndex = 1;
                        break;
                    case "explanations":
                        fieldIndex = 7;
                        break;
                    case "titleIdType":
                        fieldIndex = 9;
                        break;
                    case "debugAttributes":
                        fieldIndex = 10;
                        break;
                    case "decoratedTitle":
                        fieldIndex = 0;
                        break;
                    case "version":
                        fieldIndex = 3;
                        break;
                    default:
                        break;
                    }

                    switch(fieldIndex) {
                    case 0:
                        builder.decoratedTitle = jsonNode.isNull() ? null : this.mTitleParser.parse(jsonNode);
                        break;
                    case 1:
                        // EnumParser maps the JSON value onto ItemType. A value it can't map
                        // raises a contract failure here, which leaves type null for the check
                        // after the loop.
                        builder.type = jsonNode.isNull() ? null : this.mItemTypeParser.parse(jsonNode);
                        break;
                    case 2:
                        builder.titleId = jsonNode.isNull() ? null : this.mStringParser.parse(jsonNode);
                        break;
                    case 3:
                        // version is primitive, so an explicit null is a contract failure; it is
                        // logged and the version check after the loop then sees an unset value.
                        if (jsonNode.isNull()) {
                            throw new JsonContractException("primitive field version can't be null");
                        }

                        builder.version = SimpleParsers.parsePrimitiveInt(jsonNode);
                        break;
                    case 4:
                        // A contract failure inside the nested title actions is caught below, so
                        // the whole titleActions value is dropped while the rest of the card still
                        // parses.
                        builder.titleActions = jsonNode.isNull() ? null : this.mTitleActionsParser.parse(jsonNode);
                        break;
                    case 5:
                        builder.preferredImage = jsonNode.isNull() ? null : this.mImageTypeParser.parse(jsonNode);
                        break;
                    case 6:
                        // metadata becomes a string-to-string map; a null clears it rather than
                        // leaving an empty map.
                        builder.metadata = jsonNode.isNull() ? null : this.mStringMapParser.parse(jsonNode);
                        break;
                    case 7:
                        // Each array entry is handed to Explanation.Parser through ListParser.
                        builder.explanations = jsonNode.isNull() ? null : this.mExplanationListParser.parse(jsonNode);
                        break;
                    case 8:
                        builder.analytics = jsonNode.isNull() ? null : this.mAnalyticsParser.parse(jsonNode);
                        break;
                    case 9:
                        builder.titleIdType = jsonNode.isNull() ? null : this.mStringParser.parse(jsonNode);
                        break;
                    case 10:
                        builder.debugAttributes = jsonNode.isNull() ? null : this.mStringParser.parse(jsonNode);
                    }
                } catch (JsonContractException e) {
                    // Logs the failing field and carries on, so an unreadable optional field only
                    // drops that field. A failure on type, titleId or version instead shows up in
                    // the required checks that follow.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name + " failed to parse when parsing TitleCard so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Run after all fields, since JSON may put the required fields anywhere in the object.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.titleId, this, "titleId");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return new TitleCard(builder);
        }

        private TitleCard parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // Precondition: the current token must be START_OBJECT; fields are read from the next
            // token onward.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            while(true) {
                JsonToken currentToken;
                do {
                    // Advances until a FIELD_NAME. Once JsonValidator reports a token outside the
                    // object, the required fields are checked and the card is built.
                    if (!JsonValidator.isInsideObject(currentToken = parser.nextToken())) {
                        JsonParsingUtils.checkNotNull(builder.type, this, "type");
                        JsonParsingUtils.checkNotNull(builder.titleId, this, "titleId");
                        JsonParsingUtils.checkNotNull(builder.version, this, "version");
                        return new TitleCard(builder);
                    }
                } while(currentToken != JsonToken.FIELD_NAME);

                String parsedFieldName = parser.getCurrentName();
                // Steps onto the value. Its token is captured before a sub-parser consumes it, so
                // JSON nulls can be turned into null without calling the sub-parser.
                parser.nextToken();
                JsonToken valueToken = parser.getCurrentToken();

                try {
                    byte fieldIndex = -1;
                    switch(parsedFieldName) {
                    case "preferredImage":
                        fieldIndex = 5;
                        break;
                    case "analytics":
                        fieldIndex = 8;
                        break;
                    case "titleId":
                        fieldIndex = 2;
                        break;
                    case "metadata":
                        fieldIndex = 6;
                        break;
                    case "titleActions":
                        fieldIndex = 4;
                        break;
                    case "type":
                        fieldIndex = 1;
                        break;
                    case "explanations":
                        fieldIndex = 7;
                        break;
                    case "titleIdType":
                        fieldIndex = 9;
                        break;
                    case "debugAttributes":
                        fieldIndex = 10;
                        break;
                    case "decoratedTitle":
                        fieldIndex = 0;
                        break;
                    case "version":
                        fieldIndex = 3;
                        break;
                    default:
                        break;
                    }

                    switch(fieldIndex) {
                    case 0:
                        // Each nested sub-parser starts from the value token the parser is now on.
                        builder.decoratedTitle = valueToken == JsonToken.VALUE_NULL ? null : this.mTitleParser.parse(parser);
                        break;
                    case 1:
                        // If a key repeats, each later occurrence replaces the earlier value, and
                        // a null clears it.
                        builder.type = valueToken == JsonToken.VALUE_NULL ? null : this.mItemTypeParser.parse(parser);
                        break;
                    case 2:
                        builder.titleId = valueToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser);
                        break;
                    case 3:
                        if (valueToken == JsonToken.VALUE_NULL) {
                            throw new JsonContractException("primitive field version can't be null");
                        }

                        // An explicit null version threw just above and skipped this read;
                        // otherwise the int comes from the current value token.
                        builder.version = SimpleParsers.parsePrimitiveInt(parser);
                        break;
                    case 4:
                        builder.titleActions = valueToken == JsonToken.VALUE_NULL ? null : this.mTitleActionsParser.parse(parser);
                        break;
                    case 5:
                        builder.preferredImage = valueToken == JsonToken.VALUE_NULL ? null : this.mImageTypeParser.parse(parser);
                        break;
                    case 6:
                        builder.metadata = valueToken == JsonToken.VALUE_NULL ? null : this.mStringMapParser.parse(parser);
                        break;
                    case 7:
                        builder.explanations = valueToken == JsonToken.VALUE_NULL ? null : this.mExplanationListParser.parse(parser);
                        break;
                    case 8:
                        builder.analytics = valueToken == JsonToken.VALUE_NULL ? null : this.mAnalyticsParser.parse(parser);
                        break;
                    case 9:
                        builder.titleIdType = valueToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser);
                        break;
                    case 10:
                        builder.debugAttributes = valueToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser);
                        break;
                    default:
                        // For an unknown field, skipChildren jumps past a whole object or array
                        // value and does nothing on a scalar. The next nextToken then lands on the
                        // following field name rather than inside the skipped value.
                        parser.skipChildren();
                    }
                } catch (JsonContractException e) {
                    // Same log-and-continue rule as the tree path: a field that fails keeps
                    // whatever the Builder already held.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, parsedFieldName + " failed to parse when parsing TitleCard so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
        }
    }
}
