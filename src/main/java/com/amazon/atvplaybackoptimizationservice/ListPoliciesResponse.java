/*
 * Holds an optional list of strings, policies, and builds it from JSON through the nested Parser,
 * over either a streaming JsonParser or a JsonNode tree. Both paths hand the array value to one
 * shared list parser built over the string parser. Each public parse method traces a call to its
 * private parseInternal twin. That method fills a fresh Builder and passes it to the constructor,
 * which wraps the list in Optional. A null, missing or unparsable policies value becomes
 * Optional.absent() rather than stopping the parse.
 */
package com.amazon.atvplaybackoptimizationservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class ListPoliciesResponse {
    
    public final Optional<ImmutableList<String>> policies;

    /**
     * Optional.fromNullable turns a null Builder list into absent; a non-null list is kept as is.
     */
    public ListPoliciesResponse(final Builder builder)
    {
        this.policies = Optional.fromNullable(builder.policies);
    }
    
    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ListPoliciesResponse)) {
            return false;
        }
        final ListPoliciesResponse object = (ListPoliciesResponse) obj;
        // Optional and ImmutableList both compare contents, so equal policy lists in the same
        // order make equal responses.
        return Objects.equal(this.policies, object.policies);
    }

    @Override
    public int hashCode()
    {
        // Hashes the single field that equals compares, keeping hashCode consistent with equals.
        return Arrays.hashCode(new Object[] {
            policies
        });
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
            .add("policies", policies)
            .toString(); 
    }
    

    /**
     * Mutable scratch holder; each parseInternal call creates its own, so lists never leak between
     * parses.
     */
    public static class Builder {
        public ImmutableList<String> policies;
    }
    
    public static class Parser extends JacksonJsonParserBase<ListPoliciesResponse>
    {
        public Parser(final ObjectMapper mapper) {
            super(mapper);
        }
        
        /**
         * One list parser serves both paths, so elements are read the same way from a stream or a
         * tree.
         */
        private final ListParser<String> stringListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE); 

        @Override
        public ListPoliciesResponse parse(final JsonNode node) throws JsonContractException, IOException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block ends the span even when parsing throws.
            final Object tracer = proxy.beginTrace("ListPoliciesResponse:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(tracer);
            }
        }

        @Override
        public ListPoliciesResponse parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object tracer = proxy.beginTrace("ListPoliciesResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(tracer);
            }
        }

        private ListPoliciesResponse parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            Builder builder = new Builder();
            // The caller must already have moved the parser onto the object's opening token; this
            // compares it with START_OBJECT before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            JsonToken token;
            while (JsonValidator.isInsideObject((token = parser.nextToken()))) {
                if (token != JsonToken.FIELD_NAME) { continue; }
                final String fieldName = parser.getCurrentName();
                // Moves onto the value, normally the array's start token, which the list parser
                // then consumes.
                parser.nextToken();
                final JsonToken fieldToken = parser.getCurrentToken();
                try {
                    switch(fieldName) {
                    
                        case "policies":
                            // Only an explicit JSON null bypasses the list parser; any other value
                            // is handed to it. A repeated policies key keeps the last list parsed.
                            builder.policies = fieldToken == JsonToken.VALUE_NULL ? null : stringListParser.parse(parser);
                            break;


                        default:
                            // Skips an unknown field's value, with its whole subtree if it is an
                            // object or array, so the next token read is a field name.
                            parser.skipChildren();
                            break;
                    }
                } catch (JsonContractException parseException) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(parseException, fieldName + " failed to parse when parsing ListPoliciesResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
        


        // No required-field check follows, since policies is optional.
        return new ListPoliciesResponse(builder);
        }

        private ListPoliciesResponse parseInternal(final JsonNode node) throws IOException, JsonContractException
        {
            // Non-object input is rejected first; unknown keys are simply ignored, since the tree
            // is read by key.
            JsonParsingUtils.throwIfNotObject(node, "ListPoliciesResponse");

            Builder builder = new Builder();
            final Iterator<String> iterator = node.fieldNames();
            while (iterator.hasNext()) { 
                final String fieldName = iterator.next();
                final JsonNode fieldNode = node.get(fieldName);
                try {
                    switch(fieldName) {
                        
                        case "policies":
                            builder.policies = fieldNode.isNull() ? null : stringListParser.parse(fieldNode);
                            break;


                        default:
                            break;
                    }
                } catch (JsonContractException parseException) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(parseException, fieldName + " failed to parse when parsing ListPoliciesResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }


            return new ListPoliciesResponse(builder);
        }
    }
}
