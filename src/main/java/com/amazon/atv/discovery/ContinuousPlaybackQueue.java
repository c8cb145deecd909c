/*
 * Holds a collection's data plus optional predecessor items and a required autoplay configuration,
 * and builds it from JSON. The Parser reads either a streaming JsonParser or a JsonNode tree into
 * a mutable Builder, one field at a time. After the loop it checks that version, autoplayConfig
 * and type were set, then calls the private constructor. The constructor passes the inherited
 * fields to the superclass and wraps predecessorItems in an Optional. If a field's sub-parser
 * raises JsonContractException, the error is reported through ServiceTypesProxy, the field is left
 * unset, and parsing moves on to the next field. Both public parse methods wrap the work in a
 * begin/end trace pair.
 */
package com.amazon.atv.discovery;

import com.amazon.atv.featureconfig.fedrecs.AutoPlayConfig;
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

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A collection that additionally carries optional predecessor items and an autoplay configuration. */
public class ContinuousPlaybackQueue extends Collection {

    /**
     * Absent when the builder held null, whether the JSON left predecessorItems out or gave it as
     * null. The field itself is never null.
     */
    @Nonnull
    public final Optional<Items> predecessorItems;

    /**
     * Required: the constructor rejects null, so every built instance carries a config.
     */
    @Nonnull
    public final AutoPlayConfig autoplayConfig;

    /**
     * Private, so only Parser creates instances. The superclass constructor first takes the shared
     * Builder fields. A missing autoplayConfig makes Preconditions.checkNotNull throw
     * NullPointerException with the quoted message.
     */
    private ContinuousPlaybackQueue(@Nonnull final ContinuousPlaybackQueue.Builder builder) {
        super(builder);
        this.predecessorItems = Optional.fromNullable(builder.predecessorItems);
        this.autoplayConfig = Preconditions
                .checkNotNull(builder.autoplayConfig, "Unexpected null field: autoplayConfig");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ContinuousPlaybackQueue)) {
            return false;
        }
        ContinuousPlaybackQueue that = (ContinuousPlaybackQueue) obj;
        // Two queues are equal only when the superclass fields match and both fields declared here
        // match. Two absent Optionals compare equal.
        return super.equals(obj)
                && Objects.equal(this.predecessorItems, that.predecessorItems)
                && Objects.equal(this.autoplayConfig, that.autoplayConfig)
                ;
    }

    @Override
    public int hashCode() {
        // Uses the same values that equals compares, so equal queues hash alike. Arrays.hashCode
        // starts at 1 and folds each element as 31*result+h, which gives 31*(31*(31+h0)+h1)+h2 for
        // these three elements.
        return java.util.Arrays.hashCode(new Object[] {super.hashCode(), predecessorItems, autoplayConfig});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("predecessorItems", predecessorItems);
        helper.add("autoplayConfig", autoplayConfig);
        return helper.toString();
    }

    /**
     * Mutable holder that Parser fills. The inherited Collection.Builder fields hold the rest of
     * the parsed values. Both fields here may stay null until the constructor applies its rules.
     */
    public static class Builder extends Collection.Builder {
        @Nullable
        public Items predecessorItems;
        @Nullable
        public AutoPlayConfig autoplayConfig;
    }

    /**
     * Holds one sub-parser per nested type. They are created once in the constructor and reused
     * for every field and every parse call.
     */
    public static class Parser extends JacksonJsonParserBase<ContinuousPlaybackQueue> {
        private final ListParser<Action> mActionListParser;
        private final ListParser<ActionConsequence> mActionConsequencesParser;
        private final Analytics.Parser mAnalyticsParser;
        private final AutoPlayConfig.Parser mAutoPlayConfigParser;
        private final EnumParser<CollectionType> mCollectionTypeParser;
        private final DiagnosticContainer.Parser mDiagnosticContainerParser;
        private final PresentationData.Parser mPresentationDataParser;
        private final Items.Parser mItemsParser;
        private final NavigationalAction.Parser mNavigationalActionParser;
        private final TimeToLive.Parser mTimeToLiveParser;
        private final SimpleParsers.StringParser mStringParser;
        /**
         * Parses itemTypeToActionMap, whose string keys map to lists of actions.
         */
        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;

        /**
         * Every sub-parser gets the same ObjectMapper. The navigational-action parser serves both
         * zoomInLink and zoomOutLink, the Items parser serves both items and predecessorItems, and
         * the string parser serves every string field.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mDiagnosticContainerParser = new DiagnosticContainer.Parser(objectMapper);
            mAutoPlayConfigParser = new AutoPlayConfig.Parser(objectMapper);
            mTimeToLiveParser = new TimeToLive.Parser(objectMapper);
            mCollectionTypeParser = new EnumParser<>(CollectionType.class);
            mNavigationalActionParser = new NavigationalAction.Parser(objectMapper);
            mItemsParser = new Items.Parser(objectMapper);
            mActionListParser = ListParser.newParser(new Action.Parser(objectMapper));
            mActionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(objectMapper));
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mItemTypeToActionMapParser = MapParser
                    .newParser(SimpleParsers.StringParser.INSTANCE, ListParser.newParser(new Action.Parser(objectMapper)));
            mPresentationDataParser = new PresentationData.Parser(objectMapper);
        }

        /**
         * Expects the parser to sit on this object's START_OBJECT token. Each loop pass reads one
         * field name, steps onto its value and hands the parser to the matching sub-parser. The
         * loop runs for as long as JsonValidator.isInsideObject accepts the current token.
         */
        @Nonnull
        private ContinuousPlaybackQueue parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser
                    .nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves from the field name onto the value, so the null test and the
                    // sub-parser both start at the value's first token.
                    parser.nextToken();
                    JsonToken currentToken = parser.getCurrentToken();
                    try
                    {
                        switch (fieldName)
                        {
                        case "collectionActionList":
                            // A JSON null stores null without calling the sub-parser, and each
                            // optional field below follows the same pattern. If a key appears
                            // twice, the later value overwrites the earlier one in the builder.
                            builder.collectionActionList = currentToken == JsonToken.VALUE_NULL ? null : mActionListParser.parse(parser);
                            break;
                        case "analytics":
                            builder.analytics = currentToken == JsonToken.VALUE_NULL ? null : mAnalyticsParser.parse(parser);
                            break;
                        case "itemTypeToActionMap":
                            builder.itemTypeToActionMap = currentToken == JsonToken.VALUE_NULL ? null : mItemTypeToActionMapParser.parse(parser);
                            break;
                        case "predecessorItems":
                            builder.predecessorItems = currentToken == JsonToken.VALUE_NULL ? null : mItemsParser.parse(parser);
                            break;
                        case "actionConsequences":
                            builder.actionConsequences = currentToken == JsonToken.VALUE_NULL ? null : mActionConsequencesParser.parse(parser);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "zoomInLink":
                            builder.zoomInLink = currentToken == JsonToken.VALUE_NULL ? null : mNavigationalActionParser.parse(parser);
                            break;
                        case "presentationData":
                            builder.presentationData = currentToken == JsonToken.VALUE_NULL ? null : mPresentationDataParser.parse(parser);
                            break;
                        case "diagnosticContainer":
                            builder.diagnosticContainer = currentToken == JsonToken.VALUE_NULL ? null : mDiagnosticContainerParser.parse(parser);
                            break;
                        case "collectionId":
                            builder.collectionId = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "timeToLive":
                            builder.timeToLive = currentToken == JsonToken.VALUE_NULL ? null : mTimeToLiveParser.parse(parser);
                            break;
                        case "zoomOutLink":
                            builder.zoomOutLink = currentToken == JsonToken.VALUE_NULL ? null : mNavigationalActionParser.parse(parser);
                            break;
                        case "text":
                            builder.text = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "version":
                            // The exception thrown here is caught by the catch below and reported,
                            // so builder.version keeps whatever it held before. If version never
                            // parsed, the version check after the loop finds it unset.
                            if (currentToken == JsonToken.VALUE_NULL)
                            {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            // Reached only when the token is not null; reads the value as a
                            // primitive int.
                            builder.version = SimpleParsers.parsePrimitiveInt(parser);
                            break;
                        case "items":
                            builder.items = currentToken == JsonToken.VALUE_NULL ? null : mItemsParser.parse(parser);
                            break;
                        case "autoplayConfig":
                            // A null is stored here without complaint, but the autoplayConfig
                            // check after the loop still sees it.
                            builder.autoplayConfig = currentToken == JsonToken.VALUE_NULL ? null : mAutoPlayConfigParser.parse(parser);
                            break;
                        case "type":
                            builder.type = currentToken == JsonToken.VALUE_NULL ? null : mCollectionTypeParser.parse(parser);
                            break;
                        case "subtext":
                            builder.subtext = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        default:
                            // Skips the nested object or array of an unrecognised key so the next
                            // nextToken lands on the following field rather than inside that
                            // value. On a scalar value, skipChildren leaves the position
                            // unchanged.
                            parser.skipChildren();
                            break;
                        }
                    }
                    catch (JsonContractException ex)
                    {
                        // A failing field is logged and dropped instead of failing the whole
                        // object. The required-field checks after the loop decide whether the
                        // object can still be built.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing ContinuousPlaybackQueue so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // The checks run only after every field is read, so key order in the JSON does not
            // matter. For example, input with version and type but no autoplayConfig key reaches
            // the second check with builder.autoplayConfig still null.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.autoplayConfig, this, "autoplayConfig");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return new ContinuousPlaybackQueue(builder);
        }

        /**
         * Applies the same field handling as the streaming version to an already-built tree.
         * Values are fetched with get, and JsonNode.isNull takes the place of the VALUE_NULL token
         * test.
         */
        private ContinuousPlaybackQueue parseInternal(final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "ContinuousPlaybackQueue");

            final Builder builder = new Builder();

            // Copies the field-name iterator into a list before the loop walks it, then looks up
            // each value by name.
            for (String fieldName : ImmutableList.copyOf(node.fieldNames())) {
                final JsonNode fieldNode = node.get(fieldName);
                try
                {
                    switch (fieldName)
                    {
                    case "collectionActionList":
                        builder.collectionActionList = fieldNode.isNull() ? null : mActionListParser.parse(fieldNode);
                        break;
                    case "analytics":
                        builder.analytics = fieldNode.isNull() ? null : mAnalyticsParser.parse(fieldNode);
                        break;
                    case "itemTypeToActionMap":
                        builder.itemTypeToActionMap = fieldNode.isNull() ? null : mItemTypeToActionMapParser.parse(fieldNode);
                        break;
                    case "predecessorItems":
                        builder.predecessorItems = fieldNode.isNull() ? null : mItemsParser.parse(fieldNode);
                        break;
                    case "actionConsequences":
                        builder.actionConsequences = fieldNode.isNull() ? null : mActionConsequencesParser.parse(fieldNode);
                        break;
                    case "debugAttributes":
                        builder.debugAttributes = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                        break;
                    case "zoomInLink":
                        builder.zoomInLink = fieldNode.isNull() ? null : mNavigationalActionParser.parse(fieldNode);
                        break;
                    case "presentationData":
                        builder.presentationData = fieldNode.isNull() ? null : mPresentationDataParser.parse(fieldNode);
                        break;
                    case "diagnosticContainer":
                        builder.diagnosticContainer = fieldNode.isNull() ? null : mDiagnosticContainerParser.parse(fieldNode);
                        break;
                    case "collectionId":
                        builder.collectionId = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                        break;
                    case "timeToLive":
                        builder.timeToLive = fieldNode.isNull() ? null : mTimeToLiveParser.parse(fieldNode);
                        break;
                    case "zoomOutLink":
                        builder.zoomOutLink = fieldNode.isNull() ? null : mNavigationalActionParser.parse(fieldNode);
                        break;
                    case "text":
                        builder.text = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                        break;
                    case "version":
                        if (fieldNode.isNull())
                        {
                            throw new JsonContractException("primitive field version can't be null");
                        }
                        builder.version = SimpleParsers.parsePrimitiveInt(fieldNode);
                        break;
                    case "items":
                        builder.items = fieldNode.isNull() ? null : mItemsParser.parse(fieldNode);
                        break;
                    case "autoplayConfig":
                        builder.autoplayConfig = fieldNode.isNull() ? null : mAutoPlayConfigParser.parse(fieldNode);
                        break;
                    case "type":
                        builder.type = fieldNode.isNull() ? null : mCollectionTypeParser.parse(fieldNode);
                        break;
                    case "subtext":
                        builder.subtext = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                        break;
                    // A tree holds each value whole, so unknown keys need no skipping and are
                    // simply ignored.
                    default:
                        break;
                    }
                }
                catch (JsonContractException ex)
                {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing ContinuousPlaybackQueue so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Checks the same three required fields as the streaming path, after all keys have
            // been visited.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.autoplayConfig, this, "autoplayConfig");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return new ContinuousPlaybackQueue(builder);
        }

        @Nonnull
        @Override
        public ContinuousPlaybackQueue parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            // The token from beginTrace is closed in finally, so the trace ends even when
            // parseInternal throws. The label ends in Parse here and in ParseTree for the tree
            // overload.
            Object t = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("ContinuousPlaybackQueue:Parse");
            try
            {
                return parseInternal(parser);
            }
            finally
            {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(t);
            }
        }

        @Override
        public ContinuousPlaybackQueue parse(final JsonNode node) throws IOException, JsonContractException {
            // The ParseTree label separates tree parses from streaming ones in the trace output.
            Object t = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("ContinuousPlaybackQueue:ParseTree");
            try
            {
                return parseInternal(node);
            }
            finally
            {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(t);
            }
        }
    }
}
