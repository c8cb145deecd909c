/*
 * Reads an ads carousel from JSON. AdsCarousel adds no fields of its own and stores everything
 * through Collection's Builder and constructor, while its nested Parser does the reading. The
 * Parser owns one sub-parser per kind of nested value and offers a tree path (JsonNode) and a
 * streaming path (JsonParser), each wrapped in a ServiceTypesProxy trace. Both paths map each
 * field name to an index and dispatch on that index to the matching sub-parser, storing the result
 * in the builder. A field that throws JsonContractException is logged and skipped. Once every
 * field has been read, version and type are checked and the object is built. equals and hashCode
 * defer to Collection.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.android.tools.r8.GeneratedOutlineSupport;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class AdsCarousel extends Collection {

    /**
     * Adds nothing to Collection.Builder. The distinct type means the constructor below accepts
     * only builders declared for this class.
     */
    public static class Builder extends Collection.Builder {
    }

    /**
     * One Parser instance holds all the sub-parsers it needs and reuses them for every field and
     * every call.
     */
    public static class Parser extends JacksonJsonParserBase<AdsCarousel> {
        private final Analytics.Parser mAnalyticsParser;
        private final ListParser<Action> mActionListParser;
        private final ListParser<ActionConsequence> mActionConsequencesParser;
        /**
         * Reads the itemTypeToActionMap object into an ImmutableMap from string keys to lists of
         * actions. It is built in the constructor by outline10 from the ObjectMapper and the
         * shared string parser.
         */
        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
        private final EnumParser<CollectionType> mCollectionTypeParser;
        /**
         * DiagnosticContainer, Items, PresentationData and TimeToLive each get a dedicated parser
         * built from the same ObjectMapper.
         */
        private final DiagnosticContainer.Parser mDiagnosticContainerParser;
        private final Items.Parser mItemsParser;
        /**
         * Shared by zoomInLink and zoomOutLink, which both hold a NavigationalAction.
         */
        private final NavigationalAction.Parser mNavigationalActionParser;
        private final PresentationData.Parser mPresentationDataParser;
        /**
         * Same instance as SimpleParsers.StringParser.INSTANCE. It reads debugAttributes,
         * collectionId, text and subtext.
         */
        private final SimpleParsers.StringParser mStringParser;
        private final TimeToLive.Parser mTimeToLiveParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            // All sub-parsers are created here, once, before any parse. Both parse paths reuse
            // them rather than building new ones per call.
            this.mTimeToLiveParser = new TimeToLive.Parser(objectMapper);
            this.mCollectionTypeParser = new EnumParser<>(CollectionType.class);
            this.mNavigationalActionParser = new NavigationalAction.Parser(objectMapper);
            this.mDiagnosticContainerParser = new DiagnosticContainer.Parser(objectMapper);
            this.mItemsParser = new Items.Parser(objectMapper);
            // ListParser.newParser wraps an element parser. Action entries go through
            // Action.Parser and consequence entries through ActionConsequence.Parser, so each
            // array element follows that type's own rules.
            this.mActionListParser = ListParser.newParser(new Action.Parser(objectMapper));
            this.mActionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(objectMapper));
            this.mAnalyticsParser = new Analytics.Parser(objectMapper);
            this.mItemTypeToActionMapParser = GeneratedOutlineSupport.outline10(objectMapper, SimpleParsers.StringParser.INSTANCE);
            this.mPresentationDataParser = new PresentationData.Parser(objectMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Tree path. A non-object node is rejected, then fields are walked in node order. By
         * default Jackson's object node keeps one value per name, so a name repeated in the source
         * text reaches this loop only once.
         */
        private AdsCarousel parseInternal(JsonNode jsonNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "AdsCarousel");
            AdsCarousel.Builder builder = new AdsCarousel.Builder();
            Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                JsonNode fieldNode = jsonNode.get(fieldName);
                // Dispatch index: the first switch turns the name into a number from 0 to 15 and
                // the second acts on it. A name not listed keeps -1 and falls to the default,
                // where it is ignored. Example: "type" gives 14, and case 14 reads it with the
                // CollectionType parser.
                int c = -1;
                try {
                    // A String switch matches exactly and is case-sensitive, so "Type" or "TYPE"
                    // falls through to -1 and is ignored.
                    switch (fieldName) {
                        case "zoomOutLink":
                            c = 10;
                            break;
                        case "subtext":
                            c = 15;
                            break;
                        case "analytics":
                            c = 1;
                            break;
                        case "zoomInLink":
                            c = 5;
                            break;
                        case "collectionActionList":
                            c = 0;
                            break;
                        case "text":
                            c = 11;
                            break;
                        case "type":
                            c = 14;
                            break;
                        case "items":
                            c = 13;
                            break;
                        case "version":
                            c = 12;
                            break;
                        case "timeToLive":
                            c = 9;
                            break;
                        case "itemTypeToActionMap":
                            c = 2;
                            break;
                        case "diagnosticContainer":
                            c = 7;
                            break;
                        case "presentationData":
                            c = 6;
                            break;
                        case "collectionId":
                            c = 8;
                            break;
                        case "actionConsequences":
                            c = 3;
                            break;
                        case "debugAttributes":
                            c = 4;
                            break;
                        default:
                            break;
                    }
                    // Every case except 12 follows one pattern. A JSON null stores null in the
                    // builder, the same result as leaving the field out. Any other value goes
                    // through that field's sub-parser, and a JsonContractException from it leaves
                    // the builder field untouched.
                    switch (c) {
                        case 0:
                            if (!fieldNode.isNull()) {
                                ImmutableList collectionActionList = this.mActionListParser.parse(fieldNode);
                                builder.collectionActionList = collectionActionList;
                            } else {
                                builder.collectionActionList = null;
                            }
                            break;
                        case 1:
                            if (!fieldNode.isNull()) {
                                // Analytics is read as its own object by its dedicated parser.
                                // Action carries the same type as an optional field.
                                Analytics analytics = this.mAnalyticsParser.parse(fieldNode);
                                builder.analytics = analytics;
                            } else {
                                builder.analytics = null;
                            }
                            break;
                        case 2:
                            if (!fieldNode.isNull()) {
                                // The map keeps string keys as they appear. Each value must be an
                                // array of actions, each action parsed on its own.
                                ImmutableMap<String, ImmutableList<Action>> itemTypeToActionMap = this.mItemTypeToActionMapParser.parse(fieldNode);
                                builder.itemTypeToActionMap = itemTypeToActionMap;
                            } else {
                                builder.itemTypeToActionMap = null;
                            }
                            break;
                        case 3:
                            if (!fieldNode.isNull()) {
                                // Each element is read by ActionConsequence.Parser, so each
                                // element must carry updateOnEvent for that element's parse to
                                // succeed.
                                ImmutableList actionConsequences = this.mActionConsequencesParser.parse(fieldNode);
                                builder.actionConsequences = actionConsequences;
                            } else {
                                builder.actionConsequences = null;
                            }
                            break;
                        case 4:
                            if (!fieldNode.isNull()) {
                                String debugAttributes = this.mStringParser.parse(fieldNode);
                                builder.debugAttributes = debugAttributes;
                            } else {
                                builder.debugAttributes = null;
                            }
                            break;
                        case 5:
                            if (!fieldNode.isNull()) {
                                // zoomInLink and zoomOutLink share one NavigationalAction parser.
                                // The two cases differ only in the builder field they fill.
                                NavigationalAction zoomInLink = this.mNavigationalActionParser.parse(fieldNode);
                                builder.zoomInLink = zoomInLink;
                            } else {
                                builder.zoomInLink = null;
                            }
                            break;
                        case 6:
                            if (!fieldNode.isNull()) {
                                PresentationData presentationData = this.mPresentationDataParser.parse(fieldNode);
                                builder.presentationData = presentationData;
                            } else {
                                builder.presentationData = null;
                            }
                            break;
                        case 7:
                            if (!fieldNode.isNull()) {
                                DiagnosticContainer diagnosticContainer = this.mDiagnosticContainerParser.parse(fieldNode);
                                builder.diagnosticContainer = diagnosticContainer;
                            } else {
                                builder.diagnosticContainer = null;
                            }
                            break;
                        case 8:
                            if (!fieldNode.isNull()) {
                                // collectionId is not among the required checks after the loop, so
                                // a null or missing value is accepted here.
                                String collectionId = this.mStringParser.parse(fieldNode);
                                builder.collectionId = collectionId;
                            } else {
                                builder.collectionId = null;
                            }
                            break;
                        case 9:
                            if (!fieldNode.isNull()) {
                                // A null stores null, and no required check covers timeToLive, so
                                // the carousel is built without it.
                                TimeToLive timeToLive = this.mTimeToLiveParser.parse(fieldNode);
                                builder.timeToLive = timeToLive;
                            } else {
                                builder.timeToLive = null;
                            }
                            break;
                        case 10:
                            if (!fieldNode.isNull()) {
                                NavigationalAction zoomOutLink = this.mNavigationalActionParser.parse(fieldNode);
                                builder.zoomOutLink = zoomOutLink;
                            } else {
                                builder.zoomOutLink = null;
                            }
                            break;
                        case 11:
                            if (!fieldNode.isNull()) {
                                String text = this.mStringParser.parse(fieldNode);
                                builder.text = text;
                            } else {
                                builder.text = null;
                            }
                            break;
                        case 12:
                            // version takes no null. A null value throws JsonContractException,
                            // which the catch below logs like any other failure, so
                            // builder.version keeps its earlier value.
                            if (fieldNode.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(fieldNode);
                            break;
                        case 13:
                            if (!fieldNode.isNull()) {
                                Items items = this.mItemsParser.parse(fieldNode);
                                builder.items = items;
                            } else {
                                builder.items = null;
                            }
                            break;
                        case 14:
                            if (!fieldNode.isNull()) {
                                // type is required. A null value stores null, and a parse that
                                // throws leaves the field as it was. In either case the check
                                // after the loop reports the missing type.
                                CollectionType collectionType = this.mCollectionTypeParser.parse(fieldNode);
                                builder.type = collectionType;
                            } else {
                                builder.type = null;
                            }
                            break;
                        case 15:
                            if (!fieldNode.isNull()) {
                                String subtext = this.mStringParser.parse(fieldNode);
                                builder.subtext = subtext;
                            } else {
                                builder.subtext = null;
                            }
                            break;
                        // Unknown names need no work in the tree path, because the tree already
                        // holds their values and nothing has to be consumed.
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // Only JsonContractException is caught. An IOException or runtime exception
                    // from a sub-parser ends the whole parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, GeneratedOutlineSupport.outline26(fieldName, " failed to parse when parsing AdsCarousel so we may drop this from the response (if field was required). Will try to continue parsing."));
                }
            }
            // Required checks run after every field has been seen, so the order of fields in the
            // JSON does not matter. version is checked before type.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            // The null Void argument only selects this constructor.
            return new AdsCarousel(builder, null);
        }

        public AdsCarousel parse(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            // The finally block closes the trace whether parsing returns or throws.
            Object beginTrace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("AdsCarousel:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(beginTrace);
            }
        }

        public AdsCarousel parse(JsonNode jsonNode) throws IOException, JsonContractException {
            // Same begin/finally-end pairing as the streaming overload, under a separate trace
            // name.
            Object beginTrace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("AdsCarousel:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(beginTrace);
            }
        }

        /**
         * Streaming path. The parser must start on START_OBJECT, which is checked first. The
         * object is read in one pass, and the method returns at the first token for which
         * isInsideObject is false.
         */
        private AdsCarousel parseInternal(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            AdsCarousel.Builder builder = new AdsCarousel.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            while (true) {
                JsonToken nextToken = jsonParser.nextToken();
                if (JsonValidator.isInsideObject(nextToken)) {
                    // Only FIELD_NAME tokens start work; any other token that isInsideObject
                    // accepts is passed over.
                    if (nextToken == JsonToken.FIELD_NAME) {
                        String currentName = jsonParser.getCurrentName();
                        // Moves onto the first token of the value, where the sub-parsers start
                        // reading. This matches the START_OBJECT-first rule this method applies at
                        // its own start.
                        jsonParser.nextToken();
                        JsonToken currentToken = jsonParser.getCurrentToken();
                        // Same name-to-index table as the tree path. For example, collectionId
                        // gives 8 and is read with the string parser.
                        int c = -1;
                        try {
                            // Unlike the tree path, an unknown name here still has to consume its
                            // value, which the default case of the next switch does.
                            switch (currentName) {
                                case "zoomOutLink":
                                    c = 10;
                                    break;
                                case "subtext":
                                    c = 15;
                                    break;
                                case "analytics":
                                    c = 1;
                                    break;
                                case "zoomInLink":
                                    c = 5;
                                    break;
                                case "collectionActionList":
                                    c = 0;
                                    break;
                                case "text":
                                    c = 11;
                                    break;
                                case "type":
                                    c = 14;
                                    break;
                                case "items":
                                    c = 13;
                                    break;
                                case "version":
                                    c = 12;
                                    break;
                                case "timeToLive":
                                    c = 9;
                                    break;
                                case "itemTypeToActionMap":
                                    c = 2;
                                    break;
                                case "diagnosticContainer":
                                    c = 7;
                                    break;
                                case "presentationData":
                                    c = 6;
                                    break;
                                case "collectionId":
                                    c = 8;
                                    break;
                                case "actionConsequences":
                                    c = 3;
                                    break;
                                case "debugAttributes":
                                    c = 4;
                                    break;
                                default:
                                    break;
                            }
                            // A null value is a single VALUE_NULL token, so the null branches need
                            // no skip before the next field.
                            switch (c) {
                                case 0:
                                    if (currentToken != JsonToken.VALUE_NULL) {
                                        // ListParser reads the whole array from the current token,
                                        // passing each element to Action.Parser.
                                        ImmutableList collectionActionList = this.mActionListParser.parse(jsonParser);
                                        builder.collectionActionList = collectionActionList;
                                    } else {
                                        builder.collectionActionList = null;
                                    }
                                    break;
                                case 1:
                                    if (currentToken != JsonToken.VALUE_NULL) {
                                        Analytics analytics = this.mAnalyticsParser.parse(jsonParser);
                                        builder.analytics = analytics;
                                    } else {
                                        builder.analytics = null;
                                    }
                                    break;
                                case 2:
                                    if (currentToken != JsonToken.VALUE_NULL) {
                                        ImmutableMap<String, ImmutableList<Action>> itemTypeToActionMap = this.mItemTypeToActionMapParser.parse(jsonParser);
                                        builder.itemTypeToActionMap = itemTypeToActionMap;
                                    } else {
                                        builder.itemTypeToActionMap = null;
                                    }
                                    break;
                                case 3:
                                    if (currentToken != JsonToken.VALUE_NULL) {
                                        ImmutableList actionConsequences = this.mActionConsequencesParser.parse(jsonParser);
                                        builder.actionConsequences = actionConsequences;
                                    } else {
                                        builder.actionConsequences = null;
                                    }
                                    break;
                                case 4:
                                    if (currentToken != JsonToken.VALUE_NULL) {
                                        String debugAttributes = this.mStringParser.parse(jsonParser);
                                        builder.debugAttributes = debugAttributes;
                                    } else {
                                        builder.debugAttributes = null;
                                    }
                                    break;
                                case 5:
                                    if (currentToken != JsonToken.VALUE_NULL) {
                                        NavigationalAction zoomInLink = this.mNavigationalActionParser.parse(jsonParser);
                                        builder.zoomInLink = zoomInLink;
                                    } else {
                                        builder.zoomInLink = null;
                                    }
                                    break;
                                case 6:
                                    if (currentToken != JsonToken.VALUE_NULL) {
                                        PresentationData presentationData = this.mPresentationDataParser.parse(jsonParser);
                                        builder.presentationData = presentationData;
                                    } else {
                                        builder.presentationData = null;
                                    }
                                    break;
                                case 7:
                                    if (currentToken != JsonToken.VALUE_NULL) {
                                        DiagnosticContainer diagnosticContainer = this.mDiagnosticContainerParser.parse(jsonParser);
                                        builder.diagnosticContainer = diagnosticContainer;
                                    } else {
                                        builder.diagnosticContainer = null;
                                    }
                                    break;
                                case 8:
                                    if (currentToken != JsonToken.VALUE_NULL) {
                                        String collectionId = this.mStringParser.parse(jsonParser);
                                        builder.collectionId = collectionId;
                                    } else {
                                        builder.collectionId = null;
                                    }
                                    break;
                                case 9:
                                    if (currentToken != JsonToken.VALUE_NULL) {
                                        TimeToLive timeToLive = this.mTimeToLiveParser.parse(jsonParser);
                                        builder.timeToLive = timeToLive;
                                    } else {
                                        builder.timeToLive = null;
                                    }
                                    break;
                                case 10:
                                    if (currentToken != JsonToken.VALUE_NULL) {
                                        NavigationalAction zoomOutLink = this.mNavigationalActionParser.parse(jsonParser);
                                        builder.zoomOutLink = zoomOutLink;
                                    } else {
                                        builder.zoomOutLink = null;
                                    }
                                    break;
                                case 11:
                                    if (currentToken != JsonToken.VALUE_NULL) {
                                        String text = this.mStringParser.parse(jsonParser);
                                        builder.text = text;
                                    } else {
                                        builder.text = null;
                                    }
                                    break;
                                case 12:
                                    // As in the tree path, a null version is rejected by throwing,
                                    // and the catch lets the remaining fields still be read.
                                    if (currentToken == JsonToken.VALUE_NULL) {
                                        throw new JsonContractException("primitive field version can't be null");
                                    }
                                    // Reads the int from the value token reached above.
                                    builder.version = SimpleParsers.parsePrimitiveInt(jsonParser);
                                    break;
                                case 13:
                                    if (currentToken != JsonToken.VALUE_NULL) {
                                        Items items = this.mItemsParser.parse(jsonParser);
                                        builder.items = items;
                                    } else {
                                        builder.items = null;
                                    }
                                    break;
                                case 14:
                                    if (currentToken != JsonToken.VALUE_NULL) {
                                        CollectionType collectionType = this.mCollectionTypeParser.parse(jsonParser);
                                        builder.type = collectionType;
                                    } else {
                                        builder.type = null;
                                    }
                                    break;
                                case 15:
                                    if (currentToken != JsonToken.VALUE_NULL) {
                                        String subtext = this.mStringParser.parse(jsonParser);
                                        builder.subtext = subtext;
                                    } else {
                                        builder.subtext = null;
                                    }
                                    break;
                                default:
                                    // Unknown field: skip its value.
                                    jsonParser.skipChildren();
                                    break;
                            }
                        } catch (JsonContractException e) {
                            // With duplicate names this path handles every occurrence. A later
                            // good value overwrites an earlier one, but a later failing one is
                            // only logged, so the earlier value survives.
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, GeneratedOutlineSupport.outline26(currentName, " failed to parse when parsing AdsCarousel so we may drop this from the response (if field was required). Will try to continue parsing."));
                        }
                    }
                } else {
                    // Same required checks as the tree path, reached at the token that closes the
                    // object.
                    JsonParsingUtils.checkNotNull(builder.version, this, "version");
                    JsonParsingUtils.checkNotNull(builder.type, this, "type");
                    return new AdsCarousel(builder, null);
                }
            }
        }
    }

    /**
     * All state is stored by Collection's constructor. The Void parameter can only be null.
     */
    public AdsCarousel(AdsCarousel.Builder builder, Void unused) {
        super(builder);
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AdsCarousel)) {
            return false;
        }
        // After the AdsCarousel instanceof test, comparison is left to Collection.equals, since
        // this class declares no fields.
        return super.equals(obj);
    }

    public int hashCode() {
        // Arrays.hashCode over the single element gives 31 + super.hashCode(); for example, a
        // super hash of 0 gives 31. Objects equal under super.equals therefore still get equal
        // hashes.
        return Arrays.hashCode(new Object[]{Integer.valueOf(super.hashCode())});
    }

    public String toString() {
        // No fields are added to the helper, so the result is only the simple class name with
        // empty braces, AdsCarousel{}.
        return MoreObjects.toStringHelper(this).toString();
    }
}
