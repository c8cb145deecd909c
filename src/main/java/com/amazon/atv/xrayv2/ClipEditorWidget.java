/*
 * Holds the settings for a clip editor widget and builds instances of it from JSON. Parser reads
 * either a streaming JsonParser or a ready JsonNode tree. Both paths walk the object's fields,
 * send each known name through a sub-parser into a mutable Builder, and only after the whole
 * object is read pass the Builder to the private constructor. The constructor wraps the optional
 * values in Guava Optional and rejects nulls in the three required reference fields. A failure on
 * a single field is reported to the ServiceTypesProxy singleton and the walk continues, and each
 * parse call is bracketed by a begin and end trace on that same singleton.
 */
package com.amazon.atv.xrayv2;

import com.amazon.atv.discovery.Analytics;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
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

public class ClipEditorWidget extends Widget {
    
    /**
     * Copied from the Builder with no range check; the parser leaves it at 0 when the JSON omits
     * the field or gives null for it.
     */
    public final int maxClipDurationMillis;
    
    /**
     * Never null once built, because the constructor rejects a null list; an empty list is
     * accepted.
     */
    public final ImmutableList<ImageV2> imageList;
    
    public final Optional<LimitationMetadata> limitationMetadata;
    
    /**
     * Plain int copied from the Builder; it stays 0 if the parser never set it.
     */
    public final int thumbnailIntervalMillis;
    
    public final Optional<NavigationalAction> helpAction;
    
    public final Optional<NavigationalAction> shareAction;
    
    /**
     * Absent rather than null when the JSON gave null or no value, as for every Optional field in
     * this class.
     */
    public final Optional<ImmutableMap<String, String>> blockedMessageMap;
    
    public final Optional<String> limitationMessage;
    
    public final Optional<ImmutableMap<String, String>> accessibilityMap;
    
    /**
     * Required: the constructor throws NullPointerException if the Builder left it null.
     */
    public final String defaultBlockedMessage;
    
    public final int clipShiftingIntervalMillis;
    
    /**
     * Required like imageList; the parser fills it element by element through
     * BlockedSegment.Parser.
     */
    public final ImmutableList<BlockedSegment> blockedSegments;
    
    /**
     * Copies each Builder field once, so later changes to the Builder do not reach this instance;
     * the list and map references are shared with the Builder, but they are immutable types.
     */
    private ClipEditorWidget(@Nonnull Builder builder) {
        // Inherited fields are handled by Widget's constructor before this class copies its own
        // fields.
        super(builder);
        this.maxClipDurationMillis = builder.maxClipDurationMillis;
        // Preconditions.checkNotNull throws NullPointerException carrying this message, so a
        // widget cannot be created without imageList.
        this.imageList = Preconditions.checkNotNull(builder.imageList, "Unexpected null field: imageList");
        // fromNullable turns a null Builder value into Optional.absent(), so callers test
        // isPresent instead of checking for null.
        this.limitationMetadata = Optional.fromNullable(builder.limitationMetadata);
        this.thumbnailIntervalMillis = builder.thumbnailIntervalMillis;
        this.helpAction = Optional.fromNullable(builder.helpAction);
        this.shareAction = Optional.fromNullable(builder.shareAction);
        this.blockedMessageMap = Optional.fromNullable(builder.blockedMessageMap);
        this.limitationMessage = Optional.fromNullable(builder.limitationMessage);
        this.accessibilityMap = Optional.fromNullable(builder.accessibilityMap);
        this.defaultBlockedMessage =
                Preconditions.checkNotNull(builder.defaultBlockedMessage,
                        "Unexpected null field: defaultBlockedMessage");
        this.clipShiftingIntervalMillis = builder.clipShiftingIntervalMillis;
        this.blockedSegments =
                Preconditions.checkNotNull(builder.blockedSegments,
                        "Unexpected null field: blockedSegments");
    }
    
    /**
     * Equality needs Widget's fields to match and then every field of this class; two Optional
     * fields compare equal when both are absent or both hold equal values.
     */
    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ClipEditorWidget)) {
            return false;
        }
        ClipEditorWidget objClipEditorWidget = (ClipEditorWidget) obj;
        // Objects.equal boxes the int fields before comparing, which gives the same result as ==;
        // the && chain stops at the first mismatch.
        boolean areClipEditorWidgetFieldsEqual =
                super.equals(obj) && Objects.equal(maxClipDurationMillis,
                        objClipEditorWidget.maxClipDurationMillis) && Objects.equal(imageList,
                        objClipEditorWidget.imageList) && Objects.equal(limitationMetadata,
                        objClipEditorWidget.limitationMetadata) && Objects.equal(thumbnailIntervalMillis,
                        objClipEditorWidget.thumbnailIntervalMillis) && Objects.equal(helpAction,
                        objClipEditorWidget.helpAction) && Objects.equal(shareAction,
                        objClipEditorWidget.shareAction) && Objects.equal(blockedMessageMap,
                        objClipEditorWidget.blockedMessageMap) && Objects.equal(limitationMessage,
                        objClipEditorWidget.limitationMessage) && Objects.equal(accessibilityMap,
                        objClipEditorWidget.accessibilityMap) && Objects.equal(defaultBlockedMessage,
                        objClipEditorWidget.defaultBlockedMessage) && Objects.equal(clipShiftingIntervalMillis,
                        objClipEditorWidget.clipShiftingIntervalMillis) && Objects.equal(blockedSegments,
                        objClipEditorWidget.blockedSegments);
        return areClipEditorWidgetFieldsEqual;
    }
    
    /**
     * Hashes exactly the fields that equals compares, plus Widget's hash, which keeps hashCode in
     * step with equals.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] { super.hashCode(), this.maxClipDurationMillis, this.imageList,
                this.limitationMetadata, this.thumbnailIntervalMillis, this.helpAction, this.shareAction,
                this.blockedMessageMap, this.limitationMessage, this.accessibilityMap, this.defaultBlockedMessage,
                this.clipShiftingIntervalMillis, this.blockedSegments });
    }
    
    /**
     * Only this class's fields are added, so the output shows the class name and these twelve
     * values but nothing inherited from Widget.
     */
    @Override
    public String toString() {
        // Optional fields are printed through add together with the plain ones.
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this).add("maxClipDurationMillis", this.maxClipDurationMillis).add("imageList", this.imageList).add("limitationMetadata", this.limitationMetadata).add("thumbnailIntervalMillis", this.thumbnailIntervalMillis).add("helpAction", this.helpAction).add("shareAction", this.shareAction).add("blockedMessageMap", this.blockedMessageMap).add("limitationMessage", this.limitationMessage).add("accessibilityMap", this.accessibilityMap).add("defaultBlockedMessage", this.defaultBlockedMessage).add("clipShiftingIntervalMillis", this.clipShiftingIntervalMillis).add("blockedSegments", this.blockedSegments);
        return toStringHelper.toString();
    }
    
    /**
     * Mutable holder that Parser fills field by field; nullable fields may stay null, but
     * imageList, defaultBlockedMessage and blockedSegments must be set before the constructor
     * runs.
     */
    public static class Builder extends Widget.Builder {
    
        /**
         * The int fields start at 0 and stay 0 if never assigned, since null cannot be stored in
         * them.
         */
        public int maxClipDurationMillis;
    
        public ImmutableList<ImageV2> imageList;
    
        @Nullable
        public LimitationMetadata limitationMetadata;
    
        public int thumbnailIntervalMillis;
    
        @Nullable
        public NavigationalAction helpAction;
    
        @Nullable
        public NavigationalAction shareAction;
    
        @Nullable
        public ImmutableMap<String, String> blockedMessageMap;
    
        @Nullable
        public String limitationMessage;
    
        @Nullable
        public ImmutableMap<String, String> accessibilityMap;
    
        public String defaultBlockedMessage;
    
        public int clipShiftingIntervalMillis;
    
        public ImmutableList<BlockedSegment> blockedSegments;
    }
    
    
    /**
     * Turns a JSON object into a ClipEditorWidget; each instance builds its sub-parsers once in
     * the constructor and reuses them for every parse call.
     */
    public static class Parser extends JacksonJsonParserBase<ClipEditorWidget> {
        
        /**
         * Parses the imageList array with ImageV2.Parser.
         */
        private final ListParser<ImageV2> mClipEditorWidgetListParser;
        
        private final ListParser<BlockedSegment> mBlockedSegmentsListParser;
        
        /**
         * Used for both blockedMessageMap and accessibilityMap, reading string keys to string
         * values.
         */
        private final MapParser<String, String> mTextMapParser;
        
        private final Analytics.Parser mAnalyticsParser;
        
        private final com.amazon.atv.xrayv2.Blueprint.Parser mBlueprintParser;
        
        /**
         * Shared string parser used for every plain string field, including the inherited id, type
         * and debugAttributes.
         */
        private final SimpleParsers.StringParser mStringParser;
        
        private final LimitationMetadata.Parser mLimitationMetadataParser;
        
        /**
         * One instance serves both helpAction and shareAction.
         */
        private final NavigationalAction.Parser mNavigationalActionParser;
        
        /**
         * Every sub-parser that takes an ObjectMapper gets the same one passed in here.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mClipEditorWidgetListParser = ListParser.newParser(new ImageV2.Parser(objectMapper));
            mBlockedSegmentsListParser = ListParser.newParser(new BlockedSegment.Parser(objectMapper));
            mTextMapParser =
                    MapParser.newParser(SimpleParsers.StringParser.INSTANCE,
                            SimpleParsers.StringParser.INSTANCE);
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mBlueprintParser = new com.amazon.atv.xrayv2.Blueprint.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mLimitationMetadataParser = new LimitationMetadata.Parser(objectMapper);
            mNavigationalActionParser = new NavigationalAction.Parser(objectMapper);
        }
        
        /**
         * Streaming path: expects the parser to sit on the object's START_OBJECT, walks the tokens
         * of that object, and builds a widget from whatever fields were read.
         */
        private ClipEditorWidget parseInternal(
                @Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            JsonToken jsonToken;
            Builder builder = new Builder();
            // Fails through JsonValidator unless the current token opens an object, so callers
            // must advance to START_OBJECT before calling.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Each pass advances one token, and the loop stops once isInsideObject rejects the
            // token, which ends the walk over this object's fields.
            while (JsonValidator.isInsideObject(jsonToken = jp.nextToken())) {
                // Only field names start a case; any other token at this level is passed over.
                if (jsonToken != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = jp.getCurrentName();
                // Moves onto the field's value so that tok shows whether it is JSON null before
                // any sub-parser reads it.
                jp.nextToken();
                final JsonToken tok = jp.getCurrentToken();
                // The try covers a single field, so a JsonContractException from one value is
                // logged and the next field is still read; an IOException is not caught and ends
                // the parse.
                try {
                    switch (fieldName) {
                        // Field order in the JSON does not matter, because every value lands in
                        // the Builder and nothing is built until the loop ends; a repeated name
                        // overwrites the earlier value.
                        case "limitationMetadata":
                            builder.limitationMetadata =
                                    tok == JsonToken.VALUE_NULL ? null : mLimitationMetadataParser.parse(jp);
                            break;
                        case "shareAction":
                            builder.shareAction =
                                    tok == JsonToken.VALUE_NULL ? null : mNavigationalActionParser.parse(jp);
                            break;
                        case "limitationMessage":
                            builder.limitationMessage = tok == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = tok == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "accessibilityMap":
                            builder.accessibilityMap =
                                    tok == JsonToken.VALUE_NULL ? null : mTextMapParser.parse(jp);
                            break;
                        case "blockedSegments":
                            builder.blockedSegments =
                                    tok == JsonToken.VALUE_NULL ? null : mBlockedSegmentsListParser.parse(jp);
                            break;
                        case "id":
                            builder.id = tok == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "maxClipDurationMillis":
                            // Null cannot be stored in an int field, so it becomes a contract
                            // error; the catch below logs it and the field keeps its earlier
                            // value. For example, {"maxClipDurationMillis": null} leaves
                            // maxClipDurationMillis at 0.
                            if (tok == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field maxClipDurationMillis can't be null");
                            }
                            builder.maxClipDurationMillis = SimpleParsers.parsePrimitiveInt(jp);
                            break;
                        case "imageList":
                            builder.imageList =
                                    tok == JsonToken.VALUE_NULL ? null : mClipEditorWidgetListParser.parse(jp);
                            break;
                        case "analytics":
                            builder.analytics = tok == JsonToken.VALUE_NULL ? null : mAnalyticsParser.parse(jp);
                            break;
                        case "blueprint":
                            builder.blueprint = tok == JsonToken.VALUE_NULL ? null : mBlueprintParser.parse(jp);
                            break;
                        case "thumbnailIntervalMillis":
                            if (tok == JsonToken.VALUE_NULL) {
                                throw new JsonContractException(
                                        "primitive field thumbnailIntervalMillis can't be null");
                            }
                            builder.thumbnailIntervalMillis = SimpleParsers.parsePrimitiveInt(jp);
                            break;
                        case "helpAction":
                            builder.helpAction = tok == JsonToken.VALUE_NULL ? null : mNavigationalActionParser.parse(jp);
                            break;
                        case "blockedMessageMap":
                            builder.blockedMessageMap =
                                    tok == JsonToken.VALUE_NULL ? null : mTextMapParser.parse(jp);
                            break;
                        case "version":
                            if (tok == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(jp);
                            break;
                        case "type":
                            builder.type = tok == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "defaultBlockedMessage":
                            builder.defaultBlockedMessage = tok == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "clipShiftingIntervalMillis":
                            if (tok == JsonToken.VALUE_NULL) {
                                throw new JsonContractException(
                                        "primitive field clipShiftingIntervalMillis can't be null");
                            }
                            builder.clipShiftingIntervalMillis = SimpleParsers.parsePrimitiveInt(jp);
                            break;
                        default:
                            // Unknown fields are skipped whole: skipChildren jumps from an object
                            // or array start to its matching end, so for "extra": {"id": "x"} the
                            // nested id is not read as this widget's id. Scalar values need no
                            // skipping.
                            jp.skipChildren();
                            break;
                    }
                } catch (JsonContractException e) {
                    // Reports the error with the field name to the ServiceTypesProxy singleton
                    // instead of rethrowing it.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName
                            + " failed to parse when parsing ClipEditorWidget so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Required fields are checked only after the loop, because they can appear in any
            // order.
            JsonParsingUtils.checkNotNull(builder.blockedSegments, this, "blockedSegments");
            JsonParsingUtils.checkNotNull(builder.maxClipDurationMillis, this, "maxClipDurationMillis");
            JsonParsingUtils.checkNotNull(builder.imageList, this, "imageList");
            JsonParsingUtils.checkNotNull(builder.thumbnailIntervalMillis, this, "thumbnailIntervalMillis");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.defaultBlockedMessage, this, "defaultBlockedMessage");
            JsonParsingUtils.checkNotNull(builder.clipShiftingIntervalMillis, this, "clipShiftingIntervalMillis");
            // Beyond the checks above, the constructor throws NullPointerException for a null
            // imageList, defaultBlockedMessage or blockedSegments.
            return new ClipEditorWidget(builder);
        }
        
        @Nonnull
        @Override
        public ClipEditorWidget parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            // The trace context returned here must be handed back to endTrace, and the finally
            // block makes sure that happens even when parsing throws.
            Object metricsContext = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("ClipEditorWidget:Parse");
            try {
                ClipEditorWidget clipEditorWidget = parseInternal(jp);
                return clipEditorWidget;
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(metricsContext);
            }
        }
        
        /**
         * Tree variant of parse, with the same tracing under its own trace name.
         */
        @Nonnull
        @Override
        public ClipEditorWidget parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            Object metricsContext = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("ClipEditorWidget:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(metricsContext);
            }
        }
        
        /**
         * Tree path: it mirrors the streaming switch case for case, so a field added to one must
         * be added to the other if both inputs are to parse the same way.
         */
        private ClipEditorWidget parseInternal(
                @Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // Rejects a node that is not an object before any field is read.
            JsonParsingUtils.throwIfNotObject(jsonNode, "ClipEditorWidget");
            Builder builder = new Builder();
            // Fields are visited in the node's own order and their values are looked up by name,
            // so no token position has to be tracked.
            Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                JsonNode value = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "limitationMetadata":
                            builder.limitationMetadata =
                                    value.isNull() ? null : mLimitationMetadataParser.parse(value);
                            break;
                        case "shareAction":
                            builder.shareAction =
                                    value.isNull() ? null : mNavigationalActionParser.parse(value);
                            break;
                        case "limitationMessage":
                            builder.limitationMessage = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        case "accessibilityMap":
                            builder.accessibilityMap =
                                    value.isNull() ? null : mTextMapParser.parse(value);
                            break;
                        case "blockedSegments":
                            builder.blockedSegments =
                                    value.isNull() ? null : mBlockedSegmentsListParser.parse(value);
                            break;
                        case "id":
                            builder.id = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        case "maxClipDurationMillis":
                            // Same null handling as the streaming path: the exception is thrown
                            // here and caught below, and the int keeps its earlier value.
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field maxClipDurationMillis can't be null");
                            }
                            builder.maxClipDurationMillis = SimpleParsers.parsePrimitiveInt(value);
                            break;
                        case "imageList":
                            builder.imageList =
                                    value.isNull() ? null : mClipEditorWidgetListParser.parse(value);
                            break;
                        case "analytics":
                            builder.analytics = value.isNull() ? null : mAnalyticsParser.parse(value);
                            break;
                        case "blueprint":
                            builder.blueprint = value.isNull() ? null : mBlueprintParser.parse(value);
                            break;
                        case "thumbnailIntervalMillis":
                            if (value.isNull()) {
                                throw new JsonContractException(
                                        "primitive field thumbnailIntervalMillis can't be null");
                            }
                            builder.thumbnailIntervalMillis = SimpleParsers.parsePrimitiveInt(value);
                            break;
                        case "helpAction":
                            builder.helpAction = value.isNull() ? null : mNavigationalActionParser.parse(value);
                            break;
                        case "blockedMessageMap":
                            builder.blockedMessageMap =
                                    value.isNull() ? null : mTextMapParser.parse(value);
                            break;
                        case "version":
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(value);
                            break;
                        case "type":
                            builder.type = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        case "defaultBlockedMessage":
                            builder.defaultBlockedMessage = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        case "clipShiftingIntervalMillis":
                            if (value.isNull()) {
                                throw new JsonContractException(
                                        "primitive field clipShiftingIntervalMillis can't be null");
                            }
                            builder.clipShiftingIntervalMillis = SimpleParsers.parsePrimitiveInt(value);
                            break;
                        // Unknown fields need no skipping here, since the whole tree is already in
                        // memory.
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName
                            + " failed to parse when parsing ClipEditorWidget so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Same required-field checks as the streaming path, run once the loop has seen every
            // field.
            JsonParsingUtils.checkNotNull(builder.blockedSegments, this, "blockedSegments");
            JsonParsingUtils.checkNotNull(builder.maxClipDurationMillis, this, "maxClipDurationMillis");
            JsonParsingUtils.checkNotNull(builder.imageList, this, "imageList");
            JsonParsingUtils.checkNotNull(builder.thumbnailIntervalMillis, this, "thumbnailIntervalMillis");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.defaultBlockedMessage, this, "defaultBlockedMessage");
            JsonParsingUtils.checkNotNull(builder.clipShiftingIntervalMillis, this, "clipShiftingIntervalMillis");
            return new ClipEditorWidget(builder);
        }
    }
}
