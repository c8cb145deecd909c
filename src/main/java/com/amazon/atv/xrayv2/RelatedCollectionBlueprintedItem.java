/*
 * Represents a blueprinted item that links into a collection of entities and deserializes it from
 * JSON. The nested Parser builds one set of sub-parsers per instance and offers a streaming
 * JsonParser entry and a JsonNode tree entry, each wrapped in a ServiceTypesProxy trace. Both
 * entries route every known key into a Builder that inherits the common blueprinted-item fields
 * and adds relatedCollection. They report and skip any field whose parser throws
 * JsonContractException, then check five required fields before constructing. The constructor
 * passes the builder to the superclass and itself enforces only relatedCollection. Equality and
 * hashing extend the superclass's with that one field.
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
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A blueprinted item which is to provide a link into a collection of entities.
 */
public class RelatedCollectionBlueprintedItem extends BlueprintedItem {

    /**
     * The related collection.
     */
    @Nonnull
    public final ItemsBase relatedCollection;
    
    /**
     * Public, so instances can be built from a Builder without the Parser. super(builder) takes
     * the inherited fields first, and a null relatedCollection then throws NullPointerException
     * from Preconditions.
     */
    public RelatedCollectionBlueprintedItem(@Nonnull final Builder builder  ) {
        super(builder);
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
        final RelatedCollectionBlueprintedItem cmp = (RelatedCollectionBlueprintedItem) obj;
        // The instanceof test accepts subclasses, and equality also requires the superclass's
        // fields to match, as checked by super.equals.
        return super.equals(obj) && Objects.equal(relatedCollection, cmp.relatedCollection);
    }

    @Override
    public int hashCode() {
        // Folds the superclass hash in as one element, so hashing covers the same fields as
        // equals.
        return java.util.Arrays.hashCode(new Object[] { super.hashCode(), relatedCollection });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("relatedCollection", relatedCollection);
        return helper.toString();
    }

    /**
     * The {@code JacksonJsonParser} for {@link RelatedCollectionBlueprintedItem}.
     */
    public static class Parser extends JacksonJsonParserBase<RelatedCollectionBlueprintedItem> {

        private final EnumParser<ItemType> mItemTypeParser = new EnumParser<>(ItemType.class);
        /**
         * textMap and accessibilityMap share this string-to-string parser, while metadata uses
         * mStringMapParser, which is built the same way.
         */
        private final MapParser<String, String> mTextMapParser;
        private final MapParser<String, Icon> mIconMapParser;
        private final MapParser<String, Image> mImageMapParser;
        private final MapParser<String, NavigationalActionBase> mLinkActionMapParser;
        private final Analytics.Parser mAnalyticsParser;
        private final MapParser<String, String> mStringMapParser;
        private final Blueprint.Parser mBlueprintParser;
        private final ItemsBase.Parser mItemsBaseParser;
        private final SimpleParsers.StringParser mStringParser;

        /**
         * Constructs a new Parser.
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper);
            // Every nested parser receives the same ObjectMapper and is built once here, then
            // reused across parse calls. The string parser is a shared singleton, used both for
            // map keys and for plain string fields.
            final SimpleParsers.StringParser stringParser = SimpleParsers.StringParser.INSTANCE;
            mTextMapParser = MapParser.newParser(stringParser, stringParser);
            mIconMapParser = MapParser.newParser(stringParser, new Icon.Parser(mapper));
            mImageMapParser = MapParser.newParser(stringParser, new Image.Parser(mapper));
            mLinkActionMapParser = MapParser.newParser(stringParser, new NavigationalActionBase.Parser(mapper));
            mAnalyticsParser = new Analytics.Parser(mapper);
            mStringMapParser = MapParser.newParser(stringParser, stringParser);
            mBlueprintParser = new Blueprint.Parser(mapper);
            mItemsBaseParser = new ItemsBase.Parser(mapper);
            mStringParser = stringParser;
        }

        /*
         * Parsers for supporting the incoming json format:
         * { "id": NotNull(String), "type": NotNull(String), "analytics": { Analytics }, "version": NotNull(int),
         *  "textMap": { string: string }, "iconMap": { string: icon }, "linkActionMap": { string: linkAction},
         *  "imageMap": { string: image }, "metadata": { string: string }, "accessibilityMap": { string: string },
         * "relatedCollection": { ItemsBase }, 
         *"blueprint": {Blueprint }, "debugAttributes": String }
         */

        private RelatedCollectionBlueprintedItem parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Fails fast on a non-object node. Each key's value is then fetched directly from this
            // node, so unknown keys need no skipping.
            JsonParsingUtils.throwIfNotObject(node, "RelatedCollectionBlueprintedItem");

            final Builder builder = new Builder();
            String fieldName = null;
            Iterator<String> fieldNameItr = node.fieldNames();
            while (fieldNameItr.hasNext()) {
                fieldName = fieldNameItr.next();

                final JsonNode fieldValue = node.get(fieldName);

                try {
                    switch (fieldName) {
                    case "id":
                        // A JSON null clears the field, the same as leaving the key out. Only
                        // version treats null as an error.
                        builder.id = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                        break;
                    case "type":
                        // The type string is mapped onto ItemType through EnumParser. If that
                        // parser throws JsonContractException, the catch below reports it and type
                        // stays null for the required-field check.
                        builder.type = fieldValue.isNull() ? null : mItemTypeParser.parse(fieldValue);
                        break;
                    case "analytics":
                        builder.analytics = fieldValue.isNull() ? null : mAnalyticsParser.parse(fieldValue);
                        break;
                    case "version":
                        // Version is read as a primitive int, so a JSON null cannot be stored. It
                        // is turned into a JsonContractException, which the catch reports, and
                        // this key leaves the builder's version untouched.
                        if (fieldValue.isNull()) {
                            throw new JsonContractException("primitive field version can't be null");
                        }
                        builder.version = SimpleParsers.parsePrimitiveInt(fieldValue);
                        break;
                    case "textMap":
                        builder.textMap = fieldValue.isNull() ? null : mTextMapParser.parse(fieldValue);
                        break;
                    case "iconMap":
                        builder.iconMap = fieldValue.isNull() ? null : mIconMapParser.parse(fieldValue);
                        break;
                    case "linkActionMap":
                        builder.linkActionMap = fieldValue.isNull() ? null : mLinkActionMapParser.parse(fieldValue);
                        break;
                    case "imageMap":
                        builder.imageMap = fieldValue.isNull() ? null : mImageMapParser.parse(fieldValue);
                        break;
                    case "metadata":
                        builder.metadata = fieldValue.isNull() ? null : mStringMapParser.parse(fieldValue);
                        break;
                    case "accessibilityMap":
                        builder.accessibilityMap = fieldValue.isNull() ? null : mTextMapParser.parse(fieldValue);
                        break;
                    case "relatedCollection":
                        // relatedCollection is the one field this class adds. It is parsed by
                        // ItemsBase.Parser and is required both by the check after the loop and by
                        // the constructor.
                        builder.relatedCollection = fieldValue.isNull() ? null : mItemsBaseParser.parse(fieldValue);
                        break;
                    case "blueprint":
                        builder.blueprint = fieldValue.isNull() ? null : mBlueprintParser.parse(fieldValue);
                        break;    
                    case "debugAttributes":
                        builder.debugAttributes = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                        break;   
                    // Unrecognised keys are ignored in tree mode.
                    default:
                    }
                } catch (final JsonContractException ex) {
                    // Per-field contract failures are logged through ServiceTypesProxy and
                    // swallowed, so one bad optional field such as iconMap does not lose the whole
                    // item. A bad required field is left null for the checks below.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing RelatedCollectionBlueprintedItem so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // The five required fields are checked only after every key is read, so key order in
            // the JSON does not matter. analytics, the maps and debugAttributes may stay null.
            JsonParsingUtils.checkNotNull(builder.relatedCollection, this, "relatedCollection");
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.blueprint, this, "blueprint");

            return new RelatedCollectionBlueprintedItem(builder);
        }

        @Override
        public RelatedCollectionBlueprintedItem parse(final JsonParser jp) throws IOException, JsonParseException,
                JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block runs endTrace even when parsing throws, pairing each beginTrace
            // with one endTrace. The trace name differs from the tree path's.
            Object traceKey = proxy.beginTrace("RelatedCollectionBlueprintedItem:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(traceKey);
            }
        }

        @Override
        public RelatedCollectionBlueprintedItem parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceKey = proxy.beginTrace("RelatedCollectionBlueprintedItem:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(traceKey);
            }
        }

        private RelatedCollectionBlueprintedItem parseInternal(final JsonParser jp) throws IOException,
                JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            String fieldName = null;
            /* Starting of json object */
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                // Non-key tokens are skipped, and a value that a field parser has consumed is not
                // seen again here.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                fieldName = jp.getCurrentName();
                // Advances from the key to its value, so the null test and the chosen parser start
                // on the value token.
                jp.nextToken();
                final JsonToken fieldValueToken = jp.getCurrentToken();

                try {
                    switch (fieldName) {
                    case "id":
                        // A key that appears twice is parsed twice, and the later value overwrites
                        // the earlier one.
                        builder.id = fieldValueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                        break;
                    case "type":
                        builder.type = fieldValueToken == JsonToken.VALUE_NULL ? null : mItemTypeParser.parse(jp);
                        break;
                    case "analytics":
                        builder.analytics = fieldValueToken == JsonToken.VALUE_NULL ? null : mAnalyticsParser.parse(jp);
                        break;
                    case "version":
                        // Same null rule as the tree path: a null version becomes a reported
                        // JsonContractException, not a stored value.
                        if (fieldValueToken == JsonToken.VALUE_NULL) {
                            throw new JsonContractException("primitive field version can't be null");
                        }
                        builder.version = SimpleParsers.parsePrimitiveInt(jp);
                        break;
                    case "textMap":
                        builder.textMap = fieldValueToken == JsonToken.VALUE_NULL ? null : mTextMapParser.parse(jp);
                        break;
                    case "iconMap":
                        builder.iconMap = fieldValueToken == JsonToken.VALUE_NULL ? null : mIconMapParser.parse(jp);
                        break;
                    case "linkActionMap":
                        builder.linkActionMap = fieldValueToken == JsonToken.VALUE_NULL ? null : mLinkActionMapParser.parse(jp);
                        break;
                    case "imageMap":
                        builder.imageMap = fieldValueToken == JsonToken.VALUE_NULL ? null : mImageMapParser.parse(jp);
                        break;
                    case "metadata":
                        builder.metadata = fieldValueToken == JsonToken.VALUE_NULL ? null : mStringMapParser.parse(jp);
                        break;    
                    case "accessibilityMap":
                        builder.accessibilityMap = fieldValueToken == JsonToken.VALUE_NULL ? null : mTextMapParser.parse(jp);
                        break;
                    case "relatedCollection":
                        builder.relatedCollection = fieldValueToken == JsonToken.VALUE_NULL ? null : mItemsBaseParser.parse(jp);
                        break;
                    case "blueprint":
                        builder.blueprint = fieldValueToken == JsonToken.VALUE_NULL ? null : mBlueprintParser.parse(jp);
                        break;         
                    case "debugAttributes":
                        builder.debugAttributes = fieldValueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                        break;   
                    default:
                        // Consumes an unknown key's nested object or array in one step, so its
                        // inner keys are not read as this item's fields. Scalar values need no
                        // skipping, and the call leaves them alone.
                        jp.skipChildren();
                        break;
                    }
                } catch (final JsonContractException ex) {
                    // fieldName holds the current key, so the report names which field failed.
                    // Parsing then resumes with the loop's next token.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing RelatedCollectionBlueprintedItem so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Checks the same five required fields as the tree path, in the same order, so both
            // entry points enforce the same requirement.
            JsonParsingUtils.checkNotNull(builder.relatedCollection, this, "relatedCollection");
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.blueprint, this, "blueprint");

            return new RelatedCollectionBlueprintedItem(builder);
        }
    }

    /**
     * Builder for {@link RelatedCollectionBlueprintedItem}.
     */
    public static class Builder extends BlueprintedItem.Builder {

        /**
         * Adds the only field not inherited from BlueprintedItem.Builder. Leaving it null makes
         * the constructor throw NullPointerException.
         */
        @Nullable
        public ItemsBase relatedCollection;

    }

}
