/*
 * Models a navigations widget as an immutable value whose payload is a non-null list of Item
 * entries, alongside the widget state it inherits, and parses it from JSON. The Parser fills a
 * Builder from a Jackson tree or a streaming JsonParser, then checks that navigationList, version
 * and type are present before the private constructor runs. Each list element goes through
 * Item.Parser. A field that breaks the contract is reported, and parsing moves on to the next
 * field. equals and hashCode cover the inherited state plus the list.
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Navigations widget holding a list of navigation items.
 */
public class NavigationsV2 extends NavigationsBase {
    /**
     * The list of navigations.
     */
    @Nonnull
    public final ImmutableList<Item> navigationList;

    /**
     * Construct NavigationsV2 from {@link Builder}.  This is private.  Use {@link Builder} to construct
     * {@code NavigationsV2} instances.
     */
    private NavigationsV2(@Nonnull final Builder builder) {
        super(builder);
        // navigationList is required: null throws NullPointerException with this message, while an
        // empty list is accepted.
        this.navigationList = Preconditions.checkNotNull(builder.navigationList, "Unexpected null field: navigationList");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        }
        // instanceof is false for null, so a null argument returns false.
        if (!(obj instanceof NavigationsV2)) {
            return false;
        }
        final NavigationsV2 that = (NavigationsV2) obj;
        // Lists compare element by element in order, so the same items in a different order make
        // the widgets unequal.
        return super.equals(obj)
                && Objects.equal(this.navigationList, that.navigationList);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Hashes the same values that equals compares, keeping equal widgets at equal hash codes.
        return Arrays.hashCode(new Object[] {
                super.hashCode(),
                navigationList
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Prints only navigationList; inherited values such as id or version are left out.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("navigationList", navigationList);
        return helper.toString();
    }

    /**
     * Builder for {@link NavigationsV2}.
     */
    public static class Builder extends NavigationsBase.Builder {
        /**
         * Null means the list was never set or was explicit JSON null; either way the parser's
         * final check rejects the widget.
         */
        @Nullable
        public ImmutableList<Item> navigationList;
    }

    /**
     * JSON Parser for {@link NavigationsV2}.
     */
    public static class Parser extends JacksonJsonParserBase<NavigationsV2> {
        private final SimpleParsers.StringParser mStringParser;
        private final Analytics.Parser mAnalyticsParser;
        private final Blueprint.Parser mBlueprintParser;
        private final ListParser<Item> mItemListParser;

        /**
         * The main constructor for this parser.
         *
         * @param objectMapper to be used
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            // Each array element is parsed by its own Item.Parser, which is given the same
            // ObjectMapper as this parser.
            this.mItemListParser = ListParser.newParser(new Item.Parser(objectMapper));
            this.mAnalyticsParser = new Analytics.Parser(objectMapper);
            this.mBlueprintParser = new Blueprint.Parser(objectMapper);
        }

        /**
         * {@inheritDoc}
         */
        @Nonnull
        @Override
        public NavigationsV2 parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            // The finally block ends the trace even when parsing throws, so every trace that
            // begins also ends.
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = proxy.beginTrace("NavigationsV2:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(token);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Nonnull
        @Override
        public NavigationsV2 parse(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // A separate trace name, "ParseTree", marks parses of an already-built JSON tree.
            final Object token = proxy.beginTrace("NavigationsV2:ParseTree");
            try {
                return parseInternal(jn);
            } finally {
                proxy.endTrace(token);
            }
        }

        private NavigationsV2 parseInternal(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            final JsonNode node = jn;
            // Input that is not a JSON object is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "NavigationsV2");
            final Builder builder = new Builder();
            for (Iterator<String> iterator = node.fieldNames(); iterator.hasNext();) {
                final String fieldName = iterator.next();
                final JsonNode value = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "id":
                            // id, type and debugAttributes are read as plain strings; here type is
                            // a string, not an enum value.
                            builder.id = !value.isNull() ? mStringParser.parse(value) : null;
                            break;
                        case "analytics":
                            builder.analytics = !value.isNull() ? mAnalyticsParser.parse(value) : null;
                            break;
                        case "type":
                            builder.type = !value.isNull() ? mStringParser.parse(value) : null;
                            break;
                        case "version":
                            // A null version is a contract error; the catch below reports it and
                            // parsing continues, leaving version unassigned by this key.
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            } else {
                                builder.version = SimpleParsers.parsePrimitiveInt(value);
                            }
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = !value.isNull() ? mStringParser.parse(value) : null;
                            break;
                        case "blueprint":
                            builder.blueprint = !value.isNull() ? mBlueprintParser.parse(value) : null;
                            break;
                        case "navigationList":
                            // An explicit null list leaves navigationList null, which the
                            // required-field check after the loop then rejects.
                            builder.navigationList = !value.isNull() ? mItemListParser.parse(value) : null;
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException ex) {
                    // If we have an exception while parsing a field, log the exception then try to parse other fields anyway.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing NavigationsV2 so we may drop " +
                            "this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Only navigationList, version and type are required; id, analytics, debugAttributes
            // and blueprint may be missing or null.
            JsonParsingUtils.checkNotNull(builder.navigationList, this, "navigationList");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return new NavigationsV2(builder);
        }

        private NavigationsV2 parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The caller must leave the parser on the object's opening brace before calling this
            // method.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            while (true) {
                final JsonToken currentToken = jp.nextToken();
                if (!JsonValidator.isInsideObject(currentToken)) {
                    break;
                }
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Moves onto the value, so the null check and the sub-parser both see the
                    // value's first token.
                    jp.nextToken();
                    final JsonToken fieldToken = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "id":
                                builder.id = fieldToken != JsonToken.VALUE_NULL ? mStringParser.parse(jp) : null;
                                break;
                            case "analytics":
                                builder.analytics = fieldToken != JsonToken.VALUE_NULL ? mAnalyticsParser.parse(jp) : null;
                                break;
                            case "type":
                                builder.type = fieldToken != JsonToken.VALUE_NULL ? mStringParser.parse(jp) : null;
                                break;
                            case "version":
                                if (fieldToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field version can't be null");
                                } else {
                                    builder.version = SimpleParsers.parsePrimitiveInt(jp);
                                }
                                break;
                            case "debugAttributes":
                                builder.debugAttributes = fieldToken != JsonToken.VALUE_NULL ? mStringParser.parse(jp) : null;
                                break;
                            case "blueprint":
                                builder.blueprint = fieldToken != JsonToken.VALUE_NULL ? mBlueprintParser.parse(jp) : null;
                                break;
                            case "navigationList":
                                // The list parser is called while the parser is on the array's
                                // first token and reads the elements one by one through
                                // Item.Parser.
                                builder.navigationList = fieldToken != JsonToken.VALUE_NULL ? mItemListParser.parse(jp) : null;
                                break;
                            default:
                                // Skips a nested object or array under an unknown key; a scalar
                                // value is passed by the loop's next nextToken.
                                jp.skipChildren();
                        }
                    } catch (JsonContractException ex) {
                        // If we have an exception while parsing a field, log the exception then try to parse other fields anyway.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing " +
                                "NavigationsV2 so we may drop this from the response (if field was required). Will try " +
                                "to continue parsing.");
                    }
                }
            }
            // The same required-field checks as the tree path, so both input forms accept and
            // reject the same widgets.
            JsonParsingUtils.checkNotNull(builder.navigationList, this, "navigationList");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return new NavigationsV2(builder);
        }
    }
}
