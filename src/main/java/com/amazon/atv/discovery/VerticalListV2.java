/*
 * Parses a JSON object into a VerticalListV2, from either a Jackson tree node or a streaming
 * JsonParser. Both paths fill one mutable Builder field by field. They log and skip any field
 * whose parse raises JsonContractException, check version and type once every field has been read,
 * and then call build, which passes the Builder to the CollectionV2 constructor. The Parser
 * creates its child parsers once, in its constructor, and reuses them on every call.
 * VerticalListV2 declares no fields of its own, so its equality and hashing rest on what
 * CollectionV2 provides.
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

import javax.annotation.Nonnull;

/** VerticalListV2. */
public class VerticalListV2 extends CollectionV2 {

    /**
     * Private so that instances come only from Builder.build, which passes itself to the
     * CollectionV2 constructor.
     */
    private VerticalListV2(@Nonnull Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof VerticalListV2)) {
            return false;
        }
        final VerticalListV2 that = (VerticalListV2) obj;
        // Equality is delegated wholly to CollectionV2 because this class declares no fields; the
        // instanceof check above still rejects any object that is not a VerticalListV2 when
        // compared from this side.
        return super.equals(that);

    }

    @Override
    public int hashCode() {
        // Wraps the superclass hash in a one-element array, so the result is 31 plus the
        // superclass hash (a superclass hash of 10 gives 41); equal objects hash alike whenever
        // super.hashCode does.
        return Arrays.hashCode(new Object[]{super.hashCode()});
    }

    @Override
    @Nonnull
    public String toString() {
        final MoreObjects.ToStringHelper tsh = MoreObjects.toStringHelper(this);
        return tsh.toString();
    }

    /**
     * Parser for the {@link VerticalListV2} class.
     */
    public static class Parser extends JacksonJsonParserBase<VerticalListV2> {
        /**
         * Child parsers are built once per Parser and shared by both parse paths, so one Parser
         * can be reused for many documents.
         */
        private final Analytics.Parser mAnalyticsParser;
        private final Blueprint.Parser mBlueprintParser;
        private final ItemsBase.Parser mItemsBaseParser;

    /**
     * Parses an object whose keys stay strings and whose values are each a JSON array of Action
     * objects.
     */
    private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;

    @Deprecated
    private final SimpleParsers.StringParser mStringParser;

        /**
         * EnumParser turns each key into a CollectionActionType constant, and each value is parsed
         * as a single Action.
         */
        private final MapParser<CollectionActionType, Action> mCollectionActionMapParser;

        /**
         * @param objectMapper An {@link ObjectMapper} to use for deserialization of this class.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);

            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mBlueprintParser = new Blueprint.Parser(objectMapper);
            mItemsBaseParser = new ItemsBase.Parser(objectMapper);

            mItemTypeToActionMapParser = MapParser.<String, ImmutableList<Action>>newParser(SimpleParsers.StringParser.INSTANCE, ListParser.newParser(new Action.Parser(objectMapper)));

            mStringParser = SimpleParsers.StringParser.INSTANCE;

            mCollectionActionMapParser = MapParser.<CollectionActionType,
                    Action>newParser(
                    new EnumParser<>(CollectionActionType.class),
                    new Action.Parser(objectMapper));
        }

        @Nonnull
        private VerticalListV2 parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "VerticalListV2");

            final Builder builder = new Builder();

            // Fields are handled in whatever order the node holds them, and each case writes one
            // Builder field; a tree node keeps only one value per name, so no field is visited
            // twice.
            Iterator<String> fieldNamesIterator = node.fieldNames();
            while (fieldNamesIterator.hasNext()) {
                final String currentFieldName = fieldNamesIterator.next();
                final JsonNode currentFieldValue = node.get(currentFieldName);

                try {
                    switch (currentFieldName) {

                    case "version":
                        // This throw is caught by the catch at the bottom of the loop, so a null
                        // version is logged and the Builder keeps its earlier value; the whole
                        // parse does not abort.
                        if (currentFieldValue.isNull()) { throw new JsonContractException("primitive field version can't be null"); }
                        builder.version = SimpleParsers.parsePrimitiveInt(currentFieldValue);
                        break;

                    case "blueprint":
                        // An explicit JSON null and an absent key both leave the field null; only
                        // present, non-null values reach the child parser, and the same pattern
                        // holds for every case below.
                        builder.blueprint = currentFieldValue.isNull() ? null :
                                mBlueprintParser.parse(currentFieldValue);
                        break;

                    case "debugAttributes":
                        builder.debugAttributes = currentFieldValue.isNull() ? null :
                                mStringParser.parse(currentFieldValue);
                        break;

                    case "id":
                        builder.id = currentFieldValue.isNull() ? null :
                                mStringParser.parse(currentFieldValue);
                        break;

                    case "type":
                        builder.type = currentFieldValue.isNull() ? null :
                                mStringParser.parse(currentFieldValue);
                        break;

                    case "collectionActions":
                        builder.collectionActions = currentFieldValue.isNull() ? null :
                                mCollectionActionMapParser.parse(currentFieldValue);
                        break;

                    case "analytics":
                        builder.analytics = currentFieldValue.isNull() ? null :
                                mAnalyticsParser.parse(currentFieldValue);
                        break;

                    case "itemTypeToActionMap":
                        builder.itemTypeToActionMap = currentFieldValue.isNull() ? null :
                                mItemTypeToActionMapParser.parse(currentFieldValue);
                        break;

                    case "items":
                        builder.items = currentFieldValue.isNull() ? null :
                                mItemsBaseParser.parse(currentFieldValue);
                        break;

                    case "subtext":
                        builder.subtext = currentFieldValue.isNull() ? null :
                                mStringParser.parse(currentFieldValue);
                        break;

                    case "text":
                        builder.text = currentFieldValue.isNull() ? null :
                                mStringParser.parse(currentFieldValue);
                        break;

                    default:
                      // Ignore unknown field.
                        break;
                    }
                } catch (com.amazon.avod.util.json.JsonContractException e) {
                    // Only JsonContractException is caught: the failed field keeps its prior
                    // Builder value and the loop moves to the next name, while IOException and
                    // unchecked exceptions still reach the caller.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentFieldName + " failed to parse when parsing VerticalListV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // The required-field checks run after the loop because fields can arrive in any order,
            // and a field that failed to parse shows up here only as a missing value.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

            return builder.build();
        }

        @Nonnull
        @Override
        public VerticalListV2 parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            // The trace opens before parsing and closes in finally, so it ends even when parsing
            // throws; the Parse and ParseTree labels tell the streaming and tree entry points
            // apart.
            final Object __trace__ = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("VerticalListV2:Parse");
            try {
                return parseInternal(jp);
            } finally { ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(__trace__); }
        }

        @Nonnull
        @Override
        public VerticalListV2 parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final Object __trace__ = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("VerticalListV2:ParseTree");
            try {
                return parseInternal(node);
            } finally { ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(__trace__); }
        }

        private VerticalListV2 parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {

            final Builder builder = new Builder();

            // The streaming path must be entered with the parser already on the object's
            // START_OBJECT token, because nothing here advances to it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            // Each pass advances one token and stops once the object ends; tokens that are not
            // field names are passed over, so a value is read only right after its name.
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                if (jp.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String currentFieldName = jp.getCurrentName();
                // Moves from the field name onto its value, so each case below sees the value
                // token, whether it is a null, a scalar or a START_OBJECT/START_ARRAY.
                jp.nextToken();
                final JsonToken currentToken = jp.getCurrentToken();

                try {
                    switch (currentFieldName) {

                    case "version":
                        // As in the tree path, this throw is caught below and only logged.
                        if (currentToken == JsonToken.VALUE_NULL) { throw new JsonContractException("primitive field version can't be null"); }
                        builder.version = SimpleParsers.parsePrimitiveInt(jp);
                        break;

                    case "blueprint":
                        builder.blueprint = currentToken == JsonToken.VALUE_NULL ? null :
                                mBlueprintParser.parse(jp);
                        break;

                    case "debugAttributes":
                        builder.debugAttributes = currentToken == JsonToken.VALUE_NULL ? null :
                                mStringParser.parse(jp);
                        break;

                    case "id":
                        builder.id = currentToken == JsonToken.VALUE_NULL ? null :
                                mStringParser.parse(jp);
                        break;

                    case "type":
                        builder.type = currentToken == JsonToken.VALUE_NULL ? null :
                                mStringParser.parse(jp);
                        break;

                    case "collectionActions":
                        builder.collectionActions = currentToken == JsonToken.VALUE_NULL ? null :
                                mCollectionActionMapParser.parse(jp);
                        break;

                    case "analytics":
                        builder.analytics = currentToken == JsonToken.VALUE_NULL ? null :
                                mAnalyticsParser.parse(jp);
                        break;

                    case "itemTypeToActionMap":
                        builder.itemTypeToActionMap = currentToken == JsonToken.VALUE_NULL ? null :
                                mItemTypeToActionMapParser.parse(jp);
                        break;

                    case "items":
                        builder.items = currentToken == JsonToken.VALUE_NULL ? null :
                                mItemsBaseParser.parse(jp);
                        break;

                    case "subtext":
                        builder.subtext = currentToken == JsonToken.VALUE_NULL ? null :
                                mStringParser.parse(jp);
                        break;

                    case "text":
                        builder.text = currentToken == JsonToken.VALUE_NULL ? null :
                                mStringParser.parse(jp);
                        break;

                    default:
                        // skipChildren moves past a nested object or array to its matching end
                        // token and does nothing for a scalar, which keeps the loop aligned on
                        // field names. For example, with "extra":[1,[2]] the parser goes from
                        // START_ARRAY to the outer END_ARRAY, and the next nextToken reaches the
                        // following name.
                        jp.skipChildren();
                    }
                } catch (com.amazon.avod.util.json.JsonContractException e) {
                    // Same recovery as the tree path: the failed field is logged and the loop
                    // resumes from wherever the child parser left the token stream.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentFieldName + " failed to parse when parsing VerticalListV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

            return builder.build();
        }
    }

    /** Builder for {@link VerticalListV2}. */
    public static class Builder extends CollectionV2.Builder {
        /** @return a new {@link VerticalListV2} from the values in builder. */
        @Nonnull
        public VerticalListV2 build() {
            // The only way to create a VerticalListV2; the Builder is handed as it is to the
            // private constructor.
            return new VerticalListV2(this);
        }
    }
}
