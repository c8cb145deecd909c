/*
 * Turns a JSON object into a GetWidgetItemsResponse, either from a Jackson token stream or from a
 * parsed JsonNode tree. Both Parser entry points open a trace, fill a Builder field by field, and
 * then build the response. The response requires "items" and may carry an optional
 * "debugAttributes" map inherited from BaseResponse. If one field fails with
 * JsonContractException, the failure is reported through ServiceTypesProxy and parsing moves on. A
 * missing or failed "items" is caught only by the null check at the end.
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Response wrapper whose only field of its own is the non-null items payload; every other state
 * lives in BaseResponse.
 */
public class GetWidgetItemsResponse extends BaseResponse {

    @Nonnull
    public final ItemsBase items;

    /**
     * Builder.items must be set before this is called, otherwise Preconditions throws
     * NullPointerException with the field name in the message.
     */
    private GetWidgetItemsResponse(@Nonnull final Builder builder) {
        super(builder);
        items = Preconditions.checkNotNull(builder.items, "Unexpected null field: items");
    }

    /**
     * Two responses are equal only if BaseResponse considers them equal and their items match, so
     * base fields such as debug attributes also count.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GetWidgetItemsResponse)) {
            return false;
        }
        final GetWidgetItemsResponse that = (GetWidgetItemsResponse) obj;
        return super.equals(obj)
                && Objects.equal(this.items, that.items);
    }

    /**
     * Hashes the base hash together with items, which keeps it consistent with equals.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{super.hashCode(), items});
    }

    /**
     * Only items is printed; fields inherited from BaseResponse are left out of the string.
     */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("items", items);
        return toStringHelper.toString();
    }

    /**
     * One Parser can be reused, since its sub-parsers are built once from the ObjectMapper and
     * hold no per-call state here.
     */
    public static class Parser extends JacksonJsonParserBase<GetWidgetItemsResponse> {
        /**
         * Reads a JSON object whose keys map to DebugType constants and whose values are arrays of
         * DebugAttribute.
         */
        private final MapParser<DebugType, ImmutableList<DebugAttribute>> mDebugAttributesParser;
        private final ItemsBase.Parser mItemsBaseParser;
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mDebugAttributesParser = MapParser.newParser(
                    new EnumParser<DebugType>(DebugType.class),
                    ListParser.newParser(new DebugAttribute.Parser(objectMapper)));
            this.mItemsBaseParser = new ItemsBase.Parser(objectMapper);
        }

        /**
         * Tree path: the node must be a JSON object, otherwise throwIfNotObject rejects it before
         * any field is read.
         */
        @Nonnull
        private GetWidgetItemsResponse parseInternal(final JsonNode tree) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(tree, GetWidgetItemsResponse.class.getSimpleName());

            final Builder builder = new Builder();
            // Field names are copied into a list first and each value is looked up by name. Names
            // other than the two handled cases fall through the switch and are ignored.
            for (final String fieldName : Lists.newArrayList(tree.fieldNames())) {
                final JsonNode fieldNode = tree.get(fieldName);
                try {
                    switch (fieldName) {
                        case "items":
                            // A JSON null sets items to null, so {"items": null} passes this loop
                            // and is only rejected by the final check.
                            builder.items = (!fieldNode.isNull()) ? mItemsBaseParser.parse(fieldNode) : null;
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = (!fieldNode.isNull()) ? this.mDebugAttributesParser.parse(fieldNode) : null;;
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            fieldName + " failed to parse when parsing GetWidgetItemsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Runs after every field has been read, so a later duplicate "items" key overrides an
            // earlier one before the check happens.
            JsonParsingUtils.checkNotNull(builder.items, this, "items");
            return new GetWidgetItemsResponse(builder);
        }

        /**
         * The finally block ends the trace even when parsing throws, so every beginTrace has a
         * matching endTrace.
         */
        @Nonnull
        @Override
        public GetWidgetItemsResponse parse(@Nonnull final JsonParser p) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("GetWidgetItemsResponse:Parse");
            try {
                return parseInternal(p);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        @Override
        public GetWidgetItemsResponse parse(@Nullable final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("GetWidgetItemsResponse:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * Stream path: the parser must already be positioned on START_OBJECT, and the sub-parsers
         * consume each value from the same parser.
         */
        private GetWidgetItemsResponse parseInternal(final JsonParser p) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            JsonToken currentToken = p.getCurrentToken();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, currentToken, p);
            // Advances token by token until JsonValidator.isInsideObject reports that the object
            // has ended. Only FIELD_NAME tokens start field handling.
            while (JsonValidator.isInsideObject(currentToken = p.nextToken())) {
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String fieldName = p.getCurrentName();
                    p.nextToken();  // move nextToken to the field value token
                    final JsonToken fieldToken = p.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "items":
                                builder.items = (fieldToken != JsonToken.VALUE_NULL) ? mItemsBaseParser.parse(p) : null;
                                break;
                            case "debugAttributes":
                                builder.debugAttributes = (fieldToken != JsonToken.VALUE_NULL) ? this.mDebugAttributesParser.parse(p) : null;;
                                break;
                            // Unknown fields must have their whole value consumed, including
                            // nested objects or arrays. Otherwise their inner tokens would be read
                            // as fields of this object.
                            default:
                                p.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                                fieldName + " failed to parse when parsing GetWidgetItemsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            JsonParsingUtils.checkNotNull(builder.items, this, "items");
            return new GetWidgetItemsResponse(builder);
        }
    }

    /**
     * Mutable holder filled by the parsers. items may stay null until construction, which enforces
     * it.
     */
    public static class Builder extends BaseResponse.Builder {

        @Nullable
        public ItemsBase items;
    }
}
