/*
 * Models a streaming URL info set that carries only an optional session id string, and reads it
 * from JSON through the nested Parser. A parse call opens a trace on the shared ServiceTypesProxy
 * singleton, lets a parseInternal overload fill a Builder, and closes the trace in finally. The
 * session id is read by SimpleParsers.StringParser; a JsonContractException while reading it is
 * reported to the proxy and leaves the id absent rather than failing the call. The built object
 * holds the id as an Optional, so callers distinguish a missing id by isPresent().
 */
package com.amazon.atv.purchase;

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

public class CdpPurchaseStreamingURLInfoSet {
    
    public final Optional<String> sessionId;
    
    public CdpPurchaseStreamingURLInfoSet(final Builder builder) {
        // A null Builder value becomes Optional.absent(), so an absent id is checked through
        // isPresent() rather than for null.
        this.sessionId = Optional.fromNullable(builder.sessionId);
    }
    
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof CdpPurchaseStreamingURLInfoSet)) {
            return false;
        }
        final CdpPurchaseStreamingURLInfoSet that = (CdpPurchaseStreamingURLInfoSet) obj;
        // Two sets are equal when their Optional ids are equal, both absent or both holding equal
        // strings; hashCode below hashes the same field.
        final boolean result = Objects.equal(this.sessionId, that.sessionId);
        return result;
    }
    
    @Override
    public int hashCode() {
        // Arrays.hashCode over the single Optional keeps hashing consistent with equals.
        return Arrays.hashCode(new Object[]{this.sessionId});
    }
    
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("sessionId", this.sessionId);
        return helper.toString();
    }

    /**
     * Builder for {@link CdpPurchaseStreamingURLInfoSet}.
     */
    public static class Builder {
        /**
         * Set by the Parser; stays null when sessionId is missing, JSON null or fails to parse.
         */
        public String sessionId;
    }

    /**
     * Parser for {@link CdpPurchaseStreamingURLInfoSet}.
     */
    public static class Parser extends JacksonJsonParserBase<CdpPurchaseStreamingURLInfoSet> {
        /**
         * Shared StringParser instance used by both the tree and the streaming path.
         */
        private final SimpleParsers.StringParser msessionIDParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            msessionIDParser = SimpleParsers.StringParser.INSTANCE;
        } 

        @Override
        public CdpPurchaseStreamingURLInfoSet parse(final JsonNode arg0) throws IOException, JsonContractException {
            final ServiceTypesProxy service = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is closed in finally, so it ends even when parseInternal throws.
            final Object traceId = service.beginTrace("CdpPurchaseStreamingURLInfoSet:ParseTree");
            try {
                return parseInternal(arg0);
            } finally {
                service.endTrace(traceId);
            }
        }

        private CdpPurchaseStreamingURLInfoSet parseInternal(final JsonNode arg0) throws IOException,
                JsonContractException {
            // Rejects anything but a JSON object, because fieldNames() on an array or scalar would
            // yield nothing and produce an empty result without error.
            JsonParsingUtils.throwIfNotObject(arg0, "CdpPurchaseStreamingURLInfoSet");

            final Builder resultBuilder = new Builder();

            // Iterates only the names present in the node; names other than sessionId hit no case
            // and are ignored.
            for(final Iterator<String> itr = arg0.fieldNames(); itr.hasNext();) {
                final String currentFieldName = itr.next();
                final JsonNode fieldNode = arg0.get(currentFieldName);

                try {
                    switch(currentFieldName) {
                        case "sessionId": {
                            final String value;
                            // A JSON null id is stored as null and ends up absent, exactly like a
                            // missing field.
                            if (!fieldNode.isNull()) {
                                value = msessionIDParser.parse(fieldNode);
                            } else {
                                value = null;
                            }
                            resultBuilder.sessionId = value;
                            break;
                        }
                    }
                } catch (final JsonContractException e) {
                    // Only JsonContractException is reported and swallowed, e.g. an id the
                    // StringParser rejects leaves sessionId absent; IOException still propagates
                    // to the caller.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentFieldName + " failed to parse when parsing CdpPurchaseStreamingURLInfoSet so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new CdpPurchaseStreamingURLInfoSet(resultBuilder);
        }

        @Override
        public CdpPurchaseStreamingURLInfoSet parse(final JsonParser arg0) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy service = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceId = service.beginTrace("CdpPurchaseStreamingURLInfoSet:Parse");
            try {
                return parseInternal(arg0);
            } finally {
                service.endTrace(traceId);
            }
        }

        private CdpPurchaseStreamingURLInfoSet parseInternal(final JsonParser arg0) throws IOException,
                JsonParseException, JsonContractException {
            final Builder resultBuilder = new Builder();

            // The parser must already be on the object's opening token when this is called;
            // checkEqual compares it first.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, arg0.getCurrentToken(), arg0);

            // Reads one token per pass until JsonValidator.isInsideObject rejects it, and acts
            // only on field names.
            for(JsonToken token = arg0.nextToken(); JsonValidator.isInsideObject(token); token = arg0.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentFieldName = arg0.getCurrentName();

                // Steps onto the value token so the null check and the StringParser read the
                // value, not the name.
                arg0.nextToken();
                final JsonToken currentToken = arg0.getCurrentToken();
                try {
                    switch(currentFieldName) {
                        case "sessionId": {
                            final String value;
                            if (currentToken != JsonToken.VALUE_NULL) {
                                value = msessionIDParser.parse(arg0);
                            } else {
                                value = null;
                            }
                            resultBuilder.sessionId = value;
                            break;
                        }
                        // skipChildren skips a nested object or array of any unknown field in
                        // full, so the loop stays on this object's own field names.
                        default: {
                            arg0.skipChildren();
                            break;
                        }
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentFieldName + " failed to parse when parsing CdpPurchaseStreamingURLInfoSet so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // If sessionId appears more than once, the last parsed value is the one kept.
            return new CdpPurchaseStreamingURLInfoSet(resultBuilder);
        }
    }
}
