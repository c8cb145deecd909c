/*
 * Models a related-collection blueprinted item that adds a required icons collection to the fields
 * inherited from RelatedCollectionBlueprintedItem, and parses it from a streaming JsonParser or
 * from a JsonNode tree. The Parser creates one sub-parser per field type in its constructor and
 * reuses them for every call on both parse paths. Each parseInternal routes every known key to its
 * sub-parser through one shared Builder and logs contract failures per field while it keeps going.
 * It then checks the required fields before calling build(). Because the Builder extends the
 * parent builder, one object collects both the inherited fields and icons, and the private
 * constructor hands it to the superclass before reading icons.
 */
package com.amazon.avod.xray;

import com.amazon.atv.discovery.Analytics;
import com.amazon.atv.discovery.Blueprint;
import com.amazon.atv.discovery.CollectionV2;
import com.amazon.atv.discovery.Image;
import com.amazon.atv.discovery.ItemType;
import com.amazon.atv.discovery.ItemsBase;
import com.amazon.atv.discovery.NavigationalActionBase;
import com.amazon.atv.discovery.RelatedCollectionBlueprintedItem;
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
 * Instances come only from Builder.build(), because the constructor is private. Once built, icons
 * is non-null.
 */
public class RelatedCollectionWithIconsBlueprintedItem extends RelatedCollectionBlueprintedItem {

    public final CollectionV2 icons;

    private RelatedCollectionWithIconsBlueprintedItem(Builder builder) {
        super(builder);
        // super(builder) runs first, so the inherited fields are set from the same builder.
        // Preconditions then throws NullPointerException with this message if icons was never set,
        // which backs up the parser's own required-field checks.
        this.icons = Preconditions.checkNotNull(builder.icons, "Unexpected null field: icons");
    }

    @Override
    public boolean equals(Object that) {
        if (that == this) return true;
        if (!(that instanceof RelatedCollectionWithIconsBlueprintedItem)) return false;
        // Inherited fields are compared by the superclass before icons, so two items must match on
        // both to be equal.
        if (!super.equals(that)) return false;
        RelatedCollectionWithIconsBlueprintedItem that2 = (RelatedCollectionWithIconsBlueprintedItem) that;
        return Objects.equal(this.icons, that2.icons);
    }

    @Override
    public int hashCode() {
        // Mixes the superclass hash with icons, keeping hashCode consistent with equals, which
        // also uses both.
        return Arrays.hashCode(new Object[] { super.hashCode(), icons });
    }

    @Override
    public String toString() {
        // Only icons is added to this output; no inherited field is added here.
        MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("icons", this.icons);
        return stringHelper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<RelatedCollectionWithIconsBlueprintedItem> {
        /**
         * These sub-parsers are created once per Parser and shared by both parse paths and by
         * every call on this Parser.
         */
        final private CollectionV2.Parser mCollectionV2Parser;
        final private SimpleParsers.StringParser mStringParser;
        final private MapParser<String, String> mTextMapParser;
        final private MapParser<String, String> mStringMapParser;
        final private MapParser<String, Image> mImageMapParser;
        final private MapParser<String, NavigationalActionBase> mLinkActionMapParser;
        final private ItemsBase.Parser mItemsBaseParser;
        final private EnumParser<ItemType> mItemTypeParser;
        final private Blueprint.Parser mBlueprintParser;
        final private Analytics.Parser mAnalyticsParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            mCollectionV2Parser = new CollectionV2.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            // This one string-to-string map parser serves both textMap and accessibilityMap.
            mTextMapParser = MapParser.newParser(mStringParser, mStringParser);
            mImageMapParser = MapParser.newParser(mStringParser, new Image.Parser(objectMapper));
            mLinkActionMapParser = MapParser.newParser(mStringParser, new NavigationalActionBase.Parser(objectMapper));
            mItemsBaseParser = new ItemsBase.Parser(objectMapper);
            mItemTypeParser = new EnumParser<ItemType>(ItemType.class);
            // metadata gets its own map parser instance, built the same way as mTextMapParser.
            mStringMapParser = MapParser.newParser(mStringParser, mStringParser);
            mBlueprintParser = new Blueprint.Parser(objectMapper);
            mAnalyticsParser = new Analytics.Parser(objectMapper);
        }

        /**
         * Expects the parser on the item's START_OBJECT token. Keys may arrive in any order, and
         * each case overwrites its builder field, so if a key appears twice the later value wins.
         */
        private RelatedCollectionWithIconsBlueprintedItem parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String nextKey = parser.getCurrentName();
                parser.nextToken();
                final JsonToken nextToken = parser.getCurrentToken();

                try {
                    switch (nextKey) {
                    case "icons":
                        // For object-valued fields a JSON null stores null explicitly and skips
                        // the sub-parser. A null is a single token, so the next nextToken moves
                        // straight on to the following key.
                        builder.icons = nextToken == JsonToken.VALUE_NULL
                                    ? null
                                    : mCollectionV2Parser.parse(parser); 
                        break; 
                    case "id":
                        builder.id = nextToken == JsonToken.VALUE_NULL
                                    ? null
                                    : mStringParser.parse(parser); 
                        break; 
                    case "textMap":
                        builder.textMap = nextToken == JsonToken.VALUE_NULL
                                    ? null
                                    : mTextMapParser.parse(parser); 
                        break; 
                    case "metadata":
                        builder.metadata = nextToken == JsonToken.VALUE_NULL
                                    ? null
                                    : mStringMapParser.parse(parser); 
                        break; 
                    case "imageMap":
                        builder.imageMap = nextToken == JsonToken.VALUE_NULL
                                    ? null
                                    : mImageMapParser.parse(parser); 
                        break; 
                    case "linkActionMap":
                        builder.linkActionMap = nextToken == JsonToken.VALUE_NULL
                                    ? null
                                    : mLinkActionMapParser.parse(parser); 
                        break; 
                    case "relatedCollection":
                        builder.relatedCollection = nextToken == JsonToken.VALUE_NULL
                                    ? null
                                    : mItemsBaseParser.parse(parser); 
                        break; 
                    case "type":
                        builder.type = nextToken == JsonToken.VALUE_NULL
                                    ? null
                                    : mItemTypeParser.parse(parser); 
                        break; 
                    case "version":
                        // version is read as a primitive int, so a JSON null is rejected as a
                        // contract error. The catch below logs it and leaves the builder's version
                        // as it was.
                        if (nextToken == JsonToken.VALUE_NULL) {
                            throw new JsonContractException("primitive field version can't be null");
                        }
                        builder.version = SimpleParsers.parsePrimitiveInt(parser);
                        break;
                    case "accessibilityMap":
                        builder.accessibilityMap = nextToken == JsonToken.VALUE_NULL
                                    ? null
                                    : mTextMapParser.parse(parser); 
                        break; 
                    case "blueprint":
                        builder.blueprint = nextToken == JsonToken.VALUE_NULL
                                    ? null
                                    : mBlueprintParser.parse(parser); 
                        break; 
                    case "analytics":
                        builder.analytics = nextToken == JsonToken.VALUE_NULL
                                    ? null
                                    : mAnalyticsParser.parse(parser); 
                        break; 
                    case "debugAttributes":
                        builder.debugAttributes = nextToken == JsonToken.VALUE_NULL
                                    ? null
                                    : mStringParser.parse(parser); 
                        break; 
                    default:
                        // skipChildren steps over the whole object or array of an unknown key so
                        // the loop resumes at the next key. For a scalar value it does nothing.
                        parser.skipChildren();
                    }
                } catch (JsonContractException e) {
                    // A field that fails is reported and parsing continues with the next key. A
                    // required field lost this way is still caught by the checks after the loop.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, nextKey + " failed to parse when parsing RelatedCollectionWithIconsBlueprintedItem so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Required fields are checked only after the whole object has been read, so their
            // position in the JSON does not matter. textMap, metadata, imageMap, linkActionMap,
            // accessibilityMap, analytics and debugAttributes are not checked here. When adding a
            // required field, keep this list and the one in the tree variant in step.
            JsonParsingUtils.checkNotNull(builder.icons, this, "icons");
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.relatedCollection, this, "relatedCollection");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.blueprint, this, "blueprint");
            // build() hands the builder to the private constructor, which checks icons again.
            return builder.build();
        }

        private RelatedCollectionWithIconsBlueprintedItem parseInternal(JsonNode tree) throws IOException, JsonContractException {
            // Tree variant: it rejects a non-object node before creating the builder, so a wrong
            // shape fails before any field is read.
            JsonParsingUtils.throwIfNotObject(tree, "RelatedCollectionWithIconsBlueprintedItem");
            Builder builder = new Builder();
            // Walks keys in the node's own iteration order and looks each one up again with
            // tree.get to fetch its value.
            Iterator<String> fieldIterator = tree.fieldNames();
            while (fieldIterator.hasNext()) {
                final String nextKey = fieldIterator.next();
                final JsonNode nextNode = tree.get(nextKey);

                try {
                    switch (nextKey) {
                    case "icons":
                        // Same null rule as the streaming path: a null node stores null instead of
                        // calling the sub-parser.
                        builder.icons = nextNode.isNull()
                                    ? null
                                    : mCollectionV2Parser.parse(nextNode);
                        break;
                    case "id":
                        builder.id = nextNode.isNull()
                                    ? null
                                    : mStringParser.parse(nextNode);
                        break;
                    case "textMap":
                        builder.textMap = nextNode.isNull()
                                    ? null
                                    : mTextMapParser.parse(nextNode);
                        break;
                    case "metadata":
                        builder.metadata = nextNode.isNull()
                                    ? null
                                    : mStringMapParser.parse(nextNode);
                        break;
                    case "imageMap":
                        builder.imageMap = nextNode.isNull()
                                    ? null
                                    : mImageMapParser.parse(nextNode);
                        break;
                    case "linkActionMap":
                        builder.linkActionMap = nextNode.isNull()
                                    ? null
                                    : mLinkActionMapParser.parse(nextNode);
                        break;
                    case "relatedCollection":
                        builder.relatedCollection = nextNode.isNull()
                                    ? null
                                    : mItemsBaseParser.parse(nextNode);
                        break;
                    case "type":
                        builder.type = nextNode.isNull()
                                    ? null
                                    : mItemTypeParser.parse(nextNode);
                        break;
                    case "version":
                        // As in the streaming path, a null version is reported as a contract error
                        // rather than stored.
                        if (nextNode.isNull()) {
                            throw new JsonContractException("primitive field version can't be null");
                        }
                        builder.version = SimpleParsers.parsePrimitiveInt(nextNode);
                        break;
                    case "accessibilityMap":
                        builder.accessibilityMap = nextNode.isNull()
                                    ? null
                                    : mTextMapParser.parse(nextNode);
                        break;
                    case "blueprint":
                        builder.blueprint = nextNode.isNull()
                                    ? null
                                    : mBlueprintParser.parse(nextNode);
                        break;
                    case "analytics":
                        builder.analytics = nextNode.isNull()
                                    ? null
                                    : mAnalyticsParser.parse(nextNode);
                        break;
                    case "debugAttributes":
                        builder.debugAttributes = nextNode.isNull()
                                    ? null
                                    : mStringParser.parse(nextNode);
                        break;
                    default:
                        // No need to skip children or capture anything if field is unknown since the node is already parsed.
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, nextKey + " failed to parse when parsing RelatedCollectionWithIconsBlueprintedItem so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // These are the same required-field checks as in the streaming path, run after every
            // key has been visited.
            JsonParsingUtils.checkNotNull(builder.icons, this, "icons");
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.relatedCollection, this, "relatedCollection");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.blueprint, this, "blueprint");
            return builder.build();
        }

        @Override
        public RelatedCollectionWithIconsBlueprintedItem parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = serviceTypesProxy.beginTrace("RelatedCollectionWithIconsBlueprintedItem:Parse");

            try {
                return this.parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(token);
            }
        }

        @Override
        public RelatedCollectionWithIconsBlueprintedItem parse(JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = serviceTypesProxy.beginTrace("RelatedCollectionWithIconsBlueprintedItem:ParseTree");

            try {
                return this.parseInternal(tree);
            } finally {
                serviceTypesProxy.endTrace(token);
            }
        }
    }

    /**
     * Extends the parent builder, so parsing can set fields such as id and blueprint that this
     * class does not declare on the same object. icons is the only field added here.
     */
    public static class Builder extends RelatedCollectionBlueprintedItem.Builder {

        public CollectionV2 icons;

        /**
         * Each call constructs a new item from the current field values, and throws
         * NullPointerException if icons is null.
         */
        public RelatedCollectionWithIconsBlueprintedItem build() {
            return new RelatedCollectionWithIconsBlueprintedItem(this);
        }
    }
}
