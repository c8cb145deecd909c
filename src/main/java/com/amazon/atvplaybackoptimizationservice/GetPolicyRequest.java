/*
 * Parses a JSON object into an immutable request whose single required field is a name string.
 * Parsing works either from a tree node or from a streaming parser positioned on an object. Both
 * paths collect the value into a mutable Builder, log and skip a field that fails to parse, then
 * reject a missing or null name before building the request. Each public parse call is wrapped in
 * a trace that is closed in a finally block.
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

/**
 * Wrapper object for request parameters to GetPolicy
 */
public class GetPolicyRequest {
    /**
     * Never null once constructed.
     */
    public final String name;
    
    /**
     * Throws NullPointerException if the builder's name is null, so hand-filled builders get the
     * same guarantee as parsed ones.
     */
    private GetPolicyRequest(final Builder builder) {
        this.name = Preconditions.checkNotNull(builder.name, "Unexpected null field: name");
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GetPolicyRequest)) {
            return false;
        }
        final GetPolicyRequest other = (GetPolicyRequest) obj;
        return
            Objects.equal(name, other.name);
    }
    
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {
            name
        });
    }
    
    @Override
    public String toString() {
        return MoreObjects
            .toStringHelper(this)
            .add("name", name)
            .toString();
    }
    
    public static class Builder {
        public String name;
    }
    
    /**
     * Stateless apart from the shared string parser, so one instance can be reused across calls.
     */
    public static class Parser extends JacksonJsonParserBase<GetPolicyRequest> {
        
        private final SimpleParsers.StringParser mstringTargetParser;
        
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
        }
        
        /**
         * Rejects a non-object tree up front; for example a JSON array or a bare string never
         * reaches the field loop.
         */
        private GetPolicyRequest parseInternal(final JsonNode tree) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(tree, "GetPolicyRequest");
            final Builder builder = new Builder();
            for (Iterator<String> fieldNames = tree.fieldNames(); fieldNames.hasNext();) {
                final String currentField = fieldNames.next();
                final JsonNode currentNode = tree.get(currentField);
                try {
                    // Fields other than name match no case and are ignored.
                    switch (currentField) {
                        case "name": {
                            // An explicit JSON null stores null, which the required check below
                            // then rejects.
                            builder.name = currentNode.isNull() ? null : mstringTargetParser.parse(currentNode);
                            break;
                        }
                    }
                } catch (JsonContractException ex) {
                    // The failure is logged and the loop moves on; name stays null if this was its
                    // only occurrence, so the check below still fails.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                        ex,
                        currentField + " failed to parse when parsing GetPolicyRequest so we may drop this from the response (if field was required). Will try to continue parsing."
                    );
                }
            }
            // Covers three cases: name absent, name explicitly null, or name failed to parse.
            JsonParsingUtils.checkNotNull(builder.name, this, "name");
            return new GetPolicyRequest(builder);
        }
        
        @Override
        public GetPolicyRequest parse(final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Marks the start of a trace; endTrace runs in finally even when parsing throws.
            final Object token = proxy.beginTrace("GetPolicyRequest:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(token);
            }
        }
        
        @Override
        public GetPolicyRequest parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = proxy.beginTrace("GetPolicyRequest:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(token);
            }
        }
        
        /**
         * Reads tokens until the matching end of the object, filling the builder; if a field
         * repeats, the last value read wins.
         */
        private GetPolicyRequest parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The caller must have advanced the parser onto the opening brace before calling.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentField = parser.getCurrentName();
                // Step from the field name to its value before deciding how to consume it.
                parser.nextToken();
                final JsonToken currentToken = parser.getCurrentToken();
                try {
                    switch (currentField) {
                        case "name": {
                            builder.name = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                            break;
                        }
                        // Consumes an unknown field's value, including any nested structure, so
                        // the next loop step lands on the following field name.
                        default: {
                            parser.skipChildren();
                        }
                    }
                } catch (JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                        ex,
                        currentField + " failed to parse when parsing GetPolicyRequest so we may drop this from the response (if field was required). Will try to continue parsing."
                    );
                }
            }
            // Same required check as the tree path, so both input forms accept and reject the same
            // documents.
            JsonParsingUtils.checkNotNull(builder.name, this, "name");
            return new GetPolicyRequest(builder);
        }
    }
}
