/*
 * Represents a request to check a PIN for a customer and builds it from JSON. The class extends
 * CustomerRequest, so its Builder also carries marketplaceId, identityContext and customerId. The
 * constructor hands those to the superclass before it checks and stores pin. The nested Parser
 * reads either a Jackson token stream or a JsonNode tree, each wrapped in a trace, and fills the
 * Builder field by field while reporting per-field contract failures through ServiceTypesProxy. It
 * passes marketplaceId and pin to JsonParsingUtils.checkNotNull before the request is constructed.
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Request that a PIN is validated.
 */
public class ValidatePinRequest extends CustomerRequest {
    /**
     * The PIN to validate; it is never null once construction succeeds.
     */
    public final String pin;

    private ValidatePinRequest(final Builder builder) {
        // The superclass takes the shared customer fields from the same builder before pin is
        // checked.
        super(builder);
        
        final String pinValue = builder.pin;
        // Throws NullPointerException with this message when a builder arrives without pin, for
        // example one filled directly by a caller rather than by the Parser.
        Preconditions.checkNotNull(pinValue, "Unexpected null field: pin");
        this.pin = pinValue;
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof ValidatePinRequest)) {
            return false;
        }

        final ValidatePinRequest that = (ValidatePinRequest) other;

        // Delegates the inherited fields to super.equals and then compares pin, so two requests
        // are equal only when both checks pass.
        return super.equals(other) && Objects.equal(this.pin, that.pin);
    }

    @Override
    public int hashCode() {
        // Mixes the superclass hash with pin, in line with equals.
        return Arrays.hashCode(new Object[] { super.hashCode(), pin });
    }


    @Override
    public String toString() {
        // Only pin is added to the text; the inherited customer fields are not listed here.
        MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("pin", pin);
        return stringHelper.toString();
    }

    /**
     * Parser.
     */
    public static class Parser extends JacksonJsonParserBase<ValidatePinRequest> {
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }
        
        /**
         * All four parsers are the same StringParser singleton, kept as separate fields with one
         * field per JSON key.
         */
        private final SimpleParsers.StringParser mpinValueParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser midentityContextParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mlegacyCustomerIdParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mmarketplaceIdParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * Tree variant: it requires an object root, then reads the four known keys and ignores any
         * other. An explicit JSON null sets the matching Builder field to null instead of failing,
         * so a null marketplaceId or pin is only caught by the checks after the loop.
         */
        private ValidatePinRequest parseInternal(final JsonNode jsonTree) throws IOException, JsonContractException { 
            JsonParsingUtils.throwIfNotObject(jsonTree, "ValidatePinRequest");

            final Builder builder = new Builder();

            for (final Iterator<String> iterator = jsonTree.fieldNames(); iterator.hasNext();) {
                final String currentName = iterator.next();
                final JsonNode fieldValue = jsonTree.get(currentName);

                try {
                    switch (currentName) {
                        case "marketplaceId":
                            builder.marketplaceId = fieldValue.isNull() ? null : mmarketplaceIdParser.parse(fieldValue);
                            break;
                        case "identityContext":
                            builder.identityContext = fieldValue.isNull() ? null : midentityContextParser.parse(fieldValue);
                            break;
                        case "customerId":
                            // The JSON key customerId is read with mlegacyCustomerIdParser and
                            // stored in builder.customerId.
                            builder.customerId = fieldValue.isNull() ? null : mlegacyCustomerIdParser.parse(fieldValue);
                            break;
                        case "pin":
                            builder.pin = fieldValue.isNull() ? null : mpinValueParser.parse(fieldValue);
                            break;
                    } 
                } catch (final JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, currentName + " failed to parse when parsing ValidatePinRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Only marketplaceId and pin are checked here; identityContext and customerId may stay
            // null.
            JsonParsingUtils.checkNotNull(builder.marketplaceId, this, "marketplaceId");
            JsonParsingUtils.checkNotNull(builder.pin, this, "pin");

            return new ValidatePinRequest(builder);
        }

        @Override
        public ValidatePinRequest parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // endTrace runs in finally, so the trace closes whether parseInternal returns or
            // throws.
            final Object parseTrace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("ValidatePinRequest:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(parseTrace);
            }
        }

        @Override
        public ValidatePinRequest parse(final JsonNode jsonTree) throws IOException, JsonContractException {
            final Object parseTrace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("ValidatePinRequest:ParseTree");
            try {
                return parseInternal(jsonTree);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(parseTrace);
            }
        }

        /**
         * Streaming variant: the current token must be START_OBJECT. Each FIELD_NAME is followed
         * by one advance onto its value, and that value is either read by the matching string
         * parser or skipped. The loop header's nextToken then moves to the next name, until
         * isInsideObject ends the loop.
         */
        private ValidatePinRequest parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException { 
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            for (JsonToken currentToken = parser.nextToken(); JsonValidator.isInsideObject(currentToken); currentToken = parser.nextToken()) {
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String currentName = parser.getCurrentName();
                    parser.nextToken();
                    currentToken = parser.getCurrentToken();
                    try {
                        switch (currentName) {
                            case "marketplaceId":
                                // The token is tested for VALUE_NULL before the parser is called,
                                // so an explicit null becomes a null field instead of a parse
                                // error.
                                builder.marketplaceId = currentToken == JsonToken.VALUE_NULL ? null : mmarketplaceIdParser.parse(parser);
                                break;
                            case "identityContext":
                                builder.identityContext = currentToken == JsonToken.VALUE_NULL ? null : midentityContextParser.parse(parser);
                                break;
                            case "customerId":
                                builder.customerId = currentToken == JsonToken.VALUE_NULL ? null : mlegacyCustomerIdParser.parse(parser);
                                break;
                            case "pin":
                                builder.pin = currentToken == JsonToken.VALUE_NULL ? null : mpinValueParser.parse(parser);
                                break;
                            default:
                                // Skipping children keeps the inner names of an unknown nested
                                // object or array from being read as top-level fields; scalar
                                // values need no skip.
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException jce) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, currentName + " failed to parse when parsing ValidatePinRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // These are the same required-field checks as in the tree variant, applied after all
            // keys have been read.
            JsonParsingUtils.checkNotNull(builder.marketplaceId, this, "marketplaceId");
            JsonParsingUtils.checkNotNull(builder.pin, this, "pin");

            return new ValidatePinRequest(builder);
        }
    }

    /**
     * Adds pin to the customer fields inherited from CustomerRequest.Builder; pin starts as null
     * until a parser or a caller sets it.
     */
    public static class Builder extends CustomerRequest.Builder {

        public String pin;
                
    }
}
