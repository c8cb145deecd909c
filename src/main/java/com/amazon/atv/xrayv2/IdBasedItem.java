/*
 * Pairs an Item with a string id as an immutable value and parses that pair from JSON. The nested
 * Parser fills a mutable Builder from either a Jackson tree node or a streaming JsonParser that
 * sits on an object's START_OBJECT. It ignores fields it does not know. A field whose value fails
 * with JsonContractException is reported to ServiceTypesProxy and left unset. After reading, both
 * fields are checked, and the private constructor rejects nulls, so every instance built holds a
 * non-null item and id.
 */
package com.amazon.atv.xrayv2;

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

/**
 * Contains an item and its id.
 */
public class IdBasedItem {

    /** This corresponds to the field named "item" in the json object. */
    public final Item item;

    /** This corresponds to the field named "id" in the json object. */
    public final String id;

    /**
     * Preconditions.checkNotNull throws NullPointerException with the given message when a builder
     * field is null; this is the last guard after the parser's own checks.
     */
    private IdBasedItem(Builder builder) {
        this.item = Preconditions.checkNotNull(builder.item, "Unexpected null field: item");
        this.id = Preconditions.checkNotNull(builder.id, "Unexpected null field: id");
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof IdBasedItem)) {
            return false;
        }
        final IdBasedItem that = (IdBasedItem)o;
        
        // Compares both fields with null-tolerant Objects.equal; these are the same fields hashed
        // in hashCode, so equal instances hash alike.
        return Objects.equal(this.item, that.item) && Objects.equal(this.id, that.id);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {item, id});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helpa = MoreObjects.toStringHelper(this);
        helpa.add("item", item);
        helpa.add("id", id);
        return helpa.toString();
    }

    /** Parser for {@link IdBasedItem}. */
    public static class Parser extends JacksonJsonParserBase<IdBasedItem> {
        private final Item.Parser mItemParser;
        private final SimpleParsers.StringParser mStringParser;

        /**
         * The same ObjectMapper reference goes to the superclass and to the Item parser, so both
         * work against one mapper.
         */
        public Parser(final ObjectMapper resultCache) {
            super(resultCache);
            mItemParser = new Item.Parser(resultCache);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public IdBasedItem parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            // Wraps the tree parse in a trace named for this type; endTrace runs in finally, so
            // the trace is closed even when parsing throws.
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object token = proxy.beginTrace("IdBasedItem:ParseTree");
            try {
                return this.parseInternal(jsonNode);
            } finally {
                proxy.endTrace(token);
            }
        }

        private IdBasedItem parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "IdBasedItem");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = jsonNode.fieldNames();

            // Fields are read in the node's own order; names other than "item" and "id" fall to
            // the default branch and are ignored.
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode value = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                      case "item":
                        // An explicit JSON null leaves the field null, so it fails the required
                        // check after the loop rather than here.
                        builder.item = (!value.isNull()) ? mItemParser.parse(value) : null;
                        break;
                      case "id":
                        builder.id = (!value.isNull()) ? mStringParser.parse(value) : null;
                        break;
                      default:
                        break;
                    }
                } catch (JsonContractException pe) {
                      // Catching here drops only the failing field and keeps reading; for example,
                      // a bad "item" leaves builder.item null, and the checks after the loop still
                      // see it as missing.
                      ServiceTypesProxy.SingletonHolder.INSTANCE.exception(pe, fieldName + " failed to parse when parsing IdBasedItem so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Runs after all fields are read, so a missing field, an explicit null and a value
            // that failed to parse all reach this check the same way.
            JsonParsingUtils.checkNotNull(builder.item, this, "item");
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            return new IdBasedItem(builder);
        }

        @Override
        public IdBasedItem parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object token = proxy.beginTrace("IdBasedItem:Parse");
            try {
                return this.parseInternal(jsonParser);
            } finally {
                proxy.endTrace(token);
            }
        }

        private IdBasedItem parseInternal(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The parser must already sit on START_OBJECT; callers have to advance it there before
            // calling.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            // Each pass advances one token and only FIELD_NAME tokens are handled; the loop goes
            // on while JsonValidator.isInsideObject accepts the token.
            while (JsonValidator.isInsideObject(jsonParser.nextToken())) {
                if (jsonParser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String fieldName = jsonParser.getCurrentName();
                    // Moves from the field name onto its value, so the null test and the
                    // sub-parsers read the value token.
                    jsonParser.nextToken();
                    final JsonToken currentToken = jsonParser.getCurrentToken();
                    try {
                        switch (fieldName) {
                           case "item":
                            builder.item = (currentToken != JsonToken.VALUE_NULL) ? mItemParser.parse(jsonParser) : null;
                            break;
                           case "id":
                            // If a key repeats, each occurrence is parsed and the last one wins,
                            // because the builder field is simply reassigned.
                            builder.id = (currentToken != JsonToken.VALUE_NULL) ? mStringParser.parse(jsonParser) : null;
                            break;
                           // skipChildren moves past a whole nested object or array of an unknown
                           // field, so the next nextToken lands on the following field name; for a
                           // scalar value it does nothing.
                           default: jsonParser.skipChildren();
                        }
                    } catch (JsonContractException pe) {
                          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(pe, fieldName + " failed to parse when parsing IdBasedItem so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            JsonParsingUtils.checkNotNull(builder.item, this, "item");
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            return new IdBasedItem(builder);
        }

    }

    /** Builder for {@link IdBasedItem}. */
    public static class Builder {
        /**
         * Public and mutable so the parser can fill it field by field; it may hold null until the
         * constructor checks it.
         */
        public Item item;

        public String id;
    }
}
