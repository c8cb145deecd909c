/*
 * Models an Item that stands for one title and builds it from JSON. The nested Parser constructs
 * its child parsers once, then for each card fills a Builder that carries both the inherited Item
 * fields (type, version, analytics, metadata, debugAttributes) and the card's own fields, and
 * hands it to the private constructor. Two parseInternal overloads, one over a Jackson tree node
 * and one over a streaming token parser, apply the same per-field rules: a JSON null stores null,
 * a field that fails is logged and skipped, and type, titleId and version are checked once all
 * fields are read. titleActions is parsed polymorphically, so a card may carry any TitleActions
 * subclass.
 */
package com.amazon.atv.xrayv2;

import com.amazon.atv.discovery.Analytics;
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

import javax.annotation.Nonnull;

/**
 * An item that represents a title.
 */
public class TitleCard extends Item {

    /**
     * Absent when preferredImage is missing or null in the JSON; otherwise it is the ImageType
     * constant returned by the enum parser.
     */
    public final Optional<ImageType> preferredImage;
    //A type for this ID.
    public final Optional<String> titleIdType;
    /**
     * Absent when the JSON has no explanations or has null; a present list is the ImmutableList
     * built by the list parser from each array element.
     */
    public final Optional<ImmutableList<Explanation>> explanations;
    /**
     * The fully decorated Title object represented by this item.
     */
    public final Optional<Title> decoratedTitle;
    /**
     * Required: the constructor throws a NullPointerException with the message "Unexpected null
     * field: titleId" when the builder holds none.
     */
    public final String titleId;
    /**
     * Holds whichever TitleActions subclass the polymorphic parser produced, or is absent when the
     * JSON omitted the field or set it to null.
     */
    public final Optional<TitleActions> titleActions;

    /**
     * super(builder) receives the Item builder fields the parser filled (type, version, analytics,
     * metadata, debugAttributes); here each nullable card field becomes an Optional and titleId
     * alone is required.
     */
    private TitleCard(@Nonnull final TitleCard.Builder builder) {
        super(builder);
        preferredImage = Optional.fromNullable(builder.preferredImage);
        // Absent when titleIdType is omitted or null; otherwise the string is kept exactly as
        // parsed.
        titleIdType = Optional.fromNullable(builder.titleIdType);
        explanations = Optional.fromNullable(builder.explanations);
        // Holds the Title built by Title.Parser from the nested object, and is absent when that
        // object is missing or null.
        decoratedTitle = Optional.fromNullable(builder.decoratedTitle);
        titleId = Preconditions.checkNotNull(builder.titleId, "Unexpected null field: titleId");
        titleActions = Optional.fromNullable(builder.titleActions);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TitleCard)) {
            return false;
        }
        final TitleCard rhs = (TitleCard) obj;
        // Base equality runs first, then all six card fields; titleActions is compared through the
        // equals of its concrete TitleActions subclass.
        return super.equals(obj)
                && Objects.equal(preferredImage, rhs.preferredImage)
                && Objects.equal(titleIdType, rhs.titleIdType)
                && Objects.equal(explanations, rhs.explanations)
                && Objects.equal(decoratedTitle, rhs.decoratedTitle)
                && Objects.equal(titleId, rhs.titleId)
                && Objects.equal(titleActions, rhs.titleActions);
    }

    @Override
    public int hashCode() {
        // Mixes the base hash with the six card fields in declaration order, which are the same
        // fields that equals compares.
        return Arrays.hashCode(new Object[]{super.hashCode(), preferredImage, titleIdType, explanations, decoratedTitle, titleId, titleActions});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("preferredImage", preferredImage);
        helper.add("titleIdType", titleIdType);
        helper.add("explanations", explanations);
        helper.add("decoratedTitle", decoratedTitle);
        helper.add("titleId", titleId);
        helper.add("titleActions", titleActions);
        return helper.toString();
    }

    /**
     * Adds the card fields to the inherited Item builder fields; the parser assigns only the
     * fields present in the JSON.
     */
    public static class Builder
            extends Item.Builder {

        public ImageType preferredImage;
        public String titleIdType;
        public ImmutableList<Explanation> explanations;
        public Title decoratedTitle;
        /**
         * The title id of this card.
         */
        public String titleId;
        /**
         * The actions available for this title.
         */
        public TitleActions titleActions;
    }

    public static class Parser
            extends JacksonJsonParserBase<TitleCard> {

        /**
         * The child parsers are built once in the constructor from the same ObjectMapper and
         * reused for every card parsed.
         */
        private final ListParser<Explanation> mExplanationListParser;
        private final Analytics.Parser mAnalyticsParser;
        /**
         * metadata is read as a map with string keys and string values.
         */
        private final MapParser<String, String> mStringMapParser;
        private final EnumParser<ImageType> mImageTypeParser;
        private final Title.Parser mTitleParser;
        /**
         * Reads the inherited type field as an ItemType constant.
         */
        private final EnumParser<ItemType> mItemTypeParser = new EnumParser<>(ItemType.class);
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
        /**
         * Polymorphic parser, so titleActions can be any TitleActions subclass chosen through the
         * ParserConstants type map.
         */
        private final TitleActions.Parser mTitleActionsParser;

        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            mExplanationListParser = ListParser.newParser(new Explanation.Parser(objectMapper));
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            mImageTypeParser = new EnumParser<>(ImageType.class);
            mTitleParser = new Title.Parser(objectMapper);
            mTitleActionsParser = new TitleActions.Parser(objectMapper);
        }

        @Override
        public TitleCard parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy clientLibs = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object metric = clientLibs.beginTrace("TitleCard:Parse");
            try {
                return parseInternal(parser);
            } finally {
                clientLibs.endTrace(metric);
            }
        }

        @Override
        public TitleCard parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy clientLibs = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object metric = clientLibs.beginTrace("TitleCard:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                clientLibs.endTrace(metric);
            }
        }

        private TitleCard parseInternal(@Nonnull final JsonNode baseNode) throws IOException, JsonContractException {
            // A node that is not an object is rejected here, before the builder is touched.
            JsonParsingUtils.throwIfNotObject(baseNode, "TitleCard");
            Builder builder = new Builder();
            Iterator<String> fieldNames = baseNode.fieldNames();
            // Each field present in the node is handled in turn; the per-field try means one
            // malformed value is logged while the rest still parse.
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                JsonNode fieldNode = baseNode.get(fieldName);
                try {
                    switch (fieldName) {
                    /*
                     * This switch statement contains cases matching against all of the known field names, so an
                     * unknown field name skips past the entire switch statement. This is what we want... we would
                     * rather just continue the while loop and move to the next field name than attempt to parse an
                     * unknown field.
                     */
                        case "preferredImage":
                            // Every nullable field follows this shape: an explicit JSON null
                            // stores null, which the constructor turns into an absent Optional.
                            if (!fieldNode.isNull()) {
                                builder.preferredImage = mImageTypeParser.parse(fieldNode);
                            } else {
                                builder.preferredImage = null;
                            }
                            break;
                        case "titleIdType":
                            if (!fieldNode.isNull()) {
                                builder.titleIdType = mStringParser.parse(fieldNode);
                            } else {
                                builder.titleIdType = null;
                            }
                            break;
                        // A JSON array is parsed element by element by the Explanation list
                        // parser.
                        case "explanations":
                            if (!fieldNode.isNull()) {
                                builder.explanations = mExplanationListParser.parse(fieldNode);
                            } else {
                                builder.explanations = null;
                            }
                            break;
                        // type belongs to the Item builder and is checked after the loop, so a
                        // null or unparseable type reaches that check as null.
                        case "type":
                            if (!fieldNode.isNull()) {
                                builder.type = mItemTypeParser.parse(fieldNode);
                            } else {
                                builder.type = null;
                            }
                            break;
                        case "decoratedTitle":
                            if (!fieldNode.isNull()) {
                                builder.decoratedTitle = mTitleParser.parse(fieldNode);
                            } else {
                                builder.decoratedTitle = null;
                            }
                            break;
                        case "titleId":
                            if (!fieldNode.isNull()) {
                                builder.titleId = mStringParser.parse(fieldNode);
                            } else {
                                builder.titleId = null;
                            }
                            break;
                        // The nested object goes through the polymorphic TitleActions parser, so
                        // the runtime class of the stored value is whichever subclass it returns.
                        case "titleActions":
                            if (!fieldNode.isNull()) {
                                builder.titleActions = mTitleActionsParser.parse(fieldNode);
                            } else {
                                builder.titleActions = null;
                            }
                            break;
                        case "version":
                            // version is read as a primitive int; a null is raised as a contract
                            // error, logged below, and the builder's version is left unchanged.
                            if (fieldNode.isNull()) {
                                throw new JsonContractException("primitive field " + fieldName + " can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(fieldNode);
                            break;
                        case "analytics":
                            if (!fieldNode.isNull()) {
                                builder.analytics = mAnalyticsParser.parse(fieldNode);
                            } else {
                                builder.analytics = null;
                            }
                            break;
                        case "metadata":
                            // Both keys and values of the metadata object are parsed as strings.
                            if (!fieldNode.isNull()) {
                                builder.metadata = mStringMapParser.parse(fieldNode);
                            } else {
                                builder.metadata = null;
                            }
                            break;
                        case "debugAttributes":
                            if (!fieldNode.isNull()) {
                                // debugAttributes is read as a single string, not as a map.
                                builder.debugAttributes = mStringParser.parse(fieldNode);
                            } else {
                                builder.debugAttributes = null;
                            }
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // A failed field is logged with its name and skipped; the loop goes on, and
                    // the required checks below decide whether the card can still be built.
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                            .exception(e, fieldName + " failed to parse when parsing TitleCard so we may drop " +
                                    "this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Example: {"titleId":"t1","type":null,"version":2} leaves type null after the loop,
            // so it reaches this check as null, whereas a missing titleIdType just becomes absent.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.titleId, this, "titleId");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return new TitleCard(builder);
        }

        private TitleCard parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            Builder builder = new Builder();
            // The caller must position the stream on START_OBJECT; fields are then consumed in
            // stream order until isInsideObject is false for the next token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                JsonToken token = parser.getCurrentToken();
                // Tokens at this level that are not field names are passed over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                String fieldName = parser.getCurrentName();
                // Advance onto the value so that the null test and the sub-parser both start at
                // the value's first token.
                parser.nextToken();
                token = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                    /*
                     * This switch statement contains cases matching against all of the known field names; an
                     * unknown field is skipped rather than parsed, and the while loop moves on to the next field
                     * name.
                     */
                        case "preferredImage":
                            // Null tests here compare the token with VALUE_NULL because the stream
                            // has no node to ask.
                            if (token != JsonToken.VALUE_NULL) {
                                builder.preferredImage = mImageTypeParser.parse(parser);
                            } else {
                                builder.preferredImage = null;
                            }
                            break;
                        case "titleIdType":
                            if (token != JsonToken.VALUE_NULL) {
                                builder.titleIdType = mStringParser.parse(parser);
                            } else {
                                builder.titleIdType = null;
                            }
                            break;
                        case "explanations":
                            if (token != JsonToken.VALUE_NULL) {
                                builder.explanations = mExplanationListParser.parse(parser);
                            } else {
                                builder.explanations = null;
                            }
                            break;
                        case "type":
                            if (token != JsonToken.VALUE_NULL) {
                                builder.type = mItemTypeParser.parse(parser);
                            } else {
                                builder.type = null;
                            }
                            break;
                        case "decoratedTitle":
                            if (token != JsonToken.VALUE_NULL) {
                                // The nested Title object is read in place from the stream,
                                // leaving it ready for the next field name.
                                builder.decoratedTitle = mTitleParser.parse(parser);
                            } else {
                                builder.decoratedTitle = null;
                            }
                            break;
                        case "titleId":
                            if (token != JsonToken.VALUE_NULL) {
                                builder.titleId = mStringParser.parse(parser);
                            } else {
                                builder.titleId = null;
                            }
                            break;
                        case "titleActions":
                            if (token != JsonToken.VALUE_NULL) {
                                // The nested actions object is parsed in place from the stream by
                                // the polymorphic parser.
                                builder.titleActions = mTitleActionsParser.parse(parser);
                            } else {
                                builder.titleActions = null;
                            }
                            break;
                        case "version":
                            if (token == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field " + fieldName + " can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(parser);
                            break;
                        case "analytics":
                            if (token != JsonToken.VALUE_NULL) {
                                builder.analytics = mAnalyticsParser.parse(parser);
                            } else {
                                builder.analytics = null;
                            }
                            break;
                        case "metadata":
                            if (token != JsonToken.VALUE_NULL) {
                                builder.metadata = mStringMapParser.parse(parser);
                            } else {
                                builder.metadata = null;
                            }
                            break;
                        case "debugAttributes":
                            if (token != JsonToken.VALUE_NULL) {
                                builder.debugAttributes = mStringParser.parse(parser);
                            } else {
                                builder.debugAttributes = null;
                            }
                            break;
                        default:
                            // Unknown field: skipChildren consumes a nested object or array value
                            // whole so the loop resumes at the next field name; a scalar value
                            // needs no skipping.
                            parser.skipChildren();
                            break;
                    }
                } catch (JsonContractException e) {
                    // Same per-field recovery as in the tree path.
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                            .exception(e, fieldName + " failed to parse when parsing TitleCard so we may drop " +
                                    "this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // The same three required checks as in the tree path, run after the stream has left
            // the object.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.titleId, this, "titleId");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return new TitleCard(builder);
        }

    }

}
