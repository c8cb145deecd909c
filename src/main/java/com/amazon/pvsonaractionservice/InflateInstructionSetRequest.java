/*
 * Carries one encoded instruction set string and reads it from JSON, either from a Jackson tree
 * node or from a streaming JsonParser. Both parse methods fill a Builder field by field and open
 * and close a trace on the ServiceTypesProxy singleton around the work. They report per-field
 * contract errors to that proxy instead of throwing them. The result comes from calling the
 * private constructor directly, which rejects a null value, so every instance holds a non-null
 * string. This class defines no generator.
 */
package com.amazon.pvsonaractionservice;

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

public class InflateInstructionSetRequest {

    /**
     * Never null after construction, because the constructor enforces it.
     */
    public final String encodedInstructionSet;
    
    /**
     * @param builder Builder which contains all parameters for this constructor.
     */
    private InflateInstructionSetRequest(Builder builder) {
        String encodedInstructionSet = builder.encodedInstructionSet;
        // Throws NullPointerException with this message when the builder holds null, so no
        // instance with a null string can exist.
        Preconditions.checkNotNull(encodedInstructionSet, "Unexpected null field: encodedInstructionSet");
        this.encodedInstructionSet = encodedInstructionSet;
    }

    /**
     * Builder for {@link InflateInstructionSetRequest}.
     */
    public static class Builder {
        /**
         * This Builder has no build() method. Code outside this class cannot reach the private
         * constructor, so the nested Parser is what turns a Builder into a request.
         */
        public String encodedInstructionSet;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) { return true; }
        if (!(o instanceof InflateInstructionSetRequest)) { return false; }

        final InflateInstructionSetRequest other = (InflateInstructionSetRequest)o;
        // Compares the strings by content. Objects.equal is null-safe, though the constructor
        // already rules out null.
        return Objects.equal(encodedInstructionSet, other.encodedInstructionSet);
    }

    @Override
    public int hashCode() {
        // Hashes the single string, which keeps the result consistent with equals.
        return Arrays.hashCode(new Object[]{encodedInstructionSet});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("encodedInstructionSet", encodedInstructionSet)
            .toString();
    }

    
    
    public static class Parser extends JacksonJsonParserBase<InflateInstructionSetRequest> {
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }


        @Override
        public InflateInstructionSetRequest parse(final JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Ended in the finally block even when parsing throws, so the trace is always closed.
            Object trace = proxy.beginTrace("InflateInstructionSetRequest:ParseTree");

            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        public InflateInstructionSetRequest parse(final JsonParser jsonParser)
            throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("InflateInstructionSetRequest:Parse");

            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * The shared StringParser instance, used by both parse paths.
         */
        private final SimpleParsers.StringParser mStringParser = 
            SimpleParsers.StringParser.INSTANCE;
            

        private InflateInstructionSetRequest parseInternal(final JsonNode node)
            throws IOException, JsonContractException {
            // Rejects any node that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "InflateInstructionSetRequest");

            final Builder builder = new Builder();

            for (Iterator<String> iter = node.fieldNames(); iter.hasNext(); ) {
                final String fieldName = iter.next();
                final JsonNode fieldNode = node.get(fieldName);

                // switch statement
                //     -- allows us to encapsulate common per-case logic in the wrapping try/catch
                //     -- field names that are not listed here are ignored
                try {
                    switch (fieldName) {

                        // ------ STRING ---------
                        case "encodedInstructionSet":
                            // A JSON null stores null here instead of failing. The required-field
                            // check and the constructor then deal with it, so an input with a null
                            // encodedInstructionSet never becomes a request.
                            builder.encodedInstructionSet = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;

                    }
                } catch (JsonContractException ex) {
                    // The failing field is reported through the proxy and left as it was, and the
                    // loop goes on with the next field.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                        ex,
                        fieldName +
                            " failed to parse when parsing InflateInstructionSetRequest so we may drop this from the response (if field was required). " +
                            "Will try to continue parsing.");
                }
            }

            // ------ STRING ---------
            JsonParsingUtils.checkNotNull(builder.encodedInstructionSet, this, "encodedInstructionSet");

            // If the value is still null here, this constructor call throws NullPointerException,
            // so a missing field ends parsing with an exception instead of a partial request.
            return new InflateInstructionSetRequest(builder);
        }
        
        /**
         * Streaming path. The parser must already be on the object's START_OBJECT, and the loop
         * consumes tokens up to that object's end.
         */
        private InflateInstructionSetRequest parseInternal(final JsonParser jsonParser)
            throws IOException, JsonParseException, JsonContractException {

            final Builder builder = new Builder();
            String fieldName;
            JsonToken currentToken;

            // and check that it's not getting here by an unexpected token
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            // now on START_OBJECT
            // move to next token, assumed to be FIELD_NAME or END_OBJECT
            // due to previous validation, we will end when currentToken is END_OBJECT
            while (JsonValidator.isInsideObject(jsonParser.nextToken())) {

                // first time, should be on first FIELD_NAME
                currentToken = jsonParser.getCurrentToken();

                // if not a field-name, move along
                if (currentToken != JsonToken.FIELD_NAME) {
                    continue;
                }
                fieldName = jsonParser.getCurrentName();
                // Steps from the key onto its value token, which the null test in each case reads.
                jsonParser.nextToken();
                currentToken = jsonParser.getCurrentToken();

                // switch statement
                //     -- allows us to encapsulate common per-case logic in the wrapping try/catch
                //     -- for field names that are not listed here, we will skip them in the default case
                try {
                    switch (fieldName) {

                        // ------ STRING ---------
                        case "encodedInstructionSet":
                            // Null handling matches the tree path: a JSON null leaves the field
                            // null for the checks after the loop.
                            builder.encodedInstructionSet = currentToken == JsonToken.VALUE_NULL ?
                                null : mStringParser.parse(jsonParser);
                            break;

                        // skipChildren consumes a nested object or array in full, so the loop's
                        // next nextToken sees the following key. For a scalar value it is a no-op.
                        default:
                            // skip the value of an unknown field
                            jsonParser.skipChildren();
                            break;
                    }
                } catch (JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                        ex,
                        fieldName +
                            " failed to parse when parsing InflateInstructionSetRequest so we may drop this from the response (if field was required). " +
                            "Will try to continue parsing.");
                }
            }

            // ------ STRING ---------
            JsonParsingUtils.checkNotNull(builder.encodedInstructionSet, this, "encodedInstructionSet");

            // Builds through the null-checking constructor, as the tree path does.
            return new InflateInstructionSetRequest(builder);
        }
    }

}
