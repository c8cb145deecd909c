/*
 * Models one multiple choice question item as an immutable value and builds it from JSON, either
 * by streaming tokens or by walking an already-read tree. A mutable Builder collects this class's
 * fields and the inherited ones, and the private constructor copies them, rejecting nulls for
 * every field except linkActionMap. Both Parser paths fill the Builder one field at a time by
 * dispatching on the JSON name, and delegate each value to a sub-parser. A contract failure on one
 * field is logged and parsing moves on. After the loop, the required fields go to
 * JsonParsingUtils.checkNotNull and then build() is called, with each public parse wrapped in a
 * begin/end trace pair.
 */
package com.amazon.avod.xray;

import com.amazon.atv.discovery.Action;
import com.amazon.atv.discovery.Analytics;
import com.amazon.atv.discovery.Blueprint;
import com.amazon.atv.discovery.ItemType;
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * <p>An Xray multiple choice question item, holding its answer items, text and accessibility maps, optional link actions
 * and the state of the question.
</p>
 */
public class XrayMultipleChoiceQuestionItem extends ItemWithBlueprint {

    /**
     * Answer items of the question; never null once constructed, though the list may be empty.
     */
    public final ImmutableList<XrayCheckableAnswerItem> relatedItems;
    public final ImmutableMap<String, String> accessibilityMap;
    /**
     * Primitive, so it holds 0 when the Builder was never given a value, for example when the JSON
     * omits the field or the field fails to parse.
     */
    public final long lastUpdatedTime;
    public final ImmutableMap<String, String> textMap;
    /**
     * Absent when the Builder's linkActionMap was null, which covers both a missing field and an
     * explicit JSON null.
     */
    public final Optional<ImmutableMap<String, Action>> linkActionMap;
    public final XrayQuestionItemState questionState;

    /**
     * super(builder) runs first as Java requires and copies the inherited fields. Then each
     * non-optional reference is checked, so a null field throws NullPointerException with a
     * message naming it, and no half-built instance escapes.
     */
    private XrayMultipleChoiceQuestionItem(@Nonnull final Builder builder) {
        super(builder);
        relatedItems = Preconditions.checkNotNull(builder.relatedItems, "Unexpected null field: relatedItems");
        accessibilityMap = Preconditions.checkNotNull(builder.accessibilityMap, "Unexpected null field: accessibilityMap");
        lastUpdatedTime = builder.lastUpdatedTime;
        textMap = Preconditions.checkNotNull(builder.textMap, "Unexpected null field: textMap");
        // fromNullable turns null into Optional.absent(), which is the one field allowed to be
        // missing.
        linkActionMap = Optional.fromNullable(builder.linkActionMap);
        questionState = Preconditions.checkNotNull(builder.questionState, "Unexpected null field: questionState");
    }

    /**
     * Two items are equal only if the inherited state compared by super.equals and all six fields
     * of this class match.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof XrayMultipleChoiceQuestionItem)) {
            return false;
        }

        final XrayMultipleChoiceQuestionItem that = (XrayMultipleChoiceQuestionItem) o;

        // lastUpdatedTime is autoboxed for Objects.equal, which compares by value, so two items
        // with the same timestamp still match.
        return 
            super.equals(o)
            && Objects.equal(this.relatedItems, that.relatedItems)
            && Objects.equal(this.accessibilityMap, that.accessibilityMap)
            && Objects.equal(this.lastUpdatedTime, that.lastUpdatedTime)
            && Objects.equal(this.textMap, that.textMap)
            && Objects.equal(this.linkActionMap, that.linkActionMap)
            && Objects.equal(this.questionState, that.questionState)
            ;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, with super.hashCode() folded in, so equal
        // items get equal hash codes.
        return Arrays.hashCode(new Object[]{
            super.hashCode(),
            relatedItems,
            accessibilityMap,
            lastUpdatedTime,
            textMap,
            linkActionMap,
            questionState
        });
    }

    /**
     * Lists only this class's six fields; the inherited fields are not printed because
     * super.toString() is not called.
     */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("relatedItems", relatedItems);
        helper.add("accessibilityMap", accessibilityMap);
        helper.add("lastUpdatedTime", lastUpdatedTime);
        helper.add("textMap", textMap);
        helper.add("linkActionMap", linkActionMap);
        helper.add("questionState", questionState);
        return helper.toString();
    }

    /**
     * Public mutable fields with no checks; all validation waits for build(), so callers may set
     * fields in any order.
     */
    public static class Builder extends ItemWithBlueprint.Builder{
        @Nullable public ImmutableList<XrayCheckableAnswerItem> relatedItems;
        @Nullable public ImmutableMap<String, String> accessibilityMap;
        /**
         * Primitive like the item's field, so it defaults to 0 rather than null.
         */
        public long lastUpdatedTime;
        @Nullable public ImmutableMap<String, String> textMap;
        @Nullable public ImmutableMap<String, Action> linkActionMap;
        @Nullable public XrayQuestionItemState questionState;

        /**
         * Throws NullPointerException from the constructor if relatedItems, accessibilityMap,
         * textMap or questionState is still null.
         */
        @Nonnull
        public XrayMultipleChoiceQuestionItem build() {
            return new XrayMultipleChoiceQuestionItem(this);
        }
    }

    /**
     * Creates every sub-parser once in the constructor and reuses them on each parse call, for
     * both the streaming and the tree path.
     */
    public static class Parser extends JacksonJsonParserBase<XrayMultipleChoiceQuestionItem> {

        private final ListParser<XrayCheckableAnswerItem> mXrayCheckableAnswerItemListParser;
        /**
         * Used for both textMap and accessibilityMap, since both are string-to-string maps.
         */
        private final MapParser<String, String> mTextMapParser;
        private final Blueprint.Parser mBlueprintParser;
        private final EnumParser<XrayQuestionItemState> mXrayQuestionItemStateParser;
        private final SimpleParsers.StringParser mStringParser;
        private final MapParser<String, String> mStringMapParser;
        private final MapParser<String, Action> mActionMapParser;
        private final Analytics.Parser mAnalyticsParser;
        private final EnumParser<ItemType> mItemTypeParser;

        /**
         * The same ObjectMapper is handed to the nested object parsers, so every level reads JSON
         * with one configuration.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mXrayCheckableAnswerItemListParser = ListParser.newParser(new XrayCheckableAnswerItem.Parser(objectMapper));
            mTextMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            mBlueprintParser = new Blueprint.Parser(objectMapper);
            mXrayQuestionItemStateParser = new EnumParser<XrayQuestionItemState>(XrayQuestionItemState.class);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            mActionMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, new Action.Parser(objectMapper));
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mItemTypeParser = new EnumParser<ItemType>(ItemType.class);
        }

        @Override
        @Nonnull        
        public XrayMultipleChoiceQuestionItem parse(@Nonnull final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException {

            // The finally block makes sure endTrace gets the matching token even when
            // parseInternal throws.
            Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("XrayMultipleChoiceQuestionItem:Parse");
            try {
                return parseInternal(parser); 
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }

        @Nonnull        
        @SuppressWarnings("base")
        private XrayMultipleChoiceQuestionItem parseInternal(@Nonnull final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException {

            final Builder builder = new Builder();

            // The caller must leave the parser on the object's opening brace; any other current
            // token fails validation here.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);            
            // Each pass reads one token, and the loop ends once JsonValidator reports the token is
            // no longer inside this object.
            while(JsonValidator.isInsideObject(parser.nextToken())) {
                JsonToken currentToken = parser.getCurrentToken();
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves from the field name onto its value, so each sub-parser starts on the
                    // value token and the null checks below test the value, not the name.
                    parser.nextToken();
                    currentToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                        case "relatedItems":
                            // An explicit JSON null leaves the field null, which the
                            // required-field checks after the loop then flag.
                            builder.relatedItems = (currentToken == JsonToken.VALUE_NULL) ? null : mXrayCheckableAnswerItemListParser.parse(parser);
                            break;
                        case "textMap":
                            builder.textMap = (currentToken == JsonToken.VALUE_NULL) ? null : mTextMapParser.parse(parser);
                            break;
                        case "blueprint":
                            builder.blueprint = (currentToken == JsonToken.VALUE_NULL) ? null : mBlueprintParser.parse(parser);
                            break;
                        case "questionState":
                            builder.questionState = (currentToken == JsonToken.VALUE_NULL) ? null : mXrayQuestionItemStateParser.parse(parser);
                            break;
                        case "accessibilityMap":
                            builder.accessibilityMap = (currentToken == JsonToken.VALUE_NULL) ? null : mTextMapParser.parse(parser);
                            break;
                        case "type":
                            builder.type = (currentToken == JsonToken.VALUE_NULL) ? null : mItemTypeParser.parse(parser);
                            break;
                        // A primitive long cannot hold null, so null is reported as a contract
                        // failure. For example, {"lastUpdatedTime": null} throws here, the catch
                        // below logs it, and builder.lastUpdatedTime keeps 0.
                        case "lastUpdatedTime":
                            if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field lastUpdatedTime can't be null");
                            }
                            builder.lastUpdatedTime = SimpleParsers.parsePrimitiveLong(parser);
                            break;
                        case "id":
                            builder.id = (currentToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                            break;
                        case "version":
                            if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(parser);
                            break;
                        case "linkActionMap":
                            builder.linkActionMap = (currentToken == JsonToken.VALUE_NULL) ? null : mActionMapParser.parse(parser);
                            break;
                        case "metadata":
                            builder.metadata = (currentToken == JsonToken.VALUE_NULL) ? null : mStringMapParser.parse(parser);
                            break;
                        case "analytics":
                            builder.analytics = (currentToken == JsonToken.VALUE_NULL) ? null : mAnalyticsParser.parse(parser);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = (currentToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                            break;

                            // Unknown fields are skipped: skipChildren consumes a nested object or
                            // array whole, and leaves a scalar value for the next nextToken call
                            // to step past.
                            default:{
                            parser.skipChildren();
                        }
                        }
                    } catch(JsonContractException e) {
                        // Logs the failure with the field name and continues with the next field.
                        // The failed field keeps whatever the Builder already held, null for
                        // reference fields.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing XrayMultipleChoiceQuestionItem so we may drop this"
                            + " from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Runs only after the whole object is read, so missing fields, explicit nulls and
            // fields that failed to parse all land here. linkActionMap, metadata, analytics and
            // debugAttributes are optional and are not checked.
            JsonParsingUtils.checkNotNull(builder.relatedItems, this, "relatedItems");
            JsonParsingUtils.checkNotNull(builder.textMap, this, "textMap");
            JsonParsingUtils.checkNotNull(builder.blueprint, this, "blueprint");
            JsonParsingUtils.checkNotNull(builder.questionState, this, "questionState");
            JsonParsingUtils.checkNotNull(builder.accessibilityMap, this, "accessibilityMap");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            // builder.lastUpdatedTime is a primitive and is autoboxed for this call.
            JsonParsingUtils.checkNotNull(builder.lastUpdatedTime, this, "lastUpdatedTime");
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            // The constructor repeats the null checks for this class's reference fields.
            return builder.build();
        }

        @Nonnull
        @Override
        public XrayMultipleChoiceQuestionItem parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            // Same tracing pattern as the streaming path, under its own trace name, so the two
            // paths can be told apart.
            Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("XrayMultipleChoiceQuestionItem:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }

        @Nonnull
        @SuppressWarnings({"base", "deprecation"})
        private XrayMultipleChoiceQuestionItem parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {


            // The tree must be a JSON object
            JsonParsingUtils.throwIfNotObject(tree, "XrayMultipleChoiceQuestionItem");

            // The tree is already fully read, so fields are visited by name rather than by token,
            // and nothing has to be consumed or skipped.
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = tree.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                // Never null here, because the name came from the same tree; a JSON null shows up
                // as a node whose isNull() is true.
                final JsonNode node = tree.get(fieldName); 

                try {
                    switch (fieldName) {
                    case "relatedItems":
                        builder.relatedItems = (node.isNull()) ? null : mXrayCheckableAnswerItemListParser.parse(node);
                        break;
                    case "textMap":
                        builder.textMap = (node.isNull()) ? null : mTextMapParser.parse(node);
                        break;
                    case "blueprint":
                        builder.blueprint = (node.isNull()) ? null : mBlueprintParser.parse(node);
                        break;
                    case "questionState":
                        builder.questionState = (node.isNull()) ? null : mXrayQuestionItemStateParser.parse(node);
                        break;
                    case "accessibilityMap":
                        builder.accessibilityMap = (node.isNull()) ? null : mTextMapParser.parse(node);
                        break;
                    case "type":
                        builder.type = (node.isNull()) ? null : mItemTypeParser.parse(node);
                        break;
                    case "lastUpdatedTime":
                        // Same rule as the streaming path: a null timestamp is a contract failure,
                        // and the caught exception leaves the value at 0.
                        if (node.isNull()) {
                            throw new JsonContractException("primitive field lastUpdatedTime can't be null");
                        }
                        builder.lastUpdatedTime = SimpleParsers.parsePrimitiveLong(node);

                        break;
                    case "id":
                        builder.id = (node.isNull()) ? null : mStringParser.parse(node);
                        break;
                    case "version":
                        // A null version fails in the same way, so builder.version keeps whatever
                        // the Builder held before.
                        if (node.isNull()) {
                            throw new JsonContractException("primitive field version can't be null");
                        }
                        builder.version = SimpleParsers.parsePrimitiveInt(node);

                        break;
                    case "linkActionMap":
                        builder.linkActionMap = (node.isNull()) ? null : mActionMapParser.parse(node);
                        break;
                    case "metadata":
                        builder.metadata = (node.isNull()) ? null : mStringMapParser.parse(node);
                        break;
                    case "analytics":
                        builder.analytics = (node.isNull()) ? null : mAnalyticsParser.parse(node);
                        break;
                    case "debugAttributes":
                        builder.debugAttributes = (node.isNull()) ? null : mStringParser.parse(node);
                        break;

                        // Unknown names are ignored, since an unread subtree leaves no parser
                        // position to move past.
                        default:{
                        //do nothing
                    }
                    }
                } catch(final JsonContractException e) {
                    // Same logging and continue-on-failure as the streaming path, so both inputs
                    // treat a bad field the same way.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing XrayMultipleChoiceQuestionItem so we may drop this"
                        + " from the response (if field was required). Will try to continue parsing.");
                }

            }
            // The same required fields as the streaming path are checked, so both entry points
            // accept and reject the same content.
            JsonParsingUtils.checkNotNull(builder.relatedItems, this, "relatedItems");
            JsonParsingUtils.checkNotNull(builder.textMap, this, "textMap");
            JsonParsingUtils.checkNotNull(builder.blueprint, this, "blueprint");
            JsonParsingUtils.checkNotNull(builder.questionState, this, "questionState");
            JsonParsingUtils.checkNotNull(builder.accessibilityMap, this, "accessibilityMap");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.lastUpdatedTime, this, "lastUpdatedTime");
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            return builder.build();
        }
    }
}
