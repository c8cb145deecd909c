/*
 * Holds the single boolean outcome of an international PIN validation and builds it from JSON. The
 * nested Parser has two entry points: one reads a Jackson token stream and one reads an already
 * built JsonNode tree. Each entry point wraps its work in a trace and hands off to a matching
 * parseInternal overload. Both overloads fill a mutable Builder field by field and report
 * per-field contract failures through ServiceTypesProxy instead of aborting. They then pass the
 * Builder to the private constructor, which copies its value into the immutable instance.
 */
package com.amazon.atv.parentalcontrols;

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

/**
 * Data returned when attempting to validate an International PIN.
 */
public class ValidateIntlPinResponse {
    /**
     * Outcome of the check, set once from the Builder and never changed. When the JSON omits the
     * field, or its value is null or fails to parse, this keeps the Builder's default of false.
     */
    public final boolean valid;

    private ValidateIntlPinResponse(final Builder builder) {
        this.valid = builder.valid;
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof ValidateIntlPinResponse)) {
            return false;
        }

        final ValidateIntlPinResponse that = (ValidateIntlPinResponse) other;

        // Compares the two flags by value after autoboxing, so two responses are equal exactly
        // when they hold the same flag, which matches hashCode below.
        return Objects.equal(this.valid, that.valid);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] { valid });
    }


    @Override
    public String toString() {
        MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("valid", valid);
        return stringHelper.toString();
    }

    /**
     * Parser.
     */
    public static class Parser extends JacksonJsonParserBase<ValidateIntlPinResponse> {
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Tree variant: it rejects a non-object root up front, then walks each top-level field
         * name. Names other than valid have no case and are ignored, and nested values are never
         * visited.
         */
        private ValidateIntlPinResponse parseInternal(final JsonNode jsonTree) throws IOException, JsonContractException { 
            JsonParsingUtils.throwIfNotObject(jsonTree, "ValidateIntlPinResponse");

            final Builder builder = new Builder();

            for (final Iterator<String> iterator = jsonTree.fieldNames(); iterator.hasNext();) {
                final String currentName = iterator.next();
                final JsonNode fieldValue = jsonTree.get(currentName);

                try {
                    switch (currentName) {
                        case "valid":
                            // An explicit null is turned into a contract failure here so that it
                            // reaches the catch below and is reported. This leaves valid at false
                            // instead of stopping the whole parse.
                            if (fieldValue.isNull()) {
                                throw new JsonContractException("primitive field valid can't be null");
                            }

                            builder.valid = SimpleParsers.parsePrimitiveBoolean(fieldValue);
                            break;
                    } 
                } catch (final JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, currentName + " failed to parse when parsing ValidateIntlPinResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.valid, this, "valid");

            return new ValidateIntlPinResponse(builder);
        }

        @Override
        public ValidateIntlPinResponse parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The trace is ended in finally, so it is closed both on success and when parsing
            // throws.
            final Object parseTrace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("ValidateIntlPinResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(parseTrace);
            }
        }

        @Override
        public ValidateIntlPinResponse parse(final JsonNode jsonTree) throws IOException, JsonContractException {
            final Object parseTrace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("ValidateIntlPinResponse:ParseTree");
            try {
                return parseInternal(jsonTree);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(parseTrace);
            }
        }

        /**
         * Streaming variant: the parser must already sit on START_OBJECT, which checkEqual
         * verifies. Each loop pass handles one FIELD_NAME and advances onto its value, and the
         * loop header's nextToken then steps past that value. The loop ends once isInsideObject
         * rejects the current token.
         */
        private ValidateIntlPinResponse parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException { 
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            for (JsonToken currentToken = parser.nextToken(); JsonValidator.isInsideObject(currentToken); currentToken = parser.nextToken()) {
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String currentName = parser.getCurrentName();
                    // Moves from the name to its value, so the null check and the boolean read see
                    // the value token and not the name.
                    parser.nextToken();
                    currentToken = parser.getCurrentToken();
                    try {
                        switch (currentName) {
                            case "valid":
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field valid can't be null");
                                }

                                builder.valid = SimpleParsers.parsePrimitiveBoolean(parser);
                                break;
                            default:
                                // An unknown field must be skipped whole. For an object or array
                                // value, skipChildren moves to the matching end token; without it,
                                // names inside that value would be read as top-level fields. For a
                                // scalar it does nothing and the loop's nextToken moves on.
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException jce) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, currentName + " failed to parse when parsing ValidateIntlPinResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            JsonParsingUtils.checkNotNull(builder.valid, this, "valid");

            return new ValidateIntlPinResponse(builder);
        }
    }

    /**
     * Mutable holder that the parsers fill before construction; a new instance starts with valid
     * set to false.
     */
    public static class Builder {

        public boolean valid;
                
    }
}
