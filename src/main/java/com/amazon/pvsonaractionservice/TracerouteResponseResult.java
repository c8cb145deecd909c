/*
 * Holds one traceroute result (elapsed time, traced host IP, per-hop responses, IP version and hop
 * count) as an immutable value, and converts it to and from JSON. The Builder collects the field
 * values, and the private constructor copies them after rejecting any null reference field.
 * Generator writes all five fields as one JSON object and hands the hop list to
 * TracerouteHopResponse.Generator. Parser reads either a JsonNode tree or a streaming JsonParser,
 * logs and skips fields that break their contract, then null-checks the result before building it.
 * equals, hashCode and toString all cover the same five fields.
 */
package com.amazon.pvsonaractionservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonGenerator;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListGenerator;
import com.amazon.avod.util.json.ListParser;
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * A traceroute response.
 */
public class TracerouteResponseResult {
    /**
     * How long it took to (attempt to) complete the traceroute
     */
    public final long elapsedMs;

    /**
     * The IP of the traced host
     **/
    public final String hostIp;

    /**
     * The hop responses from traceroute
     */
    public final ImmutableList<TracerouteHopResponse> responses;

    /**
     * The IP version
     */
    public final String ipVersion;

    /**
     * The number of hops
     */
    public final int hopCount;

    /**
     * Private, so instances come only from code in this class, here the Parser. hostIp, responses
     * and ipVersion must be non-null or Preconditions throws NullPointerException naming the
     * field, while elapsedMs and hopCount are copied as they are, so a builder that never set them
     * yields 0 for each.
     */
    private TracerouteResponseResult(@Nonnull final Builder builder) {
        this.elapsedMs = builder.elapsedMs;
        this.hostIp = Preconditions.checkNotNull(builder.hostIp, "Unexpected null field: hostIp");
        this.responses = Preconditions.checkNotNull(builder.responses, "Unexpected null field: responses");
        this.ipVersion = Preconditions.checkNotNull(builder.ipVersion, "Unexpected null field: ipVersion");
        this.hopCount = builder.hopCount;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
          return true;
        }
        if (!(obj instanceof TracerouteResponseResult)) {
          return false;
        }
        TracerouteResponseResult other = (TracerouteResponseResult) obj;
        // The primitives are autoboxed for Objects.equal, so elapsedMs compares as Long values and
        // hopCount as Integer values; responses compares element by element in order through List
        // equality, which relies on TracerouteHopResponse.equals.
        return Objects.equal(this.elapsedMs, other.elapsedMs) &&
          Objects.equal(this.hostIp, other.hostIp) &&
          Objects.equal(this.responses, other.responses) &&
          Objects.equal(this.ipVersion, other.ipVersion) &&
          Objects.equal(this.hopCount, other.hopCount);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, boxing the primitives into the array,
        // so equal results always produce equal hashes.
        return Arrays.hashCode(new Object[] {
            this.elapsedMs,
            this.hostIp,
            this.responses,
            this.ipVersion,
            this.hopCount
        });
    }

    @Override
    public String toString() {
        // Produces text of the form TracerouteResponseResult{elapsedMs=..., hostIp=...,
        // responses=[...], ...}, with the hop list rendered by its own toString.
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this)
        .add("elapsedMs", elapsedMs)
        .add("hostIp", hostIp)
        .add("responses", responses)
        .add("ipVersion", ipVersion)
        .add("hopCount", hopCount);
        return helper.toString();
    }

    /** A Class Builder instance */
    public static class Builder {
        /**
         * Mutable holder that the Parser fills one field at a time; primitives start at 0 and
         * references at null until set, and the constructor rejects any reference that is still
         * null.
         */
        public long elapsedMs;
        public String hostIp;
        public ImmutableList<TracerouteHopResponse> responses;
        public String ipVersion;
        public int hopCount;
    }

    /**
     * Writes a TracerouteResponseResult as one JSON object with keys elapsedMs, hostIp, responses,
     * ipVersion and hopCount in that order; the delegate generators are created once here and
     * reused on every call.
     */
    public static class Generator implements JacksonJsonGenerator<TracerouteResponseResult> {
        public Generator() {
            // Wrapping the hop generator in a ListGenerator makes responses a JSON array with one
            // object per hop.
            this.mTracerouteHopResponseListGenerator = new ListGenerator<>(new TracerouteHopResponse.Generator());
            this.mStringGenerator = SimpleGenerators.StringGenerator.INSTANCE;
        }

        @Override
        public void generate(@Nonnull final TracerouteResponseResult value, @Nonnull final JsonGenerator generator) throws IOException {
            // Field names and values must alternate inside the object, because Jackson rejects a
            // second field name written before a value, so each writeFieldName below stays paired
            // with exactly one value write.
            generator.writeStartObject();
            generator.writeFieldName("elapsedMs");
            SimpleGenerators.generatePrimitiveLong(value.elapsedMs, generator);
            generator.writeFieldName("hostIp");
            // hostIp and ipVersion cannot be null here because the constructor rejects null, so
            // the string generator always receives a value.
            mStringGenerator.generate(value.hostIp, generator);
            generator.writeFieldName("responses");
            mTracerouteHopResponseListGenerator.generate(value.responses, generator);
            generator.writeFieldName("ipVersion");
            mStringGenerator.generate(value.ipVersion, generator);
            generator.writeFieldName("hopCount");
            SimpleGenerators.generatePrimitiveInt(value.hopCount, generator);
            generator.writeEndObject();
        }

        public final ListGenerator<TracerouteHopResponse> mTracerouteHopResponseListGenerator;
        public final SimpleGenerators.StringGenerator mStringGenerator;
    }

    /**
     * Parser for {@link TracerouteResponseResult}.
     */
    public static class Parser extends JacksonJsonParserBase<TracerouteResponseResult> {
        /**
         * Built once per Parser and reused; the list parser hands each array element to a
         * TracerouteHopResponse.Parser that shares this mapper.
         */
        private final ListParser<TracerouteHopResponse> mTracerouteHopResponseListParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            this.mTracerouteHopResponseListParser = ListParser.newParser(new TracerouteHopResponse.Parser(mapper));
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        @Nonnull
        public TracerouteResponseResult parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // Both public parse overloads bracket the work in a trace from the shared
            // ServiceTypesProxy, and the finally block ends the trace even when parsing throws.
            final ServiceTypesProxy typesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = typesProxy.beginTrace("TracerouteResponseResult:Parse");

            try {
                return parseInternal(parser);
            } finally {
                typesProxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public TracerouteResponseResult parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy typesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The distinct trace name, ParseTree, separates tree parsing from streaming parsing in
            // the trace output.
            Object trace = typesProxy.beginTrace("TracerouteResponseResult:ParseTree");

            try {
                return parseInternal(tree);
            } finally {
                typesProxy.endTrace(trace);
            }
        }

        @Nonnull
        private TracerouteResponseResult parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            // Anything other than a JSON object is rejected before a builder is created.
            JsonParsingUtils.throwIfNotObject(tree, "TracerouteResponseResult");
            final TracerouteResponseResult.Builder builder = new TracerouteResponseResult.Builder();
            Iterator<String> fieldNames = tree.fieldNames();
            // Names outside the five known ones fall through the switch without a match, so extra
            // fields in the tree are ignored.
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                JsonNode fieldValue = tree.get(fieldName);
                try {
                    switch(fieldName) {
                        case "elapsedMs":
                            // A JSON null for a primitive is raised as a contract error, which the
                            // catch below logs, leaving elapsedMs at its default 0.
                            if (fieldValue.isNull()) {
                                throw new JsonContractException("primitive field elapsedMs can\'t be null");
                            }
                            builder.elapsedMs = SimpleParsers.parsePrimitiveLong(fieldValue);
                            break;
                        case "hostIp":
                            // A JSON null leaves hostIp null, which the checks after the loop then
                            // deal with.
                            builder.hostIp = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                            break;
                        case "responses":
                            builder.responses = fieldValue.isNull() ? null : mTracerouteHopResponseListParser.parse(fieldValue);
                            break;
                        case "ipVersion":
                            builder.ipVersion = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                            break;
                        case "hopCount":
                            if (fieldValue.isNull()) {
                                throw new JsonContractException("primitive field hopCount can\'t be null");
                            }
                            builder.hopCount = SimpleParsers.parsePrimitiveInt(fieldValue);
                            break;
                    }
                } catch (JsonContractException e) {
                    // A failure in one field is reported to the proxy and swallowed, so the loop
                    // moves on with that builder field unchanged; for example {"hopCount": null,
                    // ...} logs once and builds a result with hopCount 0.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing TracerouteResponseResult so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // These checks run only after every field has been read, so an absent hostIp,
            // responses or ipVersion is noticed here; elapsedMs and hopCount are boxed primitives
            // and hold 0 when absent.
            JsonParsingUtils.checkNotNull(builder.elapsedMs, this, "elapsedMs");
            JsonParsingUtils.checkNotNull(builder.hostIp, this, "hostIp");
            JsonParsingUtils.checkNotNull(builder.responses, this, "responses");
            JsonParsingUtils.checkNotNull(builder.ipVersion, this, "ipVersion");
            JsonParsingUtils.checkNotNull(builder.hopCount, this, "hopCount");

            // Parser is a nested class, so it can call the private constructor directly.
            return new TracerouteResponseResult(builder);
        }

        @Nonnull
        private TracerouteResponseResult parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            TracerouteResponseResult.Builder builder = new TracerouteResponseResult.Builder();
            // The caller must leave the parser on the object's START_OBJECT token, or
            // JsonValidator rejects the input.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Advances one token per step until JsonValidator reports that the object has ended;
            // tokens other than field names are passed over.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                JsonToken currentToken = parser.getCurrentToken();
                if (currentToken == JsonToken.FIELD_NAME) {
                    String fieldName = parser.getCurrentName();
                    // Moves from the field name to its value, so the null tests and nested parsers
                    // below start on the value token.
                    parser.nextToken();
                    currentToken = parser.getCurrentToken();
                    try {
                        switch(fieldName) {
                            case "elapsedMs":
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field elapsedMs can\'t be null");
                                }
                                builder.elapsedMs = SimpleParsers.parsePrimitiveLong(parser);
                                break;
                            case "hostIp":
                                builder.hostIp = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            case "responses":
                                // Each case reassigns its builder field, so if a key repeats in
                                // the stream, the last occurrence wins.
                                builder.responses = currentToken == JsonToken.VALUE_NULL ? null : mTracerouteHopResponseListParser.parse(parser);
                                break;
                            case "ipVersion":
                                builder.ipVersion = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            case "hopCount":
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field hopCount can\'t be null");
                                }
                                builder.hopCount = SimpleParsers.parsePrimitiveInt(parser);
                                break;
                            default:
                            // Unknown fields are skipped: skipChildren jumps past a nested object
                            // or array, and for a scalar it does nothing, because the next
                            // nextToken moves past it.
                            parser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // As in the tree path, the error is logged and the loop carries on from
                        // the current token.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing TracerouteResponseResult so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            JsonParsingUtils.checkNotNull(builder.elapsedMs, this, "elapsedMs");
            JsonParsingUtils.checkNotNull(builder.hostIp, this, "hostIp");
            JsonParsingUtils.checkNotNull(builder.responses, this, "responses");
            JsonParsingUtils.checkNotNull(builder.ipVersion, this, "ipVersion");
            JsonParsingUtils.checkNotNull(builder.hopCount, this, "hopCount");

            return new TracerouteResponseResult(builder);
        }
    }
}
