/*
 * Models a purchase response message with an optional status code, error and success part plus a
 * primitive timestamp, and builds it from JSON through the nested Parser. Both parse entry points
 * open a trace on the shared ServiceTypesProxy singleton, delegate to a parseInternal overload
 * that fills a mutable Builder one field at a time, and close the trace in a finally block. A
 * JsonContractException on one field is reported to the proxy and parsing carries on, so a bad
 * field keeps its Builder default instead of failing the whole message. The immutable message is
 * then made from the Builder, which turns null references into absent Optionals.
 */
package com.amazon.atv.purchase;

import com.amazon.atv.purchase.activity.StatusCode;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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

public class CdpPurchaseResponseMessage {
    
    public final Optional<StatusCode> statusCode;
    
    public final Optional<CdpError> error;
    
    public final Optional<PurchaseSuccess> purchaseSuccess;
    
    /**
     * Primitive, so it is never absent: when the JSON omits timestamp or its value fails to parse,
     * it keeps the Builder default of 0.
     */
    public final long timestamp;
    
    public CdpPurchaseResponseMessage(final Builder builder) {
        // Null Builder references become Optional.absent(), so callers test isPresent() rather
        // than null; the references are copied, so reassigning Builder fields afterwards does not
        // change this message.
        this.statusCode = Optional.fromNullable(builder.statusCode);
        this.error = Optional.fromNullable(builder.error);
        this.purchaseSuccess = Optional.fromNullable(builder.purchaseSuccess);
        this.timestamp = builder.timestamp;
    }
    
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof CdpPurchaseResponseMessage)) {
            return false;
        }
        final CdpPurchaseResponseMessage that = (CdpPurchaseResponseMessage) obj;
        // timestamp is autoboxed to Long for Objects.equal, and hashCode below hashes the same
        // four values, keeping equal messages on equal hash codes.
        final boolean result = Objects.equal(this.statusCode, that.statusCode)
                && Objects.equal(this.error, that.error)
                && Objects.equal(this.purchaseSuccess, that.purchaseSuccess)
                && Objects.equal(this.timestamp, that.timestamp);
        return result;
    }
    
    @Override
    public int hashCode() {
        // A message with all three parts absent and timestamp 0 hashes the same as any other such
        // message, matching equals.
        return Arrays.hashCode(new Object[]{this.statusCode, this.error, this.purchaseSuccess, this.timestamp});
    }
    
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("statusCode", this.statusCode);
        helper.add("error", this.error);
        helper.add("purchaseSuccess", this.purchaseSuccess);
        helper.add("timestamp", this.timestamp);
        return helper.toString();
    }

    /**
     * Builder for {@link CdpPurchaseResponseMessage}.
     */
    public static class Builder {
        /**
         * Filled in place by the Parser; null means the field was missing, JSON null or failed to
         * parse.
         */
        public StatusCode statusCode;
        public CdpError error;
        public PurchaseSuccess purchaseSuccess;
        public long timestamp;
    }

    /**
     * Parser for {@link CdpPurchaseResponseMessage}.
     */
    public static class Parser extends JacksonJsonParserBase<CdpPurchaseResponseMessage> {
        /**
         * Child parsers are created once in the constructor and reused for every message this
         * Parser reads.
         */
        private final EnumParser<StatusCode> mstatusCodeParser;
        private final CdpError.Parser mCdpErrorParser;
        private final PurchaseSuccess.Parser mPurchaseSuccessParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mCdpErrorParser = new CdpError.Parser(objectMapper);
            mstatusCodeParser = new EnumParser<>(StatusCode.class);
            mPurchaseSuccessParser = new PurchaseSuccess.Parser(objectMapper);
        } 

        @Override
        public CdpPurchaseResponseMessage parse(final JsonNode arg0) throws IOException, JsonContractException {
            // endTrace runs in finally, so the trace is closed even when parseInternal throws an
            // IOException or an unreported exception.
            final ServiceTypesProxy service = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceId = service.beginTrace("CdpPurchaseResponseMessage:ParseTree");
            try {
                return parseInternal(arg0);
            } finally {
                service.endTrace(traceId);
            }
        }

        private CdpPurchaseResponseMessage parseInternal(final JsonNode arg0) throws IOException,
                JsonContractException {
            // Non-object input is rejected up front, because fieldNames() on an array or scalar
            // yields no names and would otherwise return an empty message.
            JsonParsingUtils.throwIfNotObject(arg0, "CdpPurchaseResponseMessage");

            final Builder resultBuilder = new Builder();

            // Only names present in the node are visited; names with no case in the switch are
            // ignored, and fields never seen keep their Builder defaults.
            for(final Iterator<String> itr = arg0.fieldNames(); itr.hasNext();) {
                final String currentFieldName = itr.next();
                final JsonNode fieldNode = arg0.get(currentFieldName);

                try {
                    switch(currentFieldName) {
                        case "statusCode": {
                            final StatusCode value;
                            // An explicit JSON null is treated the same as a missing field for the
                            // optional parts.
                            if (!fieldNode.isNull()) {
                                value = mstatusCodeParser.parse(fieldNode);
                            } else {
                                value = null;
                            }
                            resultBuilder.statusCode = value;
                            break;
                        }
                        case "error": {
                            final CdpError value;
                            if (!fieldNode.isNull()) {
                                value = mCdpErrorParser.parse(fieldNode);
                            } else {
                                value = null;
                            }
                            resultBuilder.error = value;
                            break;
                        }
                        case "purchaseSuccess": {
                            final PurchaseSuccess value;
                            if (!fieldNode.isNull()) {
                                value = mPurchaseSuccessParser.parse(fieldNode);
                            } else {
                                value = null;
                            }
                            resultBuilder.purchaseSuccess = value;
                            break;
                        }
                        case "timestamp": {
                            final long value;
                            // A long cannot hold null, so JSON null is raised as a contract error;
                            // the catch reports it and timestamp stays 0, e.g.
                            // {"timestamp":null,"error":{...}} still yields a message with its
                            // error part and timestamp 0.
                            if (!fieldNode.isNull()) {
                                value = SimpleParsers.parsePrimitiveLong(fieldNode);
                            } else {
                                throw new JsonContractException("primitive field timestamp can't be null");
                            }
                            resultBuilder.timestamp = value;
                            break;
                        }
                    }
                } catch (final JsonContractException e) {
                    // Only JsonContractException is caught here; an IOException or runtime
                    // exception from a child parser escapes and aborts the whole parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentFieldName + " failed to parse when parsing CdpPurchaseResponseMessage so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new CdpPurchaseResponseMessage(resultBuilder);
        }

        @Override
        public CdpPurchaseResponseMessage parse(final JsonParser arg0) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy service = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceId = service.beginTrace("CdpPurchaseResponseMessage:Parse");
            try {
                return parseInternal(arg0);
            } finally {
                service.endTrace(traceId);
            }
        }

        private CdpPurchaseResponseMessage parseInternal(final JsonParser arg0) throws IOException,
                JsonParseException, JsonContractException {
            final Builder resultBuilder = new Builder();

            // The stream must already sit on the object's opening token when called; checkEqual
            // compares it before any token is consumed.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, arg0.getCurrentToken(), arg0);

            // One token is read per iteration and the loop ends once JsonValidator.isInsideObject
            // rejects it; tokens other than field names are passed over.
            for(JsonToken token = arg0.nextToken(); JsonValidator.isInsideObject(token); token = arg0.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentFieldName = arg0.getCurrentName();

                // Steps from the field name onto its value, so the null test and the child parsers
                // both see the value token.
                arg0.nextToken();
                final JsonToken currentToken = arg0.getCurrentToken();
                try {
                    switch(currentFieldName) {
                        case "statusCode": {
                            final StatusCode value;
                            if (currentToken != JsonToken.VALUE_NULL) {
                                value = mstatusCodeParser.parse(arg0);
                            } else {
                                value = null;
                            }
                            resultBuilder.statusCode = value;
                            break;
                        }
                        case "error": {
                            final CdpError value;
                            if (currentToken != JsonToken.VALUE_NULL) {
                                value = mCdpErrorParser.parse(arg0);
                            } else {
                                value = null;
                            }
                            resultBuilder.error = value;
                            break;
                        }
                        case "purchaseSuccess": {
                            final PurchaseSuccess value;
                            if (currentToken != JsonToken.VALUE_NULL) {
                                value = mPurchaseSuccessParser.parse(arg0);
                            } else {
                                value = null;
                            }
                            resultBuilder.purchaseSuccess = value;
                            break;
                        }
                        case "timestamp": {
                            final long value;
                            if (currentToken != JsonToken.VALUE_NULL) {
                                value = SimpleParsers.parsePrimitiveLong(arg0);
                            } else {
                                throw new JsonContractException("primitive field timestamp can't be null");
                            }
                            resultBuilder.timestamp = value;
                            break;
                        }
                        // Unknown fields are passed over with skipChildren, which skips a whole
                        // nested object or array and leaves a scalar as is, keeping the loop
                        // aligned on this object's own field names.
                        default: {
                            arg0.skipChildren();
                            break;
                        }
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentFieldName + " failed to parse when parsing CdpPurchaseResponseMessage so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // A field that appears twice in the stream is parsed twice, and the later value is the
            // one left in the Builder.
            return new CdpPurchaseResponseMessage(resultBuilder);
        }
    }
}
