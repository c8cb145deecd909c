/*
 * Pairs an optional PingTimeout with an optional PingResponse and converts the pair to and from a
 * JSON object with the keys timeout and response. Either part, both or neither may be present;
 * nothing here ties one to the other. Generator hands each present part to that type's own
 * generator and leaves an absent part out of the output. Parser hands each key to the nested
 * parser, so the nested types' required-field rules apply to each part. As in the nested types,
 * parsing logs a JsonContractException for a key and carries on, here leaving that part absent.
 */
package com.amazon.pvsonaractionservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonGenerator;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Wrapper class which holds the result of a ping: a timeout and/or a response.
 */
public class PingResult {

    // Contains information about a timeout response.
    public final Optional<PingTimeout> timeout;

    // Contains information about a response.
    public final Optional<PingResponse> response;

    /**
     * Builder for PingResult
     */
    public static class Builder {
        /**
         * Either field may be left null; build turns null into an absent Optional and never
         * throws.
         */
        public PingTimeout timeout;
        public PingResponse response;

        /**
         * @return built instance of {@link PingResult}
         */
        public PingResult build() {
            return new PingResult(this);
        }
    }

    private PingResult(@Nonnull final Builder builder) {
        // Optional.fromNullable maps null to absent, so a missing key, a JSON null and an unset
        // builder field all give the same result.
        timeout = Optional.fromNullable(builder.timeout);
        response = Optional.fromNullable(builder.response);
    }

    @Override
    public boolean equals(final Object peer) {
        if (peer == this) {
            return true;
        } else if (!(peer instanceof PingResult)) {
            return false;
        } else {
            final PingResult peerPingResult = (PingResult)peer;
            // Guava Optional equality compares the contained values. Two results are equal when
            // each part is present or absent in both and the present parts hold equal nested
            // objects.
            return Objects.equal(timeout, peerPingResult.timeout)
                    && Objects.equal(response, peerPingResult.response)
        ;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the two Optionals that equals compares, so equal results share a hash code.
        return Arrays.hashCode(new Object[] {timeout, response});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("timeout", timeout)
                .add("response", response)
                .toString();
    }

    public static class Generator implements JacksonJsonGenerator<PingResult> {
        /**
         * Created once per Generator and reused on every generate call.
         */
        public final PingResponse.Generator mPingResponseGenerator = new PingResponse.Generator();
        public final PingTimeout.Generator mPingTimeoutGenerator = new PingTimeout.Generator();

        @Override
        public void generate(final PingResult domain, final JsonGenerator generator) throws IOException {
            generator.writeStartObject();
            // An absent part writes no key at all instead of "timeout": null. Parser reads a
            // missing key as absent, so the output parses back to an equal PingResult.
            if (domain.timeout.isPresent()) {
                generator.writeFieldName("timeout");
                mPingTimeoutGenerator.generate(domain.timeout.get(), generator);
            }
            if (domain.response.isPresent()) {
                generator.writeFieldName("response");
                mPingResponseGenerator.generate(domain.response.get(), generator);
            }
            generator.writeEndObject();
        }
    }

    public static class Parser extends JacksonJsonParserBase<PingResult> {

        private final PingResponse.Parser mPingResponseParser;
        private final PingTimeout.Parser mPingTimeoutParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            // The nested parsers share this ObjectMapper and are created once here, so every parse
            // call reuses them.
            mPingResponseParser = new PingResponse.Parser(objectMapper);
            mPingTimeoutParser = new PingTimeout.Parser(objectMapper);
        }

        @Override
        public PingResult parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The possibly null token goes back to endTrace in the finally block, so the trace
            // closes even when a nested parse throws.
            @Nullable final Object instrumentationToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("PingResult:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(instrumentationToken);
            }
        }

        @Override
        public PingResult parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            @Nullable final Object instrumentationToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("PingResult:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(instrumentationToken);
            }
        }

        private PingResult parseInternal(@Nonnull final JsonNode root) throws IOException, JsonContractException {
            // A root that is not an object is rejected before any key is read.
            JsonParsingUtils.throwIfNotObject(root, "PingResult");
            final Builder builder = new PingResult.Builder();
            Iterator<String> fields = root.fieldNames();
            while (fields.hasNext()) {
                String fieldName = fields.next();
                JsonNode fieldValue = root.get(fieldName);
                try {
                    switch (fieldName) {
                        case "timeout":
                            // A JSON null is kept as null without calling the nested parser; any
                            // other value is handed whole to PingTimeout.Parser.
                            builder.timeout = fieldValue.isNull() ? null : mPingTimeoutParser.parse(fieldValue);
                            break;
                        case "response":
                            builder.response = fieldValue.isNull() ? null : mPingResponseParser.parse(fieldValue);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // A JsonContractException from a nested parser is logged and that part stays
                    // absent. A NullPointerException from a nested build, such as a response
                    // without hostIp, is not this type, so it escapes the loop and fails the whole
                    // parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing PingResult so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // No required-field check comes before the build, so an empty object {} parses to a
            // result with both parts absent.
            return builder.build();
        }

        private PingResult parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new PingResult.Builder();
            final JsonToken startToken = parser.getCurrentToken();
            // The caller must have positioned the parser on START_OBJECT.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, startToken, parser);
            JsonToken currentToken;
            while (JsonValidator.isInsideObject(currentToken = parser.nextToken())) {
                if (currentToken != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Moves onto the value token, so the nested parsers start on the value's own
                // START_OBJECT, which is where their start check expects to be.
                parser.nextToken();
                final JsonToken valueTkn = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "timeout":
                            builder.timeout = valueTkn == JsonToken.VALUE_NULL ? null : mPingTimeoutParser.parse(parser);
                            break;
                        case "response":
                            builder.response = valueTkn == JsonToken.VALUE_NULL ? null : mPingResponseParser.parse(parser);
                            break;
                        default:
                            // Skips an unknown key's nested object or array as a whole, so its
                            // inner keys are not read as timeout or response.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing PingResult so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // As in the tree path, the build does not throw here; an input with neither key yields
            // two absent parts.
            return builder.build();
        }
    }

}
