/*
 * Represents a tile as a Collection with no fields of its own, and builds one from JSON given
 * either as a Jackson tree node or through a streaming JsonParser. Both parse paths fill a Builder
 * field by field, using one sub-parser per field kind. A JSON null becomes a null field, and a
 * field whose contract check fails is reported before parsing moves on to the next field. The
 * required version and type are then checked and the Tile is built. Each public parse opens a
 * trace on the shared ServiceTypesProxy and ends it in a finally block. Equality and hash code
 * defer to Collection once the object is known to be a Tile.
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
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class Tile extends Collection {

    // Standard constructor
    public Tile(final Builder builder) {
        // Passes the builder up unchanged; Tile adds no state, so everything Parser put into the
        // builder reaches the object only through Collection's constructor.
        super(builder);
    }

    /**
     * Anything that is not a Tile is unequal, even a plain Collection with the same contents;
     * otherwise the answer is Collection.equals.
     */
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof Tile)) {
            return false;
        }
        final Tile other = (Tile) obj;
        return super.equals(other);
    }

    /**
     * Arrays.hashCode over a one-element array yields 31 + the Collection hash, e.g. a super hash
     * of 5 gives 31 * 1 + 5 = 36.
     */
    public int hashCode() {
        return Arrays.hashCode(new Object[] {
            super.hashCode(),
        });
    }

    /**
     * Prints only the class name with empty braces, Tile{}, and none of the inherited fields.
     */
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .toString();
    }

    /**
     * Holds one reusable parser per field kind, created once in the constructor and shared by both
     * parse paths; no other state is kept between calls.
     */
    public static class Parser extends JacksonJsonParserBase<Tile> {
        // Parsers of inner classes
        private final TimeToLive.Parser mTimeToLiveParser;
        /**
         * Maps the JSON type value to a CollectionType constant.
         */
        private final EnumParser<CollectionType> mCollectionTypeParser;
        /**
         * Shared by the zoomInLink and zoomOutLink fields.
         */
        private final NavigationalAction.Parser mNavigationalActionParser;
        private final DiagnosticContainer.Parser mDiagnosticContainerParser;
        private final Items.Parser mItemsParser;
        /**
         * Parses collectionActionList as a list of Action.
         */
        private final ListParser<Action> mActionListParser;
        private final ListParser<ActionConsequence> mActionConsequencesParser;
        private final Analytics.Parser mAnalyticsParser;
        /**
         * Parses itemTypeToActionMap: string keys, each mapped to a list of Action through its own
         * Action.Parser, separate from the one inside mActionListParser.
         */
        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
        private final PresentationData.Parser mPresentationDataParser;


        // Parsers of primitive fields
        private final SimpleParsers.StringParser mStringParser;


        // Constructors
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mTimeToLiveParser = new TimeToLive.Parser(objectMapper);
            mCollectionTypeParser = new EnumParser<CollectionType>(CollectionType.class);
            mNavigationalActionParser = new NavigationalAction.Parser(objectMapper);
            mDiagnosticContainerParser = new DiagnosticContainer.Parser(objectMapper);
            mItemsParser = new Items.Parser(objectMapper);
            mActionListParser = ListParser.newParser(new Action.Parser(objectMapper));
            mActionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(objectMapper));
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mItemTypeToActionMapParser =
                    MapParser.newParser(SimpleParsers.StringParser.INSTANCE, ListParser.newParser(new Action.Parser(objectMapper)));
            mPresentationDataParser = new PresentationData.Parser(objectMapper);

            // Primitive fields
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        // -------------------------------------------------------------------
        // Parse from JsonNode (ObjectNode, ArrayNode)
        // -------------------------------------------------------------------
        @Override
        public Tile parse(final com.fasterxml.jackson.databind.JsonNode node)throws IOException, JsonContractException {
            // Opens a trace labelled Tile:ParseTree; the finally block ends it whether
            // parseInternal returns or throws, so begin and end calls stay paired.
            final ServiceTypesProxy _proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object _parseTrace = _proxy.beginTrace("Tile:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                _proxy.endTrace(_parseTrace);
            }
        }

        // -------------------------------------------------------------------
        // Common parsing logic
        // -------------------------------------------------------------------
        private Tile parseInternal(final com.fasterxml.jackson.databind.JsonNode node)
                throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any field is read, so arrays and
            // scalars never reach the loop.
            JsonParsingUtils.throwIfNotObject(node, "Tile");
            final Builder builder = new Builder();
            // Key order in the input does not matter: each name is matched on its own, and
            // required fields are checked only after the loop.
            final Iterator<String> fieldNames = node.fieldNames();
            String fieldName;

            while (fieldNames.hasNext()) {
                fieldName = fieldNames.next();
                final com.fasterxml.jackson.databind.JsonNode fieldValue = node.get(fieldName);
                // The try covers a single field, so a JsonContractException from any sub-parser
                // loses only that field; an IOException is not caught and ends the whole parse.
                try {
                    switch (fieldName) {
                        case "actionConsequences":
                            // An explicit JSON null sets the field to null, the same result as
                            // leaving the key out; only non-null values reach the sub-parser.
                            builder.actionConsequences =
                                    (fieldValue.isNull()) ? null : mActionConsequencesParser.parse(fieldValue);
                            break;
                        case "analytics":
                            builder.analytics = (fieldValue.isNull()) ? null : mAnalyticsParser.parse(fieldValue);
                            break;
                        case "collectionActionList":
                            builder.collectionActionList =
                                    (fieldValue.isNull()) ? null : mActionListParser.parse(fieldValue);
                            break;
                        case "collectionId":
                            builder.collectionId = (fieldValue.isNull()) ? null : mStringParser.parse(fieldValue);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = (fieldValue.isNull()) ? null : mStringParser.parse(fieldValue);
                            break;
                        case "diagnosticContainer":
                            builder.diagnosticContainer =
                                    (fieldValue.isNull()) ? null : mDiagnosticContainerParser.parse(fieldValue);
                            break;
                        case "itemTypeToActionMap":
                            builder.itemTypeToActionMap =
                                    (fieldValue.isNull()) ? null : mItemTypeToActionMapParser.parse(fieldValue);
                            break;
                        case "items":
                            builder.items = (fieldValue.isNull()) ? null : mItemsParser.parse(fieldValue);
                            break;
                        case "presentationData":
                            builder.presentationData =
                                    (fieldValue.isNull()) ? null : mPresentationDataParser.parse(fieldValue);
                            break;
                        case "subtext":
                            builder.subtext = (fieldValue.isNull()) ? null : mStringParser.parse(fieldValue);
                            break;
                        case "text":
                            builder.text = (fieldValue.isNull()) ? null : mStringParser.parse(fieldValue);
                            break;
                        case "timeToLive":
                            builder.timeToLive = (fieldValue.isNull()) ? null : mTimeToLiveParser.parse(fieldValue);
                            break;
                        case "type":
                            builder.type = (fieldValue.isNull()) ? null : mCollectionTypeParser.parse(fieldValue);
                            break;
                        case "version":
                            // Null is refused for version rather than stored; the throw lands in
                            // the catch below, is reported, and version keeps whatever the builder
                            // already held.
                            if (fieldValue.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(fieldValue);
                            break;
                        case "zoomInLink":
                            builder.zoomInLink =
                                    (fieldValue.isNull()) ? null : mNavigationalActionParser.parse(fieldValue);
                            break;
                        case "zoomOutLink":
                            builder.zoomOutLink =
                                    (fieldValue.isNull()) ? null : mNavigationalActionParser.parse(fieldValue);
                            break;
                        // Unknown keys are ignored; in tree form their values are already read in
                        // full, so nothing needs skipping.
                        default:
                            break;
                    }
                } catch (final JsonContractException ex) {
                    // Reports the failure under the field's name through the proxy and lets the
                    // loop continue with the next key instead of rethrowing.
                    final ServiceTypesProxy _proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    _proxy.exception(ex,
                            fieldName + " failed to parse when parsing Tile"
                            + " so we may drop this from the response (if field was required)."
                            + " Will try to continue parsing.");
                }
            }
            // These checks run after every key has been seen, so a version or type that was
            // missing, or whose parse failed above, is still examined here.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return new Tile(builder);
        }

        // -------------------------------------------------------------------
        // Parse from JsonParser
        // -------------------------------------------------------------------
        @Override
        public Tile parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // Same trace pairing as the tree path, under the label Tile:Parse.
            final ServiceTypesProxy _proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object _parseTrace = _proxy.beginTrace("Tile:Parse");
            try {
                return parseInternal(parser);
            } finally {
                _proxy.endTrace(_parseTrace);
            }
        }

        // -------------------------------------------------------------------
        // Common parsing logic
        // -------------------------------------------------------------------
        private Tile parseInternal(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The caller must leave the parser on the object's START_OBJECT token; reading starts
            // from there.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            String fieldName;
            JsonToken fieldValue;
            // Each pass reads one token, and the loop ends at the first token that isInsideObject
            // rejects.
            while (true) {
                final JsonToken jsonToken = parser.nextToken();
                if (!JsonValidator.isInsideObject(jsonToken)) {
                    break;
                } else if (jsonToken != JsonToken.FIELD_NAME) {
                    continue;
                }
                fieldName = parser.getCurrentName();
                // Moves onto the value, so each sub-parser starts on its first token: START_OBJECT
                // or START_ARRAY for a nested value, a scalar token for a string or number.
                parser.nextToken();
                fieldValue = parser.getCurrentToken();

                try {
                    // A key seen twice is parsed twice, and the later value replaces the earlier
                    // one in the builder.
                    switch (fieldName) {
                        case "actionConsequences":
                            builder.actionConsequences =
                                    (fieldValue == JsonToken.VALUE_NULL) ? null : mActionConsequencesParser.parse(
                                            parser);
                            break;
                        case "analytics":
                            builder.analytics =
                                    (fieldValue == JsonToken.VALUE_NULL) ? null : mAnalyticsParser.parse(parser);
                            break;
                        case "collectionActionList":
                            builder.collectionActionList =
                                    (fieldValue == JsonToken.VALUE_NULL) ? null : mActionListParser.parse(parser);
                            break;
                        case "collectionId":
                            builder.collectionId = (fieldValue == JsonToken.VALUE_NULL) ? null : mStringParser.parse(
                                    parser);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = (fieldValue == JsonToken.VALUE_NULL) ? null : mStringParser.parse(
                                    parser);
                            break;
                        case "diagnosticContainer":
                            builder.diagnosticContainer =
                                    (fieldValue == JsonToken.VALUE_NULL) ? null : mDiagnosticContainerParser.parse(
                                            parser);
                            break;
                        case "itemTypeToActionMap":
                            builder.itemTypeToActionMap =
                                    (fieldValue == JsonToken.VALUE_NULL) ? null : mItemTypeToActionMapParser.parse(
                                            parser);
                            break;
                        case "items":
                            builder.items = (fieldValue == JsonToken.VALUE_NULL) ? null : mItemsParser.parse(parser);
                            break;
                        case "presentationData":
                            builder.presentationData =
                                    (fieldValue == JsonToken.VALUE_NULL) ? null : mPresentationDataParser.parse(parser);
                            break;
                        case "subtext":
                            builder.subtext = (fieldValue == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                            break;
                        case "text":
                            builder.text = (fieldValue == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                            break;
                        case "timeToLive":
                            builder.timeToLive =
                                    (fieldValue == JsonToken.VALUE_NULL) ? null : mTimeToLiveParser.parse(parser);
                            break;
                        case "type":
                            builder.type =
                                    (fieldValue == JsonToken.VALUE_NULL) ? null : mCollectionTypeParser.parse(parser);
                            break;
                        case "version":
                            // VALUE_NULL is a single scalar token, so throwing here without
                            // reading it leaves the stream lined up for the next field name.
                            if (fieldValue == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(parser);
                            break;
                        case "zoomInLink":
                            builder.zoomInLink =
                                    (fieldValue == JsonToken.VALUE_NULL) ? null : mNavigationalActionParser.parse(
                                            parser);
                            break;
                        case "zoomOutLink":
                            builder.zoomOutLink =
                                    (fieldValue == JsonToken.VALUE_NULL) ? null : mNavigationalActionParser.parse(
                                            parser);
                            break;
                        default:
                            // Skips an unknown key's nested object or array to its matching end
                            // token, and does nothing for a scalar; without it, in
                            // {"foo":{"text":"x"},"text":"y"} the inner text would be read as the
                            // Tile's own field.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException ex) {
                    final ServiceTypesProxy _proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    _proxy.exception(ex,
                            fieldName + " failed to parse when parsing Tile"
                            + " so we may drop this from the response (if field was required)."
                            + " Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return new Tile(builder);
        }
    }

    /**
     * Adds nothing to Collection.Builder; every field Parser sets, such as text, items or version,
     * is inherited from it.
     */
    public static class Builder extends Collection.Builder {}
}
