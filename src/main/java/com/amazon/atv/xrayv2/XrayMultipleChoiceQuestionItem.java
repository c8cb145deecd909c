/*
 * Turns a JSON object that describes a multiple-choice question into an immutable
 * XrayMultipleChoiceQuestionItem, and gives the item value equality and a readable string. The
 * nested Parser reads either a JsonNode tree or a streaming JsonParser. Both paths fill a mutable
 * Builder one field at a time and hand nested values to the map, list, enum and item parsers built
 * in its constructor. A field whose value breaks the contract is reported through
 * ServiceTypesProxy and left unset, and parsing goes on with the next field. After the loop the
 * required fields are checked, and build() passes the Builder to the private constructor, which
 * rejects nulls again and wraps the optional link-action map.
 */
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/** Xray Question Item */
public class XrayMultipleChoiceQuestionItem extends ItemWithBlueprint {

    /**
     * Copied from the builder, so it keeps the builder's primitive default of 0 when the JSON
     * omits the field or its value fails to parse.
     */
    public final long lastUpdatedTime;
    /**
     * Likewise false when the field is absent or could not be parsed.
     */
    public final boolean isAnsweredCorrectly;

    /**
     * Mapping of string (a11y keys) to some a11y text
     */
    public final ImmutableMap<String, String> accessibilityMap;

    /**
     * List of {@link XrayCheckableAnswerItem} which are checkbox
     */
    public final ImmutableList<XrayCheckableAnswerItem> relatedItems;

    /**
     * Holds the object of possible states a Xray question can be in
     */
    public final XrayQuestionItemState questionState;

    /**
     * Map of from {@link String} to {@link Action}
     */
    public final Optional<ImmutableMap<String, Action>> linkActionMap;

    /**
     * Map of from {@link String} to {@link String}
     */
    public final ImmutableMap<String, String> textMap;

    /**
     * Parses a {@link XrayMultipleChoiceQuestionItem} from a supplied
     * {@link JsonParser} or {@link JsonNode}
     */
    public static class Parser extends JacksonJsonParserBase<XrayMultipleChoiceQuestionItem> {

        /** Parser for parsing JSON-encoded raw values to their POJO equivalents */
        private final EnumParser<ItemType> mItemTypeParser = new EnumParser<ItemType>(ItemType.class);

        /**
         * Reads a JSON object of string keys and string values; this one instance parses both
         * accessibilityMap and textMap.
         */
        private final MapParser<String, String> mTextMapParser;

        /**
         * Reads linkActionMap, handing each value to an Action.Parser built from the same
         * ObjectMapper.
         */
        private final MapParser<String, Action> mActionMapParser;

        /**
         * Built the same way as mTextMapParser, but used only for the inherited metadata field.
         */
        private final MapParser<String, String> mStringMapParser;

        /**
         * Maps the questionState JSON value onto an XrayQuestionItemState constant.
         */
        private final EnumParser<XrayQuestionItemState> mXrayQuestionItemStateParser;

        /**
         * Parses the relatedItems array, each element through an XrayCheckableAnswerItem.Parser.
         */
        private final ListParser<XrayCheckableAnswerItem> mXrayCheckableAnswerItemListParser;

        private final Analytics.Parser mAnalyticsParser;

        private final Blueprint.Parser mBlueprintParser;

        /**
         * Shared string parser for the id and debugAttributes fields.
         */
        private final SimpleParsers.StringParser mStringParser;

        /**
         * @param om object mapper handed to the nested parsers
         */
        public Parser(final ObjectMapper om) {
            // The ObjectMapper goes to the base class and to every nested parser that takes one,
            // so a single instance serves the whole parse.
            super(om);

            mAnalyticsParser = new Analytics.Parser(om);
            mBlueprintParser = new Blueprint.Parser(om);
            mTextMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            mActionMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, new Action.Parser(om));
            mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            mXrayQuestionItemStateParser = new EnumParser<XrayQuestionItemState>(XrayQuestionItemState.class);
            mXrayCheckableAnswerItemListParser = ListParser.newParser(new XrayCheckableAnswerItem.Parser(om));
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Tree-walking variant: it visits the object's field names in order, reads each value node
         * through the matching parser, then applies the same required-field checks as the
         * streaming variant.
         */
        private XrayMultipleChoiceQuestionItem parseInternal(JsonNode rootNode) throws IOException, JsonContractException {
            // Fails fast with a JsonContractException if the root is not a JSON object; unlike the
            // per-field failures below, this one is not caught here and reaches the caller.
            JsonParsingUtils.throwIfNotObject(rootNode, "XrayMultipleChoiceQuestionItem");
            Builder builder = new Builder();

            Iterator<String> iterator = rootNode.fieldNames();
            while (iterator.hasNext()) {
                String currentName = iterator.next();
                JsonNode fieldNode = rootNode.get(currentName);
                try {
                    switch(currentName) {
                        case "lastUpdatedTime":
                            // Primitive fields cannot hold null, so a JSON null counts as a
                            // contract breach; the catch below reports it and the field keeps its
                            // default.
                            if (fieldNode.isNull()) {
                                throw new JsonContractException("primitive field lastUpdatedTime can't be null");
                            }
                            builder.lastUpdatedTime = SimpleParsers.parsePrimitiveLong(fieldNode);
                            break;
                        case "accessibilityMap":
                            // For object-typed fields a JSON null is accepted and stored as null;
                            // the required-field checks after the loop decide whether that is
                            // allowed.
                            builder.accessibilityMap = fieldNode.isNull() ? null :
                                    mTextMapParser.parse(fieldNode);
                            break;

                        case "analytics":
                            builder.analytics = fieldNode.isNull() ? null :
                                    mAnalyticsParser.parse(fieldNode);
                            break;

                        case "questionState":
                            builder.questionState = fieldNode.isNull() ? null :
                                    mXrayQuestionItemStateParser.parse(fieldNode);
                            break;

                        case "blueprint":
                            builder.blueprint = fieldNode.isNull() ? null :
                                    mBlueprintParser.parse(fieldNode);
                            break;

                        case "linkActionMap":
                            builder.linkActionMap = fieldNode.isNull() ? null :
                                    mActionMapParser.parse(fieldNode);
                            break;

                        case "metadata":
                            builder.metadata = fieldNode.isNull() ? null :
                                    mStringMapParser.parse(fieldNode);
                            break;

                        case "isAnsweredCorrectly":
                            if (fieldNode.isNull()) {
                                throw new JsonContractException("primitive field isAnsweredCorrectly can't be null");
                            }
                            builder.isAnsweredCorrectly = SimpleParsers.parsePrimitiveBoolean(fieldNode);
                            break;

                        case "type":
                            builder.type = fieldNode.isNull() ? null :
                                    mItemTypeParser.parse(fieldNode);
                            break;

                        case "textMap":
                            builder.textMap = fieldNode.isNull() ? null :
                                    mTextMapParser.parse(fieldNode);
                            break;

                        case "version":
                            if (fieldNode.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(fieldNode);
                            break;

                        case "relatedItems":
                            builder.relatedItems = fieldNode.isNull() ? null :
                                    mXrayCheckableAnswerItemListParser.parse(fieldNode);
                            break;

                        case "debugAttributes":
                            builder.debugAttributes = fieldNode.isNull() ? null :
                                    mStringParser.parse(fieldNode);
                            break;

                        case "id":
                            builder.id = fieldNode.isNull() ? null :
                                    mStringParser.parse(fieldNode);
                            break;

                        // Unknown field names are ignored; the tree is already fully built, so
                        // nothing has to be consumed to move on.
                        default:
                    }
                } catch (JsonContractException e) {
                    // Only JsonContractException is swallowed, and only per field. For example,
                    // {"lastUpdatedTime": null, "id": "q1"} reports the first field, leaves
                    // lastUpdatedTime at 0 and still records id as "q1". An IOException stops the
                    // whole parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            currentName + " failed to parse when parsing XrayMultipleChoiceQuestionItem so we may drop this from the response" +
                                    " (if field was required). Will try to continue parsing.");
                }
            }

            // Required fields are all those parsed above except analytics, linkActionMap,
            // metadata, isAnsweredCorrectly and debugAttributes; lastUpdatedTime is a primitive
            // long, so it is boxed for this call.
            JsonParsingUtils.checkNotNull(builder.lastUpdatedTime, this, "lastUpdatedTime");
            JsonParsingUtils.checkNotNull(builder.accessibilityMap, this, "accessibilityMap");
            JsonParsingUtils.checkNotNull(builder.questionState, this, "questionState");
            JsonParsingUtils.checkNotNull(builder.blueprint, this, "blueprint");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.textMap, this, "textMap");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.relatedItems, this, "relatedItems");
            JsonParsingUtils.checkNotNull(builder.id, this, "id");

            // build() runs the private constructor, which repeats the null checks for the required
            // fields declared in this class.
            return builder.build();
        }

        /**
         * Parses the object.
         *
         * @param parser  {@link JsonParser} to parse the
         *                {@link XrayMultipleChoiceQuestionItem}
         * @return {@link XrayMultipleChoiceQuestionItem}
         * @throws IOException              parsing or instantiation error
         * @throws JsonParseException       JSON is malformed
         * @throws JsonContractException    JSON doesn't follow the expected format
         */
        @Override
        public XrayMultipleChoiceQuestionItem parse(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            // The trace is opened before parsing and closed in finally, so it is ended whether
            // parsing returns or throws.
            Object traceObject = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("XrayMultipleChoiceQuestionItem:Parse");
            try {
                return parseInternal(parser);
            }
            finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceObject);
            }
        }

        /**
         * Parses the object.
         *
         * @param root {@link JsonNode} to parse the {@link XrayMultipleChoiceQuestionItem}
         * @return {@link XrayMultipleChoiceQuestionItem}
         * @throws IOException              parsing or instantiation error
         * @throws JsonContractException    JSON doesn't follow a known schema
         */
        @Override
        public XrayMultipleChoiceQuestionItem parse(final JsonNode root)
                throws IOException, JsonContractException {
            // Same tracing as the streaming overload under a different name, so tree and streaming
            // parses can be told apart.
            Object traceObject = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("XrayMultipleChoiceQuestionItem:ParseTree");
            try {
                return parseInternal(root);
            }
            finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceObject);
            }
        }

        /**
         * Parses the object.
         *
         * @param parser {@link JsonParser} to parse the
         *               {@link XrayMultipleChoiceQuestionItem}
         * @return {@link XrayMultipleChoiceQuestionItem}
         * @throws IOException           parsing or instantiation error
         * @throws JsonParseException    JSON is malformed
         * @throws JsonContractException JSON doesn't follow a known schema
         */
        private XrayMultipleChoiceQuestionItem parseInternal(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            // Streaming variant: it expects the parser to sit on the object's START_OBJECT and
            // consumes tokens until the matching end of that object.
            Builder builder = new Builder();
            // Rejects the input before any token is consumed if the current token is not
            // START_OBJECT.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // isInsideObject decides when the object has ended. Nested values are consumed by the
            // field parsers or by skipChildren, so the end token seen here belongs to this object.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                // Tokens other than field names are passed over; after a value is parsed, the next
                // token read should be the next field name or the end of the object.
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();

                // Steps from the field name onto its value, so currentToken is the value's first
                // token (VALUE_NULL, START_OBJECT, START_ARRAY or a scalar), and each nested
                // parser starts on it.
                parser.nextToken();
                JsonToken currentToken = parser.getCurrentToken();

                try {
                    switch(currentName) {
                        case "lastUpdatedTime":
                            if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field lastUpdatedTime can't be null");
                            }
                            builder.lastUpdatedTime = SimpleParsers.parsePrimitiveLong(parser);
                            break;
                        case "accessibilityMap":
                            builder.accessibilityMap = currentToken == JsonToken.VALUE_NULL ?
                                    null : mTextMapParser.parse(parser);
                            break;
                        case "analytics":
                            builder.analytics = currentToken == JsonToken.VALUE_NULL ?
                                    null : mAnalyticsParser.parse(parser);
                            break;
                        case "questionState":
                            builder.questionState = currentToken == JsonToken.VALUE_NULL ?
                                    null : mXrayQuestionItemStateParser.parse(parser);
                            break;
                        case "blueprint":
                            builder.blueprint = currentToken == JsonToken.VALUE_NULL ?
                                    null : mBlueprintParser.parse(parser);
                            break;
                        case "linkActionMap":
                            builder.linkActionMap = currentToken == JsonToken.VALUE_NULL ?
                                    null : mActionMapParser.parse(parser);
                            break;
                        case "metadata":
                            builder.metadata = currentToken == JsonToken.VALUE_NULL ?
                                    null : mStringMapParser.parse(parser);
                            break;
                        case "isAnsweredCorrectly":
                            if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field isAnsweredCorrectly can't be null");
                            }
                            builder.isAnsweredCorrectly = SimpleParsers.parsePrimitiveBoolean(parser);
                            break;
                        case "type":
                            builder.type = currentToken == JsonToken.VALUE_NULL ?
                                    null : mItemTypeParser.parse(parser);
                            break;
                        case "textMap":
                            builder.textMap = currentToken == JsonToken.VALUE_NULL ?
                                    null : mTextMapParser.parse(parser);
                            break;
                        case "version":
                            if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(parser);
                            break;
                        case "relatedItems":
                            builder.relatedItems = currentToken == JsonToken.VALUE_NULL ?
                                    null : mXrayCheckableAnswerItemListParser.parse(parser);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = currentToken == JsonToken.VALUE_NULL ?
                                    null : mStringParser.parse(parser);
                            break;
                        case "id":
                            builder.id = currentToken == JsonToken.VALUE_NULL ?
                                    null : mStringParser.parse(parser);
                            break;
                        default:
                            // Unknown fields must be stepped over. skipChildren moves past a whole
                            // nested object or array and does nothing on a scalar, so for
                            // {"extra":{"id":"x"}} the inner "id" is never taken as this item's
                            // id, and its closing brace does not end the loop early.
                            parser.skipChildren();
                    }
                } catch (JsonContractException e) {
                    // Same per-field reporting as the tree variant; the loop then resumes from
                    // whatever token the failing parser left current.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            currentName + " failed to parse when parsing XrayMultipleChoiceQuestionItem so we may drop this from the response" +
                                    " (if field was required). Will try to continue parsing.");
                }
            }

            // Same required-field list as the tree variant; keep the two lists in step when a
            // field is added or made optional.
            JsonParsingUtils.checkNotNull(builder.lastUpdatedTime, this, "lastUpdatedTime");
            JsonParsingUtils.checkNotNull(builder.accessibilityMap, this, "accessibilityMap");
            JsonParsingUtils.checkNotNull(builder.questionState, this, "questionState");
            JsonParsingUtils.checkNotNull(builder.blueprint, this, "blueprint");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.textMap, this, "textMap");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.relatedItems, this, "relatedItems");
            JsonParsingUtils.checkNotNull(builder.id, this, "id");

            return builder.build();
        }
    }

    /**
     * A builder for this immutable data object.
     */
    public static class Builder extends ItemWithBlueprint.Builder {

        /**
         * Builder fields are public and the parser writes them directly; type, id, version,
         * blueprint, analytics, metadata and debugAttributes are not declared here and come from
         * ItemWithBlueprint.Builder.
         */
        public long lastUpdatedTime;

        /**
         * Stays false unless the JSON supplies a non-null boolean.
         */
        public boolean isAnsweredCorrectly;

        public ImmutableMap<String, String> accessibilityMap;

        public ImmutableList<XrayCheckableAnswerItem> relatedItems;

        public XrayQuestionItemState questionState;

        public ImmutableMap<String, Action> linkActionMap;

        public ImmutableMap<String, String> textMap;

        /**
         * Starts with every reference declared here null and the primitives at 0 and false; the
         * caller fills in what it needs before build().
         */
        public Builder() {
        }

        /**
         * Each call constructs a new item from the builder's current values.
         */
        public XrayMultipleChoiceQuestionItem build() {
            return new XrayMultipleChoiceQuestionItem(this);
        }
    }

    /**
     * The base constructor takes the inherited fields first. Then relatedItems, accessibilityMap,
     * questionState and textMap must be non-null, or a NullPointerException naming the field is
     * thrown; lastUpdatedTime and isAnsweredCorrectly are copied as they are.
     */
    private XrayMultipleChoiceQuestionItem(final Builder builder) {
        super(builder);

        this.lastUpdatedTime = builder.lastUpdatedTime;
        this.relatedItems = Preconditions.checkNotNull(builder.relatedItems, "Unexpected null field: relatedItems");
        this.accessibilityMap = Preconditions.checkNotNull(builder.accessibilityMap, "Unexpected null field: accessibilityMap");
        this.questionState = Preconditions.checkNotNull(builder.questionState, "Unexpected null field: questionState");
        // linkActionMap is the one optional field declared here: a null in the builder becomes
        // Optional.absent() instead of an error.
        this.linkActionMap = Optional.fromNullable(builder.linkActionMap);
        this.isAnsweredCorrectly = builder.isAnsweredCorrectly;
        this.textMap = Preconditions.checkNotNull(builder.textMap, "Unexpected null field: textMap");
    }

    /**
     * Two items are equal only if the base class finds them equal and every field declared here
     * matches; the primitives are boxed for Objects.equal.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof XrayMultipleChoiceQuestionItem)) {
            return false;
        }
        XrayMultipleChoiceQuestionItem that = (XrayMultipleChoiceQuestionItem) obj;
        return super.equals(obj) &&
                Objects.equal(lastUpdatedTime, that.lastUpdatedTime) &&
                Objects.equal(relatedItems, that.relatedItems) &&
                Objects.equal(accessibilityMap, that.accessibilityMap) &&
                Objects.equal(questionState, that.questionState) &&
                Objects.equal(linkActionMap, that.linkActionMap) &&
                Objects.equal(isAnsweredCorrectly, that.isAnsweredCorrectly) &&
                Objects.equal(textMap, that.textMap);
    }

    /**
     * Combines the base hash with the same fields that equals compares, so equal items give equal
     * hashes.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{ super.hashCode(), lastUpdatedTime, relatedItems, accessibilityMap, questionState, linkActionMap, isAnsweredCorrectly, textMap });
    }

    /**
     * Lists only the fields declared in this class, with no inherited values; linkActionMap prints
     * in its Optional form.
     */
    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("lastUpdatedTime", lastUpdatedTime);
        helper.add("relatedItems", relatedItems);
        helper.add("accessibilityMap", accessibilityMap);
        helper.add("questionState", questionState);
        helper.add("linkActionMap", linkActionMap);
        helper.add("isAnsweredCorrectly", isAnsweredCorrectly);
        helper.add("textMap", textMap);
        return helper.toString();
    }
}
