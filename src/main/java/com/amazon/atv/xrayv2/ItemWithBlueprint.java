/*
 * Extends Item with a required Blueprint and a required string id, and parses instances from JSON.
 * The Parser reads the five Item fields and these two into a single ItemWithBlueprint.Builder,
 * through either a Jackson tree node or a streaming token parser, and logs and skips any field
 * whose sub-parse throws JsonContractException. After the last field it runs required checks on
 * blueprint, id, type and version, then calls the constructor. That constructor validates the Item
 * fields through super, then blueprint and id with Guava preconditions.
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class ItemWithBlueprint extends Item {

    public final Blueprint blueprint;
    public final String id;

    /**
     * super runs first, so a null type throws before blueprint or id are checked. Either own field
     * being null throws NullPointerException with the given message.
     */
    public ItemWithBlueprint(final Builder builder) {
        super(builder);
        blueprint = Preconditions.checkNotNull(builder.blueprint, "Unexpected null field: blueprint");
        id = Preconditions.checkNotNull(builder.id, "Unexpected null field: id");
    }

    /**
     * Adds two fields to the inherited five, so one Builder instance carries all seven values the
     * parsers fill.
     */
    public static class Builder extends Item.Builder {

        public Blueprint blueprint;
        public String id;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) { return true; } else if (!(other instanceof ItemWithBlueprint)) { return false; }
        ItemWithBlueprint that = (ItemWithBlueprint)other;
        // The instanceof test above keeps other Item subclasses out. super.equals then compares
        // the five base fields, and the two own fields follow.
        return super.equals(that)
            && Objects.equal(blueprint, that.blueprint)
            && Objects.equal(id, that.id);
    }

    @Override
    public int hashCode() {
        // Folds the base hash in as one element, so all seven fields affect the result, in line
        // with equals.
        return Arrays.hashCode(new Object[] { super.hashCode(), blueprint, id });
    }

    @Override
    public String toString() {
        // Lists only blueprint and id. Inherited fields such as type and version do not appear in
        // this output.
        MoreObjects.ToStringHelper result = MoreObjects.toStringHelper(this);
        result.add("blueprint", blueprint);
        result.add("id", id);
        return result.toString();
    }

    /**
     * Parses instances of {@link ItemWithBlueprint} from JSON.
     *
     * @see ItemWithBlueprint
     */
    public static class Parser extends JacksonJsonParserBase<ItemWithBlueprint> {

        private final Analytics.Parser mAnalyticsParser;
        /**
         * Parses the metadata object with the same StringParser for keys and values.
         */
        private final MapParser<String, String> mStringMapParser;
        private final Blueprint.Parser mBlueprintParser;
        private final SimpleParsers.StringParser mStringParser;
        /**
         * Turns the type field into an ItemType constant and needs no ObjectMapper.
         */
        private final EnumParser<ItemType> mItemTypeParser = new EnumParser<>(ItemType.class);

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            mAnalyticsParser = new Analytics.Parser(mapper);
            // A single StringParser singleton serves debugAttributes, id, and both sides of the
            // metadata map.
            SimpleParsers.StringParser stringParser = SimpleParsers.StringParser.INSTANCE;
            mStringMapParser = MapParser.newParser(stringParser, stringParser);
            mBlueprintParser = new Blueprint.Parser(mapper);
            mStringParser = stringParser;
        }

        @Override
        public ItemWithBlueprint parse(final JsonParser json) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy tracer = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // endTrace sits in finally, so the trace is closed even when parsing throws.
            Object handle = tracer.beginTrace("ItemWithBlueprint:Parse");
            try {
                return parseInternal(json);
            } finally {
                tracer.endTrace(handle);
            }
        }

        @Override
        public ItemWithBlueprint parse(final JsonNode json) throws IOException, JsonContractException {
            final ServiceTypesProxy tracer = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // A separate label marks tree-based parses apart from streaming ones.
            Object handle = tracer.beginTrace("ItemWithBlueprint:ParseTree");
            try {
                return parseInternal(json);
            } finally {
                tracer.endTrace(handle);
            }
        }

        private ItemWithBlueprint parseInternal(final JsonNode json) throws IOException, JsonContractException {
            // Rejects non-object input before any field is read.
            JsonParsingUtils.throwIfNotObject(json, "ItemWithBlueprint");
            ItemWithBlueprint.Builder builder = new ItemWithBlueprint.Builder();
            // Keys outside the seven known ones fall to default and are ignored. The tree already
            // holds their values, so nothing needs skipping.
            final Iterator<String> fieldNameItr = json.fieldNames();
            while (fieldNameItr.hasNext()) {
                final String fieldName = fieldNameItr.next();
                final JsonNode value = json.get(fieldName);
                try {
                    switch(fieldName) {
                        case "analytics":
                            builder.analytics = value.isNull() ? null : mAnalyticsParser.parse(value);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        case "metadata":
                            builder.metadata = value.isNull() ? null : mStringMapParser.parse(value);
                            break;
                        case "type":
                            // A null type stays unset here. The check after the loop and the Item
                            // constructor both require it.
                            builder.type = value.isNull() ? null : mItemTypeParser.parse(value);
                            break;
                        case "version":
                            // version is a primitive and cannot take null. The exception is caught
                            // below and logged, and version keeps its current value, 0 unless set
                            // earlier.
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(value);
                            break;
                        case "blueprint":
                            builder.blueprint = value.isNull() ? null : mBlueprintParser.parse(value);
                            break;
                        case "id":
                            builder.id = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing ItemWithBlueprint so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Runs after every key has been read, because required fields may appear anywhere in
            // the object.
            JsonParsingUtils.checkNotNull(builder.blueprint, this, "blueprint");
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return new ItemWithBlueprint(builder);
        }

        private ItemWithBlueprint parseInternal(final JsonParser json) throws IOException, JsonParseException, JsonContractException {
            ItemWithBlueprint.Builder builder = new ItemWithBlueprint.Builder();
            // Precondition: the parser must already be on this object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, json.getCurrentToken(), json);
            while (true) {
                final JsonToken token = json.nextToken();
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                switch (token) {
                    case FIELD_NAME: {
                        final String fieldName = json.getCurrentName();
                        // Advances to the value, so the null test and the field parsers start on
                        // the value token and not the name.
                        json.nextToken();
                        final JsonToken type = json.getCurrentToken();
                        try {
                            switch(fieldName) {
                                case "analytics":
                                    // A JSON null leaves analytics null, which the Item
                                    // constructor turns into Optional.absent().
                                    builder.analytics = type == JsonToken.VALUE_NULL
                                        ? null
                                        : mAnalyticsParser.parse(json);
                                    break;
                                case "debugAttributes":
                                    builder.debugAttributes = type == JsonToken.VALUE_NULL
                                        ? null
                                        : mStringParser.parse(json);
                                    break;
                                case "metadata":
                                    builder.metadata = type == JsonToken.VALUE_NULL
                                        ? null
                                        : mStringMapParser.parse(json);
                                    break;
                                case "type":
                                    builder.type = type == JsonToken.VALUE_NULL
                                        ? null
                                        : mItemTypeParser.parse(json);
                                    break;
                                case "version":
                                    // Same rule as the tree path: a null version throws, the
                                    // exception is logged below, and the earlier value is kept.
                                    if (type == JsonToken.VALUE_NULL) {
                                        throw new JsonContractException("primitive field version can't be null");
                                    }
                                    builder.version = SimpleParsers.parsePrimitiveInt(json);
                                    break;
                                case "blueprint":
                                    builder.blueprint = type == JsonToken.VALUE_NULL
                                        ? null
                                        : mBlueprintParser.parse(json);
                                    break;
                                case "id":
                                    builder.id = type == JsonToken.VALUE_NULL
                                        ? null
                                        : mStringParser.parse(json);
                                    break;
                                default:
                                    // skipChildren consumes an unknown nested object or array up
                                    // to its matching end and does nothing for a scalar. This
                                    // keeps the loop from reading inner keys as fields of this
                                    // item.
                                    json.skipChildren();
                                    break;
                            }
                        } catch (final JsonContractException e) {
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing ItemWithBlueprint so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        // Exits only the token switch; the loop then reads the next token.
                        break;
                    }
                    // No action for these tokens. The isInsideObject test at the top of the loop
                    // decides when reading ends.
                    case END_OBJECT:
                    case START_OBJECT:
                    case END_ARRAY:
                    case START_ARRAY:
                    case NOT_AVAILABLE:
                    case VALUE_EMBEDDED_OBJECT:
                    case VALUE_TRUE:
                    case VALUE_FALSE:
                    case VALUE_NULL:
                    case VALUE_NUMBER_INT:
                    case VALUE_NUMBER_FLOAT:
                    case VALUE_STRING:
                    default:
                        break;
                }
            }
            // The same four checks as the tree path, so both input forms treat missing fields
            // alike.
            JsonParsingUtils.checkNotNull(builder.blueprint, this, "blueprint");
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return new ItemWithBlueprint(builder);
        }

    }

}
