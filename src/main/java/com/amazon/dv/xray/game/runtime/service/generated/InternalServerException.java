/*
 * Holds an optional error message as an immutable value and reads it from a JSON object with a
 * single recognised key, "message". The class extends nothing, so it carries data and cannot be
 * thrown. Its nested Parser offers a Jackson tree walk and a streaming walk. Both fill a Builder,
 * and the private constructor turns a null message into Optional.absent().
 */
package com.amazon.dv.xray.game.runtime.service.generated;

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
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class InternalServerException {
    /**
     * Absent when the JSON lacked "message", set it to null, or held a value that the string
     * parser rejected.
     */
    public final Optional<String> message;

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof InternalServerException)) {
            return false;
        }
        final InternalServerException that = (InternalServerException)other;
        // With one field, equality comes down to comparing the Optional wrappers, so two absent
        // messages are equal.
        return Objects.equal(this.message, that.message);
    }

    @Override
    public int hashCode() {
        // Puts the single field in an array so the hash follows the same field that equals
        // compares.
        return Arrays.hashCode(new Object[]{this.message});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("message", this.message);
        return helper.toString();
    }

    /**
     * Needs no sub-parsers, because strings are read with the shared StringParser instance.
     */
    public static class Parser extends JacksonJsonParserBase<InternalServerException>  {

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        private InternalServerException parseInternal(final JsonNode node)
                throws IOException, JsonContractException {
            // Non-object input is rejected up front; an empty object {} is accepted and gives an
            // absent message.
            JsonParsingUtils.throwIfNotObject(node, "InternalServerException");
            final Builder builder = new Builder();
            for (final Iterator<String> fieldNames = node.fieldNames(); fieldNames.hasNext();) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldValueNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "message":
                            builder.message = (fieldValueNode.isNull() ? null : SimpleParsers.StringParser.INSTANCE.parse(fieldValueNode));
                            break;
                        default:
                    }
                } catch (JsonContractException e) {
                    // Reports the failed field and keeps going; with no required fields, the
                    // result is still built.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing InternalServerException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            final InternalServerException result = new InternalServerException(builder);
            return result;
        }

        @Override
        public InternalServerException parse(final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is closed in finally, so it stays paired even when parseInternal throws.
            Object trace = proxy.beginTrace("InternalServerException:Parse");
            try {
                return this.parseInternal(jp);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        public InternalServerException parse(final JsonNode node)
                throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("InternalServerException:ParseTree");
            try {
                return this.parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        private InternalServerException parseInternal(final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Expects the parser to be on START_OBJECT already; the loop below consumes tokens up
            // to the end of this object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            while(JsonValidator.isInsideObject(jp.nextToken())) {
                if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Steps from the field name to its value so x holds the value's first token.
                    jp.nextToken();
                    final JsonToken x = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "message":
                                // A repeated "message" key overwrites the earlier value unless the
                                // later one fails to parse.
                                builder.message = (x == JsonToken.VALUE_NULL ? null : this.mStringValueParser.parse(jp));
                                break;
                            default:
                                // Consumes the entire value of any other key, e.g.
                                // "code":{"a":[1]}, so the next iteration starts at the following
                                // field name.
                                jp.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing InternalServerException so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            final InternalServerException result = new InternalServerException(builder);
            return result;
        }

        private final SimpleParsers.StringParser mStringValueParser = SimpleParsers.StringParser.INSTANCE;
    }

    private InternalServerException(final Builder builder) {
        // Optional.fromNullable maps a null message to Optional.absent() and keeps any other
        // string as a present value.
        this.message = Optional.fromNullable(builder.message);
    }

    public static class Builder {
        public String message;
    }
}
