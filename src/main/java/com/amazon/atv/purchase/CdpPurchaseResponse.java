/*
 * Turns a JSON purchase response into an immutable CdpPurchaseResponse holding an optional
 * Signature enum value and an optional nested CdpPurchaseResponseMessage, read either from a
 * streaming JsonParser or from a JsonNode tree. Both Parser entry points wrap the matching
 * parseInternal in a trace on the shared ServiceTypesProxy singleton and close it in finally.
 * parseInternal routes the signature field to an EnumParser over Signature and the message field
 * to the nested message parser, storing results in a mutable Builder. The private constructor
 * wraps each Builder field in a Guava Optional, so missing, null or failed fields come out absent.
 */
package com.amazon.atv.purchase;

import com.amazon.atv.purchase.activity.Signature;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder;
import com.amazon.avod.util.json.EnumParser;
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
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class CdpPurchaseResponse {
    /**
     * Absent when the signature key is missing, null, or its enum parse threw a
     * JsonContractException.
     */
    public final Optional<Signature> signature;
    /**
     * Holds the nested message object; absent on a missing key, a JSON null, or a
     * JsonContractException from the nested parser.
     */
    public final Optional<CdpPurchaseResponseMessage> message;
    
    /**
     * Optional.fromNullable turns each null Builder field into Optional.absent(), so both public
     * fields are non-null.
     */
    private CdpPurchaseResponse(@Nonnull final Builder builder) {
        signature = Optional.fromNullable(builder.signature);
        message = Optional.fromNullable(builder.message);
    }
    
    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof CdpPurchaseResponse)) {
            return false;
        }
        
        final CdpPurchaseResponse cmpObj = (CdpPurchaseResponse) obj;
        
        // Both Optionals must match by content; hashCode hashes the same two fields in the same
        // order so equal responses give equal hash codes.
        return Objects.equal(signature, cmpObj.signature) && 
                Objects.equal(message, cmpObj.message);
    }
    
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {
                signature,
                message
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper result = MoreObjects.toStringHelper(this);
        result.add("signature", signature);
        result.add("message", message);
        return result.toString();
    }
    
    
    /**
     * Scratch holder for a single parse; fields that are never assigned stay null and become
     * absent in the built response.
     */
    public static class Builder {
        public Signature signature;
        public CdpPurchaseResponseMessage message;
    }
    
    public static class Parser extends JacksonJsonParserBase<CdpPurchaseResponse> {
        private final EnumParser<Signature> msignatureParser;
        private final CdpPurchaseResponseMessage.Parser mCdpPurchaseResponseMessageParser;

        /**
         * Both sub-parsers are built once per Parser and reused for every parse call; the message
         * parser shares this Parser's ObjectMapper, while the enum parser is bound to
         * Signature.class.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mCdpPurchaseResponseMessageParser = new CdpPurchaseResponseMessage.Parser(mapper);
            msignatureParser = new EnumParser<Signature>(Signature.class);
        }
    
        @Override
        public CdpPurchaseResponse parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = SingletonHolder.INSTANCE;
            // The trace is ended in finally so a throwing parse still closes it.
            final Object trace = proxy.beginTrace("CdpPurchaseResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }
    
        @Override
        public CdpPurchaseResponse parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("CdpPurchaseResponse:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(trace);
            }
        }
    
        private CdpPurchaseResponse parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The stream has to be positioned on this object's START_OBJECT token; each loop pass
            // then reads the next token until isInsideObject returns false.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while(JsonValidator.isInsideObject(parser.nextToken())) {
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
    
                final String fieldName = parser.getCurrentName();
                // Advances onto the field's value so the null test and the sub-parser both see the
                // value token as current.
                parser.nextToken();
                final JsonToken token = parser.getCurrentToken();
                
                try {
                switch(fieldName) {
                case "signature":
                    // For example, {"signature": null, "message": {...}} leaves signature null
                    // without calling the enum parser and hands the nested object to the message
                    // parser, giving an absent signature and a present message.
                    builder.signature = token == JsonToken.VALUE_NULL ? null : msignatureParser.parse(parser);
                    break;
                
                case "message":
                    builder.message = token == JsonToken.VALUE_NULL ? null : mCdpPurchaseResponseMessageParser.parse(parser);
                    break;
                
                default: 
                    // skipChildren consumes an unknown field's whole object or array so the next
                    // token read is back at this object's level; a scalar value needs no skipping.
                    parser.skipChildren();
                    break;
                }
                } catch (JsonContractException ex) {
                    // A JsonContractException in one field is reported to the proxy and parsing
                    // moves on, so that field keeps its earlier value, usually null; other
                    // exceptions propagate to the caller.
                    SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing CdpPurchaseResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
    
            // A repeated field name in the stream overwrites the builder field, so the last value
            // that parsed wins.
            return new CdpPurchaseResponse(builder);
        }
    
        private CdpPurchaseResponse parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            // Rejects non-object input before any field is examined.
            JsonParsingUtils.throwIfNotObject(tree, "CdpPurchaseResponse");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = tree.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldNode = tree.get(fieldName);
                try {
                switch(fieldName) {
                case "signature":
                    builder.signature = fieldNode.isNull() ? null : msignatureParser.parse(fieldNode);
                    break;
                
                case "message":
                    builder.message = fieldNode.isNull() ? null : mCdpPurchaseResponseMessageParser.parse(fieldNode);
                    break;
                
                default: 
                    // The tree is already fully read, so unknown keys are ignored without any
                    // skipping.
                    break;
                }
                } catch (JsonContractException ex) {
                    SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing CdpPurchaseResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
    
            return new CdpPurchaseResponse(builder);
        }
    }
}
