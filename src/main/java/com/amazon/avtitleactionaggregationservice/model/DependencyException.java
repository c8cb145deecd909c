/*
 * Holds an optional message about a failed dependency and reads it from JSON. Parser has two entry
 * points, one over a streaming JsonParser and one over a JsonNode tree. Each opens a trace, runs a
 * private parseInternal that fills a mutable Builder, and closes the trace; the constructor then
 * turns the Builder into the immutable value. Only the "message" key is read and any other key is
 * passed over. A message that fails to parse is reported and left unset rather than failing the
 * whole object.
 */
package com.amazon.avtitleactionaggregationservice.model;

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
 * Exception object containing information regarding dependency exception.
 */
public class DependencyException {

    /**
     * Absent when the JSON had no message, had an explicit null, or had a value that failed to
     * parse; these three cases cannot be told apart afterwards.
     */
    @Nonnull
    public final Optional<String> message;


    /**
     * Reads the builder's field once and wraps it with Optional.fromNullable, so a null builder
     * value becomes Optional.absent(); reassigning the builder field later leaves this object
     * unchanged.
     */
    public DependencyException(final Builder builder) {
        this.message = Optional.fromNullable(builder.message);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof DependencyException)) {
            return false;
        }

        // Equality rests only on the Optional message, so two instances whose messages are both
        // absent are equal.
        DependencyException that = (DependencyException) other;
        return Objects.equal(this.message, that.message);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, so equal objects always get equal
        // hash codes.
        return Arrays.hashCode(new Object[]{
                        this.message
                    });
     }

    @Override
    public String toString() {
        // Yields text such as DependencyException{message=Optional.of(timeout)}, or
        // Optional.absent() when there is no message.
        MoreObjects.ToStringHelper result = MoreObjects.toStringHelper(this);
        result.add("message", this.message);
        return result.toString();
    }

    /**
     * Mutable holder whose public field the parsers set directly; null means no message was
     * supplied.
     */
    public static class Builder {
        public String message;

    }

    /**
     * Parser to support parsing {@link DependencyException}.
     */
    public static class Parser extends JacksonJsonParserBase<DependencyException> {
        /**
         * Reused for every message value in both parse paths.
         */
        @Nonnull
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * checkEqual tests the current token before any nextToken call, so the caller must already
         * have moved the parser onto the object's START_OBJECT token.
         */
        private DependencyException parseInternal(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final DependencyException.Builder builder = new DependencyException.Builder();

            {
                JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
                String fieldName;
                JsonToken jsonToken;
                // Advances one token per pass and loops while isInsideObject accepts the token;
                // tokens that are not field names are stepped over by the check below.
                while (JsonValidator.isInsideObject(jsonToken = jsonParser.nextToken())) {
                    if (jsonToken != JsonToken.FIELD_NAME) {
                        continue;
                    }
                    fieldName = jsonParser.getCurrentName();
                    // Moves onto the value token so the null check can look at it before the
                    // string parser consumes it.
                    jsonToken = jsonParser.nextToken();

                    try {
                        // Works as a filter: "message" breaks out to the assignment below, and any
                        // other key takes the default branch.
                        switch (fieldName) {
                        case "message":
                            {
                                break;
                            }
                        default:
                            {
                                // skipChildren jumps past a nested object or array so its inner
                                // fields are not read as this object's fields; for a scalar it
                                // does nothing and the next nextToken moves on.
                                jsonParser.skipChildren();
                                continue;
                            }
                        }

                        // An explicit JSON null is stored as null, which the constructor turns
                        // into an absent Optional.
                        if (jsonToken == JsonToken.VALUE_NULL) {
                            builder.message = null;
                        } else {
                            // When "message" appears more than once, each occurrence is parsed in
                            // turn and the last successful one wins.
                            builder.message = mStringParser.parse(jsonParser);
                        }
                    } catch (final JsonContractException ex) {
                        // A failure on this field is reported and the loop carries on, so the
                        // builder keeps whatever message it held before, null if none.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing DependencyException so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                // Built from whatever the loop gathered, so an empty object {} yields an instance
                // with an absent message.
                return new DependencyException(builder);
            }
        }

        @Override
        public DependencyException parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            // endTrace needs the id returned by beginTrace; the finally block closes the trace
            // even when parsing throws.
            Object traceId = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("DependencyException:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceId);
            }
        }

        private DependencyException parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // Tree input must be a JSON object; anything else fails here before a builder is made.
            JsonParsingUtils.throwIfNotObject(jsonNode, "DependencyException");
            final DependencyException.Builder builder = new DependencyException.Builder();

            {
                // Iterates the object's own keys; unknown keys need no skipping because the tree
                // already holds every value.
                final Iterator<String> elementKeys = jsonNode.fieldNames();
                while (elementKeys.hasNext()) {
                    String fieldName = elementKeys.next();
                    final JsonNode element = jsonNode.get(fieldName);

                    try {
                        switch (fieldName) {
                        case "message":
                            {
                                break;
                            }
                        default:
                            {
                                continue;
                            }
                        }

                        // isNull is true only for an explicit JSON null; a missing key never
                        // reaches this point.
                        if (element.isNull()) {
                            builder.message = null;
                        } else {
                            builder.message = mStringParser.parse(element);
                        }
                    } catch (final JsonContractException ex) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing DependencyException so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                return new DependencyException(builder);
            }
        }

        @Override
        public DependencyException parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // Uses the ParseTree label so tree parses are traced separately from streaming ones.
            Object traceId = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("DependencyException:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceId);
            }
        }
    }

}
