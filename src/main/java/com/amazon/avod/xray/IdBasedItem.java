/*
 * Pairs a required Item with a required string id and builds the pair from JSON, either by
 * streaming a JsonParser or by walking a JsonNode tree. Both parse paths fill a mutable Builder.
 * They pass the item value to an Item.Parser built from the same ObjectMapper and the id value to
 * the shared string parser. A field that fails to parse is logged and left as it was, and both
 * fields then go through JsonParsingUtils.checkNotNull before the constructor checks them again
 * with Preconditions. Each public parse method runs inside a trace that is ended in a finally
 * block.
 */
package com.amazon.avod.xray;

import com.amazon.atv.discovery.Item;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class IdBasedItem {

    /**
     * Checks item before id, so when both are null the NullPointerException message names item.
     */
    public IdBasedItem(final com.amazon.avod.xray.IdBasedItem.Builder builder) {
        this.item = Preconditions.checkNotNull(builder.item, "Unexpected null field: item");
        this.id = Preconditions.checkNotNull(builder.id, "Unexpected null field: id");
    }

    public final Item item;

    public final String id;

    /**
     * Equality needs both the nested Item and the id to match, so it relies on Item's own equals.
     */
    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof IdBasedItem)) {
            return false;
        }
        final IdBasedItem that = (IdBasedItem) obj;
        return Objects.equal(this.item, that.item) &&
                Objects.equal(this.id, that.id);
    }

    @Override
    public int hashCode() {
        // Hashes item and id, the same fields equals uses, which keeps equal instances on equal
        // hash codes.
        return Arrays.hashCode(new Object[] {
                item, id
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("item", item);
        toStringHelper.add("id", id);
        return toStringHelper.toString();
    }

    /**
     * Builder for IdBasedItem.
     */
    public static class Builder {
        /**
         * Both fields start null and stay null unless the matching JSON field parses to a non-null
         * value.
         */
        public Item item;
        public String id;
    }

    /**
     * Parser for IdBasedItem.
     */
    public static class Parser extends JacksonJsonParserBase<IdBasedItem> {

        private final Item.Parser mItemParser;

        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            // The nested parser gets the same mapper this parser was given, so item values parse
            // with the same mapper settings.
            mItemParser = new Item.Parser(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Must be called with the parser on this object's START_OBJECT token; the loop reads until
         * isInsideObject no longer holds and handles only FIELD_NAME tokens.
         */
        private IdBasedItem parseInternal(@Nonnull final JsonParser currentParser) throws IOException, JsonParseException, JsonContractException {
            final IdBasedItem.Builder builder = new IdBasedItem.Builder();
            JsonValidator.checkEqual(
                    JsonToken.START_OBJECT,
                    currentParser.getCurrentToken(),
                    currentParser);
            for (JsonToken currentToken = currentParser.nextToken(); JsonValidator.isInsideObject(currentToken); currentToken = currentParser
                    .nextToken()) {
                if (currentToken != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = currentParser.getCurrentName();
                // Advances to the value before dispatching, so Item.Parser receives the parser
                // positioned on the item's own opening token.
                currentParser.nextToken();
                final JsonToken fieldToken = currentParser.getCurrentToken();
                // A JsonContractException thrown while parsing the item or the id is logged below
                // and parsing goes on with the next field, so one bad field does not abort the
                // loop.
                try {
                    switch (fieldName) {
                        case "item":
                            // A JSON null skips the Item parser and stores null; a repeated name
                            // overwrites any earlier value.
                            builder.item = fieldToken != JsonToken.VALUE_NULL ? mItemParser.parse(currentParser) : null;
                            break;
                        case "id":
                            builder.id = fieldToken != JsonToken.VALUE_NULL ? mStringParser.parse(currentParser) : null;
                            break;
                        default:
                            // skipChildren steps over a whole nested object or array for unknown
                            // names, so the loop stays at this object's level.
                            currentParser.skipChildren();
                    }
                } catch (final JsonContractException e) {
                    // We log the exception and then continue parsing this object.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing IdBasedItem so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Checked only after the loop ends, so an absent, null or failed item or id is
            // reported here and not at the field.
            JsonParsingUtils.checkNotNull(builder.item, this, "item");
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            return new IdBasedItem(builder);
        }

        @Override
        public IdBasedItem parse(@Nonnull final JsonParser currentParser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is closed in finally even when parseInternal throws.
            final Object trace = serviceTypesProxy.beginTrace("IdBasedItem:Parse");
            try {
                return parseInternal(currentParser);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

        /**
         * Tree variant: it rejects a root that is not an object and then looks up each reported
         * field name on the root node.
         */
        private IdBasedItem parseInternal(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(rootNode, "IdBasedItem");
            final IdBasedItem.Builder builder = new IdBasedItem.Builder();
            Iterator<String> fieldNames = rootNode.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldNode = rootNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "item":
                            // The item subtree goes to Item.Parser's tree method, and a JSON null
                            // stores null.
                            builder.item = fieldNode.isNull() ? null : mItemParser.parse(fieldNode);
                            break;
                        case "id":
                            builder.id = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        // Unknown names fall through with no action, since tree nodes need no
                        // skipping.
                        default:
                    }
                } catch (final JsonContractException e) {
                    // We log the exception and then continue parsing this object.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing IdBasedItem so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.item, this, "item");
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            return new IdBasedItem(builder);
        }

        @Override
        public IdBasedItem parse(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Uses the ParseTree trace name so tree parsing is kept apart from the streaming Parse
            // trace.
            final Object trace = serviceTypesProxy.beginTrace("IdBasedItem:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }
    }
}
