/*
 * Models one collection entry read from JSON, and turns either a streaming JsonParser or a
 * JsonNode tree into an immutable CollectionV2. Both Parser paths give each known field name a
 * slot number, parse the value with the matching sub-parser and store it on a Builder, part of
 * which is inherited from CollectionBase.Builder. The Builder then feeds the constructor, which
 * wraps the five local fields in Optional. A field that throws JsonContractException is reported
 * through ServiceTypesProxy and skipped. Version and type are checked only after the whole object
 * has been read, and each public parse wraps its work in a named trace.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.android.tools.r8.GeneratedOutlineSupport;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Adds text, subtext, items and two action maps to what CollectionBase holds; every field here is
 * final and set only in the constructor.
 */
public class CollectionV2 extends CollectionBase {
    public final Optional<String> subtext;
    public final Optional<String> text;
    public final Optional<ItemsBase> items;
    /**
     * One Action per CollectionActionType key; absent when the JSON had no collectionActions key,
     * had it as null, or failed to parse it.
     */
    public final Optional<ImmutableMap<CollectionActionType, Action>> collectionActions;
    /**
     * Maps an item type string to its list of actions; absent under the same conditions as
     * collectionActions.
     */
    public final Optional<ImmutableMap<String, ImmutableList<Action>>> itemTypeToActionMap;

    /**
     * The same builder goes to super, so the values the Parser stores on the inherited builder
     * fields (analytics, blueprint, debugAttributes, id, type, version) reach CollectionBase; each
     * local field left null on the builder becomes Optional.absent() here instead of staying null.
     */
    public CollectionV2(Builder builder) {
        super(builder);
        this.itemTypeToActionMap = Optional.fromNullable(builder.itemTypeToActionMap);
        this.subtext = Optional.fromNullable(builder.subtext);
        this.text = Optional.fromNullable(builder.text);
        this.items = Optional.fromNullable(builder.items);
        this.collectionActions = Optional.fromNullable(builder.collectionActions);
    }

    /**
     * Two instances are equal only when CollectionBase's equals agrees and all five local
     * Optionals match; an absent field matches only another absent field.
     */
    @Override
    public boolean equals(Object obj) {
        boolean equal = false;
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof CollectionV2)) {
            return false;
        }
        CollectionV2 other = (CollectionV2) obj;
        // super.equals is evaluated first, so a difference in the base fields decides the result
        // before any local field is compared.
        if (!super.equals(obj)
                || !Objects.equal(this.itemTypeToActionMap, other.itemTypeToActionMap)
                || !Objects.equal(this.subtext, other.subtext)
                || !Objects.equal(this.text, other.text)
                || !Objects.equal(this.items, other.items)
                || !Objects.equal(this.collectionActions, other.collectionActions)) {
            equal = false;
        } else {
            equal = true;
        }
        return equal;
    }

    /**
     * Mixes super.hashCode() with the same five fields that equals compares, so equal instances
     * give equal hashes.
     */
    public int hashCode() {
        return Arrays.hashCode(new Object[]{
                super.hashCode(),
                this.itemTypeToActionMap,
                this.subtext, this.text,
                this.items,
                this.collectionActions});
    }

    /**
     * Only the five local fields are printed; the base fields held by CollectionBase do not appear
     * in this output.
     */
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("itemTypeToActionMap", this.itemTypeToActionMap);
        helper.add("subtext", this.subtext);
        helper.add("text", this.text);
        helper.add("items", this.items);
        helper.add("collectionActions", this.collectionActions);
        return helper.toString();
    }

    /**
     * Holds one sub-parser per nested type, built once in the constructor and reused for each
     * object parsed; each nested parser built here gets the same ObjectMapper.
     */
    public static class Parser extends JacksonJsonParserBase<CollectionV2> {
        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
        /**
         * One StringParser instance serves every string field: subtext, text, debugAttributes, id
         * and type.
         */
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
        private final Analytics.Parser mAnalyticsParser;
        private final Blueprint.Parser mBlueprintParser;
        private final ItemsBase.Parser mItemsBaseParser;
        private final MapParser<CollectionActionType, Action> mCollectionActionMapParser;

        public Parser(ObjectMapper mapper) {
            super(mapper);
            SimpleParsers.StringParser instance = SimpleParsers.StringParser.INSTANCE;
            // outline10 receives the mapper and the string parser and yields the parser for the
            // item-type-to-actions map, typed as string keys with lists of Action.
            this.mItemTypeToActionMapParser = GeneratedOutlineSupport.outline10(mapper, instance);
            // Keys are read through an EnumParser over CollectionActionType and values through
            // Action.Parser, so each entry becomes a CollectionActionType to Action pair.
            this.mCollectionActionMapParser = MapParser.newParser(new EnumParser<>(CollectionActionType.class), new Action.Parser(mapper));
            this.mAnalyticsParser = new Analytics.Parser(mapper);
            this.mBlueprintParser = new Blueprint.Parser(mapper);
            this.mItemsBaseParser = new ItemsBase.Parser(mapper);
        }

        /**
         * Expects the parser to sit on the object's START_OBJECT token already. It reads fields
         * until isInsideObject rejects a token, leaves the parser on that token and then builds
         * the result.
         */
        private CollectionV2 parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                JsonToken currentToken = parser.nextToken();
                // Any token isInsideObject rejects ends the loop; accepted tokens that are not
                // field names are passed over.
                if (JsonValidator.isInsideObject(currentToken)) {
                    if (currentToken == JsonToken.FIELD_NAME) {
                        String currentName = parser.getCurrentName();
                        // Moves onto the value's first token, so each sub-parser below starts at
                        // the value it must consume.
                        parser.nextToken();
                        currentToken = parser.getCurrentToken();
                        try {
                            // c starts at 65535, a value none of the cases in the second switch
                            // handle, so an unrecognised name reaches the default branch.
                            char c = 65535;
                            // Each known name gets a slot number that the second switch acts on.
                            // Example: "version" gives 4 and is read as a primitive int, while a
                            // name such as "extra" leaves c at 65535.
                            switch (currentName) {
                                case "collectionActions":
                                    c = 9;
                                    break;
                                case "itemTypeToActionMap":
                                    c = 1;
                                    break;
                                case "debugAttributes":
                                    c = 6;
                                    break;
                                case "id":
                                    c = 7;
                                    break;
                                case "text":
                                    c = 3;
                                    break;
                                case "type":
                                    c = 10;
                                    break;
                                case "items":
                                    c = 8;
                                    break;
                                case "subtext":
                                    c = 2;
                                    break;
                                case "analytics":
                                    c = 0;
                                    break;
                                case "blueprint":
                                    c = 5;
                                    break;
                                case "version":
                                    c = 4;
                                    break;
                                default:
                                    break;
                            }
                            // These locals are declared inside the loop, so they start null for
                            // every field. A JSON null therefore writes null into the builder, and
                            // a repeated key overwrites the earlier value.
                            Analytics analytics = null;
                            ImmutableMap<String, ImmutableList<Action>> itemTypeToActionMap = null;
                            String stringValue = null;
                            Blueprint blueprint = null;
                            ItemsBase items = null;
                            ImmutableMap<CollectionActionType, Action> collectionActions = null;
                            switch (c) {
                                case 0:
                                    if (currentToken != JsonToken.VALUE_NULL) {
                                        analytics = this.mAnalyticsParser.parse(parser);
                                    }
                                    builder.analytics = analytics;
                                    break;
                                case 1:
                                    if (currentToken != JsonToken.VALUE_NULL) {
                                        itemTypeToActionMap = this.mItemTypeToActionMapParser.parse(parser);
                                    }
                                    builder.itemTypeToActionMap = itemTypeToActionMap;
                                    break;
                                case 2:
                                    if (currentToken != JsonToken.VALUE_NULL) {
                                        stringValue = this.mStringParser.parse(parser);
                                    }
                                    builder.subtext = stringValue;
                                    break;
                                case 3:
                                    if (currentToken != JsonToken.VALUE_NULL) {
                                        stringValue = this.mStringParser.parse(parser);
                                    }
                                    builder.text = stringValue;
                                    break;
                                case 4:
                                    // version is the one field that rejects null. The
                                    // JsonContractException is caught at the end of this try like
                                    // any other field failure, so builder.version stays as it was
                                    // and the check after the loop judges it.
                                    if (currentToken == JsonToken.VALUE_NULL) {
                                        throw new JsonContractException("primitive field version can't be null");
                                    }
                                    builder.version = SimpleParsers.parsePrimitiveInt(parser);
                                    break;
                                case 5:
                                    if (currentToken != JsonToken.VALUE_NULL) {
                                        blueprint = this.mBlueprintParser.parse(parser);
                                    }
                                    builder.blueprint = blueprint;
                                    break;
                                case 6:
                                    if (currentToken != JsonToken.VALUE_NULL) {
                                        stringValue = this.mStringParser.parse(parser);
                                    }
                                    builder.debugAttributes = stringValue;
                                    break;
                                case 7:
                                    if (currentToken != JsonToken.VALUE_NULL) {
                                        stringValue = this.mStringParser.parse(parser);
                                    }
                                    builder.id = stringValue;
                                    break;
                                case 8:
                                    if (currentToken != JsonToken.VALUE_NULL) {
                                        items = this.mItemsBaseParser.parse(parser);
                                    }
                                    builder.items = items;
                                    break;
                                case 9:
                                    if (currentToken != JsonToken.VALUE_NULL) {
                                        collectionActions = this.mCollectionActionMapParser.parse(parser);
                                    }
                                    builder.collectionActions = collectionActions;
                                    break;
                                case 10:
                                    if (currentToken != JsonToken.VALUE_NULL) {
                                        stringValue = this.mStringParser.parse(parser);
                                    }
                                    builder.type = stringValue;
                                    break;
                                default:
                                    // An unknown field's value may be an object or an array;
                                    // skipChildren steps over all of it so the next nextToken
                                    // lands on the following field name or the end. Example:
                                    // "extra":{"a":1} is skipped whole.
                                    parser.skipChildren();
                                    break;
                            }
                        } catch (JsonContractException ex) {
                            // Only JsonContractException is caught per field. It is reported with
                            // the field name and parsing moves on, while IOException and
                            // JsonParseException leave the method.
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, GeneratedOutlineSupport.outline26(currentName, " failed to parse when parsing CollectionV2 so we may drop this from the response (if field was required). Will try to continue parsing."));
                        }
                    }
                } else {
                    break;
                }
            }
            // The required-field checks run only after every field is read, so a missing, null or
            // failed version or type is judged here and not inside the loop.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return new CollectionV2(builder);
        }

        /**
         * Public entry for the streaming form; the trace opened here is closed in finally, so it
         * ends even when parsing throws.
         */
        public CollectionV2 parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object handle = proxy.beginTrace("CollectionV2:Parse");
            try {
                CollectionV2 parseInternal = parseInternal(parser);
                return parseInternal;
            } finally {
                proxy.endTrace(handle);
            }
        }

        /**
         * Tree form of the same mapping; throwIfNotObject rejects a node that is not a JSON object
         * before any field is read.
         */
        private CollectionV2 parseInternal(JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "CollectionV2");
            Builder builder = new Builder();
            // Walks the object's field names and fetches each value with get; the values are
            // already in memory, so nothing has to be stepped over.
            Iterator<String> iterator = node.fieldNames();
            while (iterator.hasNext()) {
                String name = iterator.next();
                JsonNode value = node.get(name);
                try {
                    // Same slot numbering as the streaming parser; both switches must be kept in
                    // step when a field is added.
                    char c = 65535;
                    switch (name) {
                        case "collectionActions":
                            c = 9;
                            break;
                        case "itemTypeToActionMap":
                            c = 1;
                            break;
                        case "debugAttributes":
                            c = 6;
                            break;
                        case "id":
                            c = 7;
                            break;
                        case "text":
                            c = 3;
                            break;
                        case "type":
                            c = 10;
                            break;
                        case "items":
                            c = 8;
                            break;
                        case "subtext":
                            c = 2;
                            break;
                        case "analytics":
                            c = 0;
                            break;
                        case "blueprint":
                            c = 5;
                            break;
                        case "version":
                            c = 4;
                            break;
                        default:
                            break;
                    }
                    Analytics analytics = null;
                    ImmutableMap<String, ImmutableList<Action>> itemTypeToActionMap = null;
                    String stringValue = null;
                    Blueprint blueprint = null;
                    ItemsBase items = null;
                    ImmutableMap<CollectionActionType, Action> collectionActions = null;
                    switch (c) {
                        case 0:
                            if (!value.isNull()) {
                                analytics = this.mAnalyticsParser.parse(value);
                            }
                            builder.analytics = analytics;
                            break;
                        case 1:
                            if (!value.isNull()) {
                                itemTypeToActionMap = this.mItemTypeToActionMapParser.parse(value);
                            }
                            builder.itemTypeToActionMap = itemTypeToActionMap;
                            break;
                        case 2:
                            if (!value.isNull()) {
                                stringValue = this.mStringParser.parse(value);
                            }
                            builder.subtext = stringValue;
                            break;
                        case 3:
                            if (!value.isNull()) {
                                stringValue = this.mStringParser.parse(value);
                            }
                            builder.text = stringValue;
                            break;
                        case 4:
                            // As in the streaming form, a null version throws, is caught and
                            // reported at the end of this try, and is then left for the check
                            // after the loop.
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(value);
                            break;
                        case 5:
                            if (!value.isNull()) {
                                blueprint = this.mBlueprintParser.parse(value);
                            }
                            builder.blueprint = blueprint;
                            break;
                        case 6:
                            if (!value.isNull()) {
                                stringValue = this.mStringParser.parse(value);
                            }
                            builder.debugAttributes = stringValue;
                            break;
                        case 7:
                            if (!value.isNull()) {
                                stringValue = this.mStringParser.parse(value);
                            }
                            builder.id = stringValue;
                            break;
                        case 8:
                            if (!value.isNull()) {
                                items = this.mItemsBaseParser.parse(value);
                            }
                            builder.items = items;
                            break;
                        case 9:
                            if (!value.isNull()) {
                                collectionActions = this.mCollectionActionMapParser.parse(value);
                            }
                            builder.collectionActions = collectionActions;
                            break;
                        case 10:
                            if (!value.isNull()) {
                                stringValue = this.mStringParser.parse(value);
                            }
                            builder.type = stringValue;
                            break;
                        // Unlike the streaming form, an unknown name needs no skipping here, so
                        // the default branch does nothing.
                        default:
                            break;
                    }
                } catch (JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, GeneratedOutlineSupport.outline26(name, " failed to parse when parsing CollectionV2 so we may drop this from the response (if field was required). Will try to continue parsing."));
                }
            }
            // Same required checks as the streaming path, version and type, applied after all
            // fields are read.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return new CollectionV2(builder);
        }

        /**
         * Traced under its own label, CollectionV2:ParseTree, so tree parsing and stream parsing
         * can be told apart in the trace.
         */
        public CollectionV2 parse(JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object handle = proxy.beginTrace("CollectionV2:ParseTree");
            try {
                CollectionV2 parseInternal = parseInternal(node);
                return parseInternal;
            } finally {
                proxy.endTrace(handle);
            }
        }
    }

    /**
     * Mutable carrier filled field by field by the Parser; its five fields add to those inherited
     * from CollectionBase.Builder, and any left null become absent Optionals in CollectionV2.
     */
    public static class Builder extends com.amazon.atv.discovery.CollectionBase.Builder {
        public ImmutableMap<String, ImmutableList<Action>> itemTypeToActionMap;
        public String subtext;
        public String text;
        public ItemsBase items;
        public ImmutableMap<CollectionActionType, Action> collectionActions;
    }
}
