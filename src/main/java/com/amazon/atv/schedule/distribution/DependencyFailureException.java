/*
 * Represents a dependency failure as a RetryableCSSException subtype that adds no state of its
 * own, and reads it from JSON through a Parser. The Parser has a streaming path and a tree path.
 * Each path opens a trace on the shared ServiceTypesProxy and closes it in a finally block. In
 * between, it fills the message field that the Builder inherits from RetryableCSSException.Builder
 * and finishes with Builder.build(), which hands the builder to the parent constructor. A contract
 * failure on one key is reported and skipped, so the remaining keys are still read.
 */
package com.amazon.atv.schedule.distribution;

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

public class DependencyFailureException extends RetryableCSSException {

    /**
     * Adds no fields, so the parent constructor handles everything the builder carries.
     */
    public DependencyFailureException(Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof DependencyFailureException)) {
            return false;
        }
        DependencyFailureException that = (DependencyFailureException)obj;
        // Once the instanceof check above has passed, equality depends entirely on the parent's
        // equals.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Wrapping the parent hash in a one-element array gives 31 + super.hashCode(). A parent
        // hash of 10 therefore becomes 41.
        return Arrays.hashCode(new Object[] {
                super.hashCode()
        });
    }

    @Override
    public String toString() {
        // No fields are added to the helper, so the result is the simple class name followed by
        // empty braces.
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        return toStringHelper.toString();
    }


    public static class Builder extends RetryableCSSException.Builder {

        /**
         * Both parse paths create their result through this method, passing this builder, with its
         * inherited message, to the constructor.
         */
        public DependencyFailureException build() {
            return new DependencyFailureException(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<DependencyFailureException> {

        private final SimpleParsers.StringParser mErrorMessageParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            mErrorMessageParser = SimpleParsers.StringParser.INSTANCE;
        }

        private com.amazon.atv.schedule.distribution.DependencyFailureException parseInternal(
                JsonNode node) throws IOException, JsonContractException {
            // A non-object node fails here with a JsonContractException labelled
            // DependencyFailureException. The per-field catch below does not cover it, so it
            // reaches the caller.
            JsonParsingUtils.throwIfNotObject(node, "DependencyFailureException");
            final com.amazon.atv.schedule.distribution.DependencyFailureException.Builder builder;
            builder = new com.amazon.atv.schedule.distribution.DependencyFailureException.Builder();
            for (final Iterator<String> iterator = node.fieldNames(); iterator.hasNext(); ) {
                final String fieldName = iterator.next();
                final JsonNode fieldValue = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "message":
                            // Assigns the message field inherited from the parent builder. A JSON
                            // null sets it to null without invoking the string parser.
                            builder.message = fieldValue.isNull() ? null
                                    : mErrorMessageParser.parse(fieldValue);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // The failure is reported together with the key name, message keeps its
                    // previous value, and the loop moves on to the next key.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing DependencyFailureException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }

            }
            return builder.build();
        }

        @Override
        public com.amazon.atv.schedule.distribution.DependencyFailureException parse(JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The Parse label marks the streaming entry point, and the finally block ends the
            // trace even when parsing throws.
            Object trace = proxy.beginTrace("DependencyFailureException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        public com.amazon.atv.schedule.distribution.DependencyFailureException parse(JsonNode node)
                throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("DependencyFailureException:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        private com.amazon.atv.schedule.distribution.DependencyFailureException parseInternal(
                JsonParser parser) throws IOException, JsonParseException,
                JsonContractException {
            final com.amazon.atv.schedule.distribution.DependencyFailureException.Builder builder;
            builder = new com.amazon.atv.schedule.distribution.DependencyFailureException.Builder();

            // Precondition: the current token must be this object's START_OBJECT, so the caller
            // must not have advanced past it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            boolean atObject = true;

            while (atObject) {
                JsonToken event = parser.nextToken();

                // Check if we've reached the end of our object
                if (!JsonValidator.isInsideObject(event)) {
                    atObject = false;
                    break;
                }

                switch (event) {
                    case FIELD_NAME :
                        final String fieldName = parser.getCurrentName();
                        // Steps from the field name to the value token that the null test and the
                        // value parser read.
                        parser.nextToken();
                        final JsonToken fieldValue = parser.getCurrentToken();
                        try {
                            switch (fieldName) {
                            case "message":
                                builder.message =
                                        fieldValue == JsonToken.VALUE_NULL ? null
                                                : mErrorMessageParser.parse(parser);
                                break;
                            default:
                            // Skips an unknown nested object or array completely, so the loop's
                            // next nextToken reaches the next field name instead of an inner
                            // token.
                            parser.skipChildren();
                            break;
                            }
                        } catch (final JsonContractException e) {
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing DependencyFailureException so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }

                        break;
                    default :
                        break;
                }
            }
            return builder.build();
        }
    }
}
