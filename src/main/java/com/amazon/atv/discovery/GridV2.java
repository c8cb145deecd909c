/*
 * Defines a grid collection value that holds only the state inherited from CollectionV2, plus a
 * nested builder and a JSON parser for it. The parser has two entry points, one reading a Jackson
 * JsonNode tree and one reading a streaming JsonParser. Each wraps its work in a begin/end trace
 * on the shared ServiceTypesProxy singleton and hands off to a matching parseInternal. Both
 * internals fill a GridV2.Builder key by key, sending each known key to a sub-parser created once
 * in the Parser constructor, then check that version and type were set before calling build(). A
 * contract failure on one field is reported to the proxy, and parsing moves on to the next key.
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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Grid collection; adds no fields of its own to {@link CollectionV2}.
 */
public class GridV2 extends CollectionV2 {
    /**
     * Private, so instances come only from Builder.build(); the builder is passed straight to the
     * superclass constructor, which receives all field values.
     */
    private GridV2(final Builder builder) {
        super(builder);
    }

    /**
     * Identity is checked first as a shortcut; any non-GridV2 object, null included, is unequal;
     * otherwise the answer is whatever the superclass comparison gives, since GridV2 adds no
     * fields.
     */
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof GridV2)){
            return false;
        }

        GridV2 theOther = (GridV2)other;
        boolean result = true;
        result = result && super.equals(other);
        return result;
    }

    /**
     * Wraps the superclass hash in a one-element array, so the result is 31 + super.hashCode()
     * rather than the super value itself; for example a super hash of 5 gives 36. Equal objects
     * still get equal hashes because equals also defers to the superclass.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {
            super.hashCode()
        });
    }

    /**
     * A Guava helper with no added fields prints just the simple class name and empty braces,
     * "GridV2{}", so inherited values do not appear.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)

            .toString();
    }

    /**
     * Exposes the inherited builder fields that parseInternal assigns directly; build() performs
     * no checks of its own, so required-field checks live in the parser.
     */
    public static class Builder extends CollectionV2.Builder {

        /**
         * Constructs the GridV2 after required parameters are initialized
         * @return Constructed GridV2 object
         */
        public GridV2 build() {
            return new GridV2(this);
        }
    }

    /**
     * Parser implementation to process GridV2 responses.
     */
    public static class Parser extends JacksonJsonParserBase<GridV2> {

        //declare parsers for all maps
        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
        /**
         * Keys are parsed with an EnumParser over CollectionActionType, so a key must match one of
         * that enum's constants.
         */
        private final MapParser<CollectionActionType, Action> mCollectionActionMapParser;

        //declare parsers for complex types
        private final Analytics.Parser mAnalyticsParser;
        private final SimpleParsers.StringParser mStringParser;
        private final Blueprint.Parser mBlueprintParser;
        private final ItemsBase.Parser mItemsBaseParser;

        /**
         * Every sub-parser is built once here and reused for each parse call. The item-type map
         * pairs string keys with lists of Action, while the collection-action map pairs enum keys
         * with a single Action.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            //instantiate parsers for all the maps
            mItemTypeToActionMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, ListParser.newParser(new Action.Parser(objectMapper)));
            mCollectionActionMapParser = MapParser.newParser(new EnumParser<>(CollectionActionType.class), new Action.Parser(objectMapper));
            //instantiate parsers for all the complex types
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mBlueprintParser = new Blueprint.Parser(objectMapper);
            mItemsBaseParser = new ItemsBase.Parser(objectMapper);

        }

        /**
         * Parses a {@link JsonNode} into an instance of GridV2.
         *
         * @param node  {@link JsonNode} expected to be a JSON object
         * @return Instance of GridV2 holding the contents of JsonNode
         * @throws IOException if a low-level I/O problem is encountered
         * @throws JsonContractException if parsing fails due to possible contract break
         */
        @Override
        public GridV2 parse(final com.fasterxml.jackson.databind.JsonNode node) throws IOException, JsonContractException {
            // The finally block ensures endTrace runs for every beginTrace, including when parsing
            // throws.
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object tracer = proxy.beginTrace("GridV2:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(tracer);
            }
        }

        /**
         * Parses the current object of a {@link JsonParser} into an instance of GridV2.
         * Warning: This method assumes the parser will always contain a well formed Json structure i.e., that the number of Json_Objects and Json_Array start
         * and ends are matched and in order.
         *
         * @param  parser  {@link JsonParser} assumed to be in a valid state to start parsing a GridV2 object.
         * @return Instance of GridV2 parsed, never null
         * @throws IOException if a low-level I/O problem is encountered
         * @throws JsonParseException if underlying input contains malformed JSON
         * @throws JsonContractException if parser's current state does not yield an GridV2 object.
         */
        @Override
        public GridV2 parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object tracer = proxy.beginTrace("GridV2:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(tracer);
            }
        }

        /**
         * Precondition: the parser must already be positioned on the object's START_OBJECT token,
         * not before it; the method reads up to the matching end of that object.
         */
        private GridV2 parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final GridV2.Builder builder = new GridV2.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Each pass moves one token forward. Nested values are consumed by the sub-parsers or
            // by skipChildren, so the tokens seen here are this object's own field names, and the
            // loop ends once the validator reports that the object has closed.
            while ( JsonValidator.isInsideObject( parser.nextToken() ) ) {
                if(parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves from the field name onto its value, so each sub-parser starts on the
                    // value's first token, and a JSON null can be detected before any sub-parser
                    // is called.
                    parser.nextToken();
                    final JsonToken nextToken = parser.getCurrentToken();
                    try {
                        // Keys can arrive in any order; if a key repeats, the later value
                        // overwrites the earlier one in the builder.
                        switch (fieldName) {
                            case "analytics": {
                                builder.analytics = (nextToken == JsonToken.VALUE_NULL) ? null : mAnalyticsParser.parse(parser);
                                break;
                            }
                            case "itemTypeToActionMap": {
                                builder.itemTypeToActionMap = (nextToken == JsonToken.VALUE_NULL) ? null : mItemTypeToActionMapParser.parse(parser);
                                break;
                            }
                            case "subtext": {
                                builder.subtext = (nextToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                                break;
                            }
                            case "text": {
                                builder.text = (nextToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                                break;
                            }
                            case "version": {
                                // A null version is raised as a contract exception; the catch
                                // below only reports it, so version stays at whatever an earlier
                                // key set, or unset, and the check after the loop decides.
                                if (nextToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                builder.version = SimpleParsers.parsePrimitiveInt(parser);
                                break;
                            }
                            case "blueprint": {
                                builder.blueprint = (nextToken == JsonToken.VALUE_NULL) ? null : mBlueprintParser.parse(parser);
                                break;
                            }
                            case "debugAttributes": {
                                builder.debugAttributes = (nextToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                                break;
                            }
                            case "id": {
                                builder.id = (nextToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                                break;
                            }
                            case "items": {
                                builder.items = (nextToken == JsonToken.VALUE_NULL) ? null : mItemsBaseParser.parse(parser);
                                break;
                            }
                            case "collectionActions": {
                                builder.collectionActions = (nextToken == JsonToken.VALUE_NULL) ? null : mCollectionActionMapParser.parse(parser);
                                break;
                            }
                            case "type": {
                                builder.type = (nextToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                                break;
                            }
                            // For an unknown key whose value is an object or array, skipChildren
                            // moves to that value's closing token; for a scalar it does nothing,
                            // and the loop's next token step moves past it.
                            default: {
                                parser.skipChildren();
                            }
                        }
                    } catch (JsonContractException e) {
                        // Reports the failing field name and keeps going, so a single malformed
                        // optional field does not stop the rest of the object from being read.
                        final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                        proxy.exception(e,fieldName + " failed to parse when parsing GridV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Only version and type are checked; every other field may stay null after the loop.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return builder.build();
        }

        /**
         * Tree version of the same mapping. It needs no token bookkeeping because each value is
         * fetched by name from the node.
         */
        private GridV2 parseInternal(final com.fasterxml.jackson.databind.JsonNode node) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "GridV2");
            final GridV2.Builder builder = new GridV2.Builder();
            // Keys not named in the switch below fall through with no action, matching the
            // streaming path's skipChildren.
            final Iterator<String> fields = node.fieldNames();
            while (fields.hasNext()) {
                final String fieldName = fields.next();
                com.fasterxml.jackson.databind.JsonNode object = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "analytics": {
                            builder.analytics = object.isNull() ? null : mAnalyticsParser.parse(object);
                            break;
                        }
                        case "itemTypeToActionMap": {
                            builder.itemTypeToActionMap = object.isNull() ? null : mItemTypeToActionMapParser.parse(object);
                            break;
                        }
                        case "subtext": {
                            builder.subtext = object.isNull() ? null : mStringParser.parse(object);
                            break;
                        }
                        case "text": {
                            builder.text = object.isNull() ? null : mStringParser.parse(object);
                            break;
                        }
                        // As in the streaming path, the exception thrown for a null version is
                        // caught and reported below, leaving the final check to decide whether
                        // version was ever set.
                        case "version": {
                            if (object.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(object);
                            break;
                        }
                        case "blueprint": {
                            builder.blueprint = object.isNull() ? null : mBlueprintParser.parse(object);
                            break;
                        }
                        case "debugAttributes": {
                            builder.debugAttributes = object.isNull() ? null : mStringParser.parse(object);
                            break;
                        }
                        case "id": {
                            builder.id = object.isNull() ? null : mStringParser.parse(object);
                            break;
                        }
                        case "items": {
                            builder.items = object.isNull() ? null : mItemsBaseParser.parse(object);
                            break;
                        }
                        case "collectionActions": {
                            builder.collectionActions = object.isNull() ? null : mCollectionActionMapParser.parse(object);
                            break;
                        }
                        case "type": {
                            builder.type = object.isNull() ? null : mStringParser.parse(object);
                            break;
                        }
                    }
                } catch (JsonContractException e) {
                    // Same reporting as the streaming path; the loop goes on to the next field
                    // name.
                    final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    proxy.exception(e,fieldName + " failed to parse when parsing GridV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Same required-field checks as the streaming path, so both entry points accept and
            // reject the same objects.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return builder.build();
        }
    }
}
