/*
 * Holds the optional message of an internal service failure and builds it from JSON given as a
 * token stream or as a tree. A Builder gathers the raw string, and the constructor wraps it so
 * that a null becomes absent and the object cannot change afterwards. Both public parse methods in
 * the nested Parser open a trace on the shared ServiceTypesProxy, call the matching private worker
 * and close the trace in a finally block. Contract errors on the message are reported through that
 * proxy rather than thrown, so the message ends up absent and parsing continues.
 */
package com.amazon.atv.titledecoration;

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
import java.util.Iterator;

/**
 * Content-based equality: instances with equal messages, or with both absent, are equal and have
 * the same hash.
 */
public class InternalServiceException {
    public final Optional<String> message;

    public InternalServiceException(final Builder builder) {
        // A builder message that was never set turns into Optional.absent(), so this field is
        // never null.
        this.message = Optional.fromNullable(builder.message);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof InternalServiceException)) {
            return false;
        }
        final InternalServiceException otherInternalServiceException = (InternalServiceException) other;
        return Objects.equal(this.message, otherInternalServiceException.message);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(message);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("message", message).toString();
    }

    public static class Builder {

        /**
         * The null default stands for a message key that is missing or explicitly null.
         */
        public String message = null;
    }

    public static class Parser extends JacksonJsonParserBase<InternalServiceException> {

        public Parser(final ObjectMapper mapper) {
            super(mapper);
        }

        /**
         * The current token must be START_OBJECT, and checkEqual fails otherwise. After that the
         * loop reads one top-level token per pass and stops at the first token that isInsideObject
         * rejects.
         */
        private InternalServiceException parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            do {
                final JsonToken token = parser.nextToken();
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                // Non-field tokens are ignored, because values are consumed inside the switch.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // The value has to be current before messageParser or skipChildren runs.
                parser.nextToken(); // move to the value token
                final JsonToken currentToken = parser.getCurrentToken();

                try {
                    switch (fieldName) {
                        case "message": {
                            final Optional<String> fieldValue;
                            // {"message": null} gives an absent message without calling the string
                            // parser, the same result as leaving the key out.
                            if (currentToken == JsonToken.VALUE_NULL) {
                                fieldValue = Optional.absent();
                            }
                            else {
                                fieldValue = Optional.fromNullable(messageParser.parse(parser));
                            }
                            // A later duplicate "message" key replaces an earlier one.
                            builder.message = fieldValue.orNull();
                            break;
                        }
                        // An unknown key's value is skipped whole, including nested objects or
                        // arrays, so the loop picks up again at the next sibling field.
                        default:
                            // the field name is unknown, so let's skip it
                            parser.skipChildren();
                            break;
                    }
                }
                // report the bad field and keep parsing the remaining ones
                catch (JsonContractException e) {
                    // Only contract errors are caught here. I/O and syntax errors still reach the
                    // caller, and a message that failed stays at its previous builder value.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing InternalServiceException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            } while (true);

            return new InternalServiceException(builder);
        }

        /**
         * The one string parser instance is shared by both parse paths.
         */
        private final SimpleParsers.StringParser messageParser = SimpleParsers.StringParser.INSTANCE;

        @Override
        public InternalServiceException parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block below ends this trace even if parsing throws.
            final Object trace = proxy.beginTrace("InternalServiceException:Parse");
            try {
                return parseInternal(parser);
            }
            finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        public InternalServiceException parse(final JsonNode root) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The tree path has a separate trace label, which keeps its timings apart from stream
            // parsing.
            final Object trace = proxy.beginTrace("InternalServiceException:ParseTree");
            try {
                return parseInternal(root);
            }
            finally {
                proxy.endTrace(trace);
            }
        }

        private InternalServiceException parseInternal(final JsonNode root) throws IOException, JsonContractException {
            // A non-object root fails before any key is looked at.
            JsonParsingUtils.throwIfNotObject(root, "InternalServiceException");

            final Builder builder = new Builder();

            // Keys come from an object node, so each name appears once here.
            final Iterator<String> fieldNames = root.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldValue = root.get(fieldName);
                try {
                    switch (fieldName) {
                        case "message": {
                            final Optional<String> fieldValuee;
                            // isNull matches only an explicit JSON null, and a missing key stays
                            // absent through the Builder default.
                            if (fieldValue.isNull()) {
                                fieldValuee = Optional.absent();
                            }
                            else {
                                fieldValuee = Optional.fromNullable(messageParser.parse(fieldValue));
                            }
                            builder.message = fieldValuee.orNull();
                            break;
                        }
                        // Unknown keys are left alone, because reading a tree consumes nothing.
                        default:
                            // ignore unknown fields
                            break;
                    }
                }
                // report the bad field and keep parsing the remaining ones
                catch (JsonContractException e) {
                    // The failed key is reported, and the loop continues with the remaining keys.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            fieldName + " failed to parse when parsing InternalServiceException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new InternalServiceException(builder);
        }
    }
}
