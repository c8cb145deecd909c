/*
 * Holds an optional string message and builds it from JSON through the nested Parser, over either
 * a streaming JsonParser or a JsonNode tree. The class extends nothing, so it is a plain data
 * carrier and cannot be thrown. Each public parse method traces a call to its private
 * parseInternal twin. That method fills a fresh Builder and passes it to the constructor. A null,
 * missing or unparsable message does not stop parsing; it just becomes Optional.absent().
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

public class InvalidRequestException {
    
    public final Optional<String> message;

    /**
     * Optional.fromNullable maps a null Builder value to absent. For example, {} and
     * {"message":null} both give an absent message, and {"message":"bad id"} gives present "bad
     * id".
     */
    public InvalidRequestException(final Builder builder)
    {
        this.message = Optional.fromNullable(builder.message);
    }
    
    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof InvalidRequestException)) {
            return false;
        }
        final InvalidRequestException object = (InvalidRequestException) obj;
        // Optional compares contents, so two instances parsed from the same message are equal.
        return Objects.equal(this.message, object.message);
    }

    @Override
    public int hashCode()
    {
        // Hashes exactly the field that equals uses, keeping the two consistent.
        return Arrays.hashCode(new Object[] {
            message
        });
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
            .add("message", message)
            .toString(); 
    }
    

    /**
     * Mutable scratch holder; one is created per parse call, so state is never shared between
     * calls.
     */
    public static class Builder {
        public String message;
    }
    
    public static class Parser extends JacksonJsonParserBase<InvalidRequestException>
    {
        public Parser(final ObjectMapper mapper) {
            super(mapper);
        }
        
        private final SimpleParsers.StringParser stringParser = SimpleParsers.StringParser.INSTANCE;

        @Override
        public InvalidRequestException parse(final JsonNode node) throws JsonContractException, IOException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block ends the span even if parseInternal throws.
            final Object tracer = proxy.beginTrace("InvalidRequestException:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(tracer);
            }
        }

        @Override
        public InvalidRequestException parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object tracer = proxy.beginTrace("InvalidRequestException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(tracer);
            }
        }

        private InvalidRequestException parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            Builder builder = new Builder();
            // Parsing requires the parser to already sit on the object's opening token; this
            // compares it with START_OBJECT first.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            JsonToken token;
            while (JsonValidator.isInsideObject((token = parser.nextToken()))) {
                // Only field names begin a field; other tokens are passed over.
                if (token != JsonToken.FIELD_NAME) { continue; }
                final String fieldName = parser.getCurrentName();
                // Steps onto the value so fieldToken can be tested for VALUE_NULL before the
                // string parser is called.
                parser.nextToken();
                final JsonToken fieldToken = parser.getCurrentToken();
                try {
                    switch(fieldName) {
                    
                        case "message":
                            // A repeated message key overwrites the earlier value, so the last one
                            // wins.
                            builder.message = fieldToken == JsonToken.VALUE_NULL ? null : stringParser.parse(parser);
                            break;


                        default:
                            // Skips the unknown field's value and, for an object or array, its
                            // whole subtree, keeping the loop on field-name boundaries.
                            parser.skipChildren();
                            break;
                    }
                } catch (JsonContractException parseException) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(parseException, fieldName + " failed to parse when parsing InvalidRequestException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
        


        // No required-field check follows, because message is optional.
        return new InvalidRequestException(builder);
        }

        private InvalidRequestException parseInternal(final JsonNode node) throws IOException, JsonContractException
        {
            // Non-object input is rejected first. Unknown keys need no skipping in the tree form.
            JsonParsingUtils.throwIfNotObject(node, "InvalidRequestException");

            Builder builder = new Builder();
            final Iterator<String> iterator = node.fieldNames();
            while (iterator.hasNext()) { 
                final String fieldName = iterator.next();
                final JsonNode fieldNode = node.get(fieldName);
                try {
                    switch(fieldName) {
                        
                        case "message":
                            builder.message = fieldNode.isNull() ? null : stringParser.parse(fieldNode);
                            break;


                        default:
                            break;
                    }
                } catch (JsonContractException parseException) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(parseException, fieldName + " failed to parse when parsing InvalidRequestException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }


            return new InvalidRequestException(builder);
        }
    }
}
