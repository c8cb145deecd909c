/*
 * Represents one page of items: itemList and version, which are set through the inherited
 * ItemsBase.Builder, plus page counters, optional actions and an optional pagination link. The
 * nested Parser reads a page from either a Jackson tree or a streaming JsonParser. Each public
 * parse opens a proxy trace, calls the matching parseInternal to fill an Items.Builder field by
 * field, and closes the trace in finally. A JsonContractException on one field is reported and
 * that field is skipped; after the loop itemList goes through JsonParsingUtils.checkNotNull before
 * the constructor runs. Elements of itemList are read by Item.Parser.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Generic wrapping item that contains a list of underlying items.
 */
public class Items extends ItemsBase {
    
    /**
     * The actions associated with this item.
     */
    public final Optional<ImmutableList<Action>> itemActionList;
    
    /**
     * Index of the first result in this page.
     */
    public final int startIndex;
    
    /**
     * Actual number of items in this page.
     */
    public final int numItems;
    
    /**
     * Limit on the total amount of items that can be in this page.
     */
    public final int maxItems;
    
    /**
     * Pagination link for this page of items.
     */
    public final Optional<PaginationAction> paginationLink;
    
    /**
     * ItemsBase consumes the inherited builder fields. The three counters are copied as plain
     * ints, so any the parser did not set arrive as 0; the two object fields become absent
     * Optionals when null.
     */
    public Items(Builder builder) {
        super(builder);
        this.itemActionList = Optional.fromNullable(builder.itemActionList);
        this.startIndex = builder.startIndex;
        this.numItems = builder.numItems;
        this.maxItems = builder.maxItems;
        this.paginationLink = Optional.fromNullable(builder.paginationLink);
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj==this) return true;
        if (!(obj instanceof Items)) return false;
        // Combines ItemsBase equality with the five fields declared here; the int counters are
        // autoboxed for Objects.equal and compared by value.
        return super.equals(obj)
            && Objects.equal(this.itemActionList, ((Items)obj).itemActionList)
            && Objects.equal(this.startIndex, ((Items)obj).startIndex)
            && Objects.equal(this.numItems, ((Items)obj).numItems)
            && Objects.equal(this.maxItems, ((Items)obj).maxItems)
            && Objects.equal(this.paginationLink, ((Items)obj).paginationLink);
    }
    
    @Override
    public int hashCode() {
        // super.hashCode() is the first element, so inherited state feeds the hash just as
        // super.equals feeds equality.
        return Arrays.hashCode(new Object[]{super.hashCode(), itemActionList, startIndex, numItems, maxItems, paginationLink});
    }
    
    @Override
    public String toString() {
        // Prints only the five fields declared in this class.
        MoreObjects.ToStringHelper builder = MoreObjects.toStringHelper(this);
        builder.add("itemActionList", this.itemActionList);
        builder.add("startIndex", this.startIndex);
        builder.add("numItems", this.numItems);
        builder.add("maxItems", this.maxItems);
        builder.add("paginationLink", this.paginationLink);
        return builder.toString();
    }
    
    /**
     * Adds the page fields to the inherited builder; the ints default to 0 and the object fields
     * to null until the parser assigns them.
     */
    public static class Builder extends ItemsBase.Builder {
        public ImmutableList<Action> itemActionList;
        public int startIndex;
        public int numItems;
        public int maxItems;
        public PaginationAction paginationLink;
    }
    
    /**
     * Parser implementation for Items.
     */
    public static class Parser extends JacksonJsonParserBase<Items> {
        /**
         * Built on Item.Parser, so each itemList element goes through the polymorphic Item parser
         * rather than a fixed subclass parser.
         */
        private final ListParser<Item> mItemListParser;
        private final ListParser<Action> mActionListParser;
        private final PaginationAction.Parser mPaginationActionParser;
        
        /**
         * Constructs a new parser for Items.
         */
        public Parser (ObjectMapper mapper) {
            super(mapper);
            // All three sub-parsers are created once here and reused on every parse call.
            this.mPaginationActionParser = new PaginationAction.Parser(mapper);
            this.mActionListParser = ListParser.newParser(new Action.Parser(mapper));
            this.mItemListParser = ListParser.newParser(new Item.Parser(mapper));
        }
        
        /**
         * Parse an instance of Items from the provided tree.
         */
        @Override
        public Items parse(final JsonNode tree) 
                throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is closed in finally, so it ends even if parsing throws.
            Object trace = proxy.beginTrace("Items:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(trace);
            }
        }
        
        private Items parseInternal(final JsonNode tree)
                throws IOException, JsonContractException {
            // Rejects a tree that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(tree, "Items");
            Items.Builder builder = new Items.Builder();
            Iterator<String> nodeIter = tree.fieldNames();
            while (nodeIter.hasNext()) {
                final String propertyName = nodeIter.next();
                final JsonNode subTree = tree.get(propertyName);
                try {
            
            switch(propertyName) {
              case "itemActionList":
                  builder.itemActionList = subTree.isNull() ? null : mActionListParser.parse(subTree);
                  break;
              case "startIndex":
                  // A primitive int cannot hold null, so a JSON null throws here. The catch below
                  // reports it and the field keeps its default; e.g. {"startIndex": null,
                  // "numItems": 20} gives startIndex 0 and numItems 20.
                  if (subTree.isNull())
                      throw new JsonContractException("primitive field startIndex can't be null");
                  builder.startIndex = SimpleParsers.parsePrimitiveInt(subTree);
                  break;
              case "numItems":
                  if (subTree.isNull())
                      throw new JsonContractException("primitive field numItems can't be null");
                  builder.numItems = SimpleParsers.parsePrimitiveInt(subTree);
                  break;
              case "maxItems":
                  if (subTree.isNull())
                      throw new JsonContractException("primitive field maxItems can't be null");
                  builder.maxItems = SimpleParsers.parsePrimitiveInt(subTree);
                  break;
              case "paginationLink":
                  builder.paginationLink = subTree.isNull() ? null : mPaginationActionParser.parse(subTree);
                  break;
              // version and itemList belong to the inherited builder, but they are parsed here
              // alongside this class's own fields.
              case "version":
                  if (subTree.isNull())
                      throw new JsonContractException("primitive field version can't be null");
                  builder.version = SimpleParsers.parsePrimitiveInt(subTree);
                  break;
              case "itemList":
                  // A JSON null itemList leaves the builder field null, and that value then goes
                  // to JsonParsingUtils.checkNotNull after the loop.
                  builder.itemList = subTree.isNull() ? null : mItemListParser.parse(subTree);
                  break;
              default:
                  // Ignore unexpected properties.
              }
            } catch (JsonContractException e) {
                // Reports the failed property and continues; e.g. a malformed maxItems value is
                // logged, maxItems stays 0 and the remaining properties are still parsed.
                ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, propertyName + " failed to parse when parsing Items so we may drop this from the response (if field was required). Will try to continue parsing.");
            }
            }
            // null checks for required fields
            JsonParsingUtils.checkNotNull(builder.itemList, this, "itemList");
            // builder.numItems and builder.maxItems are ints autoboxed for this call, so a counter
            // absent from the JSON reaches it as 0.
            JsonParsingUtils.checkNotNull(builder.numItems, this, "numItems");
            JsonParsingUtils.checkNotNull(builder.maxItems, this, "maxItems");

            return new Items(builder);
        }
        
        /**
         * Parse an instance of Items from JSON.
         * The parser must be positioned on a Json Object
         */
        @Override
        public Items parse(final JsonParser jp)
            throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("Items:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(trace);
            }
        }
        
        private Items parseInternal(final JsonParser jp)
            throws IOException, JsonParseException, JsonContractException {
                Items.Builder builder = new Items.Builder();
                // The caller must leave jp on the object's START_OBJECT token; the loop then reads
                // tokens until the object closes.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
                while (JsonValidator.isInsideObject(jp.nextToken())) {
                    if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
                        final String fieldName = jp.getCurrentName();
                        // Steps from the field name to its value, so token can be tested for
                        // VALUE_NULL before any sub-parser consumes it.
                        jp.nextToken();
                        final JsonToken token = jp.getCurrentToken();
                        try {
                            switch(fieldName) {
                                case "itemActionList":
                                    builder.itemActionList = token == JsonToken.VALUE_NULL ? null : mActionListParser.parse(jp);
                              break;
                          case "startIndex":
                              // Same rule as the tree path: a null for an int field throws, the
                              // catch reports it, and startIndex stays 0.
                              if (token == JsonToken.VALUE_NULL)
                                  throw new JsonContractException("primitive field startIndex can't be null");
                              builder.startIndex = SimpleParsers.parsePrimitiveInt(jp);
                              break;
                          case "numItems":
                              if (token == JsonToken.VALUE_NULL)
                                  throw new JsonContractException("primitive field numItems can't be null");
                              builder.numItems = SimpleParsers.parsePrimitiveInt(jp);
                              break;
                          case "maxItems":
                              if (token == JsonToken.VALUE_NULL)
                                  throw new JsonContractException("primitive field maxItems can't be null");
                              builder.maxItems = SimpleParsers.parsePrimitiveInt(jp);
                              break;
                          case "paginationLink":
                              builder.paginationLink = token == JsonToken.VALUE_NULL ? null : mPaginationActionParser.parse(jp);
                              break;
                          case "version":
                              if (token == JsonToken.VALUE_NULL)
                                  throw new JsonContractException("primitive field version can't be null");
                              builder.version = SimpleParsers.parsePrimitiveInt(jp);
                              break;
                          case "itemList":
                              // A null itemList is left null here and then goes to the
                              // required-field check after the loop.
                              builder.itemList = token == JsonToken.VALUE_NULL ? null : mItemListParser.parse(jp);
                              break;
                          default:
                              // For an unknown object or array value, skipChildren moves to its
                              // closing token, so the next nextToken lands on the following field
                              // name.
                              jp.skipChildren();
                              break;
                            }
                        } catch (JsonContractException e) {
                            // Same recovery as the tree path: the field is reported and left at
                            // its default, and the loop continues; an IOException is not caught
                            // and aborts the parse.
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing Items so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                    }
                }
                // null checks for required fields
                JsonParsingUtils.checkNotNull(builder.itemList, this, "itemList");
                JsonParsingUtils.checkNotNull(builder.numItems, this, "numItems");
                JsonParsingUtils.checkNotNull(builder.maxItems, this, "maxItems");

                // Builds the page from the builder once itemList has passed checkNotNull; any
                // counters that were never set reach the constructor as 0.
                return new Items(builder);
        }
    }
}
