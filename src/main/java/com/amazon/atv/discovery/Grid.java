/*
 * Turns a JSON object into an immutable Grid, a Collection subtype that adds no fields of its own,
 * so every parsed value lands in builder fields inherited from Collection.Builder. Grid.Parser has
 * two entry points: one reads a streaming JsonParser and one reads an already built JsonNode tree.
 * Each entry point wraps its work in a trace and delegates to a matching parseInternal. That
 * method walks the object's fields, hands each known field to a sub-parser held in a final field,
 * and fills one Builder. A JsonContractException on one field is reported and skipped rather than
 * aborting. Only after every field is read are version and type checked as required, and then the
 * Grid is built.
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
 * Grid holds no state beyond Collection, so equality, hashing and construction all defer to the
 * superclass apart from the Grid type check in equals.
 */
@SuppressWarnings({"UnusedDeclaration", "unused"})
public class Grid extends Collection {

    // Being private, this constructor is reachable only from code nested in Grid, which here means
    // Parser, and it always receives a Builder that has already been filled.
    private Grid(Builder builder) {
        super(builder);
    }

    // Declares nothing itself, so every builder field the parser assigns, from analytics through
    // timeToLive, is inherited from Collection.Builder.
    public static class Builder extends Collection.Builder {}


    // The instanceof check runs before the superclass comparison, so a plain Collection or any
    // non-Grid object is unequal to a Grid however its shared fields compare. Only two Grids reach
    // super.equals.
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Grid)) {
            return false;
        }
        Grid other = (Grid) obj;
        return super.equals(obj);
    }

    // Arrays.hashCode over a one-element array yields 31 + super.hashCode(). For example, a
    // superclass hash of 10 gives 41, so Grids that are equal under super.equals still hash alike.
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{super.hashCode()});
    }

    // MoreObjects.toStringHelper with no added values prints only the simple class name and empty
    // braces, giving Grid{} for every instance.
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .toString();
    }

    // Every sub-parser is created once in the constructor and kept in a final field, so one Parser
    // instance serves any number of parse calls without rebuilding them.
    public static class Parser extends JacksonJsonParserBase<Grid> {


        private final TimeToLive.Parser mTimeToLiveParser;
        private final EnumParser<CollectionType> mCollectionTypeParser;
        private final NavigationalAction.Parser mNavigationalActionParser;
        private final DiagnosticContainer.Parser mDiagnosticContainerParser;
        private final Items.Parser mItemsParser;
        private final ListParser<Action> mActionListParser;
        private final ListParser<ActionConsequence> mActionConsequencesParser;
        private final Analytics.Parser mAnalyticsParser;
        /**
         * Map keys go through the shared string parser, and each value is parsed as a list of
         * Action. That list uses its own Action.Parser instance, separate from the one inside
         * mActionListParser.
         */
        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
        private final PresentationData.Parser mPresentationDataParser;
        private final SimpleParsers.StringParser mStringParser;

        /**
         * Each sub-parser that takes a mapper receives the same ObjectMapper handed to the base
         * class. The enum parser needs only CollectionType.class.
         */
        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            mTimeToLiveParser = new TimeToLive.Parser(objectMapper);
            mCollectionTypeParser = new EnumParser<>(CollectionType.class);
            mNavigationalActionParser = new NavigationalAction.Parser(objectMapper);
            mDiagnosticContainerParser = new DiagnosticContainer.Parser(objectMapper);
            mItemsParser = new Items.Parser(objectMapper);
            mActionListParser = ListParser.newParser(new Action.Parser(objectMapper));
            mActionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(objectMapper));
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mItemTypeToActionMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, ListParser.newParser(new Action.Parser(objectMapper)));
            mPresentationDataParser = new PresentationData.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * The trace handle from beginTrace is passed back to endTrace in finally, so the trace
         * ends even when parseInternal throws IOException or JsonContractException. The caller
         * must leave jp on the object's START_OBJECT token.
         */
        @Override
        public Grid parse(JsonParser jp) throws IOException,
                JsonParseException, JsonContractException {
            Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("Grid:Parse");
            try {
                return parseInternal(jp);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }

        /**
         * Tree entry point, traced under its own label so tree and streaming parses can be told
         * apart. It has the same finally guarantee as the streaming entry.
         */
        @Override
        public Grid parse(JsonNode jn) throws IOException, JsonContractException {
            Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("Grid:ParseTree");
            try {
                return parseInternal(jn);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }

        /**
         * Fields are visited in the node's own order. A name that matches no case is ignored, and
         * nothing needs skipping because the whole tree is already in memory.
         */
        private Grid parseInternal(JsonNode jn) throws IOException, JsonContractException {
            // Rejects non-object input before a Builder is made, naming Grid in the failure.
            JsonParsingUtils.throwIfNotObject(jn, Grid.class.getSimpleName());
            Builder builder = new Builder();

            Iterator<String> fieldNames = jn.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                // The name comes straight from the node's own field iterator, so get returns that
                // field's value. A JSON null arrives as a null node, which the isNull tests below
                // detect.
                JsonNode subNode = jn.get(fieldName);

                try {
                    switch(fieldName) {

                        case "analytics": {
                            Analytics analytics = null;
                            // An explicit JSON null stores null in the builder without calling the
                            // sub-parser. Every optional field below follows the same pattern.
                            if (!subNode.isNull()) {
                                analytics = mAnalyticsParser.parse(subNode);
                            }
                            builder.analytics = analytics;
                            } break;
                        case "type": {
                            CollectionType type = null;
                            if (!subNode.isNull()) {
                                type = mCollectionTypeParser.parse(subNode);
                            }
                            builder.type = type;
                            } break;
                        case "zoomInLink": {
                            NavigationalAction zoomInLink = null;
                            if (!subNode.isNull()) {
                                zoomInLink = mNavigationalActionParser.parse(subNode);
                            }
                            builder.zoomInLink = zoomInLink;
                            } break;
                        case "actionConsequences": {
                            ImmutableList<ActionConsequence> actionConsequences = null;
                            if (!subNode.isNull()) {
                                actionConsequences = mActionConsequencesParser.parse(subNode);
                            }
                            builder.actionConsequences = actionConsequences;
                            } break;
                        case "collectionId": {
                            String collectionId = null;
                            if (!subNode.isNull()) {
                                collectionId = mStringParser.parse(subNode);
                            }
                            builder.collectionId = collectionId;
                            } break;
                        case "debugAttributes": {
                            String debugAttributes = null;
                            if (!subNode.isNull()) {
                                debugAttributes = mStringParser.parse(subNode);
                            }
                            builder.debugAttributes = debugAttributes;
                            } break;
                        case "version": {
                            // version is the only primitive field, so a JSON null cannot be stored
                            // and throws instead. The catch below only reports it, which leaves
                            // version as the builder had it for the required check after the loop.
                            if (!subNode.isNull()) {
                                int version = SimpleParsers.parsePrimitiveInt(subNode);
                                builder.version = version;
                            } else {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            } break;
                        case "subtext": {
                            String subtext = null;
                            if (!subNode.isNull()) {
                                subtext = mStringParser.parse(subNode);
                            }
                            builder.subtext = subtext;
                            } break;
                        case "zoomOutLink": {
                            NavigationalAction zoomOutLink = null;
                            if (!subNode.isNull()) {
                                zoomOutLink = mNavigationalActionParser.parse(subNode);
                            }
                            builder.zoomOutLink = zoomOutLink;
                            } break;
                        case "itemTypeToActionMap": {
                            ImmutableMap<String,ImmutableList<Action>> itemTypeToActionMap = null;
                            if (!subNode.isNull()) {
                                itemTypeToActionMap = mItemTypeToActionMapParser.parse(subNode);
                            }
                            builder.itemTypeToActionMap = itemTypeToActionMap;
                            } break;
                        case "collectionActionList": {
                            ImmutableList<Action> collectionActionList = null;
                            if (!subNode.isNull()) {
                                collectionActionList = mActionListParser.parse(subNode);
                            }
                            builder.collectionActionList = collectionActionList;
                            } break;
                        case "text": {
                            String text = null;
                            if (!subNode.isNull()) {
                                text = mStringParser.parse(subNode);
                            }
                            builder.text = text;
                            } break;
                        case "items": {
                            Items items = null;
                            if (!subNode.isNull()) {
                                items = mItemsParser.parse(subNode);
                            }
                            builder.items = items;
                            } break;
                        case "presentationData": {
                                PresentationData presentationData = null;
                                if (!subNode.isNull()) {
                                    presentationData = mPresentationDataParser.parse(subNode);
                                }
                                builder.presentationData = presentationData;
                            } break;
                        case "diagnosticContainer": {
                                DiagnosticContainer diagnosticContainer = null;
                                if (!subNode.isNull()) {
                                    diagnosticContainer = mDiagnosticContainerParser.parse(subNode);
                                }
                                builder.diagnosticContainer = diagnosticContainer;
                            } break;
                        case "timeToLive": {
                                TimeToLive timeToLive = null;
                                if (!subNode.isNull()) {
                                    timeToLive = mTimeToLiveParser.parse(subNode);
                                }
                                builder.timeToLive = timeToLive;
                            } break;
                    }
                }
                catch(JsonContractException ex) {
                    // The failure is confined to this one field. The report is the field name
                    // followed by the fixed text, for example "version failed to parse when
                    // parsing Grid so we may drop…". It is sent through ServiceTypesProxy, and the
                    // loop continues with the next field, leaving this builder field as it was.
                    StringBuilder sb = new StringBuilder();
                    sb.append(" failed to parse when parsing ");
                    sb.append(Grid.class.getSimpleName());
                    sb.append(" so we may drop this from the response (if field was required). ");
                    sb.append("Will try to continue parsing.");
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + sb.toString());
                }
            }
            // The required checks run only after every field has been read, so input order doesn't
            // matter. A type sent as null, or one whose parse failed, reaches this check without a
            // parsed value.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return new Grid(builder);
        }

        /**
         * Each loop step advances one token and stops once JsonValidator.isInsideObject rejects
         * it. Only FIELD_NAME tokens start work, and each sub-parser receives jp positioned on the
         * first token of its value.
         */
        private Grid parseInternal(JsonParser jp) throws IOException,
                JsonParseException, JsonContractException {
            JsonToken token;
            Builder builder = new Builder();
            // Precondition: jp must already sit on START_OBJECT. This method checks that token but
            // never advances to it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            while (JsonValidator.isInsideObject(token = jp.nextToken()))  {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                // If a name repeats, the later assignment overwrites the builder field. For
                // example, two "text" fields keep the second value unless the second one fails to
                // parse.
                String fieldName = jp.getCurrentName();
                // Steps from the name onto its value, so token shows whether the value is
                // VALUE_NULL before any sub-parser consumes it.
                token = jp.nextToken();
                try {
                    switch(fieldName) {
                        case "analytics": {
                            Analytics analytics = null;
                            // The VALUE_NULL token is left unconsumed here, and the next loop step
                            // moves past it. A sub-parser is called only for a non-null value.
                            if (token != JsonToken.VALUE_NULL) {
                                analytics = mAnalyticsParser.parse(jp);
                            }
                            builder.analytics = analytics;
                            } break;
                        case "type": {
                            CollectionType type = null;
                            if (token != JsonToken.VALUE_NULL) {
                                type = mCollectionTypeParser.parse(jp);
                            }
                            builder.type = type;
                            } break;
                        case "zoomInLink": {
                            NavigationalAction zoomInLink = null;
                            if (token != JsonToken.VALUE_NULL) {
                                zoomInLink = mNavigationalActionParser.parse(jp);
                            }
                            builder.zoomInLink = zoomInLink;
                            } break;
                        case "actionConsequences": {
                            ImmutableList<ActionConsequence> actionConsequences = null;
                            if (token != JsonToken.VALUE_NULL) {
                                actionConsequences = mActionConsequencesParser.parse(jp);
                            }
                            builder.actionConsequences = actionConsequences;
                            } break;
                        case "collectionId": {
                            String collectionId = null;
                            if (token != JsonToken.VALUE_NULL) {
                                collectionId = mStringParser.parse(jp);
                            }
                            builder.collectionId = collectionId;
                            } break;
                        case "debugAttributes": {
                            String debugAttributes = null;
                            if (token != JsonToken.VALUE_NULL) {
                                debugAttributes = mStringParser.parse(jp);
                            }
                            builder.debugAttributes = debugAttributes;
                            } break;
                        case "version": {
                            // Same rule as in the tree path: a null version throws, the catch
                            // reports it, and the required check after the loop still sees version
                            // unset.
                            if (token != JsonToken.VALUE_NULL) {
                                int version = SimpleParsers.parsePrimitiveInt(jp);
                                builder.version = version;
                            } else {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            } break;
                        case "subtext": {
                            String subtext = null;
                            if (token != JsonToken.VALUE_NULL) {
                                subtext = mStringParser.parse(jp);
                            }
                            builder.subtext = subtext;
                            } break;
                        case "zoomOutLink": {
                            NavigationalAction zoomOutLink = null;
                            if (token != JsonToken.VALUE_NULL) {
                                zoomOutLink = mNavigationalActionParser.parse(jp);
                            }
                            builder.zoomOutLink = zoomOutLink;
                            } break;
                        case "itemTypeToActionMap": {
                            ImmutableMap<String, ImmutableList<Action>> itemTypeToActionMap = null;
                            if (token != JsonToken.VALUE_NULL) {
                                itemTypeToActionMap = mItemTypeToActionMapParser.parse(jp);
                            }
                            builder.itemTypeToActionMap = itemTypeToActionMap;
                            } break;
                        case "collectionActionList": {
                            ImmutableList<Action> collectionActionList = null;
                            if (token != JsonToken.VALUE_NULL) {
                                collectionActionList = mActionListParser.parse(jp);
                            }
                            builder.collectionActionList = collectionActionList;
                            } break;
                        case "text": {
                            String text = null;
                            if (token != JsonToken.VALUE_NULL) {
                                text = mStringParser.parse(jp);
                            }
                            builder.text = text;
                            } break;
                        case "items": {
                            Items items = null;
                            if (token != JsonToken.VALUE_NULL) {
                                items = mItemsParser.parse(jp);
                            }
                            builder.items = items;
                            } break;
                        case "presentationData": {
                            PresentationData presentationData = null;
                            if (token != JsonToken.VALUE_NULL) {
                                presentationData = mPresentationDataParser.parse(jp);
                            }
                            builder.presentationData = presentationData;
                            } break;
                        case "diagnosticContainer": {
                            DiagnosticContainer diagnosticContainer = null;
                            if (token != JsonToken.VALUE_NULL) {
                                diagnosticContainer = mDiagnosticContainerParser.parse(jp);
                            }
                            builder.diagnosticContainer = diagnosticContainer;
                            } break;
                        case "timeToLive": {
                            TimeToLive timeToLive = null;
                            if (token != JsonToken.VALUE_NULL) {
                                timeToLive = mTimeToLiveParser.parse(jp);
                            }
                            builder.timeToLive = timeToLive;
                            } break;
                        // skipChildren jumps over a nested object or array so its inner FIELD_NAME
                        // tokens are not read as Grid's own. For a scalar value it does nothing,
                        // since that value is a single token. With
                        // {"extra":{"version":null},"version":2}, skipping stops the inner null
                        // from being taken as Grid's version.
                        default: jp.skipChildren();
                    }
                } catch (JsonContractException ex) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(" failed to parse when parsing ");
                    sb.append(Grid.class.getSimpleName());
                    sb.append(" so we may drop this from the response (if field was required). ");
                    sb.append("Will try to continue parsing.");
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + sb.toString());
                }
            }
            // Same post-loop requirement as the tree path, applied after the closing token has
            // been reached.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return new Grid(builder);
        }
    }
}
