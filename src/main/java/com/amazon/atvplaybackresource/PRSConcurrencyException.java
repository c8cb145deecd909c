/*
 * Turns a JSON object into a PRSConcurrencyException, whose class adds no state of its own to
 * PRSRightsAndPoliciesException. Parser reads either a streaming JsonParser or a JsonNode tree.
 * Both paths run inside a ServiceTypesProxy trace and copy downstreamReason, errorCode, type and
 * message into a Builder before build() passes it to the constructor. Unknown keys are dropped. A
 * key whose value breaks its contract is logged and skipped, so the rest of the object is still
 * read.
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
 * Declares no fields, so all instance state comes from the PRSRightsAndPoliciesException
 * constructor called with the Builder.
 */
public class PRSConcurrencyException extends PRSRightsAndPoliciesException {
    public PRSConcurrencyException(final Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof PRSConcurrencyException)) {
            return false;
        }
        final PRSConcurrencyException that = (PRSConcurrencyException)other;
        // Returns false for any object that is not this type, and otherwise leaves the comparison
        // to PRSRightsAndPoliciesException.equals.
        return super.equals(other);
    }

    @Override
    public int hashCode() {
        // Hashing a one-element array gives 31 + super.hashCode(): a parent hash of 7 yields 38.
        // Large parent values wrap around in int arithmetic.
        return Arrays.hashCode(new Object[]{super.hashCode()});
    }

    @Override
    public String toString() {
        // The helper gets no fields, so the output is PRSConcurrencyException{} whatever values
        // the instance holds.
        return MoreObjects.toStringHelper(this)
            .toString();
    }
    
    /**
     * The four String fields the parser assigns are reached through
     * PRSRightsAndPoliciesException.Builder. build() makes no check that any of them is set.
     */
    public static class Builder extends PRSRightsAndPoliciesException.Builder {
        public PRSConcurrencyException build() {
            return new PRSConcurrencyException(this);
        }
    }
    
    public static class Parser extends JacksonJsonParserBase<PRSConcurrencyException> {
        private final SimpleParsers.StringParser mstringTargetParser;
        private final SimpleParsers.StringParser merrorMessageParser;
        
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
            // A single shared StringParser.INSTANCE serves all four fields. merrorMessageParser is
            // used only for message.
            this.merrorMessageParser = this.mstringTargetParser;
        }
        
        @Override
        public PRSConcurrencyException parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy singleton = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The :Parse label marks the streaming path. Because endTrace sits in the finally
            // block, a thrown JsonParseException still closes the trace.
            final Object beginTrace = singleton.beginTrace("PRSConcurrencyException:Parse");
            try {
                return this.parseInternal(jsonParser);
            }
            finally {
                singleton.endTrace(beginTrace);
            }
        }
        
        private PRSConcurrencyException parseInternal(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The parser must already sit on START_OBJECT when this runs. Calling it one token
            // early fails this check.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            while (JsonValidator.isInsideObject(jsonParser.nextToken())) {
                // Tokens other than FIELD_NAME are passed over. The loop ends once
                // JsonValidator.isInsideObject returns false for the token just read.
                if (JsonToken.FIELD_NAME != jsonParser.getCurrentToken()) {
                    continue;
                }
                final String currentName = jsonParser.getCurrentName();
                // This advance is needed because the field name and its value are separate tokens.
                // Without it the value parsers would see the name.
                jsonParser.nextToken();
                final JsonToken currentToken = jsonParser.getCurrentToken();
                try {
                    int fieldIndex = -1;
                    // Names map to index 0 to 3. Anything else, including a name that differs only
                    // in case, keeps -1 and reaches the default branch.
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
                            // VALUE_NULL becomes null in the builder and Optional.absent() after
                            // construction. When a key appears twice, the later value wins.
                            builder.downstreamReason = ((currentToken == JsonToken.VALUE_NULL) ? null : this.mstringTargetParser.parse(jsonParser));
                            break;
                        }
                        case 1: {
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
                        // An unknown key whose value is an object or array is skipped whole by
                        // skipChildren, which keeps the loop on this object's own fields.
                        default: {
                            // Unknown field: skip its value
                            jsonParser.skipChildren();
                            break;
                        }
                    }
                }
                catch (JsonContractException ex) {
                    // The failing key's name goes into the report, and parsing continues with the
                    // next token. The builder field keeps whatever it held before, which is null
                    // unless set by an earlier duplicate.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, currentName + " failed to parse when parsing " + "PRSConcurrencyException" + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                    continue;
                }
            }
            // An object with none of the four keys still builds, with every value absent.
            return builder.build();
        }
        
        @Override
        public PRSConcurrencyException parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy singleton = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The :ParseTree label separates this path from the streaming one in traces.
            final Object beginTrace = singleton.beginTrace("PRSConcurrencyException:ParseTree");
            try {
                return this.parseInternal(jsonNode);
            }
            finally {
                singleton.endTrace(beginTrace);
            }
        }
        
        private PRSConcurrencyException parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException {
            // A non-object node is rejected here, before the Builder is created.
            JsonParsingUtils.throwIfNotObject(jsonNode, "PRSConcurrencyException");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                final String s = fieldNames.next();
                // The key comes from fieldNames, so get returns its stored node. A JSON null is a
                // node whose isNull() is true, not a Java null.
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
                        // With the whole tree in memory, an unknown key needs no skipping and is
                        // just left out.
                        default: {
                            break;
                        }
                    }
                }
                catch (JsonContractException ex) {
                    // Only this key is dropped and the loop moves on. A value that is not a
                    // string, if the string parser rejects it, ends up here.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, s + " failed to parse when parsing " + "PRSConcurrencyException" + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                    continue;
                }
            }
            return builder.build();
        }
    }
}
