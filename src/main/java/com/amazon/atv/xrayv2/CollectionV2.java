package com.amazon.atv.xrayv2;

import com.amazon.atv.discovery.Analytics;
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
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * The implementation is for a Json object named CollectionV2
 * <p>Collection together various texts, images, icons, and actions.
<p>Collections may contain 0 or more items.  The type of item defines its capability and usage scenarios.
<p>The type of collection defines the layout used to expose items to the customer and some basic semantics.</p></p>
 */
public class CollectionV2 extends CollectionBase
{

    /**
    * Optional, Primary text label to be used when rendering the collection as a text line.
    * <p>Basic markup may be supported by the presentation system.</p>
    */
    public final Optional<String> text;

    /**
    * Map of mappings from an Item.type to a list of Action application to items of that type.
    * <p>This map provides a set of default interactive handling of items contained in this collection/page/carousel.</p>
    */
    public final Optional<ImmutableMap<String, ImmutableList<Action>>> itemTypeToActionMap;

    /**
    * Optional, Secondary text label to be used when rendering the collection as a text line.
    * <p>Basic markup may be supported by the presentation system.</p>
    */
    public final Optional<String> subtext;

    /**
    * Map of mappings from an action type to an action application to a collection of that type.
    * <p>This +(PV,RP)+ map provides a set of default interactive handling of the collection.</p>
    * <p>For example, <b>collectionActions</b> for a 'people' collection may be the
    * <b>collectionActions = {'SeeAll': (someAction)}</b>.</p>
    */
    public final Optional<ImmutableMap<CollectionActionType, Action>> collectionActions;

    /**
    * List of items in this collection.
    */
    public final Optional<ItemsBase> items;


    /**
    * Start constructing a CollectionV2.
    * @param builder to use for construction.
    */
    public CollectionV2(final Builder builder)
    {
        super(builder);
        // Fields missing from the JSON or given as JSON null stay null in the builder, so they
        // surface here as Optional.absent() rather than as null.
        this.text = Optional.<String>fromNullable(builder.text);
        this.itemTypeToActionMap = Optional.<ImmutableMap<String, ImmutableList<Action>>>fromNullable(builder.itemTypeToActionMap);
        this.subtext = Optional.<String>fromNullable(builder.subtext);
        this.collectionActions = Optional.<ImmutableMap<CollectionActionType, Action>>fromNullable(builder.collectionActions);
        this.items = Optional.<ItemsBase>fromNullable(builder.items);
    }


    /**
     * Accepts subclasses too, since the check is instanceof rather than a class comparison.
     */
    @Override public boolean equals(final Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        if (!(obj instanceof CollectionV2))
        {
            return false;
        }
        final CollectionV2 other = (CollectionV2) obj;
        // The base-class fields (id, analytics, blueprint, version, type and so on) take part
        // through super.equals; dropping that call would let collections with different ids
        // compare equal.
        return (super.equals(obj)
                && Objects.equal(this.text, other.text)
                && Objects.equal(this.itemTypeToActionMap, other.itemTypeToActionMap)
                && Objects.equal(this.subtext, other.subtext)
                && Objects.equal(this.collectionActions, other.collectionActions)
                && Objects.equal(this.items, other.items)
        );
    }


    @Override public int hashCode()
    {
        // The super.hashCode() term keeps this consistent with equals, which also compares the
        // base-class fields.
        return Arrays.hashCode(new Object[]{super.hashCode(), text, itemTypeToActionMap, subtext, collectionActions, items});
    }

    @Override public String toString()
    {
      // Only the fields declared in this class are listed; base-class fields such as id and type
      // are not printed.
      final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
      helper.add("text", text);
      helper.add("itemTypeToActionMap", itemTypeToActionMap);
      helper.add("subtext", subtext);
      helper.add("collectionActions", collectionActions);
      helper.add("items", items);
      return helper.toString();
    }

    /**
    * Parser for the CollectionV2 Json object.
    */
    public static class Parser extends JacksonJsonParserBase<CollectionV2>
    {
        private final MapParser<String,ImmutableList<Action>> mItemTypeToActionMapParser;
        private final MapParser<CollectionActionType,Action> mCollectionActionMapParser;
        private final Analytics.Parser mAnalyticsParser;
        private final Blueprint.Parser mBlueprintParser;
        private final SimpleParsers.StringParser mStringParser;
        private final ItemsBase.Parser mItemsBaseParser;

        /**
         * Construct a Parser whose nested parsers all use the given object mapper.
         */
        public Parser(final ObjectMapper objectMapper)
        {
        	super(objectMapper);
        	// Each map parser gets its own Action.Parser, but all of them share the one object
        	// mapper.
        	mItemTypeToActionMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, ListParser.newParser(new Action.Parser(objectMapper)));
        	mCollectionActionMapParser = MapParser.newParser(new EnumParser<>(CollectionActionType.class), new Action.Parser(objectMapper));
        	mAnalyticsParser = new Analytics.Parser(objectMapper);
        	mBlueprintParser = new Blueprint.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        	mItemsBaseParser = new ItemsBase.Parser(objectMapper);
        }

        private CollectionV2 parseInternal(final JsonParser jsonParser)
            throws IOException, JsonParseException, JsonContractException
        {

            final Builder builder = new Builder();
            // The caller must leave the parser positioned on the object's opening brace; anything
            // else is rejected before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            // Loops until the matching END_OBJECT. Fields may arrive in any order, and a repeated
            // key overwrites the earlier value.
            while (JsonValidator.isInsideObject(jsonParser.nextToken()))
            {
               final JsonToken currentToken = jsonParser.getCurrentToken();
               // Only field names start a field; any other token at this level is passed over.
               if (currentToken != JsonToken.FIELD_NAME)
               {
                  continue;
               }
               final String fieldName = jsonParser.getCurrentName();
               // Moves onto the value so the switch below sees the value token, and each nested
               // parser starts on the value it consumes.
               jsonParser.nextToken();
               final JsonToken jsonToken = jsonParser.getCurrentToken();
               try
               {
                  switch (fieldName)
                  {
                     case "text":
                        // JSON null is stored as null without calling the parser, so it ends up as
                        // an absent Optional, the same as an omitted field.
                        builder.text = (jsonToken != JsonToken.VALUE_NULL) ? mStringParser.parse(jsonParser) : null;
                        break;
                     case "itemTypeToActionMap":
                        builder.itemTypeToActionMap = (jsonToken != JsonToken.VALUE_NULL) ? mItemTypeToActionMapParser.parse(jsonParser) : null;
                        break;
                     case "subtext":
                        builder.subtext = (jsonToken != JsonToken.VALUE_NULL) ? mStringParser.parse(jsonParser) : null;
                        break;
                     case "collectionActions":
                        builder.collectionActions = (jsonToken != JsonToken.VALUE_NULL) ? mCollectionActionMapParser.parse(jsonParser) : null;
                        break;
                     case "items":
                        builder.items = (jsonToken != JsonToken.VALUE_NULL) ? mItemsBaseParser.parse(jsonParser) : null;
                        break;
                     case "id":
                        builder.id = (jsonToken != JsonToken.VALUE_NULL) ? mStringParser.parse(jsonParser) : null;
                        break;
                     case "analytics":
                        builder.analytics = (jsonToken != JsonToken.VALUE_NULL) ? mAnalyticsParser.parse(jsonParser) : null;
                        break;
                     case "blueprint":
                        builder.blueprint = (jsonToken != JsonToken.VALUE_NULL) ? mBlueprintParser.parse(jsonParser) : null;
                        break;
                     case "debugAttributes":
                        builder.debugAttributes = (jsonToken != JsonToken.VALUE_NULL) ? mStringParser.parse(jsonParser) : null;
                        break;
                     case "version":
                        // version is a primitive int, so an explicit null is a contract error. It
                        // is caught below, leaving version unset unless another "version" key sets
                        // it, so the required-field check then fails.
                        if (jsonToken == JsonToken.VALUE_NULL)
                        {
                           throw new JsonContractException("primitive field version can't be null");
                        }
                        builder.version = SimpleParsers.parsePrimitiveInt(jsonParser);
                        break;
                     case "type":
                        builder.type = (jsonToken != JsonToken.VALUE_NULL) ? mStringParser.parse(jsonParser) : null;
                        break;
                     default:
                        // Unknown fields are skipped whole. For an object or array value this
                        // skips its nested content, so inner field names are not mistaken for this
                        // object's fields. For a scalar value it does nothing.
                        jsonParser.skipChildren();
                        break;
                  }
               }
               catch (final JsonContractException jce)
               {
                   final ServiceTypesProxy serviceTypes = ServiceTypesProxy.SingletonHolder.INSTANCE;
                   serviceTypes.exception(jce, fieldName + " failed to parse when parsing CollectionV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
               }
            }
            // version and type are required. They are checked only after the loop, because they
            // may appear anywhere in the object, and a field that failed above shows up here as
            // missing.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return new CollectionV2(builder);
        }
        /**
        * Implementation of parse which parses from Jackson.
        * @param jsonParser the parser to be used to parse the object.
        * @throws IOException on parsing errors.
        * @throws JsonParseException on parsing errors.
        * @throws JsonContractException on parsing errors.
        * @return the parsed object.
        */
        @Override public CollectionV2 parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy serviceTypes = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is ended in the finally block, so it is closed whether parsing returns or
            // throws.
            final Object traceToken = serviceTypes.beginTrace("CollectionV2:Parse");
            try
            {
                return parseInternal(jsonParser);
            }
            finally
            {
                serviceTypes.endTrace(traceToken);
            }
        }

        /**
        * Implementation of parse which parses from a JsonNode.
        * @param tree the tree to be parsed into the object.
        * @throws IOException on parsing errors.
        * @throws JsonContractException on parsing errors.
        * @return the parsed object.
        */
        @Override public CollectionV2 parse(final JsonNode tree) throws IOException, JsonContractException
        {
            final ServiceTypesProxy serviceTypes = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The tree-based parse is traced under its own name so it can be told apart from the
            // streaming parse.
            final Object traceToken = serviceTypes.beginTrace("CollectionV2:ParseTree");
            try
            {
                return parseInternal(tree);
            }
            finally
            {
                serviceTypes.endTrace(traceToken);
            }
        }

        private CollectionV2 parseInternal(final JsonNode tree) throws IOException, JsonContractException
        {
            // Rejects a tree whose root is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(tree, "CollectionV2");
            final Builder builder = new Builder();
            // A JsonNode object holds each key only once, so unlike the streaming parse there are
            // no repeated fields to overwrite.
            for (final Iterator<String> it = tree.fieldNames(); it.hasNext(); )
            {
                final String fieldName = it.next();
                final JsonNode element = tree.get(fieldName);
                try
                {
                   switch (fieldName)
                   {
                      case "text":
                         // A null node means an explicit JSON null; it leaves the field null,
                         // which becomes absent.
                         builder.text = (!element.isNull()) ? mStringParser.parse(element) : null;
                         break;
                      case "itemTypeToActionMap":
                         builder.itemTypeToActionMap = (!element.isNull()) ? mItemTypeToActionMapParser.parse(element) : null;
                         break;
                      case "subtext":
                         builder.subtext = (!element.isNull()) ? mStringParser.parse(element) : null;
                         break;
                      case "collectionActions":
                         builder.collectionActions = (!element.isNull()) ? mCollectionActionMapParser.parse(element) : null;
                         break;
                      case "items":
                         builder.items = (!element.isNull()) ? mItemsBaseParser.parse(element) : null;
                         break;
                      case "id":
                         builder.id = (!element.isNull()) ? mStringParser.parse(element) : null;
                         break;
                      case "analytics":
                         builder.analytics = (!element.isNull()) ? mAnalyticsParser.parse(element) : null;
                         break;
                      case "blueprint":
                         builder.blueprint = (!element.isNull()) ? mBlueprintParser.parse(element) : null;
                         break;
                      case "debugAttributes":
                         builder.debugAttributes = (!element.isNull()) ? mStringParser.parse(element) : null;
                         break;
                      case "version":
                         // The same rule as the streaming parse: an explicit null for the
                         // primitive version is a contract error, which is caught and logged
                         // below.
                         if (element.isNull())
                         {
                            throw new JsonContractException("primitive field version can't be null");
                         }
                         builder.version = SimpleParsers.parsePrimitiveInt(element);
                         break;
                      case "type":
                         builder.type = (!element.isNull()) ? mStringParser.parse(element) : null;
                         break;
                      default:
                          // Unknown fields need no skipping here, since the whole tree is already
                          // in memory.
                          break;
                   }
                }
                catch (final JsonContractException jce)
                {
                    final ServiceTypesProxy serviceTypes = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    serviceTypes.exception(jce, fieldName + " failed to parse when parsing CollectionV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // The required-field checks match the streaming parse, so both entry points accept and
            // reject the same input.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return new CollectionV2(builder);
        }

    }

    /**
    * Builder used to construct a CollectionV2.
    */
    public static class Builder extends CollectionBase.Builder
    {
        /**
        * Optional, Primary text label to be used when rendering the collection as a text line.
        * <p>Basic markup may be supported by the presentation system.</p>
        */
        public String text;

        /**
        * Map of mappings from an Item.type to a list of Action application to items of that type.
        * <p>This map provides a set of default interactive handling of items contained in this collection/page/carousel.</p>
        */
        public ImmutableMap<String, ImmutableList<Action>> itemTypeToActionMap;

        /**
        * Optional, Secondary text label to be used when rendering the collection as a text line.
        * <p>Basic markup may be supported by the presentation system.</p>
        */
        public String subtext;

        /**
        * Map of mappings from an action type to an action application to a collection of that type.
        * <p>This +(PV,RP)+ map provides a set of default interactive handling of the collection.</p>
        * <p>For example, <b>collectionActions</b> for a 'people' collection may be the
        * <b>collectionActions = {'SeeAll': (someAction)}</b>.</p>
        */
        public ImmutableMap<CollectionActionType, Action> collectionActions;

        /**
        * List of items in this collection.
        */
        public ItemsBase items;
    }
}
