/*
 * Reads a JSON object holding one optional text field, "message", into an immutable value. The
 * nested Parser takes either a Jackson streaming parser or a JsonNode tree. Both paths wrap their
 * work in a ServiceTypesProxy trace, copy the value into a mutable Builder, and build the result
 * through the private constructor. A JSON null leaves the field absent. So does a value whose
 * parse fails with JsonContractException, which is reported and does not stop parsing.
 */
package com.amazon.atv.featureconfig;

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

import javax.annotation.Nonnull;

/**
 * Holds only an Optional message; no field is required, so even an empty object {} parses to an
 * instance with an absent message.
 */
public class DependencyException {

    public final Optional<String> message;

    /**
     * Optional.fromNullable maps a null Builder message to Optional.absent(); the constructor is
     * private, so the Parser is the only way to build an instance.
     */
    private DependencyException(final Builder builder) {
        this.message = Optional.fromNullable(builder.message);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof DependencyException)) {
            return false;
        }
        DependencyException other = (DependencyException) o;
        // Two instances are equal when both messages are absent or both hold equal strings.
        return Objects.equal(message, other.message);
    }

    @Override
    public int hashCode() {
        // Hashes only the message, the same field equals compares, which keeps hashing consistent
        // with equality.
        return Arrays.hashCode(new Object[]{message});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("message", message)
                .toString();
    }

    public static class Parser extends JacksonJsonParserBase<DependencyException> {


        /**
         * Parses the value of the "message" key as a string.
         */
        private final SimpleParsers.StringParser merrorMessageParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        /**
         * Tree path: checks that the node is an object, then visits each property name; names
         * other than "message" are ignored.
         */
        private DependencyException parseInternal(@Nonnull final JsonNode jsonObject)
                throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonObject, "DependencyException");
            final Builder builder = new Builder();

            // Inspect properties of object
            final Iterator<String> iterator = jsonObject.fieldNames();
            while (iterator.hasNext()) {
                final String property = iterator.next();
                final JsonNode node = jsonObject.get(property);
                try {
                    switch(property) {
                    case "message":
                        // JSON null is tested first, so {"message":null} leaves the message absent
                        // rather than handing null to the string parser.
                        builder.message = node.isNull() ? null : merrorMessageParser.parse(node);
                        break;
                    default:
                        break;
                    }
                } catch (final JsonContractException e) {
                    // A bad message value is reported through the proxy and the message stays
                    // unset, so the result is still built with an absent message.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            property
                            + " failed to parse when parsing DependencyException"
                            + " so we may drop this from the response (if field was required)."
                            + " Will try to continue parsing.");
                }
            }

            return new DependencyException(builder);
        }

        @Override
        @Nonnull
        public DependencyException parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy service = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is closed in finally, so it ends on success and on every exception alike.
            Object trace = service.beginTrace("DependencyException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                service.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public DependencyException parse(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            ServiceTypesProxy service = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = service.beginTrace("DependencyException:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                service.endTrace(trace);
            }
        }

        private DependencyException parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            // Streaming path: the parser must already sit on START_OBJECT, as the check just below
            // enforces.
            final Builder builder = new Builder();

            // Parser must be positioned at the start of an object
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Scan
            JsonToken token;
            // Each pass reads one token; a token that is not a field name is skipped, and the loop
            // stops when JsonValidator.isInsideObject rejects a token.
            while (JsonValidator.isInsideObject(token = parser.nextToken())) {
                // Skip any token that is not a field name
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String key = parser.getCurrentName();
                // Steps from the key to its value so the value's first token can be checked for
                // null.
                parser.nextToken();
                final JsonToken valueToken = parser.getCurrentToken();

                try {
                    switch (key) {
                    case "message":
                        // If "message" appears twice, the later value overwrites the earlier one
                        // in the Builder.
                        builder.message = (valueToken == JsonToken.VALUE_NULL) ? null : merrorMessageParser.parse(parser);
                        break;
                    default:
                        // Unknown keys go through skipChildren, which passes over a nested object
                        // or array, so the next read lands on the following key; for a scalar
                        // value nothing needs skipping.
                        parser.skipChildren();
                        break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            key
                            + " failed to parse when parsing DependencyException"
                            + " so we may drop this from the response (if field was required)."
                            + " Will try to continue parsing.");
                }
            }

            // Built even when no "message" key was seen.
            return new DependencyException(builder);
        }
    }

    /**
     * Mutable holder for the parsed message; null means unset.
     */
    public static class Builder {

        public String message;

        public Builder() {
            // empty
        }
    }
}
