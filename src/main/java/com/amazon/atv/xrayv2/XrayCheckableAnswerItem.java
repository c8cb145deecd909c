/*
 * Models one answer choice of a checkable question. It holds required text, accessibility and
 * link-action maps, an optional image map, a correctness flag, a checked flag and a selected
 * percentage, plus the id, type, version, metadata, analytics, blueprint and debug fields set
 * through the parent builder. JSON reaches it through Parser, either as an already-read JsonNode
 * tree or as a streaming JsonParser. Both paths fill a mutable Builder field by field, log and
 * skip any field whose value breaks its contract, check the required fields after the loop, then
 * call Builder.build. The constructor copies the builder into final fields, and equals, hashCode
 * and toString work on the fields declared here, with equals and hashCode also calling the parent.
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Instances come from a filled Builder, and every field is final once built, with the maps held as
 * Guava immutable maps.
 */
public class XrayCheckableAnswerItem extends ItemWithBlueprint {

    /**
     * Required: the constructor throws NullPointerException if the builder left it null; Parser
     * fills it with mTextMapParser, the same parser instance used for textMap.
     */
    @Nonnull
    public final ImmutableMap<String, String> accessibilityMap;

    /**
     * Required and null-checked the same way in the constructor; each value is parsed by
     * Action.Parser under its string key.
     */
    @Nonnull
    public final ImmutableMap<String, Action> linkActionMap;
    /**
     * Copied from the builder as is, so it is false when the JSON omits the field or its value
     * failed to parse; isCorrect below follows the same rule.
     */
    public final boolean isChecked;
    public final boolean isCorrect;
    /**
     * No range check happens anywhere here: whatever int the JSON carries is kept, and a missing
     * or failed field leaves 0.
     */
    public final int selectedPercentage;
    /**
     * Absent when the JSON had no imageMap or it was null; otherwise present, with each value
     * parsed by Image.Parser.
     */
    public final Optional<ImmutableMap<String, Image>> imageMap;

    /**
     * Required like accessibilityMap and filled by the same parser instance.
     */
    @Nonnull
    public final ImmutableMap<String, String> textMap;

    /** Marker type that keeps the constructor reserved for {@link Builder}. */
    static class ConstructorTag {
    }

    /**
     * One instance builds all its sub-parsers once, in the constructor, from a single
     * ObjectMapper, and reuses them for both the tree and the streaming entry points.
     */
    public static class Parser extends JacksonJsonParserBase<XrayCheckableAnswerItem> {

        @Nonnull
        private final MapParser<String, Action> mActionMapParser;

        @Nonnull
        private final Analytics.Parser mAnalyticsParser;

        @Nonnull
        private final Blueprint.Parser mBlueprintParser;

        @Nonnull
        private final MapParser<String, Image> mImageMapParser;

        @Nonnull
        private final EnumParser<ItemType> mItemTypeParser;

        /**
         * Used only for the metadata field; accessibilityMap and textMap go through mTextMapParser
         * instead, although both parsers map strings to strings.
         */
        @Nonnull
        private final MapParser<String, String> mStringMapParser;

        @Nonnull
        private final SimpleParsers.StringParser mStringParser;

        @Nonnull
        private final MapParser<String, String> mTextMapParser;

        /**
         * Keys are always read with the shared StringParser singleton; the action, image,
         * analytics and blueprint parsers each receive the same ObjectMapper passed in here.
         */
        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            this.mItemTypeParser = new EnumParser<>(ItemType.class);
            SimpleParsers.StringParser stringParser = SimpleParsers.StringParser.INSTANCE;
            this.mActionMapParser = MapParser.newParser(stringParser, new Action.Parser(objectMapper));
            this.mTextMapParser = MapParser.newParser(stringParser, stringParser);
            this.mImageMapParser = MapParser.newParser(stringParser, new Image.Parser(objectMapper));
            this.mAnalyticsParser = new Analytics.Parser(objectMapper);
            this.mStringMapParser = MapParser.newParser(stringParser, stringParser);
            this.mBlueprintParser = new Blueprint.Parser(objectMapper);
            this.mStringParser = stringParser;
        }

        /**
         * Tree path: visits each field name of the node, dispatches on the name to the matching
         * sub-parser, and stores the result on a fresh Builder; names with no case are ignored.
         */
        @Nonnull
        private XrayCheckableAnswerItem parseInternal(@Nonnull JsonNode jsonNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "XrayCheckableAnswerItem");
            Builder builder = new Builder();
            Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                JsonNode fieldNode = jsonNode.get(fieldName);
                // JsonContractException is caught per field, so one bad value costs only that
                // field and the loop goes on with the next name; an IOException is not caught and
                // ends the whole parse.
                try {
                    // Declared inside the loop so each field starts from null; a JSON null for a
                    // map, analytics or blueprint therefore writes an explicit null onto the
                    // builder.
                    ImmutableMap immutableMap = null;
                    Analytics analytics = null;
                    Blueprint blueprint = null;
                    // Map and object fields treat JSON null as not set, while the primitive fields
                    // version, isCorrect, selectedPercentage and isChecked treat null as a
                    // contract breach.
                    switch (fieldName) {
                        case "id":
                            builder.id = fieldNode.isNull() ? null : this.mStringParser.parse(fieldNode);
                            break;
                        case "type":
                            builder.type = fieldNode.isNull() ? null : this.mItemTypeParser.parse(fieldNode);
                            break;
                        case "version":
                            // Example: {"version": null} throws here, the catch below logs
                            // "version failed to parse...", builder.version keeps whatever it held
                            // before, and the loop moves on to the next field.
                            if (fieldNode.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(fieldNode);
                            break;
                        case "metadata":
                            if (!fieldNode.isNull()) {
                                immutableMap = this.mStringMapParser.parse(fieldNode);
                            }
                            builder.metadata = immutableMap;
                            break;
                        case "linkActionMap":
                            if (!fieldNode.isNull()) {
                                immutableMap = this.mActionMapParser.parse(fieldNode);
                            }
                            builder.linkActionMap = immutableMap;
                            break;
                        case "accessibilityMap":
                            if (!fieldNode.isNull()) {
                                immutableMap = this.mTextMapParser.parse(fieldNode);
                            }
                            builder.accessibilityMap = immutableMap;
                            break;
                        case "imageMap":
                            if (!fieldNode.isNull()) {
                                immutableMap = this.mImageMapParser.parse(fieldNode);
                            }
                            builder.imageMap = immutableMap;
                            break;
                        case "textMap":
                            if (!fieldNode.isNull()) {
                                immutableMap = this.mTextMapParser.parse(fieldNode);
                            }
                            builder.textMap = immutableMap;
                            break;
                        case "analytics":
                            if (!fieldNode.isNull()) {
                                analytics = this.mAnalyticsParser.parse(fieldNode);
                            }
                            builder.analytics = analytics;
                            break;
                        case "blueprint":
                            if (!fieldNode.isNull()) {
                                blueprint = this.mBlueprintParser.parse(fieldNode);
                            }
                            builder.blueprint = blueprint;
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = fieldNode.isNull() ? null : this.mStringParser.parse(fieldNode);
                            break;
                        case "isCorrect":
                            // Same rule as version: a null isCorrect is logged and skipped,
                            // leaving the builder's default false.
                            if (fieldNode.isNull()) {
                                throw new JsonContractException("primitive field isCorrect can't be null");
                            }
                            builder.isCorrect = SimpleParsers.parsePrimitiveBoolean(fieldNode);
                            break;
                        case "selectedPercentage":
                            if (fieldNode.isNull()) {
                                throw new JsonContractException("primitive field selectedPercentage can't be null");
                            }
                            builder.selectedPercentage = SimpleParsers.parsePrimitiveInt(fieldNode);
                            break;
                        case "isChecked":
                            if (fieldNode.isNull()) {
                                throw new JsonContractException("primitive field isChecked can't be null");
                            }
                            builder.isChecked = SimpleParsers.parsePrimitiveBoolean(fieldNode);
                            break;
                        // The tree has already been read in full, so an unknown field needs no
                        // skipping here, unlike the streaming path.
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // Reports through the shared ServiceTypesProxy singleton, naming the failing
                    // field in the message, instead of rethrowing.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing XrayCheckableAnswerItem so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Required fields are checked only after the loop because JSON fields may arrive in
            // any order; metadata, imageMap, analytics, debugAttributes, isCorrect and
            // selectedPercentage are not checked and may stay unset.
            JsonParsingUtils.checkNotNull(builder.blueprint, this, "blueprint");
            JsonParsingUtils.checkNotNull(builder.textMap, this, "textMap");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.linkActionMap, this, "linkActionMap");
            JsonParsingUtils.checkNotNull(builder.accessibilityMap, this, "accessibilityMap");
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.isChecked, this, "isChecked");
            // The constructor repeats the null checks for linkActionMap, accessibilityMap and
            // textMap with Preconditions.
            return builder.build();
        }

        /**
         * Wraps the tree path in a trace labeled "XrayCheckableAnswerItem:ParseTree"; the finally
         * block ends the trace whether parseInternal returns or throws.
         */
        @Nonnull
        @Override
        public XrayCheckableAnswerItem parse(@Nonnull JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceToken = serviceTypesProxy.beginTrace("XrayCheckableAnswerItem:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }
        }

        /**
         * Streaming path: each turn of the loop reads one field name, steps onto its value and
         * hands the value to a sub-parser that reads from the same stream.
         */
        @Nonnull
        private XrayCheckableAnswerItem parseInternal(@Nonnull JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // Checks the current token, not the next one, so the caller must leave the parser
            // positioned on the object's START_OBJECT.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            while (true) {
                JsonToken nextToken = jsonParser.nextToken();
                // Once the next token no longer counts as inside the object, the object is
                // finished: required fields are checked and the item is built, which is the loop's
                // only normal exit.
                if (!JsonValidator.isInsideObject(nextToken)) {
                    JsonParsingUtils.checkNotNull(builder.blueprint, this, "blueprint");
                    JsonParsingUtils.checkNotNull(builder.textMap, this, "textMap");
                    JsonParsingUtils.checkNotNull(builder.type, this, "type");
                    JsonParsingUtils.checkNotNull(builder.version, this, "version");
                    JsonParsingUtils.checkNotNull(builder.linkActionMap, this, "linkActionMap");
                    JsonParsingUtils.checkNotNull(builder.accessibilityMap, this, "accessibilityMap");
                    JsonParsingUtils.checkNotNull(builder.id, this, "id");
                    JsonParsingUtils.checkNotNull(builder.isChecked, this, "isChecked");
                    return builder.build();
                }
                // Tokens that are still inside the object but are not FIELD_NAME are passed over
                // without action.
                if (nextToken == JsonToken.FIELD_NAME) {
                    String currentName = jsonParser.getCurrentName();
                    // Moves onto the field's value, so currentToken holds its first token, such as
                    // VALUE_NULL, START_OBJECT or a scalar.
                    jsonParser.nextToken();
                    JsonToken currentToken = jsonParser.getCurrentToken();
                    try {
                        // Reset per field as in the tree path, so a null value stores null on the
                        // builder.
                        ImmutableMap immutableMap = null;
                        Analytics analytics = null;
                        Blueprint blueprint = null;
                        ItemType itemType = null;
                        switch (currentName) {
                            case "id":
                                builder.id = currentToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jsonParser);
                                break;
                            case "type":
                                if (currentToken != JsonToken.VALUE_NULL) {
                                    itemType = this.mItemTypeParser.parse(jsonParser);
                                }
                                builder.type = itemType;
                                break;
                            case "version":
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                builder.version = SimpleParsers.parsePrimitiveInt(jsonParser);
                                break;
                            case "metadata":
                                if (currentToken != JsonToken.VALUE_NULL) {
                                    immutableMap = this.mStringMapParser.parse(jsonParser);
                                }
                                builder.metadata = immutableMap;
                                break;
                            case "linkActionMap":
                                if (currentToken != JsonToken.VALUE_NULL) {
                                    immutableMap = this.mActionMapParser.parse(jsonParser);
                                }
                                builder.linkActionMap = immutableMap;
                                break;
                            case "accessibilityMap":
                                if (currentToken != JsonToken.VALUE_NULL) {
                                    immutableMap = this.mTextMapParser.parse(jsonParser);
                                }
                                builder.accessibilityMap = immutableMap;
                                break;
                            case "imageMap":
                                if (currentToken != JsonToken.VALUE_NULL) {
                                    immutableMap = this.mImageMapParser.parse(jsonParser);
                                }
                                builder.imageMap = immutableMap;
                                break;
                            case "textMap":
                                if (currentToken != JsonToken.VALUE_NULL) {
                                    immutableMap = this.mTextMapParser.parse(jsonParser);
                                }
                                builder.textMap = immutableMap;
                                break;
                            case "analytics":
                                if (currentToken != JsonToken.VALUE_NULL) {
                                    analytics = this.mAnalyticsParser.parse(jsonParser);
                                }
                                builder.analytics = analytics;
                                break;
                            case "blueprint":
                                if (currentToken != JsonToken.VALUE_NULL) {
                                    blueprint = this.mBlueprintParser.parse(jsonParser);
                                }
                                builder.blueprint = blueprint;
                                break;
                            case "debugAttributes":
                                builder.debugAttributes = currentToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jsonParser);
                                break;
                            case "isCorrect":
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field isCorrect can't be null");
                                }
                                builder.isCorrect = SimpleParsers.parsePrimitiveBoolean(jsonParser);
                                break;
                            case "selectedPercentage":
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field selectedPercentage can't be null");
                                }
                                builder.selectedPercentage = SimpleParsers.parsePrimitiveInt(jsonParser);
                                break;
                            case "isChecked":
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field isChecked can't be null");
                                }
                                builder.isChecked = SimpleParsers.parsePrimitiveBoolean(jsonParser);
                                break;
                            default:
                                // Example: for {"extra": {"a": 1}, "id": "x"} the value token is
                                // START_OBJECT; skipChildren jumps to its matching END_OBJECT, so
                                // the next nextToken yields FIELD_NAME "id" and not "a". For a
                                // scalar value skipChildren does nothing.
                                jsonParser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        // Logged, and the loop resumes with the next token; for the null-primitive
                        // checks the exception comes before anything is read, so the stream still
                        // sits on VALUE_NULL and the next nextToken steps past it.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentName + " failed to parse when parsing XrayCheckableAnswerItem so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
        }

        /**
         * Same trace wrapping as the tree entry point, labeled "XrayCheckableAnswerItem:Parse".
         */
        @Nonnull
        @Override
        public XrayCheckableAnswerItem parse(@Nonnull JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceToken = serviceTypesProxy.beginTrace("XrayCheckableAnswerItem:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }
        }
    }

    /**
     * Mutable holder filled by Parser; fields never set here or in the parent keep Java defaults
     * (null, 0, false) until build.
     */
    public static class Builder extends ItemWithBlueprint.Builder {
        public ImmutableMap<String, String> accessibilityMap;
        public ImmutableMap<String, Image> imageMap;
        public boolean isChecked;
        public boolean isCorrect;
        public ImmutableMap<String, Action> linkActionMap;
        public int selectedPercentage;
        public ImmutableMap<String, String> textMap;

        @Nonnull
        public XrayCheckableAnswerItem build() {
            // Passes null for the tag; the constructor never reads it.
            return new XrayCheckableAnswerItem(this, null);
        }
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof XrayCheckableAnswerItem)) {
            return false;
        }
        XrayCheckableAnswerItem other = (XrayCheckableAnswerItem) obj;
        // Primitives are boxed so every field goes through Objects.equal; imageMap compares as an
        // Optional, so two absent maps are equal, and parent fields are compared in super.equals.
        return super.equals(obj) && Objects.equal(Integer.valueOf(this.selectedPercentage), Integer.valueOf(other.selectedPercentage)) && Objects.equal(this.linkActionMap, other.linkActionMap) && Objects.equal(this.accessibilityMap, other.accessibilityMap) && Objects.equal(this.imageMap, other.imageMap) && Objects.equal(this.textMap, other.textMap) && Objects.equal(Boolean.valueOf(this.isCorrect), Boolean.valueOf(other.isCorrect)) && Objects.equal(Boolean.valueOf(this.isChecked), Boolean.valueOf(other.isChecked));
    }

    @Override
    public int hashCode() {
        // Combines the parent's hash with the same fields equals compares, so equal items hash
        // equally.
        return Arrays.hashCode(new Object[]{Integer.valueOf(super.hashCode()), Integer.valueOf(this.selectedPercentage), this.linkActionMap, this.accessibilityMap, this.imageMap, this.textMap, Boolean.valueOf(this.isCorrect), Boolean.valueOf(this.isChecked)});
    }

    @Nonnull
    @Override
    public String toString() {
        // Prints only the fields declared in this class; the parent's id, type and other fields
        // are not added here.
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("selectedPercentage", this.selectedPercentage);
        toStringHelper.add("linkActionMap", this.linkActionMap);
        toStringHelper.add("accessibilityMap", this.accessibilityMap);
        toStringHelper.add("imageMap", this.imageMap);
        toStringHelper.add("textMap", this.textMap);
        toStringHelper.add("isCorrect", this.isCorrect);
        toStringHelper.add("isChecked", this.isChecked);
        return toStringHelper.toString();
    }

    /**
     * The parent constructor runs first with the same builder, then this class's fields are
     * copied; a null linkActionMap, accessibilityMap or textMap throws NullPointerException with
     * an "Unexpected null field" message.
     */
    public XrayCheckableAnswerItem(@Nonnull Builder builder, ConstructorTag tag) {
        super(builder);
        this.selectedPercentage = builder.selectedPercentage;
        this.linkActionMap = Preconditions.checkNotNull(builder.linkActionMap, "Unexpected null field: linkActionMap");
        this.accessibilityMap = Preconditions.checkNotNull(builder.accessibilityMap, "Unexpected null field: accessibilityMap");
        // The only map allowed to be missing: null becomes Optional.absent() instead of failing.
        this.imageMap = Optional.fromNullable(builder.imageMap);
        this.textMap = Preconditions.checkNotNull(builder.textMap, "Unexpected null field: textMap");
        this.isCorrect = builder.isCorrect;
        this.isChecked = builder.isChecked;
    }
}
