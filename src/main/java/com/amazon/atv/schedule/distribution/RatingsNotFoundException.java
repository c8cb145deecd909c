/*
 * Represents a ratings-not-found error as a NonRetryableCSSException subclass that can be built
 * from the error's JSON form. The Parser reads only the message key into the inherited Builder
 * field and calls build(), which passes the builder to the superclass constructor. Like the other
 * parsers, it accepts a JsonParser or a JsonNode, wraps each in a ServiceTypesProxy trace, and
 * logs a failed message instead of throwing. equals and hashCode defer to the superclass, while
 * toString prints no fields.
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
import com.google.common.base.MoreObjects.ToStringHelper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Exception for ratings that were not found.
 */
public class RatingsNotFoundException extends NonRetryableCSSException {
    
    /**
     * All state is set up by the superclass constructor from the builder. This class adds no
     * fields of its own.
     */
    public RatingsNotFoundException(RatingsNotFoundException.Builder builder) {
        super(builder);
    }

    /**
     * Parsing returns the exception as a value. Throwing it is left to the caller.
     */
    public static class Parser extends JacksonJsonParserBase<RatingsNotFoundException> {

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Parser used for the single message key.
         */
        private final SimpleParsers.StringParser mErrorMessageParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * Tree path. A non-object node fails immediately, while a failure on message is logged and
         * skipped.
         */
        private RatingsNotFoundException parseInternal(@Nonnull JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "RatingsNotFoundException");

            final RatingsNotFoundException.Builder builder = new RatingsNotFoundException.Builder();
            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldValueNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                    case "message":
                        // An explicit null assigns null to message without invoking the parser.
                        builder.message = fieldValueNode.isNull() ? null : mErrorMessageParser.parse(fieldValueNode);
                        break;
                    // Every key other than message is ignored.
                    default:
                    }
                } catch (JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex,
                        fieldName + " failed to parse when parsing " + "RatingsNotFoundException" + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Goes through build() rather than the constructor, so the inherited builder state
            // reaches the superclass.
            return builder.build();
        }


        /**
         * Streaming entry point. The trace is ended in finally whether or not parsing throws.
         */
        @Override
        public RatingsNotFoundException parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {

            final Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("RatingsNotFoundException:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }

        /**
         * Tree entry point, traced under the "ParseTree" label.
         */
        @Override
        public RatingsNotFoundException parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {

            final Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("RatingsNotFoundException:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }

        /**
         * Requires the parser to sit on START_OBJECT and reads until isInsideObject reports that
         * the object has ended.
         */
        private RatingsNotFoundException parseInternal(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {

            final RatingsNotFoundException.Builder builder = new RatingsNotFoundException.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            while (true) {
                final JsonToken token = jsonParser.nextToken();
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = jsonParser.getCurrentName();
                // Moves from the key to its value so the null check inspects the value token.
                jsonParser.nextToken();
                final JsonToken fieldValueToken = jsonParser.getCurrentToken();
                try {
                    switch (fieldName) {
                    case "message":
                        builder.message = fieldValueToken == JsonToken.VALUE_NULL ? null : mErrorMessageParser.parse(jsonParser);
                        break;
                    default:
                        // Skips the whole value of any unknown key, including nested objects and
                        // arrays, so parsing stays aligned on this object's fields.
                        jsonParser.skipChildren();
                    }
                } catch (JsonContractException ex) {
                    // Logs the failure and keeps reading. message stays at whatever the builder
                    // held before.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex,
                        fieldName + " failed to parse when parsing " + "RatingsNotFoundException" + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    }

    /**
     * Adds only build(). The message field comes from the superclass Builder.
     */
    public static class Builder extends NonRetryableCSSException.Builder {

        public RatingsNotFoundException build() {
            return new RatingsNotFoundException(this);
        }
    }

    /**
     * The instanceof check rejects other types first. Field comparison is then left entirely to
     * the superclass.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof RatingsNotFoundException)) {
            return false;
        }
        final RatingsNotFoundException o = (RatingsNotFoundException)obj;
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode over one element starts at 1 and computes 31 * 1 + h, so the result is
        // 31 + super.hashCode(). For example, a superclass hash of 10 gives 41.
        return Arrays.hashCode(new Object[]
                {
                    super.hashCode()
                });
    }

    @Override
    public String toString() {
        // With no fields added, this prints RatingsNotFoundException{}. The message does not
        // appear.
        final ToStringHelper helper = MoreObjects.toStringHelper(this);
        return helper.toString();
    }

}
