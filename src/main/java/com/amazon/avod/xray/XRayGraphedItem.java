/*
 * Models an X-Ray item that pairs a left and a right graph component with an optional title, on
 * top of the fields it inherits from BlueprintedItem, and builds it from JSON. The nested Parser
 * reads either a streamed JsonParser or an already built JsonNode tree. Both paths fill a mutable
 * Builder field by field, report and skip any field whose value breaks the JSON contract, and
 * check the required fields before calling build(). The constructor then rejects a null left or
 * right, and turns a missing title into an absent Optional.
 */
package com.amazon.avod.xray;

import com.amazon.atv.discovery.Analytics;
import com.amazon.atv.discovery.Blueprint;
import com.amazon.atv.discovery.BlueprintedItem;
import com.amazon.atv.discovery.Image;
import com.amazon.atv.discovery.ItemType;
import com.amazon.atv.discovery.NavigationalActionBase;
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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class XRayGraphedItem extends BlueprintedItem
{
    /**
     * Required components; the constructor throws NullPointerException with a message naming the
     * field when either one is null in the builder.
     */
    public final XRayGraphComponent left;
    public final XRayGraphComponent right;
    /**
     * Absent when the builder's title was null, which covers both "title": null and a JSON object
     * that leaves the key out.
     */
    public final Optional<String> title;

    /**
     * BlueprintedItem reads its own fields from the same builder first, then left, right and title
     * are copied into final fields, so reassigning builder fields after construction does not
     * change this item.
     */
    public XRayGraphedItem(final Builder builder)
    {
        super(builder);
        this.left = Preconditions.checkNotNull(builder.left, "Unexpected null field: left");
        this.right = Preconditions.checkNotNull(builder.right, "Unexpected null field: right");
        this.title = Optional.fromNullable(builder.title);
    }

    /**
     * Two items are equal only when super.equals accepts the inherited fields and left, right and
     * title all match; title compares as an Optional, so two absent titles are equal.
     */
    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        if (!(obj instanceof XRayGraphedItem))
        {
            return false;
        }
        final XRayGraphedItem other = (XRayGraphedItem) obj;
        return super.equals(other)
            && Objects.equal(this.left, other.left)
            && Objects.equal(this.right, other.right)
            && Objects.equal(this.title, other.title);
    }

    /**
     * Folds the inherited hash together with the three added fields, so items that are equal under
     * equals also hash alike.
     */
    @Override
    public int hashCode()
    {
        return Arrays.hashCode(new Object[] {
            super.hashCode(),
            this.left,
            this.right,
            this.title
        });
    }

    /**
     * Prints only left, right and title; the inherited fields do not appear in this output.
     */
    @Override
    public String toString()
    {
        final MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("left", this.left);
        stringHelper.add("right", this.right);
        stringHelper.add("title", this.title);
        return stringHelper.toString();
    }

    /**
     * This is a builder for {@link XRayGraphedItem}.
     */
    public static class Builder extends BlueprintedItem.Builder
    {
        /**
         * Public and mutable so the parser can assign them directly; nothing is checked until
         * build() runs the constructor.
         */
        public XRayGraphComponent left;
        public XRayGraphComponent right;
        public String title;

        /**
         * Throws NullPointerException if left or right is still null, while title may stay null.
         */
        public XRayGraphedItem build()
        {
            return new XRayGraphedItem(this);
        }
    }


    /**
     * Turns JSON into XRayGraphedItem; each public parse method only wraps the matching private
     * parseInternal in a trace span.
     */
    public static class Parser extends JacksonJsonParserBase<XRayGraphedItem>
    {
        /**
         * Sub-parsers are created once per Parser and reused on every call; the single component
         * parser serves both left and right.
         */
        private final XRayGraphComponent.Parser mXRayGraphComponentParser;
        private final MapParser<String, String> mTextMapParser;
        private final MapParser<String, Image> mImageMapParser;
        private final MapParser<String, NavigationalActionBase> mLinkActionMapParser;
        private final EnumParser<ItemType> mItemTypeParser;
        private final MapParser<String, String> mStringMapParser;
        private final Analytics.Parser mAnalyticsParser;
        private final SimpleParsers.StringParser mStringParser;
        private final Blueprint.Parser mBlueprintParser;

        /**
         * Creates a parser for this object type
         *
         * @param objectMapper an ObjectMapper to use for conversion to JSON.
         */
        public Parser(final ObjectMapper objectMapper)
        {
            super(objectMapper);
            mXRayGraphComponentParser = new XRayGraphComponent.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            // textMap and accessibilityMap both use this String-to-String map parser, while
            // metadata uses mStringMapParser, which is built the same way.
            mTextMapParser = MapParser.newParser(mStringParser, mStringParser);
            mImageMapParser = MapParser.newParser(mStringParser, new Image.Parser(objectMapper));
            mLinkActionMapParser = MapParser.newParser(mStringParser, new NavigationalActionBase.Parser(objectMapper));
            mItemTypeParser = new EnumParser<>(ItemType.class);
            mStringMapParser = MapParser.newParser(mStringParser, mStringParser);
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mBlueprintParser = new Blueprint.Parser(objectMapper);
        }


        /**
         * Creates a new object of this type from a {@link com.fasterxml.jackson.core.JsonParser}
         *
         * @param jp a Jackson {@link com.fasterxml.jackson.core.JsonParser} instance that should be
         *            positioned on the first token of this object.
         * @return object
         */
        @Override
        public XRayGraphedItem parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException
        {
            // The trace ends in the finally block, so it is closed even when parsing throws.
            final ServiceTypesProxy stp = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = stp.beginTrace("XRayGraphedItem:Parse");
            try
            {
                return parseInternal(jp);
            }
            finally
            {
                stp.endTrace(trace);
            }

        }

        /**
         * Construct from a {@link com.fasterxml.jackson.databind.JsonNode} representation
         *
         * @param node a JsonNode representing the JSON object.
         * @return object representation
         */
        @Override
        public XRayGraphedItem parse(final JsonNode node) throws IOException, JsonContractException
        {
            final ServiceTypesProxy stp = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Same tracing as the streaming parse, under a separate label.
            final Object trace = stp.beginTrace("XRayGraphedItem:ParseTree");

            try
            {
                return parseInternal(node);
            }
            finally
            {
                stp.endTrace(trace);
            }
        }

        /**
         * Walks every field of an object node. The tree is already fully read, so unknown names
         * need no skipping and simply fall to the default branch.
         */
        private XRayGraphedItem parseInternal(final JsonNode node) throws IOException, JsonContractException
        {

            // Fails at once when the node is not a JSON object, for example an array or a string.
            JsonParsingUtils.throwIfNotObject(node, XRayGraphedItem.class.getSimpleName());

            final XRayGraphedItem.Builder object = new XRayGraphedItem.Builder();

            Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext())
            {
                final String fieldName = fieldNames.next();
                final JsonNode field = node.get(fieldName);
                try
                {
                    // Each known name maps to one builder field. A JSON null stores null instead
                    // of calling the sub-parser, so optional fields such as title or analytics
                    // stay unset, and a null required field is caught by the checks after the
                    // loop.
                    switch(fieldName)
                    {
                        case "left":
                            object.left = field.isNull() ? null : mXRayGraphComponentParser.parse(field);
                            break;
                        case "id":
                            object.id = field.isNull() ? null : mStringParser.parse(field);
                            break;
                        case "right":
                            object.right = field.isNull() ? null : mXRayGraphComponentParser.parse(field);
                            break;
                        case "title":
                            object.title = field.isNull() ? null : mStringParser.parse(field);
                            break;
                        case "textMap":
                            object.textMap = field.isNull() ? null : mTextMapParser.parse(field);
                            break;
                        case "type":
                            object.type = field.isNull() ? null : mItemTypeParser.parse(field);
                            break;
                        case "imageMap":
                            object.imageMap = field.isNull() ? null : mImageMapParser.parse(field);
                            break;
                        case "version":
                            // version cannot hold null, so a null value throws. The catch below
                            // reports it and moves on, and the builder's version keeps whatever
                            // value it had.
                            if (field.isNull())
                            {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            object.version = SimpleParsers.parsePrimitiveInt(field);
                            break;
                        case "metadata":
                            object.metadata = field.isNull() ? null : mStringMapParser.parse(field);
                            break;
                        case "linkActionMap":
                            object.linkActionMap = field.isNull() ? null : mLinkActionMapParser.parse(field);
                            break;
                        case "accessibilityMap":
                            object.accessibilityMap = field.isNull() ? null : mTextMapParser.parse(field);
                            break;
                        case "blueprint":
                            object.blueprint = field.isNull() ? null : mBlueprintParser.parse(field);
                            break;
                        case "analytics":
                            object.analytics = field.isNull() ? null : mAnalyticsParser.parse(field);
                            break;
                        case "debugAttributes":
                            object.debugAttributes = field.isNull() ? null : mStringParser.parse(field);
                            break;
                        default:
                            break;
                        }
                }
                catch (JsonContractException e)
                {
                    // Catches only JsonContractException. The failing field is reported under its
                    // name, keeps its earlier value, and the loop goes on to the next field. For
                    // example, "version": null is reported as a version failure while id, left and
                    // the rest still parse. IOException and other exceptions are not caught and
                    // end the parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing XRayGraphedItem so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // These checks run after the loop so that every field is read first; title, textMap,
            // imageMap, metadata, linkActionMap, accessibilityMap, analytics and debugAttributes
            // are not checked and may stay null.
            JsonParsingUtils.checkNotNull(object.left, this, "left");
            JsonParsingUtils.checkNotNull(object.id, this, "id");
            JsonParsingUtils.checkNotNull(object.right, this, "right");
            JsonParsingUtils.checkNotNull(object.type, this, "type");
            JsonParsingUtils.checkNotNull(object.version, this, "version");
            JsonParsingUtils.checkNotNull(object.blueprint, this, "blueprint");

            // The constructor behind build() checks left and right a second time through
            // Preconditions.
            return object.build();
        }


        /**
         * Streaming variant: each field value is consumed in place, so every branch is expected to
         * leave the parser on the last token of its value. The next nextToken() call then lands on
         * the following field name or on the end of the object.
         */
        private XRayGraphedItem parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException
        {

            final XRayGraphedItem.Builder object = new XRayGraphedItem.Builder();

            // Rejects a call made on any token other than START_OBJECT, such as a FIELD_NAME or
            // the start of an array.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            // Advances one token per pass for as long as JsonValidator reports that the object has
            // not ended.
            while (JsonValidator.isInsideObject(jp.nextToken()))
            {
                // Skips any token that is not a field name; when every branch consumes its value,
                // a well-formed object brings only field names here.
                if (jp.getCurrentToken() != JsonToken.FIELD_NAME)
                {
                    continue;
                }

                final String fieldName = jp.getCurrentName();
                jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
                // t is read after the advance, so it is the value's first token: VALUE_NULL for a
                // null, or START_OBJECT for a nested component.
                final JsonToken t = jp.getCurrentToken();
                try
                {

                    // A repeated key overwrites the earlier value, so the last occurrence in the
                    // stream wins.
                    switch(fieldName)
                    {
                        case "left":
                            object.left = t == JsonToken.VALUE_NULL ? null : mXRayGraphComponentParser.parse(jp);
                            break;
                        case "id":
                            object.id = t == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "right":
                            object.right = t == JsonToken.VALUE_NULL ? null : mXRayGraphComponentParser.parse(jp);
                            break;
                        case "title":
                            object.title = t == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "textMap":
                            object.textMap = t == JsonToken.VALUE_NULL ? null : mTextMapParser.parse(jp);
                            break;
                        case "type":
                            object.type = t == JsonToken.VALUE_NULL ? null : mItemTypeParser.parse(jp);
                            break;
                        case "imageMap":
                            object.imageMap = t == JsonToken.VALUE_NULL ? null : mImageMapParser.parse(jp);
                            break;
                        case "version":
                            // Same rule as the tree path: a null throws and is reported, and
                            // version keeps its earlier value.
                            if (t == JsonToken.VALUE_NULL)
                            {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            object.version = SimpleParsers.parsePrimitiveInt(jp);
                            break;
                        case "metadata":
                            object.metadata = t == JsonToken.VALUE_NULL ? null : mStringMapParser.parse(jp);
                            break;
                        case "linkActionMap":
                            object.linkActionMap = t == JsonToken.VALUE_NULL ? null : mLinkActionMapParser.parse(jp);
                            break;
                        case "accessibilityMap":
                            object.accessibilityMap = t == JsonToken.VALUE_NULL ? null : mTextMapParser.parse(jp);
                            break;
                        case "blueprint":
                            object.blueprint = t == JsonToken.VALUE_NULL ? null : mBlueprintParser.parse(jp);
                            break;
                        case "analytics":
                            object.analytics = t == JsonToken.VALUE_NULL ? null : mAnalyticsParser.parse(jp);
                            break;
                        case "debugAttributes":
                            object.debugAttributes = t == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        // Without skipChildren, an unknown object or array value would leave its
                        // inner field names to this loop, which would read them as fields of this
                        // item. On a scalar value skipChildren does nothing.
                        default:
                            // unknown field: skip its whole value
                            jp.skipChildren();
                            break;
                        }
                }
                catch (JsonContractException e)
                {
                    // Same recovery as the tree path: the failure is reported under the field name
                    // and parsing continues with the next token.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing XRayGraphedItem so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Same six required-field checks as the tree path.
            JsonParsingUtils.checkNotNull(object.left, this, "left");
            JsonParsingUtils.checkNotNull(object.id, this, "id");
            JsonParsingUtils.checkNotNull(object.right, this, "right");
            JsonParsingUtils.checkNotNull(object.type, this, "type");
            JsonParsingUtils.checkNotNull(object.version, this, "version");
            JsonParsingUtils.checkNotNull(object.blueprint, this, "blueprint");

            return object.build();
        }
    }
}
