/*
 * Reads an object with an optional "message" string from JSON into an immutable value that exposes
 * the message as an Optional. The nested Parser accepts either a streaming JsonParser or a
 * JsonNode tree. Both paths write into a Builder, build through the private constructor, and run
 * inside a ServiceTypesProxy trace that is closed in finally.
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
 * Holds the optional message of a gateway timeout exception.
 */
public class GatewayTimeoutException {

    /**
     * Absent when the JSON had no "message", had null for it, or its value could not be parsed as
     * a string.
     */
    public final Optional<String> message;

    private GatewayTimeoutException(Builder builder) {
        // fromNullable maps an unset builder message to Optional.absent().
        this.message = Optional.fromNullable(builder.message);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof GatewayTimeoutException)) {
            return false;
        }

        final GatewayTimeoutException rhs = (GatewayTimeoutException)obj;
        // Compares only the message, matching hashCode, so equal values always hash alike.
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
     * Jackson parser for {@link GatewayTimeoutException}.
     */
    public static class Parser extends JacksonJsonParserBase<GatewayTimeoutException> {

        private final SimpleParsers.StringParser mStringParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public GatewayTimeoutException parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Named ":Parse" for the streaming path, as opposed to ":ParseTree" for the tree path.
            final Object traceToken = proxy.beginTrace("GatewayTimeoutException:Parse");
            try {
                return parseInternal(jp);
            } finally {
                // Closes the trace even if an IOException or JsonParseException escapes
                // parseInternal.
                proxy.endTrace(traceToken);
            }
        }

        private GatewayTimeoutException parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The caller must position the parser on START_OBJECT; any other current token is
            // rejected.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            while (true) {
                final com.fasterxml.jackson.core.JsonToken jt = jp.nextToken();
                // Leaves the loop once JsonValidator.isInsideObject rejects the token just read.
                if (!JsonValidator.isInsideObject(jt)) {
                    break;
                }

                // Only FIELD_NAME tokens begin a field; other tokens are passed over.
                if (jt != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String s = jp.getCurrentName();

                // Steps onto the value so the string parser reads the value token, not the name.
                jp.nextToken();
                final JsonToken eventType = jp.getCurrentToken();

                try {
                    switch (s) {
                        case "message":
                            // A null value stores null, which the constructor maps to absent; a
                            // repeated "message" key keeps only the last value.
                            builder.message = eventType != JsonToken.VALUE_NULL ? mStringParser.parse(jp) : null;
                            break;
                        default:
                            // Unknown fields are consumed whole by skipChildren if they are
                            // objects or arrays; scalars need no extra step.
                            jp.skipChildren();
                            break;
                    }
                } catch (final JsonContractException ex) {
                    // Only JsonContractException is caught here, so the message stays unset and
                    // the loop keeps reading.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, s + " failed to parse when parsing GatewayTimeoutException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new GatewayTimeoutException(builder);
        }

        @Override
        public GatewayTimeoutException parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceToken = proxy.beginTrace("GatewayTimeoutException:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        private GatewayTimeoutException parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Non-object nodes are rejected before a Builder is filled.
            JsonParsingUtils.throwIfNotObject(node, "GatewayTimeoutException");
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
                            // Fields other than "message" are ignored; nothing needs to be
                            // consumed in a tree.
                            break;
                    }
                 } catch (final JsonContractException ex) {
                    // Logs the failure through ServiceTypesProxy and leaves message absent instead
                    // of failing the parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing GatewayTimeoutException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // For example, {"message":"timed out","extra":1} yields a present message "timed out",
            // and "extra" is dropped.
            return new GatewayTimeoutException(builder);
        }
    }

    /**
     * Builds {@link GatewayTimeoutException}.
     */
    public static class Builder {

        /**
         * Stays null unless "message" parsed successfully, and a null here becomes absent after
         * building.
         */
        public String message;
    }
}
