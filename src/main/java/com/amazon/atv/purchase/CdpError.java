/*
 * Turns a JSON error object into an immutable CdpError with optional debugMessage, code and
 * message, read either from a streaming JsonParser or from a JsonNode tree. Both Parser entry
 * points wrap the matching parseInternal in a trace on the shared ServiceTypesProxy singleton. The
 * two text fields go through one shared string parser and code goes through an EnumParser over
 * ErrorCode. Each result lands in a mutable Builder, and the private constructor wraps each
 * Builder field in a Guava Optional, so missing, null or unparseable fields come out absent.
 */
package com.amazon.atv.purchase;

import com.amazon.atv.purchase.activity.ErrorCode;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder;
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class CdpError {
    public final Optional<String> debugMessage;
    /**
     * Absent when the JSON code key is missing, null, or its enum parse threw a
     * JsonContractException; a bad code therefore leaves debugMessage and message still usable.
     */
    public final Optional<ErrorCode> code;
    public final Optional<String> message;
    
    /**
     * Optional.fromNullable maps each null Builder field to Optional.absent(), so none of the
     * three public fields is ever null.
     */
    private CdpError(@Nonnull final Builder builder) {
        debugMessage = Optional.fromNullable(builder.debugMessage);
        code = Optional.fromNullable(builder.code);
        message = Optional.fromNullable(builder.message);
    }
    
    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof CdpError)) {
            return false;
        }
        
        final CdpError cmpObj = (CdpError) obj;
        
        // All three Optionals must match; two errors with every field absent compare equal, and
        // hashCode uses the same three fields in the same order to stay consistent with this.
        return Objects.equal(debugMessage, cmpObj.debugMessage) && 
                Objects.equal(code, cmpObj.code) && 
                Objects.equal(message, cmpObj.message);
    }
    
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {
                debugMessage,
                code,
                message
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper result = MoreObjects.toStringHelper(this);
        result.add("debugMessage", debugMessage);
        result.add("code", code);
        result.add("message", message);
        return result.toString();
    }
    
    
    /**
     * Filled field by field during one parse; a field that is never set, or set from a JSON null,
     * stays null and becomes absent.
     */
    public static class Builder {
        public String debugMessage;
        public ErrorCode code;
        public String message;
    }
    
    public static class Parser extends JacksonJsonParserBase<CdpError> {
        /**
         * One StringParser instance, taken from its INSTANCE field, serves both debugMessage and
         * message.
         */
        private final SimpleParsers.StringParser merrorMessageParser = SimpleParsers.StringParser.INSTANCE;
        private final EnumParser<ErrorCode> mcdpErrorCodeParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            // The enum parser is bound to ErrorCode.class once here, so each code value in the
            // JSON is read through the same instance.
            mcdpErrorCodeParser = new EnumParser<ErrorCode>(ErrorCode.class);
        }
    
        @Override
        public CdpError parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = SingletonHolder.INSTANCE;
            // Ending the trace in finally keeps begin and end paired even when parseInternal
            // throws.
            final Object trace = proxy.beginTrace("CdpError:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }
    
        @Override
        public CdpError parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("CdpError:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(trace);
            }
        }
    
        private CdpError parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Parsing must start with the stream on this object's START_OBJECT token; the loop
            // reads tokens until isInsideObject returns false.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while(JsonValidator.isInsideObject(parser.nextToken())) {
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
    
                final String fieldName = parser.getCurrentName();
                // Moves from the field name onto its value, which both the null check and the
                // chosen sub-parser expect as the current token.
                parser.nextToken();
                final JsonToken token = parser.getCurrentToken();
                
                try {
                switch(fieldName) {
                case "debugMessage":
                    builder.debugMessage = token == JsonToken.VALUE_NULL ? null : merrorMessageParser.parse(parser);
                    break;
                
                case "code":
                    // For example, {"code": null, "message": "x"} leaves code null without calling
                    // the enum parser and passes "x" to the string parser for message, giving an
                    // absent code and a present message.
                    builder.code = token == JsonToken.VALUE_NULL ? null : mcdpErrorCodeParser.parse(parser);
                    break;
                
                case "message":
                    builder.message = token == JsonToken.VALUE_NULL ? null : merrorMessageParser.parse(parser);
                    break;
                
                default: 
                    // Unrecognised fields are consumed with skipChildren, which skips a nested
                    // object or array in full so the loop resumes on this object's tokens; for a
                    // scalar value it does nothing.
                    parser.skipChildren();
                    break;
                }
                } catch (JsonContractException ex) {
                    // A JsonContractException from one field is reported to the proxy and parsing
                    // continues with the next field, leaving this one at its earlier value; IO and
                    // syntax errors are not caught and still propagate.
                    SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing CdpError so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
    
            // When a field name appears twice in the stream, the later successful parse overwrites
            // the earlier one in the builder.
            return new CdpError(builder);
        }
    
        private CdpError parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            // The tree must be a JSON object; anything else fails here before any field is read.
            JsonParsingUtils.throwIfNotObject(tree, "CdpError");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = tree.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldNode = tree.get(fieldName);
                try {
                switch(fieldName) {
                case "debugMessage":
                    builder.debugMessage = fieldNode.isNull() ? null : merrorMessageParser.parse(fieldNode);
                    break;
                
                case "code":
                    builder.code = fieldNode.isNull() ? null : mcdpErrorCodeParser.parse(fieldNode);
                    break;
                
                case "message":
                    builder.message = fieldNode.isNull() ? null : merrorMessageParser.parse(fieldNode);
                    break;
                
                default: 
                    // The tree is already fully built, so an unknown key needs no skipping and is
                    // ignored.
                    break;
                }
                } catch (JsonContractException ex) {
                    SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing CdpError so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
    
            return new CdpError(builder);
        }
    }
}
