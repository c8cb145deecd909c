/*
 * Holds a request made of an optional nested GetAssetsRequest and an optional tenant id, and reads
 * it from JSON through the nested Parser. Parser accepts either a streaming JsonParser or a ready
 * JsonNode tree. Both paths fill a mutable Builder one field at a time, then pass it to the
 * private constructor, which wraps each value in a Guava Optional. A field that is missing,
 * explicitly null or fails its contract check ends up absent instead of failing the whole object.
 * equals, hashCode and toString all cover the same two fields.
 */
package com.amazon.urlvending;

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

public class GetAllAssetsRequest {

    /**
     * Never null itself; absent when the JSON gave no usable getAssetsRequest value.
     */
    public final Optional<GetAssetsRequest> getAssetsRequest;

    public final Optional<String> tenantId;

    /**
     * Called only from the parser methods below; fromNullable turns each null builder field into
     * Optional.absent(), so both fields are always non-null.
     */
    private GetAllAssetsRequest(Builder builder) {
        getAssetsRequest = Optional.fromNullable(builder.getAssetsRequest);
        tenantId = Optional.fromNullable(builder.tenantId);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GetAllAssetsRequest)) {
            return false;
        }
        final GetAllAssetsRequest that = (GetAllAssetsRequest) obj;
        // Compares the Optional wrappers, so two absent fields are equal and an absent field never
        // equals a present one.
        return
           Objects.equal(this.getAssetsRequest, that.getAssetsRequest) &&
           Objects.equal(this.tenantId, that.tenantId)
        ;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, in a fixed order, so equal objects give
        // equal hashes.
        return Arrays.hashCode(new Object[] {
            getAssetsRequest,
            tenantId
        });
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("getAssetsRequest", getAssetsRequest);
        helper.add("tenantId", tenantId);
        return helper.toString();
    }

    /**
     * Mutable scratch holder for the parser; fields stay null until read, and in the streaming
     * path a repeated field name overwrites the earlier value.
     */
    public static class Builder {

        public GetAssetsRequest getAssetsRequest;

        public String tenantId;
    }

    public static class Parser extends JacksonJsonParserBase<GetAllAssetsRequest> {

        /**
         * Built once per Parser with the same ObjectMapper and reused for every nested
         * getAssetsRequest value.
         */
        private final GetAssetsRequest.Parser mGetAssetsRequestParser;

        private final SimpleParsers.StringParser mStringParser;

        /**
         * Creates a new parser instance.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);

            mGetAssetsRequestParser = new GetAssetsRequest.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            
        }

        /**
         * Parse a {@link GetAllAssetsRequest} from a {@link JsonParser}.
         */
        @Override
        public GetAllAssetsRequest parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            // The trace is closed in the finally block, so it ends even when parsing throws.
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceEntry = proxy.beginTrace("GetAllAssetsRequest:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(traceEntry);
            }
        }

        private GetAllAssetsRequest parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            final String beanName = "GetAllAssetsRequest";

            // Checks the current token without advancing, so jp must already sit on the object's
            // opening brace when parse is called.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                // The loop advances one token per pass; any token that is not a field name is
                // passed over here.
                if (jp.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = jp.getCurrentName();
                // Steps from the field name onto its value, so both the null check and the value
                // parser see the value token.
                jp.nextToken();
                final JsonToken fieldToken = jp.getCurrentToken();

                // Only JsonContractException is caught below, so a contract failure leaves just
                // this field unset, while IOException and JsonParseException still abort the whole
                // parse.
                try {
    

                    switch(fieldName) {
                    // An explicit JSON null stores null without calling the nested parser, which
                    // leaves the field absent.
                    case "getAssetsRequest": builder.getAssetsRequest = fieldToken == JsonToken.VALUE_NULL ? null : mGetAssetsRequestParser.parse(jp);   break;
                    case "tenantId": builder.tenantId = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);   break;

                    default:
                        // Unknown fields are dropped whole: for an object or array value
                        // skipChildren moves to its matching end token, for a scalar it does
                        // nothing.
                        jp.skipChildren();
                        break;
                    }
                } catch (JsonContractException jce) {
                    // Report the failed field and keep parsing the remaining fields.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName +
                            " failed to parse when parsing " + beanName +
                            " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new GetAllAssetsRequest(builder);
        }

        /**
         * Parse a {@link GetAllAssetsRequest} from a {@link JsonNode}.
         */
        @Override
        public GetAllAssetsRequest parse(final JsonNode jn) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceEntry = proxy.beginTrace("GetAllAssetsRequest:ParseTree");
            try {
                return parseInternal(jn);
            } finally {
                proxy.endTrace(traceEntry);
            }
        }

        private GetAllAssetsRequest parseInternal(final JsonNode jn) throws IOException, JsonContractException {
            final Builder builder = new Builder();
            final String beanName = "GetAllAssetsRequest";

            // A node that is not a JSON object is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(jn, beanName);
            // Walks the object node's own keys, each name once, so unlike the streaming path no
            // value is overwritten here.
            for (final Iterator<String> fieldNames = jn.fieldNames(); fieldNames.hasNext();) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldNode = jn.get(fieldName);

                try {
    

                    switch(fieldName) {
                    case "getAssetsRequest": builder.getAssetsRequest = fieldNode.isNull() ? null : mGetAssetsRequestParser.parse(fieldNode);   break;
                    case "tenantId": builder.tenantId = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);   break;

                    default:
                        // Nothing needs skipping for unknown fields, because the iterator moves
                        // over whole entries rather than tokens.
                        break;
                    }
                } catch (JsonContractException jce) {
                    // Report the failed field and keep parsing the remaining fields.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName +
                            " failed to parse when parsing " + beanName +
                            " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new GetAllAssetsRequest(builder);
        }
    }
}
