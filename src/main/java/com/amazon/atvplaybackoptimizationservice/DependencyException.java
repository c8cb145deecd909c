package com.amazon.atvplaybackoptimizationservice;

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
 * Despite its name this is a plain value type for a parsed error payload. It does not extend
 * Throwable.
 */
public class DependencyException {
    
    public final Optional<String> message;

    private DependencyException(Builder builder) { 
        // message is optional. A null builder value, whether from a missing key, JSON null or a
        // failed parse, becomes Optional.absent().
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

        final DependencyException otherDependencyException = (DependencyException) other;
        // This compares the Optionals themselves, so two instances with absent messages are equal.
        return Objects.equal(message, otherDependencyException.message);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{
                message,
        });
    }

    /**
     * @return the name of the java class and the values of the fields in this instance
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this) 
                .add("message", message)
                .toString();
    }

    public static class Parser extends JacksonJsonParserBase<DependencyException> {
        private final SimpleParsers.StringParser errorMessageParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Override
        public DependencyException parse(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            // Wrap the main parsing in a trace
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceHandle = proxy.beginTrace("DependencyException:Parse");
            // finally ends the trace even when parsing throws.
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(traceHandle);
            }
        }

        @Override
        public DependencyException parse(final JsonNode rootNode)
                throws IOException, JsonContractException {
            // Wrap the main parsing in a trace
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceHandle = proxy.beginTrace("DependencyException:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                proxy.endTrace(traceHandle);
            }
        }

        // Main parse implementation that operates directly on the Jackson JsonParser
        private DependencyException parseInternal(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The caller must leave the parser on START_OBJECT. The loop ends at the matching
            // END_OBJECT.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Read events until the parser leaves the current object
            while (JsonValidator.isInsideObject(parser.nextToken())) {

                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    // To move on to the next event
                    continue;
                }

                final String currentName = parser.getCurrentName();

                // Advance one event past the current field name.  It's possible that this will advance
                // not just to the next event but to a boundary token like END_OBJECT.
                parser.nextToken();
                final JsonToken currentEventType = parser.getCurrentToken();

                // A contract failure on message is logged, not thrown. The builder keeps any
                // earlier value, which is normally null.
                try {
                    switch(currentName) {
                        case "message":
                            // JSON null maps to null, which the constructor turns into an absent
                            // Optional. A repeated key overwrites the earlier value.
                            builder.message = currentEventType == JsonToken.VALUE_NULL ? null :  errorMessageParser.parse(parser); 
                            break;
                        // For an unknown field, skipChildren consumes a whole nested object or
                        // array so that its contents are not mistaken for fields here.
                        default:
                            // If unexpected input is found, we should try to gracefully skip the entire children for that field
                            parser.skipChildren();
                    }
                } catch(JsonContractException ex) {
                    // Record the exception and keep parsing
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, currentName
                            + " failed to parse when parsing DependencyException"
                            + " so we may drop this from the response (if field was required)."
                            + " Will try to continue parsing.");
                }
            }

            // No field is required. Even {} or an object whose message failed to parse still
            // yields an instance.
            return new DependencyException(builder);
        }

        // Secondary parse implementation that operates on a JsonNode tree
        private DependencyException parseInternal(final JsonNode rootNode)
                throws IOException, JsonContractException {
            // A root that is not an object is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(rootNode, "DependencyException");
            final Builder builder = new Builder();
            for (final Iterator<String> fieldsIter = rootNode.fieldNames(); fieldsIter.hasNext();) {
                String currentFieldName = fieldsIter.next();
                final JsonNode fieldValueNode = rootNode.get(currentFieldName);
                try {
                    switch(currentFieldName) {
                        case "message":
                            builder.message = fieldValueNode.isNull() ? null :  errorMessageParser.parse(fieldValueNode);
                            break;
                        // Unknown fields are ignored. The tree is already built, so nothing needs
                        // skipping.
                        default:
                            // Unexpected field
                    }
                } catch(JsonContractException ex) {
                    // Record the exception and keep parsing
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, currentFieldName
                            + " failed to parse when parsing DependencyException"
                            + " so we may drop this from the response (if field was required)."
                            + " Will try to continue parsing.");
                }
            }
            return new DependencyException(builder);
        }
    }

    /**
     * Holds the field values for a DependencyException object
     */
    public static class Builder {
        /**
         * Null means absent. It is wrapped in an Optional at construction.
         */
        public String message;
    }
}
