/*
 * Models a request for PIN information that carries no fields beyond the inherited
 * customer-request data, and builds it from JSON. Parser's two entry points each trace their work
 * and return an instance made from an empty Builder. As a result, construction, equality and
 * hashing all rest on the inherited class.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;

import java.io.IOException;
import java.util.Arrays;

/**
 * <p>
 *  The request for fetching the customer's PIN information.
 * </p>
 *
 **/
public class GetIntlPinInfoRequest extends InternationalCustomerRequest {

    /**
     * Does nothing beyond the inherited builder copy, because this Builder subclass adds no
     * fields.
     */
    private GetIntlPinInfoRequest(final Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof GetIntlPinInfoRequest)) {
            return false;
        }

        final GetIntlPinInfoRequest rhs = (GetIntlPinInfoRequest) obj;

        // Once the type check passes, equality is decided entirely by the inherited fields.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode of a single element h returns 31 + h. The result is super.hashCode()
        // shifted by a fixed 31, so it still agrees with equals.
        return Arrays.hashCode(new Object[]{super.hashCode()});
    }

    @Override
    public String toString() {
        // Prints only the simple class name with empty braces, GetIntlPinInfoRequest{}, since this
        // class adds no fields.
        return MoreObjects.toStringHelper(this)
                .toString();
    }

    public static class Parser extends JacksonJsonParserBase<GetIntlPinInfoRequest> {

        public Parser(final ObjectMapper mapper) {
            super(mapper);
        }

        @Override
        public GetIntlPinInfoRequest parse(final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final Object traceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetIntlPinInfoRequest:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceToken);
            }
        }

        @Override
        public GetIntlPinInfoRequest parse(final JsonNode jsonNode)
                throws IOException, JsonContractException {
            final Object traceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetIntlPinInfoRequest:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceToken);
            }
        }

        private GetIntlPinInfoRequest parseInternal(final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            // Reads and checks no tokens, so the JSON content has no effect on the result and the
            // parser stays where the caller left it.
            final Builder builder = new Builder();
            return new GetIntlPinInfoRequest(builder);
        }

        private GetIntlPinInfoRequest parseInternal(final JsonNode jsonRoot)
                throws IOException, JsonContractException {
            // The tree path still requires the root to be an object, even though none of its keys
            // are read.
            JsonParsingUtils.throwIfNotObject(jsonRoot, "GetIntlPinInfoRequest");

            final Builder builder = new Builder();
            return new GetIntlPinInfoRequest(builder);
        }
    }

    public static class Builder extends InternationalCustomerRequest.Builder {
    }
}
