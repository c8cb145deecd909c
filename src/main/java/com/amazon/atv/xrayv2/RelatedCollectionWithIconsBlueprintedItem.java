/*
 * Defines an immutable item that adds a required icons collection to the fields it inherits from
 * RelatedCollectionBlueprintedItem, plus a nested Parser that reads it from JSON and a Builder
 * that gathers values before construction. The Parser accepts either a streaming JsonParser or a
 * ready JsonNode tree; each public parse method opens a trace span, delegates to the matching
 * parseInternal and closes the span. Both parseInternal variants walk the object's fields, hand
 * each known field to a sub-parser built once in the Parser constructor, store the results in a
 * Builder, run the required-field checks and then call build(). A field whose sub-parser throws
 * JsonContractException is reported and skipped, and parsing goes on with the next field.
 */
package com.amazon.atv.xrayv2;

import com.amazon.atv.discovery.Analytics;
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
 * Instances are normally produced by Parser, or by filling a Builder and calling build(). Because
 * the constructor is private, a Builder is the only way in from outside this class.
 */
public class RelatedCollectionWithIconsBlueprintedItem extends RelatedCollectionBlueprintedItem {

    /**
     * Required: the constructor refuses null, so any built instance always holds a non-null icons
     * collection.
     */
    public final CollectionV2 icons;

    /**
     * The superclass constructor runs first and takes the inherited fields from the same builder.
     * Only then is icons checked and copied.
     */
    private RelatedCollectionWithIconsBlueprintedItem(final Builder builder) {
        super(builder);
        // Guava's checkNotNull throws NullPointerException with this message when icons was never
        // set or was set to null by an explicit JSON null.
        this.icons = Preconditions.checkNotNull(builder.icons, "Unexpected null field: icons");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof RelatedCollectionWithIconsBlueprintedItem)) {
            return false;
        }
        RelatedCollectionWithIconsBlueprintedItem other = (RelatedCollectionWithIconsBlueprintedItem) obj;
        // The superclass comparison covers the inherited fields and icons covers the added one.
        // Because instanceof is used, a subclass instance can also pass this test.
        return super.equals(obj) &&
                Objects.equal(this.icons, other.icons);

    }

    /**
     * Mixes the superclass hash with icons, so two objects that equals accepts also get the same
     * hash code.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {super.hashCode(),
                this.icons});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper str = MoreObjects.toStringHelper(this);
        str.add("icons", icons);
        return str.toString();
    }

    /**
     * Holds one sub-parser per nested type, created once in the constructor and reused for every
     * parse call.
     */
    public static class Parser extends JacksonJsonParserBase<RelatedCollectionWithIconsBlueprintedItem> {

        /**
         * Constructs a parser which will use the given ObjectMapper to do the actual parsing.
         *
         * @param objectMapper ObjectMapper instance to base on
         */
        public Parser(ObjectMapper objectMapper) {
            // The ObjectMapper is handed to the base class and to every nested parser so that they
            // all share the same Jackson configuration.
            super(objectMapper);
            mCollectionV2Parser = new CollectionV2.Parser(objectMapper);
            SimpleParsers.StringParser stringParser = SimpleParsers.StringParser.INSTANCE;
            // textMap and accessibilityMap both go through this one string-to-string map parser.
            mTextMapParser = MapParser.newParser(stringParser, stringParser);
            mIconMapParser = MapParser.newParser(stringParser, new Icon.Parser(objectMapper));
            mImageMapParser = MapParser.newParser(stringParser, new Image.Parser(objectMapper));
            mLinkActionMapParser = MapParser.newParser(stringParser, new NavigationalActionBase.Parser(objectMapper));
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            // Built the same way as mTextMapParser but kept separate, and used only for metadata.
            mStringMapParser = MapParser.newParser(stringParser, stringParser);
            mBlueprintParser = new Blueprint.Parser(objectMapper);
            mItemsBaseParser = new ItemsBase.Parser(objectMapper);
            mStringParser = stringParser;
        }

        /**
         * Tree-based parse. Fields are visited in the order the node iterator returns them, and
         * keys that are not listed are ignored without further work, since the tree is already
         * fully read.
         */
        private RelatedCollectionWithIconsBlueprintedItem parseInternal(final JsonNode tree) throws IOException, JsonContractException {

            // Rejects a non-object node up front, so the field loop below always runs over an
            // object.
            JsonParsingUtils.throwIfNotObject(tree, "RelatedCollectionWithIconsBlueprintedItem");
            Builder builder = new Builder();
            for (Iterator<String> it = tree.fieldNames(); it.hasNext();) {
                String _fieldName = it.next();
                JsonNode _childTree = tree.get(_fieldName);
                // The try sits inside the loop so that a contract failure in one field does not
                // stop the others from being read. The failed field keeps whatever value the
                // builder already had, which is null unless an earlier key set it.
                try {
                    switch(_fieldName) {
                        case "icons" :
                            // An explicit JSON null clears the builder field rather than passing
                            // the null node to the sub-parser. For required fields the check after
                            // the loop then decides what happens.
                            if (!_childTree.isNull()) {
                                builder.icons = mCollectionV2Parser.parse(_childTree);
                            } else {
                                builder.icons = null;
                            }
                            break;

                        case "textMap" :
                            if (!_childTree.isNull()) {
                                builder.textMap = mTextMapParser.parse(_childTree);
                            } else {
                                builder.textMap = null;
                            }
                            break;

                        case "iconMap" :
                            if (!_childTree.isNull()) {
                                builder.iconMap = mIconMapParser.parse(_childTree);
                            } else {
                                builder.iconMap = null;
                            }
                            break;

                        case "accessibilityMap" :
                            if (!_childTree.isNull()) {
                                // Shares mTextMapParser with textMap, so both maps are read as
                                // string keys to string values.
                                builder.accessibilityMap = mTextMapParser.parse(_childTree);
                            } else {
                                builder.accessibilityMap = null;
                            }
                            break;

                        case "imageMap" :
                            if (!_childTree.isNull()) {
                                builder.imageMap = mImageMapParser.parse(_childTree);
                            } else {
                                builder.imageMap = null;
                            }
                            break;

                        case "debugAttributes" :
                            if (!_childTree.isNull()) {
                                builder.debugAttributes = mStringParser.parse(_childTree);
                            } else {
                                builder.debugAttributes = null;
                            }
                            break;

                        case "linkActionMap" :
                            if (!_childTree.isNull()) {
                                builder.linkActionMap = mLinkActionMapParser.parse(_childTree);
                            } else {
                                builder.linkActionMap = null;
                            }
                            break;

                        case "analytics" :
                            if (!_childTree.isNull()) {
                                builder.analytics = mAnalyticsParser.parse(_childTree);
                            } else {
                                builder.analytics = null;
                            }
                            break;

                        case "metadata" :
                            if (!_childTree.isNull()) {
                                builder.metadata = mStringMapParser.parse(_childTree);
                            } else {
                                builder.metadata = null;
                            }
                            break;

                        case "type" :
                            if (!_childTree.isNull()) {
                                // mItemTypeParser maps the JSON value onto an ItemType constant.
                                builder.type = mItemTypeParser.parse(_childTree);
                            } else {
                                builder.type = null;
                            }
                            break;

                        case "id" :
                            if (!_childTree.isNull()) {
                                builder.id = mStringParser.parse(_childTree);
                            } else {
                                builder.id = null;
                            }
                            break;

                        case "version" :
                            if (!_childTree.isNull()) {
                                builder.version = SimpleParsers.parsePrimitiveInt(_childTree);
                            } else {
                                // Unlike the other fields, a null version is a contract error. The
                                // catch below reports it and the loop continues, so version keeps
                                // its builder default.
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            break;

                        case "blueprint" :
                            if (!_childTree.isNull()) {
                                builder.blueprint = mBlueprintParser.parse(_childTree);
                            } else {
                                builder.blueprint = null;
                            }
                            break;

                        case "relatedCollection" :
                            if (!_childTree.isNull()) {
                                builder.relatedCollection = mItemsBaseParser.parse(_childTree);
                            } else {
                                builder.relatedCollection = null;
                            }
                            break;

                        // Unknown keys are ignored. The tree already holds their whole value, so
                        // no skipping is needed, unlike in the streaming variant.
                        default:
                            break;
                    }
                } catch (JsonContractException ex) {
                    // Reports the failure with the field name through the shared ServiceTypesProxy
                    // instance, then lets the loop go on with the next field.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, _fieldName + " failed to parse when parsing RelatedCollectionWithIconsBlueprintedItem" +
                    " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Checks the six fields this parser treats as required before build() is called,
            // whatever order they appeared in within the JSON. build() itself still rejects a null
            // icons value.
            JsonParsingUtils.checkNotNull(builder.relatedCollection, this, "relatedCollection");
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.blueprint, this, "blueprint");
            JsonParsingUtils.checkNotNull(builder.icons, this, "icons");
            return builder.build();
        }

        @Override
        public RelatedCollectionWithIconsBlueprintedItem parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object _spanId = proxy.beginTrace("RelatedCollectionWithIconsBlueprintedItem:Parse");
            // The span is closed in finally, so it ends even when parseInternal throws.
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(_spanId);
            }
        }
        
        /**
         * Same tracing wrapper as the streaming overload, under a separate span name so that tree
         * parses can be told apart.
         */
        @Override
        public RelatedCollectionWithIconsBlueprintedItem parse(final JsonNode tree) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object _spanId = proxy.beginTrace("RelatedCollectionWithIconsBlueprintedItem:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(_spanId);
            }
        }

        /**
         * Streaming parse. Precondition: the parser's current token is the START_OBJECT of this
         * item. Each sub-parser receives the parser positioned on its own value's first token.
         */
        private RelatedCollectionWithIconsBlueprintedItem parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {

            Builder builder = new Builder();
            // Verifies the precondition before any token is consumed.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Each pass advances one token. The loop keeps going while
            // JsonValidator.isInsideObject accepts that token.
            while (JsonValidator.isInsideObject(parser.nextToken())) {

                final JsonToken token = parser.getCurrentToken();
                // Only FIELD_NAME tokens start a field. Value tokens are consumed either by a
                // sub-parser or by skipChildren.
                if (token == JsonToken.FIELD_NAME) {
                    final String _fieldName = parser.getCurrentName();
                    // Moves from the key onto its value, so _valueToken is the value's first
                    // token, for example START_OBJECT or VALUE_NULL.
                    parser.nextToken();
                    final JsonToken _valueToken = parser.getCurrentToken();
                    try {
                        switch(_fieldName) {
                            case "icons" :
                                // With repeated keys in the stream, each occurrence overwrites the
                                // builder field, so the last value wins, and a later null clears
                                // an earlier value.
                                if (_valueToken != JsonToken.VALUE_NULL) {
                                    builder.icons = mCollectionV2Parser.parse(parser);
                                } else {
                                    builder.icons = null;
                                }
                                break;

                            case "textMap" :
                                if (_valueToken != JsonToken.VALUE_NULL) {
                                    builder.textMap = mTextMapParser.parse(parser);
                                } else {
                                    builder.textMap = null;
                                }
                                break;

                            case "iconMap" :
                                if (_valueToken != JsonToken.VALUE_NULL) {
                                    builder.iconMap = mIconMapParser.parse(parser);
                                } else {
                                    builder.iconMap = null;
                                }
                                break;

                            case "accessibilityMap" :
                                if (_valueToken != JsonToken.VALUE_NULL) {
                                    builder.accessibilityMap = mTextMapParser.parse(parser);
                                } else {
                                    builder.accessibilityMap = null;
                                }
                                break;

                            case "imageMap" :
                                if (_valueToken != JsonToken.VALUE_NULL) {
                                    builder.imageMap = mImageMapParser.parse(parser);
                                } else {
                                    builder.imageMap = null;
                                }
                                break;

                            case "debugAttributes" :
                                if (_valueToken != JsonToken.VALUE_NULL) {
                                    builder.debugAttributes = mStringParser.parse(parser);
                                } else {
                                    builder.debugAttributes = null;
                                }
                                break;

                            case "linkActionMap" :
                                if (_valueToken != JsonToken.VALUE_NULL) {
                                    builder.linkActionMap = mLinkActionMapParser.parse(parser);
                                } else {
                                    builder.linkActionMap = null;
                                }
                                break;

                            case "analytics" :
                                if (_valueToken != JsonToken.VALUE_NULL) {
                                    builder.analytics = mAnalyticsParser.parse(parser);
                                } else {
                                    builder.analytics = null;
                                }
                                break;

                            case "metadata" :
                                if (_valueToken != JsonToken.VALUE_NULL) {
                                    builder.metadata = mStringMapParser.parse(parser);
                                } else {
                                    builder.metadata = null;
                                }
                                break;

                            case "type" :
                                if (_valueToken != JsonToken.VALUE_NULL) {
                                    builder.type = mItemTypeParser.parse(parser);
                                } else {
                                    builder.type = null;
                                }
                                break;

                            case "id" :
                                if (_valueToken != JsonToken.VALUE_NULL) {
                                    builder.id = mStringParser.parse(parser);
                                } else {
                                    builder.id = null;
                                }
                                break;

                            case "version" :
                                if (_valueToken != JsonToken.VALUE_NULL) {
                                    builder.version = SimpleParsers.parsePrimitiveInt(parser);
                                } else {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                break;

                            case "blueprint" :
                                if (_valueToken != JsonToken.VALUE_NULL) {
                                    builder.blueprint = mBlueprintParser.parse(parser);
                                } else {
                                    builder.blueprint = null;
                                }
                                break;

                            case "relatedCollection" :
                                if (_valueToken != JsonToken.VALUE_NULL) {
                                    builder.relatedCollection = mItemsBaseParser.parse(parser);
                                } else {
                                    builder.relatedCollection = null;
                                }
                                break;

                            default:
                                // For an unknown key whose value is an object or array,
                                // skipChildren jumps to the matching end token so the next
                                // nextToken lands on the following key. For a scalar value it does
                                // nothing, and the scalar is the current token already.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException ex) {
                        // The reported message names the failed field, and the loop then reads the
                        // next token.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, _fieldName + " failed to parse when parsing RelatedCollectionWithIconsBlueprintedItem" +
                        " so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Same required-field checks as the tree variant, run once the object's fields have
            // been consumed.
            JsonParsingUtils.checkNotNull(builder.relatedCollection, this, "relatedCollection");
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.blueprint, this, "blueprint");
            JsonParsingUtils.checkNotNull(builder.icons, this, "icons");
            return builder.build();
        }

        /**
         * Initialised at declaration, which still runs before the constructor body, so it is ready
         * for both parseInternal methods.
         */
        private final EnumParser<ItemType> mItemTypeParser = new EnumParser<ItemType>(ItemType.class);
        private final CollectionV2.Parser mCollectionV2Parser;
        private final MapParser<String, String> mTextMapParser;
        private final MapParser<String, Icon> mIconMapParser;
        private final MapParser<String, Image> mImageMapParser;
        private final MapParser<String, NavigationalActionBase> mLinkActionMapParser;
        private final Analytics.Parser mAnalyticsParser;
        /**
         * Used only for the metadata field.
         */
        private final MapParser<String, String> mStringMapParser;
        private final Blueprint.Parser mBlueprintParser;
        private final ItemsBase.Parser mItemsBaseParser;
        private final SimpleParsers.StringParser mStringParser;
    }

    /**
     * Mutable holder whose public fields the Parser assigns directly. The inherited fields come
     * from RelatedCollectionBlueprintedItem.Builder.
     */
    public static class Builder extends RelatedCollectionBlueprintedItem.Builder {
        public CollectionV2 icons;

        /**
         * Passes the builder to the private constructor, which throws NullPointerException if
         * icons is still null.
         */
        public RelatedCollectionWithIconsBlueprintedItem build() {
            return new RelatedCollectionWithIconsBlueprintedItem(this);
        }

    }
}
