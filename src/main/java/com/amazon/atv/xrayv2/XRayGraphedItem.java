/*
 * Models an item with a required right and left graph component and an optional title, on top of
 * the fields kept by BlueprintedItem, and reads it from JSON. The nested Parser fills a mutable
 * Builder either from a streaming JsonParser or from a JsonNode tree, handing each known field
 * name to a reusable sub-parser. It then checks that id, type, version, blueprint, right and left
 * were set before calling build(). Builder.build() is the path to the private constructor, which
 * enforces non-null right and left. Both parse entry points wrap the work in a begin/end trace on
 * the ServiceTypesProxy singleton.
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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class XRayGraphedItem extends BlueprintedItem {

    /**
     * Required: the constructor rejects a null value, so a built instance never has a null right.
     */
    public final XRayGraphComponent right;

    /**
     * Never null itself; holds Optional.absent() when the builder's title was null, for example
     * when the JSON gave "title": null or left the field out.
     */
    public final Optional<String> title;

    /**
     * Required like right; a null builder value makes the constructor throw NullPointerException
     * with a message naming left.
     */
    public final XRayGraphComponent left;

    /**
     * Constructs a new instance.
     * 
     * @throws NullPointerException if {@code builder} is null.
     */
    private XRayGraphedItem(final Builder builder) {
        // Inherited fields are set by the superclass from the same builder before the own fields
        // are read.
        super(builder);
        this.right = Preconditions.checkNotNull(builder.right, "Unexpected null field: right");
        // fromNullable turns a missing title into an absent Optional rather than failing, which
        // makes title the one optional field of the three.
        this.title = Optional.fromNullable(builder.title);
        this.left = Preconditions.checkNotNull(builder.left, "Unexpected null field: left");
    }

    @Override
    public boolean equals(final Object obj) {
        // The identity shortcut avoids comparing the nested components when an instance is
        // compared with itself.
        if (this == obj) {
          return true;
        }
        // The instanceof test also yields false for null, so equals(null) returns false without a
        // separate check.
        if (!(obj instanceof XRayGraphedItem)) {
          return false;
        }
        XRayGraphedItem other = (XRayGraphedItem) obj;
        // Inherited state is compared first through super.equals, then right, title and left with
        // null-safe Objects.equal; all four must match.
        return super.equals(obj)
                && Objects.equal(right, other.right)
                && Objects.equal(title, other.title)
                && Objects.equal(left, other.left);
    }

    @Override
    public int hashCode() {
        // Boxes the superclass hash and hashes it together with the three own fields, so objects
        // that are equal by equals, which also compares superclass state, get the same hash.
        return Arrays.hashCode(new Object[] { Integer.valueOf(super.hashCode()), right, title, left });
    }

    @Override
    public String toString() {
        // Only right, title and left are added; fields held by the superclass do not appear in the
        // string.
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("right", right);
        toStringHelper.add("title", title);
        toStringHelper.add("left", left);
        return toStringHelper.toString();
    }

    /**
     * JSON Parser for {@link XRayGraphedItem} objects.
     */
    public static class Parser extends JacksonJsonParserBase<XRayGraphedItem> {

        /**
         * Created once per Parser and reused for every parsed item; maps the JSON type value onto
         * an ItemType constant.
         */
        private final EnumParser<com.amazon.atv.xrayv2.ItemType> mItemTypeParser = new EnumParser<>(com.amazon.atv.xrayv2.ItemType.class);
        /**
         * String-to-string map parser, used for both textMap and accessibilityMap.
         */
        private final MapParser<String, String> mTextMapParser;
        private final MapParser<String, Icon> mIconMapParser;
        private final MapParser<String, Image> mImageMapParser;
        private final MapParser<String, NavigationalActionBase> mLinkActionMapParser;
        private final Analytics.Parser mAnalyticsParser;
        /**
         * Built with the same key and value parsers as mTextMapParser, but used only for metadata.
         */
        private final MapParser<String, String> mStringMapParser;
        /**
         * One component parser serves both right and left, since both fields have the same type.
         */
        private final XRayGraphComponent.Parser mXRayGraphComponentParser;
        private final Blueprint.Parser mBlueprintParser;
        private final SimpleParsers.StringParser mStringParser;

        /**
         * Constructs a new instance.
         * 
         * @param objectMapper JSON ObjectMapper.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mTextMapParser = MapParser.<String, String>newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            mIconMapParser = MapParser.<String, Icon>newParser(SimpleParsers.StringParser.INSTANCE, new com.amazon.atv.xrayv2.Icon.Parser(objectMapper));
            mImageMapParser = MapParser.<String, Image>newParser(SimpleParsers.StringParser.INSTANCE, new com.amazon.atv.xrayv2.Image.Parser(objectMapper));
            mLinkActionMapParser = MapParser.<String, NavigationalActionBase>newParser(SimpleParsers.StringParser.INSTANCE, new com.amazon.atv.xrayv2.NavigationalActionBase.Parser(objectMapper));
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mStringMapParser = MapParser.<String, String>newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            mXRayGraphComponentParser = new com.amazon.atv.xrayv2.XRayGraphComponent.Parser(objectMapper);
            mBlueprintParser = new com.amazon.atv.xrayv2.Blueprint.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Streaming parse: expects the parser on the object's START_OBJECT and reads fields in the
         * order they occur until the object ends; a field repeated in the input is assigned again,
         * so its last value wins.
         */
        private XRayGraphedItem parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // Fails at once if the caller has not already advanced onto the opening brace, for
            // example when the parser still sits on a FIELD_NAME.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                final JsonToken nextToken = parser.nextToken();
                // Stops at the token that ends this object, before any field handling.
                if (!JsonValidator.isInsideObject(nextToken)) {
                    break;
                }
                // Only field names start a field; any other token at this level is passed over.
                if (nextToken != JsonToken.FIELD_NAME) {
                    continue;
                }
                String fieldName = parser.getCurrentName();
                // Moves from the field name onto its value, so currentToken is the value's first
                // token: VALUE_NULL, START_OBJECT, a scalar and so on.
                parser.nextToken();
                final JsonToken currentToken = parser.getCurrentToken();
                try {
                    switch (fieldName)
                    {
                        case "right":
                            // An explicit null leaves right null; that is caught by the
                            // required-field check after the loop, not here.
                            builder.right = (currentToken != JsonToken.VALUE_NULL)
                                    ? mXRayGraphComponentParser.parse(parser) : null;
                            break;
                        case "title":
                            builder.title = (currentToken != JsonToken.VALUE_NULL)
                                    ? mStringParser.parse(parser) : null;
                            break;
                        case "left":
                            builder.left = (currentToken != JsonToken.VALUE_NULL)
                                    ? mXRayGraphComponentParser.parse(parser) : null;
                            break;
                        case "textMap":
                            builder.textMap = (currentToken != JsonToken.VALUE_NULL)
                                    ? mTextMapParser.parse(parser) : null;
                            break;
                        case "iconMap":
                            builder.iconMap = (currentToken != JsonToken.VALUE_NULL)
                                    ? mIconMapParser.parse(parser) : null;
                            break;
                        case "id":
                            builder.id = (currentToken != JsonToken.VALUE_NULL)
                                    ? mStringParser.parse(parser) : null;
                            break;
                        case "analytics":
                            builder.analytics = (currentToken != JsonToken.VALUE_NULL)
                                    ? mAnalyticsParser.parse(parser) : null;
                            break;
                        case "metadata":
                            builder.metadata = (currentToken != JsonToken.VALUE_NULL)
                                    ? mStringMapParser.parse(parser) : null;
                            break;
                        case "type":
                            builder.type = (currentToken != JsonToken.VALUE_NULL)
                                    ? mItemTypeParser.parse(parser) : null;
                            break;
                        case "version":
                            // version is a primitive, so an explicit null cannot be stored; the
                            // exception thrown here is caught below and logged, and parsing goes
                            // on without assigning version from this field.
                            if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(parser);
                            break;
                        case "blueprint":
                            builder.blueprint = (currentToken != JsonToken.VALUE_NULL)
                                    ? mBlueprintParser.parse(parser) : null;
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = (currentToken != JsonToken.VALUE_NULL)
                                    ? mStringParser.parse(parser) : null;
                            break;
                        case "accessibilityMap":
                            builder.accessibilityMap = (currentToken != JsonToken.VALUE_NULL)
                                    ? mTextMapParser.parse(parser) : null;
                            break;
                        case "imageMap":
                            builder.imageMap = (currentToken != JsonToken.VALUE_NULL)
                                    ? mImageMapParser.parse(parser) : null;
                            break;
                        case "linkActionMap":
                            builder.linkActionMap = (currentToken != JsonToken.VALUE_NULL)
                                    ? mLinkActionMapParser.parse(parser) : null;
                            break;
                        default:
                            // Unknown fields are skipped whole. For {"extra":{"id":"x"}},
                            // skipChildren consumes the nested object, so its inner id is never
                            // read as this item's id. For a scalar value it does nothing.
                            parser.skipChildren();
                    }
                } catch (final JsonContractException e) {
                    // A JsonContractException from one field is reported to the proxy with the
                    // field name, and the loop resumes at the next token. The field keeps whatever
                    // the builder held before, which is null unless it appeared earlier.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing XRayGraphedItem" +
                            " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Required fields are checked after the loop, so their order in the JSON does not
            // matter. An id, type, blueprint, right or left that was absent, explicitly null or
            // dropped by the catch above is detected here rather than mid-stream.
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.blueprint, this, "blueprint");
            JsonParsingUtils.checkNotNull(builder.right, this, "right");
            JsonParsingUtils.checkNotNull(builder.left, this, "left");
            // build() runs the private constructor, whose own non-null checks on right and left
            // back up the checks above.
            return builder.build();
        }

        /**
         * Tree parse over an already-read JsonNode, with the same field mapping and required
         * checks as the streaming version. Fields are visited through the node's field-name
         * iterator, and nested values are passed on as subtrees.
         */
        private XRayGraphedItem parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Rejects arrays, scalars and other non-object nodes before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "XRayGraphedItem");
            Builder builder = new Builder();
            Iterator<String> fieldNamesIterator = node.fieldNames();
            while (fieldNamesIterator.hasNext()) {
                final String fieldName = fieldNamesIterator.next();
                // get(fieldName) looks up the key the iterator just yielded, so fieldNode is not
                // null here; a JSON null shows up as a NullNode and is tested with isNull().
                final JsonNode fieldNode = node.get(fieldName);
                try {
                    switch (fieldName)
                    {
                        case "right":
                            builder.right = (!fieldNode.isNull())
                                    ? mXRayGraphComponentParser.parse(fieldNode) : null;
                            break;
                        case "title":
                            builder.title = (!fieldNode.isNull())
                                    ? mStringParser.parse(fieldNode) : null;
                            break;
                        case "left":
                            builder.left = (!fieldNode.isNull())
                                    ? mXRayGraphComponentParser.parse(fieldNode) : null;
                            break;
                        case "textMap":
                            builder.textMap = (!fieldNode.isNull())
                                    ? mTextMapParser.parse(fieldNode) : null;
                            break;
                        case "iconMap":
                            builder.iconMap = (!fieldNode.isNull())
                                    ? mIconMapParser.parse(fieldNode) : null;
                            break;
                        case "id":
                            builder.id = (!fieldNode.isNull())
                                    ? mStringParser.parse(fieldNode) : null;
                            break;
                        case "analytics":
                            builder.analytics = (!fieldNode.isNull())
                                    ? mAnalyticsParser.parse(fieldNode) : null;
                            break;
                        case "metadata":
                            builder.metadata = (!fieldNode.isNull())
                                    ? mStringMapParser.parse(fieldNode) : null;
                            break;
                        case "type":
                            builder.type = (!fieldNode.isNull())
                                    ? mItemTypeParser.parse(fieldNode) : null;
                            break;
                        case "version":
                            // Same rule as in the streaming parse: a null version throws, the
                            // catch logs it, and the remaining fields are still parsed.
                            if (fieldNode.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(fieldNode);
                            break;
                        case "blueprint":
                            builder.blueprint = (!fieldNode.isNull())
                                    ? mBlueprintParser.parse(fieldNode) : null;
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = (!fieldNode.isNull())
                                    ? mStringParser.parse(fieldNode) : null;
                            break;
                        case "accessibilityMap":
                            builder.accessibilityMap = (!fieldNode.isNull())
                                    ? mTextMapParser.parse(fieldNode) : null;
                            break;
                        case "imageMap":
                            builder.imageMap = (!fieldNode.isNull())
                                    ? mImageMapParser.parse(fieldNode) : null;
                            break;
                        case "linkActionMap":
                            builder.linkActionMap = (!fieldNode.isNull())
                                    ? mLinkActionMapParser.parse(fieldNode) : null;
                            break;
                        default:
                            // No skipping is needed, because the unknown field's subtree is
                            // already a separate node and is simply ignored.
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing XRayGraphedItem" +
                            " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.blueprint, this, "blueprint");
            JsonParsingUtils.checkNotNull(builder.right, this, "right");
            JsonParsingUtils.checkNotNull(builder.left, this, "left");
            return builder.build();
        }

        @Override
        public XRayGraphedItem parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The streaming entry point's trace label ends in Parse while the tree entry point
            // uses ParseTree, so the two paths can be told apart in traces.
            final Object traceHandle = proxy.beginTrace("XRayGraphedItem:Parse");
            try {
                return parseInternal(parser);
            } finally {
                // endTrace runs in finally, so the trace is closed both on a normal return and
                // when parseInternal throws.
                proxy.endTrace(traceHandle);
            }
        }
        @Override
        public XRayGraphedItem parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Same tracing pattern as the streaming entry point, under the ParseTree label.
            final Object traceHandle = proxy.beginTrace("XRayGraphedItem:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(traceHandle);
            }
        }

    }

    /**
     * Builder for {@link XRayGraphedItem}.
     */
    public static class Builder extends BlueprintedItem.Builder {

        /**
         * Public mutable fields filled by Parser; null until set, and right must be set before
         * build().
         */
        public XRayGraphComponent right;

        /**
         * May stay null; the constructor turns it into an absent Optional.
         */
        public String title;

        public XRayGraphComponent left;

        /**
         * Each call creates a new item from the builder's current values; the constructor throws
         * NullPointerException if right or left is null.
         */
        public XRayGraphedItem build() {
            return new XRayGraphedItem(this);
        }
    }

}
