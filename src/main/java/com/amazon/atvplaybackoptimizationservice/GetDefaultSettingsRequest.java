/*
 * Models a request for default settings as an optional response format version plus optional
 * nested Device and Customer objects, with value equality, hashing and a string form. The Parser
 * owns one Device parser and one Customer parser, both built from the same ObjectMapper, and hands
 * each nested JSON value to them from either a tree node or a streaming JsonParser. Each top-level
 * field is parsed on its own: a JsonContractException from one field is reported and that field is
 * left absent while the rest are still read. Every parse is wrapped in a begin/end trace pair.
 */
package com.amazon.atvplaybackoptimizationservice;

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

public class GetDefaultSettingsRequest {
    
    /**
     * Absent when the value is missing, JSON null, or not parsable as a string; callers cannot
     * tell these cases apart.
     */
    public final Optional<String> responseFormatVersion;
    
    /**
     * Holds a nested value, so equality and hashing of this request rely on Device's and
     * Customer's own equals and hashCode through Objects.equal.
     */
    public final Optional<Device> device;
    
    public final Optional<Customer> customer;

    /**
     * Null Builder fields become Optional.absent(), so a request parsed from {} has all three
     * fields absent.
     */
    private GetDefaultSettingsRequest(final Builder builder) {
        this.responseFormatVersion = Optional.fromNullable(builder.responseFormatVersion);
        this.device = Optional.fromNullable(builder.device);
        this.customer = Optional.fromNullable(builder.customer);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof GetDefaultSettingsRequest)) {
            return false;
        }
        final GetDefaultSettingsRequest other = (GetDefaultSettingsRequest)o;
        // Two requests are equal only when all three Optionals are equal, with absent matching
        // absent.
        return (Objects.equal(this.responseFormatVersion, other.responseFormatVersion)
        && Objects.equal(this.device, other.device)
        && Objects.equal(this.customer, other.customer));
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, which keeps equal requests at equal hash codes.
        return Arrays.hashCode(new Object[]{ responseFormatVersion, device, customer } );
    }

    @Override
    public String toString() {
        // Nested values print through their own toString inside the Optional wrapper.
        final MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("responseFormatVersion", this.responseFormatVersion);
        stringHelper.add("device", this.device);
        stringHelper.add("customer", this.customer);
        return stringHelper.toString();
    }

    /**
     * Public mutable slots that the parser fills directly, with null meaning not set; only code
     * inside this class can turn a Builder into a request.
     */
    public static class Builder {
        
        public String responseFormatVersion;
        
        public Device device;
        
        public Customer customer;

    }

    public static class Parser extends JacksonJsonParserBase<GetDefaultSettingsRequest> {
        private final Device.Parser mDeviceParser;
        private final Customer.Parser mCustomerParser;
        private final SimpleParsers.StringParser mstringTargetParser;

        /**
         * The nested parsers are created once here and reused for every parse call, and they share
         * this parser's ObjectMapper.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mDeviceParser = new Device.Parser(objectMapper);
            mCustomerParser = new Customer.Parser(objectMapper);
            mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public GetDefaultSettingsRequest parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object token = serviceTypesProxy.beginTrace("GetDefaultSettingsRequest:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(token);
            }
        }

        @Override
        public GetDefaultSettingsRequest parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object token = serviceTypesProxy.beginTrace("GetDefaultSettingsRequest:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(token);
            }
        }

        private GetDefaultSettingsRequest parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // A non-object node is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "GetDefaultSettingsRequest");

            final Builder builder = new GetDefaultSettingsRequest.Builder();
            final Iterator<String> fieldNameIterator = node.fieldNames();
            while (fieldNameIterator.hasNext()) {
                final String fieldName = fieldNameIterator.next();
                JsonNode fieldNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "responseFormatVersion":
                            builder.responseFormatVersion = fieldNode.isNull() ? null : mstringTargetParser.parse(fieldNode);
                            break;
                        case "device":
                            // The whole nested node goes to the Device parser. If that parser
                            // throws a JsonContractException, the catch below leaves device null,
                            // so it becomes absent rather than failing the whole request.
                            builder.device = fieldNode.isNull() ? null : mDeviceParser.parse(fieldNode);
                            break;
                        case "customer":
                            builder.customer = fieldNode.isNull() ? null : mCustomerParser.parse(fieldNode);
                            break;
                        // Unknown keys are ignored.
                        default:break;
                    }
                } catch (final JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing GetDefaultSettingsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    continue;
                }
            }

            return new GetDefaultSettingsRequest(builder);
        }

        private GetDefaultSettingsRequest parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new GetDefaultSettingsRequest.Builder();

            // Precondition: the parser must already be on the request's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentfieldName = parser.getCurrentName();
                // Advances to the value so that the null check and the nested parsers see the
                // value's first token.
                parser.nextToken();
                final JsonToken currentToken = parser.getCurrentToken();
                try {
                    switch (currentfieldName) {
                        case "responseFormatVersion":
                            builder.responseFormatVersion = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                            break;
                        case "device":
                            // The Device parser is handed the stream positioned on the device
                            // value and reads from there.
                            builder.device = currentToken == JsonToken.VALUE_NULL ? null : mDeviceParser.parse(parser);
                            break;
                        case "customer":
                            builder.customer = currentToken == JsonToken.VALUE_NULL ? null : mCustomerParser.parse(parser);
                            break;
                        default:
                            // Consumes a whole nested object or array under an unknown key so the
                            // loop resumes after it.
                            parser.skipChildren();
                    }
                } catch (final JsonContractException jce) {
                    // Only this field is dropped; IOException and JsonParseException are not
                    // caught here and still end the parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, currentfieldName + " failed to parse when parsing GetDefaultSettingsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    continue;
                }
            }

            // Keys never seen leave their slots null, which gives absent fields.
            return new GetDefaultSettingsRequest(builder);
        }
    }
}
