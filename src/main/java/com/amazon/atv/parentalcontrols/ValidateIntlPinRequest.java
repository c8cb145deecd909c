/*
 * Defines a request payload that adds a required PIN to InternationalCustomerRequest, together
 * with a JSON parser and a builder. Each parse entry point traces a private parseInternal. That
 * method reads only the pin field into a Builder, checks that pin is set once all fields are read,
 * and then calls the constructor directly. Unlike the optional fields on the exception types, pin
 * is mandatory and is checked both by the parser and again in the constructor. As a result, no
 * instance can hold a null pin.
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
 * Request payload for the ValidateIntlPin method.<br>
 * 
 */
public class ValidateIntlPinRequest extends InternationalCustomerRequest {
    /**
     * Never null; the constructor rejects a null value.
     */
    public final String pin;

    public ValidateIntlPinRequest(final Builder builder) {
        super(builder);
        final String pin = builder.pin;
        // Throws NullPointerException with this message when pin is missing, so a builder filled
        // by hand also needs pin set.
        Preconditions.checkNotNull(pin, "Unexpected null field: pin");
        this.pin = pin;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        
        if (!(obj instanceof ValidateIntlPinRequest)) {
            return false;
        }

        ValidateIntlPinRequest other = (ValidateIntlPinRequest) obj;
        // Compares the inherited request state through the superclass and then the pin string by
        // value.
        return super.equals(obj)
                && Objects.equal(pin, other.pin);
    }

    @Override
    public int hashCode() {
        // Hashes the superclass part together with pin, the same parts equals compares.
        return Arrays.hashCode(
                new Object[] { super.hashCode(),
                               pin });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        // Only pin is added to this text; inherited fields do not appear.
        helper.add("pin", pin);
        return helper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<ValidateIntlPinRequest> {
        /**
         * A shared string parser used for the single field this type reads.
         */
        private final SimpleParsers.StringParser pinValueParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Override
        public ValidateIntlPinRequest parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is closed in finally, so a thrown contract error still ends it.
            final Object traceId = serviceTypesProxy.beginTrace("ValidateIntlPinRequest:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(traceId);
            }
        }

        @Override
        public ValidateIntlPinRequest parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceId = serviceTypesProxy.beginTrace("ValidateIntlPinRequest:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(traceId);
            }
        }

        private ValidateIntlPinRequest parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The parser must be positioned on the opening brace; any other current token is
            // rejected.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                // Tokens that are not field names are passed over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String name = parser.getCurrentName();
                // Steps from the key onto its value, which the string parser then reads.
                token = parser.nextToken();
                final JsonToken valueWrapperToken = parser.getCurrentToken();
                try {
                    switch(name) {
                        case "pin":
                            // A JSON null stores null here, which then fails the required check
                            // after the loop.
                            builder.pin = valueWrapperToken == JsonToken.VALUE_NULL ? null : this.pinValueParser.parse(parser);
                            break;
                        default:
                            // Unknown fields, including nested objects or arrays, are skipped up
                            // to their end so the loop resumes at the next key.
                            parser.skipChildren();
                            break;
                    }
                }
                catch (JsonContractException e) {
                    // The error is reported and parsing goes on. If pin itself failed, it stays
                    // null and the required check below stops the parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name + " failed to parse when parsing ValidateIntlPinRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Runs after every field has been read, so pin may appear anywhere in the object. A
            // missing, null or unparseable pin is checked here before the constructor's own check.
            JsonParsingUtils.checkNotNull(builder.pin, this, "pin");
            // Constructed only after that check, so the constructor's precondition is not expected
            // to fire on this path.
            return new ValidateIntlPinRequest(builder);
        }

        private ValidateIntlPinRequest parseInternal(final JsonNode treeNode) throws IOException, JsonContractException {
            // Anything other than an object node is rejected before a builder is made.
            JsonParsingUtils.throwIfNotObject(treeNode, "ValidateIntlPinRequest");
            final Builder builder = new Builder();
            final Iterator<String> fieldName = treeNode.fieldNames();
            while (fieldName.hasNext()) {
                final String name = fieldName.next();
                final JsonNode fieldValue = treeNode.get(name);
                try {
                    switch(name) {
                        case "pin":
                            // An explicit null node stores null and is then caught by the required
                            // check after the loop.
                            builder.pin = fieldValue.isNull() ? null : this.pinValueParser.parse(fieldValue);
                            break;
                        default:
                            // Unknown keys are ignored; the tree needs no skipping.
                            break;
                    }
                }
                catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name + " failed to parse when parsing ValidateIntlPinRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Same required check as the streaming path, applied once all keys have been visited.
            JsonParsingUtils.checkNotNull(builder.pin, this, "pin");
            return new ValidateIntlPinRequest(builder);
        }
    }

    /**
     * A builder for creating instances of {@link ValidateIntlPinRequest}.
     * This is used when parsing the POJO from JSON.
     */
    public static class Builder extends InternationalCustomerRequest.Builder {
        /**
         * Required: it must be non-null before the constructor is called.
         */
        public String pin;
    }
}
