/*
 * Holds a single elapsed-milliseconds value and converts it to and from JSON. Callers fill a
 * Builder and call build(). The Parser fills that same Builder either from a Jackson tree node or
 * by walking a streaming JsonParser. The Generator writes the object back as an object with one
 * elapsedMs key. Both parse paths wrap their work in a trace on the shared ServiceTypesProxy
 * singleton, and per-field contract errors are reported to that proxy instead of thrown, so
 * parsing carries on with whatever fields succeed.
 */
package com.amazon.pvsonaractionservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonGenerator;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleGenerators;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class HttpTimeout {

    /**
     * Immutable once built. Because it is a primitive it is never null, and it is 0 when the
     * builder never set it.
     */
    public final long elapsedMs;
    
    /**
     * @param builder Builder which contains all parameters for this constructor.
     */
    private HttpTimeout(Builder builder) {
        this.elapsedMs = builder.elapsedMs;
    }

    /**
     * Builder for {@link HttpTimeout}.
     */
    public static class Builder {
        /**
         * Left at 0 unless set. build() copies it as is with no range check, so negative values
         * pass through.
         */
        public long elapsedMs;

        /**
         * Creates a new instance of the object this builds.
         */
        public HttpTimeout build() {
            return new HttpTimeout(this);
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) { return true; }
        if (!(o instanceof HttpTimeout)) { return false; }

        final HttpTimeout other = (HttpTimeout)o;
        // Objects.equal boxes both longs and compares them by value, so two distinct instances
        // with the same elapsedMs are equal.
        return Objects.equal(elapsedMs, other.elapsedMs);
    }

    @Override
    public int hashCode() {
        // Hashes a one-element array holding the boxed value, which matches equals: equal
        // elapsedMs values give equal hash codes.
        return Arrays.hashCode(new Object[]{Long.valueOf(elapsedMs)});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("elapsedMs", elapsedMs)
            .toString();
    }

    
    
    public static class Parser extends JacksonJsonParserBase<HttpTimeout> {
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }


        @Override
        public HttpTimeout parse(final JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block below ends this trace whether parseInternal returns or throws, so
            // every trace begun here is closed.
            Object trace = proxy.beginTrace("HttpTimeout:ParseTree");

            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        public HttpTimeout parse(final JsonParser jsonParser)
            throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Uses the same tracing as the tree path under a different label, so the two input
            // styles can be told apart.
            Object trace = proxy.beginTrace("HttpTimeout:Parse");

            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * Tree path. The node must be a JSON object, or throwIfNotObject rejects it before any
         * field is read.
         */
        private HttpTimeout parseInternal(final JsonNode node)
            throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "HttpTimeout");

            final Builder builder = new Builder();

            // Walks the object's field names. Names other than elapsedMs fall through the switch
            // and are dropped, because a tree needs no skipping.
            for (Iterator<String> iter = node.fieldNames(); iter.hasNext(); ) {
                final String fieldName = iter.next();
                final JsonNode fieldNode = node.get(fieldName);

                // switch statement
                //     -- allows us to encapsulate common per-case logic in the wrapping try/catch
                //     -- field names that are not listed here are ignored
                try {
                    switch (fieldName) {

                        // ---------- SIMPLE ---------
                        case "elapsedMs":
                            // A JSON null cannot go into a primitive. The exception thrown here is
                            // caught below, so an input whose elapsedMs is null yields an
                            // HttpTimeout with elapsedMs 0 instead of failing.
                            if (fieldNode.isNull()) {
                                throw new JsonContractException("primitive field elapsedMs can't be null");
                            } else {
                                builder.elapsedMs = SimpleParsers.parsePrimitiveLong(fieldNode);
                            }
                            break;

                    }
                } catch (JsonContractException ex) {
                    // Reports the failure, leaves the builder value as it was, and lets the loop
                    // move on to the next field.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                        ex,
                        fieldName +
                            " failed to parse when parsing HttpTimeout so we may drop this from the response (if field was required). " +
                            "Will try to continue parsing.");
                }
            }

            // ---------- SIMPLE ---------
            JsonParsingUtils.checkNotNull(builder.elapsedMs, this, "elapsedMs");

            // A missing field leaves elapsedMs at 0, and the value handed to checkNotNull above is
            // a boxed long, which is never null. An empty object therefore reaches build() with
            // elapsedMs 0.
            return builder.build();
        }
        
        /**
         * Streaming path. The parser must already sit on the object's START_OBJECT when this is
         * called, and the loop below consumes tokens up to that object's end.
         */
        private HttpTimeout parseInternal(final JsonParser jsonParser)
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
                // Steps from the key onto its value, so currentToken is the value token that each
                // case inspects.
                jsonParser.nextToken();
                currentToken = jsonParser.getCurrentToken();

                // switch statement
                //     -- allows us to encapsulate common per-case logic in the wrapping try/catch
                //     -- for field names that are not listed here, we will skip them in the default case
                try {
                    switch (fieldName) {

                        // ---------- SIMPLE ---------
                        case "elapsedMs":
                            if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field elapsedMs can't be null");
                            } else {
                                // parsePrimitiveLong reads the value at the current token. If the
                                // key appears twice, the later value overwrites the earlier one in
                                // the builder.
                                builder.elapsedMs = SimpleParsers.parsePrimitiveLong(jsonParser);
                            }
                            break;

                        // Unlike the tree path, unknown fields must be consumed here. skipChildren
                        // moves past a nested object or array so the next nextToken lands on the
                        // following key, and it does nothing for a scalar value.
                        default:
                            // skip the value of an unknown field
                            jsonParser.skipChildren();
                            break;
                    }
                } catch (JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                        ex,
                        fieldName +
                            " failed to parse when parsing HttpTimeout so we may drop this from the response (if field was required). " +
                            "Will try to continue parsing.");
                }
            }

            // ---------- SIMPLE ---------
            JsonParsingUtils.checkNotNull(builder.elapsedMs, this, "elapsedMs");

            return builder.build();
        }
    }

    // ---------- GENERATORS ------------

    public static class Generator implements JacksonJsonGenerator {

        /** Default constructor for the generator. */
        public Generator() { }

        @Override
        public void generate(Object object, JsonGenerator jsonGenerator) throws IOException {
            // Any argument that is not an HttpTimeout makes this cast throw ClassCastException.
            final HttpTimeout obj = (HttpTimeout)object;

            jsonGenerator.writeStartObject();

            // ---------- SIMPLE ----------
            jsonGenerator.writeFieldName("elapsedMs");
            // Written under the same key the Parser matches, so this output can be fed back to the
            // Parser.
            SimpleGenerators.generatePrimitiveLong(obj.elapsedMs, jsonGenerator);

            jsonGenerator.writeEndObject();
        }
    }
    
}
