/*
 * Holds one timed change (a long time position, an item id and a change type) and reads it from
 * JSON through either a Jackson tree node or a streaming parser. Both Parser routes fill a mutable
 * Builder field by field. Each route logs and skips any field whose value breaks the contract,
 * then checks the required fields and hands the Builder to the private constructor, which rejects
 * a null id or type. Each public parse call is bracketed by a trace begin and end on the shared
 * ServiceTypesProxy instance, with the end in a finally so it also runs when parsing fails.
 * Instances are immutable and compare by all three fields.
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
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

public class TimedItemChange {
    /**
     * The time position of the change
     */
    public final long timePosition;
    /**
     * The id of the X-Ray metadata item
     */
    public final String itemId;
    /**
     * The type of change corresponding to the item
     */
    public final ItemChangeType changeType;

    /**
     * Reached from the Parser with a filled Builder; a null itemId or changeType throws
     * NullPointerException carrying the field name, while the primitive timePosition is copied as
     * is, which is 0 if it was never set.
     */
    private TimedItemChange(Builder builder) {
        timePosition = builder.timePosition;
        itemId = Preconditions.checkNotNull(builder.itemId, "Unexpected null field: %s", "itemId");
        changeType = Preconditions.checkNotNull(builder.changeType, "Unexpected null field: %s", "changeType");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TimedItemChange)) {
            return false;
        }
        final TimedItemChange other = (TimedItemChange) obj;
        // timePosition is boxed to Long for Objects.equal, so it compares by value; two changes at
        // 1000 with the same id and type are equal even when built separately.
        if (Objects.equal(timePosition, other.timePosition) && Objects.equal(itemId, other.itemId) && Objects.equal(changeType, other.changeType)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, keeping hashCode consistent with equals.
        return Arrays.hashCode(new Object[] { timePosition, itemId, changeType });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("timePosition", timePosition);
        helper.add("itemId", itemId);
        helper.add("changeType", changeType);
        return helper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<TimedItemChange> {
        /**
         * Both sub-parsers are created once per Parser and reused across every parse call.
         */
        private final SimpleParsers.StringParser mStringParser;
        private final EnumParser<ItemChangeType> mItemChangeTypeParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mItemChangeTypeParser = new EnumParser<>(ItemChangeType.class);
        }

        @Override
        public TimedItemChange parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The token returned here must be passed back to endTrace; the finally guarantees that
            // even when parseInternal throws.
            final Object token = proxy.beginTrace("TimedItemChange:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(token);
            }
        }

        private TimedItemChange parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any Builder is made, so arrays and
            // scalars never reach the field loop.
            JsonParsingUtils.throwIfNotObject(node, "TimedItemChange");

            final Builder builder = new Builder();
            final Iterator<String> fieldNames = node.fieldNames();
            // Fields are handled in whatever order the node yields them; names outside the three
            // known ones reach the default case and are ignored.
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldValue = node.get(fieldName);
                try {
                    switch(fieldName) {
                        case "timePosition":
                            // A long cannot hold null, so an explicit null is raised as a contract
                            // error; the catch below logs it and the builder keeps its default,
                            // e.g. {"timePosition": null} leaves timePosition at 0.
                            if (fieldValue.isNull()) {
                                throw new JsonContractException("primitive field timePosition can't be null");
                            }
                            builder.timePosition = SimpleParsers.parsePrimitiveLong(fieldValue);
                            break;
                        case "itemId":
                            builder.itemId = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                            break;
                        case "changeType":
                            builder.changeType = fieldValue.isNull() ? null : mItemChangeTypeParser.parse(fieldValue);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            fieldName + " failed to parse when parsing TimedItemChange so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.timePosition, this, "timePosition");
            JsonParsingUtils.checkNotNull(builder.itemId, this, "itemId");
            JsonParsingUtils.checkNotNull(builder.changeType, this, "changeType");
            return new TimedItemChange(builder);
        }

        @Override
        public TimedItemChange parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = proxy.beginTrace("TimedItemChange:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(token);
            }
        }

        private TimedItemChange parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The caller must leave the parser on this object's START_OBJECT token; the loop below
            // then steps token by token while JsonValidator reports it is still inside the object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final JsonToken firstFieldToken = parser.nextToken();

            for (JsonToken token = firstFieldToken; JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                // Tokens other than field names are passed over without being read.
                if (JsonToken.FIELD_NAME != token) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Moves onto the field's value so each sub-parser starts at the value token it
                // reads, and so the null test below sees the value rather than the name.
                parser.nextToken();
                final JsonToken fieldToken = parser.getCurrentToken();

                try {
                    switch(fieldName) {
                        case "timePosition":
                            if (JsonToken.VALUE_NULL == fieldToken) {
                                throw new JsonContractException("primitive field timePosition can't be null");
                            }
                            builder.timePosition = SimpleParsers.parsePrimitiveLong(parser);
                            break;
                        case "itemId":
                            builder.itemId = (JsonToken.VALUE_NULL == fieldToken) ? null : mStringParser.parse(parser);
                            break;
                        case "changeType":
                            builder.changeType = (JsonToken.VALUE_NULL == fieldToken) ? null : mItemChangeTypeParser.parse(parser);
                            break;
                        default:
                            // Unlike the tree route, the stream must consume unknown values:
                            // skipChildren jumps past a nested object or array so the next token
                            // read belongs to the next field, not to the inside of the skipped
                            // value; for a scalar it does nothing.
                            parser.skipChildren();
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            fieldName + " failed to parse when parsing TimedItemChange so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.timePosition, this, "timePosition");
            JsonParsingUtils.checkNotNull(builder.itemId, this, "itemId");
            JsonParsingUtils.checkNotNull(builder.changeType, this, "changeType");
            return new TimedItemChange(builder);
        }
    }

    public static class Builder {
        public long timePosition;
        public String itemId;
        public ItemChangeType changeType;
    }
}
