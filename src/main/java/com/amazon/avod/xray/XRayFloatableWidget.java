/*
 * Models a widget that carries an item and sits over another widget, which it names by a parent id
 * and an index, and reads that widget from JSON. Instances are built only through Builder, whose
 * public fields the nested Parser fills. The private constructor then requires item and
 * embeddedParentId and passes the inherited fields to Widget's constructor. Parser accepts either
 * a streaming JsonParser or a JsonNode tree that has already been read. Both routes open a trace
 * span, walk the object's fields with the same switch, and log and skip any field whose value
 * breaks the contract. They then check the required fields before building.
 */
package com.amazon.avod.xray;

import com.amazon.atv.discovery.Analytics;
import com.amazon.atv.discovery.Blueprint;
import com.amazon.atv.discovery.Item;
import com.amazon.atv.discovery.Widget;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * A widget that floats over a parent widget.
 */
public class XRayFloatableWidget
    extends Widget
{
    /**
     * The item that this widget represents.
     */
    @Nonnull
    public final Item item;

    /**
     * The ID of the parent widget that this widget is to float on top of.
     */
    public final String embeddedParentId;

    /**
     * The position within the set of embedded widgets in the parent.
     */
    public final int embeddedIndex;

    /**
     * The builder's inherited fields, such as version, id and type, are handed to Widget's
     * constructor; the two reference fields below must already be set.
     */
    private XRayFloatableWidget(@Nonnull final Builder builder)
    {
        super(builder);
        // Preconditions.checkNotNull throws NullPointerException with the given message, so
        // building by hand without an item fails here instead of leaving null behind the @Nonnull
        // field.
        item = Preconditions.checkNotNull(builder.item, "Unexpected null field: item");
        embeddedParentId = Preconditions.checkNotNull(builder.embeddedParentId, "Unexpected null field: embeddedParentId");
        embeddedIndex = builder.embeddedIndex;
    }

    /**
     * Equality covers Widget's fields through super.equals as well as the three declared here; the
     * instanceof test also lets a subclass instance match.
     */
    @Override
    public boolean equals(@Nullable final Object o)
    {
        if (o == this)
        {
            return true;
        }
        if (!(o instanceof XRayFloatableWidget))
        {
            return false;
        }
        final XRayFloatableWidget other = (XRayFloatableWidget) o;
        return super.equals(o) &&
               Objects.equal(item, other.item) &&
               Objects.equal(embeddedParentId, other.embeddedParentId) &&
               Objects.equal(embeddedIndex, other.embeddedIndex);
    }

    @Override
    public int hashCode()
    {
        // Mixes super.hashCode() with the same fields that equals compares, so equal widgets get
        // equal hashes; embeddedIndex is boxed into the array.
        return Arrays.hashCode(new Object[] {super.hashCode(), item, embeddedParentId, embeddedIndex});
    }

    /**
     * Lists only the three fields declared here; the inherited Widget fields are not added to the
     * output.
     */
    @Override
    public String toString()
    {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("item", item);
        helper.add("embeddedParentId", embeddedParentId);
        helper.add("embeddedIndex", embeddedIndex);
        return helper.toString();
    }

    /**
     * Mutable holder that Parser, or a caller, fills field by field before passing it to the
     * private constructor; nothing is checked until the parser's final checks or that constructor
     * run.
     */
    public static class Builder extends Widget.Builder
    {
        @Nullable
        public Item item;

        @Nullable
        public String embeddedParentId;

        /**
         * Defaults to 0, so a JSON object without embeddedIndex gives index 0 rather than failing
         * at construction.
         */
        public int embeddedIndex;
    }

    /**
     * Holds one sub-parser per nested type; the string parser is a shared singleton reused for
     * embeddedParentId, debugAttributes, id and type.
     */
    public static class Parser
        extends JacksonJsonParserBase<XRayFloatableWidget>
    {
        /**
         * The parser for the analytics field.
         */
        private final Analytics.Parser mAnalyticsParser;

        /**
         * The parser for {@link XRayFloatableWidget#item}.
         */
        private final Item.Parser mItemParser;

        /**
         * The parser for the string fields.
         */
        private final SimpleParsers.StringParser mStringParser;

        /**
         * The parser for the blueprint field.
         */
        private final Blueprint.Parser mBlueprintParser;

        /**
         * Every object-valued sub-parser is created with the same ObjectMapper passed in here.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper)
        {
            super(objectMapper);

            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mItemParser = new Item.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mBlueprintParser = new Blueprint.Parser(objectMapper);
        }

        /**
         * Streaming entry point: the caller must leave the parser on the object's START_OBJECT
         * token. The trace is ended in finally, so it closes whether parsing returns or throws.
         */
        @Override
        @Nonnull
        public XRayFloatableWidget parse(@Nonnull final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object parseToken = proxy.beginTrace("XRayFloatableWidget:Parse");
            try
            {
                return parseInternal(parser);
            }
            finally
            {
                proxy.endTrace(parseToken);
            }
        }

        /**
         * Tree entry point for input already read into a JsonNode; it is traced under its own
         * label, so tree and streaming parses can be told apart, and is closed in finally like the
         * streaming one.
         */
        @Override
        @Nonnull
        public XRayFloatableWidget parse(@Nonnull final JsonNode rootNode)
            throws IOException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object parseToken = proxy.beginTrace("XRayFloatableWidget:ParseTree");
            try
            {
                return parseInternal(rootNode);
            }
            finally
            {
                proxy.endTrace(parseToken);
            }
        }

        /**
         * Visits each field of the node once; the switch assigns straight into the builder, so the
         * order of fields in the input does not change the result.
         */
        @Nonnull
        private XRayFloatableWidget parseInternal(@Nonnull final JsonNode rootNode)
            throws IOException, JsonContractException
        {
            JsonParsingUtils.throwIfNotObject(rootNode, "XRayFloatableWidget");

            final Builder builder = new Builder();

            final Iterator<String> itFieldName = rootNode.fieldNames();
            while (itFieldName.hasNext())
            {
                final String fieldName = itFieldName.next();
                final JsonNode childNode = rootNode.get(fieldName);

                try
                {
                    switch (fieldName)
                    {
                        case "analytics":
                            // Object and string fields accept an explicit JSON null and store
                            // null, which leaves item or embeddedParentId unset for the checks
                            // after the loop to catch.
                            builder.analytics = childNode.isNull() ? null : mAnalyticsParser.parse(childNode);
                            break;

                        case "item":
                            builder.item = childNode.isNull() ? null : mItemParser.parse(childNode);
                            break;

                        case "embeddedParentId":
                            builder.embeddedParentId = childNode.isNull() ? null : mStringParser.parse(childNode);
                            break;

                        // version and embeddedIndex are primitives with no null form, so a JSON
                        // null becomes a JsonContractException; the catch below logs it and the
                        // builder keeps whatever it already held.
                        case "version":
                            if (childNode.isNull())
                            {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(childNode);
                            break;

                        case "embeddedIndex":
                            if (childNode.isNull())
                            {
                                throw new JsonContractException("primitive field embeddedIndex can't be null");
                            }
                            builder.embeddedIndex = SimpleParsers.parsePrimitiveInt(childNode);
                            break;

                        case "blueprint":
                            builder.blueprint = childNode.isNull() ? null : mBlueprintParser.parse(childNode);
                            break;

                        case "debugAttributes":
                            builder.debugAttributes = childNode.isNull() ? null : mStringParser.parse(childNode);
                            break;

                        case "id":
                            builder.id = childNode.isNull() ? null : mStringParser.parse(childNode);
                            break;

                        case "type":
                            builder.type = childNode.isNull() ? null : mStringParser.parse(childNode);
                            break;

                        // Unknown field names are ignored, so extra fields in the input do not
                        // stop parsing.
                        default:
                            break;
                    }
                }
                catch (final JsonContractException exception)
                {
                    // A contract failure on one field is reported through the proxy, and the loop
                    // moves on to the next field; for example, {"embeddedIndex": null, ...} is
                    // logged once here and leaves embeddedIndex at 0.
                    final String message = fieldName + " failed to parse when parsing XRayFloatableWidget so we may drop this from the response (if field was required). Will try to continue parsing.";
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(exception, message);
                }
            }

            // These checks run after the loop and outside its try, so whatever they raise reaches
            // the caller instead of being logged; a required field that failed to parse above is
            // seen here as still unset.
            JsonParsingUtils.checkNotNull(builder.item, this, "item");
            JsonParsingUtils.checkNotNull(builder.embeddedParentId, this, "embeddedParentId");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.embeddedIndex, this, "embeddedIndex");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

            // Reached only once the checks pass; the constructor checks item and embeddedParentId
            // again with Preconditions.
            return new XRayFloatableWidget(builder);
        }

        /**
         * Consumes the object token by token and stops when JsonValidator.isInsideObject reports
         * that the object has ended.
         */
        @Nonnull
        private XRayFloatableWidget parseInternal(@Nonnull final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();

            // The caller must already have advanced onto START_OBJECT; this method does not call
            // nextToken to look for it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken()))
            {
                // Only FIELD_NAME tokens start a field; each value is consumed in full by its
                // sub-parser or by skipChildren, so the next nextToken lands on the following name
                // or on the end.
                if (parser.getCurrentToken() == JsonToken.FIELD_NAME)
                {
                    final String fieldName = parser.getCurrentName();

                    // Moves onto the value's first token, the position that every sub-parser and
                    // the VALUE_NULL tests expect.
                    parser.nextToken();
                    final JsonToken token = parser.getCurrentToken();
                    try
                    {
                        // A repeated field name is simply assigned again, so its last occurrence
                        // wins.
                        switch (fieldName)
                        {
                            case "analytics":
                                builder.analytics = token == JsonToken.VALUE_NULL ? null : mAnalyticsParser.parse(parser);
                                break;

                            case "item":
                                builder.item = token == JsonToken.VALUE_NULL ? null : mItemParser.parse(parser);
                                break;

                            case "embeddedParentId":
                                builder.embeddedParentId = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;

                            case "version":
                                if (token == JsonToken.VALUE_NULL)
                                {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                builder.version = SimpleParsers.parsePrimitiveInt(parser);
                                break;

                            case "embeddedIndex":
                                if (token == JsonToken.VALUE_NULL)
                                {
                                    throw new JsonContractException("primitive field embeddedIndex can't be null");
                                }
                                builder.embeddedIndex = SimpleParsers.parsePrimitiveInt(parser);
                                break;

                            case "blueprint":
                                builder.blueprint = token == JsonToken.VALUE_NULL ? null : mBlueprintParser.parse(parser);
                                break;

                            case "debugAttributes":
                                builder.debugAttributes = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;

                            case "id":
                                builder.id = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;

                            case "type":
                                builder.type = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;

                            default:
                                // skipChildren jumps past a nested object or array under an
                                // unknown name; a scalar is a single token that needs no skipping.
                                parser.skipChildren();
                                break;
                        }
                    }
                    catch (final JsonContractException exception)
                    {
                        // Same log-and-continue recovery as the tree path.
                        final String message = fieldName + " failed to parse when parsing XRayFloatableWidget so we may drop this from the response (if field was required). Will try to continue parsing.";
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(exception, message);
                    }
                }
            }

            // Same required set as the tree path: item, embeddedParentId, version, embeddedIndex
            // and type; analytics, blueprint, debugAttributes and id may be absent.
            JsonParsingUtils.checkNotNull(builder.item, this, "item");
            JsonParsingUtils.checkNotNull(builder.embeddedParentId, this, "embeddedParentId");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.embeddedIndex, this, "embeddedIndex");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

            return new XRayFloatableWidget(builder);
        }
    }
}
