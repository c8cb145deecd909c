/*
 * Parses a JSON object into an immutable response carrying an optional policy name and an optional
 * payload, both strings. Input can be a tree node or a streaming parser positioned on an object.
 * Both paths fill a mutable Builder, log and skip a field whose value fails to parse, and then
 * always build a response because neither field is required. Each public parse call is bracketed
 * by a begin/end trace, with the end in a finally block.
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
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Response payload containing policy information.
 */
public class GetPolicyResponse {
    /**
     * Absent when the field is missing, explicitly null, or failed to parse.
     */
    public final Optional<String> name;
    
    /**
     * Follows the same absent rules as name; the string is stored as parsed, without further
     * interpretation.
     */
    public final Optional<String> payload;
    
    /**
     * No null checks are needed because both values are wrapped as Optional; an empty Builder
     * yields a response with both fields absent.
     */
    private GetPolicyResponse(final Builder builder) {
        this.name = Optional.fromNullable(builder.name);
        this.payload = Optional.fromNullable(builder.payload);
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GetPolicyResponse)) {
            return false;
        }
        final GetPolicyResponse other = (GetPolicyResponse) obj;
        // Two responses are equal when both Optionals match, so two responses parsed from {}
        // compare equal.
        return
            Objects.equal(name, other.name) &&
            Objects.equal(payload, other.payload);
    }
    
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {
            name,
            payload
        });
    }
    
    @Override
    public String toString() {
        return MoreObjects
            .toStringHelper(this)
            .add("name", name)
            .add("payload", payload)
            .toString();
    }
    
    public static class Builder {
        public String name;

        public String payload;
    }
    
    /**
     * Holds only the shared string parser; both parse paths use it for the two fields.
     */
    public static class Parser extends JacksonJsonParserBase<GetPolicyResponse> {
        
        private final SimpleParsers.StringParser mstringTargetParser;
        
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
        }
        
        /**
         * The input must be a JSON object; any other node type is rejected before the loop.
         */
        private GetPolicyResponse parseInternal(final JsonNode tree) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(tree, "GetPolicyResponse");
            final Builder builder = new Builder();
            for (Iterator<String> fieldNames = tree.fieldNames(); fieldNames.hasNext();) {
                final String currentField = fieldNames.next();
                final JsonNode currentNode = tree.get(currentField);
                try {
                    // Only name and payload are read; every other field is ignored because there
                    // is no default case.
                    switch (currentField) {
                        case "name": {
                            builder.name = currentNode.isNull() ? null : mstringTargetParser.parse(currentNode);
                            break;
                        }
                        case "payload": {
                            // A JSON null here leads to an absent payload rather than an error.
                            builder.payload = currentNode.isNull() ? null : mstringTargetParser.parse(currentNode);
                            break;
                        }
                    }
                } catch (JsonContractException ex) {
                    // Logs the field that failed and keeps parsing; because nothing is required,
                    // the response is still returned with that field absent.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                        ex,
                        currentField + " failed to parse when parsing GetPolicyResponse so we may drop this from the response (if field was required). Will try to continue parsing."
                    );
                }
            }
            // No required-field checks: for example, {"name":null} produces a response with both
            // name and payload absent.
            return new GetPolicyResponse(builder);
        }
        
        @Override
        public GetPolicyResponse parse(final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Opens the trace around tree parsing; endTrace runs in finally on success or failure.
            final Object token = proxy.beginTrace("GetPolicyResponse:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(token);
            }
        }
        
        @Override
        public GetPolicyResponse parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = proxy.beginTrace("GetPolicyResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(token);
            }
        }
        
        /**
         * Consumes tokens from the opening brace to its matching end; if a field appears twice,
         * the later value overwrites the earlier one.
         */
        private GetPolicyResponse parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // The loop runs while the token stream is still inside this object.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentField = parser.getCurrentName();
                // Moves onto the value so its token type can be checked for null before parsing.
                parser.nextToken();
                final JsonToken currentToken = parser.getCurrentToken();
                try {
                    switch (currentField) {
                        case "name": {
                            builder.name = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                            break;
                        }
                        case "payload": {
                            builder.payload = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                            break;
                        }
                        // Skips unknown values whole, so nested objects or arrays inside them do
                        // not disturb the field loop.
                        default: {
                            parser.skipChildren();
                        }
                    }
                } catch (JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                        ex,
                        currentField + " failed to parse when parsing GetPolicyResponse so we may drop this from the response (if field was required). Will try to continue parsing."
                    );
                }
            }
            // Always returns a response once the object has been read, even if every field was
            // missing or failed.
            return new GetPolicyResponse(builder);
        }
    }
}
