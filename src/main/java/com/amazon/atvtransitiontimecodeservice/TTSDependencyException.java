/*
 * Defines a subtype of TTSException for dependency failures; it adds no fields of its own and
 * reads the same single "message" key from JSON. Its Builder inherits the message field from
 * TTSException.Builder and adds build(), which Parser calls after filling the message from either
 * a streaming JsonParser or a JsonNode tree. Equality and hashing defer to TTSException, with an
 * extra type check that a plain TTSException never passes. Each parse entry point brackets its
 * work with a trace begin/end pair.
 */
package com.amazon.atvtransitiontimecodeservice;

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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * TTSException variant for dependency failures.
 */
public class TTSDependencyException extends TTSException {

    /**
     * Private, so build() is the only route to an instance; super stores the message as an
     * Optional.
     */
    private TTSDependencyException(final Builder builder) {
        super(builder);

    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        // A plain TTSException fails this check even with the same message, so from this side
        // equality needs both objects to be this type.
        if (!(obj instanceof TTSDependencyException)) {
            return false;
        }

        final TTSDependencyException rhs = (TTSDependencyException)obj;

        // Once the type is settled, the message comparison is left to TTSException.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Wrapping the superclass hash in a one-element array yields 31 + h; for example, h = 5
        // gives 36, so the result always differs from the superclass hash for the same message.
        return Arrays.hashCode(new Object[]{
                super.hashCode(),
        });
    }

    @Override
    public String toString() {
        // No fields are added here, so the text is only the class name with empty braces and the
        // message does not appear.
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        return toStringHelper.toString();
    }

    /**
     * Builder to aid with the creation of TTSDependencyException. Refer
     * {@link com.amazon.atvtransitiontimecodeservice.TTSDependencyException} for more information.
     */
    public static class Builder extends TTSException.Builder {

        /**
         * message starts out null, which the built object shows as absent.
         */
        public Builder() {
        }

        /**
         * Returns the built object.
         */
        public TTSDependencyException build() {
            // The constructor reads builder.message once, so changing the builder after build()
            // does not affect the returned object.
            return new TTSDependencyException(this);
        }
    }

    /**
     * Parses objects of type TTSDependencyException.
     */
    public static class Parser extends JacksonJsonParserBase<TTSDependencyException> {
        /**
         * A shared string parser instance, reused on every parse call.
         */
        private final SimpleParsers.StringParser merrorMessageParser;

        /**
         * @param mapper An object mapper used to parse JSON at the level of the fields inside the object of
         * TTSDependencyException.
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper);
            merrorMessageParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public TTSDependencyException parse(final JsonParser jp) throws IOException, JsonParseException,
                JsonContractException {
            final Object methodTraceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace(
                    "TTSDependencyException:Parse");
            // endTrace runs in finally, so the trace closes even when parsing throws.
            try {
                return parseInternal(jp);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(methodTraceToken);
            }
        }

        @Override
        public TTSDependencyException parse(final JsonNode root) throws IOException,
                JsonContractException {
            final Object methodTraceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace(
                    "TTSDependencyException:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(methodTraceToken);
            }
        }

        private TTSDependencyException parseInternal(final JsonNode root) throws IOException,
                JsonContractException {
            // A non-object root fails before the builder exists.
            JsonParsingUtils.throwIfNotObject(root, "TTSDependencyException");

            final TTSDependencyException.Builder builder = new TTSDependencyException.Builder();
            final Iterator<String> fieldNames = root.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldNode = root.get(fieldName);
                try {
                    switch (fieldName) {
                        case "message":
                            // JSON null sets null, so message becomes absent rather than causing
                            // an error.
                            builder.message =
                                    fieldNode.isNull()
                                            ? null
                                            : merrorMessageParser.parse(fieldNode);
                            break;
                        default:
                            // Every key other than "message" is skipped without being read.
                            continue;
                    }
                } catch (final JsonContractException e) {
                    // The message keeps its earlier value, parsing continues, and an object is
                    // still built.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse " +
                            "when parsing TTSDependencyException so we may drop this from the response (if " +
                            "field was required). Will try to continue parsing.");
                }
            }

            // Builds through the subclass builder, so the result is a TTSDependencyException and
            // not a plain TTSException.
            return builder.build();
        }

        /**
         * Called by parse(JsonParser jp) to do the actual work of parsing underlying JSON.
         */
        private TTSDependencyException parseInternal(final JsonParser jp) throws IOException,
                JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Requires the parser to be on START_OBJECT when called.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken token = jp.nextToken();
            while (JsonValidator.isInsideObject(token))
            {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Moves onto the value token that the switch inspects.
                    jp.nextToken();

                    final JsonToken currentToken = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "message":
                                builder.message = currentToken == JsonToken.VALUE_NULL
                                        ? null
                                        : merrorMessageParser.parse(jp);
                                break;
                            default:
                                // Skip down to our level so we don't accidentally parse a field that
                                // happens to have the same name as one of ours
                                jp.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse " +
                                "when parsing TTSDependencyException so we may drop this from the response (if " +
                                "field was required). Will try to continue parsing.");
                    }
                }
                // Steps past the current value; this is correct only while the value parser or
                // skipChildren left the cursor on that value's last token.
                token = jp.nextToken();
            }

            return builder.build();
        }
    }
}
