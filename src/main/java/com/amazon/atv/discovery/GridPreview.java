/*
 * Defines GridPreview, a Collection subtype with no state of its own, and a parser that builds it
 * from JSON. The Parser has two entry points: one reads a streaming JsonParser and one reads a
 * JsonNode tree. Each entry point opens a trace on the ServiceTypesProxy singleton, then hands off
 * to the matching parseInternal. Both parseInternal methods walk the object's fields, send each
 * known name to a child parser held in a Parser field, and store the result on one Builder. After
 * all fields are read, version and type are checked and the Builder goes to the private
 * constructor, which forwards it to Collection.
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

/**
 * Adds no fields, so equality, hashing and all stored values come from Collection through the
 * builder.
 */
public class GridPreview extends Collection {

    /**
     * GridPreview is not intended to be extended.
     */
    private GridPreview(final Builder builder) {
        // Passes the whole builder up. Within this file only the two parseInternal methods call
        // this constructor, and they do so after version and type have been checked.
        super(builder);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        // instanceof is false for null, so no separate null check is needed. Any other Collection
        // subtype is unequal here even if its Collection state matches.
        if (!(obj instanceof GridPreview)) {
            return false;
        }

        final GridPreview rhs = (GridPreview)obj;
        // All compared state lives in Collection, so once the type matches, super.equals decides
        // the result.
        return super.equals(rhs);
    }

    @Override
    public int hashCode() {
        // Wrapping the single value in an array gives 31 + super.hashCode(). For a super hash of
        // 5, the result is 31 * 1 + 5 = 36. Equal objects still get equal hashes, because equals
        // also defers to super.
        return Arrays.hashCode(new Object[] {
                super.hashCode(),
        });
    }

    @Override
    public String toString() {
        // No values are added to the helper, so the output is only the simple class name with
        // empty braces, "GridPreview{}". None of the Collection state appears in it.
        return MoreObjects.toStringHelper(this)
                .toString();
    }

    /** Parser for the GridPreview type. */
    public static class Parser extends JacksonJsonParserBase<GridPreview> {

        private final TimeToLive.Parser mTimeToLiveParser;
        private final EnumParser<CollectionType> mCollectionTypeParser;
        /**
         * Shared by zoomOutLink and zoomInLink, since both fields hold a NavigationalAction.
         */
        private final NavigationalAction.Parser mNavigationalActionParser;
        private final DiagnosticContainer.Parser mDiagnosticContainerParser;
        private final Items.Parser mItemsParser;
        private final ListParser<Action> mActionListParser;
        private final ListParser<ActionConsequence> mActionConsequencesParser;
        private final Analytics.Parser mAnalyticsParser;
        /**
         * Reads each key as a string and each value as a list of Action, giving an immutable map
         * of string keys to Action lists.
         */
        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
        private final PresentationData.Parser mPresentationDataParser;
        /**
         * One string parser serves debugAttributes, collectionId, text and subtext.
         */
        private final SimpleParsers.StringParser mStringParser;

        /** Constructs a Parser using the given mapper. */
        public Parser(final ObjectMapper mapper) {
            // The base class keeps the mapper, and the same mapper goes to every child parser
            // below that takes one. Each child parser is built once here and reused across parse
            // calls.
            super(mapper);

            mTimeToLiveParser = new TimeToLive.Parser(mapper);
            mCollectionTypeParser = new EnumParser<>(CollectionType.class);
            mNavigationalActionParser = new NavigationalAction.Parser(mapper);
            mDiagnosticContainerParser = new DiagnosticContainer.Parser(mapper);
            mItemsParser = new Items.Parser(mapper);
            mActionListParser = ListParser.newParser(new Action.Parser(mapper));
            mActionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(mapper));
            mAnalyticsParser = new Analytics.Parser(mapper);
            mItemTypeToActionMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, ListParser.newParser(new Action.Parser(mapper)));
            mPresentationDataParser = new PresentationData.Parser(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public GridPreview parse(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxyInstance = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Begin and end are paired through the returned token. The finally block ends the
            // trace even when parsing throws, so a failed parse still closes its trace.
            final Object traceToken = proxyInstance.beginTrace("GridPreview:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxyInstance.endTrace(traceToken);
            }
        }

        @Override
        public GridPreview parse(JsonNode jn) throws IOException, JsonContractException {
            final ServiceTypesProxy proxyInstance = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Uses a different label from the streaming path, so the two kinds of parse can be
            // told apart in traces.
            final Object traceToken = proxyInstance.beginTrace("GridPreview:ParseTree");
            try {
                return parseInternal(jn);
            } finally {
                proxyInstance.endTrace(traceToken);
            }
        }

        private GridPreview parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Precondition: the caller must leave the parser on the object's opening brace, not
            // before it, because the loop advances from that token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Each pass advances one token. The loop ends once the token no longer lies inside
            // this object, which is at its closing brace.
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                // Only a field name starts a step; any other token reached here is passed over.
                if (jp.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = jp.getCurrentName();
                // Moves onto the field's value. The captured token lets each case check for a JSON
                // null before it calls a child parser.
                jp.nextToken();
                final JsonToken token = jp.getCurrentToken();
                // The try sits inside the loop, so a contract error in one field is reported and
                // the loop goes on to the next token instead of abandoning the whole object.
                try {
                    // The locals are reset to null for every field, and each case reads only its
                    // own. A JSON null value therefore ends up as a null builder field.
                    Analytics localAnalytics = null;
                    PresentationData localPresentationData = null;
                    Items localItems = null;
                    CollectionType localType = null;
                    ImmutableList<Action> localCollectionActionList = null;
                    String localDebugAttributes = null;
                    TimeToLive localTimeToLive = null;
                    String localCollectionId = null;
                    DiagnosticContainer localDiagnosticContainer = null;
                    ImmutableList<ActionConsequence> localActionConsequences = null;
                    NavigationalAction localZoomOutLink = null;
                    NavigationalAction localZoomInLink = null;
                    String localText = null;
                    String localSubtext = null;
                    ImmutableMap<String, ImmutableList<Action>> localItemTypeToActionMap = null;
                    switch (fieldName) {
                        case "analytics":
                            if (token != JsonToken.VALUE_NULL) {
                                localAnalytics = mAnalyticsParser.parse(jp);
                            }
                            // The field is assigned even when the value was null, so with a
                            // repeated key the last one wins. For
                            // {"analytics":{...},"analytics":null}, analytics ends up null.
                            builder.analytics = localAnalytics;
                            break;
                        case "presentationData":
                            if (token != JsonToken.VALUE_NULL) {
                                localPresentationData = mPresentationDataParser.parse(jp);
                            }
                            builder.presentationData = localPresentationData;
                            break;
                        case "items":
                            if (token != JsonToken.VALUE_NULL) {
                                localItems = mItemsParser.parse(jp);
                            }
                            builder.items = localItems;
                            break;
                        case "type":
                            if (token != JsonToken.VALUE_NULL) {
                                localType = mCollectionTypeParser.parse(jp);
                            }
                            // type is required. A null value leaves it null here, and the check
                            // after the loop then rejects it.
                            builder.type = localType;
                            break;
                        case "collectionActionList":
                            if (token != JsonToken.VALUE_NULL) {
                                localCollectionActionList = mActionListParser.parse(jp);
                            }
                            builder.collectionActionList = localCollectionActionList;
                            break;
                        case "debugAttributes":
                            if (token != JsonToken.VALUE_NULL) {
                                localDebugAttributes = mStringParser.parse(jp);
                            }
                            builder.debugAttributes = localDebugAttributes;
                            break;
                        case "timeToLive":
                            if (token != JsonToken.VALUE_NULL) {
                                localTimeToLive = mTimeToLiveParser.parse(jp);
                            }
                            builder.timeToLive = localTimeToLive;
                            break;
                        case "collectionId":
                            if (token != JsonToken.VALUE_NULL) {
                                localCollectionId = mStringParser.parse(jp);
                            }
                            builder.collectionId = localCollectionId;
                            break;
                        case "diagnosticContainer":
                            if (token != JsonToken.VALUE_NULL) {
                                localDiagnosticContainer = mDiagnosticContainerParser.parse(jp);
                            }
                            builder.diagnosticContainer = localDiagnosticContainer;
                            break;
                        case "actionConsequences":
                            if (token != JsonToken.VALUE_NULL) {
                                localActionConsequences = mActionConsequencesParser.parse(jp);
                            }
                            builder.actionConsequences = localActionConsequences;
                            break;
                        case "zoomOutLink":
                            if (token != JsonToken.VALUE_NULL) {
                                localZoomOutLink = mNavigationalActionParser.parse(jp);
                            }
                            builder.zoomOutLink = localZoomOutLink;
                            break;
                        case "zoomInLink":
                            if (token != JsonToken.VALUE_NULL) {
                                localZoomInLink = mNavigationalActionParser.parse(jp);
                            }
                            builder.zoomInLink = localZoomInLink;
                            break;
                        case "text":
                            if (token != JsonToken.VALUE_NULL) {
                                localText = mStringParser.parse(jp);
                            }
                            builder.text = localText;
                            break;
                        case "subtext":
                            if (token != JsonToken.VALUE_NULL) {
                                localSubtext = mStringParser.parse(jp);
                            }
                            builder.subtext = localSubtext;
                            break;
                        case "itemTypeToActionMap":
                            if (token != JsonToken.VALUE_NULL) {
                                localItemTypeToActionMap = mItemTypeToActionMapParser.parse(jp);
                            }
                            builder.itemTypeToActionMap = localItemTypeToActionMap;
                            break;
                        case "version":
                            // Unlike the other fields, null is an error here. The exception is
                            // thrown inside the try, so it is only reported, and the builder keeps
                            // any version set by an earlier key. For {"version":3,"version":null},
                            // the result has version 3.
                            if (token == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null");
                            } else {
                                builder.version = SimpleParsers.parsePrimitiveInt(jp);
                            }
                            break;
                        default:
                            // Skips an unknown field's nested object or array as a whole, so its
                            // inner field names are not mistaken for GridPreview fields. For a
                            // scalar value it does nothing, and the next nextToken moves past it.
                            jp.skipChildren();
                            break;
                    }
                } catch (final JsonContractException jce) {
                    // The error is reported through the proxy rather than rethrown. The builder
                    // field for this name keeps whatever value it held before.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing GridPreview so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Only version and type are checked; every other field may be absent or null. If the
            // version key never appeared, the field was never assigned and fails here.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return new GridPreview(builder);
        }

        private GridPreview parseInternal(final JsonNode jn) throws IOException, JsonContractException {
            // Rejects a node that is not an object before any field is read, so a top-level array
            // or null fails at once.
            JsonParsingUtils.throwIfNotObject(jn, "GridPreview");
            final Builder builder = new Builder();

            // Only keys present in the node are visited, so absent fields stay at the builder's
            // defaults.
            final Iterator<String> fieldNames = jn.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldNode = jn.get(fieldName);
                // Uses the same per-field recovery as the streaming path: a contract error is
                // reported and the next name is tried.
                try {
                    Analytics localAnalytics = null;
                    PresentationData localPresentationData = null;
                    Items localItems = null;
                    CollectionType localType = null;
                    ImmutableList<Action> localCollectionActionList = null;
                    String localDebugAttributes = null;
                    TimeToLive localTimeToLive = null;
                    String localCollectionId = null;
                    DiagnosticContainer localDiagnosticContainer = null;
                    ImmutableList<ActionConsequence> localActionConsequences = null;
                    NavigationalAction localZoomOutLink = null;
                    NavigationalAction localZoomInLink = null;
                    String localText = null;
                    String localSubtext = null;
                    ImmutableMap<String, ImmutableList<Action>> localItemTypeToActionMap = null;
                    switch (fieldName) {
                        case "analytics":
                            // isNull is true for a JSON null value. In that case null is stored
                            // and the child parser is never called.
                            if (!(fieldNode.isNull())) {
                                localAnalytics = mAnalyticsParser.parse(fieldNode);
                            }
                            builder.analytics = localAnalytics;
                            break;
                        case "presentationData":
                            if (!(fieldNode.isNull())) {
                                localPresentationData = mPresentationDataParser.parse(fieldNode);
                            }
                            builder.presentationData = localPresentationData;
                            break;
                        case "items":
                            if (!(fieldNode.isNull())) {
                                localItems = mItemsParser.parse(fieldNode);
                            }
                            builder.items = localItems;
                            break;
                        case "type":
                            if (!(fieldNode.isNull())) {
                                localType = mCollectionTypeParser.parse(fieldNode);
                            }
                            // A null type is stored as null here and is caught by the
                            // required-field check after the loop.
                            builder.type = localType;
                            break;
                        case "collectionActionList":
                            if (!(fieldNode.isNull())) {
                                localCollectionActionList = mActionListParser.parse(fieldNode);
                            }
                            builder.collectionActionList = localCollectionActionList;
                            break;
                        case "debugAttributes":
                            if (!(fieldNode.isNull())) {
                                localDebugAttributes = mStringParser.parse(fieldNode);
                            }
                            builder.debugAttributes = localDebugAttributes;
                            break;
                        case "timeToLive":
                            if (!(fieldNode.isNull())) {
                                localTimeToLive = mTimeToLiveParser.parse(fieldNode);
                            }
                            builder.timeToLive = localTimeToLive;
                            break;
                        case "collectionId":
                            if (!(fieldNode.isNull())) {
                                localCollectionId = mStringParser.parse(fieldNode);
                            }
                            builder.collectionId = localCollectionId;
                            break;
                        case "diagnosticContainer":
                            if (!(fieldNode.isNull())) {
                                localDiagnosticContainer = mDiagnosticContainerParser.parse(fieldNode);
                            }
                            builder.diagnosticContainer = localDiagnosticContainer;
                            break;
                        case "actionConsequences":
                            if (!(fieldNode.isNull())) {
                                localActionConsequences = mActionConsequencesParser.parse(fieldNode);
                            }
                            builder.actionConsequences = localActionConsequences;
                            break;
                        case "zoomOutLink":
                            if (!(fieldNode.isNull())) {
                                localZoomOutLink = mNavigationalActionParser.parse(fieldNode);
                            }
                            builder.zoomOutLink = localZoomOutLink;
                            break;
                        case "zoomInLink":
                            if (!(fieldNode.isNull())) {
                                localZoomInLink = mNavigationalActionParser.parse(fieldNode);
                            }
                            builder.zoomInLink = localZoomInLink;
                            break;
                        case "text":
                            if (!(fieldNode.isNull())) {
                                localText = mStringParser.parse(fieldNode);
                            }
                            builder.text = localText;
                            break;
                        case "subtext":
                            if (!(fieldNode.isNull())) {
                                localSubtext = mStringParser.parse(fieldNode);
                            }
                            builder.subtext = localSubtext;
                            break;
                        case "itemTypeToActionMap":
                            if (!(fieldNode.isNull())) {
                                localItemTypeToActionMap = mItemTypeToActionMapParser.parse(fieldNode);
                            }
                            builder.itemTypeToActionMap = localItemTypeToActionMap;
                            break;
                        case "version":
                            // A null version throws inside the try, so it is only reported and
                            // version keeps its earlier state. The check after the loop then deals
                            // with a version that was never set.
                            if (fieldNode.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(fieldNode);
                            break;
                        default:
                            // Unknown names need no skipping here, because each child node is a
                            // separate tree and reading one does not move past another.
                            break;
                    }
                } catch (final JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing GridPreview so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Applies the same two required-field checks as the streaming path before the
            // constructor runs.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return new GridPreview(builder);
        }
    }

    /**
     * Exposed builder interface for GridPreview.
     */
    public static class Builder extends Collection.Builder {

    }
}
