/*
 * Models a versioned page of items that also carries a maximum item count and an optional link to
 * more pages, and parses it from JSON. The Parser reads either a streaming Jackson parser or a
 * prebuilt tree. Both paths wrap the work in a trace, fill a fresh Builder one field at a time,
 * check required fields and then build the immutable ItemsV2. A contract error on one field is
 * reported and parsing goes on, so a result comes back as long as the required fields survive.
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class ItemsV2 extends ItemsBase {
    public static class Parser extends JacksonJsonParserBase<ItemsV2> {
        private final ListParser<Item> mItemListParser;
        private final PaginationActionBase.Parser mPaginationActionBaseParser;
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mItemListParser = ListParser.newParser(new Item.Parser(objectMapper));
            this.mPaginationActionBaseParser = new PaginationActionBase.Parser(objectMapper); }
        @Override
        public ItemsV2 parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The trace is ended in finally, so it closes even when parsing throws.
            final Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("ItemsV2:Parse");
            try { return parseInternal(parser);
            } finally { ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace); } }
        @Override
        public ItemsV2 parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            final Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("ItemsV2:ParseTree");
            try { return parseInternal(jsonNode);
            } finally { ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace); } }
        /**
         * Tree path: it visits only the fields present in the node, in node order. A name that no
         * case matches falls through with no effect, so unknown fields are ignored without any
         * skipping.
         */
        private ItemsV2 parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "ItemsV2");
            final Builder builder = new Builder();
            final Iterator<String> fieldIter = jsonNode.fieldNames();
            while (fieldIter.hasNext()) {
                final String fieldName = fieldIter.next();
                JsonNode value = jsonNode.get(fieldName);
                // The try covers a single field. A JsonContractException from any case goes to
                // ServiceTypesProxy with the field name, and the loop moves on, leaving that
                // builder field at its earlier value.
                try {
                    switch (fieldName) {
                        case "version": {
                            // version and maxItems are ints, so JSON null can't be stored and
                            // becomes a contract error that the catch logs, keeping the builder
                            // default of 0. For example, {"version": null, "maxItems": 5,
                            // "itemList": []} yields version 0, maxItems 5, an empty list and no
                            // paginationLink.
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field version can't be null"); }
                            builder.version = SimpleParsers.parsePrimitiveInt(value);
                            break; }
                        case "paginationLink": {
                            // JSON null and a missing field both end as an absent Optional once
                            // the constructor wraps this value.
                            builder.paginationLink = value.isNull() ? null : this.mPaginationActionBaseParser.parse(value);
                            break; }
                        case "maxItems": {
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field maxItems can't be null"); }
                            builder.maxItems = SimpleParsers.parsePrimitiveInt(value);
                            break; }
                        case "itemList": {
                            builder.itemList = value.isNull() ? null : this.mItemListParser.parse(value);
                            break; } } }
                catch (JsonContractException e) { ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing ItemsV2 so we may drop this from the response (if field was required). Will try to continue parsing."); } }
            JsonParsingUtils.checkNotNull(builder.maxItems, this, "maxItems");
            // itemList reaches this check as null when it is absent, explicitly null or dropped by
            // the catch. The ItemsBase constructor also rejects a null itemList.
            JsonParsingUtils.checkNotNull(builder.itemList, this, "itemList");
            return new ItemsV2(builder); }
        private ItemsV2 parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Streaming path: the parser must already sit on this object's START_OBJECT token.
            // Each nextToken then walks forward until JsonValidator.isInsideObject reports the
            // loop has left the object, and tokens other than field names are passed over.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                final JsonToken token = parser.getCurrentToken();
                if (token != JsonToken.FIELD_NAME) { continue; }
                final String fieldName = parser.getCurrentName();
                // Moves onto the value, so fieldValueToken and every sub-parser below start at the
                // value's first token.
                parser.nextToken();
                final JsonToken fieldValueToken = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "version": {
                            if (fieldValueToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null"); }
                            builder.version = SimpleParsers.parsePrimitiveInt(parser);
                            break; }
                        case "paginationLink": {
                            builder.paginationLink = (fieldValueToken == JsonToken.VALUE_NULL) ? null : this.mPaginationActionBaseParser.parse(parser);
                            break; }
                        case "maxItems": {
                            if (fieldValueToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field maxItems can't be null"); }
                            builder.maxItems = SimpleParsers.parsePrimitiveInt(parser);
                            break; }
                        case "itemList": {
                            builder.itemList = (fieldValueToken == JsonToken.VALUE_NULL) ? null : this.mItemListParser.parse(parser);
                            break; }
                        // Unknown fields must be consumed here. skipChildren jumps past a whole
                        // object or array value, and without it the nested tokens would be read as
                        // fields of this object. For a scalar value it does nothing, and the
                        // loop's next nextToken passes over it.
                        default: { parser.skipChildren(); } } }
                catch (JsonContractException e) { ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing ItemsV2 so we may drop this from the response (if field was required). Will try to continue parsing."); } }
            JsonParsingUtils.checkNotNull(builder.maxItems, this, "maxItems");
            JsonParsingUtils.checkNotNull(builder.itemList, this, "itemList");
            return new ItemsV2(builder); }
    }
    public static class Builder extends ItemsBase.Builder {
        public int maxItems;
        public PaginationActionBase paginationLink; }
    public final Optional<PaginationActionBase> paginationLink;
    public final int maxItems;
    public ItemsV2(final Builder builder) {
        super(builder);
        // Optional.fromNullable maps a null builder link to Optional.absent(), so paginationLink
        // itself is never null.
        this.paginationLink = Optional.fromNullable(builder.paginationLink);
        this.maxItems = builder.maxItems; }
    @Override
    public boolean equals(final Object o) {
        if (o == this) { return true; }
        else if (!(o instanceof ItemsV2)) { return false; }
        final ItemsV2 that = (ItemsV2) o;
        // Starts from the ItemsBase comparison of version and itemList, then adds this class's two
        // fields.
        boolean mut = super.equals(o);
        mut &= Objects.equal(this.paginationLink, that.paginationLink);
        mut &= Objects.equal(this.maxItems, that.maxItems);
        return mut; }
    /**
     * Hashes the inherited hash together with paginationLink and maxItems, the same fields equals
     * compares.
     */
    @Override
    public int hashCode() { return Arrays.hashCode(
            new Object[]{super.hashCode(), this.paginationLink, this.maxItems}); }
    @Override
    public String toString() {
        // Only paginationLink and maxItems appear in the string; version and itemList from
        // ItemsBase are not added.
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("paginationLink", this.paginationLink);
        toStringHelper.add("maxItems", this.maxItems);
        return toStringHelper.toString(); } }
