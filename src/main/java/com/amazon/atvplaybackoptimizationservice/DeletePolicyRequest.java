/*
 * Holds a single required name string read from a JSON object. The nested Parser reads either a
 * streaming JsonParser or a JsonNode tree into a mutable Builder. If the name field throws
 * JsonContractException, the error is reported to the ServiceTypesProxy singleton and the loop
 * continues. After the loop, the Parser checks that name was set and then calls the constructor,
 * which checks it again. Unknown fields are ignored, and equals, hashCode and toString depend on
 * name alone.
 */
package com.amazon.atvplaybackoptimizationservice;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class DeletePolicyRequest {
    /**
     * Required; the constructor refuses a null value, so an instance always has a name.
     */
    public final String name;
    
    public DeletePolicyRequest(final Builder builder) {
        // Throws NullPointerException for a Builder without a name, which also covers callers that
        // build one without the parser.
        Preconditions.checkNotNull(builder.name, "Unexpected null field: name");
        this.name = builder.name;
    }
    
    /**
     * Mutable holder. name stays null until the parser reads a non-null name value.
     */
    public static class Builder {
        public String name;
    }
    
    public static class Parser extends JacksonJsonParserBase<DeletePolicyRequest> {
        private final SimpleParsers.StringParser stringParser = SimpleParsers.StringParser.INSTANCE;
        
        public Parser(final ObjectMapper mapper) {
            super(mapper); 
        }
        
        @Override
        public DeletePolicyRequest parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // endTrace runs in finally, so the trace closes even when the required-name check
            // throws.
            final Object timer = proxy.beginTrace("DeletePolicyRequest:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(timer);
            }
        }
        
        @Override 
        public DeletePolicyRequest parse(JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Uses a trace name separate from the streaming overload's, so the two paths can be
            // told apart.
            final Object timer = proxy.beginTrace("DeletePolicyRequest:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(timer);
            }
        }
        
        private DeletePolicyRequest parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Rejects a non-object node before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "DeletePolicyRequest");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldValue = node.get(fieldName);
                try {
                    switch (fieldName) {
                    case "name":
                        // A JSON null leaves name null, and the check after the loop then rejects
                        // the request.
                        builder.name = fieldValue.isNull() ? null : stringParser.parse(fieldValue);
                        break;
                    default:
                        break;
                    }
                } catch (final JsonContractException e) {
                    // A failed name parse is only reported here. The loop continues, and the
                    // still-missing name is caught by the check after it.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing DeletePolicyRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // For example, {"other": 1} has no name field. The default case ignores "other",
            // builder.name stays null, and this check rejects the input.
            JsonParsingUtils.checkNotNull(builder.name, this, "name");
            
            return new DeletePolicyRequest(builder);
        }
        
        private DeletePolicyRequest parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The stream must already sit on START_OBJECT. The loop below reads forward through
            // this object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            
            while (true) {
                final JsonToken token = parser.nextToken();
                // The loop ends at the first token that isInsideObject rejects.
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                
                // Only a field name begins a field; other tokens at this level are passed over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                
                final String fieldName = parser.getCurrentName();
                // Moves from the field name to its value token before the switch reads it.
                parser.nextToken();
                try {
                    final JsonToken curToken = parser.getCurrentToken();
                    switch (fieldName) {
                    case "name":
                        // If name appears more than once in the stream, the last occurrence wins.
                        builder.name = curToken == JsonToken.VALUE_NULL ? null : stringParser.parse(parser);
                        break;
                    default:
                        // Skips an unknown field's nested object or array as a whole, so its inner
                        // names are not read as this request's fields.
                        parser.skipChildren();
                        break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing DeletePolicyRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Applies the same required-name check as the tree path, so both entry points reject
            // input without a usable name.
            JsonParsingUtils.checkNotNull(builder.name, this, "name");
            
            return new DeletePolicyRequest(builder);
        }
    }
    
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof DeletePolicyRequest)) {
            return false;
        }
        
        final DeletePolicyRequest other = (DeletePolicyRequest) obj;
        // name is never null in a constructed instance, but Objects.equal would also handle a null
        // safely.
        return Objects.equal(this.name, other.name);
    }
    
    @Override
    public int hashCode() {
        // Hashes the single field that equals compares, keeping the two methods consistent.
        return Arrays.hashCode(new Object[] {
                this.name
        });
    }
    
    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("name", this.name);
        return helper.toString();
    }
}
