/*
 * Models an error value with one optional message and reads it from JSON. It is a plain class
 * rather than a Throwable, so it is returned rather than thrown. Parser fills a Builder from
 * either a streaming JsonParser or a JsonNode tree and passes it to the public constructor, which
 * subclasses such as TTSDependencyException also call through super. A missing, null or
 * unparseable "message" leaves the field absent, and parsing still returns an object.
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
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Error model with an optional message.
 */
public class TTSException {
    /**
     * Never null; absent covers a missing key, JSON null, or a failed parse.
     */
    public final Optional<String> message;

    /**
     * Public so that subclass constructors can reuse it; it reads only builder.message.
     */
    public TTSException(final Builder builder) {
        this.message = Optional.fromNullable(builder.message);

    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        // instanceof accepts subclasses, so a TTSDependencyException with the same message
        // compares equal from this side.
        if (!(obj instanceof TTSException)) {
            return false;
        }

        final TTSException rhs = (TTSException)obj;
        return Objects.equal(this.message, rhs.message);
    }

    @Override
    public int hashCode() {
        // Hashes the same field that equals compares: 31 + h for the Optional's hash h.
        return Arrays.hashCode(new Object[]{
                this.message,
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("message", this.message);
        return toStringHelper.toString();
    }

    /**
     * Builder to aid with the creation of TTSException. Refer
     * {@link com.amazon.atvtransitiontimecodeservice.TTSException} for more information.
     */
    public static class Builder {

        /**
         * Subclass builders inherit this field; null here becomes absent.
         */
        public String message;

        /**
         * This Builder has no build method, so Parser calls the constructor directly.
         */
        public Builder() {
        }

    }

    /**
     * Parses objects of type TTSException.
     */
    public static class Parser extends JacksonJsonParserBase<TTSException> {
        private final SimpleParsers.StringParser merrorMessageParser;

        /**
         * @param mapper An object mapper used to parse JSON at the level of the fields inside the object of
         * TTSException.
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper);
            merrorMessageParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public TTSException parse(final JsonParser jp) throws IOException, JsonParseException,
                JsonContractException {
            final Object methodTraceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace(
                    "TTSException:Parse");
            // The try/finally makes sure endTrace runs whether parseInternal returns or throws.
            try {
                return parseInternal(jp);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(methodTraceToken);
            }
        }

        @Override
        public TTSException parse(final JsonNode root) throws IOException,
                JsonContractException {
            final Object methodTraceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace(
                    "TTSException:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(methodTraceToken);
            }
        }

        private TTSException parseInternal(final JsonNode root) throws IOException,
                JsonContractException {
            // A non-object root is rejected before any key is read.
            JsonParsingUtils.throwIfNotObject(root, "TTSException");

            final TTSException.Builder builder = new TTSException.Builder();
            final Iterator<String> fieldNames = root.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldNode = root.get(fieldName);
                try {
                    switch (fieldName) {
                        case "message":
                            // An explicit JSON null stores null, which becomes an absent message.
                            builder.message =
                                    fieldNode.isNull()
                                            ? null
                                            : merrorMessageParser.parse(fieldNode);
                            break;
                        default:
                            // Unknown keys are ignored, and continue also skips the catch block.
                            continue;
                    }
                } catch (final JsonContractException e) {
                    // The assignment did not happen, so message keeps its earlier value; the loop
                    // goes on with the next key.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse " +
                            "when parsing TTSException so we may drop this from the response (if field was " +
                            "required). Will try to continue parsing.");
                }
            }

            // {} and an object with only unknown keys both yield an absent message.
            return new TTSException(builder);

        }

        /**
         * Called by parse(JsonParser jp) to do the actual work of parsing underlying JSON.
         */
        private TTSException parseInternal(final JsonParser jp) throws IOException,
                JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Precondition: the parser must already be on the object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken token = jp.nextToken();
            while (JsonValidator.isInsideObject(token))
            {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Moves from the field name to its value so that the null check and the parser
                    // see the value.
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
                                "when parsing TTSException so we may drop this from the response (if field was " +
                                "required). Will try to continue parsing.");
                    }
                }
                // Advances past the value; this relies on the value parser or skipChildren leaving
                // the cursor on the value's last token, or else the next field name would be
                // missed.
                token = jp.nextToken();
            }

            return new TTSException(builder);
        }
    }
}
