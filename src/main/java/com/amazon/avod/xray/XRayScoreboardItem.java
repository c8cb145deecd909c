/*
 * Builds an immutable scoreboard item (game info, left and right teams, optional team icon
 * collections and an optional expandable collection) on top of the fields of ItemWithBlueprint,
 * and parses it from JSON. The Parser offers two routes to the same Builder: one walks a Jackson
 * JsonNode tree, the other reads a streaming JsonParser token by token. Both routes map each known
 * key to a dispatch index, hand the value to a nested parser, and store the result on the Builder.
 * They then check the required fields once the object has been read, and call build(), whose
 * constructor re-checks the three non-optional BlueprintedItem fields.
 */
package com.amazon.avod.xray;

import com.amazon.atv.discovery.Analytics;
import com.amazon.atv.discovery.Blueprint;
import com.amazon.atv.discovery.BlueprintedItem;
import com.amazon.atv.discovery.CollectionV2;
import com.amazon.atv.discovery.ItemType;
import com.amazon.atv.discovery.ItemsV2;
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
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Instances are built only through Builder; the team and game fields are guaranteed non-null,
 * while the three collection fields are wrapped in Optional so callers test presence instead of
 * null.
 */
public class XRayScoreboardItem extends ItemWithBlueprint {
    /**
     * Optional.absent() here means the JSON either lacked the key, held a null for it, or failed
     * to parse it; the three cases are not told apart.
     */
    public final Optional<ItemsV2> expandableCollection;
    public final BlueprintedItem gameInfo;
    public final BlueprintedItem leftTeam;
    public final Optional<CollectionV2> leftTeamIcons;
    public final BlueprintedItem rightTeam;
    public final Optional<CollectionV2> rightTeamIcons;

    /**
     * Any null gameInfo, leftTeam or rightTeam fails here with a NullPointerException, even when the builder is
     * filled by hand and not by the Parser.
     */
    public XRayScoreboardItem(Builder builder) {
        // The superclass constructor runs first and takes its own fields (blueprint, id, type,
        // version and so on) from the same builder, so any checks it makes fire before the ones
        // below.
        super(builder);
        BlueprintedItem gameInfo = builder.gameInfo;
        Preconditions.checkNotNull(gameInfo, "Unexpected null field: gameInfo");
        this.gameInfo = gameInfo;
        // The icon and expandable collections are optional, so a null builder value becomes
        // Optional.absent() instead of failing.
        this.leftTeamIcons = Optional.fromNullable(builder.leftTeamIcons);
        BlueprintedItem leftTeam = builder.leftTeam;
        Preconditions.checkNotNull(leftTeam, "Unexpected null field: leftTeam");
        this.leftTeam = leftTeam;
        this.rightTeamIcons = Optional.fromNullable(builder.rightTeamIcons);
        BlueprintedItem rightTeam = builder.rightTeam;
        Preconditions.checkNotNull(rightTeam, "Unexpected null field: rightTeam");
        this.rightTeam = rightTeam;
        this.expandableCollection = Optional.fromNullable(builder.expandableCollection);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof XRayScoreboardItem)) {
            return false;
        }
        XRayScoreboardItem other = (XRayScoreboardItem) obj;
        // Equality needs super.equals to agree as well, so two scoreboards with equal teams but
        // different ids or blueprints are not equal; Objects.equal treats two absent Optionals as
        // equal.
        return super.equals(obj) && Objects.equal(this.gameInfo, other.gameInfo) && Objects.equal(this.leftTeamIcons, other.leftTeamIcons) && Objects.equal(this.leftTeam, other.leftTeam) && Objects.equal(this.rightTeamIcons, other.rightTeamIcons) && Objects.equal(this.rightTeam, other.rightTeam) && Objects.equal(this.expandableCollection, other.expandableCollection);
    }

    @Override
    public int hashCode() {
        // The superclass hash is boxed and mixed in first so the hash stays in step with equals,
        // which also compares superclass state.
        return Arrays.hashCode(new Object[]{Integer.valueOf(super.hashCode()), this.gameInfo, this.leftTeamIcons, this.leftTeam, this.rightTeamIcons, this.rightTeam, this.expandableCollection});
    }

    @Override
    public String toString() {
        // Only the six fields declared in this class are added to the string; the inherited fields
        // do not appear in the output.
        MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("gameInfo", this.gameInfo);
        stringHelper.add("leftTeamIcons", this.leftTeamIcons);
        stringHelper.add("leftTeam", this.leftTeam);
        stringHelper.add("rightTeamIcons", this.rightTeamIcons);
        stringHelper.add("rightTeam", this.rightTeam);
        stringHelper.add("expandableCollection", this.expandableCollection);
        return stringHelper.toString();
    }

    /**
     * Fields are public and unchecked, so a Builder can sit half-filled while parsing; validation
     * happens only in build() through the constructor.
     */
    public static class Builder extends ItemWithBlueprint.Builder {
        public ItemsV2 expandableCollection;
        public BlueprintedItem gameInfo;
        public BlueprintedItem leftTeam;
        public CollectionV2 leftTeamIcons;
        public BlueprintedItem rightTeam;
        public CollectionV2 rightTeamIcons;

        /**
         * Each call makes a new item from the builder's current values, so the same builder can be
         * reused or changed afterwards without affecting items already built.
         */
        public XRayScoreboardItem build() {
            return new XRayScoreboardItem(this);
        }
    }

    /**
     * Holds one nested parser per field type, created once in the constructor and reused for every
     * field and every call to parse.
     */
    public static class Parser extends JacksonJsonParserBase<XRayScoreboardItem> {
        private final Analytics.Parser mAnalyticsParser;
        private final BlueprintedItem.Parser mBlueprintedItemParser;
        private final Blueprint.Parser mBlueprintParser;
        private final CollectionV2.Parser mCollectionV2Parser;
        private final ItemsV2.Parser mItemsV2Parser;
        /**
         * Converts a JSON value to the ItemType enum for the inherited type field.
         */
        private final EnumParser<ItemType> mItemTypeParser;
        /**
         * Parses the inherited metadata field as a map whose keys and values are both strings.
         */
        private final MapParser<String, String> mStringMapParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            this.mCollectionV2Parser = new CollectionV2.Parser(objectMapper);
            this.mItemsV2Parser = new ItemsV2.Parser(objectMapper);
            this.mItemTypeParser = new EnumParser<>(ItemType.class);
            // The same shared StringParser instance serves both as the key and value parser of the
            // metadata map and as the parser for id and debugAttributes.
            SimpleParsers.StringParser stringParser = SimpleParsers.StringParser.INSTANCE;
            this.mStringMapParser = MapParser.newParser(stringParser, stringParser);
            this.mAnalyticsParser = new Analytics.Parser(objectMapper);
            this.mStringParser = stringParser;
            this.mBlueprintParser = new Blueprint.Parser(objectMapper);
            this.mBlueprintedItemParser = new BlueprintedItem.Parser(objectMapper);
        }

        /**
         * Tree route: visits every key of the object once, fills the builder, and only after the
         * last key checks that the required fields were set, so the order of keys in the JSON does
         * not matter.
         */
        private XRayScoreboardItem parseInternal(JsonNode jsonNode) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any field is read, so the loop below
            // can assume fieldNames() lists object keys.
            JsonParsingUtils.throwIfNotObject(jsonNode, "XRayScoreboardItem");
            Builder builder = new Builder();
            Iterator<String> fieldNames = jsonNode.fieldNames();
            while (true) {
                // Declared before the exit test so it is reset to null on each pass; a JSON null
                // for analytics then leaves builder.analytics null.
                Analytics analytics = null;
                // Once every key has been read, the required fields are checked in one place;
                // optional ones (the icon collections, expandableCollection, metadata, analytics,
                // debugAttributes) may still be null.
                if (!fieldNames.hasNext()) {
                    JsonParsingUtils.checkNotNull(builder.leftTeam, this, "leftTeam");
                    JsonParsingUtils.checkNotNull(builder.blueprint, this, "blueprint");
                    JsonParsingUtils.checkNotNull(builder.gameInfo, this, "gameInfo");
                    JsonParsingUtils.checkNotNull(builder.type, this, "type");
                    JsonParsingUtils.checkNotNull(builder.rightTeam, this, "rightTeam");
                    JsonParsingUtils.checkNotNull(builder.id, this, "id");
                    JsonParsingUtils.checkNotNull(builder.version, this, "version");
                    return builder.build();
                }
                String next = fieldNames.next();
                // Keys come from the node itself, so get(next) yields the value node for that key
                // and is never a missing node here.
                JsonNode fieldNode = jsonNode.get(next);
                // -1 marks a key that matches no case; nothing below handles -1, so unknown keys
                // are ignored on this route without any skipping.
                int index = -1;
                // Each temporary starts as null so that a JSON null value is stored on the builder
                // as null; for example "gameInfo": null leaves index 5 with blueprintedItem still
                // null, which the later gameInfo check then reports.
                BlueprintedItem blueprintedItem = null;
                ImmutableMap<String, String> immutableMap = null;
                ItemType itemType = null;
                Blueprint blueprint = null;
                ItemsV2 itemsV2 = null;
                String str = null;
                CollectionV2 collectionV2 = null;
                try {
                    // The numbers are only dispatch tags linking a key to its branch below; they
                    // carry no ordering meaning, and both parse routes must keep the same mapping.
                    switch (next) {
                        case "debugAttributes":
                            index = 12;
                            break;
                        case "expandableCollection":
                            index = 3;
                            break;
                        case "leftTeamIcons":
                            index = 0;
                            break;
                        case "rightTeamIcons":
                            index = 2;
                            break;
                        case "id":
                            index = 8;
                            break;
                        case "type":
                            index = 6;
                            break;
                        case "rightTeam":
                            index = 7;
                            break;
                        case "gameInfo":
                            index = 5;
                            break;
                        case "leftTeam":
                            index = 1;
                            break;
                        case "blueprint":
                            index = 4;
                            break;
                        case "metadata":
                            index = 10;
                            break;
                        case "analytics":
                            index = 11;
                            break;
                        case "version":
                            index = 9;
                            break;
                        default:
                            break;
                    }
                    if (index == 0) {
                        if (!fieldNode.isNull()) {
                            collectionV2 = this.mCollectionV2Parser.parse(fieldNode);
                        }
                        builder.leftTeamIcons = collectionV2;
                    } else if (index == 1) {
                        if (!fieldNode.isNull()) {
                            blueprintedItem = this.mBlueprintedItemParser.parse(fieldNode);
                        }
                        builder.leftTeam = blueprintedItem;
                    } else if (index == 2) {
                        if (!fieldNode.isNull()) {
                            collectionV2 = this.mCollectionV2Parser.parse(fieldNode);
                        }
                        builder.rightTeamIcons = collectionV2;
                    } else if (index == 3) {
                        if (!fieldNode.isNull()) {
                            itemsV2 = this.mItemsV2Parser.parse(fieldNode);
                        }
                        builder.expandableCollection = itemsV2;
                    } else if (index == 4) {
                        if (!fieldNode.isNull()) {
                            blueprint = this.mBlueprintParser.parse(fieldNode);
                        }
                        builder.blueprint = blueprint;
                    } else if (index == 5) {
                        if (!fieldNode.isNull()) {
                            blueprintedItem = this.mBlueprintedItemParser.parse(fieldNode);
                        }
                        builder.gameInfo = blueprintedItem;
                    } else if (index == 6) {
                        if (!fieldNode.isNull()) {
                            itemType = this.mItemTypeParser.parse(fieldNode);
                        }
                        builder.type = itemType;
                    } else if (index == 7) {
                        if (!fieldNode.isNull()) {
                            blueprintedItem = this.mBlueprintedItemParser.parse(fieldNode);
                        }
                        builder.rightTeam = blueprintedItem;
                    } else if (index == 8) {
                        if (!fieldNode.isNull()) {
                            str = this.mStringParser.parse(fieldNode);
                        }
                        builder.id = str;
                    } else if (index == 9) {
                        if (!fieldNode.isNull()) {
                            builder.version = SimpleParsers.parsePrimitiveInt(fieldNode);
                        } else {
                            // version is a primitive field, so null is refused outright; the throw
                            // is caught just below, which leaves version unset and lets the
                            // required-field check deal with it.
                            throw new JsonContractException("primitive field version can't be null");
                        }
                    } else if (index == 10) {
                        if (!fieldNode.isNull()) {
                            immutableMap = this.mStringMapParser.parse(fieldNode);
                        }
                        builder.metadata = immutableMap;
                    } else if (index == 11) {
                        if (!fieldNode.isNull()) {
                            analytics = this.mAnalyticsParser.parse(fieldNode);
                        }
                        builder.analytics = analytics;
                    } else if (index == 12) {
                        if (!fieldNode.isNull()) {
                            str = this.mStringParser.parse(fieldNode);
                        }
                        builder.debugAttributes = str;
                    }
                } catch (JsonContractException e) {
                    // A JsonContractException from any one field is reported and swallowed so
                    // parsing goes on with the next key; the field keeps whatever value it had
                    // before, usually null, and if it was required the check after the loop
                    // catches it.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, next + " failed to parse when parsing XRayScoreboardItem so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
        }

        @Override
        public XRayScoreboardItem parse(JsonNode jsonNode) throws IOException, JsonContractException {
            // Each parse is wrapped in a named trace span; endTrace sits in finally so the span is
            // closed even when parseInternal throws.
            ServiceTypesProxy instance = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object obj = instance.beginTrace("XRayScoreboardItem:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                instance.endTrace(obj);
            }
        }

        @Override
        public XRayScoreboardItem parse(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            // Streaming route, traced under its own span name so it can be told apart from the
            // tree route.
            ServiceTypesProxy instance = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object obj = instance.beginTrace("XRayScoreboardItem:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                instance.endTrace(obj);
            }
        }

        /**
         * Streaming route: the parser must already sit on the opening brace of the object; this
         * method reads until that object ends and then applies the same required-field checks as
         * the tree route.
         */
        private XRayScoreboardItem parseInternal(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            Analytics analytics;
            ItemType itemType;
            Builder builder = new Builder();
            // Fails if the current token is not START_OBJECT, for example when the caller has not
            // advanced onto the object yet.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            while (true) {
                JsonToken nextToken = jsonParser.nextToken();
                analytics = null;
                itemType = null;
                ImmutableMap<String, String> immutableMap = null;
                Blueprint blueprint = null;
                ItemsV2 itemsV2 = null;
                String str = null;
                CollectionV2 collectionV2 = null;
                BlueprintedItem blueprintedItem = null;
                // Leaves the loop when the token no longer belongs to this object, which is the
                // matching END_OBJECT once every field has been consumed.
                if (!JsonValidator.isInsideObject(nextToken)) {
                    break;
                } else if (nextToken == JsonToken.FIELD_NAME) {
                    String currentName = jsonParser.getCurrentName();
                    // Moves from the field name onto its value, so currentToken is the value's
                    // first token (VALUE_NULL, START_OBJECT, a scalar and so on) when a sub-parser
                    // is called.
                    jsonParser.nextToken();
                    JsonToken currentToken = jsonParser.getCurrentToken();
                    // -1 reaches the final else branch, which skips the value.
                    int index = -1;
                    try {
                        switch (currentName) {
                            case "debugAttributes":
                                index = 12;
                                break;
                            case "expandableCollection":
                                index = 3;
                                break;
                            case "leftTeamIcons":
                                index = 0;
                                break;
                            case "rightTeamIcons":
                                index = 2;
                                break;
                            case "id":
                                index = 8;
                                break;
                            case "type":
                                index = 6;
                                break;
                            case "rightTeam":
                                index = 7;
                                break;
                            case "gameInfo":
                                index = 5;
                                break;
                            case "leftTeam":
                                index = 1;
                                break;
                            case "blueprint":
                                index = 4;
                                break;
                            case "metadata":
                                index = 10;
                                break;
                            case "analytics":
                                index = 11;
                                break;
                            case "version":
                                index = 9;
                                break;
                            default:
                                break;
                        }
                        if (index == 0) {
                            // The VALUE_NULL test matches the isNull() test of the tree route, so
                            // a JSON null gives the same null builder field on both routes.
                            if (currentToken != JsonToken.VALUE_NULL) {
                                collectionV2 = this.mCollectionV2Parser.parse(jsonParser);
                            }
                            builder.leftTeamIcons = collectionV2;
                        } else if (index == 1) {
                            if (currentToken != JsonToken.VALUE_NULL) {
                                blueprintedItem = this.mBlueprintedItemParser.parse(jsonParser);
                            }
                            builder.leftTeam = blueprintedItem;
                        } else if (index == 2) {
                            if (currentToken != JsonToken.VALUE_NULL) {
                                collectionV2 = this.mCollectionV2Parser.parse(jsonParser);
                            }
                            builder.rightTeamIcons = collectionV2;
                        } else if (index == 3) {
                            if (currentToken != JsonToken.VALUE_NULL) {
                                itemsV2 = this.mItemsV2Parser.parse(jsonParser);
                            }
                            builder.expandableCollection = itemsV2;
                        } else if (index == 4) {
                            if (currentToken != JsonToken.VALUE_NULL) {
                                blueprint = this.mBlueprintParser.parse(jsonParser);
                            }
                            builder.blueprint = blueprint;
                        } else if (index == 5) {
                            if (currentToken != JsonToken.VALUE_NULL) {
                                blueprintedItem = this.mBlueprintedItemParser.parse(jsonParser);
                            }
                            builder.gameInfo = blueprintedItem;
                        } else if (index == 6) {
                            if (currentToken != JsonToken.VALUE_NULL) {
                                itemType = this.mItemTypeParser.parse(jsonParser);
                            }
                            builder.type = itemType;
                        } else if (index == 7) {
                            if (currentToken != JsonToken.VALUE_NULL) {
                                blueprintedItem = this.mBlueprintedItemParser.parse(jsonParser);
                            }
                            builder.rightTeam = blueprintedItem;
                        } else if (index == 8) {
                            if (currentToken != JsonToken.VALUE_NULL) {
                                str = this.mStringParser.parse(jsonParser);
                            }
                            builder.id = str;
                        } else if (index == 9) {
                            if (currentToken != JsonToken.VALUE_NULL) {
                                // The value is read as a primitive int straight from the parser; a
                                // null token is refused just below with the same contract error as
                                // the tree route.
                                builder.version = SimpleParsers.parsePrimitiveInt(jsonParser);
                            } else {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                        } else if (index == 10) {
                            if (currentToken != JsonToken.VALUE_NULL) {
                                immutableMap = this.mStringMapParser.parse(jsonParser);
                            }
                            builder.metadata = immutableMap;
                        } else if (index == 11) {
                            if (currentToken != JsonToken.VALUE_NULL) {
                                analytics = this.mAnalyticsParser.parse(jsonParser);
                            }
                            builder.analytics = analytics;
                        } else if (index == 12) {
                            if (currentToken != JsonToken.VALUE_NULL) {
                                str = this.mStringParser.parse(jsonParser);
                            }
                            builder.debugAttributes = str;
                        } else {
                            // Unknown key: skipChildren jumps past a nested object or array, so
                            // for "extra": {"x": 1} the next nextToken lands on the following key
                            // instead of inside the object; for a scalar value it does nothing, as
                            // the value is already consumed.
                            jsonParser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // As on the tree route, a field that breaks its contract is reported with
                        // its name and parsing continues with the next token.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentName + " failed to parse when parsing XRayScoreboardItem so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // The same seven required fields as the tree route, checked only after END_OBJECT;
            // leftTeam, gameInfo and rightTeam are then checked again by the constructor.
            JsonParsingUtils.checkNotNull(builder.leftTeam, this, "leftTeam");
            JsonParsingUtils.checkNotNull(builder.blueprint, this, "blueprint");
            JsonParsingUtils.checkNotNull(builder.gameInfo, this, "gameInfo");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.rightTeam, this, "rightTeam");
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return builder.build();
        }
    }
}
