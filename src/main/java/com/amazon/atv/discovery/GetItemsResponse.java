/*
 * Models a response holding a required Items value and an optional map from DebugType to lists of
 * DebugAttribute, built from JSON either as a Jackson tree or as a streaming token sequence. Each
 * public parse method opens a ServiceTypesProxy trace and delegates to a matching parseInternal.
 * That method fills a mutable Builder field by field, then requires items before handing the
 * Builder to the private constructor. A field whose sub-parser throws JsonContractException is
 * reported and left unset, so a broken items value ends at the required check while a broken
 * debugAttributes only ends up absent.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
GetItemsResponse contains the returned items with associated metadata.
*/
public class GetItemsResponse {

    public final Items items;

    /** Debugging attributes generated while serving the request */
    public final Optional<ImmutableMap<DebugType, ImmutableList<DebugAttribute>>> debugAttributes;


    /**
     * Copies the Builder's values into final fields and keeps no reference to the Builder, so
     * changing a Builder afterwards does not alter this object.
     */
    private GetItemsResponse(final Builder builder) {
        // Second guard behind the parser's own check: a Builder filled by other code with items
        // unset fails here with a NullPointerException carrying this message.
        this.items = Preconditions.checkNotNull(builder.items, "Unexpected null field: items");
        // A null map, whether the key was missing, held JSON null or failed to parse, becomes
        // Optional.absent().
        this.debugAttributes = Optional.fromNullable(builder.debugAttributes);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } if (!(o instanceof GetItemsResponse)){
            return false;
        }

        final GetItemsResponse other = (GetItemsResponse)o;

        // Value equality over both fields; Optional compares its contents, so absent debug data on
        // both sides counts as equal.
        return
            Objects.equal(this.items, other.items) &&
            Objects.equal(this.debugAttributes, other.debugAttributes)
        ;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{items, debugAttributes});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("items", this.items);
        helper.add("debugAttributes", this.debugAttributes);
        return helper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<GetItemsResponse> {
        private final Items.Parser mItemsParser;
        private final MapParser<DebugType, ImmutableList<DebugAttribute>> mDebugAttributesParser;

        /**
         * Child parsers are created once here and reused on every call; keys of the debug map go
         * through EnumParser for DebugType and values through a ListParser of DebugAttribute
         * parsers.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mItemsParser = new Items.Parser(objectMapper);
            mDebugAttributesParser = MapParser.newParser(
                new EnumParser<>(DebugType.class),
                ListParser.newParser(
                    new DebugAttribute.Parser(objectMapper)));
        }

        @Override
        public GetItemsResponse parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The token from beginTrace is released in the finally block, so the trace ends even
            // when parsing throws.
            final Object traceToken = proxy.beginTrace("GetItemsResponse:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        private GetItemsResponse parseInternal(final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, GetItemsResponse.class.getSimpleName());
            final Builder builder = new Builder();
            for (final Iterator<String> it = node.fieldNames(); it.hasNext();) {
                final String fieldName = it.next();
                final JsonNode fieldNode = node.get(fieldName);

                try {
                    switch (fieldName) {
                    case "items":
                        // JSON null stores null, which later fails the required check just like a
                        // missing key.
                        builder.items = fieldNode.isNull() ? null : mItemsParser.parse(fieldNode);
                        break;
    
                    case "debugAttributes":
                        builder.debugAttributes = fieldNode.isNull() ? null : mDebugAttributesParser.parse(fieldNode);
                        break;
                    default:
                        // Unknown fields are ignored.
                        break;
                    }
                } catch (final JsonContractException failure) {
                    // Reports a JsonContractException from one field and moves on, so the rest of
                    // the object still parses; the Builder keeps its earlier value for that field,
                    // usually null. IOException is not caught and ends the whole parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(failure, fieldName + " failed to parse when parsing GetItemsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // The required check for items sits after the loop because the key can come at any
            // position in the object.
            JsonParsingUtils.checkNotNull(builder.items, this, "items");
            return new GetItemsResponse(builder);
        }        

        @Override
        public GetItemsResponse parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceToken = proxy.beginTrace("GetItemsResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(traceToken);
            }
        }
        
        private GetItemsResponse parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Requires the parser to be positioned on START_OBJECT already, so the caller must
            // advance onto the object before calling.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            for (; JsonValidator.isInsideObject(parser.nextToken());) {
                // Tokens other than field names at this level are passed over; each value is fully
                // consumed below, so the next token is normally the next field name.
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                
                final String fieldName = parser.getCurrentName();

                parser.nextToken();
                final JsonToken val = parser.getCurrentToken();

                try {
                    switch (fieldName) {
                    case "items":
                        // A null value is a single token, so nothing else must be consumed before
                        // the loop advances; a repeated items key overwrites the earlier result.
                        builder.items = val == JsonToken.VALUE_NULL ? null : mItemsParser.parse(parser);
                        break;
    
                    case "debugAttributes":
                        builder.debugAttributes = val == JsonToken.VALUE_NULL ? null : mDebugAttributesParser.parse(parser);
                        break;
                    // For an unknown object or array value skipChildren moves to its matching end
                    // token, and a scalar stays put, so the next nextToken reaches the following
                    // field.
                    default:
                        // Unknown fields are skipped.
                        parser.skipChildren();
                        break;
                    }
                } catch (final JsonContractException failure) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(failure, fieldName + " failed to parse when parsing GetItemsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.items, this, "items");
            return new GetItemsResponse(builder);
        }
    }

    /**
     * Mutable collector filled by Parser; a null field means not supplied, and items must be set
     * before the private constructor accepts it.
     */
    public static class Builder {
    
        public Items items;
    
        public ImmutableMap<DebugType, ImmutableList<DebugAttribute>> debugAttributes;
    
    
        public Builder() {
            super();
        }
    }
}
