/*
 * Models the PIN info reply, which always carries both a customer PIN info part and a PIN info
 * part. Parser reads either a JsonNode tree or a streaming JsonParser and delegates each field to
 * a nested CustomerPinInfo or PinInfo parser. A nested failure is logged and leaves that field
 * null. After the loop, JsonParsingUtils.checkNotNull runs on both fields, and then the
 * constructor checks them again with Preconditions.checkNotNull. Each public parse entry point
 * wraps the work in a trace that is closed in finally.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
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

public class GetPinInfoResponse {
    /**
     * Represents the customer pin resource.
     */
    public final CustomerPinInfo customerPinInfo;

    /**
     * Represents the pin resource.
     */
    public final PinInfo pinInfo;

    public GetPinInfoResponse(Builder builder) {
        // Preconditions.checkNotNull throws NullPointerException with the given message, so a
        // Builder must have both fields set before construction. customerPinInfo is checked first.
        this.customerPinInfo = Preconditions.checkNotNull(builder.customerPinInfo, "Unexpected null field: customerPinInfo");
        this.pinInfo = Preconditions.checkNotNull(builder.pinInfo, "Unexpected null field: pinInfo");
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof GetPinInfoResponse))
            return false;
        GetPinInfoResponse other = (GetPinInfoResponse) obj;
        // Both fields are compared with null-safe Objects.equal, although the constructor already
        // guarantees that neither is null.
        return (Objects.equal(customerPinInfo, other.customerPinInfo) && Objects.equal(pinInfo, other.pinInfo));
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, in the same order.
        return Arrays.hashCode(new Object[] { customerPinInfo, pinInfo });
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("customerPinInfo", customerPinInfo);
        helper.add("pinInfo", pinInfo);
        return helper.toString();
    }

    public static class Builder {
        /**
         * Represents the customer pin resource.
         */
        public CustomerPinInfo customerPinInfo;

        /**
         * Represents the pin resource.
         */
        public PinInfo pinInfo;

    }

    public static class Parser extends JacksonJsonParserBase<GetPinInfoResponse> {
        /**
         * Both nested parsers are built once with the same ObjectMapper and reused on every call.
         */
        private final PinInfo.Parser mPinInfoParser;
        private final CustomerPinInfo.Parser mCustomerPinInfoParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            mPinInfoParser = new PinInfo.Parser(objectMapper);
            mCustomerPinInfoParser = new CustomerPinInfo.Parser(objectMapper);
        }

        @Override
        public GetPinInfoResponse parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypeProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = serviceTypeProxy.beginTrace("GetPinInfoResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypeProxy.endTrace(trace);
            }
        }

        @Override
        public GetPinInfoResponse parse(JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypeProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = serviceTypeProxy.beginTrace("GetPinInfoResponse:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypeProxy.endTrace(trace);
            }
        }

        private GetPinInfoResponse parseInternal(JsonNode node) throws IOException, JsonContractException {
            // Rejects a non-object node before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "GetPinInfoResponse");
            Builder builder = new Builder();

            for (Iterator<String> f = node.fieldNames(); f.hasNext(); ) {
                final String fieldName = f.next();
                JsonNode fieldNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "customerPinInfo":
                            // An explicit JSON null stores null here, and that null is then
                            // reported by the required-field check after the loop.
                            builder.customerPinInfo = fieldNode.isNull() ? null : mCustomerPinInfoParser.parse(fieldNode);
                            continue;
                        case "pinInfo":
                            builder.pinInfo = fieldNode.isNull() ? null : mPinInfoParser.parse(fieldNode);
                            continue;
                    }

                } catch (JsonContractException e) {
                    // The field stays null after a logged failure. Because both fields are
                    // required, a failure here is still reported by the checks that follow the
                    // loop.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            e,
                            fieldName + " failed to parse when parsing GetPinInfoResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    continue;
                }
            }
            // The checks run in order, customerPinInfo before pinInfo, so a reply missing both
            // reports customerPinInfo.
            JsonParsingUtils.checkNotNull(builder.customerPinInfo, this, "customerPinInfo");
            JsonParsingUtils.checkNotNull(builder.pinInfo, this, "pinInfo");
            return new GetPinInfoResponse(builder);
        }

        private GetPinInfoResponse parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();

            // The caller must position the parser on the object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            for (JsonToken eventType = parser.nextToken(); JsonValidator.isInsideObject(eventType); eventType = parser.nextToken()) {
                if (eventType != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = parser.getCurrentName();
                // Moves to the value token so that VALUE_NULL can be tested and the nested parser
                // starts on the value's first token.
                eventType = parser.nextToken();
                try {
                    switch (fieldName) {
                        case "customerPinInfo":
                            builder.customerPinInfo = eventType == JsonToken.VALUE_NULL ? null : mCustomerPinInfoParser.parse(parser);
                            continue;
                        case "pinInfo":
                            builder.pinInfo = eventType == JsonToken.VALUE_NULL ? null : mPinInfoParser.parse(parser);
                            continue;
                    }

                    // An unknown key's value is skipped whole, so its nested field names are never
                    // matched against customerPinInfo or pinInfo.
                    parser.skipChildren();

                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            e,
                            fieldName + " failed to parse when parsing GetPinInfoResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    continue;
                }
            }
            // Applies the same required-field checks as the tree path, so both input forms accept
            // and reject the same documents.
            JsonParsingUtils.checkNotNull(builder.customerPinInfo, this, "customerPinInfo");
            JsonParsingUtils.checkNotNull(builder.pinInfo, this, "pinInfo");
            return new GetPinInfoResponse(builder);
        }

    }
}
