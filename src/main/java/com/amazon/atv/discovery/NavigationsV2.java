/*
 * Models a navigation widget holding a required list of items and builds it from JSON. The Parser
 * reads either a streaming JsonParser or a JsonNode tree, fills a Builder field by field, and logs
 * and skips fields that break the contract. Only after the whole object is read must
 * navigationList, version and type be set before the constructor runs. Only navigationList is
 * declared here; type, version, id, debugAttributes, analytics and blueprint are builder fields
 * inherited through NavigationsBase and its parent. equals and hashCode combine the inherited
 * result with the list, while toString prints the list alone.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.Iterator;

/**
 * NavigationsV2
 *
 * NavigationsV2 is a concrete navigation controller type that groups together a list of items
 */
public class NavigationsV2 extends NavigationsBase
{
    /**
     * List of items to display and navigate from
     */
    public final ImmutableList<Item> navigationList;
    /**
     * Inherited fields go to the superclass constructor, and the only field owned here is the item
     * list.
     */
    public NavigationsV2(final Builder builder)
    {
        super(builder);
        // A null list makes Preconditions.checkNotNull throw NullPointerException; an empty list
        // is non-null and is accepted.
        navigationList = Preconditions.checkNotNull(builder.navigationList, "Unexpected null field: navigationList");
    }

    @Override
    public boolean equals(final Object o)
    {
        if (o == this) {
            return true;
        }

        if (!(o instanceof NavigationsV2)) {
            return false;
        }

        final NavigationsV2 other = ((NavigationsV2) o);
        // ImmutableList equality is element by element in order, so the same items in a different
        // order make two navigations unequal.
        return super.equals(o) &&
                Objects.equal(navigationList, other.navigationList);
    }

    @Override
    public int hashCode() {
        // Hashes the same values equals compares, so equal navigations hash alike.
        return Arrays.hashCode(new Object[]{super.hashCode(), navigationList});
    }

    @Override
    public String toString()
    {
        final MoreObjects.ToStringHelper toString = MoreObjects.toStringHelper(this);
        // Only the navigation list is printed; inherited fields such as type and id are left out.
        toString.add("navigationList", navigationList);
        

        return toString.toString();
    }

    /**
     * Builder for {@link NavigationsV2}
     */
    public static class Builder extends NavigationsBase.Builder
    {
        
        /**
         * Starts null; both the parser's required checks and the constructor insist it is set
         * before an instance is built.
         */
        public ImmutableList<Item> navigationList;
    }

    /**
     * JSON parser for {@link NavigationsV2}
     */
    public static class Parser extends com.amazon.avod.util.json.JacksonJsonParserBase<NavigationsV2>
    {
        /**
         * field parsers
         */
        private final Analytics.Parser mAnalyticsParser;
        private final Blueprint.Parser mBlueprintParser;
        /**
         * List elements are parsed by a ListParser that wraps a single Item.Parser, built once in
         * the constructor below.
         */
        private final com.amazon.avod.util.json.ListParser<Item> mItemListParser;
        private final com.amazon.avod.util.json.SimpleParsers.StringParser mStringParser;

        /**
         * @param objectMapper ObjectMapper handed to the nested parsers
         */
        public Parser(final ObjectMapper objectMapper)
        {
            super(objectMapper);
            // The same Item.Parser handles every element of every list this parser reads.
            mItemListParser = com.amazon.avod.util.json.ListParser.newParser(new Item.Parser(objectMapper));
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            // Here type is read as a plain string with the shared StringParser, as are id and
            // debugAttributes.
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mBlueprintParser = new Blueprint.Parser(objectMapper);
        }

        /**
         * internal StreamingJSON parser
         */
        private NavigationsV2 parseInternal(JsonParser streamParser) throws java.io.IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();
            // The caller must leave the stream on this object's START_OBJECT token; otherwise this
            // check fails before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, streamParser.getCurrentToken(), streamParser);
            JsonToken token;
            // Runs until JsonValidator reports the end of this object; nested values are consumed
            // by field parsers or by skipChildren, so only this object's field names reach the
            // switch.
            while (JsonValidator.isInsideObject(token = streamParser.nextToken())) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                // determine the field name at this parser's location and move forward by one token to get the field's value
                final String fieldName = streamParser.getCurrentName();
                // Moves onto the value's first token, where the VALUE_NULL tests and the nested
                // parsers expect the stream to be.
                streamParser.nextToken();
                token = streamParser.getCurrentToken();
                // Only JsonContractException is caught, per field, so one bad field is logged and
                // skipped while IOException still ends the parse; a repeated key overwrites its
                // earlier value.
                try {
                    switch (fieldName) {
                        /**
                         * navigationList: This is the list of items to display and navigate from
                         */
                        case "navigationList": {
                            // A null list is stored as null; for example {"navigationList": null,
                            // "version": 2, "type": "x"} gets through the switch and reaches the
                            // required checks after the loop with the list still null.
                            if (token == JsonToken.VALUE_NULL) {
                                builder.navigationList = null;
                            } else {
                                builder.navigationList = mItemListParser.parse(streamParser);
                            }
                            break;
                        }
                        /**
                         * version: version format (version of the contract) for this represented data
                         */
                        case "version": {
                            if (token == JsonToken.VALUE_NULL) {
                                // version is a primitive int, so a JSON null is refused; the
                                // exception is caught below, logged, and parsing moves on with
                                // version unchanged.
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(streamParser);
                            break;
                        }
                        /**
                         * type: type of Navigation
                         */
                        case "type": {
                            if (token == JsonToken.VALUE_NULL) {
                                builder.type = null;
                            } else {
                                // type is required yet a JSON null is stored here; a missing or
                                // null type is left to the check after the loop.
                                builder.type = mStringParser.parse(streamParser);
                            }
                            break;
                        }
                        /**
                         * id: identifier for the current NavigationV2
                         */
                        case "id": {
                            if (token == JsonToken.VALUE_NULL) {
                                builder.id = null;
                            } else {
                                builder.id = mStringParser.parse(streamParser);
                            }
                            break;
                        }
                        /**
                         * debugAttributes: debug attributes associated with this navigation item
                         */
                        case "debugAttributes": {
                            if (token == JsonToken.VALUE_NULL) {
                                builder.debugAttributes = null;
                            } else {
                                builder.debugAttributes = mStringParser.parse(streamParser);
                            }
                            break;
                        }
                        /**
                         * analytics: analytics data to log
                         */
                        case "analytics": {
                            if (token == JsonToken.VALUE_NULL) {
                                builder.analytics = null;
                            } else {
                                builder.analytics = mAnalyticsParser.parse(streamParser);
                            }
                            break;
                        }
                        /**
                         * blueprint: blueprint associated with this navigation
                         */
                        case "blueprint": {
                            if (token == JsonToken.VALUE_NULL) {
                                builder.blueprint = null;
                            } else {
                                builder.blueprint = mBlueprintParser.parse(streamParser);
                            }
                            break;
                        }

                        default:
                            // Unknown keys are skipped: skipChildren passes over a whole object or
                            // array value and does nothing for a scalar.
                            streamParser.skipChildren();
                    }
                } catch (final JsonContractException e) {
                    final String errorFormat = "%s failed to parse when parsing NavigationsV2 so we may drop this from the response (if field was required). Will try to continue parsing.";
                    final String errorMessage = String.format(errorFormat, fieldName);
                    // Reports the failing field through the shared ServiceTypesProxy instance
                    // instead of rethrowing, so the loop continues.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, errorMessage);
                }
            }


            // check here for nullability of all required fields.
            JsonParsingUtils.checkNotNull(builder.navigationList, this, "navigationList");
            // With the navigationList check above, these run after the whole object is read, so
            // key order in the JSON does not matter.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

            // The constructor repeats the navigationList null check before storing the list.
            return new NavigationsV2(builder);
        }

        @Override
        public NavigationsV2 parse(final JsonParser streamParser) throws java.io.IOException, JsonParseException, JsonContractException
        {
            // The finally block ends the trace even when the parse throws.
            final Object _tracer = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("NavigationsV2:Parse");
            try {
                return parseInternal(streamParser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(_tracer);
            }
        }

        /**
         * internal recursive JsonNode parser
         */
        private NavigationsV2 parseInternal(JsonNode node) throws java.io.IOException, JsonContractException
        {
            // Checks that the node is a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "NavigationsV2");

            final Builder builder = new Builder();
            JsonNode fieldValue = null;
            // Iterates the node's own field names, so node.get always finds a value and no stream
            // positioning is involved.
            for (final Iterator<String> i = node.fieldNames(); i.hasNext(); ) {
                final String fieldName = i.next();
                fieldValue = node.get(fieldName);
                try {
                    switch (fieldName) {
                        /**
                         * navigationList: This is the list of items to display and navigate from
                         */
                        case "navigationList": {
                            // isNull is true only for an explicit JSON null; a missing key never
                            // reaches this switch at all.
                            if (fieldValue.isNull()) {
                                builder.navigationList = null;
                            } else {
                                builder.navigationList = mItemListParser.parse(fieldValue);
                            }
                            break;
                        }
                        /**
                         * version: version format (version of the contract) for this represented data
                         */
                        case "version": {
                            // Same rule as the streaming path: a null version throws, is logged
                            // below, and the loop continues.
                            if (fieldValue.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(fieldValue);
                            break;
                        }
                        /**
                         * type: type of Navigation
                         */
                        case "type": {
                            if (fieldValue.isNull()) {
                                builder.type = null;
                            } else {
                                builder.type = mStringParser.parse(fieldValue);
                            }
                            break;
                        }
                        /**
                         * id: identifier for the current NavigationV2
                         */
                        case "id": {
                            if (fieldValue.isNull()) {
                                builder.id = null;
                            } else {
                                builder.id = mStringParser.parse(fieldValue);
                            }
                            break;
                        }
                        /**
                         * debugAttributes: debug attributes associated with this navigation item
                         */
                        case "debugAttributes": {
                            if (fieldValue.isNull()) {
                                builder.debugAttributes = null;
                            } else {
                                builder.debugAttributes = mStringParser.parse(fieldValue);
                            }
                            break;
                        }
                        /**
                         * analytics: analytics data to log
                         */
                        case "analytics": {
                            if (fieldValue.isNull()) {
                                builder.analytics = null;
                            } else {
                                builder.analytics = mAnalyticsParser.parse(fieldValue);
                            }
                            break;
                        }
                        /**
                         * blueprint: blueprint associated with this navigation
                         */
                        case "blueprint": {
                            if (fieldValue.isNull()) {
                                builder.blueprint = null;
                            } else {
                                builder.blueprint = mBlueprintParser.parse(fieldValue);
                            }
                            break;
                        }



                        // Unknown keys are simply ignored, since in a tree nothing has to be read
                        // past.
                        default:
                            break;

                    }
                } catch (final JsonContractException e) {
                    final String errorFormat = "%s failed to parse when parsing NavigationsV2 so we may drop this from the response (if field was required). Will try to continue parsing.";
                    final String errorMessage = String.format(errorFormat, fieldName);
                    // Same recovery as the streaming path: the error is reported and the next
                    // field is tried.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, errorMessage);
                }
            }

            // check here for nullability of all required fields.
            JsonParsingUtils.checkNotNull(builder.navigationList, this, "navigationList");
            // The same three required checks as the streaming path, applied after every field has
            // been visited.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

            return new NavigationsV2(builder);
        }

        @Override
        public NavigationsV2 parse(final JsonNode node) throws java.io.IOException, JsonContractException
        {
            // Traced under a separate ParseTree name so tree parses can be told apart from
            // streaming ones.
            final Object _tracer = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("NavigationsV2:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(_tracer);
            }
        }
    }


}
