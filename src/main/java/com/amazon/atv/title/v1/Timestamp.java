/*
 * Holds a single millisecond count and reads it from JSON, either as a JsonNode tree or as a
 * JsonParser token stream. Both public parse methods open a named trace on the shared
 * ServiceTypesProxy, delegate to the matching parseInternal, and close the trace in a finally
 * block. Each path fills a Builder key by key and ignores unknown keys. A bad epochMillis value is
 * reported to the proxy instead of failing the whole object. The filled Builder then becomes an
 * immutable Timestamp.
 */
package com.amazon.atv.title.v1;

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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

/** Model object for a timestamp */
public class Timestamp {
    /**
     * Stays 0 when epochMillis is missing or was rejected, since the Builder field starts at the
     * long default and is copied unchanged.
     */
    public final long epochMillis;

    private Timestamp(@Nonnull final Builder builder) {
        this.epochMillis = builder.epochMillis;
    }

    /** POJO Builder for Timestamp */
    public static class Builder {
        /**
         * Scratch slot the parsers write into; in the streaming path a repeated epochMillis key
         * overwrites the earlier value.
         */
        public long epochMillis;

        public Builder() {}
    }

    /** JSON object Parser Class for {@link Timestamp}. */
    public static class Parser extends JacksonJsonParserBase<Timestamp> {
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        /**
         * The trace is closed in finally, so it ends even when parsing throws IOException or
         * JsonContractException.
         */
        @Override
        @Nonnull
        public Timestamp parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object $trace = proxy.beginTrace("Timestamp:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace($trace);
            }
        }

        @Override
        @Nonnull
        public Timestamp parse(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object $trace = proxy.beginTrace("Timestamp:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace($trace);
            }
        }

        @Nonnull
        private Timestamp parseInternal(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            // Sits outside the per-key try, so a failure on non-object input is not caught below
            // and ends the whole parse.
            JsonParsingUtils.throwIfNotObject(node, "Timestamp");

            final Builder $result = new Builder();
            final Iterator<String> $fieldNamesIt = node.fieldNames();
            while ($fieldNamesIt.hasNext()) {
                final String $fieldName = $fieldNamesIt.next();
                final JsonNode $valueNode = node.get($fieldName);
                try {
                    switch ($fieldName) {
                        case "epochMillis":
                            // A JSON null can't go into a primitive long, so it becomes a contract
                            // error; the catch reports it and epochMillis stays 0.
                            if ($valueNode.isNull()) {
                                throw new JsonContractException(
                                        "primitive field epochMillis can't be null");
                            }
                            $result.epochMillis = SimpleParsers.parsePrimitiveLong($valueNode);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException $e) {
                    // Only JsonContractException is caught; an IOException still propagates. The
                    // failed key keeps its earlier value and the loop goes on to the next key.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            $e,
                            $fieldName
                                    + " failed to parse when parsing Timestamp"
                                    + " so we may drop this from the response (if field was required)."
                                    + " Will try to continue parsing.");
                    continue;
                }
            }
            return new Timestamp($result);
        }

        @Nonnull
        private Timestamp parseInternal(@Nonnull final JsonParser $parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder $result = new Builder();
            // Precondition: the caller must leave the parser on this object's START_OBJECT, since
            // the loop calls nextToken before reading any key.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, $parser.getCurrentToken(), $parser);
            while (JsonValidator.isInsideObject($parser.nextToken())) {
                if ($parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    // can only be a FIELD_NAME. See the statement above
                    continue;
                }

                final String $fieldName = $parser.getCurrentName();
                // Steps from the key to its value's first token, so the switch can test for
                // VALUE_NULL and the long parser starts on the value itself.
                $parser.nextToken();
                JsonToken $token = $parser.getCurrentToken();
                try {
                    switch ($fieldName) {
                        case "epochMillis":
                            // VALUE_NULL is a single token, so after the catch the loop's
                            // nextToken still lands on the following key.
                            if ($token == JsonToken.VALUE_NULL) {
                                throw new JsonContractException(
                                        "primitive field epochMillis can't be null");
                            }
                            // Either an unboxed field in the Model Node, or the value is non-null
                            // (enforced above).
                            $result.epochMillis = SimpleParsers.parsePrimitiveLong($parser);
                            break;
                        default:
                            // For an object or array value this jumps to its matching end token,
                            // so inner keys aren't read as Timestamp keys; a scalar needs no skip.
                            // Example: {"x":{"epochMillis":1},"epochMillis":5} ignores the inner 1
                            // and stores 5.
                            $parser.skipChildren();
                    }
                } catch (JsonContractException $e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            $e,
                            $fieldName
                                    + " failed to parse when parsing Timestamp"
                                    + " so we may drop this from the response (if field was required)."
                                    + " Will try to continue parsing.");
                    continue;
                }
            }
            return new Timestamp($result);
        }
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Timestamp)) {
            return false;
        }
        final Timestamp rhs = (Timestamp) other;
        // Objects.equal boxes both longs, so equality comes down to equal millisecond counts.
        return Objects.equal(this.epochMillis, rhs.epochMillis);
    }

    @Override
    public int hashCode() {
        // Hashes a one-element array of the boxed long; for epochMillis 5 the result is 31 * 1 +
        // Long.hashCode(5) = 36.
        return Arrays.hashCode(
                new Object[] {
                    this.epochMillis,
                });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper $helper = MoreObjects.toStringHelper(this);
        // Gives text such as Timestamp{epochMillis=5}.
        $helper.add("epochMillis", this.epochMillis);
        return $helper.toString();
    }
}
