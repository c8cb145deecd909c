/*
 * Models an item whose display content comes as keyed maps of text, icons, accessibility strings,
 * images and link actions, paired with a required id and blueprint, and builds it from JSON. The
 * nested Parser reads either a streaming JsonParser or a JsonNode tree. Each path fills a Builder
 * field by field, sending every known key to a sub-parser created once in the Parser constructor,
 * then passes the Builder to the BlueprintedItem constructor. Inherited keys (analytics, metadata,
 * type, version, debugAttributes) go onto the same Builder, which reaches Item through super. A
 * key that fails with JsonContractException is reported and left unset, so only the required-field
 * checks after the loop decide whether the item is rejected.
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
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Item representation which can be templatized using a blueprint.
 */
public class BlueprintedItem extends Item {
    /**
     * This and the other four map fields are Optional.absent() when the JSON omitted the key or
     * gave null; the constructor wraps each with fromNullable, so none of them holds a null
     * reference.
     */
    public final Optional<ImmutableMap<String, String>> textMap;

    public final Optional<ImmutableMap<String, Icon>> iconMap;

    public final Optional<ImmutableMap<String, String>> accessibilityMap;

    /**
     * Required: the constructor throws NullPointerException for a null id, so every built item has
     * one.
     */
    public final String id;

    public final Optional<ImmutableMap<String, Image>> imageMap;

    public final Optional<ImmutableMap<String, NavigationalActionBase>> linkActionMap;

    /**
     * Required like id and checked the same way in the constructor.
     */
    public final Blueprint blueprint;

    /**
     * Matches only other BlueprintedItem instances, and requires the inherited Item state to match
     * through super.equals as well as all seven fields here. Two absent Optionals compare equal,
     * and so do two holding equal maps.
     */
    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        if (!(obj instanceof BlueprintedItem))
        {
            return false;
        }
        final BlueprintedItem lhs = (BlueprintedItem)obj;
        return super.equals(obj)
        && Objects.equal(this.textMap, lhs.textMap)
        && Objects.equal(this.iconMap, lhs.iconMap)
        && Objects.equal(this.accessibilityMap, lhs.accessibilityMap)
        && Objects.equal(this.id, lhs.id)
        && Objects.equal(this.imageMap, lhs.imageMap)
        && Objects.equal(this.linkActionMap, lhs.linkActionMap)
        && Objects.equal(this.blueprint, lhs.blueprint);
    }

    /**
     * Folds the Item hash and the same seven fields used by equals into one array hash, so objects
     * that are equal produce the same value; an absent Optional contributes a fixed value.
     */
    @Override
    public int hashCode()
    {
        return Arrays.hashCode(new Object[] {super.hashCode(),
            textMap,
            iconMap,
            accessibilityMap,
            id,
            imageMap,
            linkActionMap,
            blueprint});
    }

    /**
     * Lists only the fields declared in this class; the inherited Item fields do not appear in the
     * output.
     */
    @Override
    public String toString()
    {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("textMap", textMap);
        helper.add("iconMap", iconMap);
        helper.add("accessibilityMap", accessibilityMap);
        helper.add("id", id);
        helper.add("imageMap", imageMap);
        helper.add("linkActionMap", linkActionMap);
        helper.add("blueprint", blueprint);
        return helper.toString();
    }

    /**
     * Copies the Builder's fields: the five maps become Optional wrappers, while a null id or
     * blueprint throws NullPointerException with the field named in the message. Reassigning a
     * Builder field afterwards does not affect an item already built.
     */
    public BlueprintedItem(final BlueprintedItem.Builder builder)
    {
        super(builder);
        this.textMap = Optional.fromNullable(builder.textMap);
        this.iconMap = Optional.fromNullable(builder.iconMap);
        this.accessibilityMap = Optional.fromNullable(builder.accessibilityMap);
        this.id = Preconditions.checkNotNull(builder.id, "Unexpected null field: id");
        this.imageMap = Optional.fromNullable(builder.imageMap);
        this.linkActionMap = Optional.fromNullable(builder.linkActionMap);
        this.blueprint = Preconditions.checkNotNull(builder.blueprint, "Unexpected null field: blueprint");
    }

    /**
     * Mutable holder that the Parser fills one JSON key at a time; every field starts null and
     * stays null if its key is absent, explicitly null, or fails to parse.
     */
    public static class Builder extends Item.Builder
    {
        public ImmutableMap<String, String> textMap;

        public ImmutableMap<String, Icon> iconMap;

        public ImmutableMap<String, String> accessibilityMap;

        public String id;

        public ImmutableMap<String, Image> imageMap;

        public ImmutableMap<String, NavigationalActionBase> linkActionMap;

        public Blueprint blueprint;
    }

    /**
     * Creates one sub-parser per field type in its constructor and reuses them across parse calls;
     * the only per-call state is the local Builder.
     */
    public static class Parser extends JacksonJsonParserBase<BlueprintedItem>
    {
        /**
         * Turns the type value into an ItemType constant for the inherited type field.
         */
        private final EnumParser<ItemType> mItemTypeParser = new EnumParser<>(ItemType.class);

        /**
         * Serves both textMap and accessibilityMap; mStringMapParser below is built the same way
         * and serves the inherited metadata map.
         */
        private final MapParser<String,String> mTextMapParser;

        private final MapParser<String,String> mStringMapParser;

        private final MapParser<String,Image> mImageMapParser;

        private final MapParser<String,Icon> mIconMapParser;

        private final MapParser<String,NavigationalActionBase> mLinkActionMapParser;

        private final Analytics.Parser mAnalyticsParser;

        private final Blueprint.Parser mBlueprintParser;

        private final SimpleParsers.StringParser mStringParser;

        /**
         * Each nested object parser receives the same ObjectMapper that this parser was given.
         */
        public Parser(final ObjectMapper objectMapper)
        {
            super(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mTextMapParser = MapParser.newParser(mStringParser, mStringParser);
            mIconMapParser = MapParser.newParser(mStringParser, new Icon.Parser(objectMapper));
            mImageMapParser = MapParser.newParser(mStringParser, new Image.Parser(objectMapper));
            mLinkActionMapParser = MapParser.newParser(mStringParser, new NavigationalActionBase.Parser(objectMapper));
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mStringMapParser = MapParser.newParser(mStringParser, mStringParser);
            mBlueprintParser = new Blueprint.Parser(objectMapper);
        }

        /**
         * Streaming entry point: wraps parseInternal in a BlueprintedItem:Parse trace, and the
         * finally block ends the trace even when parsing throws.
         */
        @Override
        public BlueprintedItem parse(final JsonParser jsonParser) throws IOException, JsonParseException,
                                                                     JsonContractException
        {
            // Begin trace for this parse
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object start = serviceTypesProxy.beginTrace("BlueprintedItem:Parse");
            try
            {
                return parseInternal(jsonParser);
            }
            finally
            {
                // End trace
                serviceTypesProxy.endTrace(start);
            }
        }

        /**
         * Tree entry point for an already parsed JsonNode, traced as BlueprintedItem:ParseTree
         * with the same finally guarantee.
         */
        @Override
        public BlueprintedItem parse(final JsonNode jsonNode) throws IOException, JsonContractException
        {
            // Begin trace for this parse
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object start = serviceTypesProxy.beginTrace("BlueprintedItem:ParseTree");
            try
            {
                return parseInternal(jsonNode);
            }
            finally
            {
                // End trace
                serviceTypesProxy.endTrace(start);
            }
        }

        /**
         * Expects the parser to be on the object's START_OBJECT token and reads tokens until
         * isInsideObject reports the object has ended. After each FIELD_NAME, one nextToken moves
         * onto the value, so the sub-parser starts on the value's first token.
         */
        private BlueprintedItem parseInternal(final JsonParser parser) throws IOException, JsonParseException,
            JsonContractException
        {
            BlueprintedItem.Builder builder = new BlueprintedItem.Builder();
            // Current token must be the start of the object
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken())
            {
                // Only FIELD_NAME tokens are acted on; any other token inside the object is passed
                // over by the loop's nextToken.
                if (token == JsonToken.FIELD_NAME)
                {
                    final String fieldName = parser.getCurrentName();
                    // Move to field value
                    parser.nextToken();
                    // Read once so that each case can test for an explicit JSON null before
                    // calling a sub-parser; a null value leaves the Builder field null and never
                    // reaches the parser.
                    final JsonToken fieldValueToken = parser.getCurrentToken();
                    try
                    {
                        switch (fieldName)
                        {
                            case "textMap":
                                builder.textMap = (fieldValueToken == JsonToken.VALUE_NULL) ? null
                                    : mTextMapParser.parse(parser);
                                break;
                            case "iconMap":
                                builder.iconMap = (fieldValueToken == JsonToken.VALUE_NULL) ? null
                                    : mIconMapParser.parse(parser);
                                break;
                            case "accessibilityMap":
                                builder.accessibilityMap = (fieldValueToken == JsonToken.VALUE_NULL) ? null
                                    : mTextMapParser.parse(parser);
                                break;
                            case "id":
                                builder.id = (fieldValueToken == JsonToken.VALUE_NULL) ? null
                                    : mStringParser.parse(parser);
                                break;
                            case "imageMap":
                                builder.imageMap = (fieldValueToken == JsonToken.VALUE_NULL) ? null
                                    : mImageMapParser.parse(parser);
                                break;
                            case "linkActionMap":
                                builder.linkActionMap = (fieldValueToken == JsonToken.VALUE_NULL) ? null
                                    : mLinkActionMapParser.parse(parser);
                                break;
                            case "blueprint":
                                builder.blueprint = (fieldValueToken == JsonToken.VALUE_NULL) ? null
                                    : mBlueprintParser.parse(parser);
                                break;
                            case "analytics":
                                builder.analytics = (fieldValueToken == JsonToken.VALUE_NULL) ? null
                                    : mAnalyticsParser.parse(parser);
                                break;
                            case "metadata":
                                builder.metadata = (fieldValueToken == JsonToken.VALUE_NULL) ? null
                                    : mStringMapParser.parse(parser);
                                break;
                            case "type":
                                builder.type = (fieldValueToken == JsonToken.VALUE_NULL) ? null
                                    : mItemTypeParser.parse(parser);
                                break;
                            case "version":
                                // version is the only key here that rejects null: a JSON null
                                // throws JsonContractException, which the catch below logs,
                                // leaving builder.version as it was for the required check.
                                if (fieldValueToken == JsonToken.VALUE_NULL)
                                {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                else
                                {
                                    builder.version = SimpleParsers.parsePrimitiveInt(parser);
                                }
                                break;
                            case "debugAttributes":
                                builder.debugAttributes = (fieldValueToken == JsonToken.VALUE_NULL) ? null
                                    : mStringParser.parse(parser);
                                break;
                            default:
                                // Unknown keys are skipped: skipChildren jumps past a whole nested
                                // object or array and does nothing for a scalar, so the loop lands
                                // on the next key either way.
                                parser.skipChildren();
                                break;
                        }
                    }
                    catch (JsonContractException e)
                    {
                        // A contract failure in one key is reported through ServiceTypesProxy and
                        // swallowed, so the remaining keys are still read. IOException and
                        // JsonParseException are not caught and abort the whole parse.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse " +
                            "when parsing BlueprintedItem" +
                            " so we may drop this from the response (if field was required). Will try" +
                            " to continue parsing.");
                    }
                }
            }

            // Required fields are checked only after the loop, so their order in the JSON does not
            // matter. An object with id, type, version and blueprint but no maps yields an item
            // whose five maps are all Optional.absent().
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.blueprint, this, "blueprint");
            return new BlueprintedItem(builder);
        }

        /**
         * Tree variant of the same mapping: it iterates the node's field names and reads each
         * value by name, so no token positioning is involved.
         */
        private BlueprintedItem parseInternal(final JsonNode parsedNode) throws IOException, JsonContractException
        {
            // throw if not object node
            JsonParsingUtils.throwIfNotObject(parsedNode, BlueprintedItem.class.getSimpleName());

            BlueprintedItem.Builder builder = new BlueprintedItem.Builder();

            for (Iterator<String> fieldNames = parsedNode.fieldNames(); fieldNames.hasNext(); )
            {
                final String fieldName = fieldNames.next();
                final JsonNode valueNode = parsedNode.get(fieldName);
                try
                {
                    switch(fieldName)
                    {
                        case "textMap":
                            // Same null handling as the streaming path; isNull() is true only for
                            // an explicit JSON null, because each valueNode is fetched by a name
                            // taken from the node itself.
                            builder.textMap = valueNode.isNull() ? null : mTextMapParser.parse(valueNode);
                            break;
                        case "iconMap":
                            builder.iconMap = valueNode.isNull() ? null : mIconMapParser.parse(valueNode);
                            break;
                        case "accessibilityMap":
                            builder.accessibilityMap = valueNode.isNull() ? null : mTextMapParser.parse(valueNode);
                            break;
                        case "id":
                            builder.id = valueNode.isNull() ? null : mStringParser.parse(valueNode);
                            break;
                        case "imageMap":
                            builder.imageMap = valueNode.isNull() ? null : mImageMapParser.parse(valueNode);
                            break;
                        case "linkActionMap":
                            builder.linkActionMap = valueNode.isNull() ? null : mLinkActionMapParser.parse(valueNode);
                            break;
                        case "blueprint":
                            builder.blueprint = valueNode.isNull() ? null : mBlueprintParser.parse(valueNode);
                            break;
                        case "analytics":
                            builder.analytics = valueNode.isNull() ? null : mAnalyticsParser.parse(valueNode);
                            break;
                        case "metadata":
                            builder.metadata = valueNode.isNull() ? null : mStringMapParser.parse(valueNode);
                            break;
                        case "type":
                            builder.type = valueNode.isNull() ? null : mItemTypeParser.parse(valueNode);
                            break;
                        case "version":
                            if (valueNode.isNull())
                            {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            else
                            {
                                builder.version = SimpleParsers.parsePrimitiveInt(valueNode);
                            }
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = valueNode.isNull() ? null : mStringParser.parse(valueNode);
                            break;
                        default:
                            // Unknown keys need no skipping here because the whole tree is already
                            // in memory.
                            break;
                    }
                }
                catch (JsonContractException e)
                {
                    // Same log-and-continue policy as the streaming path, so one bad key does not
                    // stop the remaining keys from being read.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse " +
                        "when parsing BlueprintedItem" +
                        " so we may drop this from the response (if field was required). Will try" +
                        " to continue parsing.");
                }

            }

            // Same four required checks as the streaming path, applied after every key has been
            // visited.
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.blueprint, this, "blueprint");
            return new BlueprintedItem(builder);
        }
    }
}
