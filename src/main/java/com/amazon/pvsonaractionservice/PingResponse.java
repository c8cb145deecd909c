/*
 * Holds one ping outcome and converts it to and from a JSON object with the keys isReachable,
 * elapsedMs and hostIp. The outcome is a reachability flag, the elapsed milliseconds and the host
 * address. Instances are made only through Builder.build, whose private constructor rejects a null
 * isReachable or hostIp. Generator writes all three keys in a fixed order. Parser reads either a
 * streaming JsonParser or a JsonNode tree into a fresh Builder one field at a time; it logs any
 * field that breaks the contract through ServiceTypesProxy, keeps going, and then builds. Both
 * parse entry points run inside a trace that is opened and closed on the same ServiceTypesProxy
 * singleton.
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
 * Response object containing the results of a ping call.
 */
public class PingResponse {

    // Whether the pinged host was reachable.
    public final Boolean isReachable;

    // Elapsed time in milliseconds.
    public final long elapsedMs;

    // IP address of the pinged host.
    public final String hostIp;

    /**
     * Builder for PingResponse
     */
    public static class Builder {
        /**
         * Public and mutable so the parsers can assign fields directly. Nothing is checked until
         * build, and the same builder can be built again to get another instance.
         */
        public Boolean isReachable;
        /**
         * Stays 0 when the JSON omits elapsedMs or its value is rejected, because a long cannot
         * hold null.
         */
        public long elapsedMs;
        public String hostIp;

        /**
         * @return built instance of {@link PingResponse}
         */
        public PingResponse build() {
            return new PingResponse(this);
        }
    }

    /**
     * The only constructor, reached through Builder.build. Guava's checkNotNull throws
     * NullPointerException with the given message, so a builder with isReachable or hostIp unset
     * fails here instead of producing a half-filled response. elapsedMs is copied unchecked, so 0
     * and negative values pass.
     */
    private PingResponse(@Nonnull final Builder builder) {
        isReachable = Preconditions.checkNotNull(builder.isReachable, "Unexpected null field: isReachable");
        elapsedMs = builder.elapsedMs;
        hostIp = Preconditions.checkNotNull(builder.hostIp, "Unexpected null field: hostIp");
    }

    @Override
    public boolean equals(final Object peer) {
        if (peer == this) {
            return true;
        } else if (!(peer instanceof PingResponse)) {
            return false;
        } else {
            final PingResponse peerPingResponse = (PingResponse)peer;
            // Objects.equal boxes elapsedMs to Long and compares by value, so two responses
            // holding the same three values are equal.
            return Objects.equal(isReachable, peerPingResponse.isReachable)
                    && Objects.equal(elapsedMs, peerPingResponse.elapsedMs)
                    && Objects.equal(hostIp, peerPingResponse.hostIp)
        ;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same three values that equals compares, so equal responses share a hash code.
        return Arrays.hashCode(new Object[] {isReachable, elapsedMs, hostIp});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("isReachable", isReachable)
                .add("elapsedMs", elapsedMs)
                .add("hostIp", hostIp)
                .toString();
    }

    /**
     * Always emits all three keys in the order isReachable, elapsedMs, hostIp. The constructor
     * guarantees that the two object fields are non-null when they are written.
     */
    public static class Generator implements JacksonJsonGenerator<PingResponse> {
        public final SimpleGenerators.BooleanGenerator mBooleanGenerator = SimpleGenerators.BooleanGenerator.INSTANCE;
        public final SimpleGenerators.StringGenerator mStringGenerator = SimpleGenerators.StringGenerator.INSTANCE;

        @Override
        public void generate(final PingResponse domain, final JsonGenerator generator) throws IOException {
            generator.writeStartObject();
            generator.writeFieldName("isReachable");
            mBooleanGenerator.generate(domain.isReachable, generator);
            generator.writeFieldName("elapsedMs");
            SimpleGenerators.generatePrimitiveLong(domain.elapsedMs, generator);
            generator.writeFieldName("hostIp");
            mStringGenerator.generate(domain.hostIp, generator);
            generator.writeEndObject();
        }
    }

    public static class Parser extends JacksonJsonParserBase<PingResponse> {

        private final SimpleParsers.BooleanParser mBooleanParser = SimpleParsers.BooleanParser.INSTANCE;
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Override
        public PingResponse parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The token may be null. It is handed back to endTrace in the finally block, so the
            // trace closes whether parsing returns or throws.
            @Nullable final Object instrumentationToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("PingResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(instrumentationToken);
            }
        }

        @Override
        public PingResponse parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Same trace pattern as the streaming overload, under its own name so tree parsing can
            // be told apart.
            @Nullable final Object instrumentationToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("PingResponse:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(instrumentationToken);
            }
        }

        private PingResponse parseInternal(@Nonnull final JsonNode root) throws IOException, JsonContractException {
            // A root that is not an object, such as an array or a bare string, is rejected before
            // any field is read.
            JsonParsingUtils.throwIfNotObject(root, "PingResponse");
            final Builder builder = new PingResponse.Builder();
            Iterator<String> fields = root.fieldNames();
            while (fields.hasNext()) {
                String fieldName = fields.next();
                JsonNode fieldValue = root.get(fieldName);
                try {
                    switch (fieldName) {
                        case "isReachable":
                            // A JSON null is stored as null instead of being passed to the value
                            // parser. build then rejects it, so {"isReachable": null} ends in a
                            // NullPointerException from the constructor.
                            builder.isReachable = fieldValue.isNull() ? null : mBooleanParser.parse(fieldValue);
                            break;
                        case "elapsedMs":
                            // A long field cannot hold null, so a null value is reported as a
                            // contract error. The catch below logs it and elapsedMs keeps 0.
                            if (fieldValue.isNull()) {
                                throw new JsonContractException("primitive field elapsedMs can't be null");
                            }
                            builder.elapsedMs = SimpleParsers.parsePrimitiveLong(fieldValue);
                            break;
                        case "hostIp":
                            builder.hostIp = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Only JsonContractException is caught here. The failing field is logged and
                    // left at its builder value (null or 0), and the loop moves to the next key;
                    // IOException and runtime exceptions still propagate.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing PingResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.isReachable, this, "isReachable");
            JsonParsingUtils.checkNotNull(builder.elapsedMs, this, "elapsedMs");
            JsonParsingUtils.checkNotNull(builder.hostIp, this, "hostIp");
            // If isReachable or hostIp is still null after the loop, whether it was missing, null
            // or failed, the constructor throws NullPointerException from this call.
            return builder.build();
        }

        private PingResponse parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new PingResponse.Builder();
            final JsonToken startToken = parser.getCurrentToken();
            // The caller must have positioned the parser on the object's START_OBJECT token; the
            // loop then advances one token at a time.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, startToken, parser);
            JsonToken currentToken;
            while (JsonValidator.isInsideObject(currentToken = parser.nextToken())) {
                // Ignores any token that is not a key, so values are only read right after their
                // key.
                if (currentToken != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Steps from the key onto its value, so valueTkn and the value parsers see the
                // value and not the key.
                parser.nextToken();
                final JsonToken valueTkn = parser.getCurrentToken();
                try {
                    // A repeated key is read again, and the later value overwrites the earlier one
                    // in the builder.
                    switch (fieldName) {
                        case "isReachable":
                            builder.isReachable = valueTkn == JsonToken.VALUE_NULL ? null : mBooleanParser.parse(parser);
                            break;
                        case "elapsedMs":
                            if (valueTkn == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field elapsedMs can't be null");
                            }
                            builder.elapsedMs = SimpleParsers.parsePrimitiveLong(parser);
                            break;
                        case "hostIp":
                            builder.hostIp = valueTkn == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        default:
                            // Skips a nested object or array under an unknown key as a whole, so
                            // its inner keys are not mistaken for keys of this object. On a scalar
                            // value it does nothing.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing PingResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.isReachable, this, "isReachable");
            JsonParsingUtils.checkNotNull(builder.elapsedMs, this, "elapsedMs");
            JsonParsingUtils.checkNotNull(builder.hostIp, this, "hostIp");
            return builder.build();
        }
    }

}
