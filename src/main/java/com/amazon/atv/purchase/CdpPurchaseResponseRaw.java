/*
 * Wraps a single optional binary content field and reads it from JSON through the nested Parser.
 * Each parse entry point opens a trace on the shared ServiceTypesProxy singleton, hands off to a
 * parseInternal overload that fills a Builder, and ends the trace in finally. The content value is
 * decoded by SimpleParsers.BlobParser into a ByteBuffer; a JsonContractException from it is
 * reported to the proxy instead of thrown, leaving content absent. The finished object exposes
 * content as an Optional that is absent when the field was missing, null or unparseable.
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
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;

public class CdpPurchaseResponseRaw {
    
    public final Optional<ByteBuffer> content;
    
    public CdpPurchaseResponseRaw(final Builder builder) {
        // A null Builder reference becomes Optional.absent(), so absence of content is seen
        // through isPresent() rather than a null check.
        this.content = Optional.fromNullable(builder.content);
    }
    
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof CdpPurchaseResponseRaw)) {
            return false;
        }
        final CdpPurchaseResponseRaw that = (CdpPurchaseResponseRaw) obj;
        // Equality delegates to the Optional and so to ByteBuffer.equals, which compares the
        // remaining bytes; hashCode below uses the same value.
        final boolean result = Objects.equal(this.content, that.content);
        return result;
    }
    
    @Override
    public int hashCode() {
        // Uses ByteBuffer.hashCode, which depends on the remaining bytes, so reading from the
        // buffer after hashing changes the hash.
        return Arrays.hashCode(new Object[]{this.content});
    }
    
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("content", this.content);
        return helper.toString();
    }

    /**
     * Builder for {@link CdpPurchaseResponseRaw}.
     */
    public static class Builder {
        /**
         * Filled by the Parser; stays null when content is missing, JSON null or fails to decode.
         */
        public ByteBuffer content;
    }

    /**
     * Parser for {@link CdpPurchaseResponseRaw}.
     */
    public static class Parser extends JacksonJsonParserBase<CdpPurchaseResponseRaw> {
        /**
         * Shared BlobParser instance, used by both the tree and the streaming path.
         */
        private final SimpleParsers.BlobParser mBlobParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mBlobParser = SimpleParsers.BlobParser.INSTANCE;
        } 

        @Override
        public CdpPurchaseResponseRaw parse(final JsonNode arg0) throws IOException, JsonContractException {
            final ServiceTypesProxy service = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is ended in finally, so it closes whether parsing returns or throws.
            final Object traceId = service.beginTrace("CdpPurchaseResponseRaw:ParseTree");
            try {
                return parseInternal(arg0);
            } finally {
                service.endTrace(traceId);
            }
        }

        private CdpPurchaseResponseRaw parseInternal(final JsonNode arg0) throws IOException,
                JsonContractException {
            // Input that is not a JSON object is rejected here, since fieldNames() on any other
            // node yields nothing and would silently give an empty result.
            JsonParsingUtils.throwIfNotObject(arg0, "CdpPurchaseResponseRaw");

            final Builder resultBuilder = new Builder();

            // Visits only names present in the node; names other than content hit no case and are
            // ignored.
            for(final Iterator<String> itr = arg0.fieldNames(); itr.hasNext();) {
                final String currentFieldName = itr.next();
                final JsonNode fieldNode = arg0.get(currentFieldName);

                try {
                    switch(currentFieldName) {
                        case "content": {
                            final ByteBuffer value;
                            // JSON null maps to absent content, the same outcome as leaving the
                            // field out.
                            if (!fieldNode.isNull()) {
                                value = mBlobParser.parse(fieldNode);
                            } else {
                                value = null;
                            }
                            resultBuilder.content = value;
                            break;
                        }
                    }
                } catch (final JsonContractException e) {
                    // Only contract errors are reported and swallowed, so one undecodable content
                    // value gives an object with content absent; IOException still propagates.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentFieldName + " failed to parse when parsing CdpPurchaseResponseRaw so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new CdpPurchaseResponseRaw(resultBuilder);
        }

        @Override
        public CdpPurchaseResponseRaw parse(final JsonParser arg0) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy service = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceId = service.beginTrace("CdpPurchaseResponseRaw:Parse");
            try {
                return parseInternal(arg0);
            } finally {
                service.endTrace(traceId);
            }
        }

        private CdpPurchaseResponseRaw parseInternal(final JsonParser arg0) throws IOException,
                JsonParseException, JsonContractException {
            final Builder resultBuilder = new Builder();

            // Callers must pass a parser already positioned on the object's opening token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, arg0.getCurrentToken(), arg0);

            // Advances one token per pass until JsonValidator.isInsideObject rejects it, acting
            // only on field names.
            for(JsonToken token = arg0.nextToken(); JsonValidator.isInsideObject(token); token = arg0.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentFieldName = arg0.getCurrentName();

                // Moves onto the value token so the null check and BlobParser read the value
                // rather than the name.
                arg0.nextToken();
                final JsonToken currentToken = arg0.getCurrentToken();
                try {
                    switch(currentFieldName) {
                        case "content": {
                            final ByteBuffer value;
                            if (currentToken != JsonToken.VALUE_NULL) {
                                value = mBlobParser.parse(arg0);
                            } else {
                                value = null;
                            }
                            resultBuilder.content = value;
                            break;
                        }
                        // skipChildren consumes a whole nested object or array of an unknown field
                        // so the next token read is this object's next field or its end.
                        default: {
                            arg0.skipChildren();
                            break;
                        }
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentFieldName + " failed to parse when parsing CdpPurchaseResponseRaw so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // If content appears twice, the later value overwrites the earlier one in the Builder.
            return new CdpPurchaseResponseRaw(resultBuilder);
        }
    }
}
