/*
 * Holds the two required inputs of a game-tab request, a payload object and a locale string, as an
 * immutable value, and reads that value from JSON. The nested Parser accepts either a Jackson tree
 * or a streaming parser. Both paths fill a mutable Builder field by field, report and skip fields
 * whose value fails to parse, and then hand the Builder to the private constructor, which refuses
 * nulls. equals, hashCode and toString all use the same two fields.
 */
package com.amazon.dv.xray.game.runtime.service.generated;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.dv.xray.game.runtime.service.shared.GetGameTabInputPayload;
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

public class GetGameTabInput {
    public final GetGameTabInputPayload payload;
    public final String locale;

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof GetGameTabInput)) {
            return false;
        }
        final GetGameTabInput that = (GetGameTabInput)other;
        // True only when both payload and locale match; Objects.equal treats two nulls as equal.
        return !(!Objects.equal(this.payload, that.payload) || !Objects
                .equal(this.locale, that.locale));
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal inputs give equal hash codes.
        return Arrays.hashCode(new Object[]{this.payload, this.locale});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("payload", this.payload);
        helper.add("locale", this.locale);
        return helper.toString();
    }

    /**
     * Builds one payload sub-parser from the shared ObjectMapper and reuses it for every call.
     */
    public static class Parser extends JacksonJsonParserBase<GetGameTabInput>  {
        private final GetGameTabInputPayload.Parser mGetGameTabInputPayloadParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            mGetGameTabInputPayloadParser = new GetGameTabInputPayload.Parser(objectMapper);
        }

        private GetGameTabInput parseInternal(final JsonNode node)
                throws IOException, JsonContractException {
            // Rejects a non-object node, such as a JSON array or string, before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "GetGameTabInput");
            final Builder builder = new Builder();
            for (final Iterator<String> fieldNames = node.fieldNames(); fieldNames.hasNext();) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldValueNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "payload":
                            // A JSON null leaves the field null, and the required check below then
                            // rejects it; any other value goes to the payload parser.
                            builder.payload = (fieldValueNode.isNull() ? null : mGetGameTabInputPayloadParser.parse(fieldValueNode));
                            break;
                        case "locale":
                            builder.locale = (fieldValueNode.isNull() ? null : SimpleParsers.StringParser.INSTANCE.parse(fieldValueNode));
                            break;
                        // Unknown field names are ignored, so
                        // {"payload":{...},"locale":"en-US","extra":1} still parses.
                        default:
                    }
                } catch (JsonContractException e) {
                    // A JsonContractException from one field is reported and swallowed, leaving
                    // that builder field as it was, and the loop moves on to the remaining fields;
                    // a required field lost this way is caught by the checks after the loop.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing GetGameTabInput so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Check nonnull for required fields!
            JsonParsingUtils.checkNotNull(builder.payload, this, "payload");
            // Both required fields are checked only after every field has been seen, because JSON
            // field order is free.
            JsonParsingUtils.checkNotNull(builder.locale, this, "locale");
            // The constructor repeats the null checks with Preconditions and throws
            // NullPointerException if a null still gets through.
            final GetGameTabInput result = new GetGameTabInput(builder);
            return result;
        }

        @Override
        public GetGameTabInput parse(final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace object is ended in the finally block, so each begun trace is closed
            // whether parsing returns or throws.
            Object trace = proxy.beginTrace("GetGameTabInput:Parse");
            try {
                return this.parseInternal(jp);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        public GetGameTabInput parse(final JsonNode node)
                throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("GetGameTabInput:ParseTree");
            try {
                return this.parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        private GetGameTabInput parseInternal(final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The caller must leave the parser on the object's START_OBJECT token; the loop then
            // advances token by token until JsonValidator reports that the object has ended.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            while(JsonValidator.isInsideObject(jp.nextToken())) {
                if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Moves from the field name onto its value, so x is the value's first token
                    // and the sub-parser starts there.
                    jp.nextToken();
                    final JsonToken x = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "payload":
                                // If the same key appears twice, the later value overwrites the
                                // earlier one; if the later value fails to parse, the earlier one
                                // stays.
                                builder.payload = (x == JsonToken.VALUE_NULL ? null : this.mGetGameTabInputPayloadParser.parse(jp));
                                break;
                            case "locale":
                                builder.locale = (x == JsonToken.VALUE_NULL ? null : this.mStringValueParser.parse(jp));
                                break;
                            default:
                                // skipChildren consumes a whole unknown object or array, e.g.
                                // "extra":[1,[2]], so the next nextToken lands on the next field
                                // name and not inside the skipped value.
                                jp.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing GetGameTabInput so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Check nonnull for required fields!
            JsonParsingUtils.checkNotNull(builder.payload, this, "payload");
            JsonParsingUtils.checkNotNull(builder.locale, this, "locale");
            final GetGameTabInput result = new GetGameTabInput(builder);
            return result;
        }

        /**
         * The same StringParser instance that the tree path uses directly, so both paths read
         * locale the same way.
         */
        private final SimpleParsers.StringParser mStringValueParser = SimpleParsers.StringParser.INSTANCE;
    }

    private GetGameTabInput(final Builder builder) {
        this.payload = Preconditions.checkNotNull(builder.payload, "Unexpected null field: payload");
        this.locale = Preconditions.checkNotNull(builder.locale, "Unexpected null field: locale");
    }

    /**
     * Mutable holder filled during parsing; its fields may be null until the constructor validates
     * them.
     */
    public static class Builder {
        public GetGameTabInputPayload payload;
        public String locale;
    }
}
