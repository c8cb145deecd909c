/*
 * Holds one HTTP response (status code, metrics, header map, and an optional server address and
 * body text) and converts it to and from JSON. Callers fill Builder's public fields and call
 * build, whose constructor rejects a null metrics or header map and wraps the two optional
 * strings. Generator writes the fields as one JSON object and leaves out absent optionals. Parser
 * reads such an object back, either from a streaming JsonParser or from a JsonNode tree. Both
 * paths use the same per-field null rules and end in the same required-field checks before build.
 */
package com.amazon.pvsonaractionservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonGenerator;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapGenerator;
import com.amazon.avod.util.json.MapParser;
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
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Class containing the HTTP response details.
 */
public class HttpResponse {

    /**
     * A plain int, so it is never absent; the builder starts it at 0, which is what it holds if
     * the JSON never sets it.
     */
    public final int responseCode;
    
    /**
     * Required: the constructor throws NullPointerException, with a message naming the field, when
     * the builder's value is null.
     */
    public final HttpMetrics metrics;
    
    /**
     * Also required; because it is an ImmutableMap, the headers cannot be changed through this
     * object after build.
     */
    public final ImmutableMap<String, String> responseHeaders;
    
    /**
     * Absent when the builder's serverAddress was null, which includes a JSON null and a missing
     * key.
     */
    public final Optional<String> serverAddress;
    
    /**
     * The stringified HTTP response body. Absent if there is none.
     */
    public final Optional<String> responseBody;
    
    /**
     * Reads the builder's current values once, so later changes to the builder do not affect this
     * object. The constructor is private and only build calls it, so no response exists with null
     * metrics or headers.
     */
    private HttpResponse(final Builder builder) {
        responseCode = builder.responseCode;
        metrics = Preconditions.checkNotNull(builder.metrics, "Unexpected null field: metrics");
        responseHeaders = Preconditions.checkNotNull(builder.responseHeaders, "Unexpected null field: responseHeaders");
        serverAddress = Optional.fromNullable(builder.serverAddress);
        responseBody = Optional.fromNullable(builder.responseBody);
    }
    
    /** 
     * @return true if the two HttpResponse objects are equal, as long as the objects are not null and are both instances of HttpResponse.
     */
    @Override
    @SuppressWarnings("checkstyle:needbraces")
    public boolean equals(final Object obj) {
        // An identical instance returns true at once; the instanceof test also returns false for
        // null.
        if (obj == this) return true;
        if (!(obj instanceof HttpResponse)) return false;
        final HttpResponse other = (HttpResponse) obj;
        
        // responseCode is autoboxed for Objects.equal; the Optional fields are equal when both are
        // absent or both hold equal strings.
        return    Objects.equal(this.responseCode, other.responseCode)
                && Objects.equal(this.metrics, other.metrics)
                && Objects.equal(this.responseHeaders, other.responseHeaders)
                && Objects.equal(this.serverAddress, other.serverAddress)
                && Objects.equal(this.responseBody, other.responseBody);
    }
    
    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal responses give equal hash
        // codes.
        return Arrays.hashCode(new Object[] {
                this.responseCode,
                this.metrics,
                this.responseHeaders,
                this.serverAddress,
                this.responseBody });
    }
    
    @Override
    public String toString() {
        // Optional fields print in their Optional wrapper form, and the full body text is
        // included.
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("responseCode", this.responseCode);
        toStringHelper.add("metrics", this.metrics);
        toStringHelper.add("responseHeaders", this.responseHeaders);
        toStringHelper.add("serverAddress", this.serverAddress);
        toStringHelper.add("responseBody", this.responseBody);
        return toStringHelper.toString();
    }
    
    /**
     * Builds HttpResponse objects.
     */
    public static class Builder {
        /**
         * Public mutable fields with no validation of their own; the checks run only in build,
         * through the HttpResponse constructor.
         */
        public int responseCode;
        public HttpMetrics metrics;
        public ImmutableMap<String, String> responseHeaders;
        public String serverAddress;
        public String responseBody;
        
        /**
         * Builds HttpResponse objects from HttpResponse.Builder.
         * @return a new HttpResponse object from HttpResponse.Builder.
         */
        public HttpResponse build() {
            // Each call creates a new HttpResponse, so one builder can be adjusted and reused
            // between builds.
            return new HttpResponse(this);
        }

    }

    /**
     * Generates JSON from HttpResponse objects.
     */
    public static class Generator implements JacksonJsonGenerator<HttpResponse> {

        /**
         * Sub-generators are created once per Generator and reused by every call to generate.
         */
        public final HttpMetrics.Generator mHttpMetricsGenerator = new HttpMetrics.Generator();
        public final MapGenerator<String, String> mHttpHeaderMapGenerator = new MapGenerator<String, String>(String.class, SimpleGenerators.StringGenerator.INSTANCE);
        public final SimpleGenerators.StringGenerator mStringGenerator = SimpleGenerators.StringGenerator.INSTANCE;

        /**
         * Writes a HttpResponse object as JSON to the given JsonGenerator.
         * @param obj
         *              the HttpResponse to write.
         * @param generator
         *              a JsonGenerator object.
         */
        @Override
        @SuppressWarnings("checkstyle:needbraces")
        public void generate(final HttpResponse obj, final JsonGenerator generator) throws IOException {
            // The required fields are written unconditionally, in a fixed order: responseCode,
            // metrics, responseHeaders. The constructor guarantees that metrics and headers are
            // non-null here.
            generator.writeStartObject();
            generator.writeFieldName("responseCode");
            SimpleGenerators.generatePrimitiveInt(obj.responseCode, generator);
            generator.writeFieldName("metrics");
            mHttpMetricsGenerator.generate(obj.metrics, generator);
            generator.writeFieldName("responseHeaders");
            mHttpHeaderMapGenerator.generate(obj.responseHeaders, generator);
            // An absent optional produces no key at all rather than a JSON null; the parsers treat
            // a missing key and a null value alike, and both leave the field absent.
            if (obj.serverAddress.isPresent()) {
                generator.writeFieldName("serverAddress");
                mStringGenerator.generate(obj.serverAddress.get(), generator);
            }
            if (obj.responseBody.isPresent()) {
                generator.writeFieldName("responseBody");
                mStringGenerator.generate(obj.responseBody.get(), generator);
            }
            generator.writeEndObject();
        }

    }

    /**
     * Parses JSON that represents HttpResponse objects.
     */
    public static class Parser extends JacksonJsonParserBase<HttpResponse> {

        private final HttpMetrics.Parser mHttpMetricsParser;
        private final MapParser<String, String> mHttpHeaderMapParser;
        private final SimpleParsers.StringParser mStringParser;

        /**
         * Creates a parser for HttpResponse objects.
         * @param mo
         *              an ObjectMapper.
         */
        public Parser(final ObjectMapper mo) {
            super(mo);
            mHttpMetricsParser = new HttpMetrics.Parser(mo);
            // Both the keys and the values of the header map are read with the shared string
            // parser.
            mHttpHeaderMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }
        
        @Override
        @SuppressWarnings("checkstyle:needbraces")
        public HttpResponse parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            // The trace begun here is ended in the finally block, so it closes whether parsing
            // returns or throws.
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object __traceObject = serviceTypesProxy.beginTrace("HttpResponse:Parse");
            try {
               return parseInternal(jp);
            } finally {
               serviceTypesProxy.endTrace(__traceObject);
            }
        }
        
        @Override
        @SuppressWarnings({"checkstyle:nestedifdepth", "checkstyle:needbraces", "checkstyle:emptycatchblock"})
        public HttpResponse parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object __traceObject = serviceTypesProxy.beginTrace("HttpResponse:ParseTree");
            try {
               return parseInternal(node);
            } finally {
               serviceTypesProxy.endTrace(__traceObject);
            }
        }
        
        private HttpResponse parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final HttpResponse.Builder builder = new HttpResponse.Builder();
            // The parser must already sit on this object's START_OBJECT token, and each nested
            // parser below is called in the same state for its own value.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // The loop runs while JsonValidator reports that the token is still inside this
            // object; tokens other than field names are passed over.
            for (JsonToken token; JsonValidator.isInsideObject(token = jp.nextToken());) {
                if (!(token == JsonToken.FIELD_NAME)) {
                    continue;
                }
                final String __name = jp.getCurrentName();
                // Moves onto the value, so each case sees its first token. If a key repeats, the
                // last value wins, because each case assigns the builder field again.
                jp.nextToken();
                final JsonToken __value = jp.getCurrentToken();
                try {
                    switch (__name) {
                        case "responseCode": {
                            // A JSON null for the int code is a contract error. It is caught below
                            // and logged, and the code keeps its earlier builder value, for
                            // example 0 on the first occurrence.
                            if (__value == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field responseCode can't be null");
                            }
                            builder.responseCode = SimpleParsers.parsePrimitiveInt(jp);
                            break;
                        }
                        case "metrics": {
                            HttpMetrics __datum = null;
                            // For object and string fields, a JSON null sets the builder field to
                            // null explicitly; for metrics or headers this makes the required
                            // check after the loop fail.
                            if (__value != JsonToken.VALUE_NULL) {
                                __datum = mHttpMetricsParser.parse(jp);
                            }
                            builder.metrics = __datum;
                            break;
                        }
                        case "responseHeaders": {
                            ImmutableMap<String, String> __datum = null;
                            if (__value != JsonToken.VALUE_NULL) {
                                __datum = mHttpHeaderMapParser.parse(jp);
                            }
                            builder.responseHeaders = __datum;
                            break;
                        }
                        case "serverAddress": {
                            String __datum = null;
                            if (__value != JsonToken.VALUE_NULL) {
                                __datum = mStringParser.parse(jp);
                            }
                            builder.serverAddress = __datum;
                            break;
                        }
                        case "responseBody": {
                            String __datum = null;
                            if (__value != JsonToken.VALUE_NULL) {
                                __datum = mStringParser.parse(jp);
                            }
                            builder.responseBody = __datum;
                            break;
                        }
                        // For an unknown key, skipChildren skips the whole nested object or array
                        // and does nothing for a scalar. This keeps the next token read at the
                        // following key.
                        default: {
                            //The field is unknown so we just skip
                            jp.skipChildren();
                        }
                    }
                } catch (JsonContractException ex) {
                    // A contract failure on one field is reported and parsing goes on with the
                    // next key. A bad optional field therefore ends up absent, while a bad
                    // required field is caught by the checks after the loop.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, __name + " failed to parse when parsing HttpResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // These checks run only after every key has been read, so required fields may appear
            // anywhere in the object. build itself would also throw NullPointerException for a
            // null metrics or headers.
            JsonParsingUtils.checkNotNull(builder.responseCode, this, "responseCode");
            JsonParsingUtils.checkNotNull(builder.metrics, this, "metrics");
            JsonParsingUtils.checkNotNull(builder.responseHeaders, this, "responseHeaders");
            return builder.build();
        }
        
        private HttpResponse parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // In the tree form, the node must be a JSON object; its fields are then visited in the
            // node's own order.
            JsonParsingUtils.throwIfNotObject(node, "HttpResponse");
            final HttpResponse.Builder builder = new HttpResponse.Builder();
            final Iterator<String> fieldIter = node.fieldNames();
            while (fieldIter.hasNext()) {
                final String __name =  fieldIter.next();
                final JsonNode __value = node.get(__name);
                try {
                    // This switch has no default, so unknown keys are ignored; no skipping is
                    // needed because the whole tree is already in memory.
                    switch (__name) {
                        case "responseCode": {
                            // The null rules match the streaming path: a null code is a logged
                            // contract error, while a null object or string leaves the builder
                            // field null.
                            if (__value.isNull()) {
                                throw new JsonContractException("primitive field responseCode can't be null");
                            }
                            builder.responseCode = SimpleParsers.parsePrimitiveInt(__value);
                            break;
                        }
                        case "metrics": {
                            HttpMetrics __datum = null;
                            if (!__value.isNull()) {
                                __datum = mHttpMetricsParser.parse(__value);
                            }
                            builder.metrics = __datum;
                            break;
                        }
                        case "responseHeaders": {
                            ImmutableMap<String, String> __datum = null;
                            if (!__value.isNull()) {
                                __datum = mHttpHeaderMapParser.parse(__value);
                            }
                            builder.responseHeaders = __datum;
                            break;
                        }
                        case "serverAddress": {
                            String __datum = null;
                            if (!__value.isNull()) {
                                __datum = mStringParser.parse(__value);
                            }
                            builder.serverAddress = __datum;
                            break;
                        }
                        case "responseBody": {
                            String __datum = null;
                            if (!__value.isNull()) {
                                __datum = mStringParser.parse(__value);
                            }
                            builder.responseBody = __datum;
                            break;
                        }
                    }
                } catch (JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, __name + " failed to parse when parsing HttpResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // These are the same required-field checks as in the streaming path, applied after all
            // keys have been visited.
            JsonParsingUtils.checkNotNull(builder.responseCode, this, "responseCode");
            JsonParsingUtils.checkNotNull(builder.metrics, this, "metrics");
            JsonParsingUtils.checkNotNull(builder.responseHeaders, this, "responseHeaders");
            return builder.build();
        }
    }
}
