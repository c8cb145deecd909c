/*
 * Wraps the outcome of one HTTP call as up to three optional parts: a timeout, a network error, or
 * a response. Callers set any of Builder's fields and call build, which wraps each in a Guava
 * Optional without further checks, so a result may carry none, one or several parts. Generator
 * writes each present part as a key of one JSON object. It spells out the timeout and error
 * objects itself and delegates the response to HttpResponse.Generator. Parser reads the same shape
 * from a streaming JsonParser or a JsonNode tree, handing each part to its own type's parser.
 */
package com.amazon.pvsonaractionservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonGenerator;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleGenerators;
import com.fasterxml.jackson.core.JsonGenerator;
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
 * The class wrapping the success and failure results of an HTTP call.
 */
public class HttpResult {

    /**
     * Absent when the builder left timeout null, or when the JSON had it null or missing.
     */
    public final Optional<HttpTimeout> timeout;
    
    public final Optional<HttpNetworkError> error;
    
    public final Optional<HttpResponse> response;
    
    /**
     * No part is required; each null builder field becomes Optional.absent().
     */
    private HttpResult(final Builder builder) {
        timeout = Optional.fromNullable(builder.timeout);
        error = Optional.fromNullable(builder.error);
        response = Optional.fromNullable(builder.response);
    }
    
    /** 
     * @return true if the two HttpResult objects are equal, as long as the objects are not null and are both instances of HttpResult.
     */
    @Override
    @SuppressWarnings("checkstyle:needbraces")
    public boolean equals(final Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof HttpResult)) return false;
        final HttpResult other = (HttpResult) obj;
        
        // Compares the three Optionals, so two results with every part absent are equal.
        return    Objects.equal(this.timeout, other.timeout)
                && Objects.equal(this.error, other.error)
                && Objects.equal(this.response, other.response);
    }
    
    @Override
    public int hashCode() {
        // Uses the same three fields as equals, which keeps hash codes consistent with it.
        return Arrays.hashCode(new Object[] {
                this.timeout,
                this.error,
                this.response });
    }
    
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("timeout", this.timeout);
        toStringHelper.add("error", this.error);
        toStringHelper.add("response", this.response);
        return toStringHelper.toString();
    }

    /**
     * Builds HttpResult objects.
     */
    public static class Builder {
        /**
         * Public, unchecked fields; build copies their current values into a new result each time.
         */
        public HttpTimeout timeout;
        public HttpNetworkError error;
        public HttpResponse response;
        
        /**
         * Builds HttpResult objects from HttpResult.Builder.
         * @return a new HttpResult object from HttpResult.Builder.
         */
        public HttpResult build() {
            return new HttpResult(this);
        }

    }

    /**
     * Generates JSON from HttpResult objects.
     */
    public static class Generator implements JacksonJsonGenerator<HttpResult> {

        /**
         * Created once and reused by every generate call on this Generator.
         */
        public final HttpTimeout.Generator mHttpTimeoutGenerator = new HttpTimeout.Generator();
        public final HttpResponse.Generator mHttpResponseGenerator = new HttpResponse.Generator();
        public final HttpNetworkError.Generator mHttpNetworkErrorGenerator = new HttpNetworkError.Generator();

        /**
         * Writes a HttpResult object as JSON to the given JsonGenerator.
         * @param obj
         *              the HttpResult to write.
         * @param generator
         *              a JsonGenerator object.
         */
        @Override
        @SuppressWarnings("checkstyle:needbraces")
        public void generate(final HttpResult obj, final JsonGenerator generator) throws IOException {
            // Each present part adds one key, so a result with nothing present is written as an
            // empty object {}.
            generator.writeStartObject();
            if (obj.timeout.isPresent()) {
                generator.writeFieldName("timeout");
                final HttpTimeout timeout = obj.timeout.get();
                // The timeout is written inline as an object holding only elapsedMs; for example,
                // a timeout after 1500 ms gives "timeout":{"elapsedMs":1500}.
                generator.writeStartObject();
                generator.writeFieldName("elapsedMs");
                SimpleGenerators.generatePrimitiveLong(timeout.elapsedMs, generator);
                generator.writeEndObject();
            }
            if (obj.error.isPresent()) {
                generator.writeFieldName("error");
                final HttpNetworkError error = obj.error.get();
                // The error is also written inline, as an object with just its message, using the
                // string generator held by the network-error generator.
                generator.writeStartObject();
                generator.writeFieldName("message");
                mHttpNetworkErrorGenerator.mStringGenerator.generate(error.message, generator);
                generator.writeEndObject();
            }
            if (obj.response.isPresent()) {
                generator.writeFieldName("response");
                // The response is written by HttpResponse.Generator, so its required fields and
                // omitted optionals follow that generator's rules.
                mHttpResponseGenerator.generate(obj.response.get(), generator);
            }
            generator.writeEndObject();
        }

    }

    /**
     * Parses JSON that represents HttpResult objects.
     */
    public static class Parser extends JacksonJsonParserBase<HttpResult> {

        private final HttpTimeout.Parser mHttpTimeoutParser;
        private final HttpResponse.Parser mHttpResponseParser;
        private final HttpNetworkError.Parser mHttpNetworkErrorParser;


        /**
         * Creates a parser for HttpResult objects.
         * @param mo
         *              an ObjectMapper.
         */
        public Parser(final ObjectMapper mo) {
            super(mo);
            mHttpTimeoutParser = new HttpTimeout.Parser(mo);
            // The nested parsers share the given ObjectMapper and are built once per Parser.
            mHttpResponseParser = new HttpResponse.Parser(mo);
            mHttpNetworkErrorParser = new HttpNetworkError.Parser(mo);
        }
        
        @Override
        @SuppressWarnings("checkstyle:nestedifdepth")
        public HttpResult parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is ended in finally, so it closes even when parsing throws.
            final Object __traceObject = serviceTypesProxy.beginTrace("HttpResult:Parse");
            try {
               return parseInternal(jp);
            } finally {
               serviceTypesProxy.endTrace(__traceObject);
            }
        }

        @SuppressWarnings("checkstyle:emptycatchblock")
        private HttpResult parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final HttpResult.Builder builder = new HttpResult.Builder();
            // Requires the parser to sit on START_OBJECT; each part parser is then called while
            // positioned on the first token of its own value.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            for (JsonToken token; JsonValidator.isInsideObject(token = jp.nextToken());) {
                if (!(token == JsonToken.FIELD_NAME)) {
                    continue;
                }
                final String __name = jp.getCurrentName();
                // Steps to the value token. A repeated key overwrites the earlier part, because
                // the builder field is assigned again.
                jp.nextToken();
                final JsonToken __value = jp.getCurrentToken();
                try {
                    switch (__name) {
                        case "timeout": {
                            HttpTimeout __datum = null;
                            // A JSON null sets the part to null, so it becomes absent after build.
                            if (__value != JsonToken.VALUE_NULL) {
                                __datum = mHttpTimeoutParser.parse(jp);
                            }
                            builder.timeout = __datum;
                            break;
                        }
                        case "error": {
                            HttpNetworkError __datum = null;
                            if (__value != JsonToken.VALUE_NULL) {
                                __datum = mHttpNetworkErrorParser.parse(jp);
                            }
                            builder.error = __datum;
                            break;
                        }
                        case "response": {
                            HttpResponse __datum = null;
                            if (__value != JsonToken.VALUE_NULL) {
                                __datum = mHttpResponseParser.parse(jp);
                            }
                            builder.response = __datum;
                            break;
                        }
                        // Skips an unknown key's whole nested value, so the next token read is the
                        // following key or the end of the object.
                        default: {
                            //The field is unknown so we just skip
                            jp.skipChildren();
                        }
                    }
                } catch (JsonContractException ex) {
                    // A contract failure inside one part is logged and that key is dropped, since
                    // the builder field is assigned only after its parser returns. The remaining
                    // parts are still read.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, __name + " failed to parse when parsing HttpResult so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Unlike HttpResponse, there are no required-field checks here, because every part is
            // optional.
            return builder.build();
        }
        
        @Override
        @SuppressWarnings("checkstyle:emptycatchblock")
        public HttpResult parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object __traceObject = serviceTypesProxy.beginTrace("HttpResult:ParseTree");
            try {
               return parseInternal(node);
            } finally {
               serviceTypesProxy.endTrace(__traceObject);
            }
        }
        
        private HttpResult parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // The object check comes first; fields are then visited in the tree's order.
            JsonParsingUtils.throwIfNotObject(node, "HttpResult");
            final HttpResult.Builder builder = new HttpResult.Builder();
            final Iterator<String> fieldIter = node.fieldNames();
            while (fieldIter.hasNext()) {
                final String __name =  fieldIter.next();
                final JsonNode __value = node.get(__name);
                try {
                    // Without a default case, unknown keys fall through and are ignored; the
                    // in-memory tree needs no skipping.
                    switch (__name) {
                        case "timeout": {
                            HttpTimeout __datum = null;
                            if (!__value.isNull()) {
                                __datum = mHttpTimeoutParser.parse(__value);
                            }
                            builder.timeout = __datum;
                            break;
                        }
                        case "error": {
                            HttpNetworkError __datum = null;
                            if (!__value.isNull()) {
                                __datum = mHttpNetworkErrorParser.parse(__value);
                            }
                            builder.error = __datum;
                            break;
                        }
                        case "response": {
                            HttpResponse __datum = null;
                            if (!__value.isNull()) {
                                __datum = mHttpResponseParser.parse(__value);
                            }
                            builder.response = __datum;
                            break;
                        }
                    }
                } catch (JsonContractException ex) {
                    // Recovery matches the streaming path: the failing part keeps its earlier
                    // builder value and the loop moves on.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, __name + " failed to parse when parsing HttpResult so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Built whichever parts were found, so an object with no known keys gives a result
            // with all three parts absent.
            return builder.build();
        }
    }
}
