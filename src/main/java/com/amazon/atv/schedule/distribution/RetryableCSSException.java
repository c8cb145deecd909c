/*
 * Defines an exception for failures that are likely to succeed on retry, and builds one from a
 * JSON object. The nested Parser accepts either a streaming JsonParser or an already built
 * JsonNode tree. Each public parse call opens a trace, hands off to the matching parseInternal,
 * and closes the trace afterwards. Both paths fill a Builder, whose only field set here is
 * message, and pass it to the constructor. Other fields are ignored, and a message that fails to
 * parse is reported instead of thrown.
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

import javax.annotation.Nonnull;

/**
 * A base exception for any exceptions that are <em>likely</em> to be recoverable on retry.
 */
public class RetryableCSSException extends CSSException {
    /**
     * Adds nothing to CSSException.Builder, but the constructor demands this subtype, so a plain
     * CSSException.Builder cannot be passed in.
     */
    public static class Builder extends CSSException.Builder {}

    public RetryableCSSException(@Nonnull final Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) { return Boolean.TRUE; }
        if (!(o instanceof RetryableCSSException)) { return Boolean.FALSE; }
        RetryableCSSException other = (RetryableCSSException) o;
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode over one element gives 31 + super.hashCode(); for example 31 + 7 = 38.
        // Objects that are equal under super.equals therefore still hash alike.
        return Arrays.hashCode(new Object[]{super.hashCode()});
    }

    @Override
    public String toString() {
        // No fields are added to the helper, so the result is only RetryableCSSException{} and the
        // message is not shown.
        return MoreObjects.toStringHelper(this).toString();
    }

    /**
     * Parser implementation for this object.
     */
    public static class Parser extends JacksonJsonParserBase<RetryableCSSException> {
        private final SimpleParsers.StringParser mErrorMessageParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * Constructor configured with the given ObjectMapper.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Override
        public RetryableCSSException parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block ends the trace even when parseInternal throws, so every beginTrace
            // is paired with an endTrace.
            final Object trace = proxy.beginTrace("RetryableCSSException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        public RetryableCSSException parse(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("RetryableCSSException:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(trace);
            }
        }

        private RetryableCSSException parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The parser must already sit on the object's opening brace; any other current token
            // is rejected by checkEqual.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            while (true) {
                final JsonToken token = parser.nextToken();
                // The loop ends once JsonValidator says the token is no longer inside this object,
                // which is how the closing brace stops parsing.
                if (!JsonValidator.isInsideObject(token)) { break; }
                if (token != JsonToken.FIELD_NAME) { continue; }

                final String field = parser.getCurrentName();
                parser.nextToken();
                final JsonToken current = parser.getCurrentToken();

                try {
                    switch (field) {
                    case "message":
                        builder.message = current == JsonToken.VALUE_NULL ? null : mErrorMessageParser.parse(parser);
                        break;
                    default:
                        // Consumes a whole nested object or array under an unknown field. Without
                        // this, the loop would meet the inner field names and treat them as this
                        // object's own.
                        parser.skipChildren();
                        break;
                    }
                } catch (JsonContractException e) {
                    // Only JsonContractException is caught here: the field is reported, message
                    // keeps its previous value, and parsing goes on. IOException and
                    // JsonParseException still propagate.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, field
                            + " failed to parse when parsing RetryableCSSException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new RetryableCSSException(builder);
        }

        private RetryableCSSException parseInternal(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(tree, "RetryableCSSException");
            final Builder builder = new Builder();

            for (final Iterator<String> i = tree.fieldNames(); i.hasNext(); ) {
                final String field = i.next();
                final JsonNode node = tree.get(field);

                try {
                    switch (field) {
                    case "message":
                        // For example, {"message":null,"code":5} gives a null message, and code is
                        // ignored.
                        builder.message = node.isNull() ? null : mErrorMessageParser.parse(node);
                        break;
                    default:
                        // Unknown fields need no skipping here, because the tree has already been
                        // read in full.
                        break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, field
                            + " failed to parse when parsing RetryableCSSException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new RetryableCSSException(builder);
        }
    }
}
