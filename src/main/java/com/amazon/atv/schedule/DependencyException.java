/*
 * Reads an object with an optional "message" string from JSON into an immutable value whose
 * message is held as an Optional. The nested Parser handles both a streaming JsonParser and a
 * parsed JsonNode tree. Each path fills a Builder and passes it to the private constructor, inside
 * a ServiceTypesProxy trace that is always ended.
 */
package com.amazon.atv.schedule;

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

/**
 * Holds the optional message of a dependency exception.
 */
public class DependencyException {

    /**
     * Absent when "message" is missing, is JSON null, or fails string parsing.
     */
    public final Optional<String> message;

    private DependencyException(Builder builder) {
        // Optional.fromNullable turns a null builder message into Optional.absent().
        this.message = Optional.fromNullable(builder.message);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof DependencyException)) {
            return false;
        }

        final DependencyException rhs = (DependencyException)obj;
        // Equality and the hash code below both depend on the message Optional alone, so they stay
        // consistent.
        return (Objects.equal(message, rhs.message));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] { message });
    }

    @Override
    public String toString() {
        final com.google.common.base.MoreObjects.ToStringHelper thisObj = MoreObjects.toStringHelper(this);
        thisObj.add("message", message);
        return thisObj.toString();
    }

    /**
     * Jackson parser for {@link DependencyException}.
     */
    public static class Parser extends JacksonJsonParserBase<DependencyException> {

        private final SimpleParsers.StringParser mStringParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public DependencyException parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The ":Parse" trace name marks the streaming path; the tree path uses ":ParseTree".
            final Object traceToken = proxy.beginTrace("DependencyException:Parse");
            try {
                return parseInternal(jp);
            } finally {
                // Ends the trace in finally, so it closes even when parseInternal throws.
                proxy.endTrace(traceToken);
            }
        }

        private DependencyException parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Requires the parser to sit on START_OBJECT when parsing starts; anything else is
            // rejected.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            while (true) {
                final com.fasterxml.jackson.core.JsonToken jt = jp.nextToken();
                // Stops when JsonValidator.isInsideObject rejects the token, then builds from the
                // fields gathered so far.
                if (!JsonValidator.isInsideObject(jt)) {
                    break;
                }

                if (jt != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String s = jp.getCurrentName();

                // Advances from the field name to its value before dispatching.
                jp.nextToken();
                final JsonToken eventType = jp.getCurrentToken();

                try {
                    switch (s) {
                        case "message":
                            // For example, {"message":null} leaves message absent, and
                            // {"message":"x"} makes it present with "x".
                            builder.message = eventType != JsonToken.VALUE_NULL ? mStringParser.parse(jp) : null;
                            break;
                        default:
                            // Every other field is skipped; skipChildren consumes a whole nested
                            // object or array and does nothing for a scalar.
                            jp.skipChildren();
                            break;
                    }
                } catch (final JsonContractException ex) {
                    // A JsonContractException on "message" is reported, and the result then has an
                    // absent message rather than failing the whole parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, s + " failed to parse when parsing DependencyException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new DependencyException(builder);
        }

        @Override
        public DependencyException parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceToken = proxy.beginTrace("DependencyException:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        private DependencyException parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Fails at once if the node is not a JSON object.
            JsonParsingUtils.throwIfNotObject(node, "DependencyException");
            final Builder builder = new Builder();
            final Iterator<String> fieldNamesIterator = node.fieldNames();

            while (fieldNamesIterator.hasNext()) {
                final String fieldName = fieldNamesIterator.next();
                final JsonNode fieldNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "message":
                            builder.message = !fieldNode.isNull() ? mStringParser.parse(fieldNode) : null;
                            break;
                        default:
                            // Other fields need no skipping, since the tree is already fully read.
                            break;
                    }
                 } catch (final JsonContractException ex) {
                    // Reports the failure and continues; message stays absent.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing DependencyException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // An empty object {} yields a value with an absent message.
            return new DependencyException(builder);
        }
    }

    /**
     * Builds {@link DependencyException}.
     */
    public static class Builder {

        /**
         * Left null when no usable "message" field was seen, which becomes absent in the built
         * value.
         */
        public String message;
    }
}
