/*
 * Models a homogeneous list of items, adding a page-size cap and an optional pagination action to
 * the item list and version inherited from ItemsBase, and turns JSON into it. Parser offers two
 * entry points, a JsonNode tree and a streaming JsonParser. Each wraps its work in a trace begun
 * and ended through ServiceTypesProxy and hands off to a matching parseInternal. Both internal
 * methods fill a mutable Builder field by field, log and skip any field whose value breaks the
 * contract, then pass the Builder to the private constructor, which copies the values into final
 * fields.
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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * List of non-abstract items.
 * <p>
 * This object declares attributes that are common to any homogeneously-typed list of
 * items in Discovery (e.g. a WatchList, a Carousel, the Top-Level Discovery Query).
 * In particular, for usage in an Itemized response format, any collection that uses this
 * class will be enabled for paging support to fetch additional results as well as declaring
 * its maximum page size.
 */
public class ItemsV2 extends ItemsBase
{

    /**
     * Copied from the builder; it stays at the int default 0 when the JSON has no maxItems key or
     * its null value was rejected.
     */
    public final int maxItems;

    /**
     * Never null itself; absent when the builder's paginationLink was null, whether the JSON
     * omitted it, sent null or failed to parse it.
     */
    @Nonnull
    public final Optional<PaginationActionBase> paginationLink;

    /**
     * Private, so instances come only from Parser; the ItemsBase constructor runs first and throws
     * NullPointerException if builder.itemList is null.
     */
    private ItemsV2(@Nonnull final Builder builder) {
        super(builder);
        this.maxItems = builder.maxItems;
        this.paginationLink = Optional.fromNullable(builder.paginationLink);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
        {
            return true;
        }
        // Rejects null and any object that is not an ItemsV2; the inherited check then compares
        // itemList and version before the local fields.
        if (!(obj instanceof ItemsV2))
        {
            return false;
        }
        ItemsV2 other = (ItemsV2) obj;
        return super.equals(obj)
                && Objects.equal(Integer.valueOf(maxItems), Integer.valueOf(other.maxItems))
                && Objects.equal(paginationLink, other.paginationLink);
    }

    @Override
    public int hashCode() {
        // Mixes the ItemsBase hash (itemList, version) with the two local fields, the same fields
        // equals compares, so equal objects hash alike.
        return Arrays.hashCode(new Object[]{
                super.hashCode(), maxItems, paginationLink});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("maxItems", maxItems);
        helper.add("paginationLink", paginationLink);
        return helper.toString();
    }

    /**
     * A Builder that abides by the Effective Java Item 2 Builder pattern
     */
    public static class Builder extends ItemsBase.Builder
    {
        // these are primitives - don't support @Nullable, @Nonnull
        public int maxItems;

        @Nullable
        public PaginationActionBase paginationLink;

        public Builder() {}

    }

    /**
     * Jackson aware parser (i.e. JsonDeserializer) without polymorphic deserialization
     * <p>
     * This deals primarily with JSON Tree parsing, but also exposes a stream parsing implementation
     * (that may be slightly more performant)
     */
    public static class Parser extends JacksonJsonParserBase<ItemsV2>
    {
        /**
         * Created once per Parser and reused for every parse; it applies an Item.Parser to each
         * element of a JSON array.
         */
        private final ListParser<Item> mItemListParser;

        private final PaginationActionBase.Parser mPaginationActionBaseParser;

        public Parser(@Nonnull final ObjectMapper jsonMapper) {
            super(jsonMapper);
            this.mItemListParser = ListParser.newParser(new Item.Parser(jsonMapper));
            this.mPaginationActionBaseParser = new PaginationActionBase.Parser(jsonMapper);
        }

        @Nonnull
        private ItemsV2 parseInternal(@Nonnull final JsonNode jsonNode)
                throws IOException, JsonContractException {
            // Rejects a non-object node up front; after this the loop visits each key of the
            // object once.
            JsonParsingUtils.throwIfNotObject(jsonNode, "ItemsV2");
            Builder builder = new Builder();
            Iterator<String> keys = jsonNode.fieldNames();
            while (keys.hasNext())
            {
                String key = keys.next();
                JsonNode value = jsonNode.get(key);
                try
                {
                    // Keys outside these cases match nothing and are ignored; the tree is already
                    // built, so no skipping is needed, unlike the streaming path.
                    switch (key)
                    {
                        // Example: {"maxItems": null} throws here, the catch below logs it, and
                        // maxItems keeps its default 0 while parsing goes on with the next key.
                        case "maxItems":
                            if (value.isNull())
                            {
                                throw new JsonContractException("primitive field maxItems can't be null");
                            }
                            builder.maxItems = SimpleParsers.parsePrimitiveInt(value);
                            break;
                        // A JSON null yields a null itemList, which the ItemsBase constructor
                        // refuses, so itemList is in effect required.
                        case "itemList":
                            builder.itemList = value.isNull() ?
                                    null : mItemListParser.parse(value);
                            break;
                        case "version":
                            if (value.isNull())
                            {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(value);
                            break;
                        case "paginationLink":
                            builder.paginationLink = value.isNull() ?
                                    null : mPaginationActionBaseParser.parse(value);
                            break;
                    }
                }
                catch (JsonContractException e)
                {
                    // Contract failures are logged per field instead of propagated, so one bad
                    // field leaves its builder value at its default and the rest of the object is
                    // still read; only JsonContractException is caught here.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, key + " failed "
                            + "to parse when parsing ItemsV2 so we may drop this from the response"
                            + " (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.maxItems, this, "maxItems");
            JsonParsingUtils.checkNotNull(builder.itemList, this, "itemList");
            return new ItemsV2(builder);
        }

        @Nonnull
        @Override
        public ItemsV2 parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException
        {
            ServiceTypesProxy serviceTypes = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The handle from beginTrace is passed back to endTrace in the finally block, so the
            // trace is closed whether parsing returns or throws.
            Object th = serviceTypes.beginTrace("ItemsV2:Parse");
            try
            {
                return parseInternal(parser);
            }
            finally
            {
                serviceTypes.endTrace(th);
            }
        }

        @Nonnull
        @Override
        public ItemsV2 parse(@Nonnull final JsonNode jsonNode)
                throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypes = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Same tracing as the streaming overload but under its own label, so the two paths can
            // be told apart in traces.
            Object th = serviceTypes.beginTrace("ItemsV2:ParseTree");
            try
            {
                return parseInternal(jsonNode);
            }
            finally
            {
                serviceTypes.endTrace(th);
            }
        }

        @Nonnull
        private ItemsV2 parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            JsonToken nextToken;
            // Precondition: the caller must have moved the parser onto the object's START_OBJECT
            // token; the loop then reads tokens until JsonValidator reports the object is over.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(nextToken = parser.nextToken()))
            {
                // Only FIELD_NAME tokens start a field; anything else is passed over and the loop
                // reads the next token.
                if (nextToken != JsonToken.FIELD_NAME)
                {
                    // odd to get a non-field name token, try again
                    continue;
                }
                String key = parser.getCurrentName();
                // Steps from the field name onto the first token of its value; the sub-parsers
                // below read the value starting at this token.
                parser.nextToken();
                JsonToken value = parser.getCurrentToken();
                try
                {
                    switch (key)
                    {
                        case "maxItems":
                            if (value == JsonToken.VALUE_NULL)
                            {
                                throw new JsonContractException("primitive field maxItems can't be null");
                            }
                            builder.maxItems = SimpleParsers.parsePrimitiveInt(parser);
                            break;
                        case "itemList":
                            builder.itemList = (value == JsonToken.VALUE_NULL) ?
                                    null : mItemListParser.parse(parser);
                            break;
                        case "version":
                            if (value == JsonToken.VALUE_NULL)
                            {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(parser);
                            break;
                        case "paginationLink":
                            builder.paginationLink = (value == JsonToken.VALUE_NULL) ?
                                    null : mPaginationActionBaseParser.parse(parser);
                            break;
                        default:
                            // Unknown fields may hold objects or arrays; skipChildren moves past
                            // all of their tokens so nested field names are not read as fields of
                            // this object, and for a scalar it leaves the current token as is.
                            parser.skipChildren();
                    }
                }
                catch (JsonContractException e)
                {
                    // As in the tree path, the failing field is logged and skipped; a key repeated
                    // in the stream is handled each time, so the last value parsed without error
                    // is the one kept.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, key + " failed "
                            + "to parse when parsing ItemsV2 so we may drop this from the response"
                            + " (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.maxItems, this, "maxItems");
            JsonParsingUtils.checkNotNull(builder.itemList, this, "itemList");
            return new ItemsV2(builder);
        }
    }
}
