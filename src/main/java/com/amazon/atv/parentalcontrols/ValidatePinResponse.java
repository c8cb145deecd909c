/*
 * Carries the boolean result of a PIN validation and builds it from JSON. Parser accepts either a
 * Jackson token stream or a JsonNode tree, opens a trace around each, and delegates to the
 * matching parseInternal overload. Each overload collects the valid flag into a Builder and logs a
 * contract failure on that field through ServiceTypesProxy instead of throwing. The overload then
 * passes the Builder to the private constructor, which copies the flag into the final field.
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
 * Data returned from an attempt to validate a PIN.
 */
public class ValidatePinResponse {
    /**
     * Result of the validation, fixed at construction. If the JSON lacks the key, or its value is
     * null or fails to parse, the Builder's default of false is kept.
     */
    public final boolean valid;

    private ValidatePinResponse(final Builder builder) {
        this.valid = builder.valid;
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof ValidatePinResponse)) {
            return false;
        }

        final ValidatePinResponse that = (ValidatePinResponse) other;

        // Compares the flags as boxed values, so equality depends only on valid and agrees with
        // hashCode.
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
    public static class Parser extends JacksonJsonParserBase<ValidatePinResponse> {
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Tree variant: a non-object root is rejected first. Only the top-level key valid is
         * handled; every other key falls through the switch untouched.
         */
        private ValidatePinResponse parseInternal(final JsonNode jsonTree) throws IOException, JsonContractException { 
            JsonParsingUtils.throwIfNotObject(jsonTree, "ValidatePinResponse");

            final Builder builder = new Builder();

            for (final Iterator<String> iterator = jsonTree.fieldNames(); iterator.hasNext();) {
                final String currentName = iterator.next();
                final JsonNode fieldValue = jsonTree.get(currentName);

                try {
                    switch (currentName) {
                        case "valid":
                            // An explicit null is raised as a contract failure so the catch below
                            // logs it and the loop goes on, with valid left at false.
                            if (fieldValue.isNull()) {
                                throw new JsonContractException("primitive field valid can't be null");
                            }

                            builder.valid = SimpleParsers.parsePrimitiveBoolean(fieldValue);
                            break;
                    } 
                } catch (final JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, currentName + " failed to parse when parsing ValidatePinResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.valid, this, "valid");

            return new ValidatePinResponse(builder);
        }

        @Override
        public ValidatePinResponse parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The finally block ends the trace on both return and exception.
            final Object parseTrace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("ValidatePinResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(parseTrace);
            }
        }

        @Override
        public ValidatePinResponse parse(final JsonNode jsonTree) throws IOException, JsonContractException {
            final Object parseTrace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("ValidatePinResponse:ParseTree");
            try {
                return parseInternal(jsonTree);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(parseTrace);
            }
        }

        /**
         * Streaming variant: checkEqual requires the parser to be on START_OBJECT. On each
         * FIELD_NAME the method advances once onto the value, then the loop header's nextToken
         * steps past it, until isInsideObject reports that the object is finished.
         */
        private ValidatePinResponse parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException { 
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            for (JsonToken currentToken = parser.nextToken(); JsonValidator.isInsideObject(currentToken); currentToken = parser.nextToken()) {
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String currentName = parser.getCurrentName();
                    // Steps onto the value so the null test and parsePrimitiveBoolean look at the
                    // value token rather than the name.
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
                                // For an unknown key holding an object or array, skipChildren
                                // jumps to its closing token, so nested names are not taken for
                                // top-level ones. A scalar is left in place and the next loop step
                                // passes it.
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException jce) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, currentName + " failed to parse when parsing ValidatePinResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            JsonParsingUtils.checkNotNull(builder.valid, this, "valid");

            return new ValidatePinResponse(builder);
        }
    }

    /**
     * Mutable staging object for the parsers; valid defaults to false until a boolean is read.
     */
    public static class Builder {

        public boolean valid;
                
    }
}
