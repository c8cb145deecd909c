/*
 * Turns a JSON object into an immutable ItemWithBlueprint, an Item that also carries a required id
 * string and a Blueprint. The nested Parser accepts either a streaming JsonParser or a JsonNode
 * tree. Each public parse call opens a trace through the shared ServiceTypesProxy instance,
 * delegates to the matching parseInternal, and closes the trace in a finally block. Both
 * parseInternal methods fill a mutable Builder field by field, log and skip fields that fail to
 * parse, then check the required fields before the constructor copies the builder. Equality and
 * hashing combine the inherited Item state with id and blueprint.
 */
package com.amazon.avod.xray;

import com.amazon.atv.discovery.Analytics;
import com.amazon.atv.discovery.Blueprint;
import com.amazon.atv.discovery.Item;
import com.amazon.atv.discovery.ItemType;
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
    /**
     * Mutable holder filled by the parser. Only id and blueprint are declared here; the other
     * fields the parsers assign (type, version, metadata, analytics, debugAttributes) come from
     * Item.Builder. Nothing is validated until the ItemWithBlueprint constructor runs.
     */
    public static class Builder extends Item.Builder {
        public String id;

        public Blueprint blueprint;
    }

    public static class Parser extends JacksonJsonParserBase<ItemWithBlueprint> {
        private final Analytics.Parser mAnalyticsParser;
        private final MapParser<String, String> mStringMapParser;
        /**
         * Maps the "type" value onto ItemType constants.
         */
        private final EnumParser<ItemType> mItemTypeParser = new EnumParser<ItemType>(ItemType.class);
        private final SimpleParsers.StringParser mStringParser;
        private final Blueprint.Parser mBlueprintParser;

        /**
         * The sub-parsers are created once per Parser and reused for every object. The string and
         * string-map parsers share StringParser.INSTANCE, while the Analytics and Blueprint
         * parsers receive this parser's ObjectMapper.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mStringMapParser = MapParser.newParser(
                    SimpleParsers.StringParser.INSTANCE,
                    SimpleParsers.StringParser.INSTANCE
                );
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mBlueprintParser = new Blueprint.Parser(objectMapper);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ItemWithBlueprint parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is ended in the finally block, so it closes whether parseInternal returns
            // or throws.
            Object traceToken = proxy.beginTrace("ItemWithBlueprint:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ItemWithBlueprint parse(final JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Same tracing as the streaming overload, but under its own label so tree parsing is
            // recorded separately.
            Object traceToken = proxy.beginTrace("ItemWithBlueprint:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        private ItemWithBlueprint parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ItemWithBlueprint.Builder builder = new ItemWithBlueprint.Builder();

            // The current token must already be this object's START_OBJECT; the loop below starts
            // from the token after it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            // Runs while JsonValidator.isInsideObject accepts the token, and acts only on
            // FIELD_NAME tokens.
            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                String name = jp.getCurrentName();
                // Moves onto the field's value. t is that value token and is used to map a JSON
                // null to a null builder field without calling a sub-parser.
                token = jp.nextToken();
                JsonToken t = jp.getCurrentToken();
                try {
                    // If a field name appears twice, the later value overwrites the builder field.
                    switch (name) {
                    case "type":
                        builder.type = t != JsonToken.VALUE_NULL ? mItemTypeParser.parse(jp) : null;
                        break;
                    case "id":
                        builder.id = t != JsonToken.VALUE_NULL ? mStringParser.parse(jp) : null;
                        break;
                    case "version":
                        // version is a primitive, so an explicit null is rejected. The exception
                        // is caught below, which leaves version unset for the check after the
                        // loop.
                        if (t == JsonToken.VALUE_NULL) {
                            throw new JsonContractException("primitive field version can't be null");
                        }
                        builder.version = SimpleParsers.parsePrimitiveInt(jp);
                        break;
                    case "blueprint":
                        builder.blueprint = t != JsonToken.VALUE_NULL ? mBlueprintParser.parse(jp) : null;
                        break;
                    case "metadata":
                        builder.metadata = t != JsonToken.VALUE_NULL ? mStringMapParser.parse(jp) : null;
                        break;
                    case "analytics":
                        builder.analytics = t != JsonToken.VALUE_NULL ? mAnalyticsParser.parse(jp) : null;
                        break;
                    case "debugAttributes":
                        builder.debugAttributes = t != JsonToken.VALUE_NULL ? mStringParser.parse(jp) : null;
                        break;
                    default:
                        // Unknown fields are skipped: skipChildren passes over a whole nested
                        // object or array and does nothing for a scalar.
                        jp.skipChildren();
                        break;
                }
                } catch (JsonContractException ce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ce, name + " failed to parse when parsing ItemWithBlueprint so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Only type, id, version and blueprint are checked; metadata, analytics and
            // debugAttributes may stay null.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.blueprint, this, "blueprint");
            return new ItemWithBlueprint(builder);
        }

        private ItemWithBlueprint parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Tree overload: a node that is not an object is rejected up front, in place of the
            // START_OBJECT token check.
            JsonParsingUtils.throwIfNotObject(node, ItemWithBlueprint.class.getSimpleName());

            ItemWithBlueprint.Builder builder = new ItemWithBlueprint.Builder();

            // Iterates the node's field names. Unknown names need no skipping because the tree has
            // already been fully read.
            for (Iterator<String> itr = node.fieldNames(); itr.hasNext(); ) {
                String name = itr.next();
                JsonNode child = node.get(name);
                try {
                    switch (name) {
                    case "type":
                        // child.isNull() plays the role of the VALUE_NULL check in the streaming
                        // overload, and the same null and failure rules apply.
                        builder.type = child.isNull() ? null : mItemTypeParser.parse(child);
                        break;
                    case "id":
                        builder.id = child.isNull() ? null : mStringParser.parse(child);
                        break;
                    case "version":
                        if (child.isNull()) {
                            throw new JsonContractException("primitive field version can't be null");
                        }
                        builder.version = SimpleParsers.parsePrimitiveInt(child);
                        break;
                    case "blueprint":
                        builder.blueprint = child.isNull() ? null : mBlueprintParser.parse(child);
                        break;
                    case "metadata":
                        builder.metadata = child.isNull() ? null : mStringMapParser.parse(child);
                        break;
                    case "analytics":
                        builder.analytics = child.isNull() ? null : mAnalyticsParser.parse(child);
                        break;
                    case "debugAttributes":
                        builder.debugAttributes = child.isNull() ? null : mStringParser.parse(child);
                        break;
                    default:
                        // Ignore unknown fields.
                        break;
                }
                } catch (JsonContractException ce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ce, name + " failed to parse when parsing ItemWithBlueprint so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.blueprint, this, "blueprint");
            return new ItemWithBlueprint(builder);
        }
    }

    public final String id;

    public final Blueprint blueprint;

    /**
     * Item's constructor copies the inherited fields first, then id and blueprint are required. A
     * null in either throws NullPointerException with the given message, even for a builder filled
     * by hand.
     */
    public ItemWithBlueprint(ItemWithBlueprint.Builder builder) {
        super(builder);

        id = Preconditions.checkNotNull(builder.id, "Unexpected null field: id");
        blueprint = Preconditions.checkNotNull(builder.blueprint, "Unexpected null field: blueprint");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof ItemWithBlueprint)) {
            return false;
        }
        final ItemWithBlueprint obj2 = (ItemWithBlueprint) obj;
        // Item's own equals must agree before id and blueprint are compared.
        return super.equals(obj2) && Objects.equal(id, obj2.id)
                && Objects.equal(blueprint, obj2.blueprint);
    }

    @Override
    public int hashCode() {
        // Folds the inherited hash together with id and blueprint, matching the state that equals
        // compares.
        return Arrays.hashCode(new Object[] { super.hashCode(), id, blueprint });
    }

    @Override
    public String toString() {
        // Lists only id and blueprint; the inherited Item fields are not shown.
        return MoreObjects.toStringHelper(this).add("id", id).add("blueprint", blueprint).toString();
    }
}
