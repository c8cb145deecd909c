/*
 * Turns a JSON object into a PRSDependencyException, which extends PRSException without adding
 * fields. Parser accepts a streaming JsonParser or a JsonNode tree. Each path opens a
 * ServiceTypesProxy trace, fills a Builder from the four recognised keys, and constructs the
 * result directly, because this Builder declares no build method. Keys it does not know are
 * dropped, and a key whose value breaks its contract is reported and skipped.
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
 * Declares no fields of its own. The PRSException constructor wraps the Builder's strings in
 * Optional values.
 */
public class PRSDependencyException extends PRSException {  
    public PRSDependencyException(final Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof PRSDependencyException)) {
            return false;
        }
        final PRSDependencyException that = (PRSDependencyException)other;
        // An object of another type is rejected first, and the four inherited values are then
        // compared by PRSException.equals.
        return super.equals(other);
    }

    @Override
    public int hashCode() {
        // The single-element array hash is 31 + super.hashCode(): a parent hash of 0 gives 31, and
        // sums past Integer.MAX_VALUE wrap to negative.
        return Arrays.hashCode(new Object[]{super.hashCode()});
    }

    @Override
    public String toString() {
        // Prints PRSDependencyException{} for every instance, because no field is added to the
        // helper.
        return MoreObjects.toStringHelper(this)
            .toString();
    }
    
    /**
     * Declares no build method, unlike the other Builders here. Parser therefore passes the
     * Builder straight to the public constructor.
     */
    public static class Builder extends PRSException.Builder {
        
    }
    
    public static class Parser extends JacksonJsonParserBase<PRSDependencyException> {
        private final SimpleParsers.StringParser mstringTargetParser;
        private final SimpleParsers.StringParser merrorMessageParser;
        
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
            // message and the other three keys share the one StringParser.INSTANCE through these
            // two references.
            this.merrorMessageParser = this.mstringTargetParser;
        }
        
        @Override
        public PRSDependencyException parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy singleton = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace started here is ended in the finally block, so a parse error still closes
            // it.
            final Object beginTrace = singleton.beginTrace("PRSDependencyException:Parse");
            try {
                return this.parseInternal(jsonParser);
            }
            finally {
                singleton.endTrace(beginTrace);
            }
        }
        
        private PRSDependencyException parseInternal(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Requires the current token to be START_OBJECT already, so the caller must have
            // advanced onto the object before calling parse.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            // One token per pass; non-name tokens are passed over, and the loop exits when
            // JsonValidator.isInsideObject returns false.
            while (JsonValidator.isInsideObject(jsonParser.nextToken())) {
                if (JsonToken.FIELD_NAME != jsonParser.getCurrentToken()) {
                    continue;
                }
                final String currentName = jsonParser.getCurrentName();
                // Advances from the name token to the value token that the null check and string
                // parsers inspect.
                jsonParser.nextToken();
                final JsonToken currentToken = jsonParser.getCurrentToken();
                try {
                    int fieldIndex = -1;
                    // An exact, case-sensitive lookup from key to index 0 to 3. Any other key
                    // stays at -1.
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
                            // A VALUE_NULL token stores null, which becomes Optional.absent(). For
                            // a repeated key the last value read is kept.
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
                        // skipChildren skips a nested object or array to its end, so its inner
                        // keys are not read at this level. A scalar needs no skip.
                        default: {
                            // Unknown field: skip its value
                            jsonParser.skipChildren();
                            break;
                        }
                    }
                }
                catch (JsonContractException ex) {
                    // Reports the failure with the key name and carries on. The field keeps its
                    // earlier builder value, which is null unless a previous duplicate set it.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, currentName + " failed to parse when parsing " + "PRSDependencyException" + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                    continue;
                }
            }
            // Built with the constructor because this Builder has no build(). An empty object {}
            // produces all four values absent.
            return new PRSDependencyException(builder);
        }
        
        @Override
        public PRSDependencyException parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy singleton = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The :ParseTree label distinguishes the tree path from the streaming path in traces.
            final Object beginTrace = singleton.beginTrace("PRSDependencyException:ParseTree");
            try {
                return this.parseInternal(jsonNode);
            }
            finally {
                singleton.endTrace(beginTrace);
            }
        }
        
        private PRSDependencyException parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException {
            // A non-object node fails here, before any Builder is made.
            JsonParsingUtils.throwIfNotObject(jsonNode, "PRSDependencyException");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                final String s = fieldNames.next();
                // The name comes from fieldNames, so get finds its node. A JSON null is a node
                // whose isNull() is true.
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
                        // Unknown keys need no skipping in a tree that is already fully read.
                        default: {
                            break;
                        }
                    }
                }
                catch (JsonContractException ex) {
                    // Only the failing key is lost, and the loop continues with the remaining
                    // names.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, s + " failed to parse when parsing " + "PRSDependencyException" + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                    continue;
                }
            }
            // Constructed directly for the same reason as the streaming path.
            return new PRSDependencyException(builder);
        }
    }
}
