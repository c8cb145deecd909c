/*
 * Records a ping that timed out and converts it to and from a JSON object with the keys hostIp and
 * elapsedMs. The record holds the host address and the elapsed milliseconds. Builder.build is the
 * only way to create one, and its private constructor rejects a null hostIp. Generator writes both
 * keys every time. Parser fills a new Builder from either a streaming JsonParser or a JsonNode
 * tree, logs and skips any field that breaks the contract, and then builds. As a result, a missing
 * or null hostIp ends in a NullPointerException, while a missing elapsedMs becomes 0. Both parse
 * entry points run inside a ServiceTypesProxy trace.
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Response object returned when a ping timed out.
 */
public class PingTimeout {

    // IP address of the pinged host.
    public final String hostIp;

    // Elapsed time in milliseconds.
    public final long elapsedMs;

    /**
     * Builder for PingTimeout
     */
    public static class Builder {
        /**
         * Public so the parsers can assign it directly; it is only checked when build runs.
         */
        public String hostIp;
        /**
         * Defaults to 0, and parsing leaves it there when the key is absent, null or rejected.
         */
        public long elapsedMs;

        /**
         * @return built instance of {@link PingTimeout}
         */
        public PingTimeout build() {
            return new PingTimeout(this);
        }
    }

    /**
     * Guava's checkNotNull throws NullPointerException with the given message if hostIp is unset.
     * elapsedMs is taken as it is, so 0 or a negative value is accepted.
     */
    private PingTimeout(@Nonnull final Builder builder) {
        hostIp = Preconditions.checkNotNull(builder.hostIp, "Unexpected null field: hostIp");
        elapsedMs = builder.elapsedMs;
    }

    @Override
    public boolean equals(final Object peer) {
        if (peer == this) {
            return true;
        } else if (!(peer instanceof PingTimeout)) {
            return false;
        } else {
            final PingTimeout peerPingTimeout = (PingTimeout)peer;
            // elapsedMs is boxed to Long for Objects.equal and compared by value.
            return Objects.equal(hostIp, peerPingTimeout.hostIp)
                    && Objects.equal(elapsedMs, peerPingTimeout.elapsedMs)
        ;
        }
    }

    @Override
    public int hashCode() {
        // Uses the same two values that equals compares, keeping hash codes consistent for equal
        // timeouts.
        return Arrays.hashCode(new Object[] {hostIp, elapsedMs});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("hostIp", hostIp)
                .add("elapsedMs", elapsedMs)
                .toString();
    }

    /**
     * Writes hostIp before elapsedMs. Parser matches keys by name, so the key order in the input
     * does not matter.
     */
    public static class Generator implements JacksonJsonGenerator<PingTimeout> {
        public final SimpleGenerators.StringGenerator mStringGenerator = SimpleGenerators.StringGenerator.INSTANCE;

        @Override
        public void generate(final PingTimeout domain, final JsonGenerator generator) throws IOException {
            generator.writeStartObject();
            generator.writeFieldName("hostIp");
            mStringGenerator.generate(domain.hostIp, generator);
            generator.writeFieldName("elapsedMs");
            SimpleGenerators.generatePrimitiveLong(domain.elapsedMs, generator);
            generator.writeEndObject();
        }
    }

    public static class Parser extends JacksonJsonParserBase<PingTimeout> {

        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Override
        public PingTimeout parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The token may be null. endTrace receives it in the finally block, so the trace
            // closes whether parsing returns or throws.
            @Nullable final Object instrumentationToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("PingTimeout:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(instrumentationToken);
            }
        }

        @Override
        public PingTimeout parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Same trace pattern as the streaming overload, under a separate name for tree
            // parsing.
            @Nullable final Object instrumentationToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("PingTimeout:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(instrumentationToken);
            }
        }

        private PingTimeout parseInternal(@Nonnull final JsonNode root) throws IOException, JsonContractException {
            // A root that is not an object is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(root, "PingTimeout");
            final Builder builder = new PingTimeout.Builder();
            Iterator<String> fields = root.fieldNames();
            while (fields.hasNext()) {
                String fieldName = fields.next();
                JsonNode fieldValue = root.get(fieldName);
                try {
                    switch (fieldName) {
                        case "hostIp":
                            // A JSON null is stored as null without calling the string parser, so
                            // the constructor rejects it later.
                            builder.hostIp = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                            break;
                        case "elapsedMs":
                            // For example, {"hostIp": "h", "elapsedMs": null} throws here; the
                            // catch logs it, and the timeout is built with elapsedMs 0.
                            if (fieldValue.isNull()) {
                                throw new JsonContractException("primitive field elapsedMs can't be null");
                            }
                            builder.elapsedMs = SimpleParsers.parsePrimitiveLong(fieldValue);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Only JsonContractException is caught. The field keeps its builder value and
                    // the loop continues with the next key, while IOException and runtime
                    // exceptions still propagate.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing PingTimeout so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.hostIp, this, "hostIp");
            JsonParsingUtils.checkNotNull(builder.elapsedMs, this, "elapsedMs");
            // A hostIp that is missing, null or failed leaves the builder field null, so the
            // constructor throws NullPointerException from this call.
            return builder.build();
        }

        private PingTimeout parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new PingTimeout.Builder();
            final JsonToken startToken = parser.getCurrentToken();
            // The caller must have positioned the parser on the object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, startToken, parser);
            JsonToken currentToken;
            while (JsonValidator.isInsideObject(currentToken = parser.nextToken())) {
                // Tokens other than keys are passed over, so a value is only read directly after
                // its key.
                if (currentToken != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Steps from the key onto its value, so valueTkn is the value's token and the
                // value parsers start on it.
                parser.nextToken();
                final JsonToken valueTkn = parser.getCurrentToken();
                try {
                    // A repeated key is parsed again, and the later value replaces the earlier one
                    // in the builder.
                    switch (fieldName) {
                        case "hostIp":
                            builder.hostIp = valueTkn == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "elapsedMs":
                            if (valueTkn == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field elapsedMs can't be null");
                            }
                            builder.elapsedMs = SimpleParsers.parsePrimitiveLong(parser);
                            break;
                        default:
                            // Skips a nested object or array under an unknown key as a whole, so
                            // its inner keys are not taken for hostIp or elapsedMs. On a scalar
                            // value it does nothing.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing PingTimeout so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.hostIp, this, "hostIp");
            JsonParsingUtils.checkNotNull(builder.elapsedMs, this, "elapsedMs");
            return builder.build();
        }
    }

}
