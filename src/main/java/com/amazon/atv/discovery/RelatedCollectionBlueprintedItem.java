/*
 * Models a blueprinted item that also carries a required related collection, and turns JSON into
 * it from either a streaming token parser or a parsed tree. Both paths fill a mutable Builder one
 * field at a time. A field whose value breaks the JSON contract is logged and skipped so parsing
 * can go on. After the loop, type, version, id, relatedCollection and blueprint are checked for
 * null before the immutable item is built. The constructor also rejects a null relatedCollection.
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

public class RelatedCollectionBlueprintedItem extends BlueprintedItem {

    /**
     * Final and never null after construction, since the constructor checks it; all other fields
     * come from the BlueprintedItem base.
     */
    public final ItemsBase relatedCollection;

    public RelatedCollectionBlueprintedItem(final Builder builder) {
        super(builder);
        // Guava's checkNotNull throws NullPointerException with this message, so a Builder created
        // directly, not through Parser, still cannot produce an item without relatedCollection.
        this.relatedCollection = Preconditions.checkNotNull(builder.relatedCollection, "Unexpected null field: relatedCollection");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof RelatedCollectionBlueprintedItem)) {
            return false;
        }
        final RelatedCollectionBlueprintedItem other = (RelatedCollectionBlueprintedItem) obj;
        // Base-class fields are compared here, so two items differ if any inherited field differs,
        // even when relatedCollection matches.
        if (!super.equals(obj)) {
            return false;
        }
        return Objects.equal(this.relatedCollection, other.relatedCollection);
    }

    @Override
    public int hashCode() {
        // Combines the base hash with relatedCollection to match equals; for example, base hash 1
        // and collection hash 2 give 31 * (31 * 1 + 1) + 2 = 994.
        return Arrays.hashCode(new Object[] { super.hashCode(), relatedCollection });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        // Only relatedCollection is added to the helper; inherited fields do not appear in the
        // output.
        helper.add("relatedCollection", relatedCollection);
        return helper.toString();
    }

    /**
     * Parser.
     */
    public static class Parser extends JacksonJsonParserBase<RelatedCollectionBlueprintedItem> {

        private final Blueprint.Parser mBlueprintParser;

        private final ItemsBase.Parser mItemsBaseParser;

        private final EnumParser<ItemType> mItemTypeParser;

        private final SimpleParsers.StringParser mStringParser;

        private final Analytics.Parser mAnalyticsParser;

        private final MapParser<String, String> mTextMapParser;

        private final MapParser<String, String> mStringMapParser;

        private final MapParser<String, Image> mImageMapParser;

        private final MapParser<String, NavigationalActionBase> mLinkActionMapParser;

        /**
         * Every sub-parser is built once from the same ObjectMapper, so one Parser instance can be
         * reused for many items.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mItemTypeParser = new EnumParser<>(ItemType.class);
            // mTextMapParser and mStringMapParser are built the same way; textMap and
            // accessibilityMap both use mTextMapParser, and metadata uses mStringMapParser.
            mTextMapParser = MapParser.newParser(mStringParser, mStringParser);
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mBlueprintParser = new Blueprint.Parser(objectMapper);
            mStringMapParser = MapParser.newParser(mStringParser, mStringParser);
            mLinkActionMapParser = MapParser.newParser(mStringParser, new NavigationalActionBase.Parser(objectMapper));
            mImageMapParser = MapParser.newParser(mStringParser, new Image.Parser(objectMapper));
            mItemsBaseParser = new ItemsBase.Parser(objectMapper);
        }

        @Override
        public RelatedCollectionBlueprintedItem parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The trace is ended in the finally block, so it closes even when parseInternal
            // throws.
            final Object theTrace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("RelatedCollectionBlueprintedItem:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(theTrace);
            }
        }

        private RelatedCollectionBlueprintedItem parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The caller must already have moved the parser onto the object's START_OBJECT token;
            // this method does not advance to it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken jsonToken;
            // Each pass reads one token and stops once the validator says the object has ended, so
            // nested content must be fully consumed inside the switch.
            while (JsonValidator.isInsideObject(jsonToken = parser.nextToken())) {
                // Only FIELD_NAME tokens start a field; any other token at this level is passed
                // over.
                if (JsonToken.FIELD_NAME != jsonToken) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Moves onto the field's value, so each sub-parser below starts on its own first
                // token.
                parser.nextToken();
                jsonToken = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "version":
                            // Version is a primitive int, so an explicit JSON null cannot be
                            // stored and is raised as a contract error. The catch below logs it,
                            // and the version check after the loop then decides.
                            if (jsonToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(parser);
                            break;
                        case "type":
                            // For every field, an explicit null leaves the builder field null. A
                            // repeated key overwrites the earlier value, unless the later value
                            // throws, because then the assignment never runs.
                            builder.type = jsonToken == JsonToken.VALUE_NULL ? null : mItemTypeParser.parse(parser);
                            break;
                        case "relatedCollection":
                            builder.relatedCollection = jsonToken == JsonToken.VALUE_NULL ? null : mItemsBaseParser.parse(parser);
                            break;
                        case "id":
                            builder.id = jsonToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = jsonToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "analytics":
                            builder.analytics = jsonToken == JsonToken.VALUE_NULL ? null : mAnalyticsParser.parse(parser);
                            break;
                        case "imageMap":
                            builder.imageMap = jsonToken == JsonToken.VALUE_NULL ? null : mImageMapParser.parse(parser);
                            break;
                        case "textMap":
                            builder.textMap = jsonToken == JsonToken.VALUE_NULL ? null : mTextMapParser.parse(parser);
                            break;
                        case "metadata":
                            builder.metadata = jsonToken == JsonToken.VALUE_NULL ? null : mStringMapParser.parse(parser);
                            break;
                        case "blueprint":
                            builder.blueprint = jsonToken == JsonToken.VALUE_NULL ? null : mBlueprintParser.parse(parser);
                            break;
                        case "accessibilityMap":
                            builder.accessibilityMap = jsonToken == JsonToken.VALUE_NULL ? null : mTextMapParser.parse(parser);
                            break;
                        case "linkActionMap":
                            builder.linkActionMap = jsonToken == JsonToken.VALUE_NULL ? null : mLinkActionMapParser.parse(parser);
                            break;
                        default:
                            // Unknown fields are skipped. skipChildren consumes a whole nested
                            // object or array; on a scalar it does nothing, and the next nextToken
                            // moves past it.
                            parser.skipChildren();
                    }
                } catch (JsonContractException e) {
                    // Only JsonContractException is caught, so a failed field is logged and
                    // parsing goes on. IOException and JsonParseException still leave the method.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing RelatedCollectionBlueprintedItem so we may "
                            + "drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // These checks run after the loop, so a required field that was missing, null, or
            // logged as failed is caught here rather than reaching the constructor.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.relatedCollection, this, "relatedCollection");
            JsonParsingUtils.checkNotNull(builder.blueprint, this, "blueprint");
            return new RelatedCollectionBlueprintedItem(builder);
        }

        @Override
        public RelatedCollectionBlueprintedItem parse(final JsonNode node) throws IOException, JsonContractException {
            final Object theTrace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("RelatedCollectionBlueprintedItem:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(theTrace);
            }
        }

        /**
         * Tree counterpart of the streaming parser: it sets the same fields under the same null
         * and required-field rules.
         */
        private RelatedCollectionBlueprintedItem parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "RelatedCollectionBlueprintedItem");
            final Builder builder = new Builder();
            final Iterator<String> fieldNamesIterator = node.fieldNames();
            while (fieldNamesIterator.hasNext()) {
                final String fieldName = fieldNamesIterator.next();
                // The value is looked up by name for each field the iterator returns, so it is
                // always present; an explicit JSON null shows up as a null node, checked with
                // isNull below.
                final JsonNode jsonNode = node.get(fieldName);
                try {
                    // There is no default case here; unknown fields need no skipping because the
                    // tree is already fully read.
                    switch (fieldName) {
                        case "version":
                            // As in the streaming path, a null version becomes a contract error
                            // that the catch logs, and the check after the loop rejects it.
                            if (jsonNode.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(jsonNode);
                            break;
                        case "type":
                            builder.type = jsonNode.isNull() ? null : mItemTypeParser.parse(jsonNode);
                            break;
                        case "relatedCollection":
                            builder.relatedCollection = jsonNode.isNull() ? null : mItemsBaseParser.parse(jsonNode);
                            break;
                        case "id":
                            builder.id = jsonNode.isNull() ? null : mStringParser.parse(jsonNode);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = jsonNode.isNull() ? null : mStringParser.parse(jsonNode);
                            break;
                        case "analytics":
                            builder.analytics = jsonNode.isNull() ? null : mAnalyticsParser.parse(jsonNode);
                            break;
                        case "imageMap":
                            builder.imageMap = jsonNode.isNull() ? null : mImageMapParser.parse(jsonNode);
                            break;
                        case "textMap":
                            builder.textMap = jsonNode.isNull() ? null : mTextMapParser.parse(jsonNode);
                            break;
                        case "metadata":
                            builder.metadata = jsonNode.isNull() ? null : mStringMapParser.parse(jsonNode);
                            break;
                        case "blueprint":
                            builder.blueprint = jsonNode.isNull() ? null : mBlueprintParser.parse(jsonNode);
                            break;
                        case "accessibilityMap":
                            builder.accessibilityMap = jsonNode.isNull() ? null : mTextMapParser.parse(jsonNode);
                            break;
                        case "linkActionMap":
                            builder.linkActionMap = jsonNode.isNull() ? null : mLinkActionMapParser.parse(jsonNode);
                            break;
                    }
                } catch (JsonContractException e) {
                    // Same log-and-continue handling as the streaming path; other exceptions from
                    // sub-parsers propagate to the caller.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing RelatedCollectionBlueprintedItem so we may "
                            + "drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.relatedCollection, this, "relatedCollection");
            JsonParsingUtils.checkNotNull(builder.blueprint, this, "blueprint");
            return new RelatedCollectionBlueprintedItem(builder);
        }
    }

    /**
     * Builder.
     */
    public static class Builder extends BlueprintedItem.Builder {

        /**
         * Starts as null and must be set before the item is built, by Parser or by the caller, or
         * the constructor throws.
         */
        public ItemsBase relatedCollection;
    }
}
