/*
 * Models a scoreboard item and parses it from JSON. It holds a left team, a right team, game info,
 * optional team icon collections and an optional expandable collection, on top of the fields it
 * inherits from ItemWithBlueprint. The Parser reads either a streaming JsonParser or a JsonNode
 * tree. Both paths fill a Builder one field at a time, hand each value to a sub-parser made once
 * in the Parser constructor, and log and skip any field whose parse throws JsonContractException.
 * The required fields are then checked, and Builder.build() passes the builder to the private
 * constructor, which rejects missing teams or game info and wraps the optional values.
 */
package com.amazon.atv.xrayv2;

import com.amazon.atv.discovery.Analytics;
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

/**
 * The three BlueprintedItem fields are never null after construction. The three Optional fields
 * are absent when the builder held null for them.
 */
public class XRayScoreboardItem extends ItemWithBlueprint {

    /** The right team. */
    public final BlueprintedItem rightTeam;
    /** The expandable collection. */
    public final Optional<ItemsV2> expandableCollection;
    /** The game info. */
    public final BlueprintedItem gameInfo;
    /** The right team icons. */
    public final Optional<CollectionV2> rightTeamIcons;
    /** The left team. */
    public final BlueprintedItem leftTeam;
    /** The left team icons. */
    public final Optional<CollectionV2> leftTeamIcons;

    /**
     * Two items are equal only when the base-class state is equal and all six fields declared here
     * are pairwise equal. Objects.equal treats two absent Optionals as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof XRayScoreboardItem)) {
            return false;
        }
        XRayScoreboardItem that = (XRayScoreboardItem) obj;

        return super.equals(that)
                && Objects.equal(this.rightTeam, that.rightTeam)
                && Objects.equal(this.expandableCollection, that.expandableCollection)
                && Objects.equal(this.gameInfo, that.gameInfo)
                && Objects.equal(this.rightTeamIcons, that.rightTeamIcons)
                && Objects.equal(this.leftTeam, that.leftTeam)
                && Objects.equal(this.leftTeamIcons, that.leftTeamIcons)
                ;
    }

    @Override
    public int hashCode() {
        // Hashes the same values that equals compares, including super.hashCode(), so equal items
        // always get equal hash codes.
        return Arrays.hashCode(new Object[] {
                super.hashCode(),
                rightTeam, expandableCollection, gameInfo, rightTeamIcons, leftTeam, leftTeamIcons
                });
    }

    /**
     * Prints only the six fields declared in this class; inherited fields such as id or version
     * are not included here.
     */
    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("rightTeam", rightTeam);
        helper.add("expandableCollection", expandableCollection);
        helper.add("gameInfo", gameInfo);
        helper.add("rightTeamIcons", rightTeamIcons);
        helper.add("leftTeam", leftTeam);
        helper.add("leftTeamIcons", leftTeamIcons);
        return helper.toString();
    }

    /**
     * Only Builder.build() calls this constructor, and both parse paths go through it.
     */
    private XRayScoreboardItem(final Builder builder) {
        super(builder);
        // Preconditions.checkNotNull throws NullPointerException with this message when the
        // builder has no rightTeam. This guards builders filled by hand, which never pass through
        // the parser's required-field checks.
        this.rightTeam = Preconditions.checkNotNull(builder.rightTeam, "Unexpected null field: rightTeam");
        // Optional.fromNullable turns a null builder value into Optional.absent(), so readers test
        // isPresent() instead of comparing with null.
        this.expandableCollection = Optional.fromNullable(builder.expandableCollection);
        this.gameInfo = Preconditions.checkNotNull(builder.gameInfo, "Unexpected null field: gameInfo");
        this.rightTeamIcons = Optional.fromNullable(builder.rightTeamIcons);
        this.leftTeam = Preconditions.checkNotNull(builder.leftTeam, "Unexpected null field: leftTeam");
        this.leftTeamIcons = Optional.fromNullable(builder.leftTeamIcons);
    }

    /**
     * Fields are public and mutable and are read once, by the constructor. Later changes to the
     * builder do not affect an item that was already built.
     */
    public static class Builder extends ItemWithBlueprint.Builder {
        /** The right team. */
        public BlueprintedItem rightTeam;
        /** The expandable collection. */
        public ItemsV2 expandableCollection;
        /** The game info. */
        public BlueprintedItem gameInfo;
        /** The right team icons. */
        public CollectionV2 rightTeamIcons;
        /** The left team. */
        public BlueprintedItem leftTeam;
        /** The left team icons. */
        public CollectionV2 leftTeamIcons;

        /**
         * Builds a new {@link XRayScoreboardItem} instance.
         */
        public XRayScoreboardItem build() {
            // Fails with NullPointerException if rightTeam, gameInfo or leftTeam is still null.
            return new XRayScoreboardItem(this);
        }

    }

    /**
     * JSON parser for {@link XRayScoreboardItem} instances.
     */
    public static class Parser extends JacksonJsonParserBase<XRayScoreboardItem> {
        /**
         * A single BlueprintedItem parser serves rightTeam, leftTeam and gameInfo.
         */
        private final BlueprintedItem.Parser mBlueprintedItemParser;
        /**
         * Reads the inherited type field as an ItemType constant.
         */
        private final EnumParser<ItemType> mItemTypeParser
                = new EnumParser<ItemType>(ItemType.class);
        /**
         * A single CollectionV2 parser serves both leftTeamIcons and rightTeamIcons.
         */
        private final CollectionV2.Parser mCollectionV2Parser;
        private final Analytics.Parser mAnalyticsParser;
        /**
         * Parses the metadata object into a map of string keys to string values.
         */
        private final MapParser<String, String> mStringMapParser;
        private final Blueprint.Parser mBlueprintParser;
        private final ItemsV2.Parser mItemsV2Parser;
        private final SimpleParsers.StringParser mStringParser
                = SimpleParsers.StringParser.INSTANCE;

        /**
         * Each sub-parser that takes an ObjectMapper gets the same mapper passed to this parser,
         * so the nested types are read with one configuration.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mBlueprintedItemParser = new BlueprintedItem.Parser(objectMapper);
            mCollectionV2Parser = new CollectionV2.Parser(objectMapper);
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            mBlueprintParser = new Blueprint.Parser(objectMapper);
            mItemsV2Parser = new ItemsV2.Parser(objectMapper);
        }

        @Override
        public XRayScoreboardItem parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            com.amazon.avod.servicetypes.ServiceTypesProxy singletonProxy_ = com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is opened before parsing, and the finally block closes it even when
            // parseInternal throws. The label marks this as the streaming path, as opposed to
            // "ParseTree" for JsonNode input.
            Object trace_ = singletonProxy_.beginTrace("XRayScoreboardItem:Parse");
            try {
                return parseInternal(parser);
            } finally {
                singletonProxy_.endTrace(trace_);
            }
        }

        /**
         * Tree counterpart of the streaming parse, with the same tracing and the same field rules.
         */
        @Override
        public XRayScoreboardItem parse(final JsonNode node) throws IOException, JsonContractException {
            com.amazon.avod.servicetypes.ServiceTypesProxy singletonProxy_ = com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace_ = singletonProxy_.beginTrace("XRayScoreboardItem:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                singletonProxy_.endTrace(trace_);
            }
        }

        /**
         * Main parsing method that uses a JsonParser.
         */
        private XRayScoreboardItem parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The builder starts with every field null. Fields that are never seen, or that fail
            // to parse, stay null for the checks after the loop.
            final XRayScoreboardItem.Builder builder_ = new XRayScoreboardItem.Builder();

            // Validate that this is the start of a JSON object
            JsonToken firstToken_ = parser.getCurrentToken();
            // The caller must have already moved the parser onto the object's START_OBJECT token.
            // A parser still positioned before the object fails this check.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, firstToken_, parser);

            // Parse each property in the object
            firstToken_ = parser.nextToken();
            // Loops until the token closes this object. Each pass starts on a field name or on a
            // token that is skipped.
            while (JsonValidator.isInsideObject(firstToken_)) {
                // Make sure this is a field name (or skip the rest of the loop)
                if (firstToken_ != JsonToken.FIELD_NAME) {
                    // A token other than a field name is skipped one token at a time, so stray
                    // tokens do not stop the loop.
                    firstToken_ = parser.nextToken();
                    continue;
                }

                // The name is captured before the stream moves. After nextToken the parser sits on
                // the field's value.
                final String name_ = parser.getCurrentName();
                firstToken_ = parser.nextToken();

                // Parse the actual token. Catch failures so parse method is tolerant of
                // individual field parsing failures!
                try {
                    // Each branch must leave the stream on the last token of its value, because
                    // the single nextToken after the catch is what moves on to the next field name
                    // or to END_OBJECT. Only JsonContractException is caught here. Any other
                    // exception from a sub-parser, such as a JsonParseException, leaves this
                    // method and ends the whole parse.
                    switch (name_) { // HERE STARTS THE FIELD PARSING SWITCH
                        case "blueprint": { // move on the stream (in every branch!)
                            // A JSON null is stored as null without calling the sub-parser. The
                            // parser stays on VALUE_NULL, a single token, so the shared nextToken
                            // steps past it. A repeated key overwrites the earlier value, unless
                            // the repeat fails to parse, in which case the earlier value stays.
                            builder_.blueprint = firstToken_ == JsonToken.VALUE_NULL ? null :
                                    mBlueprintParser.parse(parser);
                            break;
                        }
                        case "analytics": { // move on the stream (in every branch!)
                            builder_.analytics = firstToken_ == JsonToken.VALUE_NULL ? null :
                                    mAnalyticsParser.parse(parser);
                            break;
                        }
                        case "debugAttributes": { // move on the stream (in every branch!)
                            builder_.debugAttributes = firstToken_ == JsonToken.VALUE_NULL ? null :
                                    mStringParser.parse(parser);
                            break;
                        }
                        case "rightTeamIcons": { // move on the stream (in every branch!)
                            builder_.rightTeamIcons = firstToken_ == JsonToken.VALUE_NULL ? null :
                                    mCollectionV2Parser.parse(parser);
                            break;
                        }
                        case "leftTeamIcons": { // move on the stream (in every branch!)
                            builder_.leftTeamIcons = firstToken_ == JsonToken.VALUE_NULL ? null :
                                    mCollectionV2Parser.parse(parser);
                            break;
                        }
                        case "version": { // move on the stream (in every branch!)
                            // The thrown exception is caught below, so "version": null only logs.
                            // The version stays unset and is then reported by the required-field
                            // check for version.
                            if (firstToken_ == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            // Reads an int from the current value token.
                            builder_.version = SimpleParsers.parsePrimitiveInt(parser);
                            break;
                        }
                        case "expandableCollection": { // move on the stream (in every branch!)
                            builder_.expandableCollection = firstToken_ == JsonToken.VALUE_NULL ? null :
                                    mItemsV2Parser.parse(parser);
                            break;
                        }
                        // Example: if "rightTeam" holds an object that BlueprintedItem.Parser
                        // rejects with JsonContractException, the failure is logged,
                        // builder_.rightTeam stays null, and the required check for rightTeam
                        // after the loop reports it.
                        case "rightTeam": { // move on the stream (in every branch!)
                            builder_.rightTeam = firstToken_ == JsonToken.VALUE_NULL ? null :
                                    mBlueprintedItemParser.parse(parser);
                            break;
                        }
                        case "gameInfo": { // move on the stream (in every branch!)
                            builder_.gameInfo = firstToken_ == JsonToken.VALUE_NULL ? null :
                                    mBlueprintedItemParser.parse(parser);
                            break;
                        }
                        case "leftTeam": { // move on the stream (in every branch!)
                            builder_.leftTeam = firstToken_ == JsonToken.VALUE_NULL ? null :
                                    mBlueprintedItemParser.parse(parser);
                            break;
                        }
                        case "id": { // move on the stream (in every branch!)
                            builder_.id = firstToken_ == JsonToken.VALUE_NULL ? null :
                                    mStringParser.parse(parser);
                            break;
                        }
                        case "metadata": { // move on the stream (in every branch!)
                            builder_.metadata = firstToken_ == JsonToken.VALUE_NULL ? null :
                                    mStringMapParser.parse(parser);
                            break;
                        }
                        case "type": { // move on the stream (in every branch!)
                            builder_.type = firstToken_ == JsonToken.VALUE_NULL ? null :
                                    mItemTypeParser.parse(parser);
                            break;
                        }
                        // For an unknown key whose value is an object or array, skipChildren moves
                        // to the matching end token. For a scalar value it leaves the parser in
                        // place, and the shared nextToken moves past it.
                        default: {
                            // Unrecognized property (ie a propery the converter does not know about)
                            parser.skipChildren(); // skip over the complete object
                        }
                    } // END OF THE FIELD PARSING SWITCH /////////////////////////////////////////////////////////////////////////////////////
                } catch (JsonContractException he) {
                    // if there is an exception on a field we're going to skip it instead of breaking everything
                    com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE.exception(he, name_ + " failed to parse when parsing " + "XRayScoreboardItem" + " so we may drop this from the response" + " " + "(if field was required). "+ "Will try to continue parsing." );
                }

                // Move to the next token
                firstToken_ = parser.nextToken();
            }

            // Check that all required fields are present
            JsonParsingUtils.checkNotNull(builder_.blueprint, this, "blueprint");
            // Required here are blueprint, leftTeam, type, version, rightTeam, gameInfo and id.
            // Analytics, debugAttributes, metadata, expandableCollection and both icon collections
            // may be absent.
            JsonParsingUtils.checkNotNull(builder_.leftTeam, this, "leftTeam");
            JsonParsingUtils.checkNotNull(builder_.type, this, "type");
            JsonParsingUtils.checkNotNull(builder_.version, this, "version");
            JsonParsingUtils.checkNotNull(builder_.rightTeam, this, "rightTeam");
            JsonParsingUtils.checkNotNull(builder_.gameInfo, this, "gameInfo");
            JsonParsingUtils.checkNotNull(builder_.id, this, "id");

            // build() checks leftTeam, rightTeam and gameInfo again through Preconditions in the
            // constructor.
            return builder_.build();
        }

        /**
         * Main parsing method that uses a JsonNode.
         */
        private XRayScoreboardItem parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Rejects input that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "XRayScoreboardItem");

            final Builder builder = new Builder();

            // Parse each property in the object
            for (final Iterator<String> iter_ = node.fieldNames(); iter_.hasNext();) {
                // Get the name and value of the field
                final String name_ = iter_.next();
                // The name comes from the node's own field names, so fieldNode_ is a real node. A
                // JSON null shows up as isNull() rather than as a Java null.
                final JsonNode fieldNode_ = node.get(name_);

                // Parse the property
                try {
                    // Each case mirrors the streaming switch, but needs no stream positioning
                    // because the tree already holds the whole value.
                    switch (name_) {
                        case "blueprint": {
                            builder.blueprint = fieldNode_.isNull() ? null :
                                    mBlueprintParser.parse(fieldNode_);
                            break;
                        }
                        case "analytics": {
                            builder.analytics = fieldNode_.isNull() ? null :
                                    mAnalyticsParser.parse(fieldNode_);
                            break;
                        }
                        case "debugAttributes": {
                            builder.debugAttributes = fieldNode_.isNull() ? null :
                                    mStringParser.parse(fieldNode_);
                            break;
                        }
                        case "rightTeamIcons": {
                            builder.rightTeamIcons = fieldNode_.isNull() ? null :
                                    mCollectionV2Parser.parse(fieldNode_);
                            break;
                        }
                        case "leftTeamIcons": {
                            builder.leftTeamIcons = fieldNode_.isNull() ? null :
                                    mCollectionV2Parser.parse(fieldNode_);
                            break;
                        }
                        case "version": {
                            // As in the streaming path, the JsonContractException thrown here is
                            // caught below and only logged, which leaves version unset.
                            if (fieldNode_.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }

                            builder.version = SimpleParsers.parsePrimitiveInt(fieldNode_);
                            break;
                        }
                        case "expandableCollection": {
                            builder.expandableCollection = fieldNode_.isNull() ? null :
                                    mItemsV2Parser.parse(fieldNode_);
                            break;
                        }
                        case "rightTeam": {
                            builder.rightTeam = fieldNode_.isNull() ? null :
                                    mBlueprintedItemParser.parse(fieldNode_);
                            break;
                        }
                        case "gameInfo": {
                            builder.gameInfo = fieldNode_.isNull() ? null :
                                    mBlueprintedItemParser.parse(fieldNode_);
                            break;
                        }
                        case "leftTeam": {
                            builder.leftTeam = fieldNode_.isNull() ? null :
                                    mBlueprintedItemParser.parse(fieldNode_);
                            break;
                        }
                        case "id": {
                            builder.id = fieldNode_.isNull() ? null :
                                    mStringParser.parse(fieldNode_);
                            break;
                        }
                        case "metadata": {
                            builder.metadata = fieldNode_.isNull() ? null :
                                    mStringMapParser.parse(fieldNode_);
                            break;
                        }
                        case "type": {
                            builder.type = fieldNode_.isNull() ? null :
                                    mItemTypeParser.parse(fieldNode_);
                            break;
                        }
                        // An unknown field needs no skipping here. The loop simply moves on to the
                        // next name, so extra keys in the JSON are ignored.
                        default:
                            // Unrecognized property (ie a propery the converter does not know about)
                    }
                } catch (JsonContractException e) {
                    // if there is an exception on a field we're going to skip it instead of breaking everything
                    com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name_ + " failed to parse when parsing " + "XRayScoreboardItem" + " so we may drop this from the response" + " " + "(if field was required). "+ "Will try to continue parsing." );
                }
            } // END OF FOR LOOP /////////////////////////////////////////////////////////////////////////////////////

            // Check that all required fields are present
            JsonParsingUtils.checkNotNull(builder.blueprint, this, "blueprint");
            // Same required set as the streaming path, so both input forms accept and reject the
            // same objects.
            JsonParsingUtils.checkNotNull(builder.leftTeam, this, "leftTeam");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.rightTeam, this, "rightTeam");
            JsonParsingUtils.checkNotNull(builder.gameInfo, this, "gameInfo");
            JsonParsingUtils.checkNotNull(builder.id, this, "id");

            // The finished builder goes through the same constructor checks as in the streaming
            // path.
            return builder.build();
        }

     }
}
