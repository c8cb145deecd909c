/*
 * Reads one JSON object into an immutable record of a single item change: a change type, an item
 * id and a time position. The nested Parser accepts either a Jackson tree node or a streaming
 * JsonParser. Both paths fill a fresh mutable Builder field by field and then pass it to the
 * private constructor, which is the only place instances are made. A field that fails to parse is
 * reported through ServiceTypesProxy and left unset instead of ending the parse. Required fields
 * are checked only after every key has been read, and each public parse call is wrapped in a
 * begin/end trace pair.
 */
package com.amazon.avod.xray;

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

/**
 * A single item's change at a certain time.
 */
public class TimedItemChange {
    public final ItemChangeType changeType;
    public final String itemId;
    /**
     * Holds 0 when the input had no usable timePosition (missing, null or unparseable), because
     * the Builder's long keeps Java's default.
     */
    public final long timePosition;

    /**
     * Guava's checkNotNull throws NullPointerException with the given message if changeType or
     * itemId is null; timePosition is a primitive and is copied as is.
     */
    private TimedItemChange(Builder builder) {
        changeType = Preconditions.checkNotNull(builder.changeType, "Unexpected null field: changeType");
        itemId = Preconditions.checkNotNull(builder.itemId, "Unexpected null field: itemId");
        timePosition = builder.timePosition;
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof TimedItemChange)) {
            return false;
        }

        final TimedItemChange that = (TimedItemChange) other;

        // timePosition is boxed for Objects.equal, so two changes are equal exactly when all three
        // values match.
        return Objects.equal(changeType, that.changeType) &&
               Objects.equal(itemId, that.itemId) &&
               Objects.equal(timePosition, that.timePosition);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {changeType, itemId, timePosition});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("changeType", changeType);
        stringHelper.add("itemId", itemId);
        stringHelper.add("timePosition", timePosition);
        return stringHelper.toString();
    }

    /**
     * Fields left unset stay null, or 0 for timePosition; the constructor rejects only the two
     * null reference fields.
     */
    public static class Builder {
        public ItemChangeType changeType;
        public String itemId;
        public long timePosition;
    }

    public static class Parser extends JacksonJsonParserBase<TimedItemChange> {
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
        private final EnumParser<ItemChangeType> mItemChangeTypeParser = new EnumParser<>(ItemChangeType.class);

        public Parser(final ObjectMapper mapper) {
            super(mapper);
        }

        private TimedItemChange parseInternal(final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "TimedItemChange");

            final Builder builder = new Builder();

            // Walks the keys in the node's order. An object node holds each key once, so no field
            // is assigned twice, and keys other than the three known ones are ignored.
            for (final Iterator<String> iter = node.fieldNames(); iter.hasNext();) {
                final String field = iter.next();
                final JsonNode childNode = node.get(field);
                try {
                    switch(field) {
                    case "changeType":
                        // An explicit JSON null leaves changeType null, which the required check
                        // after the loop then reports.
                        builder.changeType = childNode.isNull() ? null : mItemChangeTypeParser.parse(childNode);
                        break;
                    case "itemId":
                        builder.itemId = childNode.isNull() ? null : mStringParser.parse(childNode);
                        break;
                    case "timePosition":
                        // A null cannot be stored in a long, so it is raised as a contract error
                        // here; the catch below logs it and timePosition stays 0.
                        if (childNode.isNull()) {
                            throw new JsonContractException("primitive field timePosition can't be null");
                        }
                        builder.timePosition = SimpleParsers.parsePrimitiveLong(childNode);
                        break;
                    default:
                        break;
                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, field + " failed to parse when parsing TimedItemChange so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Required fields are checked only after the loop, so a field that was absent, null or
            // failed to parse is caught in one place.
            JsonParsingUtils.checkNotNull(builder.changeType, this, "changeType");
            JsonParsingUtils.checkNotNull(builder.itemId, this, "itemId");
            JsonParsingUtils.checkNotNull(builder.timePosition, this, "timePosition");

            return new TimedItemChange(builder);
        }

        @Override
        public TimedItemChange parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // endTrace sits in the finally block, so the trace is closed whether parseInternal
            // returns or throws.
            final Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("TimedItemChange:Parse");

            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }

        @Override
        public TimedItemChange parse(final JsonNode node) throws IOException, JsonContractException {
            final Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("TimedItemChange:ParseTree");

            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }

        /**
         * The caller must already have moved the parser onto the object's START_OBJECT token,
         * which checkEqual below tests.
         */
        private TimedItemChange parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            while (JsonValidator.isInsideObject(parser.nextToken())) {
                final JsonToken currentToken = parser.getCurrentToken();
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String currentName = parser.getCurrentName();
                    // Steps from the field name onto its value, so innerToken can be tested for
                    // VALUE_NULL before any value parser runs.
                    parser.nextToken();
                    final JsonToken innerToken = parser.getCurrentToken();

                    try {
                        switch (currentName) {
                        case "changeType":
                            // If a key repeats in the stream, a later successful value overwrites
                            // the earlier one.
                            builder.changeType = innerToken == JsonToken.VALUE_NULL ? null : mItemChangeTypeParser.parse(parser);
                            break;
                        case "itemId":
                            builder.itemId = innerToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "timePosition":
                            if (innerToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field timePosition can't be null");
                            }
                            builder.timePosition = SimpleParsers.parsePrimitiveLong(parser);
                            break;
                        default:
                            // Unknown fields are skipped whole: skipChildren jumps past a nested
                            // object or array and does nothing for a scalar, so the next nextToken
                            // lands on a field name or the object's end.
                            parser.skipChildren();
                            break;
                        }
                    } catch (final JsonContractException ex) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, currentName + " failed to parse when parsing TimedItemChange so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            JsonParsingUtils.checkNotNull(builder.changeType, this, "changeType");
            JsonParsingUtils.checkNotNull(builder.itemId, this, "itemId");
            JsonParsingUtils.checkNotNull(builder.timePosition, this, "timePosition");

            return new TimedItemChange(builder);
        }
    }
}
