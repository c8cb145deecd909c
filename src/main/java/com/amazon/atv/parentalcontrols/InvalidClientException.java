/*
 * Models the error raised when a client id is rejected, as a NonRetryableException that adds no
 * fields of its own, and reads it from JSON. Its Builder extends the parent's builder, so the only
 * value parsed is the inherited message, and build() hands the builder to the constructor. Parser
 * has a streaming and a tree entry point, each traced and each delegating to a private
 * parseInternal. The streaming version handles the parent's fields in a first switch and jumps
 * past a second switch that only skips unknown keys.
 */
package com.amazon.atv.parentalcontrols;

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
 * Exception that is thrown if input ClientId is invalid.
 */
public class InvalidClientException extends NonRetryableException {

    public InvalidClientException(final Builder builder) {
        // This class has no state of its own; everything the builder holds is handed to the parent
        // constructor.
        super(builder);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof InvalidClientException)) {
            return false;
        }

        final InvalidClientException other = (InvalidClientException) obj;
        // Once the type check passes, equality rests entirely on the parent's comparison.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Wraps the parent hash in a one-element array. This changes the value but keeps equal
        // objects hashing alike. Example: a parent hash of 7 gives 31 * 1 + 7 = 38.
        return Arrays.hashCode(new Object[]{super.hashCode()});
    }

    @Override
    public String toString() {
        // No fields are added, so the string shows only the simple class name with empty braces,
        // and message does not appear.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        return helper.toString();
    }

    /**
     * A mutable builder for an invalidclientexception object.
     */
    public static class Builder extends NonRetryableException.Builder {

        /**
         * Each call makes a new exception from the builder's current values, so one builder can
         * produce several instances.
         */
        public InvalidClientException build() {
            return new InvalidClientException(this);
        }
    }

    /**
     * A parser for an invalidclientexception object.
     */
    public static class Parser extends JacksonJsonParserBase<InvalidClientException> {

        /**
         * The shared StringParser.INSTANCE reads the inherited message field in both parse paths.
         */
        private final SimpleParsers.StringParser merrorMessageParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(final ObjectMapper dataMapper) {
            super(dataMapper);
        }

        private InvalidClientException parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The streaming path expects the parser to be on this object's START_OBJECT already.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                final JsonToken token = parser.nextToken();
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }

                // skip non-field tokens
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                // loop initialization
                final String fieldName = parser.getCurrentName();
                // Steps onto the value so both switches below see the value token rather than the
                // field name.
                parser.nextToken();
                final JsonToken currentToken = parser.getCurrentToken();

                // A JsonContractException from the message value is reported and leaves message as
                // it was, which is null unless an earlier key set it.
                try {
                    // deal with the preamble fields for parent class nonretryableexception
                    switch (fieldName) {
                        // A message value is consumed here, and the continue below restarts the
                        // outer while loop. So message never reaches the second switch, which
                        // would otherwise skip it as unknown.
                        case "message": {
                            if (currentToken == JsonToken.VALUE_NULL) {
                                // An explicit null clears any earlier message, so with repeated
                                // keys the last occurrence wins.
                                builder.message = null;
                            } else {
                                builder.message = merrorMessageParser.parse(parser);
                            }
                            continue; // NOPMD: not restructuring, we can jump directly to the next token in the loop
                        }
                        default:
                            // not a preamble field, let fall through to our specific fields
                    }

                    // deal with the fields in the object schema
                    switch (fieldName) {
                        // With no fields of its own, every name other than message lands here.
                        // skipChildren consumes a nested object or array whole so the loop resumes
                        // at the next field.
                        default: {
                            // unknown fields are skipped
                            parser.skipChildren();
                        }
                    }
                } catch (final JsonContractException ex) {
                    // report the failed field and keep parsing the rest
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing InvalidClientException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        private InvalidClientException parseInternal(final JsonNode rootNode) throws IOException, JsonContractException {
            // This call sits outside the per-field catch, so a non-object root ends the whole
            // parse.
            JsonParsingUtils.throwIfNotObject(rootNode, "InvalidClientException");
            final Builder builder = new Builder();
            final Iterator<String> fields = rootNode.fieldNames();
            while (fields.hasNext()) {
                final String fieldName = fields.next();
                final JsonNode currentNode = rootNode.get(fieldName);
                try {
                    // The tree path needs one switch and no jump, because unknown names simply
                    // fall to the default that ignores them.
                    switch (fieldName) {
                        case "message": {
                            if (currentNode.isNull()) {
                                builder.message = null;
                            } else {
                                builder.message = merrorMessageParser.parse(currentNode);
                            }
                            break;
                        }
                        default:
                            // unknown fields are ignored
                            break;
                    }
                } catch (final JsonContractException ex) {
                    // report the failed field and keep parsing the rest
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing InvalidClientException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Override
        public InvalidClientException parse(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            // The finally block ends the trace even when parsing throws.
            final Object traceHandle = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("InvalidClientException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceHandle);
            }
        }

        @Override
        public InvalidClientException parse(final JsonNode rootNode) throws IOException, JsonContractException {
            // Same trace pairing, under its own ParseTree label.
            final Object traceHandle = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("InvalidClientException:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceHandle);
            }
        }
    }
}
