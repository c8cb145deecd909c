/*
 * Holds a single boolean result and reads it from a JSON object through either a streaming
 * JsonParser or a JsonNode tree. Both Parser paths fill a Builder whose boolean starts false, then
 * copy it into the response; nothing checks that the field was present, so an object without
 * "value", or whose only "value" is null or fails to parse, yields false. Failures on the field
 * are reported through the ServiceTypesProxy singleton and parsing continues, and each public
 * parse call runs inside a begin/end trace on that singleton.
 */
package com.amazon.atv.featureconfig;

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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Response for SetCustomerPreference requests
 */
public class SetCustomerPreferenceResponse {

    public final boolean value;


    /**
     * Copies the primitive directly, so there is nothing to null-check; an untouched Builder gives
     * false.
     */
    public SetCustomerPreferenceResponse(@Nonnull final Builder builder) {
        this.value = builder.value;
    }


    @Override
    public boolean equals(Object o) {
        if (o == this) { return true; }
        if (!(o instanceof SetCustomerPreferenceResponse)) { return false; }
        SetCustomerPreferenceResponse that = (SetCustomerPreferenceResponse)o;
        // Both booleans are boxed for Objects.equal, which compares them by value.
        return Objects.equal(this.value, that.value);
    }


    @Override
    public int hashCode() {
        // Hash of a one-element array: 31 plus Boolean.hashCode, giving 1262 for true and 1268 for
        // false.
        return Arrays.hashCode(new Object[] {value});
    }


    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("value", value)
                .toString();
    }


    /**
     * The primitive defaults to false, which is the result whenever the parsers never assign it.
     */
    public static class Builder {
        public boolean value;
    }


    public static class Parser extends JacksonJsonParserBase<SetCustomerPreferenceResponse> {

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }


        private SetCustomerPreferenceResponse parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(tree, "SetCustomerPreferenceResponse");
            final Builder builder = new Builder();
            Iterator<String> fieldIterator = tree.fieldNames();
            while (fieldIterator.hasNext()) {
                String fieldName = fieldIterator.next();
                JsonNode fieldNode = tree.get(fieldName);
                try {
                    switch(fieldName) {
                        case "value":
                            // A JSON null cannot go into a primitive, so it becomes a
                            // JsonContractException that the catch below reports, leaving value
                            // unchanged. Example: {"value":null} parses into a response with value
                            // false instead of failing.
                            if (fieldNode.isNull()) { throw new JsonContractException("primitive field value can't be null"); }
                            builder.value = SimpleParsers.parsePrimitiveBoolean(fieldNode);
                            break;
                        // Other field names are ignored.
                        default:
                    }
                } catch (final JsonContractException ex) {
                    // A reported failure does not by itself stop a response from being returned,
                    // because no field is checked after the loop.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing SetCustomerPreferenceResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new SetCustomerPreferenceResponse(builder);
        }


        /**
         * Streaming entry point; finally closes the trace whether parsing returns or throws.
         */
        @Override
        public SetCustomerPreferenceResponse parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceHandle = proxy.beginTrace("SetCustomerPreferenceResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(traceHandle);
            }
        }


        @Override
        public SetCustomerPreferenceResponse parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceHandle = proxy.beginTrace("SetCustomerPreferenceResponse:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(traceHandle);
            }
        }


        /**
         * The parser must already sit on the object's START_OBJECT token; tokens are then read
         * until JsonValidator.isInsideObject reports that the object has ended.
         */
        private SetCustomerPreferenceResponse parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while(true) {
                JsonToken token = parser.nextToken();
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                String fieldName = parser.getCurrentName();
                JsonToken fieldValueToken = parser.nextToken();
                // Re-reads the token that nextToken just returned, so both hold the value's first
                // token.
                fieldValueToken = parser.getCurrentToken();
                try {
                    switch(fieldName) {
                        case "value":
                            // A repeated "value" key overwrites an earlier one, but a later null
                            // leaves the earlier value in place because the exception skips the
                            // assignment.
                            if (fieldValueToken == JsonToken.VALUE_NULL) { throw new JsonContractException("primitive field value can't be null"); }
                            builder.value = SimpleParsers.parsePrimitiveBoolean(parser);
                            break;
                        default:
                            // skipChildren consumes a nested object or array whole so the loop
                            // resumes after it; for a scalar it does nothing.
                            parser.skipChildren();
                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing SetCustomerPreferenceResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new SetCustomerPreferenceResponse(builder);
        }

    }
}
