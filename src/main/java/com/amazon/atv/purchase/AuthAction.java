/*
 * Turns a JSON object into an immutable AuthAction holding two optional nested actions, read
 * either from a streaming JsonParser or from an already built JsonNode tree. Each Parser entry
 * point opens a trace on the shared ServiceTypesProxy singleton, delegates to the matching
 * parseInternal, and closes the trace in a finally block. parseInternal fills a mutable Builder
 * field by field, handing each known field to the nested InBand or OutOfBand parser. The private
 * constructor then wraps each Builder field in a Guava Optional, so a missing, null or failed
 * field comes out absent rather than null.
 */
package com.amazon.atv.purchase;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder;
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

public class AuthAction {
    /**
     * Absent when the JSON had no InBandMFAAction key, had it as null, or its nested parse threw a
     * JsonContractException; the field itself is never null.
     */
    public final Optional<InBand> InBandMFAAction;
    public final Optional<OutOfBand> OutOfBandMFAAction;
    
    /**
     * Only the Parser builds instances; Optional.fromNullable turns each null Builder field into
     * Optional.absent(), so callers test isPresent() instead of checking for null.
     */
    private AuthAction(@Nonnull final Builder builder) {
        InBandMFAAction = Optional.fromNullable(builder.InBandMFAAction);
        OutOfBandMFAAction = Optional.fromNullable(builder.OutOfBandMFAAction);
    }
    
    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AuthAction)) {
            return false;
        }
        
        final AuthAction cmpObj = (AuthAction) obj;
        
        // Objects.equal is null-safe and Optional compares by content, so two instances with both
        // actions absent are equal; hashCode below hashes the same two fields in the same order,
        // which keeps it consistent with this method.
        return Objects.equal(InBandMFAAction, cmpObj.InBandMFAAction) && 
                Objects.equal(OutOfBandMFAAction, cmpObj.OutOfBandMFAAction);
    }
    
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {
                InBandMFAAction,
                OutOfBandMFAAction
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper result = MoreObjects.toStringHelper(this);
        result.add("InBandMFAAction", InBandMFAAction);
        result.add("OutOfBandMFAAction", OutOfBandMFAAction);
        return result.toString();
    }
    
    
    /**
     * Mutable scratch holder filled during one parse call; any field left null ends up absent in
     * the built AuthAction.
     */
    public static class Builder {
        public InBand InBandMFAAction;
        public OutOfBand OutOfBandMFAAction;
    }
    
    public static class Parser extends JacksonJsonParserBase<AuthAction> {
        private final OutOfBand.Parser mOutOfBandParser;
        private final InBand.Parser mInBandParser;

        /**
         * The nested parsers are created once here and share the same ObjectMapper, so one Parser
         * can serve many parse calls.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mOutOfBandParser = new OutOfBand.Parser(mapper);
            mInBandParser = new InBand.Parser(mapper);
        }
    
        @Override
        public AuthAction parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = SingletonHolder.INSTANCE;
            // The trace is ended in finally so it is closed even when parsing throws.
            final Object trace = proxy.beginTrace("AuthAction:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }
    
        @Override
        public AuthAction parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("AuthAction:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(trace);
            }
        }
    
        private AuthAction parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The stream must already sit on this object's START_OBJECT token; the loop then
            // advances one token at a time until isInsideObject returns false for the next token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while(JsonValidator.isInsideObject(parser.nextToken())) {
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
    
                final String fieldName = parser.getCurrentName();
                // Steps from the field name onto its value, so the null check and the nested
                // parser both start at the value token.
                parser.nextToken();
                final JsonToken token = parser.getCurrentToken();
                
                try {
                switch(fieldName) {
                case "InBandMFAAction":
                    // For example, {"InBandMFAAction": null} leaves the builder field null without
                    // calling the nested parser, and the constructor turns it into an absent
                    // Optional.
                    builder.InBandMFAAction = token == JsonToken.VALUE_NULL ? null : mInBandParser.parse(parser);
                    break;
                
                case "OutOfBandMFAAction":
                    builder.OutOfBandMFAAction = token == JsonToken.VALUE_NULL ? null : mOutOfBandParser.parse(parser);
                    break;
                
                default: 
                    // Unknown fields are stepped over: skipChildren consumes a whole nested object
                    // or array so the next token read belongs to this object again, and does
                    // nothing for a scalar value.
                    parser.skipChildren();
                    break;
                }
                } catch (JsonContractException ex) {
                    // A contract failure in one field is reported to the proxy and the loop goes
                    // on, so that field keeps its earlier value, normally null; IOException and
                    // JsonParseException are not caught and still propagate.
                    SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing AuthAction so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
    
            // If a field name repeats in the stream, the last value that parsed wins, because each
            // case overwrites the builder field.
            return new AuthAction(builder);
        }
    
        private AuthAction parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            // Non-object input is rejected before any builder is made.
            JsonParsingUtils.throwIfNotObject(tree, "AuthAction");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = tree.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldNode = tree.get(fieldName);
                try {
                switch(fieldName) {
                case "InBandMFAAction":
                    builder.InBandMFAAction = fieldNode.isNull() ? null : mInBandParser.parse(fieldNode);
                    break;
                
                case "OutOfBandMFAAction":
                    builder.OutOfBandMFAAction = fieldNode.isNull() ? null : mOutOfBandParser.parse(fieldNode);
                    break;
                
                default: 
                    // No skipping is needed here because the tree is already fully read; unknown
                    // keys are ignored.
                    break;
                }
                } catch (JsonContractException ex) {
                    SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing AuthAction so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
    
            return new AuthAction(builder);
        }
    }
}
