/*
 * Models a widget whose content is an optional list of items, adding that list to the fields of
 * Widget, and parses it from JSON. Parser has a tree entry point and a streaming one, each traced
 * through ServiceTypesProxy and delegating to its own parseInternal. Both fill a Builder that
 * combines the inherited fields (version, type, blueprint, analytics, debugAttributes, id) with
 * items, log and skip fields that break the contract, and finally hand the Builder to the private
 * constructor. The sub-parsers are created once per Parser and shared by both paths.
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A collection of items
 * <p>
 * An Items widget contains a list of items.
 */
public class ItemsWidget extends Widget
{

    /**
     * Absent rather than null when the JSON left out items, sent null, or the list failed to
     * parse.
     */
    @Nonnull
    public final Optional<ImmutableList<Item>> items;

    /**
     * Private so that only Parser builds instances; the Widget constructor handles the inherited
     * fields before items is wrapped.
     */
    private ItemsWidget(@Nonnull final Builder builder) {
        super(builder);
        this.items = Optional.fromNullable(builder.items);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
        {
            return true;
        }
        // Rejects null and anything that is not an ItemsWidget, then defers to Widget.equals for
        // the inherited fields before comparing items.
        if (!(obj instanceof ItemsWidget))
        {
            return false;
        }
        ItemsWidget other = (ItemsWidget) obj;
        return super.equals(obj)
                && Objects.equal(items, other.items);
    }

    @Override
    public int hashCode() {
        // Combines the Widget hash with items, mirroring the fields equals compares, so equal
        // widgets hash alike.
        return Arrays.hashCode(new Object[]{
                super.hashCode(), items});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("items", items);
        return helper.toString();
    }

    /**
     * A Builder that abides by the Effective Java Item 2 Builder pattern
     */
    public static class Builder extends Widget.Builder
    {
        /**
         * Nullable here; the constructor turns null into Optional.absent().
         */
        @Nullable
        public ImmutableList<Item> items;

        public Builder() {}

    }

    /**
     * Jackson aware parser (i.e. JsonDeserializer) without polymorphic deserialization
     * <p>
     * This deals primarily with JSON Tree parsing, but also exposes a stream parsing implementation
     * (that may be slightly more performant)
     */
    public static class Parser extends JacksonJsonParserBase<ItemsWidget>
    {
        /**
         * Wraps an Item.Parser so a JSON array becomes a list of parsed items; reused across every
         * parse.
         */
        private final ListParser<Item> mItemListParser;

        private final Analytics.Parser mAnalyticsParser;

        /**
         * A shared singleton instance, used for type, debugAttributes and id alike.
         */
        private final SimpleParsers.StringParser mStringParser;

        private final Blueprint.Parser mBlueprintParser;

        public Parser(@Nonnull final ObjectMapper jsonMapper) {
            super(jsonMapper);
            this.mItemListParser = ListParser.newParser(new Item.Parser(jsonMapper));
            this.mAnalyticsParser = new Analytics.Parser(jsonMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            this.mBlueprintParser = new Blueprint.Parser(jsonMapper);
        }

        @Nonnull
        private ItemsWidget parseInternal(@Nonnull final JsonNode jsonNode)
                throws IOException, JsonContractException {
            // Fails at once on anything other than a JSON object, before any builder state is
            // touched.
            JsonParsingUtils.throwIfNotObject(jsonNode, "ItemsWidget");
            Builder builder = new Builder();
            Iterator<String> keys = jsonNode.fieldNames();
            while (keys.hasNext())
            {
                String key = keys.next();
                JsonNode value = jsonNode.get(key);
                try
                {
                    // Keys not listed are ignored: the switch has no default and the tree needs no
                    // skipping, whereas the streaming path must call skipChildren.
                    switch (key)
                    {
                        // version is primitive, so null is treated as a contract violation rather
                        // than stored; example: {"version": null, "type": "x"} logs the version
                        // failure, leaves version at its default and still reads type.
                        case "version":
                            if (value.isNull())
                            {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(value);
                            break;
                        // type is read as a string; a JSON null leaves it null, and the check
                        // after the loop then inspects it.
                        case "type":
                            builder.type = value.isNull() ?
                                    null : mStringParser.parse(value);
                            break;
                        case "blueprint":
                            builder.blueprint = value.isNull() ?
                                    null : mBlueprintParser.parse(value);
                            break;
                        case "analytics":
                            builder.analytics = value.isNull() ?
                                    null : mAnalyticsParser.parse(value);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = value.isNull() ?
                                    null : mStringParser.parse(value);
                            break;
                        case "id":
                            builder.id = value.isNull() ?
                                    null : mStringParser.parse(value);
                            break;
                        // A JSON null leaves items null, which the constructor turns into an
                        // absent Optional rather than rejecting.
                        case "items":
                            builder.items = value.isNull() ?
                                    null : mItemListParser.parse(value);
                            break;
                    }
                }
                catch (JsonContractException e)
                {
                    // Each contract failure is logged with the offending key and parsing goes on,
                    // so a single bad field does not discard the whole widget; only
                    // JsonContractException is caught here.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, key + " failed "
                            + "to parse when parsing ItemsWidget so we may drop this from the "
                            + "response (if field was required). Will try to continue parsing.");
                }
            }
            // These run only after every key is read, so the position of a field within the object
            // does not matter.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return new ItemsWidget(builder);
        }

        @Nonnull
        @Override
        public ItemsWidget parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException
        {
            ServiceTypesProxy serviceTypes = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace handle goes back to endTrace in finally, so the trace closes on both
            // return and exception.
            Object th = serviceTypes.beginTrace("ItemsWidget:Parse");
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
        public ItemsWidget parse(@Nonnull final JsonNode jsonNode)
                throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypes = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Separate label from the streaming overload so tree parses show up under their own
            // name.
            Object th = serviceTypes.beginTrace("ItemsWidget:ParseTree");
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
        private ItemsWidget parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            JsonToken nextToken;
            // Precondition: the parser must already sit on START_OBJECT; a caller that has not
            // advanced to it fails this check.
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
                // Moves onto the first token of the value; value records its type so a JSON null
                // can be told apart before any sub-parser runs.
                parser.nextToken();
                JsonToken value = parser.getCurrentToken();
                try
                {
                    switch (key)
                    {
                        case "version":
                            if (value == JsonToken.VALUE_NULL)
                            {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(parser);
                            break;
                        case "type":
                            builder.type = (value == JsonToken.VALUE_NULL) ?
                                    null : mStringParser.parse(parser);
                            break;
                        // Blueprint, analytics and items each go to a dedicated sub-parser that
                        // reads the nested value from the current token.
                        case "blueprint":
                            builder.blueprint = (value == JsonToken.VALUE_NULL) ?
                                    null : mBlueprintParser.parse(parser);
                            break;
                        case "analytics":
                            builder.analytics = (value == JsonToken.VALUE_NULL) ?
                                    null : mAnalyticsParser.parse(parser);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = (value == JsonToken.VALUE_NULL) ?
                                    null : mStringParser.parse(parser);
                            break;
                        case "id":
                            builder.id = (value == JsonToken.VALUE_NULL) ?
                                    null : mStringParser.parse(parser);
                            break;
                        case "items":
                            builder.items = (value == JsonToken.VALUE_NULL) ?
                                    null : mItemListParser.parse(parser);
                            break;
                        default:
                            // Skips the whole nested structure of an unknown field, so its inner
                            // field names are not mistaken for this object's; a scalar value stays
                            // the current token and the next nextToken call moves past it.
                            parser.skipChildren();
                    }
                }
                catch (JsonContractException e)
                {
                    // Logged and skipped as in the tree path; in a stream a repeated key is
                    // processed each time, so the last value parsed without error is the one kept.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, key + " failed "
                            + "to parse when parsing ItemsWidget so we may drop this from the "
                            + "response (if field was required). Will try to continue parsing.");
                }
            }
            // Same post-loop checks as the tree path, applied to the builder in whatever state the
            // stream left it.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return new ItemsWidget(builder);
        }
    }
}
