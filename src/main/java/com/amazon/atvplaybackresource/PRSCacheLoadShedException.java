/*
 * Turns a JSON object into a PRSCacheLoadShedException, which adds no state to the four optional
 * strings held by PRSException. Parser has two entry points: one reads a streaming JsonParser and
 * one reads an already built JsonNode tree. Each wraps its private parseInternal in a
 * ServiceTypesProxy trace, copies the recognised fields into a Builder, and calls build(), which
 * hands the Builder to the constructor. Unknown fields are dropped. A field that throws
 * JsonContractException is reported and left as it was, so one bad field does not fail the whole
 * object.
 */
package com.amazon.atvplaybackresource;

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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Declares no fields, so every value an instance holds is set by the PRSException constructor from
 * the Builder.
 */
public class PRSCacheLoadShedException extends PRSException {
    public PRSCacheLoadShedException(final Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof PRSCacheLoadShedException)) {
            return false;
        }
        final PRSCacheLoadShedException that = (PRSCacheLoadShedException)other;
        // Reached only when other is this type; the four inherited Optional values are then
        // compared by PRSException.equals.
        return super.equals(other);
    }

    @Override
    public int hashCode() {
        // A one-element array hashes to 31 + super.hashCode() in int arithmetic: a parent hash of
        // 100 gives 131, and a parent hash near Integer.MAX_VALUE wraps to a negative number.
        return Arrays.hashCode(new Object[]{super.hashCode()});
    }

    @Override
    public String toString() {
        // No fields are added to the helper, so this prints the simple class name with empty
        // braces, PRSCacheLoadShedException{}, and hides the four inherited values.
        return MoreObjects.toStringHelper(this)
            .toString();
    }
    
    /**
     * The four public String fields come from PRSException.Builder. build() accepts a partly
     * filled builder, and each field still null becomes Optional.absent().
     */
    public static class Builder extends PRSException.Builder {
        public PRSCacheLoadShedException build() {
            return new PRSCacheLoadShedException(this);
        }
    }
    
    public static class Parser extends JacksonJsonParserBase<PRSCacheLoadShedException> {
        private final SimpleParsers.StringParser mstringTargetParser;
        private final SimpleParsers.StringParser merrorMessageParser;
        
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
            // Both parsers are the one shared StringParser.INSTANCE. message goes through
            // merrorMessageParser and the other three fields through mstringTargetParser.
            this.merrorMessageParser = this.mstringTargetParser;
        }
        
        @Override
        public PRSCacheLoadShedException parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy singleton = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The label ends in :Parse for the streaming path. endTrace in the finally block
            // closes the trace even when parseInternal throws.
            final Object beginTrace = singleton.beginTrace("PRSCacheLoadShedException:Parse");
            try {
                return this.parseInternal(jsonParser);
            }
            finally {
                singleton.endTrace(beginTrace);
            }
        }
        
        private PRSCacheLoadShedException parseInternal(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the caller must already have moved the parser onto the object's
            // START_OBJECT token, because no nextToken call happens before this check.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            // Each pass reads one token, and the loop stops once JsonValidator.isInsideObject
            // returns false for it. Tokens that are not field names are passed over.
            while (JsonValidator.isInsideObject(jsonParser.nextToken())) {
                if (JsonToken.FIELD_NAME != jsonParser.getCurrentToken()) {
                    continue;
                }
                final String currentName = jsonParser.getCurrentName();
                // Moves from the name to its value, so that the VALUE_NULL test and the string
                // parsers below see the value token.
                jsonParser.nextToken();
                final JsonToken currentToken = jsonParser.getCurrentToken();
                try {
                    int fieldIndex = -1;
                    // Matching is exact and case-sensitive. Any other name, for example
                    // "ErrorCode", leaves fieldIndex at -1 and falls to the default branch.
                    switch (currentName) {
                        case "downstreamReason": {
                            fieldIndex = 0;
                            break;
                        }
                        case "errorCode": {
                            fieldIndex = 1;
                            break;
                        }
                        case "type": {
                            fieldIndex = 2;
                            break;
                        }
                        case "message": {
                            fieldIndex = 3;
                            break;
                        }
                    }
                    switch (fieldIndex) {
                        case 0: {
                            builder.downstreamReason = ((currentToken == JsonToken.VALUE_NULL) ? null : this.mstringTargetParser.parse(jsonParser));
                            break;
                        }
                        case 1: {
                            // A JSON null stores null, which the constructor turns into
                            // Optional.absent(). A repeated key overwrites the earlier value, so
                            // {"errorCode":"A","errorCode":"B"} ends with B.
                            builder.errorCode = ((currentToken == JsonToken.VALUE_NULL) ? null : this.mstringTargetParser.parse(jsonParser));
                            break;
                        }
                        case 2: {
                            builder.type = ((currentToken == JsonToken.VALUE_NULL) ? null : this.mstringTargetParser.parse(jsonParser));
                            break;
                        }
                        case 3: {
                            builder.message = ((currentToken == JsonToken.VALUE_NULL) ? null : this.merrorMessageParser.parse(jsonParser));
                            break;
                        }
                        // skipChildren jumps past a whole nested object or array, so inner field
                        // names are not read as this object's fields. For a scalar value it does
                        // nothing.
                        default: {
                            // Unknown field: skip its value
                            jsonParser.skipChildren();
                            break;
                        }
                    }
                }
                catch (JsonContractException ex) {
                    // The error goes to ServiceTypesProxy and the loop moves to the next token.
                    // The builder keeps the field's earlier value, which is null unless a previous
                    // duplicate set it.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, currentName + " failed to parse when parsing " + "PRSCacheLoadShedException" + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                    continue;
                }
            }
            // No field is required, so an empty object {} yields an instance with all four values
            // absent.
            return builder.build();
        }
        
        @Override
        public PRSCacheLoadShedException parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy singleton = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object beginTrace = singleton.beginTrace("PRSCacheLoadShedException:ParseTree");
            try {
                return this.parseInternal(jsonNode);
            }
            finally {
                singleton.endTrace(beginTrace);
            }
        }
        
        private PRSCacheLoadShedException parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException {
            // A node that is not an object is rejected before any Builder exists. There is no
            // token position to check on this path.
            JsonParsingUtils.throwIfNotObject(jsonNode, "PRSCacheLoadShedException");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                final String s = fieldNames.next();
                // The name comes straight from fieldNames, so get finds a node. A JSON null
                // arrives as a node whose isNull() is true, and the checks below test for that.
                final JsonNode value = jsonNode.get(s);
                try {
                    int fieldIndex = -1;
                    switch (s) {
                        case "downstreamReason": {
                            fieldIndex = 0;
                            break;
                        }
                        case "errorCode": {
                            fieldIndex = 1;
                            break;
                        }
                        case "type": {
                            fieldIndex = 2;
                            break;
                        }
                        case "message": {
                            fieldIndex = 3;
                            break;
                        }
                    }
                    switch (fieldIndex) {
                        case 0: {
                            builder.downstreamReason = (value.isNull() ? null : this.mstringTargetParser.parse(value));
                            break;
                        }
                        case 1: {
                            builder.errorCode = (value.isNull() ? null : this.mstringTargetParser.parse(value));
                            break;
                        }
                        case 2: {
                            builder.type = (value.isNull() ? null : this.mstringTargetParser.parse(value));
                            break;
                        }
                        case 3: {
                            builder.message = (value.isNull() ? null : this.merrorMessageParser.parse(value));
                            break;
                        }
                        // The tree is already fully read, so unknown names need no skipping here.
                        // Their values are simply not copied.
                        default: {
                            break;
                        }
                    }
                }
                catch (JsonContractException ex) {
                    // This reports the same message as the streaming path but names the tree key
                    // s. The loop then carries on with the remaining keys.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, s + " failed to parse when parsing " + "PRSCacheLoadShedException" + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                    continue;
                }
            }
            return builder.build();
        }
    }
}
