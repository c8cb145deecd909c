/*
 * Defines a Collection subtype that adds an int selected, along with a Jackson-based parser that
 * builds it from either a streaming JsonParser or an already-read JsonNode tree. Both parse entry
 * points wrap their work in a ServiceTypesProxy trace and hand off to a matching parseInternal.
 * Each parseInternal fills a mutable Builder field by field through shared sub-parsers, then calls
 * the private constructor. A JsonContractException from a single field is logged and skipped, so
 * one bad field does not abort the object. version and type are checked only after every field has
 * been read, and equals and hashCode combine the inherited result with selected.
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
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Represents SelectableTextLinks
 */
public class SelectableTextLinks extends Collection {

    /**
     * Mutable holder that parseInternal fills before the immutable object is built. Apart from
     * selected, every field the parser writes on it (collectionId, type, version and the rest)
     * comes from Collection.Builder. selected keeps Java's int default of 0 when the JSON has no
     * selected key or its value fails to parse.
     */
    public static class Builder extends Collection.Builder {

        /**
         * The selected of SelectableTextLinks.
         */
        public int selected;

    };

    /**
     * The selected of SelectableTextLinks.
     */
    public final int selected;
    /**
     * Private, so instances come only from Parser. The builder goes to Collection's constructor
     * for the inherited fields, and selected is copied last. Later changes to the builder do not
     * reach selected, since an int is copied by value.
     */
    private SelectableTextLinks(final Builder builder) {
        super(builder);
        this.selected = builder.selected;
    }

    /**
     * The {@link com.amazon.atv.discovery.SelectableTextLinks} JSON parser.
     */
    public static class Parser extends JacksonJsonParserBase<SelectableTextLinks> {

        /**
         * Sub-parsers built once in the constructor and reused by every parse call and by both
         * parseInternal variants. mNavigationalActionParser serves both zoomInLink and
         * zoomOutLink, and mStringParser serves debugAttributes, collectionId, text and subtext.
         */
        private final TimeToLive.Parser mTimeToLiveParser;
        private final EnumParser<CollectionType> mCollectionTypeParser;
        private final NavigationalAction.Parser mNavigationalActionParser;
        private final DiagnosticContainer.Parser mDiagnosticContainerParser;
        private final Items.Parser mItemsParser;
        private final ListParser<Action> mActionListParser;
        private final ListParser<ActionConsequence> mActionConsequencesParser;
        private final Analytics.Parser mAnalyticsParser;
        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
        private final PresentationData.Parser mPresentationDataParser;
        private final SimpleParsers.StringParser mStringParser;
        
        /**
         * All sub-parsers share the given ObjectMapper. The map parser gets its own Action.Parser
         * wrapped in a ListParser, so each itemTypeToActionMap value is read as a list of actions
         * under a string key.
         */
        public Parser(final ObjectMapper objectMapper) {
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

        @Override
        public SelectableTextLinks parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // Streaming entry point. The trace is begun before parsing and ended in finally, so it
            // is closed on success and on any thrown IOException or JsonContractException. Its
            // label differs from the tree path's, so the two can be told apart.
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("SelectableTextLinks:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        public SelectableTextLinks parse(final JsonNode rootNode) throws IOException, JsonContractException {
            // Tree entry point, using the same trace pattern as the streaming one under the
            // ParseTree label.
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("SelectableTextLinks:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * Precondition: the parser must already sit on the object's START_OBJECT token, as checked
         * next. Each key is matched to a builder field, and the matching sub-parser is called with
         * the parser on the value's first token. Keys may come in any order, and a repeated key
         * overwrites the earlier value.
         */
        private SelectableTextLinks parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final SelectableTextLinks.Builder builder = new SelectableTextLinks.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Advances one token per pass and stops when JsonValidator.isInsideObject rejects the
            // token, which ends the loop at the object's close.
            while (JsonValidator.isInsideObject(parser.nextToken()))
            {
                final JsonToken token = parser.getCurrentToken();
                // Only field names start work. Value tokens are consumed inside the switch by a
                // sub-parser or by skipChildren, so the next pass lands on the next key.
                if (token == JsonToken.FIELD_NAME)
                {
                    final String field = parser.getCurrentName();
                    // Moves from the key to its value, so value holds the value's first token for
                    // the null checks below to compare against.
                    parser.nextToken();
                    final JsonToken value = parser.getCurrentToken();
                    try {
                        switch (field) {


                            

                            case "collectionActionList":
                            {
                                // A JSON null sets the field to null explicitly rather than
                                // leaving it untouched, so a later "collectionActionList": null
                                // clears a list set by an earlier duplicate key. Every
                                // non-primitive case below follows this pattern.
                                if (value != JsonToken.VALUE_NULL) builder.collectionActionList = mActionListParser.parse(parser);
                                else builder.collectionActionList = null;
                                break;
                            }
                            

                            case "analytics":
                            {
                                if (value != JsonToken.VALUE_NULL) builder.analytics = mAnalyticsParser.parse(parser);
                                else builder.analytics = null;
                                break;
                            }
                            

                            case "itemTypeToActionMap":
                            {
                                if (value != JsonToken.VALUE_NULL) builder.itemTypeToActionMap = mItemTypeToActionMapParser.parse(parser);
                                else builder.itemTypeToActionMap = null;
                                break;
                            }
                            

                            case "actionConsequences":
                            {
                                if (value != JsonToken.VALUE_NULL) builder.actionConsequences = mActionConsequencesParser.parse(parser);
                                else builder.actionConsequences = null;
                                break;
                            }
                            

                            case "debugAttributes":
                            {
                                if (value != JsonToken.VALUE_NULL) builder.debugAttributes = mStringParser.parse(parser);
                                else builder.debugAttributes = null;
                                break;
                            }
                            

                            case "zoomInLink":
                            {
                                // zoomInLink and zoomOutLink share one NavigationalAction parser.
                                if (value != JsonToken.VALUE_NULL) builder.zoomInLink = mNavigationalActionParser.parse(parser);
                                else builder.zoomInLink = null;
                                break;
                            }
                            

                            case "presentationData":
                            {
                                if (value != JsonToken.VALUE_NULL) builder.presentationData = mPresentationDataParser.parse(parser);
                                else builder.presentationData = null;
                                break;
                            }
                            

                            case "diagnosticContainer":
                            {
                                if (value != JsonToken.VALUE_NULL) builder.diagnosticContainer = mDiagnosticContainerParser.parse(parser);
                                else builder.diagnosticContainer = null;
                                break;
                            }
                            

                            case "collectionId":
                            {
                                if (value != JsonToken.VALUE_NULL) builder.collectionId = mStringParser.parse(parser);
                                else builder.collectionId = null;
                                break;
                            }
                            

                            case "timeToLive":
                            {
                                if (value != JsonToken.VALUE_NULL) builder.timeToLive = mTimeToLiveParser.parse(parser);
                                else builder.timeToLive = null;
                                break;
                            }
                            

                            case "zoomOutLink":
                            {
                                if (value != JsonToken.VALUE_NULL) builder.zoomOutLink = mNavigationalActionParser.parse(parser);
                                else builder.zoomOutLink = null;
                                break;
                            }
                            

                            case "text":
                            {
                                if (value != JsonToken.VALUE_NULL) builder.text = mStringParser.parse(parser);
                                else builder.text = null;
                                break;
                            }
                            
                            case "version": {
                                // version cannot take null here. The exception thrown is caught
                                // below and logged, and the loop then moves on to the next key
                                // with version unchanged.
                                if (value != JsonToken.VALUE_NULL) builder.version = SimpleParsers.parsePrimitiveInt(parser);
                                else throw new JsonContractException("primitive field version can't be null");
                                break;
                            }

                            

                            case "items":
                            {
                                if (value != JsonToken.VALUE_NULL) builder.items = mItemsParser.parse(parser);
                                else builder.items = null;
                                break;
                            }
                            

                            case "type":
                            {
                                // The raw value is mapped through an EnumParser over
                                // CollectionType. type is one of the two fields checked after the
                                // loop.
                                if (value != JsonToken.VALUE_NULL) builder.type = mCollectionTypeParser.parse(parser);
                                else builder.type = null;
                                break;
                            }
                            
                            case "selected": {
                                // Same rule as version. For {"selected": null}, the exception is
                                // caught and logged, and builder.selected keeps its prior value,
                                // which is 0 if no earlier key set it.
                                if (value != JsonToken.VALUE_NULL) builder.selected = SimpleParsers.parsePrimitiveInt(parser);
                                else throw new JsonContractException("primitive field selected can't be null");
                                break;
                            }

                            

                            case "subtext":
                            {
                                if (value != JsonToken.VALUE_NULL) builder.subtext = mStringParser.parse(parser);
                                else builder.subtext = null;
                                break;
                            }
                            

                            default:
                            {
                                // Unknown keys are skipped. skipChildren passes over a nested
                                // object or array so its inner names are not read as this object's
                                // keys. For a scalar value it does nothing, and the next nextToken
                                // moves past it.
                                parser.skipChildren();
                            }
                        }
                    }
                    catch (final JsonContractException ex)
                    {
                        // Catching per field lets parsing continue with the rest of the object.
                        // The failure is reported through ServiceTypesProxy.exception with the
                        // field name in the message, and the builder field keeps whatever it held
                        // before.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, field + " failed to parse when parsing SelectableTextLinks so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }

            }
            // These run after the loop, so they see the final values whatever the key order.
            // version and type are the only fields checked here.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            // Built only once the checks above have run.
            return new SelectableTextLinks(builder);
        }

        /**
         * Tree counterpart of the streaming parseInternal, with the same field mapping, null rules
         * and per-field error handling. It reads values by name from the node instead of walking
         * tokens.
         */
        private SelectableTextLinks parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException
        {
            // Rejects a non-object root before any field is read.
            JsonParsingUtils.throwIfNotObject(jsonNode, "SelectableTextLinks");
            final SelectableTextLinks.Builder builder = new SelectableTextLinks.Builder();
            final Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext())
            {
                final String field = fieldNames.next();
                // value is never Java null here, because the name came from this node's own
                // fieldNames. A JSON null arrives as a null node and is detected by isNull().
                final JsonNode value = jsonNode.get(field);
                try {
                    // No default case: unknown keys fall through without action, since a tree
                    // needs no skipping to stay aligned.
                    switch (field) {


                        

                        case "collectionActionList":
                        {
                            if (!value.isNull()) builder.collectionActionList = mActionListParser.parse(value);
                            else builder.collectionActionList = null;
                            break;
                        }
                        

                        case "analytics":
                        {
                            if (!value.isNull()) builder.analytics = mAnalyticsParser.parse(value);
                            else builder.analytics = null;
                            break;
                        }
                        

                        case "itemTypeToActionMap":
                        {
                            if (!value.isNull()) builder.itemTypeToActionMap = mItemTypeToActionMapParser.parse(value);
                            else builder.itemTypeToActionMap = null;
                            break;
                        }
                        

                        case "actionConsequences":
                        {
                            if (!value.isNull()) builder.actionConsequences = mActionConsequencesParser.parse(value);
                            else builder.actionConsequences = null;
                            break;
                        }
                        

                        case "debugAttributes":
                        {
                            if (!value.isNull()) builder.debugAttributes = mStringParser.parse(value);
                            else builder.debugAttributes = null;
                            break;
                        }
                        

                        case "zoomInLink":
                        {
                            if (!value.isNull()) builder.zoomInLink = mNavigationalActionParser.parse(value);
                            else builder.zoomInLink = null;
                            break;
                        }
                        

                        case "presentationData":
                        {
                            if (!value.isNull()) builder.presentationData = mPresentationDataParser.parse(value);
                            else builder.presentationData = null;
                            break;
                        }
                        

                        case "diagnosticContainer":
                        {
                            if (!value.isNull()) builder.diagnosticContainer = mDiagnosticContainerParser.parse(value);
                            else builder.diagnosticContainer = null;
                            break;
                        }
                        

                        case "collectionId":
                        {
                            if (!value.isNull()) builder.collectionId = mStringParser.parse(value);
                            else builder.collectionId = null;
                            break;
                        }
                        

                        case "timeToLive":
                        {
                            if (!value.isNull()) builder.timeToLive = mTimeToLiveParser.parse(value);
                            else builder.timeToLive = null;
                            break;
                        }
                        

                        case "zoomOutLink":
                        {
                            if (!value.isNull()) builder.zoomOutLink = mNavigationalActionParser.parse(value);
                            else builder.zoomOutLink = null;
                            break;
                        }
                        

                        case "text":
                        {
                            if (!value.isNull()) builder.text = mStringParser.parse(value);
                            else builder.text = null;
                            break;
                        }
                        
                        case "version": {
                            // Null throws here too and is logged by the catch below, leaving
                            // version as it was.
                            if (!value.isNull()) builder.version = SimpleParsers.parsePrimitiveInt(value);
                            else throw new JsonContractException("primitive field version can't be null");
                            break;
                        }

                        

                        case "items":
                        {
                            if (!value.isNull()) builder.items = mItemsParser.parse(value);
                            else builder.items = null;
                            break;
                        }
                        

                        case "type":
                        {
                            if (!value.isNull()) builder.type = mCollectionTypeParser.parse(value);
                            else builder.type = null;
                            break;
                        }
                        
                        case "selected": {
                            // Same null rule as the streaming path. A missing or failed selected
                            // leaves the builder's 0 default.
                            if (!value.isNull()) builder.selected = SimpleParsers.parsePrimitiveInt(value);
                            else throw new JsonContractException("primitive field selected can't be null");
                            break;
                        }

                        

                        case "subtext":
                        {
                            if (!value.isNull()) builder.subtext = mStringParser.parse(value);
                            else builder.subtext = null;
                            break;
                        }
                        
                    }
                }
                catch (final JsonContractException ex) {
                    // Same log-and-continue handling as the streaming path, so the remaining names
                    // are still read.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, field + " failed to parse when parsing SelectableTextLinks so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Same post-loop checks of version and type as the streaming path.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return new SelectableTextLinks(builder);
        }

    }

    /**
     * <p>Compares the specified object with this SelectableTextLinks for equality.</p>
     *
     * <p>Returns {@code true} if and only if the specified object is also a SelectableTextLinks, the superclass
     * considers both equal, and both have the same value for {@code selected}.
     * Returns {@code false} otherwise.</p>
     *
     * @param o
     *         the object to compare for equality with this SelectableTextLinks
     * @return {@code true} if the specified object is equal to this SelectableTextLinks
     */
    @Override
    public boolean equals(final Object o) {
        // self check
        if (this == o) {
            return true;
        }

        // instanceof also rejects null, so equals(null) returns false.
        if (!(o instanceof SelectableTextLinks)) {
            return false;
        }
     
        final SelectableTextLinks builder = (SelectableTextLinks) o;
        // super.equals covers whatever Collection compares, and selected is the only field added
        // on top of it.
        return super.equals(o) && Objects.equal(this.selected, builder.selected);
    }

    @Override
    public int hashCode() {
        // Combines the inherited hash with selected, the same two parts equals compares. For a
        // super hash of 7 and selected 2, Arrays.hashCode gives 31*(31*1+7)+2 = 1180.
        return Arrays.hashCode(new Object[]{super.hashCode(), this.selected});
    }
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        // Only selected is added, so the output reads like SelectableTextLinks{selected=2}.
        toStringHelper.add("selected", this.selected);

        return toStringHelper.toString();
    }
}
