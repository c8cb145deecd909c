/*
 * Models a widget whose content is an optional list of items, and parses it from JSON. The other
 * fields (version, type, id, debugAttributes, blueprint and analytics) sit on the Widget builder.
 * The Parser reads either a streaming Jackson parser or a JsonNode tree. Both paths wrap the work
 * in a trace, fill a Builder one field at a time, report and pass over fields that break the
 * contract, check version and type, and then construct the widget. A missing or null items field
 * becomes an absent Optional.
 */
package com.amazon.atv.xrayv2;

import com.amazon.atv.discovery.Analytics;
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
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class ItemsWidget extends Widget {
    public static class Parser extends JacksonJsonParserBase<ItemsWidget> {
        private final Analytics.Parser mAnalyticsParser;
        private final Blueprint.Parser mBlueprintParser;
        private final SimpleParsers.StringParser mStringParser;
        private final ListParser<Item> mItemListParser;
        /**
         * All four sub-parsers are built from the constructor's ObjectMapper, except the string
         * parser, which is the shared INSTANCE, and they serve every parse call.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mAnalyticsParser = new Analytics.Parser(objectMapper);
            this.mBlueprintParser = new Blueprint.Parser(objectMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            this.mItemListParser = ListParser.newParser(new Item.Parser(objectMapper)); }
        @Override
        public ItemsWidget parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // endTrace runs in finally, so the trace is closed both on success and on any thrown
            // exception.
            final Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("ItemsWidget:Parse");
            try { return parseInternal(parser);
            } finally { ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace); } }
        @Override
        public ItemsWidget parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            final Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("ItemsWidget:ParseTree");
            try { return parseInternal(jsonNode);
            } finally { ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace); } }
        /**
         * Tree path: fields are visited as the node lists them. A name outside the switch matches
         * no case and is simply ignored.
         */
        private ItemsWidget parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "ItemsWidget");
            final Builder builder = new Builder();
            final Iterator<String> fieldIter = jsonNode.fieldNames();
            while (fieldIter.hasNext()) {
                final String fieldName = fieldIter.next();
                JsonNode value = jsonNode.get(fieldName);
                // Each field has its own try. A JsonContractException, such as a null version, is
                // logged with the field name and the loop continues, leaving that builder field
                // unchanged.
                try {
                    switch (fieldName) {
                        case "version": {
                            // version is an int and can't hold null, so JSON null is a contract
                            // error. After the catch logs it, version keeps the builder default of
                            // 0; for example, {"version": null, "type": "x"} leaves
                            // builder.version at 0 and builder.type at "x".
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field version can't be null"); }
                            builder.version = SimpleParsers.parsePrimitiveInt(value);
                            break; }
                        case "type": {
                            // String fields take JSON null as a Java null. A type left null here,
                            // or never present, reaches the check after the loop.
                            builder.type = value.isNull() ? null : this.mStringParser.parse(value);
                            break; }
                        case "debugAttributes": {
                            builder.debugAttributes = value.isNull() ? null : this.mStringParser.parse(value);
                            break; }
                        case "id": {
                            builder.id = value.isNull() ? null : this.mStringParser.parse(value);
                            break; }
                        case "items": {
                            builder.items = value.isNull() ? null : this.mItemListParser.parse(value);
                            break; }
                        case "blueprint": {
                            builder.blueprint = value.isNull() ? null : this.mBlueprintParser.parse(value);
                            break; }
                        case "analytics": {
                            builder.analytics = value.isNull() ? null : this.mAnalyticsParser.parse(value);
                            break; } } }
                catch (JsonContractException e) { ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing ItemsWidget so we may drop this from the response (if field was required). Will try to continue parsing."); } }
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            // Only version and type are checked after the loop; id, debugAttributes, items,
            // blueprint and analytics may stay null.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return new ItemsWidget(builder); }
        private ItemsWidget parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Streaming path: it requires the parser to sit on this widget's START_OBJECT token,
            // then walks tokens until JsonValidator.isInsideObject reports the object has ended.
            // Non-name tokens are passed over.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                final JsonToken token = parser.getCurrentToken();
                if (token != JsonToken.FIELD_NAME) { continue; }
                final String fieldName = parser.getCurrentName();
                // Steps from the name to its value; the null tests and sub-parsers below all read
                // from that token.
                parser.nextToken();
                final JsonToken fieldValueToken = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "version": {
                            if (fieldValueToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null"); }
                            builder.version = SimpleParsers.parsePrimitiveInt(parser);
                            break; }
                        case "type": {
                            builder.type = (fieldValueToken == JsonToken.VALUE_NULL) ? null : this.mStringParser.parse(parser);
                            break; }
                        case "debugAttributes": {
                            builder.debugAttributes = (fieldValueToken == JsonToken.VALUE_NULL) ? null : this.mStringParser.parse(parser);
                            break; }
                        case "id": {
                            builder.id = (fieldValueToken == JsonToken.VALUE_NULL) ? null : this.mStringParser.parse(parser);
                            break; }
                        case "items": {
                            builder.items = (fieldValueToken == JsonToken.VALUE_NULL) ? null : this.mItemListParser.parse(parser);
                            break; }
                        case "blueprint": {
                            builder.blueprint = (fieldValueToken == JsonToken.VALUE_NULL) ? null : this.mBlueprintParser.parse(parser);
                            break; }
                        case "analytics": {
                            builder.analytics = (fieldValueToken == JsonToken.VALUE_NULL) ? null : this.mAnalyticsParser.parse(parser);
                            break; }
                        // Unknown field: skipChildren consumes a nested object or array whole, so
                        // its inner names are not mistaken for widget fields. For a scalar it does
                        // nothing, and the next nextToken moves past it.
                        default: { parser.skipChildren(); } } }
                catch (JsonContractException e) { ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing ItemsWidget so we may drop this from the response (if field was required). Will try to continue parsing."); } }
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return new ItemsWidget(builder); }
    }
    public static class Builder extends Widget.Builder {
        public ImmutableList<Item> items; }
    public final Optional<ImmutableList<Item>> items;
    public ItemsWidget(final Builder builder) {
        super(builder);
        // Optional.fromNullable makes items absent rather than null.
        this.items = Optional.fromNullable(builder.items); }
    @Override
    public boolean equals(final Object o) {
        if (o == this) { return true; }
        else if (!(o instanceof ItemsWidget)) { return false; }
        final ItemsWidget that = (ItemsWidget) o;
        // super.equals compares the inherited Widget state; only items is added here.
        boolean mut = super.equals(o);
        mut &= Objects.equal(this.items, that.items);
        return mut; }
    /**
     * Combines the Widget hash with items, so widgets that are equal hash alike.
     */
    @Override
    public int hashCode() { return Arrays.hashCode(
            new Object[]{super.hashCode(), this.items}); }
    @Override
    public String toString() {
        // The string shows items only; no inherited field is listed.
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("items", this.items);
        return toStringHelper.toString(); } }
